/*
 * Reorders system DNS results for OkHttp so connections try IPv4 first.
 */
package com.norvaza.app.data

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import okhttp3.Dns

// Puts IPv4 addresses ahead of IPv6 ones when at least one IPv4 address resolves.
internal class Ipv4FirstDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val resolved = Dns.SYSTEM.lookup(hostname)
        val ipv4 = resolved.filterIsInstance<Inet4Address>()
        val ipv6 = resolved.filterIsInstance<Inet6Address>()
        // Order within each address family stays as the system resolver returned it.
        return if (ipv4.isNotEmpty()) ipv4 + ipv6 else resolved
    }
}
