package com.torvetor.fdt.solofdt.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.RadioGroup
import com.torvetor.fdt.solofdt.DeploymentDbHelper
import com.torvetor.fdt.solofdt.MyApp
import com.torvetor.fdt.solofdt.R
import com.torvetor.fdt.solofdt.adapter.LineAutoAdapter
import com.torvetor.fdt.solofdt.ui2.TopBarActivity

/**
 * Deploys one station in a form: its line (suggested as one types) and station, the recorder's
 * serial and battery, scanned or typed, and a comment. After a save, the pending stations skipped
 * on the way to it, in the direction the settings hold, are offered to be marked as gaps.
 */
class DeploymentActivity : TopBarActivity(), View.OnClickListener {

    private lateinit var lineEdit: AutoCompleteTextView
    private lateinit var stationEdit: EditText
    private lateinit var serialEdit: EditText
    private lateinit var batteryEdit: EditText
    private lateinit var commentEdit: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deployment)
        setTopLeftAction(this)
        setTopTitle(getString(R.string.deploy))
        lineEdit = findViewById(R.id.lineEdit)
        stationEdit = findViewById(R.id.stationEdit)
        serialEdit = findViewById(R.id.serialEdit)
        batteryEdit = findViewById(R.id.batteryEdit)
        commentEdit = findViewById(R.id.commentEdit)
        lineEdit.setAdapter(LineAutoAdapter(this))
        findViewById<View>(R.id.scanBtn).setOnClickListener(this)
        findViewById<View>(R.id.submit_btn).setOnClickListener(this)
        val modeGroup = findViewById<RadioGroup>(R.id.rg_mode)
        modeGroup.setOnCheckedChangeListener { _, checkedId -> keepScanMode(checkedId == R.id.rb_input, findViewById(R.id.scanBtn)) }
        modeGroup.check(MyApp.getDeploymentMode())
        requestDevicePermissions()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.topLeftImg -> finish()
            R.id.scanBtn -> startScan()
            R.id.submit_btn -> submit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fillScanned(requestCode, resultCode, data, serialEdit, batteryEdit)
    }

    private fun submit() {
        val line = lineEdit.text.toString().trim()
        val station = stationEdit.text.toString().trim()
        // The search matches parts of numbers, so the station is the row whose numbers are the
        // ones typed.
        val info = DeploymentDbHelper.holder.instance.searchByLineAndStation(line, station)
            ?.firstOrNull { it.line_no == line.toDoubleOrNull() && it.station_no == station.toDoubleOrNull() }
        if (info == null) {
            failDeployment(R.string.station_not_found)
            return
        }
        if (deployStation(info, serialEdit.text.toString().trim(), batteryEdit.text.toString().trim(), commentEdit.text.toString().trim())) {
            serialEdit.setText("")
            batteryEdit.setText("")
            commentEdit.setText("")
            // Direction 0 looks up the line, 1 down it.
            offerGapMarking(info.line_no, DeploymentDbHelper.holder.instance.getNearbyStationNos(info, MyApp.getDirection() == 0))
        }
    }
}
