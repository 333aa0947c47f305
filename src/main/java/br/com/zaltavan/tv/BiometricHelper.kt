package br.com.zaltavan.tv

import org.json.JSONObject

class BiometricHelper(val activity: MainActivity) {
    fun report(code: Int, msg: String, ok: Boolean) =
        activity.emitJs("onBiometric", JSONObject().put("ok", ok).put("code", code).put("message", msg))
}
