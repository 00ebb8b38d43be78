/*
 * Shows the selected line's stations inside the camera view as clustered markers and deploys the
 * one tapped. Each camera stop and each line choice calls reload. reload queries the database
 * again for the visible box and clusters the result from scratch. The tapped station stays in
 * station from onMarkerClick until submit saves it through deployStation, or until another tap
 * replaces it. Scan results reach the serial and battery fields through onActivityResult.
 */
package com.torvetor.fdt.solofdt.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterManager
import com.torvetor.fdt.solofdt.DeploymentDbHelper
import com.torvetor.fdt.solofdt.MyApp
import com.torvetor.fdt.solofdt.R
import com.torvetor.fdt.solofdt.adapter.DropdownAdapter
import com.torvetor.fdt.solofdt.bean.DeploymentInfo
import com.torvetor.fdt.solofdt.bean.LineRecord
import com.torvetor.fdt.solofdt.ui2.TopBarActivity

/**
 * Deploys stations on the map: the imported stations of the chosen line that lie in view show as
 * markers, grouped where they crowd. Tapping a station opens its deploy fields (serial and battery,
 * scanned or typed, and a comment); after a save its marker turns deployed and the gap run around
 * it is offered to be marked. Tapping a group zooms in on it.
 */
class DeployMapActivity : TopBarActivity(), View.OnClickListener {

    private lateinit var map: GoogleMap
    private lateinit var clusterManager: ClusterManager<DeploymentInfo>
    private lateinit var lineSpinner: Spinner
    private lateinit var submitArea: View
    private lateinit var serialEdit: EditText
    private lateinit var batteryEdit: EditText
    private lateinit var commentEdit: EditText
    /**
     * Set by a station tap and cleared only after a successful submit; while null, submit does
     * nothing.
     */
    private var station: DeploymentInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deploy_map)
        setTopLeftAction(this)
        setTopTitle(getString(R.string.deploy_on_map))
        map = findViewById(R.id.map)
        lineSpinner = findViewById(R.id.line_spinner)
        submitArea = findViewById(R.id.submit_area)
        serialEdit = findViewById(R.id.map_serialEdit)
        batteryEdit = findViewById(R.id.map_batteryEdit)
        commentEdit = findViewById(R.id.map_commentEdit)
        findViewById<View>(R.id.map_scanBtn).setOnClickListener(this)
        findViewById<View>(R.id.submit_btn).setOnClickListener(this)
        val modeGroup = findViewById<RadioGroup>(R.id.radiogroup)
        modeGroup.setOnCheckedChangeListener { _, checkedId -> keepScanMode(checkedId == R.id.rb_input, findViewById(R.id.map_scanBtn)) }
        // Any stored mode other than typing selects this screen's barcode button. Checking it
        // fires the listener above, which stores the mode again and sets the scan button's
        // visibility.
        modeGroup.check(if (MyApp.getDeploymentMode() == R.id.rb_input) R.id.rb_input else R.id.map_rb_barcode)

        clusterManager = ClusterManager(this, map)
        clusterManager.setRenderer(DeploymentClusterRenderer(this, map, clusterManager))
        lineSpinner.adapter = DropdownAdapter(this, DeploymentDbHelper.holder.instance.findAllLines())
        lineSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = reload()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Each pan or zoom that comes to rest queries the stations in view again.
        map.setOnCameraIdleListener { reload() }
        map.setOnMarkerClickListener { onMarkerClick(it) }
        // If the database holds any deployment, the camera starts on it at zoom 15; otherwise the
        // map keeps its starting view.
        DeploymentDbHelper.holder.instance.findFirstDeployment()?.let { map.moveCamera(it.position, 15f) }
        requestDevicePermissions()
    }

    /** The stations of the selected line in view, clustered anew. */
    private fun reload() {
        val bounds = map.visibleBounds
        val line = (lineSpinner.selectedItem as LineRecord?)?.line_no?.toString()
        // The bounds go north, south, east, west, then the line.
        val stations = DeploymentDbHelper.holder.instance.findInBounds(
            bounds.northeast.latitude, bounds.southwest.latitude, bounds.northeast.longitude, bounds.southwest.longitude, line
        )
        // A null result counts as empty, so markers from the previous view are cleared either way.
        clusterManager.clearItems()
        clusterManager.addItems(stations ?: emptyList())
        clusterManager.cluster()
    }

    /** A station's marker carries its sign as snippet; a group's marker has none. */
    private fun onMarkerClick(marker: Marker): Boolean {
        val sign = marker.snippet
        if (sign == null) {
            // A group zooms in two levels centred on itself. Returning true consumes the tap, so
            // the map adds no default centring or info window.
            map.moveCamera(marker.position, map.zoom + 2)
            return true
        }
        // A sign with no matching row leaves the fields and the held station as they were.
        val info = DeploymentDbHelper.holder.instance.findBySign(sign) ?: return true
        station = info
        findViewById<TextView>(R.id.station_no_tv).text = marker.title
        submitArea.visibility = View.VISIBLE
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.topLeftImg -> finish()
            R.id.map_scanBtn -> startScan()
            R.id.submit_btn -> submit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fillScanned(requestCode, resultCode, data, serialEdit, batteryEdit)
    }

    private fun submit() {
        val info = station ?: return
        if (deployStation(info, serialEdit.text.toString().trim(), batteryEdit.text.toString().trim(), commentEdit.text.toString().trim())) {
            serialEdit.setText("")
            batteryEdit.setText("")
            commentEdit.setText("")
            station = null
            submitArea.visibility = View.GONE
            // Reloading before the dialog means the marker already shows the station as deployed.
            reload()
            offerGapMarking(info.line_no, DeploymentDbHelper.holder.instance.getGapStationNos(info))
        }
    }
}
