/*
 * Checks that the splash starts nothing until two seconds of looper time pass, then starts
 * MainActivity and finishes. In the resulting MainActivity, tabs 0 to 3 must each put the expected
 * fragment class in main_container.
 */
package com.torvetor.fdt.solofdt

import com.torvetor.fdt.solofdt.ui.DataFragment
import com.torvetor.fdt.solofdt.ui.DeploymentFragment
import com.torvetor.fdt.solofdt.ui.DeploymentListFragment
import com.torvetor.fdt.solofdt.ui.MainActivity
import com.torvetor.fdt.solofdt.ui.SettingFragment
import com.torvetor.fdt.solofdt.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The app's start, as the README runs it: the splash through MyApp, then MainActivity after 2 s,
 * and each of its four tabs, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensMainWithItsFourTabs() {
        DeviceHost.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("Splash: " + DeviceHost.texts(splash.window.decorView))
        // peekNextStartedActivity leaves the queue alone, so nextStartedActivity below still finds
        // the intent.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        // Advancing the looper by two seconds runs the splash's delayed start.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(splash.isFinishing)

        // MainActivity is built with the splash's own intent, as the system would launch it.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val tabs = listOf(DeploymentFragment::class.java, DeploymentListFragment::class.java, DataFragment::class.java, SettingFragment::class.java)
        for ((index, type) in tabs.withIndex()) {
            main.setCurrentTab(index)
            // Idling lets the tab's fragment transaction commit before the container is searched.
            ShadowLooper.idleMainLooper()
            val fragment = main.supportFragmentManager.findFragmentById(R.id.main_container)!!
            assertEquals(type, fragment.javaClass)
            println("Tab $index, ${type.simpleName}: " + DeviceHost.texts(fragment.view!!))
        }
    }
}
