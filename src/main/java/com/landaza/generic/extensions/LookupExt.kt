package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Points the lookup at the DNS servers of the device's active network, asked over TCP.
 * Where the network reports none, the resolver already set stays.
 */
fun Lookup.prepare(context: Context) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val servers = cm.getLinkProperties(cm.activeNetwork)?.dnsServers
    if (servers.isNullOrEmpty()) return
    setResolver(ExtendedResolver(servers.map { SimpleResolver(it).apply { setTCP(true) } }))
}
