package br.com.zaltavan.tv

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.fragment.app.FragmentActivity

import org.json.JSONObject

class MainActivity : FragmentActivity() {

    val biometric = BiometricHelper(this)
    val updater = Updater(this)
    private lateinit var video: VideoPlayer
    private lateinit var web: WebView

    fun videoPlayer() = video

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        video = VideoPlayer(this)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        web.setBackgroundColor(Color.TRANSPARENT)
        web.visibility = View.INVISIBLE
        web.addJavascriptInterface(NativeBridge(this), "__sn_native")
        setContentView(FrameLayout(this).apply { addView(video.view); addView(web) })
        web.loadUrl(getString(R.string.start_url))
    }

    override fun onDestroy() {
        video.stop()
        video.player?.release()
        super.onDestroy()
    }

    fun evalJs(js: String) = runOnUiThread { web.evaluateJavascript(js, null) }

    fun emitJs(fn: String, o: JSONObject) =
        evalJs("window.__sn_native&&window.__sn_native.$fn(" + NativeBridge.jsString(o.toString()) + ")")

    fun onWebReady() { web.visibility = View.VISIBLE }
}
