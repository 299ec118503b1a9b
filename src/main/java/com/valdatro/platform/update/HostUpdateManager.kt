/*
 * Checks a remote service for a newer build of the app, shows an update dialog, downloads and
 * verifies the APK, and hands it to the system package installer. checkForUpdates runs the fetch
 * on a single background thread and posts the result to the main thread. There, show() builds the
 * dialog, and its positive button starts download(). download() streams to a partial file on the
 * same thread, checks its SHA-256, renames it, and then posts installDownloadedApk(). The host
 * activity must forward its onResume and call destroy() when done. onBlockingChanged receives
 * update.required each time a dialog is shown, and false when an optional dialog is dismissed.
 */
package com.valdatro.platform.update

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.valdatro.platform.BuildConfig
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

class HostUpdateManager(
    private val activity: AppCompatActivity,
    private val onBlockingChanged: (Boolean) -> Unit,
) {
    private val repository = HostUpdateRepository()
    /**
     * One thread runs fetches and downloads in order, so a download queued behind a fetch waits
     * for it to finish.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Worker results and progress are posted here so that dialogs, toasts and most fields are
     * touched only on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var dialog: AlertDialog? = null
    private var currentUpdate: HostUpdate? = null
    private var downloadedApk: File? = null
    /**
     * Guards against overlapping checks. It is cleared only in the posted result, so a second call
     * before then is ignored.
     */
    private var checking = false
    /**
     * Set when the user is sent to the unknown-sources settings screen, and consumed by the next
     * onResume.
     */
    private var waitingForInstallPermission = false
    /**
     * Set just before the installer is launched, so that onResume can bring back a required
     * update's dialog when the user returns.
     */
    private var installerOpened = false

    /**
     * When manual is true, toasts report progress, "already up to date" and failures. An automatic
     * check stays silent unless an update is found.
     */
    fun checkForUpdates(manual: Boolean) {
        if (checking || activity.isFinishing) return
        checking = true
        if (manual) {
            Toast.makeText(activity, "正在检查更新…", Toast.LENGTH_SHORT).show()
        }
        executor.execute {
            runCatching { repository.fetch() }
                .onSuccess { update ->
                    mainHandler.post {
                        checking = false
                        if (activity.isFinishing) return@post
                        // Updates are shown only when the service reports one available and its
                        // version code is above this build's.
                        if (update.available && update.latestVersionCode > BuildConfig.VERSION_CODE) {
                            show(update)
                        } else if (manual) {
                            Toast.makeText(
                                activity,
                                "当前已是最新版本 ${BuildConfig.VERSION_NAME}",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                }
                .onFailure { error ->
                    mainHandler.post {
                        checking = false
                        // The failure text is the exception's own message, with a generic fallback
                        // when it has none.
                        if (manual && !activity.isFinishing) {
                            Toast.makeText(
                                activity,
                                error.message ?: "检查更新失败，请稍后重试",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
        }
    }

    /**
     * A pending permission request takes priority over re-showing the dialog. The flag is set only
     * on API 26 and higher, so the SDK check here applies only there.
     */
    fun onResume() {
        if (waitingForInstallPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !activity.packageManager.canRequestPackageInstalls()
            ) {
                waitingForInstallPermission = false
                showError("未授予安装权限，请点击重试并允许 TVmini 安装应用")
            } else {
                waitingForInstallPermission = false
                installDownloadedApk()
            }
            return
        }
        val update = currentUpdate
        // After returning from the installer, an optional update shows nothing again.
        if (installerOpened && update != null && update.required) {
            installerOpened = false
            // 从安装器返回后，强制更新对话框重新出现。
            mainHandler.postDelayed({ show(update) }, 250)
        }
    }

    /**
     * Stops queued and running work, then drops pending posts such as progress updates and the
     * delayed re-show.
     */
    fun destroy() {
        executor.shutdownNow()
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Closes any visible dialog and records the update so that download and retry can find it.
     */
    private fun show(update: HostUpdate) {
        if (!update.available || activity.isFinishing) return
        dialog?.takeIf { it.isShowing }?.dismiss()
        currentUpdate = update
        onBlockingChanged(update.required)

        val title = if (update.required) "需要更新 TVmini" else "发现新版本"
        val body = buildString {
            if (update.latestVersionName.isNotBlank()) append("最新版本：").append(update.latestVersionName).append("\n\n")
            append(update.releaseNotes.trim().ifBlank { "建议更新到最新版本，以获得更稳定的小程序体验。" })
        }

        // The positive listener is null here and set in the show listener, so a click does not
        // auto-dismiss the dialog as AlertDialog buttons normally do.
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(body)
            .setCancelable(!update.required)
            .setPositiveButton("立即更新", null)
        if (!update.required) builder.setNegativeButton("稍后", null)

        val alert = builder.create().apply {
            setCanceledOnTouchOutside(!update.required)
            setOnShowListener {
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { download() }
                getButton(AlertDialog.BUTTON_POSITIVE).requestFocus()
            }
            // A required update keeps blocking, even when its dialog is dismissed before the
            // installer opens.
            setOnDismissListener {
                if (!update.required) onBlockingChanged(false)
            }
            show()
        }
        dialog = alert
    }

    private fun download() {
        val update = currentUpdate ?: return
        // The hash must be exactly 64 hex characters in either case. A 63-character value or a
        // plain http URL stops here before any network work.
        if (!update.apkUrl.startsWith("https://") ||
            !SHA256_PATTERN.matches(update.sha256)
        ) {
            showError("更新配置不完整，请稍后重试")
            return
        }
        // Disabling the buttons prevents a second download from being queued while this one runs.
        dialog?.apply {
            setMessage("正在下载更新…")
            getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
            getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
        }
        executor.execute {
            var connection: HttpURLConnection? = null
            var partialFile: File? = null
            try {
                // externalCacheDir can be null when external storage is unavailable, so the
                // internal cache is used instead.
                val root = activity.externalCacheDir ?: activity.cacheDir
                val updateDir = File(root, "updates")
                if (!updateDir.exists() && !updateDir.mkdirs()) {
                    throw IllegalStateException("无法创建更新目录")
                }
                // Names are keyed by version code. For code 42, data goes to TVmini-42.apk.part,
                // which is renamed to TVmini-42.apk only after the hash matches, so an unverified
                // file never carries the final name.
                val partial = File(updateDir, "TVmini-${update.latestVersionCode}.apk.part")
                partialFile = partial
                val target = File(updateDir, "TVmini-${update.latestVersionCode}.apk")
                // This is set before the download completes. installDownloadedApk therefore checks
                // isFile before using it.
                downloadedApk = target
                if (partial.exists() && !partial.delete()) {
                    throw IllegalStateException("无法清理旧的下载文件")
                }

                connection = (URL(update.apkUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    instanceFollowRedirects = true
                    setRequestProperty(
                        "Accept",
                        "application/vnd.android.package-archive,application/octet-stream",
                    )
                    setRequestProperty("User-Agent", "TVMini-Android/${BuildConfig.VERSION_NAME}")
                }
                // Reading responseCode sends the request and follows any redirects.
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    throw IllegalStateException("下载服务返回 $responseCode")
                }
                // connection.url is the final address after redirects, so a redirect away from
                // HTTPS is rejected here.
                if (!connection.url.protocol.equals("https", ignoreCase = true)) {
                    throw IllegalStateException("下载地址重定向到了非 HTTPS 地址")
                }

                // This is -1 when the server sends no length. The early check then passes, and the
                // running count in the loop enforces the limit instead.
                val totalBytes = connection.contentLengthLong
                if (totalBytes > MAX_APK_BYTES) {
                    throw IllegalStateException("安装包超过 100MB")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var downloadedBytes = 0L
                var lastProgress = -1
                BufferedInputStream(connection.inputStream).use { input ->
                    FileOutputStream(partial).use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloadedBytes += read
                            if (downloadedBytes > MAX_APK_BYTES) {
                                throw IllegalStateException("安装包超过 100MB")
                            }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            if (totalBytes > 0L) {
                                // For example, 30 MB of 60 MB gives 50. Starting from -1, the
                                // first post happens at 4% or more, and each later post needs a
                                // rise of at least 5 points.
                                val progress = ((downloadedBytes * 100) / totalBytes)
                                    .coerceAtMost(100)
                                    .toInt()
                                if (progress >= lastProgress + 5) {
                                    lastProgress = progress
                                    mainHandler.post { updateProgress(progress) }
                                }
                            }
                        }
                        // Forces the data to disk before the file is hashed and renamed.
                        output.fd.sync()
                    }
                }
                if (downloadedBytes == 0L) {
                    throw IllegalStateException("下载内容为空")
                }

                val actualSha256 = digest.digest().toHex()
                // The comparison ignores case because the expected hash may be upper case.
                if (!actualSha256.equals(update.sha256, ignoreCase = true)) {
                    throw IllegalStateException("安装包校验失败，请联系管理员")
                }
                // An older file with the same name is removed first so the rename does not run
                // into it.
                if (target.exists() && !target.delete()) {
                    throw IllegalStateException("无法替换旧安装包")
                }
                if (!partial.renameTo(target)) {
                    throw IllegalStateException("无法保存安装包")
                }
                mainHandler.post { installDownloadedApk() }
            } catch (error: Exception) {
                // Only the partial file is removed. The bytes already written cannot be trusted
                // after a failure.
                partialFile?.takeIf(File::exists)?.delete()
                mainHandler.post {
                    showError(friendlyDownloadError(error))
                }
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Progress is dropped once the dialog is no longer showing.
     */
    private fun updateProgress(progress: Int) {
        val alert = dialog ?: return
        if (alert.isShowing) {
            alert.setMessage("正在下载更新… $progress%")
        }
    }

    /**
     * When the dialog is visible, it becomes a retry prompt, and its positive button still calls
     * download(). Otherwise the user gets a toast and the dialog for the current update is
     * rebuilt, which restores the release notes.
     */
    private fun showError(message: String) {
        val alert = dialog
        if (alert?.isShowing == true) {
            alert.setMessage(message)
            alert.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                text = "重试"
                isEnabled = true
            }
            alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            currentUpdate?.let(::show)
        }
    }

    /**
     * On API 26 and higher without install permission, this opens the settings screen and returns.
     * onResume calls this method again once the user comes back.
     */
    private fun installDownloadedApk() {
        val apk = downloadedApk ?: run {
            showError("安装包不存在，请重新下载")
            return
        }
        if (!apk.isFile) {
            showError("安装包不存在，请重新下载")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            waitingForInstallPermission = true
            try {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
                Toast.makeText(activity, "请允许 TVmini 安装未知应用，然后返回", Toast.LENGTH_LONG).show()
            } catch (_: ActivityNotFoundException) {
                showError("无法打开安装权限设置")
            }
            return
        }

        try {
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws. That case is caught below.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.files",
                apk,
            )
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The flag is set before the dialog is dismissed, so a required update stays blocking
            // and reappears on return.
            installerOpened = true
            dialog?.dismiss()
            activity.startActivity(intent)
        } catch (_: Exception) {
            // The dialog is already dismissed at this point, so showError falls back to a toast
            // and re-shows the dialog.
            installerOpened = false
            showError("无法打开系统安装器，请稍后重试")
        }
    }

    /**
     * IllegalStateException messages are the user-facing texts thrown in download, so they are
     * shown as they are.
     */
    private fun friendlyDownloadError(error: Exception): String = when (error) {
        is SocketTimeoutException -> "更新下载超时，请检查网络后重试"
        is UnknownHostException,
        is ConnectException,
        is NoRouteToHostException -> "网络连接异常，请检查网络后重试"
        is IllegalStateException -> error.message?.takeIf(String::isNotBlank)
            ?: "更新下载失败，请稍后重试"
        else -> "更新下载失败，请稍后重试"
    }

    /**
     * Each byte becomes two lowercase hex digits. For example, -1 is masked to 0xFF and becomes
     * "ff".
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        "%02x".format(Locale.US, byte.toInt() and 0xFF)
    }

    companion object {
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes, checked against both the declared length and the
         * running count.
         */
        private const val MAX_APK_BYTES = 100L * 1024L * 1024L
        private val SHA256_PATTERN = Regex("(?i)^[a-f0-9]{64}$")
    }
}
