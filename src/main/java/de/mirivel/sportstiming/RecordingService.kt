/*
 * Runs a foreground service that starts one SamplingLoop with default AnalyzerParameters and turns
 * each frequency reading passed to processFrequency into lap timestamps. The state fields
 * sensorInRange and triggered form a small state machine: a reading in the sensor band arms it,
 * and a later reading in the trigger band records a Date. After each timestamp it updates the
 * notification and broadcasts UI_UPDATE. A bound MainActivity gets this instance through
 * LocalBinder and reads the timestamps list directly.
 */
package de.mirivel.sportstiming

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import de.mirivel.sportstiming.audio_analyzer_for_android.AnalyzerParameters
import de.mirivel.sportstiming.audio_analyzer_for_android.SamplingLoop
import java.util.Date
import kotlin.math.roundToInt

/**
 * Action of the broadcast sent after each new timestamp; MainActivity registers a receiver for it
 * and then re-reads timestamps.
 */
const val UI_UPDATE = "org.example.sportstiming.timestamp"
private const val CHANNEL_ID = "ForegroundServiceChannel"
private const val LOG_TAG = "AudioRecordTest"

/**
 * A frequency counts as inside a band when it lies strictly within target ± THRESHOLD. The sensor
 * band is therefore 18850 to 19150 Hz and the trigger band is 19350 to 19650 Hz, so the two never
 * overlap.
 */
private const val SENSOR_FREQ = 19000.0
private const val TRIGGER_FREQ = 19500.0
private const val THRESHOLD = 150.0
class RecordingService : Service() {
    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    inner class LocalBinder : Binder() {
        // Return this instance of RecordingService so clients can call public methods
        val service: RecordingService
            get() = this@RecordingService
    }
    private val binder = LocalBinder()
    private val notificationID = 1

    /**
     * Entries are only appended, once per trigger. MainActivity keeps this same list reference
     * rather than a copy.
     */
    var timestamps = ArrayList<Date>()
    private var triggered = false
    private var prevFreq = 0.0

    /**
     * This is lateinit, so onDestroy and restartSampling check isInitialized before touching it.
     */
    private lateinit var samplingThread: SamplingLoop
    private var sensorInRange = false

    override fun onCreate() {
        Log.d(LOG_TAG, "service.onCreate")
        restartSampling(AnalyzerParameters())
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(LOG_TAG, "service.onStartCommand")
        // This shows the "inputExtra" string that MainActivity.startService puts on the intent. A
        // sticky restart by the system passes no intent, and the notification then has no text.
        val input = intent?.getStringExtra("inputExtra") ?: ""

        createNotificationChannel()

        val notification = buildNotification(input)
        startForeground(notificationID, notification)

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }
    override fun onDestroy() {
        Log.d(LOG_TAG, "service.onDestroy")
        Toast.makeText(this, "Timestamp recording stopped", Toast.LENGTH_SHORT).show()
        if (this::samplingThread.isInitialized) {
            samplingThread.finish()
        }
    }

    private var boundActivity: MainActivity? = null

    /**
     * MainActivity calls subscribe when it connects and unsubscribe when it unbinds or
     * disconnects.
     */
    fun subscribe(activity: MainActivity) {
        boundActivity = activity
    }

    fun unsubscribe() {
        boundActivity = null
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Each start command registers the same
        // CHANNEL_ID again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Recording Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val notificationManager: NotificationManager = getSystemService(NotificationManager::class.java) as NotificationManager
            notificationManager.createNotificationChannel(serviceChannel)
        }
    }

    private fun buildNotification(text: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0, notificationIntent, 0
            )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Timestamp Recording")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * Example: a reading of 19000 Hz arms the machine. A following 19500 Hz reading records a
     * timestamp, sets triggered and clears sensorInRange, so further 19500 Hz readings add
     * nothing. Another timestamp needs a sensor-band reading first, which re-arms the machine. A
     * reading outside both bands clears both flags.
     */
    fun processFrequency(freq:Double, amp:Double) {
        if (threshold(freq, SENSOR_FREQ)) {
            if (!sensorInRange) {
                // in range of sensor
                triggered = false
                sensorInRange = true
                updateNotification()
            }
        } else if (threshold(freq, TRIGGER_FREQ)) {
            if (sensorInRange && !triggered) {
                // in trigger range
                triggered = true
                sensorInRange = false
                // Kept only so the notification can show which frequency fired the trigger.
                prevFreq = freq
                timestamps.add(Date())
                updateNotification()
                broadcastUIUpdate()
            }
        } else {
            // out of range
            if (sensorInRange || triggered) {
                sensorInRange = false
                triggered = false
                updateNotification()
            }
        }
    }

    private fun threshold(freq:Double, target:Double):Boolean {
        return (freq > target-THRESHOLD && freq < target+THRESHOLD)
    }

    /**
     * broadcast UI update.
     */
    private fun broadcastUIUpdate() {
        val serviceIntent = Intent()
        serviceIntent.action = UI_UPDATE
        sendBroadcast(serviceIntent)
    }

    /**
     * update notification.
     */
    private fun updateNotification() {
        // On older API levels the notification keeps the text it had when the service started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val msg = when {
                triggered -> "Triggered by frequency: ${prevFreq.roundToInt()}Hz"
                sensorInRange -> "Sensor in range"
                // This uses integer division, so a 65500 ms gap between the last two timestamps
                // shows as 65s.
                timestamps.size >= 2 -> "Latest segment time: ${(timestamps.last().time - timestamps[timestamps.lastIndex-1].time)/1000}s"
                else -> "Waiting for segments"
            }

            val notification = buildNotification(msg)

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationID, notification)
        }
    }

    /**
     * finish followed by join waits for the old loop to end, so two loops never sample at once. If
     * join is interrupted, the trace is printed and a new loop is still started.
     */
    private fun restartSampling(analyzerParam: AnalyzerParameters) {
        if (this::samplingThread.isInitialized) {
            samplingThread.finish()
            try {
                samplingThread.join()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        samplingThread = SamplingLoop(this, analyzerParam)
        samplingThread.start()
    }
}
