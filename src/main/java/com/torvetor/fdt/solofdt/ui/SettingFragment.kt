/*
 * Shows and saves the app's connection settings (server address, email, operator, direction and a
 * deploy-on-map switch) and requests or releases a user id over a socket. Field values go both to
 * MyApp and to shared preferences through one shared editor, prefEditor, whose apply writes
 * whatever puts are pending. The request and release calls run on a new thread and report back by
 * posting message codes to MessageHandler. The handler then updates the progress dialog, the id
 * text and the button. The resumed flag gates that handler, so messages that arrive while the
 * fragment is paused are dropped.
 */
package com.torvetor.fdt.solofdt.ui

import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.torvetor.fdt.solofdt.CheckSwitchButton
import com.torvetor.fdt.solofdt.MyApp
import com.torvetor.fdt.solofdt.R
import com.torvetor.fdt.solofdt.ResourceIds
import com.torvetor.fdt.solofdt.config.AppConstants
import com.torvetor.fdt.solofdt.socket.Constants
import com.torvetor.fdt.solofdt.socket.SocketUtils
import com.torvetor.fdt.solofdt.socket.Validators

import java.lang.ref.WeakReference

import org.xutils.view.annotation.ContentView
import org.xutils.view.annotation.Event
import org.xutils.x

@ContentView(R.layout.fragment_setting)
class SettingFragment : Fragment(), View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Values of Message.what passed from the worker threads to MessageHandler; only msgProgress
     * carries a text in obj.
     */
    companion object {
        private const val msgProgress = 1
        private const val msgDismiss = 2
        private const val msgReleased = 3
        private const val msgGotUid = 4
    }

    /**
     * True from view creation or resume until the next pause; MessageHandler ignores every message
     * while it is false.
     */
    private var resumed: Boolean = false
    /**
     * Created in onViewCreated; both worker methods also take their Context from it, so it must
     * exist before either thread starts.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * One editor shared by every save path, so puts queued by one path are written by whichever
     * path calls apply next.
     */
    private var prefEditor: SharedPreferences.Editor? = null
    /**
     * Created with the looper of the thread that builds the fragment, so handleMessage runs there
     * and not on the worker threads.
     */
    val handler: Handler = MessageHandler(this)


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Returns the view that xUtils inflates from the @ContentView layout.
        return x.view().inject(this, inflater, container)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resumed = true
        requireView().findViewById<Button>(ResourceIds.Id.releaseBtn).setOnClickListener(this)
        requireView().findViewById<Spinner>(ResourceIds.Id.sp_direction).onItemSelectedListener = this
        // Must be set before any click or spinner callback, all of which dereference it with !!.
        prefEditor = activity!!.getSharedPreferences(AppConstants.settings.appName, Context.MODE_PRIVATE).edit()
        // A uid that is null, empty or "0" counts as none, so the button offers to get one;
        // onClick uses the same test to choose between release and request.
        if (MyApp.getUid() == null || MyApp.getUid().equals("") || MyApp.getUid().equals("0")) {
            requireView().findViewById<Button>(ResourceIds.Id.releaseBtn).setText(R.string.get_uid)
        } else {
            requireView().findViewById<TextView>(ResourceIds.Id.userIdText).text = MyApp.getUid()
            requireView().findViewById<Button>(ResourceIds.Id.releaseBtn).setText(R.string.release)
        }
        // Non-cancelable, so only a msgDismiss message or onDestroyView closes it.
        progressDialog = ProgressDialog(activity)
        progressDialog!!.setMessage(getString(R.string.connecting_dmc))
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setCanceledOnTouchOutside(false)

        requireView().findViewById<TextView>(ResourceIds.Id.saveTxt).setOnClickListener(this)
        requireView().findViewById<EditText>(ResourceIds.Id.inputIP).setText(MyApp.getServerAddress())
        requireView().findViewById<EditText>(ResourceIds.Id.inputEmail).setText(MyApp.getEmail())
        requireView().findViewById<TextView>(ResourceIds.Id.userIdText).text = MyApp.getUid()
        requireView().findViewById<EditText>(ResourceIds.Id.operator_text).setText(MyApp.getOperator())
        // The stored direction is used directly as the spinner position, so it must lie within the
        // spinner's item count.
        requireView().findViewById<Spinner>(ResourceIds.Id.sp_direction).setSelection(MyApp.getDirection())
        requireView().findViewById<CheckSwitchButton>(ResourceIds.Id.sw_deploy_on_map).setChecked(MyApp.isDeployOnMap())
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    @Event(value = [ResourceIds.Id.sw_deploy_on_map], type = CompoundButton.OnCheckedChangeListener::class)
    private fun mapSwitchChange(buttonView: CompoundButton, isChecked: Boolean) {
        // The switch saves to the deploy-on-map key at once. The save action later writes that key
        // again from the same switch.
        val settings: SharedPreferences = activity!!.getSharedPreferences(AppConstants.settings.appName, Context.MODE_PRIVATE)
        settings.edit().putBoolean(AppConstants.settings.deployOnMapKey, isChecked).apply()
        MyApp.setDeployOnMap(isChecked)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Dismissed here so the dialog does not stay on screen after the view is gone.
        progressDialog!!.dismiss()
    }

    /*
       * function of click event
       */
    override fun onClick(v: View) {
        // Read before the branch; the release branch reads the same three fields again into
        // shadowing locals.
        val input = requireView().findViewById<EditText>(ResourceIds.Id.inputIP).text.toString()
        val email = requireView().findViewById<EditText>(ResourceIds.Id.inputEmail).text.toString()
        val operator = requireView().findViewById<EditText>(ResourceIds.Id.operator_text).text.toString()

        when (v.id) {
            R.id.saveTxt -> {
                // Nothing is saved unless the address passes isValidIp; an empty email is allowed
                // and skips the email check.
                if (Validators.isValidIp(input)) {
                    MyApp.setServerAddress(input)
                    prefEditor!!.putString(AppConstants.settings.dmcIpKey, input)
                    prefEditor!!.putString(AppConstants.settings.operatorKey, operator)
                    MyApp.setOperator(operator)
                    if (email != "") {
                        if (Validators.isValidEmail(email)) {
                            MyApp.setEmail(email)
                            prefEditor!!.putString(AppConstants.settings.emailKey, email)
                        } else {
                            val toast = Toast.makeText(activity, R.string.email_not_valid_notice, Toast.LENGTH_SHORT)
                            toast.show()
                            // Returning here skips apply, but the address and operator were
                            // already put into prefEditor and set in MyApp, so the editor's next
                            // apply writes them.
                            return
                        }
                    }
                    // The switch state is put again here alongside the other fields, so the one
                    // apply below saves all of them together.
                    prefEditor!!.putBoolean(AppConstants.settings.deployOnMapKey, requireView().findViewById<CheckSwitchButton>(ResourceIds.Id.sw_deploy_on_map).isChecked)
                    MyApp.setDeployOnMap(requireView().findViewById<CheckSwitchButton>(ResourceIds.Id.sw_deploy_on_map).isChecked)
                    prefEditor!!.apply()
                    val toast = Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    val toast = Toast.makeText(activity, R.string.ip_format_error, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
            R.id.releaseBtn -> {
                val input = requireView().findViewById<EditText>(ResourceIds.Id.inputIP).text.toString()
                val email = requireView().findViewById<EditText>(ResourceIds.Id.inputEmail).text.toString()
                val operator = requireView().findViewById<EditText>(ResourceIds.Id.operator_text).text.toString()

                if (Validators.isValidIp(input) && Validators.isValidIp(input)) {
                    MyApp.setServerAddress(input)
                    prefEditor!!.putString(AppConstants.settings.dmcIpKey, input)

                    // An empty operator stops the release path after the address was already put
                    // into the editor and set in MyApp.
                    if (operator == "") {
                        val toast = Toast.makeText(activity, R.string.operator_connot_be_empty, Toast.LENGTH_SHORT)
                        toast.show()
                        return
                    }
                    prefEditor!!.putString(AppConstants.settings.operatorKey, operator)
                    MyApp.setOperator(operator)
                    // Applied before the network step, so the address and operator persist even if
                    // the socket call then fails.
                    prefEditor!!.apply()
                    // Null when Wi-Fi reports no address, and in that case no thread starts.
                    val userIP = wifiIpBytes
                    if (userIP == null) {
                        val toast = Toast.makeText(activity, R.string.no_wlan, Toast.LENGTH_SHORT)
                        toast.show()
                    } else {
                        progressDialog!!.setMessage(getString(R.string.connecting_dmc))
                        progressDialog!!.show()
                        // a stored user id is released, otherwise a new one is requested
                        Thread(if (MyApp.getUid() != null && !MyApp.getUid().equals("") && !MyApp.getUid().equals("0")) {
                            Runnable { releaseUid(userIP) }
                        } else {
                            Runnable { requestUid(userIP) }
                        }).start()
                    }
                } else {
                    val toast = Toast.makeText(activity, R.string.ip_format_error, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Writes through the shared editor, so this apply also writes any puts left pending by
        // onClick.
        prefEditor!!.putInt(AppConstants.settings.directionKey, position).apply()
        MyApp.setDirection(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    /**
     * Holds the fragment weakly so queued messages do not keep a destroyed fragment alive; a
     * cleared reference or a paused fragment drops the message.
     */
    private class MessageHandler (fragment: SettingFragment) : Handler() {
        private val fragment: WeakReference<SettingFragment> = WeakReference(fragment)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val owner = fragment.get() ?: return
            if (!owner.resumed) return
            if (msg.what == msgProgress) {
                // msgProgress only changes the dialog text; closing is left to a separate
                // msgDismiss.
                owner.progressDialog!!.setMessage(msg.obj.toString())
            } else if (msg.what == msgDismiss) {
                owner.progressDialog!!.dismiss()
            } else if (msg.what == msgReleased) {
                // A release sets the id to "0" in the view, in preferences and in MyApp, which is
                // the value the absent-uid checks test for.
                owner.requireView().findViewById<TextView>(ResourceIds.Id.userIdText).text = "0"
                owner.progressDialog!!.setMessage(owner.getString(R.string.release_uid_succeed))
                val sharedPref = owner.activity!!.getSharedPreferences(AppConstants.settings.appName, Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                editor.putString(AppConstants.settings.userIdKey, "0")
                editor.apply()
                MyApp.setUid("0")
                // The dialog stays open with the success text until releaseUid's delayed
                // msgDismiss closes it.
                owner.requireView().findViewById<Button>(ResourceIds.Id.releaseBtn).setText(R.string.get_uid)

            } else if (msg.what == msgGotUid) {
                owner.requireView().findViewById<Button>(ResourceIds.Id.releaseBtn).setText(R.string.release)
                owner.requireView().findViewById<TextView>(ResourceIds.Id.userIdText).text = MyApp.getUid()
                owner.progressDialog!!.setMessage(owner.getString(R.string.get_uid_succeed))
                // Closes the dialog one second after the success text appears, since requestUid
                // returns on success without posting its own dismiss.
                owner.handler.sendEmptyMessageDelayed(msgDismiss, 1000)
            }
        }

    }

    /*
     * return the wifi ip in the type of bytes
     */
    private val wifiIpBytes: ByteArray?
        get() {
            val context = activity!!
            val wifiManager = context.applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val addr = wifiInfo.ipAddress
            // WifiManager reports 0 when there is no address, and this becomes null for the
            // caller.
            if (addr == 0) {
                return null
            }
            // Takes the low byte first; for example, an int of 0x04030201 yields the bytes 1, 2,
            // 3, 4.
            return byteArrayOf((addr and 0xFF).toByte(), (addr shr 8 and 0xFF).toByte(), (addr shr 16 and 0xFF).toByte(), (addr shr 24 and 0xFF).toByte())
        }

    // runs on a worker thread; results are reported through the handler. The dialog's context
    // stays usable after the fragment is detached, and the address was set from the view on click.
    private fun requestUid(userIP: ByteArray): Boolean {
        val context = progressDialog!!.context
        val msg = Message()
        msg.what = msgProgress
        // Sends "0" as the id together with the request command; a false return leads to the
        // connection-error text.
        if (SocketUtils.sendRegister(userIP, Constants.NumericCodes.codes.requestUidCommand.toChar(), "0")) {
            val uid = SocketUtils.receiveUserId()
            // A null or empty reply counts as failure; otherwise the trimmed id and the trimmed
            // server address are saved together.
            if (uid != null && uid != "") {
                val settings = context.getSharedPreferences(AppConstants.settings.appName, Context.MODE_PRIVATE)
                // Trimming with it <= ' ' removes leading and trailing control characters as well
                // as spaces.
                settings.edit().putString(AppConstants.settings.userIdKey, uid.trim { it <= ' ' })
                        .putString(AppConstants.settings.dmcIpKey,
                                        MyApp.getServerAddress().trim { it <= ' ' })
                        .apply()
                // This is set before the handler is notified because the msgGotUid branch reads
                // the new uid from MyApp.uid.
                MyApp.setUid(uid.trim { it <= ' ' })
                msg.what = msgGotUid
                handler.sendMessage(msg)
                return true
            } else {
                msg.obj = context.getString(R.string.get_uid_fail)
            }
        } else {
            msg.obj = context.getString(R.string.no_connecting_or_dmc_error)
        }
        // The delayed dismiss is queued first, but the failure text still shows at once and stays
        // for one second.
        handler.sendEmptyMessageDelayed(msgDismiss, 1000)
        handler.sendMessage(msg)
        return false
    }

    // runs on a worker thread; results are reported through the handler
    private fun releaseUid(userIP: ByteArray) {
        val context = progressDialog!!.context
        // The stored uid goes with the release command; the !! relies on onClick taking this path
        // only when the uid is non-null.
        if (SocketUtils.sendRegister(userIP, Constants.NumericCodes.codes.releaseUidCommand.toChar(), MyApp.getUid()!!)) {
            val statusCode = SocketUtils.receiveStatusCode()
            val msg = Message()
            msg.what = msgProgress
            // Only the success status posts msgReleased, which clears the id; every other answer
            // only changes the dialog text.
            if (statusCode == Constants.NumericCodes.codes.releaseSuccessStatus) {
                handler.sendEmptyMessage(msgReleased)
            } else if (statusCode == Constants.NumericCodes.codes.releaseFailStatus) {
                msg.obj = context.getString(R.string.release_uid_fail)

                handler.sendMessage(msg)
            } else if (statusCode == -1) {
                msg.obj = context.getString(R.string.conneting_retry)

                handler.sendMessage(msg)
            } else {
                // Any other answer leaves the uid held; the dialog still closes below.
                msg.obj = context.getString(R.string.no_connecting_or_dmc_error)
                handler.sendMessage(msg)
            }
        } else {
            val msg = Message()
            msg.what = msgProgress
            msg.obj = context.getString(R.string.connecting_fail)
            handler.sendMessage(msg)
        }
        // Queued on every path, so the dialog closes one second after the result text, as long as
        // the fragment is resumed at that moment.
        handler.sendEmptyMessageDelayed(msgDismiss, 1000)
    }
}
