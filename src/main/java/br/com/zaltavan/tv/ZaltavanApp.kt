package br.com.zaltavan.tv

import android.app.Application

import okhttp3.OkHttpClient

class ZaltavanApp : Application() {
    companion object {
        val eventStreamHttp by lazy { OkHttpClient() }
    }
}
