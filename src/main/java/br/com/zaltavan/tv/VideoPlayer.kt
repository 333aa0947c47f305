package br.com.zaltavan.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import android.view.View

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import org.json.JSONObject

class VideoSurface(context: Context) : SurfaceView(context) {
    var player: Player? = null
        set(value) { field = value; value?.setVideoSurfaceView(this) }
}

class VideoPlayer(val context: MainActivity) {

    val handler = Handler(Looper.getMainLooper())
    val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    val view = VideoSurface(context).apply { visibility = View.GONE }
    var player: ExoPlayer? = null
    var seq = 0
    var url: String? = null
    var startedAt = 0L
    var reported = false
    var visible = true
    private var startupMs = -1L
    @Volatile var statsJson = "{}"

    private fun emit(event: String, vararg kv: Pair<String, Any?>) =
        context.emitJs("onPlayer", JSONObject(mapOf("event" to event, *kv, "seq" to seq)))

    private fun state(s: Int) = listOf("?", "idle", "buffering", "ready", "ended")[s]

    val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            emit("state", "state" to state(playbackState))
            if (playbackState == Player.STATE_READY && !reported) {
                reported = true
                startupMs = SystemClock.elapsedRealtime() - startedAt
                emit("startup", "ms" to startupMs)
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) = emit("playing", "playing" to isPlaying)

        override fun onPlayerError(error: PlaybackException) = emit("error", "code" to error.errorCodeName, "message" to error.message)
    }

    val watchdog: Runnable = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (p.playerError != null) p.prepare()
            statsJson = JSONObject().put("seq", seq).put("url", url).put("state", state(p.playbackState))
                .put("playing", p.isPlaying).put("position", p.currentPosition).put("buffered", p.bufferedPosition)
                .put("bandwidth", bandwidthMeter.bitrateEstimate).put("width", p.videoSize.width)
                .put("height", p.videoSize.height).put("startupMs", startupMs).toString()
            handler.postDelayed(this, 2000L)
        }
    }

    fun stop() {
        handler.removeCallbacks(watchdog)
        player?.stop()
        player?.clearMediaItems()
        url = null
    }
}
