/*
 * Tests the single-station deploy form: first how the Deploy tab decides which screen to open,
 * then submitting a station in DeploymentActivity with typed or scanned serials. openForm seeds
 * stations and line records before building the activity. submit fills every field, clicks Submit
 * and idles the looper, so toasts, dialogs and database writes land before the asserts. Results
 * are read back by sign from the deployment database, and played sounds through the shadowed
 * SoundPool.
 */
package com.torvetor.fdt.solofdt

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Filterable
import android.widget.RadioButton
import com.torvetor.fdt.solofdt.bean.DeploymentInfo
import com.torvetor.fdt.solofdt.bean.LineRecord
import com.torvetor.fdt.solofdt.socket.SoundPlayer
import com.torvetor.fdt.solofdt.ui.DeployMapActivity
import com.torvetor.fdt.solofdt.ui.DeploymentActivity
import com.torvetor.fdt.solofdt.ui.MainActivity
import com.torvetor.fdt.solofdt.ui.DeploymentListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeployFormTest {

    /**
     * This is read each time because DeviceHost.start replaces the helper's instance.
     */
    private val db get() = DeploymentDbHelper.holder.instance

    private fun openForm(vararg stations: DeploymentInfo): DeploymentActivity {
        DeviceHost.start()
        MyApp.setOperator("Ann")
        db.saveDeployments(stations.toList())
        stations.map { it.line_no }.distinct().forEach { db.saveLine(LineRecord(it)) }
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(DeploymentActivity::class.java).setup().get()
    }

    private fun DeploymentActivity.submit(line: String, station: String, serial: String, battery: String) {
        findViewById<EditText>(R.id.lineEdit).setText(line)
        findViewById<EditText>(R.id.stationEdit).setText(station)
        findViewById<EditText>(R.id.serialEdit).setText(serial)
        findViewById<EditText>(R.id.batteryEdit).setText(battery)
        // Every submit also sets the same comment text, which the deploy test reads back.
        findViewById<EditText>(R.id.commentEdit).setText("by the road")
        findViewById<View>(R.id.submit_btn).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * True once the given raw sound resource has been played on the app's SoundPool.
     */
    private fun played(sound: Int) = shadowOf(SoundPlayer.getSoundPool()).wasResourcePlayed(sound)

    @Test
    fun theDeployTabOpensTheFormAfterItsChecks() {
        DeviceHost.start()
        val main = DeviceHost.openTab(0).activity as MainActivity
        val view = main.supportFragmentManager.findFragmentById(R.id.main_container)!!.view!!
        // The first click finds no stations and toasts; the second finds a station but no
        // operator. Only with both does the tab start an activity, and the deploy-on-map setting
        // chooses which one.
        view.findViewById<View>(R.id.spread).performClick()
        assertEquals("No data", ShadowToast.getTextOfLatestToast())
        db.saveDeployments(listOf(DeviceHost.station(1001.0, 25.0)))
        view.findViewById<View>(R.id.spread).performClick()
        assertEquals("Set the operator in Settings first", ShadowToast.getTextOfLatestToast())
        MyApp.setOperator("Ann")
        MyApp.setDeployOnMap(false)
        view.findViewById<View>(R.id.spread).performClick()
        assertEquals(DeploymentActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        MyApp.setDeployOnMap(true)
        view.findViewById<View>(R.id.spread).performClick()
        assertEquals(DeployMapActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        view.findViewById<View>(R.id.overview).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_container) is DeploymentListFragment)
    }

    @Test
    fun aStationIsDeployedWithTypedSerialAndBattery() {
        val activity = openForm(DeviceHost.station(1001.0, 25.0), DeviceHost.station(1001.0, 125.0))
        // The last known GPS fix becomes the deployed position, read back as dep_latitude 31.25
        // and dep_longitude 121.5.
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.25; longitude = 121.5 }
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)
        // Choosing typed input hides the scan button and stores the radio button's own view id
        // under deployment_mode.
        activity.findViewById<RadioButton>(R.id.rb_input).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scanBtn).visibility)
        assertEquals(R.id.rb_input, DeviceHost.prefs(activity).getInt("deployment_mode", 0))
        activity.submit("1001", "25", "912345678", "301234567")

        val info = db.findBySign("1001.025.0")!!
        assertEquals(1, info.deployment_status)
        assertEquals("912345678", info.adsR_serial_no)
        assertEquals("301234567", info.battery_sn)
        assertEquals("by the road", info.comment)
        assertEquals("Ann", info.dep_operator)
        // deployment_time is stored as text in year-month-day hour:minute:second form.
        assertTrue(info.deployment_time!!.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(31.25, info.dep_latitude, 0.0)
        assertEquals(121.5, info.dep_longitude, 0.0)
        assertEquals(0, info.upload_status)
        // Only the submitted station changes; station 125.0 on the same line stays pending.
        assertEquals(0, db.findBySign("1001.0125.0")!!.deployment_status)
        assertTrue(played(R.raw.ok))
    }

    @Test
    fun scannedCodesAndSuggestedLinesFillTheForm() {
        val activity = openForm(DeviceHost.station(1001.0, 25.0))
        // Barcode mode is checked when no mode has been stored.
        assertTrue(activity.findViewById<RadioButton>(R.id.rb_barcode).isChecked)
        activity.findViewById<View>(R.id.scanBtn).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MipcaActivityCapture::class.java.name, scan.intent.component!!.className)
        // The capture activity returns the two serials in the dev_sn and bat_sn extras, which fill
        // the serial and battery fields.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("dev_sn", "912345678").putExtra("bat_sn", "301234567"))
        assertEquals("912345678", activity.findViewById<EditText>(R.id.serialEdit).text.toString())
        assertEquals("301234567", activity.findViewById<EditText>(R.id.batteryEdit).text.toString())

        val line = activity.findViewById<AutoCompleteTextView>(R.id.lineEdit)
        line.setText("100")
        // Suggestions are filtered off the main thread, so the test polls until the adapter has
        // rows.
        DeviceHost.settle { line.adapter.count > 0 }
        // A picked suggestion goes into the field as the filter converts it.
        val picked = (line.adapter as Filterable).filter.convertResultToString(line.adapter.getItem(0))
        assertEquals("1001.0", picked.toString())
    }

    @Test
    fun anUnknownStationOrAnEmptySerialIsRefused() {
        val activity = openForm(DeviceHost.station(1001.0, 25.0))
        activity.submit("1001", "2", "912345678", "301234567")
        assertEquals("Station not found", ShadowToast.getTextOfLatestToast())
        activity.submit("1001", "25", "", "301234567")
        assertEquals("The serial is empty", ShadowToast.getTextOfLatestToast())
        // Neither refused submit changes the station's status.
        assertEquals(0, db.findBySign("1001.025.0")!!.deployment_status)
        assertTrue(played(R.raw.error))
    }

    @Test
    fun stationsSkippedInTheSetDirectionAreMarkedAsGaps() {
        // Stations 3, 7 and 13 are deployed; 4 to 6 and 8 to 12 are pending.
        val line = listOf(3.0, 7.0, 13.0).map { DeviceHost.station(1001.0, it, status = 1) } +
            listOf(4.0, 5.0, 6.0, 8.0, 9.0, 10.0, 11.0, 12.0).map { DeviceHost.station(1001.0, it) }
        val activity = openForm(*line.toTypedArray())
        fun gaps() = db.findByLineNo(1001.0)!!.filter { it.gap == 1 }.map { it.station_no }
        // With direction 1, deploying 10 marks the pending stations below it, 4, 5, 6, 8 and 9,
        // passing over deployed 7.
        MyApp.setDirection(1)
        activity.submit("1001", "10", "912345678", "301234567")
        // The gap run is offered in a dialog, and pressing OK applies it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(4.0, 5.0, 6.0, 8.0, 9.0), gaps())
        // With direction 0, deploying 9 adds the pending stations above it up to deployed 13,
        // which are 11 and 12. Station 9 keeps its earlier gap mark.
        MyApp.setDirection(0)
        activity.submit("1001", "9", "912345679", "301234568")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(4.0, 5.0, 6.0, 8.0, 9.0, 11.0, 12.0), gaps())
    }
}
