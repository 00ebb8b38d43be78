/*
 * Runs a camera scanning screen that collects a device serial and a battery serial and returns
 * both to the caller. The camera opens only once the preview surface exists: onResume opens it at
 * once if the surface is already alive, otherwise it waits for surfaceCreated, and onPause stops
 * the handler and closes the driver. Each Result passed to handleDecode is checked against the two
 * patterns, stored as an extra on resultIntent and confirmed with a beep. The activity finishes
 * with RESULT_OK once both extras are present.
 */
package com.torvetor.fdt.solofdt

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.torvetor.fdt.solofdt.socket.Constants
import com.torvetor.fdt.solofdt.ui2.TopBarActivity
import com.torvetor.fdt.solofdt.view.zxing.camera.CameraManager
import com.torvetor.fdt.solofdt.view.zxing.decoding.CaptureActivityHandler
import com.torvetor.fdt.solofdt.view.zxing.decoding.InactivityTimer
import com.torvetor.fdt.solofdt.view.zxing.view.ViewfinderView
import java.io.IOException
import java.util.Vector

class MipcaActivityCapture : TopBarActivity(), SurfaceHolder.Callback {

	private var handler: CaptureActivityHandler? = null
	private var viewfinderView: ViewfinderView? = null
	/**
	 * Tracks whether the preview surface is alive. surfaceCreated sets it, surfaceDestroyed clears
	 * it, and onResume reads it to choose between opening the camera now and registering the
	 * callback.
	 */
	private var hasSurface: Boolean = false
	private var decodeFormats: Vector<BarcodeFormat>? = null
	private var characterSet: String? = null
	private var inactivityTimer: InactivityTimer? = null
	private var mediaPlayer: MediaPlayer? = null
	private var playBeepEnabled: Boolean = false
	private var devSnText: TextView? = null
	private var batSnText: TextView? = null
	/**
	 * Holds the "dev_sn" and "bat_sn" extras across many decodes. It is created in onCreate, so
	 * scanned values survive pause and resume but start empty on each new creation.
	 */
	private var resultIntent: Intent?=null

