package de.mirivel.sportstiming

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SportsTimingTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun entries(activity: MainActivity): List<String> {
        val adapter = activity.findViewById<ListView>(R.id.lvTimestamps).adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it) as String }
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
}
