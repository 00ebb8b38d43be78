/*
 * Tests the overview list on tab 1 of MainActivity: paging 200 stations at a time, filtering by
 * line and by deployment state, the detail dialog for a tapped row, and exporting deployed rows to
 * XML. openList seeds stations and line records, opens the tab and waits until the RecyclerView's
 * adapter has data. shownRows reads that adapter's data list, which the tests poll with settle
 * after each filter change. Popup menus are reached through the latest PopupWindow's content view.
 */
package com.torvetor.fdt.solofdt

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.torvetor.fdt.solofdt.bean.DeploymentInfo
import com.torvetor.fdt.solofdt.bean.LineRecord
import com.torvetor.fdt.solofdt.config.AppConstants
import com.torvetor.fdt.solofdt.socket.Constants
import com.torvetor.fdt.solofdt.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProgressDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OverviewTest {

    private val db get() = DeploymentDbHelper.holder.instance

    /**
     * The default controller is built when openList is called, before DeviceHost.start runs and
     * before the rows are saved. openTab then switches that activity to tab 1.
     */
    private fun openList(vararg stations: DeploymentInfo, main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()): View {
        DeviceHost.start()
        db.saveDeployments(stations.toList())
        stations.map { it.line_no }.distinct().forEach { db.saveLine(LineRecord(it)) }
        val view = DeviceHost.openTab(1, main).view!!
        // Loading runs off the main thread, so this polls until the adapter exists and has a data
        // list.
        DeviceHost.settle { shownRows(view) != null }
        return view
    }

    @Suppress("UNCHECKED_CAST")
    private fun shownRows(view: View) =
        (view.findViewById<RecyclerView>(R.id.recylerView).adapter as BaseQuickAdapter<DeploymentInfo>?)?.data

    private fun popupText(id: Int) = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<TextView>(id)

    @Test
    fun theListPagesTwoHundredStationsAtATime() {
        // Stations 1000 to 1249 on one line, so signs start at "1001.01000.0".
        val view = openList(*Array(250) { DeviceHost.station(1001.0, 1000.0 + it) })
        val list = view.findViewById<RecyclerView>(R.id.recylerView)
        assertEquals(200, shownRows(view)!!.size)
        assertEquals("1001.01000.0", shownRows(view)!![0].sign)
        // Scrolling to the last of the 200 shown rows loads the remaining 50.
        list.scrollToPosition(199)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(250, shownRows(view)!!.size)
        // While more could load, the adapter counts one item beyond the data. Once 249 is reached
        // and nothing is left, the count equals the 250 rows.
        assertEquals(251, list.adapter!!.itemCount)
        list.scrollToPosition(249)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(250, list.adapter!!.itemCount)
    }

    @Test
    fun stationsAreFilteredByLineAndByStateWithTheirCounts() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = openList(DeviceHost.station(1002.0, 9.0), DeviceHost.station(1001.0, 2.0, status = 1),
            DeviceHost.station(1002.0, 3.0), DeviceHost.station(1001.0, 1.0), main = main)
        // The user left the app and came back first.
        main.pause().resume()
        view.findViewById<View>(R.id.lineLl).performClick()
        // There are three entries for two lines. With 1002 saved first, index 1 picks 1002.0.
        val lines = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.map_popu_list)
        assertEquals(3, lines.adapter.count)
        lines.performItemClick(null, 1, 1)
        ShadowLooper.idleMainLooper()
        assertEquals("1002.0", view.findViewById<TextView>(R.id.line_select_tv).text)
        assertEquals(listOf(3.0, 9.0), shownRows(view)!!.map { it.station_no })

        view.findViewById<View>(R.id.topRightImg).performClick()
        assertEquals("All (4)", popupText(R.id.popup_all).text)
        assertEquals("Deployed (1)", popupText(R.id.popup_deployed).text)
        assertEquals("Not deployed (3)", popupText(R.id.popu_not).text)
        popupText(R.id.popu_not).performClick()
        DeviceHost.settle { shownRows(view)!!.size == 3 }
        // Picking a state lists rows from both lines, ordered by line and then by station.
        assertEquals(listOf("1001.01.0", "1002.03.0", "1002.09.0"), shownRows(view)!!.map { it.sign })
        popupText(R.id.popup_deployed).performClick()
        DeviceHost.settle { shownRows(view)!!.size == 1 }
        assertEquals("1001.02.0", shownRows(view)!![0].sign)
        popupText(R.id.popup_all).performClick()
        DeviceHost.settle { shownRows(view)!!.size == 4 }
        assertEquals(4, shownRows(view)!!.size)
    }

    @Test
    fun aLinePickedAfterAStateFilterPagesOnlyThatLine() {
        val view = openList(*Array(250) { DeviceHost.station(1001.0, 1000.0 + it) }, DeviceHost.station(1002.0, 1.0))
        view.findViewById<View>(R.id.topRightImg).performClick()
        popupText(R.id.popu_not).performClick()
        // The not-deployed filter shows the first 200 of the 251 pending rows.
        DeviceHost.settle { shownRows(view)!!.size == 200 }
        view.findViewById<View>(R.id.lineLl).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.map_popu_list).performItemClick(null, 2, 2)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(listOf("1002.01.0"), shownRows(view)!!.map { it.sign })
    }

    @Test
    fun aTappedRowShowsTheStationsDetails() {
        // Latitude -12.5125 traces as 12°, then 0.5125 × 60 = 30.75′, so 30′ and 0.75 × 60 = 45″,
        // shown as south because of the minus sign.
        val done = DeviceHost.station(1001.0, 25.0, status = 1, latitude = -12.5125, longitude = 121.0)
        done.deployment_time = "2024-05-06 07:08:09"
        done.adsR_serial_no = "912345678"
        val view = openList(done)
        val row = view.findViewById<RecyclerView>(R.id.recylerView).getChildAt(0)
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up 5 px inside the first row's corner count as a tap on that row.
            view.findViewById<RecyclerView>(R.id.recylerView).dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.x + 5, row.y + 5, 0))
        }
        val detail = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        assertEquals("S12°30′45″", text(R.id.latitude_tv))
        assertEquals("E121°0′0″", text(R.id.longitude_tv))
        // The date field keeps the space that separates date and time in deployment_time, and the
        // time field holds the rest.
        assertEquals("2024-05-06 ", text(R.id.deployment_date_tv))
        assertEquals("07:08:09", text(R.id.deployment_time_tv))
        assertEquals("Yes", text(R.id.deployment_state_tv))
        assertEquals("No", text(R.id.upload_state_tv))
    }

    @Test
    fun deployedRowsAreExportedToXmlAndMarkedUploaded() {
        val done = DeviceHost.station(1001.0, 25.0, status = 1)
        done.dep_operator = "Ann"
        // Deployed before any operator was set.
        val noOperator = DeviceHost.station(1001.0, 27.0, status = 1)
        // Stations 25 and 27 are deployed; 26 is pending.
        val view = openList(done, DeviceHost.station(1001.0, 26.0), noOperator)
        val fragment = (view.context as MainActivity).supportFragmentManager.findFragmentById(R.id.main_container)!!
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With storage denied, the export click requests the permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*storage)
        view.findViewById<View>(R.id.topRightImg2).performClick()
        // An empty grant array, as for a cancelled request, ends in the denied toast.
        fragment.onRequestPermissionsResult(Constants.RequestCodes.requestCodes.exportStorageRequest, storage, IntArray(0))
        assertEquals("Permission denied. Unable to access file.", ShadowToast.getTextOfLatestToast())
        view.findViewById<View>(R.id.topRightImg2).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        fragment.onRequestPermissionsResult(Constants.RequestCodes.requestCodes.exportStorageRequest, storage, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // Export runs in the background, so this waits for both the upload record and the
        // refreshed first row.
        DeviceHost.settle { db.findAllUploads()!!.isNotEmpty() && shownRows(view)!![0].upload_status == 1 }
        val file = File(db.findAllUploads()!!.single().fileUrl!!)
        // The name is the line and station joined by underscores, followed by 14 digits and
        // ".xml".
        assertTrue(file.name.matches(Regex("1001\\.0_25\\.0_\\d{14}\\.xml")))
        assertEquals(AppConstants.settings.xmlDir, file.parent)
        // The file holds two ADSR elements, one for each deployed station including 27, which has
        // no operator; pending 26 is left out.
        assertEquals(2, Regex("<ADSR>").findAll(file.readText()).count())
        assertEquals(1, db.findBySign("1001.025.0")!!.upload_status)
        assertEquals("Yes", view.findViewById<RecyclerView>(R.id.recylerView).getChildAt(0).findViewById<TextView>(R.id.item_state).text)

        // A second export finds nothing more to write and reports "No data".
        view.findViewById<View>(R.id.topRightImg2).performClick()
        val progress = { (shadowOf(ShadowDialog.getLatestDialog()) as ShadowProgressDialog).message.toString() }
        DeviceHost.settle { progress() == "No data" }
        assertEquals("No data", progress())
    }
}
