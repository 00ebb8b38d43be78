/*
 * Hosts the four main screens as fragment tabs in main_container; other code switches between them
 * by index through setCurrentTab.
 */
package com.torvetor.fdt.solofdt.ui

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentTabHost
import com.torvetor.fdt.solofdt.R

/**
 * The main screen: four tabs, 0 deploy, 1 overview, 2 data exchange and 3 settings.
 */
class MainActivity : FragmentActivity() {

    private lateinit var tabHost: FragmentTabHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tabHost = findViewById(R.id.tab_host)
        // setup must run before addTab, which needs the fragment manager and the container.
        tabHost.setup(this, supportFragmentManager, R.id.main_container)
        val tabs = arrayOf(
            R.string.deploy to DeploymentFragment::class.java,
            R.string.overview to DeploymentListFragment::class.java,
            R.string.data to DataFragment::class.java,
            R.string.settings to SettingFragment::class.java
        )
        // Tab indexes follow this array's order, so index 2 opens DataFragment.
        for ((title, fragment) in tabs) {
            tabHost.addTab(tabHost.newTabSpec(getString(title)).setIndicator(getString(title)), fragment, null)
        }
    }

    fun setCurrentTab(index: Int) {
        tabHost.currentTab = index
    }
}
