package de.mirivel.sportstiming

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.floor

private const val LOG_TAG = "AudioRecordTest"
private const val REQUEST_RECORD_AUDIO_PERMISSION = 200

class MainActivity : AppCompatActivity() {

    /**
     * Inside the ServiceConnection object `this` is the connection, so this field hands the
     * activity to the service's subscribe call.
     */
    private val that = this
    private var mService: RecordingService? = null
    private var mBound: Boolean = false

    private var permissionToRecordAccepted = false
    private var permissions: Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO)

    private var recording: Boolean = false

    var timestamps = ArrayList<Date>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<Button>(R.id.startButton).setOnClickListener{startService()}
        findViewById<Button>(R.id.stopButton).setOnClickListener{stopService()}

        ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION)
    }

    override fun onResume() {
        super.onResume()
        // check if service is running
        if (mService != null) {
            updateTimestamps()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read because only RECORD_AUDIO is requested; an empty result,
        // as when the request is interrupted, counts as denied.
        permissionToRecordAccepted = if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        } else false
        // The app cannot work without the microphone, so a denial closes the activity.
        if (!permissionToRecordAccepted) finish()
    }

    fun updateTimestamps() {
        // This takes the service's list object itself, not a copy, so later reads see entries the
        // service has added since.
        timestamps = mService!!.timestamps
        val dateFormat = SimpleDateFormat("HH:mm:ss.SSS")
        // The first entry shows only its time; each later one adds the gap to the previous entry,
        // e.g. "10:01:05.500 (+1:5.5)".
        val stringDates = timestamps.mapIndexed { i, it ->
            dateFormat.format(it) + (if (i > 0) " (+${formatTime(it, timestamps[i-1])})" else "")
        }
        val adapter = ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, stringDates)
        val listView = findViewById<ListView>(R.id.lvTimestamps)
        listView.adapter = adapter
    }

    /**
     * Splits d1 - d2 into whole minutes and leftover seconds: 65500 ms gives 65.5 s, min = 1,
     * leftoverSec = 5.5, so the result is "1:5.5".
     */
    private fun formatTime(d1: Date, d2: Date) : String {
        val sec = (d1.time - d2.time)/1000.0
        val min = floor( sec / 60.0 ).toInt()
        val leftoverSec = (d1.time - d2.time - min * 60000) / 1000.0
        return "$min:$leftoverSec"
    }

    /**
     * Starting the service as a foreground service before binding keeps it running after the
     * activity unbinds in onStop.
     */
    private fun startService() {
        Intent(this, RecordingService::class.java).also { intent ->
            intent.putExtra("inputExtra", "Recording timestamps for activity...")
            ContextCompat.startForegroundService(this, intent)
        }
        bindRecorder()
    }

    private fun stopService() {
        stopService(Intent(this, RecordingService::class.java))
        unbindRecorder()
    }

    /** Defines callbacks for recording service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {

        // Subscribing and refreshing here fills the list with timestamps recorded while no
        // activity was bound.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to RecordingService, cast the IBinder and get the RecordingService instance
            val binder = service as RecordingService.LocalBinder
            mService = binder.service
            mBound = true
            mService!!.subscribe(that)
            updateTimestamps()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
            if (mService != null) mService!!.unsubscribe()
        }
    }

    private fun bindRecorder() {
        // A second Start while bound keeps the binding and receiver it already has.
        if (updateUIReceiver != null) return
        Intent(this, RecordingService::class.java).also {
            bindService(it, connection, Context.BIND_AUTO_CREATE)
        }

        // register broadcast receiver for UI updates.
        // this broadcast is sent out from the recording service when a new timestamp is recorded.
        val UPDATE_UI_INTENT_FILTER = IntentFilter()
        UPDATE_UI_INTENT_FILTER.addAction(UI_UPDATE)
        // A new receiver is made on every bind. A non-null updateUIReceiver is what bindRecorder and
        // unbindRecorder take as "currently bound".
        updateUIReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                updateTimestamps()
            }

        }
        registerReceiver(updateUIReceiver, UPDATE_UI_INTENT_FILTER)
    }
    /**
     * Both stop and onStop call this. The null check keeps a second call from repeating
     * unbindService and unregisterReceiver, which throw when nothing is registered.
     */
    private fun unbindRecorder() {
        // nothing to release if the recorder is not bound
        if (updateUIReceiver == null) return
        // The service outlives this activity, so it must not keep holding it.
        mService?.unsubscribe()
        unbindService(connection)
        mBound = false
        unregisterReceiver(updateUIReceiver)
        updateUIReceiver = null
    }
    override fun onStop() {
        super.onStop()
        unbindRecorder()
    }
    /**
     * Non-null only between bindRecorder and the next unbindRecorder.
     */
    private var updateUIReceiver: BroadcastReceiver? = null



}
