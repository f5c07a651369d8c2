/*
 * Provides one lazily built OkHttpClient whose interceptor reads WebDavAuthStore and
 * PlaybackHeaderStore on every request, so credentials or headers stored after the client is built
 * still apply to later requests without rebuilding it.
 */
package com.nornenix.player.data.cloud

import com.nornenix.player.data.extract.PlaybackHeaderStore
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/** Streaming-tuned OkHttpClient. */
object StreamingHttpClient {

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // Adds the saved WebDAV Basic Auth header (unless one is already set) and the
            // per-host playback headers to every request.
            .addInterceptor(Interceptor { chain ->
                var request = chain.request()
                // OkHttp fills url.port with the scheme default when the URL omits it, such as 443
                // for https, which matches the keys WebDavAuthStore builds.
                val saved = WebDavAuthStore.authHeaderFor(request.url.host, request.url.port)
                if (saved != null && request.header("Authorization") == null) {
                    request = request.newBuilder().header("Authorization", saved).build()
                }
                // header() replaces any value already set under that name, so a playback header
                // overrides a same-named one.
                PlaybackHeaderStore.headersFor(request.url.host)?.forEach { (name, value) ->
                    request = request.newBuilder().header(name, value).build()
                }
                chain.proceed(request)
            })
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
