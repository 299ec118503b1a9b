/*
 * Reads an APK file's package metadata through PackageManager without installing it, and wraps
 * that metadata into an ApkInfo together with the caller's fileId, name and hash. inspect throws
 * IllegalArgumentException when the archive cannot be parsed. The label is read from the APK's own
 * resources and falls back to the package name when it is missing, blank or fails to load.
 */
package com.valdatro.platform.transfer

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

class ApkInspector(context: Context) {
    private val packageManager = context.applicationContext.packageManager

    fun inspect(fileId: String, file: File, fileName: String, sha256: String): ApkInfo {
        val path = file.absolutePath
        val info = packageManager.getPackageArchiveInfo(path, 0)
            ?: throw IllegalArgumentException("不是有效的 APK 文件")
        val label = info.applicationInfo?.let { app ->
            // An archive that is not installed has no source paths, and without them loadLabel
            // cannot read the APK's resources.
            app.sourceDir = path
            app.publicSourceDir = path
            runCatching { app.loadLabel(packageManager).toString() }.getOrNull()
        }?.takeIf(String::isNotBlank) ?: info.packageName
        return ApkInfo(
            fileId = fileId,
            file = file,
            fileName = fileName,
            packageName = info.packageName,
            versionName = info.versionName.orEmpty(),
            versionCode = PackageInfoCompat.getLongVersionCode(info),
            label = label,
            size = file.length(),
            sha256 = sha256
        )
    }
}
