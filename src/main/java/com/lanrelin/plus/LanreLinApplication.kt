package com.lanrelin.plus

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.lanrelin.plus.data.NetworkClient

class LanreLinApplication : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    // Every AsyncImage loads through the app's own client, and so through StubInterceptor.
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this).okHttpClient(NetworkClient.httpClient).build()

    companion object {
        var appContext: Context? = null
            private set
    }
}
