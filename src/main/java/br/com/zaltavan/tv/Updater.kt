package br.com.zaltavan.tv

import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException

import okhttp3.Request

import org.json.JSONObject

import unnamed.AppInfo

class Updater(val context: MainActivity) {

    @Volatile var busy = false

    fun emit(o: JSONObject) = context.emitJs("onUpdate", o)

    fun download(version: String, url: String) {
        fun state(s: String) = JSONObject().put("state", s).put("version", version)
        try {
            val apk = File(context.cacheDir, "update.apk")
            val req = Request.Builder().url(url).header("User-Agent", AppInfo.defaultUserAgent()).build()
            ZaltavanApp.eventStreamHttp.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP " + r.code)
                val total = r.body!!.contentLength()
                val input = r.body!!.byteStream()
                val buf = ByteArray(65536)
                var done = 0L
                var last = -1L
                apk.outputStream().use { out ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        val progress = if (total > 0) done * 100 / total else -1
                        if (progress != last) emit(state("download").put("progress", progress))
                        last = progress
                    }
                }
            }
            emit(state("install"))
            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", apk)
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) {
            emit(state("error").put("message", e.message ?: e.toString()))
        } finally {
            busy = false
        }
    }
}
