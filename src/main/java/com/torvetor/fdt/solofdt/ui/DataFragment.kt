/*
 * Imports survey deployment points into the local database, either from a .rps or .sp1 file picked
 * from device storage or from a file received over Wi-Fi after a socket login, as chosen by a
 * saved switch. Worker threads do the network, export and parsing work and report to a main-looper
 * handler, whose codes drive one shared progress dialog, the confirm-before-import prompt and
 * jumps to the settings tab. Before a new file is parsed, rows still pending upload are written to
 * an XML file and the deployment and line tables are cleared. The path picked or received is kept
 * in a field that the export thread reads after the user confirms, and a successful parse opens
 * the map or table screen.
 */
package com.torvetor.fdt.solofdt.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.torvetor.fdt.solofdt.CheckSwitchButton
import com.torvetor.fdt.solofdt.DeploymentDbHelper
import com.torvetor.fdt.solofdt.MyApp
import com.torvetor.fdt.solofdt.R
import com.torvetor.fdt.solofdt.ResourceIds
import com.torvetor.fdt.solofdt.bean.DeploymentInfo
import com.torvetor.fdt.solofdt.bean.FileInfo
import com.torvetor.fdt.solofdt.bean.LineRecord
import com.torvetor.fdt.solofdt.bean.UploadFile
import com.torvetor.fdt.solofdt.config.AppConstants
import com.torvetor.fdt.solofdt.socket.Constants
import com.torvetor.fdt.solofdt.socket.DeploymentExporter
import com.torvetor.fdt.solofdt.socket.SocketUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import org.xutils.view.annotation.ContentView
import org.xutils.view.annotation.Event
import org.xutils.x

@ContentView(R.layout.fragment_data)
class DataFragment : Fragment() {

    /**
     * Result code for a missing file. It shares one code space with the parsers' 0 (success), 2
     * (zero coordinates), 3 (no matching rows) and 4 (read error), and showResult maps each of
     * these to a message.
     */
    private val fileNotExistResult = 1

    /**
     * Stops repeated taps from opening a second file dialog. It is cleared when that dialog is
     * dismissed or an entry is picked.
     */
    private var dialogShowing = false

    private var progressDialog: ProgressDialog? = null
    /**
     * Path of the file to import. The file dialog sets it on the main thread, or the connect
     * worker sets it after a download. The export thread reads it once the user confirms.
     */
    private var filePath: String? = null

    /**
     * Set only after initViews has built the progress dialog, so the handler drops any message
     * that would otherwise reach a null dialog.
     */
    private var viewReady = false

    /**
     * Holds the switch state that picks local file import over the network download.
     */
    private var preferences: SharedPreferences? = null

    // 1: dismiss, 2: show with message, 3: update message, 4: ask before importing, 5/6: go to the settings tab
    private val handler = object : Handler(Looper.getMainLooper()) {
        // Runs on the main thread, so worker threads post codes here instead of touching the
        // dialog themselves. Messages are handled in the order they are sent, so a code 2 followed
        // by a code 4 shows its text only until the prompt closes the dialog.
        override fun handleMessage(msg: Message) {
            if (!viewReady) {
                return
            }
            when (msg.what) {
                1 -> progressDialog!!.dismiss()

                2 -> {
                    progressDialog!!.setMessage(msg.obj as String)
                    if (!progressDialog!!.isShowing) {
                        progressDialog!!.show()
                    }
                    progressDialog!!.setMessage(msg.obj as String)
                }

                3 -> progressDialog!!.setMessage(msg.obj as String)

                // Confirming reopens the progress dialog and starts the export-then-import thread.
                // Cancelling leaves filePath set and imports nothing.
                4 -> {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                    val ad = AlertDialog.Builder(activity!!)
                    ad.setMessage(R.string.find_new_import)
                    ad.setCancelable(true)
                    ad.setPositiveButton(R.string.confirm) { dialog, which ->
                        progressDialog!!.show()
                        exportDeployments()
                    }
                    ad.setNegativeButton(getString(R.string.cancel), null)
                    ad.show()
                }

                5 -> {
                    Toast.makeText(activity, R.string.operator_connot_be_empty, Toast.LENGTH_SHORT).show()
                    (activity as MainActivity?)!!.setCurrentTab(3)
                }

                6 -> {
                    Toast.makeText(activity, R.string.obtain_uid, Toast.LENGTH_SHORT).show()
                    (activity as MainActivity?)!!.setCurrentTab(3)
                }
            }
        }
    }

