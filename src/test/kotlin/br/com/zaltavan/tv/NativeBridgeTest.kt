package br.com.zaltavan.tv

import android.hardware.biometrics.BiometricManager
import android.view.*
import android.webkit.*
import android.widget.FrameLayout

import java.io.File
import java.security.*
import java.time.Duration

import okhttp3.mockwebserver.*
import okhttp3.tls.*
import okio.Buffer

import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowBiometricPrompt as Prompt

import stubs.AndroidKeyStoreStub
import unnamed.AppInfo

/** Guarda o JSON de cada window.__sn_native.onX(json). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val events = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(js: String, callback: ValueCallback<String>?) {
        events += JSONArray("[" + js.substring(js.indexOf('"'), js.lastIndexOf(')')) + "]").getString(0)
    }
}

/** Cada função pela ponte que a MainActivity registra. */
@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    init { Security.addProvider(AndroidKeyStoreStub()) }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = (shadowOf(activity).contentView as ViewGroup).getChildAt(1) as WebView
    private val bridge = shadowOf(web).getJavascriptInterface("__sn_native") as NativeBridge
    private val events = Shadow.extract<RecordingWebView>(web).events
    private val mm = activity.videoPlayer()
    private val server = MockWebServer().apply { useHttps(tls.sslSocketFactory(), false) }
    private val url = "https://127.0.0.1:${server.port}/"

    @After fun close() = server.shutdown()

    private fun call(block: NativeBridge.() -> Unit) = bridge.block().also { ShadowLooper.idleMainLooper() }

    private fun until(ok: () -> Boolean) = repeat(300) {
        if (call {}.let { ok() }) return
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        Thread.sleep(20)
    }.also { fail() }

    @Test
    fun startReadyExit() {
        assertTrue(activity.application is ZaltavanApp)
        assertEquals(activity.getString(R.string.start_url), shadowOf(web).lastLoadedUrl)
        call { ready() }
        assertEquals(View.VISIBLE, web.visibility)
        assertTrue(call { exit() }.let { activity.isFinishing })
    }

    @Test
    fun openUrl() {
        call { openUrl("http://a/"); openUrl("https://a/") }
        assertEquals("https://a/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun setOrientation() = assertEquals("[(6, 5894), (1, 0), (-1, 0)]", listOf("landscape", "portrait", "x").map {
        call { setOrientation(it) }
        activity.requestedOrientation to activity.window.decorView.systemUiVisibility
    }.toString())

    @Test
    fun info() = assertTrue(bridge.info().endsWith(""""sdk":35,"package":"br.com.zaltavan.tv","version":"1.0"}"""))

    @Test
    fun request() {
        server.enqueue(MockResponse().setBody("olá"))
        server.enqueue(MockResponse().setBody("12345"))
        call { request("a", """{"url":"$url"}"""); request("b", """{"url":"http://a/"}""") }
        until { events.size == 2 }
        call { request("c", """{"url":"$url","method":"post","headers":{"X":"1"},"body":"d","discard":true}"""); request("d", "{") }
        until { events.size == 4 }
        assertEquals("""[{"status":0,"error":"só HTTPS"}, {"status":200,"headers":{"content-length":"4"},"body":"olá",ms}, """ +
            """{"status":0,"error":"pedido inválido"}, {"status":200,"headers":{"content-length":"5"},"size":5,ms}]""",
            events.map { it.replace(Regex(""""ms":\d+"""), "ms") }.toString())
        server.takeRequest()
        assertEquals("POST d 1 " + AppInfo.defaultUserAgent(), server.takeRequest().run { "$method ${body.readUtf8()} ${getHeader("X")} ${getHeader("User-Agent")}" })
    }

    @Test
    fun secureValues() {
        val prefs = activity.getSharedPreferences("secure", 0)
        call { secureSet("a", "segredo"); secureSet("b", "1") }
        assertEquals("segredo1", bridge.secureGet("a") + bridge.secureGet("b"))
        assertTrue(prefs.getString("a", "")!!.run { startsWith("g1:") && "segredo" !in this })
        call { secureSet("a", null); secureDel("b"); prefs.edit().putString("c", "claro").putString("d", "g1:AAAA").commit() }
        assertEquals("claro", bridge.secureGet("a") + bridge.secureGet("b") + bridge.secureGet("c") + bridge.secureGet("d"))
    }

    @Test
    fun biometricStatus() {
        val bm = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        val status = bridge.biometricStatus()
        bm.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        val noneEnrolled = bridge.biometricStatus()
        bm.setAuthenticatorType(0)
        bm.setCanAuthenticate(false)
        assertEquals("ok not-enrolled none", "$status $noneEnrolled ${bridge.biometricStatus()}")
    }

    @Test
    fun biometricAuth() {
        call { biometricAuth("Entrar", "Confirme") }
        val first = Prompt.getCurrentPrompt()!!
        assertEquals("Entrar Confirme", "${first.title} ${first.subtitle}")
        Prompt.authenticateCurrentSessionSuccessfully()
        until { events.size == 1 }
        call { biometricAuth(null, null) }
        assertNotEquals("Entrar", Prompt.getCurrentPrompt()!!.title)
        Prompt.authenticateCurrentSessionWithError(7, "bloqueado")
        until { events.size == 2 }
        assertEquals("""[{"ok":true,"code":0,"message":"ok"}, {"ok":false,"code":7,"message":"bloqueado"}]""", events.toString())
    }

    private fun play() {
        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXTINF:2,\na.ts\n"))
        bridge.play("""{"url":"${url}a.m3u8","seq":7,"muted":true}""")
        until { server.requestCount > 0 }
    }

    @Test
    fun playStatsMuteStop() {
        call { play("""{"url":"http://a/a.m3u8"}"""); play("{") }
        assertNull(mm.player)
        play()
        assertEquals(listOf(AppInfo.defaultUserAgent(), View.VISIBLE, 0f, """{"event":"state","state":"buffering","seq":7}"""),
            listOf(server.takeRequest().getHeader("User-Agent"), mm.view.visibility, mm.player!!.volume, events[0]))
        until { bridge.stats() != "{}" }
        assertTrue(bridge.stats().startsWith("""{"seq":7,"""))
        call { setMuted(false) }
        assertEquals(1f, mm.player!!.volume)
        call { setMuted(true); stop() }
        assertEquals(listOf(0f, false, 0), mm.player!!.run { listOf(volume, mm.handler.hasCallbacks(mm.watchdog), mediaItemCount) })
    }

    @Test
    fun setVideoRect() {
        val rect = { (mm.view.layoutParams as FrameLayout.LayoutParams).run { listOf(leftMargin, topMargin, width, height, mm.view.visibility) } }
        call { setVideoRect(10, 20, 300, 200) }
        assertEquals(listOf(10, 20, 300, 200, 0), rect())
        call { setVideoRect(10, 20, 0, 200) }
        assertEquals(listOf(0, 0, -1, -1, 0), rect())
        call { setVideoRect(0, 0, 100, -1) }
        play()
        assertEquals(View.GONE, mm.view.visibility)
    }

    private fun install(allowed: Boolean = true): String {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)
        bridge.installUpdate(url, "2")
        until { events.size > 0 && !activity.updater.busy }
        return events.toString()
    }

    @Test
    fun update() {
        val apk = ByteArray(300_000) { it.toByte() }
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        assertEquals("""[{"state":"permission"}]""", install(false))
        assertEquals("package:br.com.zaltavan.tv", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(install().endsWith("""{"state":"error","version":"2","message":"HTTP 404"}]"""))
        assertTrue(install().endsWith(""""progress":100}, {"state":"install","version":"2"}]"""))
        val i = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", i.type)
        assertArrayEquals(apk, activity.contentResolver.openInputStream(i.data!!)!!.readBytes())
    }

    companion object {
        /** Certificado do servidor local; o cliente do app o aceita pelo trust store da JVM. */
        private val tls by lazy {
            val c = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
            val f = File("target/trust.jks")
            KeyStore.getInstance("JKS").apply { load(null); setCertificateEntry("c", c.certificate); store(f.outputStream(), CharArray(0)) }
            System.setProperty("javax.net.ssl.trustStore", f.path)
            HandshakeCertificates.Builder().heldCertificate(c).build()
        }
    }
}
