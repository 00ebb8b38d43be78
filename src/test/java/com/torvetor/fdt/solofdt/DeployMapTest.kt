/*
 * Seeds pending stations at latitude 40 with chosen longitudes, opens DeployMapActivity and works
 * it through the map's markers and synthetic taps. The helpers are used in order: stations builds
 * the rows, open sets the operator and waits for markers, tap sends a down and an up at a marker's
 * screen point, and deploy taps, fills serial and battery, then submits. Markers are found by
 * their snippet, which holds the station's sign.
 */
package com.torvetor.fdt.solofdt

import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.torvetor.fdt.solofdt.bean.DeploymentInfo
import com.torvetor.fdt.solofdt.bean.LineRecord
import com.torvetor.fdt.solofdt.ui.DeployMapActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Deploying on the map: stations in view as markers, grouped where they crowd, a station deployed
 * by tapping its marker, and the gap run around it marked.
 */
@RunWith(RobolectricTestRunner::class)
class DeployMapTest {

    private val db get() = DeploymentDbHelper.holder.instance

    /** Pending stations of a line, at the given longitudes. */
    private fun stations(line: Int, vararg at: Pair<Int, Double>) = at.map { (no, lng) ->
        DeploymentInfo().apply {
            sign = "$line$no"; line_no = line.toDouble(); station_no = no.toDouble(); latitude = 40.0; longitude = lng
        }
    }

    private fun open(): Pair<DeployMapActivity, GoogleMap> {
        MyApp.setOperator("op")
        val activity = Robolectric.buildActivity(DeployMapActivity::class.java).setup().get()
        // Idles so the markers are placed before the caller reads them.
        ShadowLooper.idleMainLooper()
        return activity to activity.findViewById(R.id.map)
    }

    /**
     * first throws when no shown marker has that sign, for example while the station sits inside a
     * group.
     */
    private fun GoogleMap.marker(sign: String): Marker = markers.first { it.snippet == sign }

    /** Taps the map where the marker shows. */
    private fun GoogleMap.tap(marker: Marker) {
        // A down and an up at the same time and pixel count as a tap on whatever the map shows
        // there.
        val p = toScreenLocation(marker.position)
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.x.toFloat(), p.y.toFloat(), 0))
        }
        ShadowLooper.idleMainLooper()
    }

    private fun DeployMapActivity.deploy(marker: Marker, serial: String, battery: String) {
        findViewById<GoogleMap>(R.id.map).tap(marker)
        // Tapping a station's marker must open the submit area before the fields are filled.
        assertEquals(View.VISIBLE, findViewById<View>(R.id.submit_area).visibility)
        findViewById<EditText>(R.id.map_serialEdit).setText(serial)
        findViewById<EditText>(R.id.map_batteryEdit).setText(battery)
        findViewById<View>(R.id.submit_btn).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun stationsClusterWhereTheyCrowdAndOneDeploysByItsMarker() {
        DeviceHost.start()
        // Four stations 40 m apart, one 350 m off; line 11 is not the selected line.
        db.saveDeployments(stations(10, 101 to 10.0, 102 to 10.0004, 103 to 10.0008, 104 to 10.0012, 120 to 10.004) + stations(11, 101 to 10.002))
        db.saveLine(LineRecord(10.0))
        db.saveLine(LineRecord(11.0))
        val (activity, map) = open()
        assertEquals(listOf("4", "10.0  120.0"), map.markers.map { it.title })
        val apart = map.marker("10120")
        // Hue 0 marks a pending station; after deploying, the marker shows hue 210.
        assertEquals(0f, apart.hue)

        activity.deploy(apart, "SN1", "BT1")
        val row = db.findBySign("10120")!!
        assertEquals(listOf(1, "SN1", "BT1", "op"), listOf(row.deployment_status, row.adsR_serial_no, row.battery_sn, row.dep_operator))
        assertEquals(210f, map.marker("10120").hue)

        // A group's marker zooms in on it, where its stations stand apart.
        map.tap(map.markers.first { it.snippet == null })
        // The group's marker has no snippet; tapping it zooms to 17.
        assertEquals(17f, map.zoom)
        assertEquals(listOf("10101", "10102", "10103", "10104"), map.markers.map { it.snippet }.sorted())
    }

    @Test
    fun deployingNextToADeployedStationOffersTheGapRun() {
        DeviceHost.start()
        val line = stations(10, 101 to 10.0, 102 to 10.001, 103 to 10.002, 104 to 10.003)
        // Stations 101 and 103 are deployed; 102 and 104 are pending.
        line[0].deployment_status = 1
        line[2].deployment_status = 1
        db.saveDeployments(line)
        val (activity, map) = open()
        activity.deploy(map.marker("10104"), "SN4", "BT4")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Only 102, the pending station between deployed 101 and 103, is marked as a gap.
        assertEquals(listOf(0, 1, 0, 0), listOf("10101", "10102", "10103", "10104").map { db.findBySign(it)!!.gap })
    }
}
