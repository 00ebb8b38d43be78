package com.torvetor.fdt.solofdt

import android.app.Activity
import android.hardware.Camera
import android.view.SurfaceView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.torvetor.fdt.solofdt.view.zxing.camera.CameraManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The scan screen as a user meets it: the camera (Robolectric's) shows a device serial, then a
 * battery serial, each as a CODE_128 barcode; the screen returns both.
 */
@RunWith(RobolectricTestRunner::class)
class ScanTest {

    @Test
    fun scansSerialThenBatteryAndReturnsBoth() {
        DeviceHost.start()
        // The beep's sound, as a device's media player would know it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val controller = Robolectric.buildActivity(MipcaActivityCapture::class.java).setup()
        val activity = controller.get()
        val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.preview_view)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val camera = CameraManager::class.java.getDeclaredField("camera")
            .apply { isAccessible = true }.get(CameraManager.get()) as Camera

        show(camera, "912345678")
        DeviceHost.settle { activity.findViewById<TextView>(R.id.dev_sn_tv).text.isNotEmpty() }
        assertEquals("Dev_SN:912345678", activity.findViewById<TextView>(R.id.dev_sn_tv).text.toString())
        assertFalse(activity.isFinishing)

        show(camera, "301234567")
        DeviceHost.settle { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("912345678", result.getStringExtra("dev_sn"))
        assertEquals("301234567", result.getStringExtra("bat_sn"))
        controller.pause().stop().destroy()
    }

    /** Hands the camera's preview callback one NV21 frame of its preview size showing the code. */
    private fun show(camera: Camera, text: String) {
        val size = camera.parameters.previewSize
        val bits = MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, size.width, size.height)
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            frame[y * size.width + x] = if (bits[x, y]) 0 else 255.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
    }
}
