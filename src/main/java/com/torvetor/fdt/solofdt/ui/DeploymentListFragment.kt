/*
 * Shows deployment records from DeploymentDbHelper in a paged RecyclerView, lets the user narrow
 * them by line or by deployment state, and exports the records awaiting upload to an XML file.
 * Queries run on the main thread or on short-lived worker threads. Each stores its result in
 * deployments, offset and filterType, then sends a numbered message to handler, which does all
 * view work on the main looper. Message 3 builds the adapter, 4 shows the current result, and 9
 * builds the filter popup once loadRunnable has the counts. Messages 1, 2 and 7 drive the export's
 * progress dialog and the reload after it, and every message is dropped while the fragment is
 * paused.
 */
package com.torvetor.fdt.solofdt.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.torvetor.fdt.solofdt.DeploymentDbHelper
import com.torvetor.fdt.solofdt.MyApp
import com.torvetor.fdt.solofdt.R
import com.torvetor.fdt.solofdt.adapter.LinePopupAdapter
import com.torvetor.fdt.solofdt.bean.DeploymentInfo
import com.torvetor.fdt.solofdt.bean.LineRecord
import com.torvetor.fdt.solofdt.bean.UploadFile
import com.torvetor.fdt.solofdt.config.AppConstants
import com.torvetor.fdt.solofdt.socket.Constants
import com.torvetor.fdt.solofdt.socket.DeploymentExporter

import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs

import org.xutils.view.annotation.ContentView
import org.xutils.view.annotation.Event
import org.xutils.x

/**
 * The fragment is also the click listener for the three entries of the filter popup, and onClick
 * tells them apart by view id.
 */
@ContentView(R.layout.fragment_view)
class DeploymentListFragment : Fragment(), View.OnClickListener {

    /**
     * Created by the first export and reused by later ones. Handler message 1 changes its text and
     * message 2 dismisses it.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Result of the most recent query. Worker threads write it, and handler messages 3 and 4, the
     * line item listener and the row click read it.
     */
    private var deployments: List<DeploymentInfo>? = null
    private var filterPopup: PopupWindow? = null

    /**
     * Number of rows already shown for the current query, so it is the start of the next page that
     * load more asks for. Every new query first sets it to 0, and message 4 then adds the result
     * size.
     */
    private var offset = 0
    /**
     * Rows per page. Every new query sets it back to 200.
     */
    private var pageSize = 200
    private var deploymentAdapter: DeploymentAdapter? = null

    /**
     * Filled by loadRunnable on a worker thread and printed in the filter popup labels by
     * showFilterPopup.
     */
    private var allCount: Int = 0
    private var notDeployedCount: Int = 0
    private var deployedCount: Int = 0

    /**
     * Chooses the query that load more repeats: 0 is findPageByLine with lineSelected, 1 is
     * findPendingPage, 2 is findCompletedPage. Any other value yields no page, so loading ends.
     */
    private var filterType: Int = 0

    /**
     * Formats the seconds part in formatCoordinate, with the fraction limit set in onCreate.
     */
    private var decimalFormat: DecimalFormat? = null
    /**
     * Inflated once and reused as the content of every line popup.
     */
    private var linePopupView: View? = null
    /**
     * Assigned on each tap of lineLl. The list item listener dismisses it, and that listener can
     * only fire after a tap has shown the popup.
     */
    private lateinit var linePopup: PopupWindow
    private var lines: List<LineRecord>? = null
    private var lineAdapter: LinePopupAdapter? = null

