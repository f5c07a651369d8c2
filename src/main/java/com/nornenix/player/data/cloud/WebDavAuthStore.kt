/*
 * Keeps one Basic Authorization header per host and port in a concurrent map; the setters write it
 * and StreamingHttpClient's interceptor reads it on each request.
 */
package com.nornenix.player.data.cloud

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * In-memory map of "host:port" -> "Basic xxx" Authorization header, so multiple servers
 * stay independent.
 */
object WebDavAuthStore {

    private val credentials = ConcurrentHashMap<String, String>()

    fun setCredentials(baseUrl: String, username: String, password: String) {
        // An unparseable URL is ignored without error; an https URL with no port gives a key
        // ending in :443.
        val url = baseUrl.trim().toHttpUrlOrNull() ?: return
        setCredentialsForHost(url.host, url.port, username, password)
    }

    fun setCredentialsForHost(host: String, port: Int, username: String, password: String) {
        val key = "$host:$port"
        // A blank username removes the entry, so later requests carry no stored auth.
        if (username.isBlank()) {
            credentials.remove(key)
        } else {
            credentials[key] = Credentials.basic(username.trim(), password)
        }
    }

    fun authHeaderFor(host: String, port: Int): String? = credentials["$host:$port"]
}
