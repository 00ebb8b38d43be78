package com.torvetor.fdt.solofdt.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.support.v4.app.ActivityCompat
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.torvetor.fdt.solofdt.DeploymentDbHelper
import com.torvetor.fdt.solofdt.MipcaActivityCapture
import com.torvetor.fdt.solofdt.MyApp
import com.torvetor.fdt.solofdt.R
import com.torvetor.fdt.solofdt.bean.DeploymentInfo
import com.torvetor.fdt.solofdt.config.AppConstants
import com.torvetor.fdt.solofdt.socket.SoundPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Saves a station as deployed, from the form or from the map: the recorder's serial and battery,
 * the comment, the operator, the time and the device's last known position. An empty serial or
 * battery, or a failed save, plays the error sound with a toast and saves nothing; a save plays ok.
 */
fun Activity.deployStation(info: DeploymentInfo, serial: String, battery: String, comment: String): Boolean {
    val error = when {
        serial.isEmpty() -> R.string.serial_empty
        battery.isEmpty() -> R.string.battery_empty
        else -> 0
    }
    if (error != 0) {
        return failDeployment(error)
    }
    info.deployment_status = 1
    info.adsR_serial_no = serial
    info.battery_sn = battery
    info.comment = comment
    info.dep_operator = MyApp.getOperator()
    info.deployment_time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    val location = try {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation(LocationManager.GPS_PROVIDER)
    } catch (e: SecurityException) {
        null
    }
    info.dep_latitude = location?.latitude ?: 0.0
    info.dep_longitude = location?.longitude ?: 0.0
    info.upload_status = 0
    if (!DeploymentDbHelper.holder.instance.saveDeployment(info)) {
        return failDeployment(R.string.deploy_failed)
    }
    SoundPlayer.companion.playSound(R.raw.ok)
    Toast.makeText(this, R.string.deploy_succeed, Toast.LENGTH_SHORT).show()
    return true
}

fun Activity.failDeployment(message: Int): Boolean {
    SoundPlayer.companion.playSound(R.raw.error)
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    return false
}

/**
 * Asks whether the given pending stations of the line are to be marked as gaps, and marks them;
 * nothing is asked when there are none.
 */
fun Activity.offerGapMarking(lineNo: Double, stations: List<Double>) {
    if (stations.isEmpty()) {
        return
    }
    AlertDialog.Builder(this)
        .setMessage(getString(R.string.mark_gap_ask, stations.joinToString(", "), lineNo.toString()))
        .setPositiveButton(R.string.confirm) { _, _ ->
            DeploymentDbHelper.holder.instance.markGap(lineNo, stations)
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

const val scanRequest = 1

/**
 * Scanning shows the scan button, typing hides it; both deploy screens keep the choice as MyApp's
 * deploymentMode and its preference.
 */
fun Activity.keepScanMode(typing: Boolean, scanButton: View) {
    val mode = if (typing) R.id.rb_input else R.id.rb_barcode
    MyApp.setDeploymentMode(mode)
    getSharedPreferences(AppConstants.settings.appName, Context.MODE_PRIVATE).edit()
        .putInt(AppConstants.settings.deploymentModeKey, mode).apply()
    scanButton.visibility = if (typing) View.GONE else View.VISIBLE
}

/** Opens the scan screen; its two codes come back to onActivityResult. */
fun Activity.startScan() = startActivityForResult(Intent(this, MipcaActivityCapture::class.java), scanRequest)

/** The device and battery serials that the scan screen returns go into the two fields. */
fun fillScanned(requestCode: Int, resultCode: Int, data: Intent?, serialEdit: EditText, batteryEdit: EditText) {
    if (requestCode == scanRequest && resultCode == Activity.RESULT_OK && data != null) {
        serialEdit.setText(data.getStringExtra("dev_sn"))
        batteryEdit.setText(data.getStringExtra("bat_sn"))
    }
}

/** The deploy screens read the position and open the camera: a device asks for both once. */
fun Activity.requestDevicePermissions() {
    val needed = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        .filter { ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    if (needed.isNotEmpty()) {
        ActivityCompat.requestPermissions(this, needed.toTypedArray(), 0)
    }
}
