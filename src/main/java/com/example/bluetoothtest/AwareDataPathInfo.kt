package com.example.bluetoothtest

import java.net.Inet6Address

/**
 * Информация о поднявшемся IPv6-link'е Wi-Fi Aware. Адреса хранятся
 * типизированными [Inet6Address].
 *
 * [channelsMhz]: список частот для [AwareBand.judge]; null — данных о каналах нет.
 */
data class AwareDataPathInfo(
    val interfaceName: String,
    val interfaceIndex: Int,
    val localAddress: Inet6Address,
    val peerAddress: Inet6Address,
    val port: Int,
    val channelsMhz: List<Int>?,
)
