package com.valdatro.platform.transfer

import java.io.File
import org.json.JSONObject

data class ApkInfo(
    val fileId: String,
    val file: File,
    val fileName: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val label: String,
    val size: Long,
    val sha256: String
) {
    /**
     * The on-disk path is left out; pages refer to the file by fileId only.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("fileId", fileId)
        .put("fileName", fileName)
        .put("packageName", packageName)
        .put("versionName", versionName)
        .put("versionCode", versionCode)
        .put("label", label)
        .put("size", size)
        .put("sha256", sha256)
}
