/*
 * Exposes a set of methods to the web page's JavaScript and turns each call into native work:
 * secure preference storage, biometric prompts, HLS video playback, screen orientation, HTTPS
 * requests, opening links and app updates. Calls that touch views or the activity are queued on
 * the main thread through ui(), so their Boolean result only says the work was queued. Playback
 * reuses one ExoPlayer, created on the first play() and kept in the object returned by
 * videoPlayer(), which setVideoRect() and stop() also act on. HTTPS requests run asynchronously,
 * and their results are pushed back into the page by reply().
 */
package br.com.zaltavan.tv

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.FrameLayout

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy

import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import unnamed.AppInfo
import unnamed.BiometricCallback
import unnamed.RequestCallback
import unnamed.SecureStore

/**
 * NATIVE BRIDGE (window.__sn_native). Essência:
 *  • As chamadas que mexem em UI são postadas na MAIN thread e ignoradas se a atividade estiver fechando.
 *  • Play recebe o JSON inteiro e o parseia no Kotlin.
 *  • Valores seguros são cifrados com AES/GCM (prefixo "g1:") nas preferências da aplicação.
 *  • Requests HTTPS saem pela pilha nativa e voltam ao JS via window.__sn_native.onResponse.
 */
class NativeBridge(private val activity: MainActivity) {

    /**
     * JavascriptInterface methods run on a WebView background thread, so view and activity work
     * must go through this main-thread handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val store = SecureStore(activity)

    /**
     * Returns Handler.post's result, which is true once the block is queued, not once it has run.
     * isFinishing is checked when the block runs, so a call that arrives while the activity is
     * closing is dropped without notice.
     */
    private fun ui(block: () -> Unit) = main.post { if (!activity.isFinishing) block() }

    /** Devolve "ok" | "none" | "not-enrolled" | "unavailable". */
    @JavascriptInterface
    fun biometricStatus(): String = runCatching {
        // Maps canAuthenticate results for weak biometrics to plain strings. Any other code, or
        // any exception, becomes "unavailable".
        val bm = BiometricManager.from(activity.biometric.activity)
        when (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_SUCCESS -> "ok"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "not-enrolled"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "none"
            else -> "unavailable"
        }
    }.getOrDefault("unavailable")

