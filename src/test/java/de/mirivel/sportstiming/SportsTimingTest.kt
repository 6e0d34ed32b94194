/*
 * Runs the app under Robolectric with the microphone replaced by a queue of sine tones, then
 * checks the screen, the foreground notification, the band detector, and stopping and rebinding.
 * setUp builds one service by hand and registers its binder, so the activity's bindService reaches
 * that same instance; tearDown destroys it. Audio tests go through play(), which waits for the
 * real sampling thread to consume every queued tone. start() stands in for the system, which
 * Robolectric does not emulate here. Detector tests call processFrequency directly and need no
 * audio.
 */
package de.mirivel.sportstiming

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SportsTimingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val intent = Intent(app, RecordingService::class.java)
    private lateinit var controller: ServiceController<RecordingService>
    private lateinit var service: RecordingService

    /** The microphone: each read plays one queued tone for the block asked for, and nothing once the queue is empty. */
    private val tones = LinkedBlockingQueue<Double>()
    /**
     * Set by the reader thread when it finds the queue empty; volatile because play() polls it
     * from the test thread.
     */
    @Volatile private var idle = false
    /**
     * Sample counter carried across reads, so a tone spanning several reads continues without a
     * phase jump.
     */
    private var phase = 0L

    @Before
    fun setUp() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // An empty queue returns 0 samples; SamplingLoop treats 0 as no data and reads
                // again, so the loop keeps polling until another tone arrives or it is finished.
                val freq = tones.poll() ?: return 0.also { idle = true; Thread.sleep(1) }
                // 8000 fits a short, and 44100 matches AnalyzerParameters.sampleRate so a tone
                // lands where expected: 19000 Hz gives 19000 × 2048 / 44100 ≈ 882.4, so the peak
                // is near bin 882, reported as about 18992 Hz, inside the sensor band.
                for (i in 0 until size) audioData[offset + i] = (8000 * sin(2 * PI * freq * phase++ / 44100)).toInt().toShort()
                // Filling the whole request makes one tone last exactly one block, since each read
                // asks for the rest of the 2048 samples.
                return size
            }
        })
        controller = Robolectric.buildService(RecordingService::class.java, intent).create()
        service = controller.get()
        // Without this, the activity's bindService would not connect to the service instance the
        // tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, RecordingService::class.java), service.onBind(intent))
    }

    @After
    fun tearDown() {
        controller.destroy()
    }

    /** Plays the tones through the microphone and waits until the sampling loop has handled them all. */
    private fun play(vararg freqs: Double) {
        freqs.forEach { tones.add(it) }
        // An empty queue only means the last tone was taken, not yet analysed.
        while (tones.isNotEmpty()) Thread.sleep(1)
        idle = false
        // The loop reads again only after calling processFrequency for the previous block, so a
        // fresh empty read proves the last tone was handled.
        while (!idle) Thread.sleep(1)
        // Runs the work queued on the main looper, so the activity shows what the service
        // recorded.
        shadowMainLooper().idle()
    }

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Presses Start and lets the system start the service and connect it. */
    private fun start(activity: MainActivity) {
        activity.findViewById<Button>(R.id.startButton).performClick()
        // Replays the start intent the activity sent onto this controller, so this same instance
        // gets onStartCommand with start id 1.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        shadowOf(app).clearStartedServices() // bindService records its intent there too
        // Lets the bind connection callbacks run on the main looper.
        shadowMainLooper().idle()
    }

    private fun entries(activity: MainActivity): List<String> {
        // No adapter yet means nothing has been recorded to show.
        val adapter = activity.findViewById<ListView>(R.id.lvTimestamps).adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it) as String }
    }

    private fun notificationText(): String {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Notification id 1 is the one whose text notificationFollowsTheDetector sees change with
        // each reading.
        return shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    @Test
    fun launchShowsToolbarButtonsAndListAndAsksForTheMicrophone() {
        val activity = launch().get()
        assertNotNull(activity.supportActionBar)
        assertEquals("Start", activity.findViewById<Button>(R.id.startButton).text)
        assertEquals("Stop", activity.findViewById<Button>(R.id.stopButton).text)
        assertEquals(emptyList<String>(), entries(activity))
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // A grant leaves the activity running; a denial finishes it.
        activity.onRequestPermissionsResult(200, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(activity.isFinishing)
        activity.onRequestPermissionsResult(200, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsMenuItemIsShownAndConsumed() {
        val menu = launch().get().findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals("Settings", menu.findItem(R.id.action_settings).title)
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0))
    }

    @Test
    fun startRunsTheServiceInTheForegroundAndBindsIt() {
        start(launch().get())
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("ForegroundServiceChannel", notification.channelId)
        assertEquals("Timestamp Recording", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Recording timestamps for activity...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent(UI_UPDATE)))
        // A sticky service that the system kills and recreates gets no intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
    }

    @Test
    fun tonesThroughTheMicrophoneFillTheList() {
        val activity = launch().get()
        start(activity)
        // The 1000 Hz tone lies outside both bands and resets the detector, so each
        // sensor-then-trigger pair adds exactly one entry.
        play(19000.0, 19500.0, 1000.0, 19000.0, 19500.0)
        val list = entries(activity)
        assertEquals(2, list.size)
        assertTrue(list[0], list[0].matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}")))
        // Entries after the first carry the gap to the previous one in brackets.
        assertTrue(list[1], list[1].matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\(\\+0:\\d+\\.\\d+\\)")))
    }

    @Test
    fun detectionNeedsTheSensorBandFirstAndRecordsOncePerPass() {
        // A trigger alone records nothing: the sensor band must come first.
        service.processFrequency(19500.0, 1.0)
        assertEquals("a trigger without the sensor first", 0, service.timestamps.size)
        service.processFrequency(19000.0, 1.0)
        service.processFrequency(19500.0, 1.0)
        service.processFrequency(19500.0, 1.0)
        assertEquals("a repeated trigger", 1, service.timestamps.size)
        service.processFrequency(19000.0, 1.0)
        service.processFrequency(5000.0, 1.0)
        service.processFrequency(19500.0, 1.0)
        assertEquals("a reading out of both bands resets", 1, service.timestamps.size)
        // 18850 and 19150 are exactly 150 Hz either side of 19000, and neither counts as the
        // sensor.
        for (edge in listOf(18850.0, 19150.0)) {
            service.processFrequency(edge, 1.0)
            service.processFrequency(19500.0, 1.0)
        }
        assertEquals("the band edges are outside", 1, service.timestamps.size)
        // Just inside both band edges: 19149 counts as the sensor, and 19649 as the trigger, which
        // is 19500 ± 150 with the edges excluded.
        service.processFrequency(19149.0, 1.0)
        service.processFrequency(19649.0, 1.0)
        assertEquals(2, service.timestamps.size)
    }

    @Test
    fun notificationFollowsTheDetector() {
        service.processFrequency(19000.0, 1.0)
        assertEquals("Sensor in range", notificationText())
        service.processFrequency(19500.0, 1.0)
        assertEquals("Triggered by frequency: 19500Hz", notificationText())
        service.processFrequency(1000.0, 1.0)
        assertEquals("Waiting for segments", notificationText())
        // Backdating the first entry by 65.5 s makes the next pass's segment 65.5 s, shown as 65s.
        service.timestamps[0] = Date(System.currentTimeMillis() - 65500)
        service.processFrequency(19000.0, 1.0)
        service.processFrequency(19500.0, 1.0)
        service.processFrequency(1000.0, 1.0)
        assertEquals("Latest segment time: 65s", notificationText())
    }

    @Test
    fun stopEndsTheServiceOnceAndReleasesTheActivity() {
        val launched = launch()
        val activity = launched.get()
        start(activity)
        val stop = activity.findViewById<Button>(R.id.stopButton)
        stop.performClick()
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(UI_UPDATE)))

        // samplingThread is private, so reflection is the only way to wait for the loop to end.
        val loop = RecordingService::class.java.getDeclaredField("samplingThread").apply { isAccessible = true }.get(service) as Thread
        controller.destroy()
        // The thread must stop within 5 s of the service being destroyed.
        loop.join(5000)
        assertFalse(loop.isAlive)
        assertEquals("Timestamp recording stopped", ShadowToast.getTextOfLatestToast())

        // A second Stop press and the activity's own stop must not unbind again, so the count
        // stays at 1.
        stop.performClick()
        launched.pause().stop()
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun entriesRecordedWhileAwayShowOnceBoundAgain() {
        val first = launch()
        start(first.get())
        // The activity leaves the foreground while the service keeps recording.
        first.pause().stop()
        play(19000.0, 19500.0)

        // The notification's tap intent must open MainActivity, which rebinds after Start and
        // lists the entry recorded while it was away.
        val tap = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val again = launch(tap).get()
        start(again)
        assertEquals(1, entries(again).size)
    }
}
