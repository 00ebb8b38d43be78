// SKELETON - to be replaced
package com.torvetor.fdt.solofdt.ui

import com.torvetor.fdt.solofdt.ui2.TopBarActivity

class DeployMapActivity : TopBarActivity()