    /** Chama biometria; falha ao abrir o prompt é reportada com código -1. */
    @JavascriptInterface
    fun biometricAuth(title: String?, subtitle: String?): Boolean = ui {
        val helper = activity.biometric
        val host = helper.activity
        val prompt = BiometricPrompt(host, ContextCompat.getMainExecutor(host), BiometricCallback(helper))
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title ?: "Aurora Play")
            .setSubtitle(subtitle ?: "")
            .setNegativeButtonText("Usar senha")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()
        // Only a failure to open the prompt is reported here, with code -1 and false. Results
        // after the prompt opens arrive through BiometricCallback.
        runCatching { prompt.authenticate(info) }.onFailure {
            helper.report(-1, it.message ?: "biometria indisponível", false)
        }
    }

    /** Guarda o valor cifrado (AES/GCM) nas preferências; sem chave ou com falha na cifra, guarda em claro. */
    @JavascriptInterface
    fun secureSet(f: String?, v: String?) {
        // A null field name is ignored. A null value removes the entry, the same as secureDel.
        val k = f ?: return
        if (v == null) { store.prefs.edit().remove(k).apply(); return }
        val key = store.key()
        // If there is no key, or any step of the cipher throws, the plain value is stored.
        val value = if (key == null) v else runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher makes a fresh one. For a 5-byte value: 12 IV bytes
            // plus 5 data bytes plus a 16-byte tag gives 33 bytes, which is 44 Base64 chars, or 47
            // with the prefix.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val enc = cipher.doFinal(v.toByteArray(Charsets.UTF_8))
            // IV (12 bytes) seguido do texto cifrado
            "g1:" + Base64.encodeToString(cipher.iv + enc, Base64.NO_WRAP)
        }.getOrDefault(v)
        store.prefs.edit().putString(k, value).apply()
    }

    @JavascriptInterface
    fun secureGet(f: String?): String {
        val k = f ?: return ""
        // A missing entry and a value that fails to decrypt both return "", so the caller cannot
        // tell them apart.
        val raw = store.prefs.getString(k, null) ?: return ""
        // Values without the prefix were stored in plain form by the fallback in secureSet and are
        // returned unchanged.
        if (!raw.startsWith("g1:")) return raw
        val key = store.key() ?: return ""
        return runCatching {
            // Drops the 3-char "g1:" prefix. The first 12 bytes are the IV, and 128 is the GCM tag
            // length in bits.
            val data = Base64.decode(raw.substring(3), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
            // Decrypts the rest (ciphertext plus tag). A wrong tag, or data shorter than 12 bytes,
            // throws and yields "".
            String(cipher.doFinal(data, 12, data.size - 12), Charsets.UTF_8)
        }.getOrNull() ?: ""
    }

    @JavascriptInterface
    fun secureDel(f: String?) {
        val k = f ?: return
        store.prefs.edit().remove(k).apply()
    }

    /** Reproduz o JSON completo recebido do JS. */
    @JavascriptInterface
    fun play(json: String?) {
        val j = json ?: return
        // Unparseable JSON, or a url that is missing or not https, returns without any callback to
        // the page.
        val o = runCatching { JSONObject(j) }.getOrNull() ?: return
        val url = o.optString("url")
        if (!url.startsWith("https://")) return  // só media HTTPS
        val seq = o.optInt("seq", 0)
        ui {
            val mm = activity.videoPlayer()
            mm.seq = seq
            val view = mm.view
            var player = mm.player
            // The player is built once, then reused on every later call.
            if (player == null) {
                // Buffer settings: keep at least 15 s and at most 30 s buffered, start playback
                // after 2 s, and resume after a rebuffer once 4 s are buffered.
                val loadControl = DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15000, 30000, 2000, 4000)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build()
                val dataSourceFactory = OkHttpDataSource.Factory(ZaltavanApp.eventStreamHttp)
                    .setUserAgent(AppInfo.defaultUserAgent())
                val mediaSourceFactory = HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(4))
                player = ExoPlayer.Builder(mm.context)
                    .setLoadControl(loadControl)
                    .setBandwidthMeter(mm.bandwidthMeter)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build()
                // Passing true makes the player manage audio focus itself.
                player.setAudioAttributes(
                    AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                    true
                )
                player.addListener(mm.listener)
                view.player = player
                mm.player = player
            }
            // Per-stream tracking is reset before the new item loads.
            mm.url = url
            mm.startedAt = SystemClock.elapsedRealtime()
            mm.reported = false
            // Stopping and clearing first drops the previous stream, so only the new URL plays.
            player.stop()
            player.clearMediaItems()
            // "muted" defaults to false, which gives full volume.
            player.volume = if (o.optBoolean("muted")) 0f else 1f
            player.setMediaItem(
                MediaItem.Builder()
                    .setUri(url)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .setLiveConfiguration(
                        MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(8000L).build()
                    )
                    .build()
            )
            player.prepare()
            player.playWhenReady = true
            // The view is only shown if setVideoRect has not hidden it, since h<0 there sets
            // visible to false.
            if (view.visibility != View.VISIBLE && mm.visible) view.visibility = View.VISIBLE
            // Removing any pending watchdog first leaves exactly one queued, 2 s after the latest
            // play.
            mm.handler.removeCallbacks(mm.watchdog)
            mm.handler.postDelayed(mm.watchdog, 2000L)
        }
    }

    @JavascriptInterface
    fun stop(): Boolean = ui { activity.videoPlayer().stop() }

    @JavascriptInterface
    fun setMuted(muted: Boolean): Boolean = ui {
        // Before the first play there is no player, and the safe call makes this do nothing.
        activity.videoPlayer().player?.volume = if (muted) 0f else 1f
    }

    /** Altera orientação real da atividade e fixa a imersiva conforme o modo. */
    @JavascriptInterface
    fun setOrientation(mode: String?): Boolean = ui {
        // Any mode other than "landscape" or "portrait", including null, releases the orientation
        // lock.
        @Suppress("WrongConstant") activity.requestedOrientation =
            if (mode == "landscape") ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else if (mode == "portrait") ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Landscape hides the system bars in sticky immersive mode. Every other mode clears all
        // flags.
        activity.window.decorView.systemUiVisibility =
            if (mode == "landscape") View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            else 0
    }

    /** Posiciona a superfície de vídeo nativa; h<0 oculta, w<=0 ou h==0 ocupa a tela toda. */
    @JavascriptInterface
    fun setVideoRect(x: Int, y: Int, w: Int, h: Int): Boolean = ui {
        val mm = activity.videoPlayer()
        val v = mm.view
        // The cast assumes the video view sits in a FrameLayout.
        val lp = v.layoutParams as FrameLayout.LayoutParams
        if (h < 0) { mm.visible = false; v.visibility = View.GONE; return@ui }
        // For example, (0,0,0,300) fills the screen, while (100,50,640,360) gives a 640x360 box
        // whose top-left corner is at 100,50.
        if (w <= 0 || h == 0) {
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT
            lp.leftMargin = 0; lp.topMargin = 0
        } else {
            lp.width = w; lp.height = h
            lp.leftMargin = x; lp.topMargin = y
        }
        // Setting layoutParams again is what makes the view lay itself out with the changed
        // values.
        v.layoutParams = lp
        mm.visible = true
        v.visibility = View.VISIBLE
    }

    /** Estatísticas atuais do player. */
    @JavascriptInterface
    fun stats(): String = activity.videoPlayer().statsJson

    /** Request HTTPS pela pilha nativa; a resposta volta via onResponse. */
    @JavascriptInterface
    fun request(id: String?, json: String?) {
        // With a null id the page gets no reply, because there is nothing to reply to.
        val n = id ?: return
        val o = runCatching { JSONObject(json ?: "") }.getOrNull() ?: run {
            reply(n, JSONObject().put("status", 0).put("error", "pedido inválido")); return
        }
        val url = o.optString("url")
        if (!url.startsWith("https://")) {
            reply(n, JSONObject().put("status", 0).put("error", "só HTTPS")); return
        }
        val method = o.optString("method", "GET").uppercase(Locale.ROOT)
        val discard = o.optBoolean("discard")
        // The timeout is clamped, so 500 becomes 1000 and 120000 becomes 60000.
        val timeoutMs = o.optLong("timeoutMs", 15000L).coerceIn(1000L, 60000L)
        // The default User-Agent is set first. header() replaces existing values, so a caller's
        // User-Agent wins.
        val req = okhttp3.Request.Builder().url(url)
            .header("User-Agent", AppInfo.defaultUserAgent())
        o.optJSONObject("headers")?.let { hs ->
            val keys = hs.keys()
            while (keys.hasNext()) { val key = keys.next(); req.header(key, hs.optString(key)) }
        }
        // body is null when it is absent or is JSON null.
        val bodyStr = if (o.isNull("body")) null else o.optString("body")
        // The Content-Type lookup matches this exact key spelling. A blank or missing value falls
        // back to application/json.
        val contentType = o.optJSONObject("headers")?.optString("Content-Type")
            ?.takeIf { it.isNotBlank() } ?: "application/json"
        // GET and HEAD are sent without a body. Every other method always gets one, empty if none
        // was given.
        when (method) {
            "GET", "HEAD" -> req.method(method, null)
            else -> req.method(method,
                (bodyStr ?: "").toRequestBody(contentType.toMediaTypeOrNull()))
        }
        // Each request gets a client copy with its own call timeout. The copy shares the base
        // client's connection pool.
        val client = ZaltavanApp.eventStreamHttp.newBuilder()
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        val t0 = SystemClock.elapsedRealtime()
        client.newCall(req.build()).enqueue(RequestCallback(this, n, t0, discard))
    }

    /**
     * Pushes a response into the page through evalJs.
     */
    fun reply(id: String, res: JSONObject) {
        // The id is stripped to letters, digits, underscore and hyphen before going into the
        // script, so "a'b;1" becomes "ab1".
        val safe = id.replace(Regex("[^A-Za-z0-9_-]"), "")
        // The call only runs if the bridge object exists. The response text goes in as a quoted
        // string literal.
        activity.evalJs("window.__sn_native&&window.__sn_native.onResponse('$safe'," +
            jsString(res.toString()) + ")")
    }

    @JavascriptInterface
    fun openUrl(url: String?): Boolean = ui {
        // Only https links are opened. A missing handler app is ignored.
        if (url != null && url.startsWith("https://")) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Throwable) {} // sem app para abrir — ignora
        }
    }

    @JavascriptInterface
    fun ready(): Boolean = ui { activity.onWebReady() }

    /**
     * This runs on the calling thread, not through ui().
     */
    @JavascriptInterface
    fun info(): String = AppInfo.deviceInfo(activity)

    /** Baixa e instala um update HTTPS; pede permissão de fontes desconhecidas quando preciso. */
    @JavascriptInterface
    fun installUpdate(url: String?, ver: String?): Boolean = ui {
        if (url != null) {
            val updater = activity.updater
            // While a download is running, further calls are ignored, as are non-https URLs.
            if (!updater.busy && url.startsWith("https://")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !updater.context.packageManager.canRequestPackageInstalls()
                ) {
                    // Without the install permission, this only tells the page and opens the
                    // settings screen. Nothing is downloaded, so the page must call again
                    // afterwards.
                    updater.emit(JSONObject().put("state", "permission"))
                    try {
                        updater.context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + updater.context.packageName)
                            )
                        )
                    } catch (_: Throwable) {}
                } else {
                    // busy is set on the main thread before the worker starts, which blocks a
                    // second start. The version defaults to "nova".
                    updater.busy = true
                    Thread { updater.download(ver ?: "nova", url) }.start()
                }
            }
        }
    }

    /** Sair do app. */
    @JavascriptInterface
    fun exit(): Boolean = ui { activity.finish() }

    /**
     * quote() returns the text in double quotes with quotes, backslashes and control characters
     * escaped, so it can go straight into a JS call.
     */
    companion object {
        /** Converte o JSON da resposta em literal de string JS. */
        fun jsString(s: String): String = JSONObject.quote(s)
    }
}