	/**
	 * If openDriver throws an IOException or RuntimeException, the method returns before creating
	 * a handler, so nothing decodes until a later resume or surface callback calls it again. A
	 * handler is built only when none exists.
	 */
	private fun initCamera(surfaceHolder: SurfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder)
		} catch (ioe: java.io.IOException) {
			return
		} catch (e: RuntimeException) {
			return
		}

		if (handler == null) {
			handler = CaptureActivityHandler(this, decodeFormats, characterSet)
		}
	}

	fun getViewfinderView(): ViewfinderView? {
		return viewfinderView
	}

	fun getHandler(): Handler? {
		return handler
	}


	override protected fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.scanning)
		// CameraManager must be initialized here before CameraManager.get() is used in initCamera
		// and onPause.
		CameraManager.initialize(getApplication())

		viewfinderView = findViewById(R.id.viewfinder_view) as ViewfinderView
		devSnText = findViewById(R.id.dev_sn_tv) as TextView
		batSnText = findViewById(R.id.bat_sn_tv) as TextView

		hasSurface = false
		inactivityTimer = InactivityTimer(this)

		setTopLeftAction(View.OnClickListener { finish() })
		setTopTitle("Scanning")

		resultIntent = Intent()
	}

	override protected fun onDestroy() {
		inactivityTimer!!.shutdown()
		mediaPlayer?.release()

		super.onDestroy()
	}

	override protected fun onPause() {
		super.onPause()
		if (handler != null) {
			// The handler is stopped and cleared before the driver closes, so initCamera builds a
			// fresh one on the next resume.
			handler!!.quitSynchronously()
			handler = null
		}
		CameraManager.get().closeDriver()
	}

	override protected fun onResume() {
		super.onResume()

		val surfaceView = findViewById(R.id.preview_view) as SurfaceView
		val surfaceHolder = surfaceView.holder
		if (hasSurface) {
			initCamera(surfaceHolder)
		} else {
			surfaceHolder.addCallback(this)
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
		}
		decodeFormats = null
		characterSet = null

		playBeepEnabled = true

		val audioService = getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
		// A silent or vibrate ringer disables beeping, so initBeepSound creates no player and
		// playBeepSound does nothing.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeepEnabled = false
		}

		initBeepSound()
	}

	public fun handleDecode(obj: Result, barcode: Bitmap) {
		inactivityTimer!!.onActivity()

		val scannedText: String = obj.toString()
		val scannedCs: CharSequence = scannedText

		// A scan counts as the device SN only if it matches devSnPattern and differs from the stored
		// one, so repeated frames of the same code never beep twice. A code matching both patterns
		// that equals the stored device SN falls through to the battery check.
		val devSnPattern = Regex(Constants.patterns.devSnPattern)
		if (devSnPattern.matches(scannedCs)
				&& (resultIntent!!.getStringExtra("dev_sn") == null
				|| resultIntent!!.getStringExtra("dev_sn")!=scannedText)) {
			resultIntent!!.putExtra("dev_sn", scannedText)
			devSnText!!.text = "Dev_SN:$scannedText"

			playBeepSound()
		} else {
			// This runs only when the device branch did not fire, so one decode stores at most one
			// extra.
			val batSnPattern = Regex(Constants.patterns.batSnPattern)
			if (batSnPattern.matches(scannedCs)
					&& (resultIntent!!.getStringExtra("bat_sn") == null
					|| resultIntent!!.getStringExtra("bat_sn")!=scannedText)) {
				resultIntent!!.putExtra("bat_sn", scannedText)
				batSnText!!.text = "Bat_SN:$scannedText"

				playBeepSound()
			}
		}

		// 设备SN和电池SN都已扫描时返回结果
		if (resultIntent!!.getStringExtra("dev_sn") != null
				&& resultIntent!!.getStringExtra("bat_sn") != null) {
			// Example: a device code then a battery code. The first call stores only dev_sn and
			// returns normally; the second stores bat_sn, both extras exist, and the caller
			// receives RESULT_OK with both.
			setResult(Activity.RESULT_OK, resultIntent)
			finish()
			return
		}
	}

	fun drawViewfinder() {
		viewfinderView!!.drawViewfinder()
	}

	override fun surfaceCreated(holder: SurfaceHolder) {
		// Only the first callback after the surface appears opens the camera.
		if (!hasSurface) {
			hasSurface = true
			initCamera(holder)
		}
	}

	override fun surfaceDestroyed(holder: SurfaceHolder) {
		hasSurface = false
	}

	override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

	}

	/**
	 * The player is built at most once, on the music stream, which volumeControlStream routes the
	 * volume keys to. If loading the raw beep throws an IOException, mediaPlayer is reset to null
	 * and later beeps are skipped by the safe call in playBeepSound.
	 */
	private fun initBeepSound() {
		if (playBeepEnabled && mediaPlayer == null) {
			volumeControlStream = AudioManager.STREAM_MUSIC
			mediaPlayer = MediaPlayer()
			mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
			mediaPlayer!!.setOnCompletionListener(completionListener)
			val file = resources.openRawResourceFd(
					R.raw.beep)
			try {
				mediaPlayer!!.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
						file.getLength())
				file.close()
				mediaPlayer!!.setVolume(beepVolume, beepVolume)
				mediaPlayer!!.prepare()
			} catch (e: IOException) {
				mediaPlayer = null
			}

		}
	}

	private fun playBeepSound() {
		if (playBeepEnabled) {
			mediaPlayer?.start()
		}
	}


	/**
	 * Rewinds the beep to its start after each play, so the next start() plays it in full.
	 */
	private val completionListener = MediaPlayer.OnCompletionListener { mediaPlayer -> mediaPlayer.seekTo(0) }

	companion object {
		/**
		 * Passed to setVolume for both channels, where 0.0 is silent and 1.0 is full volume.
		 */
		private var beepVolume = 0.10f
		private const val scanDelayMillis = 200L
	}
}
