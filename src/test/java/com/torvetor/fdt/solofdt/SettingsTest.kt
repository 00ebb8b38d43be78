/*
 * Robolectric tests of the settings tab, tab 3, and of CheckSwitchButton. They cover saving
 * settings and reading them back at the next start, refusing bad input, and getting and releasing
 * a uid through the Dmc test rule. The uid tests click and then wait with DeviceHost.settle for
 * the expected text, preference or progress message, since the DMC's answer comes back over
 * sockets. Each test starts the app with DeviceHost.start() first, except the switch test, which
 * needs only a bare Activity.
 */
package com.torvetor.fdt.solofdt

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.torvetor.fdt.solofdt.socket.Validators
import com.torvetor.fdt.solofdt.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProgressDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Kotlin keeps a property's field private, so the Rule annotation goes on the getter, where
     * JUnit can find the rule through a public method.
     */
    @get:Rule
    val dmc = Dmc()

    private fun View.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * The outcome of a uid exchange is read from the progress dialog's message. This cast fails if
     * the latest dialog is not a ProgressDialog.
     */
    private fun progressMessage() = (shadowOf(ShadowDialog.getLatestDialog()) as ShadowProgressDialog).message.toString()

    @Test
    fun savedSettingsAreReadAtTheNextStart() {
        val app = DeviceHost.start()
        val view = DeviceHost.openTab(3).view!!
        view.edit(R.id.inputIP, "10.1.2.3")
        view.edit(R.id.operator_text, "Ann")
        view.edit(R.id.inputEmail, "ann@example.com")
        view.findViewById<CheckSwitchButton>(R.id.sw_deploy_on_map).isChecked = false
        view.findViewById<Spinner>(R.id.sp_direction).setSelection(1)
        // Spinner reports a new selection through a posted callback, so the looper is idled before
        // the save click to let it run.
        ShadowLooper.idleMainLooper()
        view.findViewById<View>(R.id.saveTxt).performClick()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())

        // Each MyApp value is set to differ from what was saved (direction 0 against 1,
        // deploy-on-map true against false), so the asserts below can pass only if onCreate loads
        // the stored values.
        MyApp.setServerAddress(null)
        MyApp.setOperator(null)
        MyApp.setEmail(null)
        MyApp.setDirection(0)
        MyApp.setDeployOnMap(true)
        // Running onCreate again on the same app object plays the part of the next start.
        app.onCreate()
        assertEquals("10.1.2.3", MyApp.getServerAddress())
        assertEquals("Ann", MyApp.getOperator())
        assertEquals("ann@example.com", MyApp.getEmail())
        assertEquals(1, MyApp.getDirection())
        assertFalse(MyApp.isDeployOnMap())
    }

    @Test
    fun saveRefusesABadAddressOrEmailAndKeepsTheStoredEmailWhenEmpty() {
        val app = DeviceHost.start()
        // commit() writes synchronously, so the stored e-mail is already there when the tab opens.
        DeviceHost.prefs(app).edit().putString("Email", "kept@example.com").commit()
        val view = DeviceHost.openTab(3).view!!
        // An octet of 256 is out of the 0 to 255 range, so the address check fails before the
        // e-mail is checked.
        view.edit(R.id.inputIP, "256.1.1.1")
        view.findViewById<View>(R.id.saveTxt).performClick()
        assertEquals("The IP address is not valid", ShadowToast.getTextOfLatestToast())
        view.edit(R.id.inputIP, "127.0.0.1")
        view.edit(R.id.inputEmail, "ann@")
        view.findViewById<View>(R.id.saveTxt).performClick()
        assertEquals("The e-mail address is not valid", ShadowToast.getTextOfLatestToast())
        // An empty e-mail field saves without replacing the stored address, as the assert on the
        // "Email" preference shows.
        view.edit(R.id.inputEmail, "")
        view.findViewById<View>(R.id.saveTxt).performClick()
        assertEquals("kept@example.com", DeviceHost.prefs(app).getString("Email", null))

        assertTrue(Validators.isValidIp("192.168.8.200") && Validators.isValidIp("0.0.0.0"))
        assertFalse(Validators.isValidIp("192.168.8") || Validators.isValidIp("01.2.3.4") || Validators.isValidIp("a.b.c.d"))
        assertTrue(Validators.isValidEmail("a.b@mail.example.org"))
        assertFalse(Validators.isValidEmail("a b@example.org") || Validators.isValidEmail("ab@example"))
    }

    @Test
    fun aUidIsGotFromTheDmcAndReleased() {
        dmc.start()
        val app = DeviceHost.start()
        // MainActivity is built here, not by openTab alone, so the test can pause and resume it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = DeviceHost.openTab(3, main).view!!
        // The user left the app and came back before asking.
        main.pause().resume()
        val button = view.findViewById<Button>(R.id.releaseBtn)
        val uid = view.findViewById<TextView>(R.id.userIdText)
        view.edit(R.id.operator_text, "Ann")
        // The button's label follows the uid: "Get uid" while the uid is "0", and "Release" once a
        // uid is held.
        assertEquals("Get uid", button.text)
        button.performClick()
        DeviceHost.settle { uid.text == "1" }
        assertEquals("1", uid.text)
        assertEquals("Release", button.text)
        assertEquals("1", DeviceHost.prefs(app).getString("user_id", null))

        // A second click releases the uid, which puts "0" back on screen and in the "user_id"
        // preference.
        button.performClick()
        DeviceHost.settle { uid.text == "0" }
        assertEquals("0", uid.text)
        assertEquals("Get uid", button.text)
        assertEquals("0", DeviceHost.prefs(app).getString("user_id", null))
    }

    @Test
    fun uidExchangeFailuresAreShown() {
        dmc.start()
        val app = DeviceHost.start()
        // A uid of "7" makes the click a release, which the Dmc refuses; the uid is kept after the
        // refusal.
        MyApp.setUid("7")
        val view = DeviceHost.openTab(3).view!!
        val button = view.findViewById<Button>(R.id.releaseBtn)
        // With no operator, the click only shows a toast and sends nothing.
        button.performClick()
        assertEquals("The operator cannot be empty", ShadowToast.getTextOfLatestToast())
        view.edit(R.id.operator_text, "Ann")
        button.performClick()
        DeviceHost.settle { progressMessage() == "The DMC does not know this uid" }
        assertEquals("The DMC does not know this uid", progressMessage())
        assertEquals("7", MyApp.getUid())

        // Closing the Dmc's server socket makes the next exchange fail to connect, and uid "0"
        // makes that exchange a request for a new uid.
        dmc.server!!.close()
        MyApp.setUid("0")
        button.performClick()
        DeviceHost.settle { progressMessage() == "No connection, or the DMC failed" }
        assertEquals("No connection, or the DMC failed", progressMessage())

        // A blank WifiInfo gives the device no WLAN address, so the click stops at a toast before
        // any request.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(ShadowWifiInfo.newInstance())
        button.performClick()
        assertEquals("No WLAN address", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnknownStatusADroppedAnswerOrLeavingTheTabLeaveNoStuckDialogNorLostUid() {
        val uidAsked = CountDownLatch(1)
        val requests = AtomicInteger()
        dmc.peer { request ->
            request.getInputStream().readBytes()
            dmc.answerApp().use { back ->
                when (requests.getAndIncrement()) {
                    // This first answer, to the release of uid 7, leads to "No connection, or the
                    // DMC failed", with the dialog then dismissed and the uid unchanged.
                    0 -> back.getOutputStream().write(byteArrayOf(0x5B, 0x5B, 0x0B, 0xBF.toByte(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
                    // The answer's connection breaks before the app reads it.
                    1 -> { Thread.sleep(300); back.setSoLinger(true, 0) }
                    else -> { uidAsked.await(5, TimeUnit.SECONDS); back.getOutputStream().write(byteArrayOf(0x5B, 0x5B, 0x0B, 0xBC.toByte(), 0, 5, 0, 0, 0, 0, 0, 0, 0, 0)) }
                }
            }
        }
        val app = DeviceHost.start()
        MyApp.setOperator("Ann")
        MyApp.setUid("7")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        var view = DeviceHost.openTab(3, main).view!!
        view.findViewById<Button>(R.id.releaseBtn).performClick()
        DeviceHost.settle { progressMessage() == "No connection, or the DMC failed" }
        // Idling one second of looper time lets the dismissal that follows the message run, and
        // the assert proves it did.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("7", MyApp.getUid())

        MyApp.setUid("0")
        view.findViewById<Button>(R.id.releaseBtn).performClick()
        DeviceHost.settle { progressMessage() == "Getting a uid failed" }
        assertEquals("Getting a uid failed", progressMessage())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        // Asked again, and the user goes to another tab before the DMC answers.
        view.findViewById<Button>(R.id.releaseBtn).performClick()
        // Switching to tab 0 takes the settings fragment off screen before the answer is released.
        main.get().setCurrentTab(0)
        ShadowLooper.idleMainLooper()
        uidAsked.countDown()
        // The uid is stored even though its fragment is gone, and the reopened tab reads "5" back.
        DeviceHost.settle { DeviceHost.prefs(app).getString("user_id", null) == "5" }
        assertEquals("5", DeviceHost.prefs(app).getString("user_id", null))
        view = DeviceHost.openTab(3, main).view!!
        assertEquals("5", view.findViewById<TextView>(R.id.userIdText).text)
    }

    @Test
    fun theSwitchChecksWhenDraggedPastItsMiddleAndToggleOnAClick() {
        // A bare Activity is enough here; the switch needs no app state.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = CheckSwitchButton(activity)
        activity.setContentView(button)
        var told: Boolean? = null
        button.setOnCheckedChangeListener { _, checked -> told = checked }
        // Idling runs the posted layout pass, so measuredWidth is known before the drag is built.
        ShadowLooper.idleMainLooper()
        // The drag runs from x 10 to 10 pixels short of the right edge, which is past the middle
        // for any width over 20.
        val end = button.measuredWidth - 10f
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to end, MotionEvent.ACTION_UP to end)) {
            button.onTouchEvent(MotionEvent.obtain(0, 500, action, x, 20f, 0))
        }
        // One second of looper time lets the switch settle at its end before its state is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(button.isChecked)
        assertEquals(true, told)

        // A click flips the checked switch back off and tells the listener false.
        button.performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(button.isChecked)
        assertEquals(false, told)
    }
}
