/*
 * Sends one UDP datagram holding a JSON object with action "login_success", the token and the code
 * to port 8888 of the given host. It returns true once the send call completes and false if any
 * step throws.
 */
package com.lanrelin.plus.ui.screens

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import org.json.JSONObject

fun sendLoginSuccess(ip: String, activeToken: String, code: String): Boolean {
    return try {
        val socket = DatagramSocket().apply { soTimeout = 4000 }
        try {
            val json = JSONObject().apply {
                put("action", "login_success")
                put("token", activeToken)
                put("code", code)
            }
            val bytes = json.toString().toByteArray()
            // Accepts a hostname or a literal address; a failed lookup throws and ends in false.
            val address = InetAddress.getByName(ip)
            val packet = DatagramPacket(bytes, bytes.size, address, 8888)
            socket.send(packet)
        } finally {
            socket.close()
        }
        // UDP gives no acknowledgement, so true does not mean the packet arrived.
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
