package de.mirivel.sportstiming.audio_analyzer_for_android

import android.media.MediaRecorder

/**
 * What the sampling loop records with. The sample rate must be above twice the top of the trigger band
 * (19650 Hz); 44100 / 2048 gives FFT bins of about 21.5 Hz, well inside the 300 Hz bands.
 */
class AnalyzerParameters {
    val audioSourceId = MediaRecorder.AudioSource.MIC
    val sampleRate = 44100
    val fftLen = 2048
}
