/*
 * Drives the Data tab's import from end to end under Robolectric. Each test writes RPS or SP1 plan
 * rows to storage or to the DMC's folder, clicks Import, confirms the dialog, then reads the
 * stations back from the deployment database. The helpers run in one order: importLocal writes the
 * file, opens tab 2 and picks the file from the list dialog, then confirmImport presses the
 * positive button and waits on the progress dialog's text. DeviceHost.start must run first in
 * every test, since it grants permissions, empties the storage root and replaces the database
 * helper. Other tests cover the storage permission, writing unsent deployed rows to XML before the
 * tables are cleared, and fetching from the DMC.
 */
package com.torvetor.fdt.solofdt

import android.Manifest
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ListView
import com.torvetor.fdt.solofdt.bean.DeploymentInfo
import com.torvetor.fdt.solofdt.bean.FileInfo
import com.torvetor.fdt.solofdt.config.AppConstants
import com.torvetor.fdt.solofdt.socket.Constants
import com.torvetor.fdt.solofdt.ui.DeploymentActivity
import com.torvetor.fdt.solofdt.ui.MainActivity
import com.torvetor.fdt.solofdt.ui.SettingFragment
import com.torvetor.fdt.solofdt.ui.UploadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProgressDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * JUnit only sees a rule through a public field or getter, so the annotation targets the
     * property's getter. The rule's after() closes any server it started and removes its temporary
     * folder.
     */
    @get:Rule
    val dmc = Dmc()

    /**
     * This is a getter, not a stored value, because DeviceHost.start clears the helper's instance;
     * each read gets the one made for the current test.
     */
    private val db get() = DeploymentDbHelper.holder.instance

    /**
     * The safe cast gives null when the latest dialog is not a progress dialog, and
     * null.toString() is "null". Callers comparing it with a message then just see a mismatch
     * instead of an exception.
     */
    private fun progressMessage() = (shadowOf(ShadowDialog.getLatestDialog()) as? ShadowProgressDialog)?.message.toString()

    /**
     * Presses OK on the latest alert, then polls for up to three seconds until the progress dialog
     * shows the expected text. The assert after settle reports the last message seen if it never
     * did.
     */
    private fun confirmImport(expected: String) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        DeviceHost.settle { progressMessage() == expected }
        assertEquals(expected, progressMessage())
    }

    /** Imports a local file through the Data tab's list of files, as a user picks it. */
    private fun importLocal(name: String, expected: String, vararg rows: String): Fragment {
        val file = File(AppConstants.settings.rpsDir, name)
        file.parentFile!!.mkdirs()
        // Rows are joined with CRLF and no line break follows the last row.
        file.writeText(rows.joinToString("\r\n"))
        // openTab builds a fresh MainActivity on each call, so every import in one test runs in a
        // new activity.
        val fragment = DeviceHost.openTab(2)
        fragment.view!!.findViewById<View>(R.id.btnImport).performClick()
        val list = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.file_list_lv)
        // Finds the written file by its full path among the dialog's FileInfo rows. If the file is
        // not listed, first throws and the test fails here.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as FileInfo).path == file.path }
        list.performItemClick(null, position, 0)
        // Runs the work posted by the pick before confirmImport looks for the latest dialog.
        ShadowLooper.idleMainLooper()
        confirmImport(expected)
        return fragment
    }

    private fun station(line: Double, station: Double) = db.findBySign("$line$station")!!

    /**
     * Builds an RPS row: "R", the line left-aligned in 16 columns, the station right-aligned in 8,
     * then longitude and latitude. For example, station "25" becomes six spaces followed by 25.
     */
    private fun rps(line: String, station: String, longitude: String, latitude: String) =
        "R" + line.padEnd(16) + station.padStart(8) + longitude + latitude

    /**
     * An SP1 row starts with a space, puts a "1" after the station, and gives latitude before
     * longitude, the reverse of rps.
     */
    private fun sp1(line: String, station: String, latitude: String, longitude: String) =
        " " + line.padEnd(16) + station.padStart(8) + "1" + latitude + longitude

    @Test
    fun anRpsFileIsImportedAndTheDeployFormOpens() {
        DeviceHost.start()
        MyApp.setOperator("Ann")
        MyApp.setDeployOnMap(false)
        // The header row is not stored, as the count of 2 shows. E1211530500 traces to 121° 15′
        // 30.500″. S011200000 traces to 1° 12′ = 1.2, negated for south; west is negated the same
        // way.
        val fragment = importLocal("plan.rps", "Successfully resolved",
            "H26 header line that is long enough to be read but is no station row",
            rps("1001", "25", "E1211530500", "N313012340"),
            rps("1002", "126", "W0100000000", "S011200000"))
        assertEquals(2, db.countAll())
        assertEquals(listOf(1001.0, 1002.0), db.findAllLines()!!.map { it.line_no })
        val first = station(1001.0, 25.0)
        assertEquals(121 + 15 / 60.0 + 30.5 / 3600, first.longitude, 1e-9)
        assertEquals(31 + 30 / 60.0 + 12.34 / 3600, first.latitude, 1e-9)
        assertEquals(0, first.deployment_status)
        val second = station(1002.0, 126.0)
        assertEquals(-10.0, second.longitude, 1e-9)
        assertEquals(-1.2, second.latitude, 1e-9)
        // With deploy-on-map off, the successful import starts DeploymentActivity.
        assertEquals(DeploymentActivity::class.java.name, shadowOf(fragment.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun sp1FilesAreReadInDegreesMinutesSecondsAndInDecimalDegrees() {
        DeviceHost.start()
        // 31301234S reads as 31° 30′ 12.34″ south and 121153000W as 121° 15′ 30.00″ west.
        // 12.50000S and 005.25000E carry a decimal point and are taken as decimal degrees.
        importLocal("plan.sp1", "Successfully resolved",
            sp1("2001", "7", "31301234S", "121153000W"),
            sp1("2001", "72", "12.50000S", "005.25000E"))
        val dms = station(2001.0, 7.0)
        assertEquals(-(31 + 30 / 60.0 + 12.34 / 3600), dms.latitude, 1e-9)
        assertEquals(-(121 + 15 / 60.0 + 30.0 / 3600), dms.longitude, 1e-9)
        val decimal = station(2001.0, 72.0)
        assertEquals(-12.5, decimal.latitude, 1e-9)
        assertEquals(5.25, decimal.longitude, 1e-9)
    }

    @Test
    fun zeroCoordinatesOrNoStationRowsAreReportedAndWithoutAnOperatorSettingsOpen() {
        DeviceHost.start()
        // All-zero coordinates reject the file and nothing is stored. A file with no station rows
        // gets a message of its own.
        importLocal("zero.rps", "A station has no latitude and longitude", rps("1001", "25", "E0000000000", "N000000000"))
        assertEquals(0, db.countAll())
        importLocal("empty.sp1", "No station in the file", "no station here")
        // No operator is set in this test. After a successful import the app toasts and switches
        // to Settings, and the extra second of idling lets that delayed step run.
        val fragment = importLocal("one.rps", "Successfully resolved", rps("1001", "25", "E1211530500", "N313012340"))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("The operator cannot be empty", ShadowToast.getTextOfLatestToast())
        assertTrue(fragment.activity!!.supportFragmentManager.findFragmentById(R.id.main_container) is SettingFragment)
    }

    @Test
    fun deployedRowsNotYetExportedAreWrittenToXmlBeforeTheTablesAreCleared() {
        DeviceHost.start()
        // A deployed row (status 1) that has no upload record yet. The next import must write it
        // out before it clears the station tables.
        val done = DeploymentInfo()
        done.sign = "9.01.0"
        done.line_no = 9.0
        done.station_no = 1.0
        done.deployment_status = 1
        done.adsR_serial_no = "912345678"
        done.dep_operator = "Ann"
        db.saveDeployments(listOf(done))
        // While the XML folder cannot be made, nothing is cleared and the import waits.
        val xmlDir = File(AppConstants.settings.xmlDir)
        xmlDir.parentFile!!.mkdirs()
        // A plain file at the XML folder's path keeps the folder from being created.
        xmlDir.writeText("a file in the folder's place")
        // The progress dialog stays at "Resolving…" because the XML export failed before the
        // import went on.
        importLocal("next.rps", "Resolving…", rps("1001", "25", "E1211530500", "N313012340"))
        DeviceHost.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Saving deployed results to XML failed", ShadowToast.getTextOfLatestToast())
        // The "All" filter, page 0 of size 10, lists every station; here only the old deployed row
        // is left.
        assertEquals(listOf("9.01.0"), db.findPageByLine(0, 10, "All")!!.map { it.sign })
        xmlDir.delete()
        importLocal("next.rps", "Successfully resolved", rps("1001", "25", "E1211530500", "N313012340"))
        val upload = db.findAllUploads()!!.single()
        // The XML file name starts with the row's line and station joined by underscores,
        // "9.0_1.0_", and further text follows.
        assertTrue(upload.fileUrl!!.startsWith(AppConstants.settings.xmlDir + "/9.0_1.0_"))
        assertTrue(File(upload.fileUrl!!).readText().contains("<ADSR_serial_no>912345678</ADSR_serial_no>"))
        assertEquals(null, db.findBySign("9.01.0"))
        // After the clear, only the newly imported station remains.
        assertEquals(1, db.countAll())
    }

    @Test
    fun theTaskFileIsFetchedFromTheDmc() {
        dmc.start()
        // A name of more than 63 characters takes more than 127 bytes in UTF-16.
        val name = "task7_" + "line3001_".repeat(7) + ".rps"
        File(dmc.root, "tasks/$name").writeText(rps("3001", "5", "E1211530500", "N313012340"))
        DeviceHost.start()
        MyApp.setUid("7")
        val view = DeviceHost.openTab(2).view!!
        // With the switch unchecked, Import fetches from the DMC instead of opening the local file
        // list.
        view.findViewById<CheckSwitchButton>(R.id.switchBtn).isChecked = false
        view.findViewById<View>(R.id.btnImport).performClick()
        // Waits until the latest alert is no longer the progress dialog, which means the confirm
        // dialog has replaced it.
        DeviceHost.settle { ShadowAlertDialog.getLatestAlertDialog() !is ProgressDialog }
        confirmImport("Successfully resolved")
        assertTrue(File(AppConstants.settings.rpsDir, name).exists())
        assertEquals(3001.0, station(3001.0, 5.0).line_no, 0.0)
    }

    @Test
    fun importingWaitsForTheStoragePermission() {
        val app = DeviceHost.start()
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With both storage permissions denied, opening the tab requests them, as the next assert
        // checks.
        shadowOf(app).denyPermissions(*storage)
        val fragment = DeviceHost.openTab(2)
        val warning = fragment.view!!.findViewById<View>(R.id.permission_warning_tv)
        val importLayout = fragment.view!!.findViewById<View>(R.id.importLayout)
        assertEquals(storage.toList(), shadowOf(fragment.activity).lastRequestedPermission.requestedPermissions.toList())
        // The request was cancelled.
        fragment.onRequestPermissionsResult(Constants.RequestCodes.requestCodes.importStorageRequest, storage, IntArray(0))
        assertEquals(View.VISIBLE, warning.visibility)
        assertFalse(importLayout.isEnabled)
        shadowOf(app).grantPermissions(*storage)
        fragment.onRequestPermissionsResult(Constants.RequestCodes.requestCodes.importStorageRequest, storage, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(View.INVISIBLE, warning.visibility)
        assertTrue(importLayout.isEnabled)
        // Granting also recreates the RPS and XML folders under the storage root, which start()
        // deleted.
        assertTrue(File(AppConstants.settings.rpsDir).isDirectory && File(AppConstants.settings.xmlDir).isDirectory)
    }

    @Test
    fun fetchingNeedsAUidATaskFileAndTheDmc() {
        dmc.start()
        DeviceHost.start()
        val main = DeviceHost.openTab(2).activity as MainActivity
        main.supportFragmentManager.findFragmentById(R.id.main_container)!!.view!!.findViewById<CheckSwitchButton>(R.id.switchBtn).isChecked = false
        main.supportFragmentManager.findFragmentById(R.id.main_container)!!.view!!.findViewById<View>(R.id.btnImport).performClick()
        // No uid has been set yet, so the fetch stops before any connection.
        assertEquals("Get a uid in Settings first", ShadowToast.getTextOfLatestToast())
        ShadowLooper.idleMainLooper()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_container) is SettingFragment)
        // Settings replaced the Data tab, so the test switches back and takes the newly shown
        // fragment's view.
        main.setCurrentTab(2)
        ShadowLooper.idleMainLooper()
        val view = main.supportFragmentManager.findFragmentById(R.id.main_container)!!.view!!
        MyApp.setUid("7")
        view.findViewById<View>(R.id.btnImport).performClick()
        // The DMC is running, but its folder holds no task file for uid 7.
        DeviceHost.settle { progressMessage() == "No task file found" }
        assertEquals("No task file found", progressMessage())
        // With the server closed, the same request fails when it connects.
        dmc.server!!.close()
        view.findViewById<View>(R.id.btnImport).performClick()
        DeviceHost.settle { progressMessage() == "Connecting to the DMC failed" }
        assertEquals("Connecting to the DMC failed", progressMessage())

        // Upload works without any of these checks and starts UploadActivity.
        view.findViewById<View>(R.id.btnUpload).performClick()
        assertEquals(UploadActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
