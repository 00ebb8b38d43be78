package com.torvetor.fdt.solofdt

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvetor.fdt.solofdt.bean.DeploymentInfo
import com.torvetor.fdt.solofdt.config.AppConstants
import com.torvetor.fdt.solofdt.ui.MainActivity
import dmc.DmcServer
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * What a device gives the app, supplied under Robolectric as a device would: the permissions
 * granted, a WLAN address (this machine's), the media provider, and the DMC address setting
 * pointing at this machine, read by MyApp as at a start.
 */
object DeviceHost {

    fun start(): MyApp {
        val app = RuntimeEnvironment.getApplication() as MyApp
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION
        )
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifiInfo)
        // A device keeps one storage; the app fixed its folders under it when it first started.
        val root = File(AppConstants.settings.rootDir)
        root.deleteRecursively()
        ShadowEnvironment.setExternalStorageDirectory(root.parentFile!!.toPath())
        Robolectric.setupContentProvider(MediaFiles::class.java, "media")
        prefs(app).edit().putString(AppConstants.settings.dmcIpKey, "127.0.0.1").commit()
        // Each test has its own app and storage: the helper and its database start anew.
        DeploymentDbHelper.setInstance(null)
        app.onCreate()
        return app
    }

    fun prefs(context: Context) = context.getSharedPreferences(AppConstants.settings.appName, Context.MODE_PRIVATE)

    /** A planned station as an import makes it, keyed by its sign. */
    fun station(line: Double, no: Double, status: Int = 0, latitude: Double = 31.5, longitude: Double = 121.25) =
        DeploymentInfo().apply {
            sign = "$line$no"; line_no = line; station_no = no; deployment_status = status
            this.latitude = latitude; this.longitude = longitude
        }

    /** Opens MainActivity (or shows the given one) on one of its tabs and gives that tab's fragment. */
    fun openTab(index: Int, controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()): Fragment {
        val main = controller.get()
        main.setCurrentTab(index)
        ShadowLooper.idleMainLooper()
        return main.supportFragmentManager.findFragmentById(R.id.main_container)!!
    }

    /** The texts a screen shows, in layout order, for the start's printout. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper until the background work the screens start has posted its results. */
    fun settle(millis: Long = 3000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }
}

/**
 * Android's media provider as far as the app asks it: the files on external storage, with their
 * _id and _data columns, for any selection.
 */
class MediaFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val db = SQLiteDatabase.create(null)
        db.execSQL("create table files (_id integer primary key, _data text)")
        Environment.getExternalStorageDirectory().walk().filter(File::isFile).forEach {
            db.insert("files", null, ContentValues().apply { put("_data", it.absolutePath) })
        }
        val files = db.query("files", projection, selection, selectionArgs, null, null, sortOrder)
        val result = MatrixCursor(files.columnNames)
        while (files.moveToNext()) result.addRow(Array(files.columnCount) { files.getString(it) })
        db.close()
        return result
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

/** The DMC stand-in on this machine for one test, its data in a temporary folder, closed after. */
class Dmc : TemporaryFolder() {
    var server: DmcServer? = null
    private var peer: ServerSocket? = null

    fun start() = DmcServer(root, 5001).start().also { server = it }

    /** In the stand-in's place, a DMC that hands each request, as it comes, to [answer]. */
    fun peer(answer: (Socket) -> Unit) {
        val listener = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(5001)) }
        peer = listener
        thread(isDaemon = true) {
            while (!listener.isClosed) runCatching { listener.accept().let { thread(isDaemon = true) { it.use(answer) } } }
        }
    }

    /** Connects back to the app's port 6000 as the DMC does, once the app listens. */
    fun answerApp(): Socket {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            try {
                return Socket("127.0.0.1", 6000)
            } catch (e: IOException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(50)
            }
        }
    }

    override fun after() {
        server?.close()
        peer?.close()
        super.after()
    }
}
