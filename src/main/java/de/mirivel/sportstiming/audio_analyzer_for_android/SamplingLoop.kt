package de.mirivel.sportstiming.audio_analyzer_for_android

import android.media.AudioFormat
import android.media.AudioRecord
import de.mirivel.sportstiming.RecordingService
import org.jtransforms.fft.DoubleFFT_1D
import kotlin.math.hypot
import kotlin.math.max

/**
 * Reads the microphone in blocks of fftLen samples and hands the strongest frequency of each block,
 * with its amplitude, to the service until finish() is called; then stops and releases the recorder.
 */
class SamplingLoop(private val service: RecordingService, private val params: AnalyzerParameters) : Thread() {
    @Volatile
    private var running = true

    override fun run() {
        val n = params.fftLen
        val bufferSize = AudioRecord.getMinBufferSize(params.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(params.audioSourceId, params.sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, max(bufferSize, 2 * n))
        val samples = ShortArray(n)
        val data = DoubleArray(n)
        val fft = DoubleFFT_1D(n.toLong())
        record.startRecording()
        while (running) {
            var read = 0
            while (running && read < n) {
                val r = record.read(samples, read, n - read)
                if (r < 0) running = false else read += r
            }
            if (!running) break
            for (i in 0 until n) data[i] = samples[i].toDouble()
            // realForward leaves bin k's real and imaginary parts at 2k and 2k+1, for 0 < k < n/2.
            fft.realForward(data)
            var best = 1
            var bestAmp = 0.0
            for (k in 1 until n / 2) {
                val amp = hypot(data[2 * k], data[2 * k + 1])
                if (amp > bestAmp) {
                    best = k
                    bestAmp = amp
                }
            }
            service.processFrequency(best.toDouble() * params.sampleRate / n, bestAmp)
        }
        record.stop()
        record.release()
    }

    fun finish() {
        running = false
    }
}
