/*
 * Holds a remote server's base URL, optional login and enabled flag.
 */
package com.nornenix.player.model

data class RemoteSource(
    val id: Long = 0,
    val name: String,
    val baseUrl: String,
    val username: String = "",
    val password: String = "",
    val enabled: Boolean = true
)