    /**
     * Label passed to findPageByLine by filterType 0 queries. It starts as R.string.all.
     */
    private lateinit var lineSelected: String


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return x.view().inject(this, inflater, container)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only grantResults[0] is checked, which is READ_EXTERNAL_STORAGE in the order uploadClick
        // requests them. A cancelled request gives no results and counts as denied.
        if (requestCode == Constants.RequestCodes.requestCodes.exportStorageRequest) {
            // Runtime permissions exist only from Android M, so on older versions the export runs
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, "Permission denied. Unable to access file.", Toast.LENGTH_SHORT).show()
                } else {
                    exportXml()
                }
            } else {
                exportXml()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seconds keep at most three fraction digits, so 41.99999 prints as 42.
        decimalFormat = DecimalFormat()
        decimalFormat!!.maximumFractionDigits = 3
        // Must hold a value before any query reads it, and onCreate runs before onViewCreated,
        // where the first query is made.
        lineSelected=getString(R.string.all)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The two toolbar icons become the filter button (topRightImg) and the export button
        // (topRightImg2) that filterClick and uploadClick are bound to.
        requireView().findViewById<ImageView>(R.id.topRightImg).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.topRightImg).setImageResource(R.drawable.icon_search)

        requireView().findViewById<ImageView>(R.id.topRightImg2).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.topRightImg2).setImageResource(R.drawable.topicon_upload)

        // The popup content view and its ListView are created only once, so the item listener
        // below stays attached across popups.
        if (linePopupView == null) {
            linePopupView = LayoutInflater.from(activity).inflate(R.layout.map_popu_view, null)
        }
        val lineListView = linePopupView!!.findViewById<android.widget.ListView>(R.id.map_popu_list)
        requireView().findViewById<android.widget.LinearLayout>(R.id.lineLl).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // A new PopupWindow is built on every tap around the same content view. It is as
                // wide as lineLl and as tall as the layout_y_200 dimension.
                val linePopupView = linePopupView
                val width = requireView().findViewById<android.widget.LinearLayout>(R.id.lineLl).width
                val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.layout_y_200)
                linePopup = PopupWindow(linePopupView, width, dimensionPixelSize)
                linePopup.isTouchable = true
                linePopup.isFocusable = true
                linePopup.setBackgroundDrawable(null)
                linePopup.isOutsideTouchable = true




                // Both branches reload lines from the database on every tap, so lines saved since
                // the last opening appear. Only the first tap creates the adapter and attaches it
                // to the list.
                if (lineAdapter == null) {
                    lines = DeploymentDbHelper.holder.instance.findAllLines()
                    lineAdapter = LinePopupAdapter(activity!!,  lines)
                    lineListView.adapter = lineAdapter
                    linePopup.showAsDropDown(requireView().findViewById<android.widget.LinearLayout>(R.id.lineLl))
                } else {
                    lines = DeploymentDbHelper.holder.instance.findAllLines()
                    lineAdapter!!.setLines(lines)
                    lineAdapter!!.notifyDataSetChanged()
                    linePopup.showAsDropDown(requireView().findViewById<android.widget.LinearLayout>(R.id.lineLl))
                }
            }
        })

        lineListView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The label comes from index for the first entry and from line_no for every other
                // entry.
                if (lines != null) {
                    if (position == 0) {
                        requireView().findViewById<android.widget.TextView>(R.id.line_select_tv).text=lines!![position].index
                    } else {
                        requireView().findViewById<android.widget.TextView>(R.id.line_select_tv).text =lines!![position].line_no.toString()
                    }

                    // lineSelected keeps whatever label is displayed. Later filterType 0 queries
                    // (load more, the All filter, and the reload after export) pass it back to
                    // findPageByLine.
                    lineSelected=requireView().findViewById<android.widget.TextView>(R.id.line_select_tv).text.toString()
                }

                linePopup.dismiss()



                // Position 0 is the "all" entry. It resets paging and queries by the selected text
                // with a page size. Any other position loads that line's records with
                // findByLineNo, which takes no offset or page size.
                if (position == 0) {
                    pageSize = 200
                    offset = 0
                    // On a null result the method returns before message 4, so the list keeps its
                    // old rows while offset is 0 and filterType is 0.
                    deployments = DeploymentDbHelper.holder.instance.findPageByLine(offset, pageSize,lineSelected)
                    filterType = 0
                    if (deployments == null) {
                        Toast.makeText(activity, getString(R.string.no_data), Toast.LENGTH_SHORT).show()
                        return
                    }
                } else {
                    // The whole line is shown, so paging restarts after it under this line's label.
                    offset = 0
                    filterType = 0
                    deployments = DeploymentDbHelper.holder.instance.findByLineNo(lineAdapter!!.getLines()[position].line_no)
                }

                // Message 4 shows the result and adds its size to offset. For a line with 37
                // records, offset becomes 37, and load more then calls findPageByLine(37, 200,
                // label).
                handler.sendEmptyMessage(4)
            }

        })


        requireView().findViewById<RecyclerView>(R.id.recylerView).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recylerView).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recylerView).addItemDecoration(DividerItemDecoration(activity, LinearLayoutManager.VERTICAL))

        // Set before the first messages are sent so the handler accepts them.
        isAttached = true

        // The first page is read on the main thread with the "all" label. Message 3 is sent only
        // for a non-null result; otherwise no adapter exists until a later message 4 carries data.
        this.offset = 0
        deployments = DeploymentDbHelper.holder.instance.findPageByLine(offset, pageSize, getString(R.string.all))
        if (deployments != null) {
            filterType = 0
            handler.sendEmptyMessage(3)
        }

        // Counts are read on a worker thread. Until message 9 is handled, filterPopup stays null
        // and filterClick only shows a toast.
        val loadThread = Thread(loadRunnable)
        loadThread.start()

        // The tapped position indexes deployments, the list from the most recent query.
        requireView().findViewById<RecyclerView>(R.id.recylerView).addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(baseQuickAdapter: BaseQuickAdapter<*>, view: View, position: Int) {
                val deployment = deployments!![position]
                showDeploymentDetail(deployment)
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Clears the flag the handler checks first, so messages that arrive while the fragment is
        // paused are dropped.
        isAttached = false
        handler.removeCallbacks(loadRunnable)
    }

    override fun onResume() {
        super.onResume()
        isAttached = true
    }

    /**
     * Reads the three counts off the main thread, then sends message 9 to build the filter popup
     * from them. It runs once per onViewCreated.
     */
    private val loadRunnable = Runnable {
        allCount = DeploymentDbHelper.holder.instance.countAll()
        notDeployedCount = DeploymentDbHelper.holder.instance.countPending()
        deployedCount = DeploymentDbHelper.holder.instance.countCompleted()

        var message = Message()
        message.what = 9
        handler.sendMessage(message)
    }

    /**
     * True from onViewCreated or onResume until onPause. The handler ignores every message while
     * it is false.
     */
    private var isAttached: Boolean = false

    /**
     * Bound to the main looper, so every branch may touch views. Worker threads reach the UI only
     * through this handler.
     */
    private val handler: Handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            super.handleMessage(msg)

            // While paused, all messages are ignored, including progress updates and the dismiss
            // sent by an export still running.
            if (!isAttached) return


            when (msg.what) {
                // build the list adapter for the first page
                3 -> {
                    // Builds the adapter around the first result and attaches it to the
                    // RecyclerView.
                    if (deployments == null) return
                    deploymentAdapter = DeploymentAdapter(R.layout.pandect_item, deployments!!)
                    deploymentAdapter!!.setEmptyView(createEmptyView())
                    deploymentAdapter!!.setLoadingView(LayoutInflater.from(activity).inflate(R.layout.load_more, null))
                    // Each load-more request runs the query one second later on the handler's main
                    // looper. It then either appends the page or ends loading.
                    deploymentAdapter!!.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
                        override fun onLoadMoreRequested() {
                            postDelayed({
                                val page = when (filterType) {
                                    0 -> DeploymentDbHelper.holder.instance.findPageByLine(offset, pageSize, lineSelected)
                                    1 -> DeploymentDbHelper.holder.instance.findPendingPage(offset, pageSize)
                                    2 -> DeploymentDbHelper.holder.instance.findCompletedPage(offset, pageSize)
                                    else -> null
                                }
                                if (page == null || page.isEmpty()) {
                                    deploymentAdapter!!.loadMoreEnd()
                                } else {
                                    // Only a non-empty page moves offset. An empty or null page
                                    // goes to loadMoreEnd() and leaves offset as it is.
                                    offset += page.size
                                    deploymentAdapter!!.addData(page)
                                }
                            }, 1000)
                        }
                    })

                    // Sending 4 right away counts the first page into offset. With 200 rows,
                    // offset becomes 200 and the first load more starts there.
                    val view = requireView().findViewById<RecyclerView>(R.id.recylerView)
                    view.adapter = deploymentAdapter
                    sendEmptyMessage(4)
                }
                // show the current query result
                4 -> {
                    if (deployments != null) {
                        // Without an adapter yet (the first query found nothing), message 3
                        // builds one around this result.
                        if (deploymentAdapter == null) {
                            sendEmptyMessage(3)
                            return
                        }
                        // Every sender resets offset to 0 before querying, so after this line
                        // offset equals the number of rows now shown.
                        offset += deployments!!.size
                        deploymentAdapter!!.setNewData(deployments!!)
                    }
                }
                // update the progress dialog text
                1 -> if (msg.obj != null && msg.obj != "") progressDialog!!.setMessage(msg.obj.toString())
                // Message 1 with a null or empty obj leaves the text unchanged; exportXml sends
                // one after a successful save. exportXml queues message 2 two seconds after its
                // last status text.
                2 -> progressDialog!!.dismiss()
                8 -> Toast.makeText(activity, R.string.set_dmc, Toast.LENGTH_SHORT).show()
                // offer to send the exported file by e-mail
                5 -> {
                    // obj must be the path of the exported file. Without it no dialog is shown.
                    if (msg.obj == null) return

                    val xmlPath = msg.obj as String

                    val builder = AlertDialog.Builder(activity)
                    builder.setMessage(R.string.send_via_email)
                    builder.setNegativeButton(getString(R.string.cancel), null)
                    builder.setPositiveButton(getString(R.string.confirm), DialogInterface.OnClickListener { _, _ ->
                        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                        // A file Uri built from the path is the only entry in the EXTRA_STREAM
                        // list that ACTION_SEND_MULTIPLE carries.
                        val uri = Uri.fromFile(File(xmlPath))
                        val uris = ArrayList<Uri>()
                        uris.add(uri)
                        // MyApp.email is used as the recipient address.
                        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(MyApp.getEmail().toString()))
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                        intent.type = "text/plain"
                        // A null resolveActivity means no installed app handles the intent. A
                        // toast replaces startActivity, which would otherwise throw
                        // ActivityNotFoundException.
                        if (intent.resolveActivity(activity!!.packageManager) == null) {
                            Toast.makeText(activity, R.string.no_email_app, Toast.LENGTH_SHORT).show()
                            return@OnClickListener
                        } else {
                            startActivity(intent)
                        }
                    })
                    builder.show()
                }
                // reload the first page after an export
                7 -> {
                    // The reload runs on a worker thread and repeats the filterType 0 query for
                    // lineSelected. Any state filter is replaced, and rows changed by markUploaded
                    // are read again.
                    val readRunnable = Runnable {
                        pageSize = 200
                        offset = 0
                        deployments = DeploymentDbHelper.holder.instance.findPageByLine(offset, pageSize, lineSelected)
                        filterType = 0
                        sendEmptyMessage(4)
                    }
                    val readThread = Thread(readRunnable)
                    readThread.start()
                }
                // counts are loaded, build the filter popup
                9 -> showFilterPopup()
            }
        }
    }

    /**
     * The sign is dropped and the caller passes the hemisphere flag. Example: 12.345 gives degree
     * 12, then 0.345 × 60 = 20.7, so minutes is 20, and the remaining 0.7 × 60 = 42 seconds. The
     * result is flag + "12°20′42″".
     */
    private fun formatCoordinate(position: Double, flag: String): String {
        var position = position
        position = abs(position)
        val degree = Math.floor(position).toInt()
        val minutes = Math.floor((position - degree) * 60).toInt()
        val seconds = (position - degree) * 60 - minutes
        return flag + degree.toString() + "°" + minutes.toString() + "′" + decimalFormat!!.format(seconds * 60) + "″"
    }

    /**
     * Null serial and battery numbers print as empty text. An upload_status of 0 shows "No" and
     * any other value shows "Yes".
     */
    private inner class DeploymentAdapter(layoutResId: Int, data: List<DeploymentInfo>) : BaseQuickAdapter<DeploymentInfo>(layoutResId, data) {
        override fun convert(holder: BaseViewHolder, info: DeploymentInfo) {
            holder.setText(R.id.item_line, info.line_no.toString())
            holder.setText(R.id.item_point, info.station_no.toString())
            holder.setText(R.id.item_serial, if (info.adsR_serial_no == null) "" else info.adsR_serial_no.toString())
            holder.setText(R.id.item_battery, if (info.battery_sn == null) "" else info.battery_sn.toString())
            holder.setText(R.id.item_operator, info.dep_operator)
            holder.setText(R.id.item_comment, info.comment)
            holder.setText(R.id.item_time, info.deployment_time)
            holder.setText(R.id.item_state, if (info.upload_status == 0) "No" else "Yes")
        }
    }

    private fun showDeploymentDetail(deployment: DeploymentInfo) {
        val inflate = LayoutInflater.from(activity!!.applicationContext).inflate(R.layout.deploy_detail, null)
        val line_no_tv = inflate.findViewById<TextView>(R.id.line_no_tv)
        line_no_tv.text = deployment.line_no.toString()
        val station_no_tv = inflate.findViewById<TextView>(R.id.station_no_tv)
        station_no_tv.text = deployment.station_no.toString()
        val longitude_tv = inflate.findViewById<TextView>(R.id.longitude_tv)
        // The flag is chosen by sign with a strict > 0 test, so exactly 0 gets the second flag (w,
        // or s for latitude).
        longitude_tv.text = if (deployment.longitude > 0) formatCoordinate(deployment.longitude, getString(R.string.e)) else formatCoordinate(deployment.longitude, getString(R.string.w))
        val latitude_tv = inflate.findViewById<TextView>(R.id.latitude_tv)
        latitude_tv.text = if (deployment.latitude > 0) formatCoordinate(deployment.latitude, getString(R.string.n)) else formatCoordinate(deployment.latitude, getString(R.string.s))
        val serial_no_tv = inflate.findViewById<TextView>(R.id.serial_no_tv)
        serial_no_tv.text = deployment.adsR_serial_no
        val battery_no_tv = inflate.findViewById<TextView>(R.id.battery_no_tv)
        battery_no_tv.text = deployment.battery_sn
        val state_tv = inflate.findViewById<TextView>(R.id.deployment_state_tv)
        // Only a status of exactly 1 reads as Yes here, for both deployment and upload state.
        state_tv.text = if (deployment.deployment_status == 1) "Yes" else "No"
        val date_tv = inflate.findViewById<TextView>(R.id.deployment_date_tv)
        // deployment_time is split at index 11: the first 11 characters show as the date and the
        // rest as the time. A non-null string shorter than 11 characters makes substring throw.
        date_tv.text = (if (deployment.deployment_time == null) "" else deployment.deployment_time!!.substring(0, 11))
        val time_tv = inflate.findViewById<TextView>(R.id.deployment_time_tv)
        time_tv.text = (if (deployment.deployment_time == null) "" else deployment.deployment_time!!.substring(11))
        val deployer_tv = inflate.findViewById<TextView>(R.id.deployer_tv)
        deployer_tv.text = deployment.dep_operator
        val upload_state_tv = inflate.findViewById<TextView>(R.id.upload_state_tv)
        upload_state_tv.text = if (deployment.upload_status == 1) "Yes" else "No"
        AlertDialog.Builder(activity, R.style.dialog)
                .setTitle("Deployment Info")
                .setView(inflate)
                .create().show()
    }

    /**
     * Shows the progress dialog, then on a worker thread reads the records awaiting upload, writes
     * them to one XML file, marks them uploaded, and records the file with saveBindingId. Status
     * text reaches the dialog through message 1, and message 2 closes it.
     */
    private fun exportXml() {
        // The dialog is configured once. It can be cancelled with Back but not by a touch outside
        // it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(activity)
            progressDialog!!.setMessage(getString(R.string.check_local_data))
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.setCancelable(true)
            progressDialog!!.setCanceledOnTouchOutside(false)
        }
        progressDialog!!.show()
        val exportThread = Thread(Runnable {
            val deployments = DeploymentDbHelper.holder.instance.findPendingUpload()
            val message = Message()
            message.what = 1
            // A null or empty result shows the no_data text and queues a dismissal.
            if (deployments != null && !deployments.isEmpty()) {
                val info = deployments[0]
                val dir = File(AppConstants.settings.xmlDir)
                if (!dir.exists()) dir.mkdirs()
                val xmlPath = AppConstants.settings.xmlDir + "/" + info.line_no + "_" + info.station_no + "_" + SimpleDateFormat("yyyyMMddhhmmss", Locale.US).format(Date()) + ".xml"
                val xmlFile = File(xmlPath)
                try {
                    xmlFile.createNewFile()
                    var newMessage = Message()
                    newMessage.what = 1
                    newMessage.obj = "Exporting data to XML file"
                    handler.sendMessage(newMessage)
                    val xmlOutputStream = FileOutputStream(File(xmlPath))

                    // writeXml reports success as a Boolean. On false the file is deleted, a
                    // failure text is shown, and the dialog closes after 2 s; the return skips the
                    // trailing dismissal.
                    val exportSuccess = DeploymentExporter.companion.writeXml(xmlOutputStream, deployments)

                    val infoMessage = Message()
                    infoMessage.what = 1
                    if (!exportSuccess) {
                        xmlFile.delete()
                        infoMessage.obj = "Export XML file failed"
                        handler.sendMessage(infoMessage)
                        handler.sendEmptyMessageDelayed(2, 2000)
                        return@Runnable
                    } else {
                        infoMessage.obj = "Exporting succeed, the server is connected"
                        handler.sendMessage(infoMessage)
                    }

                    // Runs only after a successful write. The file is recorded as
                    // UploadFile(xmlPath, 0) only when markUploaded returns true. A true
                    // saveBindingId then triggers the list reload (message 7) and the dismissal.
                    val success = DeploymentDbHelper.holder.instance.markUploaded(deployments)
                    if (success) {
                        val uploadFile = UploadFile(xmlPath, 0)

                        newMessage = Message()
                        newMessage.what = 1
                        newMessage.obj = "Export succeed."
                        handler.sendMessage(newMessage)

                        val result = DeploymentDbHelper.holder.instance.saveBindingId(uploadFile)
                        if (result) {
                            handler.sendEmptyMessage(7)
                            newMessage = Message()
                            newMessage.what = 1
                            handler.sendMessage(newMessage)
                            handler.sendEmptyMessageDelayed(2, 2000)
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(2, 2000)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    handler.sendMessage(handler.obtainMessage(1, "Export XML file failed"))
                }
            } else {
                message.obj = getString(R.string.no_data)
                handler.sendMessage(message)
                handler.sendEmptyMessageDelayed(2, 2000)
            }
            // Reached by every path except the failed-write return. It is queued in addition to
            // any dismissal queued above.
            handler.sendEmptyMessageDelayed(2, 2000)
        })
        exportThread.start()
    }

    /**
     * Shown by the adapter in place of rows when its data is empty.
     */
    private fun createEmptyView(): View {
        val textView = TextView(activity)
        textView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        textView.text = "No More Data"
        textView.gravity = Gravity.CENTER
        return textView
    }

    /**
     * Builds the popup but does not show it; filterClick does. Each label carries its count, for
     * example "(12)", and each message 9 replaces filterPopup.
     */
    private fun showFilterPopup() {
        val inflate = LayoutInflater.from(activity).inflate(R.layout.popup, null)
        filterPopup = PopupWindow(inflate, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        filterPopup!!.isTouchable = true
        filterPopup!!.isFocusable = true
        filterPopup!!.setBackgroundDrawable(null)
        filterPopup!!.isOutsideTouchable = true
        val deployedButton = inflate.findViewById<TextView>(R.id.popup_deployed)
        deployedButton.text = getString(R.string.been_deployed) + " (" + deployedCount + ")"
        val notButton = inflate.findViewById<TextView>(R.id.popu_not)
        notButton.text = getString(R.string.not_deployed) + " (" + notDeployedCount + ")"
        val allButton = inflate.findViewById<TextView>(R.id.popup_all)
        allButton.text = getString(R.string.all) + " (" + allCount + ")"
        deployedButton.setOnClickListener(this)
        notButton.setOnClickListener(this)
        allButton.setOnClickListener(this)
    }

    @Event(value = [R.id.topRightImg])
    private fun filterClick(view: View) {
        // filterPopup stays null until message 9 has been handled after loadRunnable finishes.
        if (filterPopup != null) {
            filterPopup!!.showAsDropDown(requireView().findViewById<ImageView>(R.id.topRightImg))
        } else {
            Toast.makeText(activity, "Reading data, please retry in a while.", Toast.LENGTH_SHORT).show()
        }
    }

    @Event(value = [R.id.topRightImg2])
    private fun uploadClick(view: View) {
        // Both storage permissions must already be granted to export at once. Otherwise both are
        // requested under exportStorageRequest, and onRequestPermissionsResult carries on.
        val p1 = ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val p2 = ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (p1 == PackageManager.PERMISSION_GRANTED && p2 == PackageManager.PERMISSION_GRANTED) {
            exportXml()
        } else {
            requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.RequestCodes.requestCodes.exportStorageRequest)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.popup_deployed -> {
                // The line label and the line that later reloads query are reset because these
                // filters are not limited to one line.
                requireView().findViewById<TextView>(R.id.line_select_tv).text="All"
                lineSelected = getString(R.string.all)
                // Resets paging, loads the first completed page, sets filterType to 2 so load more
                // keeps asking for completed rows, then shows the page through message 4.
                val deployedThread = Thread(Runnable {
                    pageSize = 200
                    offset = 0
                    deployments = DeploymentDbHelper.holder.instance.findCompletedPage(offset, pageSize)
                    filterType = 2
                    handler.sendEmptyMessage(4)
                })
                deployedThread.start()
                filterPopup!!.dismiss()
            }
            R.id.popu_not -> {
                requireView().findViewById<TextView>(R.id.line_select_tv).text="All"
                lineSelected = getString(R.string.all)
                // Same steps with filterType 1, so load more keeps asking findPendingPage.
                val notDeployedThread = Thread(Runnable {
                    pageSize = 200
                    offset = 0
                    filterType = 1
                    deployments = DeploymentDbHelper.holder.instance.findPendingPage(offset, pageSize)
                    handler.sendEmptyMessage(4)
                })
                notDeployedThread.start()
                filterPopup!!.dismiss()
            }
            R.id.popup_all -> {
                requireView().findViewById<TextView>(R.id.line_select_tv).text="All"
                lineSelected = getString(R.string.all)
                // With lineSelected just reset, this repeats the first query made in
                // onViewCreated.
                val allThread = Thread(Runnable {
                    pageSize = 200
                    offset = 0
                    deployments = DeploymentDbHelper.holder.instance.findPageByLine(offset, pageSize, lineSelected)
                    filterType = 0
                    handler.sendEmptyMessage(4)
                })
                allThread.start()
                filterPopup!!.dismiss()
            }
        }
    }
}
