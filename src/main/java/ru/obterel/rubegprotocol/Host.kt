/*
 * Holds an IPv4 address string and port; create yields null for any socket address that is not an
 * InetSocketAddress carrying an Inet4Address, so IPv6 peers are refused.
 */
package ru.obterel.rubegprotocol

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.SocketAddress

class Host(val address: String, val port: Int) {

    companion object {
        fun create(socketAddress: SocketAddress): Host? {
            if (socketAddress !is InetSocketAddress) return null
            val inetAddress = socketAddress.address
            if (inetAddress !is Inet4Address) return null
            val hostAddress = inetAddress.hostAddress
            val port = socketAddress.port
            return Host(hostAddress, port)
        }
    }
}
