/*
 * Exposes a LocalTransferServer to the transfer page as JSON results. Sessions start and stop on
 * the server, received APKs are looked up by fileId, and installs go through the system installer.
 * install first checks that the file exists and then that the app may install packages. It then
 * hands a FileProvider content URI with read permission to an ACTION_VIEW intent. Before Android
 * O, installing counts as allowed and openInstallPermission only returns ok.
 */
package com.valdatro.platform.transfer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject

/**
 * Native side of the transfer app's bridge calls. Every method returns the JSON result for the
 * page; a thrown exception's message becomes the page's error message.
 */
class TransferManager(private val activity: Activity) {
    private val server = LocalTransferServer(activity)

    fun status(): JSONObject = server.statusJson()

    fun startSession(): JSONObject {
        val session = server.start()
        return JSONObject()
            .put("url", session.url)
            .put("pairingCode", session.pairingCode)
            .put("expiresAt", session.expiresAt)
            .put("maxFileSize", session.maxFileSize)
    }

    fun stopSession(): JSONObject {
        server.stop()
        return JSONObject().put("ok", true)
    }

    fun deleteFile(fileId: String): JSONObject = JSONObject().put("deleted", server.deleteFile(fileId))

    fun canInstall(): JSONObject = JSONObject().put("allowed", installAllowed())

    fun apkInfo(fileId: String): JSONObject = receivedApk(fileId).toJson()

    fun install(fileId: String): JSONObject {
        val apk = receivedApk(fileId)
        // The lookup comes first, so an unknown fileId reports a missing APK even while installing
        // is still not allowed.
        if (!installAllowed()) throw IllegalStateException("请先允许安装未知应用")
        // The authority must match the provider declared as packageName plus ".files".
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk.file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing installer becomes an IllegalStateException, so the page gets a readable
        // message instead of the raw exception.
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            throw IllegalStateException("无法打开系统安装器")
        }
        return JSONObject().put("ok", true)
    }

    fun openInstallPermission(): JSONObject {
        // The per-app unknown-sources settings screen exists only from Android O onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            } catch (_: ActivityNotFoundException) {
                throw IllegalStateException("无法打开安装权限设置")
            }
        }
        return JSONObject().put("ok", true)
    }

    /**
     * Stops the server for good; this manager cannot start another session afterwards.
     */
    fun destroy() {
        server.destroy()
    }

    private fun installAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    /**
     * Turns a failed lookup into IllegalArgumentException; this is shared by apkInfo and install.
     */
    private fun receivedApk(fileId: String): ApkInfo =
        server.receivedFile(fileId) ?: throw IllegalArgumentException("未找到已接收的 APK")
}
