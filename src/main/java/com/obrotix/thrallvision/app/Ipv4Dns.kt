/*
 * Resolves hostnames with the system resolver and returns only the IPv4 addresses when there are
 * any, otherwise every address returned. If the lookup throws, the system lookup is simply tried
 * once more.
 */
package com.obrotix.thrallvision.app

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

class Ipv4Dns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        try {
            val addresses = Dns.SYSTEM.lookup(hostname)
            val ipv4Addresses = addresses.filterIsInstance<Inet4Address>()
            return ipv4Addresses.ifEmpty { addresses }
        } catch (e: Exception) {
            return Dns.SYSTEM.lookup(hostname)
        }
    }
}
