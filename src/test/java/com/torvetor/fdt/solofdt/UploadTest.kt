/*
 * Robolectric tests of UploadActivity. openUploads writes files of random bytes into the export
 * folder, records each in the database with an upload flag of 0, opens the screen and waits until
 * its list has an adapter. Each test then selects rows by position and presses start, or
 * long-presses a row. They check the copies the Dmc received under its root's uploads folder, the
 * flags turning to 1, renaming, and the e-mail offer after a failed send.
 */
package com.torvetor.fdt.solofdt

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.torvetor.fdt.solofdt.bean.UploadFile
import com.torvetor.fdt.solofdt.config.AppConstants
import com.torvetor.fdt.solofdt.ui.UploadActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val dmc = Dmc()

    /**
     * The getter reads holder.instance on each use, not once when the test object is built.
     */
    private val db get() = DeploymentDbHelper.holder.instance

    /** Exported files as the exports record them, then the upload screen over them. */
    private fun openUploads(vararg sizes: Int): Pair<UploadActivity, List<File>> {
        DeviceHost.start()
        val files = sizes.mapIndexed { i, size ->
            File(AppConstants.settings.xmlDir, "1001.0_$i.0_20240506070809.xml").apply {
                parentFile!!.mkdirs()
                // Seeding with the index makes each file's bytes repeatable and different from its
                // neighbours'.
                writeBytes(Random(i).nextBytes(size))
                // Each file starts recorded as not uploaded, 0; the tests wait for this flag to
                // become 1.
                db.saveBinding(UploadFile(path, 0))
            }
        }
        val activity = Robolectric.buildActivity(UploadActivity::class.java).setup().get()
        DeviceHost.settle { activity.findViewById<ListView>(R.id.uploadList).adapter != null }
        return activity to files
    }

    private fun UploadActivity.list() = findViewById<ListView>(R.id.uploadList)

    /**
     * Positions are taken as child indexes, which holds only while the list is unscrolled, as it
     * is with a few rows.
     */
    private fun UploadActivity.select(vararg positions: Int) = positions.forEach { list().performItemClick(list().getChildAt(it), it, 0) }

    @Test
    fun selectedFilesAreSentWholeToTheDmcAndShownUploaded() {
        dmc.start()
        val (activity, files) = openUploads(1300, 512)
        MyApp.setUid("3")
        activity.select(0, 1)
        activity.findViewById<TextView>(R.id.startBtn).performClick()
        // A longer wait here, since both files go over sockets; the loop below then compares every
        // byte.
        DeviceHost.settle(5000) { db.findAllUploads()!!.all { it.isUpload() == 1 } }
        for (file in files) {
            assertArrayEquals(file.readBytes(), File(dmc.root, "uploads/" + file.name).readBytes())
        }
        assertEquals(listOf(1, 1), db.findAllUploads()!!.map { it.isUpload() })
        ShadowLooper.idleMainLooper()
        // The first row's state image must have been made from icon_succeed once the list redraws.
        assertEquals(R.drawable.icon_succeed, shadowOf(activity.list().getChildAt(0).findViewById<android.widget.ImageView>(R.id.state_img).drawable).createdFromResId)
    }

    @Test
    fun aSecondTapWhileSendingStartsNoSecondRun() {
        val sent = AtomicInteger()
        // Each connection the app opens counts as one send.
        dmc.peer { request -> sent.incrementAndGet(); request.getInputStream().readBytes() }
        val (activity, _) = openUploads(100)
        MyApp.setUid("3")
        activity.select(0)
        activity.findViewById<TextView>(R.id.startBtn).performClick()
        // The second tap comes while the first send is still running.
        activity.findViewById<TextView>(R.id.startBtn).performClick()
        DeviceHost.settle(5000) { db.findAllUploads()!!.single().isUpload() == 1 }
        // A second run would send the file again, or fail on the connection the first one holds.
        DeviceHost.settle(1000) { sent.get() > 1 || ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(1, sent.get())
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun aLongPressRenamesTheFileAndItsRecord() {
        val (activity, files) = openUploads(100)
        // The long-click listener is called directly with row 0, which opens a dialog whose view
        // is the name field.
        activity.list().onItemLongClickListener.onItemLongClick(activity.list(), activity.list().getChildAt(0), 0, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("line 1001")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The typed name has no extension, and the renamed file is expected to have ".xml" added,
        // the same 100 bytes, and the only database record pointing at its path.
        val renamed = File(AppConstants.settings.xmlDir, "line 1001.xml")
        assertEquals(false, files[0].exists())
        assertEquals(100, renamed.length())
        assertEquals(listOf(renamed.path), db.findAllUploads()!!.map { it.fileUrl })
        assertEquals("line 1001.xml", activity.list().getChildAt(0).findViewById<TextView>(R.id.fileName).text)
    }

    @Test
    fun aFailedSendOffersTheSelectedFilesByEmail() {
        val (activity, files) = openUploads(10, 20)
        val start = activity.findViewById<TextView>(R.id.startBtn)
        // The checks come in order: with no uid yet, the tap stops at the uid toast; with a uid
        // but nothing selected, it stops at the selection toast.
        start.performClick()
        assertEquals("Get a uid in Settings first", ShadowToast.getTextOfLatestToast())
        MyApp.setUid("3")
        start.performClick()
        assertEquals("No file selected", ShadowToast.getTextOfLatestToast())
        MyApp.setEmail("ann@example.com")
        activity.select(1)
        // The Dmc rule is not started in this test, so the send fails and the e-mail offer
        // appears.
        start.performClick()
        DeviceHost.settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Upload failed. Send the selected files by e-mail?", shadowOf(offer).message)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // While no activity can take ACTION_SEND_MULTIPLE, accepting the offer gives only a toast.
        assertEquals("No app can send e-mail", ShadowToast.getTextOfLatestToast())

        val mail = Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
        // Registering one handler for the mail intent lets the same dialog button start it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Compose" }
        })
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val sent = shadowOf(activity).nextStartedActivity
        assertArrayEquals(arrayOf("ann@example.com"), sent.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val streams = sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Only the selected second file is attached, as a content URI under the app's provider
        // authority.
        assertEquals(listOf("content://com.torvetor.fdt.solofdt.authorities/torvetor/xml/" + files[1].name), streams.map { it.toString() })

        // With every recorded file deleted, a fresh screen has nothing to list.
        db.findAllUploads()!!.forEach { File(it.fileUrl!!).delete() }
        val empty = Robolectric.buildActivity(UploadActivity::class.java).setup().get()
        // A condition that never holds makes settle wait its whole 500 ms, so the screen's loading
        // can finish before start is pressed.
        DeviceHost.settle(500) { false }
        empty.findViewById<TextView>(R.id.startBtn).performClick()
        assertEquals("No file to upload", ShadowToast.getTextOfLatestToast())
    }
}