    companion object {
        /**
         * Index 0 is read and index 1 is write. onViewCreated checks both, while the result
         * handler looks only at the first.
         */
        private val PERMISSIONS =
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // xUtils inflates the @ContentView layout and wires the @Event click methods of this
        // fragment.
        return x.view().inject(this, inflater, container)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.RequestCodes.requestCodes.importStorageRequest) {
            // Only the first result, read storage, is checked; a cancelled request gives none and
            // counts as denied. A grant goes on as on devices before M.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                requireView().findViewById<TextView>(ResourceIds.Id.permission_warning_tv).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(ResourceIds.Id.importLayout).isEnabled = false
            } else {
                // Each directory is made with mkdir, which does not create missing parents.
                // Directories that already exist are left as they are.
                val paths =
                    arrayOf(AppConstants.settings.rootDir, AppConstants.settings.rpsDir, AppConstants.settings.xmlDir)
                for (path in paths) {
                    val file = File(path)
                    if (!file.exists()) {
                        file.mkdir()
                    }
                }
                requireView().findViewById<TextView>(ResourceIds.Id.permission_warning_tv).visibility =
                    View.INVISIBLE
                requireView().findViewById<LinearLayout>(ResourceIds.Id.importLayout).isEnabled = true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        viewReady = true

        // With both permissions granted, the import area is enabled at once. Otherwise both are
        // requested, and onRequestPermissionsResult sets the warning and the import area.
        val readStorage = ContextCompat.checkSelfPermission(activity!!, PERMISSIONS[0])
        val writeStorage = ContextCompat.checkSelfPermission(activity!!, PERMISSIONS[1])
        if (readStorage == PackageManager.PERMISSION_GRANTED && writeStorage == PackageManager.PERMISSION_GRANTED) {
            requireView().findViewById<TextView>(ResourceIds.Id.permission_warning_tv).visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(ResourceIds.Id.importLayout).isEnabled = true
        } else {
            requestPermissions(PERMISSIONS, Constants.RequestCodes.requestCodes.importStorageRequest)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        preferences = activity!!.getSharedPreferences(AppConstants.settings.appName, Context.MODE_PRIVATE)
        // The switch defaults to checked, which means local file import. Each toggle is saved at
        // once with apply, so importClick and later launches see it.
        requireView().findViewById<CheckSwitchButton>(ResourceIds.Id.switchBtn).isChecked =
            preferences!!.getBoolean(AppConstants.settings.isLocalFileKey, true)
        requireView().findViewById<CheckSwitchButton>(ResourceIds.Id.switchBtn)
            .setOnCheckedChangeListener { compoundButton: CompoundButton, checked: Boolean ->
                val editor = preferences!!.edit()
                editor.putBoolean(AppConstants.settings.isLocalFileKey, checked)
                editor.apply()
            }
        // One dialog serves every progress message. The back key can cancel it, but touches
        // outside it cannot.
        progressDialog = ProgressDialog(activity)
        progressDialog!!.setMessage(getString(R.string.resolving))
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setCancelable(true)
        progressDialog!!.setCanceledOnTouchOutside(false)
        val topText = requireView().findViewById<TextView>(ResourceIds.Id.topText)
        topText.text = getString(R.string.data_exchange)
        topText.visibility = View.VISIBLE
    }

    /**
     * Logs in with the uid and the phone's Wi-Fi address on a worker thread, then receives a file.
     * On success it stores the path and posts code 4 so the user confirms the import. Each failure
     * shows its message for about 2 s before code 1 closes the dialog.
     */
    private fun connectDmc() {
        // A uid of "0" stops here with the obtain_uid toast and the settings tab.
        if (MyApp.getUid().equals("0")) {
            Toast.makeText(activity!!.applicationContext, R.string.obtain_uid, Toast.LENGTH_SHORT)
                .show()
            (activity as MainActivity?)!!.setCurrentTab(3)
            return
        }

        // The dialog stays up through the worker's messages until a code 1 or the code 4 prompt
        // closes it.
        progressDialog!!.setMessage(getString(R.string.connecting_dmc))
        progressDialog!!.show()
        Thread {
            val ip = readWifiIpBytes()
            var isConnected = false

            // Without a Wi-Fi address the login is skipped and the failure message is shown.
            if (ip != null) {
                val code = MyApp.getUid()!!
                isConnected = SocketUtils.sendLogin(code, ip)
            }

            if (isConnected) {
                var msg = Message()
                msg.what = 2
                msg.obj = getString(R.string.connecting_succeed)
                handler.sendMessage(msg)
                val path = SocketUtils.receiveFile()

                // A null or empty path means nothing was received and leads to the not-found
                // message.
                if (path == null || path == "") {
                    msg = Message()
                    msg.what = 2
                    msg.obj = getString(R.string.task_file_not_found)
                    handler.sendMessage(msg)
                    handler.sendEmptyMessageDelayed(1, 2000)
                } else {
                    msg = Message()
                    msg.what = 2
                    msg.obj = getString(R.string.download_succeed)
                    handler.sendMessage(msg)
                    // Stored before code 4 is sent, so the confirm button's exportDeployments call
                    // finds it.
                    filePath = path

                    val fileMsg = Message()
                    fileMsg.what = 4
                    handler.sendMessage(fileMsg)
                    handler.sendEmptyMessageDelayed(1, 2000)
                }

            } else {
                val msg = Message()
                msg.obj = getString(R.string.connecting_fail)
                msg.what = 2
                handler.sendMessage(msg)
                handler.sendEmptyMessageDelayed(1, 2000)
            }
        }.start()
    }

    private fun readWifiIpBytes(): ByteArray? {
        val wifiManager =
            activity!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        val ipInt = wifiInfo.ipAddress
        if (ipInt == 0) {
            return null
        }
        return byteArrayOf(
            (ipInt and 0xFF).toByte(),
            (ipInt shr 8 and 0xFF).toByte(),
            (ipInt shr 16 and 0xFF).toByte(),
            (ipInt shr 24 and 0xFF).toByte()
        )
    }

    /**
     * Parses a text file with fixed columns: a space, the line number in 1-16, the station in
     * 17-24, then latitude from 26 and longitude from 35, in either of two forms. It returns 0
     * after saving all rows, 2 at the first row whose coordinates are both zero, 3 when no row
     * matched and 4 on a read error. Line records saved before a 2 or a 4 stay in their table.
     */
    private fun parseTextFile(file: File): Int {
        val deploys: MutableList<DeploymentInfo> = ArrayList()
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader(file))
            var originLine = 0.0
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // Lines under 45 characters cannot hold every column read below, so they are
                // skipped. Lines that match neither pattern are skipped as well.
                if (line!!.length < 45) {
                    continue
                }
                // Degrees-minutes-seconds form: 8 latitude digits plus N or S, then 9 longitude
                // digits plus E or W.
                if (Regex("\\s\\d{1,16}\\s*\\d{1,8}\\w\\d{8}[NS]\\d{9}[EW]").matches(line!!)) {
                    val de = DeploymentInfo()
                    // A line record is saved for the first row and again each time the number
                    // changes, so a run of line numbers 5, 5, 6, 5 saves 5, 6, 5.
                    de.line_no = line!!.substring(1, 17).trim { it <= ' ' }.toDouble()
                    // 将初始线号保存到数据库中
                    if (originLine == 0.0) {
                        originLine = de.line_no
                        DeploymentDbHelper.holder.instance.saveLine(LineRecord(originLine))
                    }
                    // 遇到新线号时，也保存到数据库中
                    if (originLine != de.line_no) {
                        originLine = de.line_no
                        DeploymentDbHelper.holder.instance.saveLine(LineRecord(originLine))
                    }
                    de.station_no = line!!.substring(17, 25).trim { it <= ' ' }.toDouble()
                    de.sign = "${de.line_no}${de.station_no}"
                    val lat = line!!.substring(26, 35).trim { it <= ' ' }
                    // Reads ddmmssss with seconds in hundredths: "30153045N" gives 30 + 15/60 +
                    // 30.45/3600 ≈ 30.258458, negated for S.
                    var latitude = lat.substring(0, 2).toDouble() + lat.substring(2, 4)
                        .toDouble() / 60 + lat.substring(4, 8).toDouble() / 100 / 3600
                    if (lat.endsWith("S")) {
                        latitude *= -1.0
                    }
                    de.latitude = latitude
                    val lng = line!!.substring(35, 45)
                    // Reads dddmmssss the same way: "114302000E" gives 114 + 30/60 + 20.00/3600 ≈
                    // 114.505556, negated for W.
                    var longitude = lng.substring(0, 3).toDouble() + lng.substring(3, 5)
                        .toDouble() / 60 + lng.substring(5, 9).toDouble() / 100 / 3600
                    if (lng.endsWith("W")) {
                        longitude *= -1.0
                    }
                    de.longitude = longitude
                    // A 0,0 position stops the whole parse with code 2 before anything in deploys
                    // is saved.
                    if (de.longitude == 0.0 && de.latitude == 0.0) {
                        return 2
                    }
                    deploys.add(de)
                } else if (Regex("\\s\\d{1,16}\\s*\\d{1,8}\\w\\d{2}[.]\\d{5}[NS]\\d{3}[.]\\d{5}[EW]").matches(line!!)) {
                    val de = DeploymentInfo()
                    de.line_no = line!!.substring(1, 17).trim { it <= ' ' }.toDouble()
                    // 将初始线号保存到数据库中
                    if (originLine == 0.0) {
                        originLine = de.line_no
                        DeploymentDbHelper.holder.instance.saveLine(LineRecord(originLine))
                    }
                    // 遇到新线号时，也保存到数据库中
                    if (originLine != de.line_no) {
                        originLine = de.line_no
                        DeploymentDbHelper.holder.instance.saveLine(LineRecord(originLine))
                    }
                    de.station_no = line!!.substring(17, 25).trim { it <= ' ' }.toDouble()
                    de.sign = "${de.line_no}${de.station_no}"
                    var latitude = line!!.substring(26, 34).trim { it <= ' ' }.toDouble()
                    val dirLat = line!!.substring(34, 35)
                    if (dirLat.endsWith("S")) {
                        latitude *= -1.0
                    }
                    de.latitude = latitude
                    var longitude = line!!.substring(35, 44).toDouble()
                    val dirLng = line!!.substring(44, 45)
                    if (dirLng.startsWith("W")) {
                        longitude *= -1.0
                    }
                    de.longitude = longitude
                    if (de.longitude == 0.0 && de.latitude == 0.0) {
                        return 2
                    }
                    deploys.add(de)
                }
            }
            reader.close()
            // All matched rows are saved in one saveDeployments call, and only after the whole
            // file has been read.
            if (deploys.size < 1) {
                return 3
            }
            DeploymentDbHelper.holder.instance.saveDeployments(deploys)
        } catch (e: IOException) {
            e.printStackTrace()
            return 4
        } finally {
            reader?.close()
        }
        return 0
    }

    /**
     * Parses an .rps file whose matching lines start with R. It reads line and station from the
     * same columns as parseTextFile and saves line records the same way. Longitude starts at 25
     * and latitude at 36, each led by its hemisphere letter. Return codes match parseTextFile: 0,
     * 2, 3 or 4.
     */
    private fun parseRpsFile(file: File): Int {
        val deploys: MutableList<DeploymentInfo> = ArrayList()
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader(file))
            var originLine = 0.0
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // Lines under 46 characters are skipped, since latitude ends at column 45.
                if (line!!.length < 46) {
                    continue
                }

                if (Regex("[R][\\d.]{1,16}[.]?\\d{0,14}\\s*\\d{1,8}[.]?\\d{0,6}[E,W]\\d{10}[N,S]\\d{9}").matches(line!!)) {
                    val de = DeploymentInfo()
                    // Each row starts out as not deployed and not uploaded.
                    de.deployment_status = 0
                    de.upload_status = 0
                    de.line_no = line!!.substring(1, 17).trim { it <= ' ' }.toDouble()
                    // 将初始线号保存到数据库中
                    if (originLine == 0.0) {
                        originLine = de.line_no
                        DeploymentDbHelper.holder.instance.saveLine(LineRecord(originLine))
                    }
                    // 遇到新线号时，也保存到数据库中
                    if (originLine != de.line_no) {
                        originLine = de.line_no
                        DeploymentDbHelper.holder.instance.saveLine(LineRecord(originLine))
                    }
                    de.station_no = line!!.substring(17, 25).trim { it <= ' ' }.toDouble()
                    de.sign = "${de.line_no}${de.station_no}"
                    // Hemisphere letter, then dddmm and five digits of seconds in thousandths:
                    // "E1143020500" gives 114 + 30/60 + 20.5/3600 ≈ 114.505694, negated for W.
                    val lng = line!!.substring(25, 36).trim { it <= ' ' }
                    var longitude = lng.substring(1, 4).toDouble() + lng.substring(4, 6)
                        .toDouble() / 60 + lng.substring(6).toDouble() / 1000 / 3600

                    if (lng.startsWith("W")) {
                        longitude *= -1.0
                    }
                    de.longitude = longitude

                    // Same layout with ddmm: "N301530450" gives 30 + 15/60 + 30.45/3600 ≈
                    // 30.258458, negated for S.
                    val ltt = line!!.substring(36, 46)

                    var latitude = ltt.substring(1, 3).toDouble() + ltt.substring(3, 5)
                        .toDouble() / 60 + ltt.substring(5).toDouble() / 1000 / 3600

                    if (ltt.startsWith("S")) {
                        latitude *= -1.0
                    }
                    de.latitude = latitude

                    if (de.longitude == 0.0 && de.latitude == 0.0) {
                        return 2
                    }
                    deploys.add(de)
                }
            }

            reader.close()
            if (deploys.size < 1) {
                return 3
            }
            DeploymentDbHelper.holder.instance.saveDeployments(deploys)
        } catch (e: IOException) {
            e.printStackTrace()
            return 4
        } finally {
            reader?.close()
        }
        return 0
    }

    /**
     * Returns fileNotExistResult for a missing file. Otherwise it chooses by suffix,
     * case-sensitively: only names ending ".rps" go to parseRpsFile, and every other existing file
     * goes to parseTextFile.
     */
    private fun resolveFile(path: String?): Int {
        val file = File(path!!)
        if (!file.exists()) {
            return fileNotExistResult
        }
        return if (path.endsWith(".rps")) {
            parseRpsFile(file)
        } else { // .sp1
            parseTextFile(file)
        }
    }

    /**
     * Runs on the export thread. It posts code 2 with the message for the result and code 1 to
     * close it 2 s later. On success it moves on to the next screen.
     */
    private fun showResult(result: Int) {
        val msg = Message()
        msg.what = 2
        if (result == 0) {
            msg.obj = getString(R.string.successfully_resolved)
        } else if (result == fileNotExistResult) {
            msg.obj = getString(R.string.file_not_exist)
        } else if (result == 2) {
            msg.obj = getString(R.string.latitude_longitude_error)
        } else if (result == 3) {
            msg.obj = getString(R.string.data_format_error)
        } else if (result == 4) {
            msg.obj = getString(R.string.file_error)
        }
        handler.sendMessage(msg)
        handler.sendEmptyMessageDelayed(1, 2000)

        // 检查文件解析是否完成并直接进入地图或者Table
        if (result == 0) {
            // Without an operator, the settings tab opens 1 s later instead. Otherwise
            // deployOnMap picks the map or the table screen.
            if (MyApp.getOperator() == null || MyApp.getOperator() == "") {
                val intent = Message()
                intent.what = 5
                handler.sendMessageDelayed(intent, 1000)
            } else {
                var intent: Intent? = null
                if (MyApp.isDeployOnMap()) {
                    intent = Intent(activity, DeployMapActivity::class.java)
                } else {
                    intent = Intent(activity, DeploymentActivity::class.java)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Started only from the confirm button of code 4. A worker thread keeps the database work, the
     * XML write and the parse off the main thread.
     */
    private fun exportDeployments() {
        val exportThread = Thread {
            // Pending uploads are written out first because both tables are cleared before the new
            // file is parsed. A failed write stops here and keeps the tables; nothing pending
            // clears them at once.
            val deploys = DeploymentDbHelper.holder.instance.findPendingUpload()
            if (null != deploys && deploys.isNotEmpty()) {
                val first = deploys[0]
                val folder = File(AppConstants.settings.xmlDir)
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                // Example: line 1001.0 and station 25.0 give "1001.0_25.0_<millis>.xml" under
                // xmlDir.
                val xmlFilePath = "${AppConstants.settings.xmlDir}/${first.line_no}_${first.station_no}_${System.currentTimeMillis()}.xml"
                var isSuccess = false
                try {
                    val fileOutputStream = FileOutputStream(File(xmlFilePath))
                    // The flag from writeXml alone decides whether the file is recorded through
                    // saveBindingId and whether the import goes on. A file that cannot be opened
                    // ends in the FileNotFoundException branch and counts as a failure.
                    isSuccess = DeploymentExporter.companion.writeXml(fileOutputStream, deploys)
                    if (isSuccess) {
                        val uploadFile = UploadFile(xmlFilePath, 0)
                        DeploymentDbHelper.holder.instance.saveBindingId(uploadFile)
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
                // Toasts need the main thread, so the result is posted there.
                activity!!.runOnUiThread {
                    Toast.makeText(activity, if (isSuccess) R.string.generate_succeed else R.string.generate_failed, Toast.LENGTH_SHORT)
                        .show()
                }
                // On failure the progress dialog is closed, and the tables and filePath are left
                // as they were.
                if (!isSuccess) {
                    handler.sendEmptyMessage(1)
                    return@Thread
                }
            }

            // 导出文件完成后，清空表。
            DeploymentDbHelper.holder.instance.deleteAllDeployments()
            DeploymentDbHelper.holder.instance.deleteAllLines()

            // 其他文件解析
            val rc = resolveFile(filePath)
            showResult(rc)
        }
        exportThread.start()
    }

    /**
     * Lists matching files from the media store. A tap stores the path, shows the resolving text
     * and posts code 4, which closes the progress dialog and asks before importing.
     */
    private fun showFileDialog() {
        val view = LayoutInflater.from(activity!!.applicationContext).inflate(R.layout.import_dialog, null)
        val listView = view.findViewById<View>(R.id.file_list_lv) as ListView
        val adapter = FileAdapter()
        adapter.files = queryRpsFiles()
        listView.adapter = adapter
        val alertDialog = AlertDialog.Builder(activity, R.style.dialog)
            .setTitle(getString(R.string.open_file))
            .setView(view)
            .create()
        // Any dismissal, including the back key, clears the guard so the next import tap can
        // reopen the dialog.
        alertDialog.setOnDismissListener { dialog: DialogInterface? -> dialogShowing = false }
        listView.onItemClickListener =
            OnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                val message = Message()
                filePath = adapter.files!![position].path
                message.what = 2
                message.obj = getString(R.string.resolving)
                handler.sendMessage(message)

                // 显示保存提示
                val msg = Message()
                msg.what = 4
                handler.sendMessage(msg)
                alertDialog.dismiss()
                dialogShowing = false
            }
        alertDialog.show()
    }

    /**
     * Asks the media store's external files table for paths ending in .rps or .sp1. It returns
     * null if the query gives no cursor and an empty list if nothing matches. Each entry gets the
     * row id as label, the full path, and the text after the first slash as remark, so
     * "/storage/x.rps" gives "storage/x.rps".
     */
    fun queryRpsFiles(): ArrayList<FileInfo>? {
        var data: ArrayList<FileInfo>? = null
        val columns = arrayOf("_id", MediaStore.MediaColumns.DATA)
        val selection = "${MediaStore.MediaColumns.DATA} like ? or ${MediaStore.MediaColumns.DATA} like ?"
        val selectionArgs = arrayOf("%.rps", "%.sp1")
        var cursor: Cursor? = null
        val fileUri = Uri.parse("content://media/external/file")
        cursor =
            activity!!.contentResolver.query(fileUri, columns, selection, selectionArgs, null)
        if (cursor != null) {
            data = ArrayList()
            if (cursor.moveToFirst()) {
                val id = cursor.getColumnIndex("_id")
                val path = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                do {
                    val strId = cursor.getString(id)
                    val strPath = cursor.getString(path)
                    val f = FileInfo()
                    f.setLabel(strId)
                    f.path = strPath
                    val start = strPath.indexOf("/") + 1
                    f.remark = strPath.substring(start)
                    data.add(f)
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return data
    }

    /**
     * Caches the three row views so that recycled rows skip findViewById.
     */
    private class ViewHolder(v: View) {
        val icon: ImageView
        val nameView: TextView
        val pathView: TextView

        init {
            icon = v.findViewById<View>(R.id.filedialogitem_img) as ImageView
            nameView = v.findViewById<View>(R.id.filedialogitem_name) as TextView
            pathView = v.findViewById<View>(R.id.filedialogitem_path) as TextView
        }
    }

    /**
     * Backs the file list. files must be set before the list is shown, because every count and
     * item read dereferences it.
     */
    private inner class FileAdapter : BaseAdapter() {

        var files: ArrayList<FileInfo>? = null
        override fun getCount(): Int {
            return files!!.size
        }

        override fun getItem(position: Int): Any {
            return files!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses a recycled row through its tag. The shown path has the external storage root
         * removed: with root "/storage/emulated/0", the path "/storage/emulated/0/survey/a.rps"
         * shows as "/survey/a.rps".
         */
        override fun getView(position: Int, view: View?, container: ViewGroup): View? {
            var view: View? = view
            val holder: ViewHolder
            if (view == null) {
                view = layoutInflater.inflate(R.layout.filedialogitem, null)
                holder = ViewHolder(view!!)
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }
            val info = files!![position]
            holder.nameView.text = info.remark
            val path = info.path
            val sdcard = Environment.getExternalStorageDirectory().absolutePath
            holder.pathView.text = path!!.replace(sdcard, "")
            holder.icon.setImageResource(R.drawable.rps_icon)
            return view
        }

    }

    /**
     * With the switch on, this opens the file dialog unless one is already open. With it off, it
     * fetches the file over the network.
     */
    @Event(R.id.btnImport)
    private fun importClick(view: View) {
        val isSwitch = requireView().findViewById<CheckSwitchButton>(ResourceIds.Id.switchBtn)
        if (isSwitch.isChecked) {
            if (!dialogShowing) {
                dialogShowing = true
                showFileDialog()
            }
        } else {
            connectDmc()
        }
    }

    /**
     * Opens tab 3 of MainActivity, the same tab used when the uid or the operator is missing.
     */
    @Event(R.id.btnSetting)
    private fun settingClick(view: View) {
        (activity as MainActivity?)!!.setCurrentTab(3)
    }

    /**
     * Opens the upload screen.
     */
    @Event(R.id.btnUpload)
    private fun uploadClick(view: View) {
        val intent = Intent(activity, UploadActivity::class.java)
        startActivity(intent)
    }
}
