package unnamed

import android.os.SystemClock

import br.com.zaltavan.tv.NativeBridge

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okio.blackholeSink

import org.json.JSONObject

class RequestCallback(val bridge: NativeBridge, val id: String, val t0: Long, val discard: Boolean) : Callback {

    override fun onFailure(call: Call, e: IOException) =
        bridge.reply(id, JSONObject().put("status", 0).put("error", e.message ?: e.toString()))

    override fun onResponse(call: Call, response: Response) {
        val res = try {
            response.use { r ->
                val headers = JSONObject()
                r.headers.forEach { (name, value) -> headers.accumulate(name, value) }
                val o = JSONObject().put("status", r.code).put("headers", headers)
                if (discard) o.put("size", r.body!!.source().readAll(blackholeSink())) else o.put("body", r.body!!.string())
            }
        } catch (e: IOException) { return onFailure(call, e) }
        bridge.reply(id, res.put("ms", SystemClock.elapsedRealtime() - t0))
    }
}
