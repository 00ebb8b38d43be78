/*
 * Shows the deployment files recorded in the database as a selectable list and sends the selected
 * ones through SocketUtils.uploadFile on a background thread. onCreate loads the list off the main
 * thread and posts message 1, which makes the handler build MyAdapter; the upload thread then
 * posts message 2 to redraw rows, and message 3 once a run had a failure, which offers to email
 * the files still selected. Taps toggle selection, a long press renames a file, and the start
 * button checks uid and selection before a run. uploading and uploadingIndex are written by the
 * upload thread and read by getView to pick the spinning row.
 */
package com.torvetor.fdt.solofdt.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.torvetor.fdt.solofdt.DeploymentDbHelper
import com.torvetor.fdt.solofdt.MyApp
import com.torvetor.fdt.solofdt.R
import com.torvetor.fdt.solofdt.ui2.TopBarActivity
import com.torvetor.fdt.solofdt.bean.UploadFile
import com.torvetor.fdt.solofdt.config.AppConstants
import com.torvetor.fdt.solofdt.socket.SocketUtils
import java.io.File

class UploadActivity : TopBarActivity() , View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Null until the loader thread started in onCreate assigns it, so the handler, the adapter and
     * the list callbacks all reach it with !!.
     */
    private var fileList: List<UploadFile>? = null
    private var adapter: MyAdapter? = null

    /**
     * True only while one file is being sent; it drops back to false after each
     * SocketUtils.uploadFile call, even between two files of the same run.
     */
    private var uploading = false//是否在上传
    /**
     * List position of the file being sent; getView compares it with each row's position to choose
     * the one row that spins.
     */
    private var uploadingIndex: Int = 0//正在上传的索引
    /**
     * Cleared in onDestroy so messages still queued after that neither touch views nor open a
     * dialog.
     */
    private var active = true

    /**
     * Bound to the main looper so the worker threads can change views only by posting a message
     * number here.
     */
    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (active) {
                when (msg.what) {
                    1//更新列表
                    -> if (fileList != null && fileList!!.isNotEmpty()) {
                        adapter = MyAdapter()
                        val uploadList = findViewById<View>(R.id.uploadList) as ListView
                        uploadList.adapter = adapter
                    }

                    2//更新界面
                    -> adapter!!.notifyDataSetChanged()

                    3//上传失败，发送邮件
                    -> {
                        val textBuilder = AlertDialog.Builder(this@UploadActivity)
                        textBuilder.setMessage(getString(R.string.upload_fail))
                        textBuilder.setNegativeButton(getString(R.string.cancel), null)
                        textBuilder.setPositiveButton(getString(R.string.confirm)) { _, _ ->
                            //发送邮件
                            val arrayList = ArrayList<Uri>()
                            for (i in fileList!!.indices) {
                                if (fileList!![i].isSelected) {
                                    val file = File(fileList!![i].fileUrl)
                                    val uri = if (Build.VERSION.SDK_INT <= 23) {
                                        Uri.fromFile(file)
                                    } else {
                                        FileProvider.getUriForFile(this@UploadActivity,
                                                "com.torvetor.fdt.solofdt.authorities",
                                                file)
                                    }
                                    arrayList.add(uri)
                                }
                            }
                            // Every selected file goes into the EXTRA_STREAM list as an
                            // attachment; after a run only the failed files are still selected.
                            val it = Intent("android.intent.action.SEND_MULTIPLE")
                            it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayList)
                            it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.deployment_result))
                            // The body text is followed by the uid that the upload used.
                            it.putExtra(Intent.EXTRA_TEXT, getString(R.string.attachment_is) + MyApp.getUid())
                            val user = MyApp.getEmail()
                            // The recipient is added only when email is non-empty.
                            if (user != null && !user.equals("")) {
                                it.putExtra(Intent.EXTRA_EMAIL, arrayOf(user))
                            }
                            it.type = "text/plain"
                            // With no app able to take the intent, a toast is shown instead of
                            // starting an activity that cannot be found.
                            if (it.resolveActivity(packageManager) != null) {
                                startActivity(it)
                            } else {
                                Toast.makeText(this@UploadActivity, R.string.no_email_app, Toast.LENGTH_SHORT).show()
                            }
                        }
                        textBuilder.show()
                        adapter!!.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    private fun startUpload() {
        // Set here, on the main thread, so a second tap sees the run at once.
        uploading = true
        // The socket upload runs off the main thread; the loop reads fileList directly, not a
        // copy.
        Thread {
            if (fileList != null && fileList!!.isNotEmpty()) {
                var failed = false
                val size = fileList!!.size
                // Files go in list order and unselected ones are skipped. Example: rows 0 and 2
                // selected, row 2 fails; uploadingIndex becomes 0, then 2; row 0 is marked
                // uploaded and deselected, row 2 stays selected and message 3 is sent once.
                for (i in 0 until size) {
                    if (fileList!![i].isSelected) {
                        uploadingIndex = i
                        uploading = true
                        // Redraws the list so the row at uploadingIndex gets the spinning icon
                        // before the blocking send starts.
                        handler.sendEmptyMessage(2)
                        val result = SocketUtils.uploadFile(fileList!![i].fileUrl!!, MyApp.getUid()!!)
                        uploading = false
                        if (result) {//上传成功
                            // A sent file is marked uploaded, deselected so a later run will not
                            // send it again, and stored in the database.
                            fileList!![i].isUpload = 1
                            fileList!![i].isSelected = false
                            DeploymentDbHelper.holder.instance.saveUpload(fileList!![i])
                            handler.sendEmptyMessage(2)
                        } else {//上传失败
                            handler.sendEmptyMessage(2)
                            // The loop goes on with the next selected file after a failure; one
                            // offer covers all failed files once the run ends.
                            failed = true
                        }
                    }
                }
                if (failed) handler.sendEmptyMessage(3)
            }
        }.start()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.startBtn //开始上传
            -> {
                val uid = MyApp.getUid()
                // An upload needs MyApp.uid to be non-null, non-empty and not "0"; the
                // same value goes to SocketUtils.uploadFile.
                if (uid != null && !uid.equals("") && !uid.equals("0")) {
                    // The list must hold at least one entry and at least one of them must be
                    // selected; each case that fails has its own toast.
                    if (fileList != null && fileList!!.isNotEmpty()) {
                        var hasFile = false
                        for (uploadFile in fileList!!) {
                            if (uploadFile.isSelected) {
                                hasFile = true//有文件上传
                                break
                            }
                        }
                        if (hasFile) {
                            // A tap while files are being sent starts no second run.
                            if (!uploading) startUpload()
                        } else {
                            Toast.makeText(this, R.string.no_file_selected, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this, R.string.no_file_upload, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, R.string.obtain_uid, Toast.LENGTH_SHORT).show()
                }
            }
            // The top-left image closes the screen.
            R.id.topLeftImg -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upload)
        val btn = findViewById<Button>(R.id.startBtn)
        btn.setOnClickListener(this)
        setTopLeftAction(this)
        setTopTitle(getString(R.string.upload))
        val uploadList = findViewById<ListView>(R.id.uploadList)//文件列表
        uploadList.onItemClickListener = this
        uploadList.onItemLongClickListener = this
        // The database read runs off the main thread; message 1 then sets the adapter once
        // fileList holds the result.
        Thread {
            fileList = DeploymentDbHelper.holder.instance.findAllUploads()
            handler.sendEmptyMessage(1)
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        active = false
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Flips the tapped row's selection; the redraw changes its background between green and
        // white.
        fileList!![position].isSelected = !fileList!![position].isSelected
        adapter!!.notifyDataSetChanged()
    }

    //重命名deployment文件
    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        val editText = EditText(this)
        editText.maxEms = 250

        val uploadFile = fileList!![position]
        val fileUrl = uploadFile.fileUrl!!
        // Example: "/a/xml/site1.xml" gives start just after the last slash and end at the last
        // dot, so the edit box shows "site1".
        val start = fileUrl.lastIndexOf("/") + 1
        val end = fileUrl.lastIndexOf(".")
        val filename = fileUrl.substring(start, end)
        editText.setText(filename)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.rename))
                .setView(editText)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    val name = editText.text.toString().trim()
                    val oldFile = File(fileUrl)
                    // If the old file no longer exists, the dialog closes with nothing changed.
                    if (oldFile.exists()) {
                        // The renamed file always goes into the XML folder with a ".xml" extension,
                        // whatever its old folder was.
                        val newFileUrl = AppConstants.settings.xmlDir + "/" + name + ".xml"
                        val newFile = File(newFileUrl)
                        // renameTo returns false when the move does not happen; the record then
                        // keeps its old path and a toast is shown.
                        if (oldFile.renameTo(newFile)) {
                            uploadFile.fileUrl = newFileUrl
                            // The stored record is updated to the new path before the list is
                            // redrawn.
                            DeploymentDbHelper.holder.instance.saveBinding(uploadFile)
                            handler.sendEmptyMessage(2)
                        } else {
                            Toast.makeText(this@UploadActivity, getString(R.string.rename_fail), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show()
        // Consumed, so the row's selection is not flipped by a click as well.
        return true
    }

    /**
     * Reads the activity's fileList on each call, so changes to its items show after
     * notifyDataSetChanged.
     */
    inner class MyAdapter : BaseAdapter() {

        /**
         * A single animation object shared by every row.
         */
        private val rotateAnimation: RotateAnimation

        init {
            // Turns from 0 to 359 degrees about the centre of the view (0.5 of its own width and
            // height).
            rotateAnimation = RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            val interpolator = LinearInterpolator()//匀速旋转
            rotateAnimation.interpolator = interpolator
            rotateAnimation.duration = 2000//持续时间：2秒
            rotateAnimation.repeatCount = -1//一直重复
            rotateAnimation.fillAfter = true//结束后不还原
        }

        override fun getCount(): Int {
            return fileList!!.size
        }

        override fun getItem(position: Int): Any {
            return fileList!![position]
        }

        override fun getItemId(position: Int): Long {
            // The position doubles as the item id.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val result: View
            val holder: ViewHolder
            // A recycled row view already carries its ViewHolder in its tag, so findViewById runs
            // only for newly inflated rows.
            if (convertView == null) {
                result = LayoutInflater.from(this@UploadActivity).inflate(R.layout.upload_file_view, parent, false)
                holder = ViewHolder(result)
                result.tag = holder
            } else {
                result = convertView
                holder = convertView.tag as ViewHolder
            }
            val currentFile = fileList!![position]
            val url = currentFile.fileUrl!!
            val start = url.lastIndexOf("/") + 1
            // The name keeps its extension, e.g. "site1.xml" for "/a/xml/site1.xml".
            holder.nameView!!.text = url.substring(start)

            // isUpload equal to 1 shows the success icon; any other value shows the waiting icon.
            if (currentFile.isUpload == 1) {//上传成功
                holder.stateImage!!.setImageResource(R.drawable.icon_succeed)
            } else {//未上传
                holder.stateImage!!.setImageResource(R.drawable.icon_wait)
            }

            if (currentFile.isSelected) {//文件已勾选
                holder.itemLayout!!.setBackgroundColor(Color.GREEN)
                // While uploading, only the selected row whose position equals uploadingIndex gets
                // the spinning upload icon; other selected rows keep the icon chosen above.
                if (uploading) {
                    if (uploadingIndex == position) {//正在上传的文件
                        holder.stateImage!!.visibility = View.VISIBLE
                        holder.stateImage!!.setImageResource(R.drawable.icon_upload_in)
                        holder.stateImage!!.animation = rotateAnimation
                        rotateAnimation.startNow()
                    }
                } else {//没有上传，取消动画
                    // With no file being sent, any animation on a selected row is removed and the
                    // shared animation is stopped.
                    holder.stateImage!!.clearAnimation()
                    rotateAnimation.cancel()
                }
            } else {
                holder.itemLayout!!.setBackgroundColor(Color.WHITE)
            }

            return result
        }

        /**
         * Holds the row's layout, name text and state icon so a recycled view does not look them
         * up again.
         */
        inner class ViewHolder(rootView: View) {

            var itemLayout: LinearLayout? = null
            var nameView: TextView? = null
            var stateImage: ImageView? = null

            init {
                bindViews(rootView)
            }

            private fun bindViews(rootView: View) {
                itemLayout = rootView.findViewById<View>(R.id.item_layout) as LinearLayout
                nameView = rootView.findViewById<View>(R.id.fileName) as TextView
                stateImage = rootView.findViewById<View>(R.id.state_img) as ImageView
            }

        }
    }

}
