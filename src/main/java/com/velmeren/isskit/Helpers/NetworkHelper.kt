package com.velmeren.isskit.Helpers

import java.net.NetworkInterface
import java.util.Collections
import java.util.Date
import java.util.Locale

object NetworkHelper {
    const val LOCALHOST_IP_ADDRESS: String = "127.0.0.1"
    const val IP_REFRESH_INTERVAL_MS: Long = 1000

    private var lastIpRefreshTimeMs: Long = 0
    private var lastIpAddress = ""

    @JvmStatic
    fun getIPAddress(useIPv4: Boolean): String {
        val currentTimeMs = Date().time
        // Calls within 1000 ms of the last refresh reuse the previous result without enumerating
        // interfaces.
        if ((currentTimeMs - lastIpRefreshTimeMs) < IP_REFRESH_INTERVAL_MS) {
            return lastIpAddress
        }

        val addrs = getIPAddresses(useIPv4)
        // The list is sorted, so this is the lexicographically smallest address; empty string when
        // none are found.
        val ipAddress = if (addrs.isEmpty()) "" else addrs[0]

        lastIpAddress = ipAddress
        lastIpRefreshTimeMs = currentTimeMs

        return ipAddress
    }

    fun getIPAddresses(useIPv4: Boolean): List<String> {
        val addrs: MutableList<String> = ArrayList()

        // Any exception leaves the addresses gathered so far, which are still sorted and returned.
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val intf = interfaces.nextElement()

                if (isClatInterface(intf.name)) {
                    // ignore clat interface
                    continue
                }

                val iAddresses = intf.inetAddresses

                while (iAddresses.hasMoreElements()) {
                    val inetAddress = iAddresses.nextElement()

                    if (inetAddress.isLoopbackAddress) {
                        continue
                    }

                    val sAddr = inetAddress.hostAddress

                    val delim = sAddr.indexOf(':')
                    // this trick works because all ipv6 literals have at least one ':', while ipv4 don't
                    val isIPv4 = delim < 0

                    val shouldAddIPv4 = useIPv4 && isIPv4 && !isClatAddress(sAddr)
                    val shouldAddIPv6 = !useIPv4 && !isIPv4

                    if (shouldAddIPv4) {
                        addrs.add(sAddr)
                    } else if (shouldAddIPv6) {
                        // Example: "fe80::1%wlan0" becomes "fe80::1", stored as "FE80::1".
                        val index = sAddr.indexOf('%')
                        // drop ip6 zone suffix
                        val ipv6 = if (index < 0) sAddr else sAddr.substring(0, index)
                        addrs.add(ipv6.uppercase(Locale.US))
                    }
                }
            }
        } catch (ex: Exception) {
            // for now eat exceptions
        }

        Collections.sort(addrs)

        return addrs
    }

    private fun isClatInterface(interfaceName: String?): Boolean {
        // Interfaces with these prefixes are skipped for both IPv4 and IPv6.
        return interfaceName != null && (interfaceName.startsWith("v4-") || interfaceName.startsWith("clat"))
    }

    /**
     * Treats 192.0.0.x with x below 8 as a clat IPv4 address.
     */
    private fun isClatAddress(ipAddress: String): Boolean {
        return ipAddress.startsWith("192.0.0.")
                && ipAddress.substringAfterLast('.').toIntOrNull()?.let { it < 8 } ?: false
    }
}
