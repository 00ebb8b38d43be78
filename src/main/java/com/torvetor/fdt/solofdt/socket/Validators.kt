package com.torvetor.fdt.solofdt.socket

/**
 * Checks for what the settings screen saves: the DMC's IPv4 address and the e-mail that exported
 * results are sent to.
 */
object Validators {
    private val ipPattern = Regex("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}")
    private val emailPattern = Regex("[\\w.%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}")

    /** Four dot-separated numbers from 0 to 255, with no leading zeros: "192.168.8.200". */
    fun isValidIp(ip: String): Boolean = ipPattern.matches(ip)

    fun isValidEmail(email: String): Boolean = emailPattern.matches(email)
}
