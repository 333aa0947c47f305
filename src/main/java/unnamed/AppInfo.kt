package unnamed

import android.app.Activity
import android.os.Build

import org.json.JSONObject

object AppInfo {

    fun defaultUserAgent() = "ZaltavanTV (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

    fun deviceInfo(activity: Activity): String = JSONObject()
        .put("model", Build.MODEL).put("manufacturer", Build.MANUFACTURER)
        .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
        .put("package", activity.packageName)
        .put("version", activity.packageManager.getPackageInfo(activity.packageName, 0).versionName)
        .toString()
}
