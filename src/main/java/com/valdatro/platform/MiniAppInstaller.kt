/*
 * Installs mini-app packages under files/miniapps/<appId>/<version> and returns a LaunchTarget
 * describing how to open them. prepare runs the pipeline in order: it downloads the archive to a
 * uniquely named cache file, compares its SHA-256 with the expected digest, unzips it into a
 * hidden staging folder beside the version folder, checks manifest.json against the spec, and
 * renames staging into place. Only after that rename does it write the .ready marker holding the
 * digest, and both cachedTarget and prepare's early return rely on that marker. Apps with an
 * assetEntry skip this pipeline entirely.
 */
package com.valdatro.platform

import android.content.Context
import com.valdatro.platform.model.MiniAppSpec
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * Downloads, validates and extracts mini-app packages into app-private storage.
 *
 * @property context Used only for conventional Android private paths.
 */
class MiniAppInstaller(private val context: Context) {
    /**
     * Either assetEntry is set and every other field keeps its default, or fileEntry holds the
     * absolute path of the extracted HTML entry together with the back behavior, auth mode and
     * reason read from the manifest.
     */
    data class LaunchTarget(
        val assetEntry: String? = null,
        val fileEntry: String? = null,
        val backBehavior: String = MiniAppInstaller.BACK_EXIT,
        val authMode: String = MiniAppInstaller.AUTH_NONE,
        val authReason: String = ""
    )

    /** Returns an already-verified installation without contacting the network. */
    fun cachedTarget(app: MiniAppSpec): LaunchTarget? {
        /**
         * Bundled apps return at once, even when no digest is given.
         */
        app.assetEntry?.let { return LaunchTarget(assetEntry = it) }
        /**
         * With no expected digest there is nothing to match a marker against, so nothing counts as
         * cached.
         */
        val expectedSha256 = app.sha256 ?: return null
        /**
         * runCatching turns a rejected segment, an unreadable marker or a broken manifest into
         * null rather than an exception.
         */
        return runCatching {
            val version = File(
                File(context.filesDir, "miniapps/${safeSegment(app.appId)}"),
                safeSegment(app.version)
            )
            val ready = File(version, READY_FILE)
            // The marker holds the digest this version was installed with, so a different expected
            // digest means a different package and the folder is ignored.
            if (ready.isFile && ready.readText().trim().equals(expectedSha256, true)) {
                launchTarget(version)
            } else {
                null
            }
        }.getOrNull()
    }

    /** Downloads, verifies, extracts and publishes exactly the requested version. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun prepare(app: MiniAppSpec): LaunchTarget {
        app.assetEntry?.let { return LaunchTarget(assetEntry = it) }

        val packageUrl = app.packageUrl
            ?: throw IllegalArgumentException("\u7f3a\u5c11\u5c0f\u7a0b\u5e8f\u5305\u5730\u5740")
        val expectedSha256 = app.sha256
            ?: throw IllegalArgumentException("\u7f3a\u5c11\u5c0f\u7a0b\u5e8f\u5305\u6821\u9a8c\u503c")
        require(packageUrl.startsWith("https://")) {
            "\u53ea\u5141\u8bb8 HTTPS \u5c0f\u7a0b\u5e8f\u5305"
        }
        // The declared size must be from 1 byte to 20 MiB, so 0 or 20,971,521 both fail here.
        require(app.packageSize in 1..MAX_PACKAGE_BYTES) {
            "\u5c0f\u7a0b\u5e8f\u5305\u5927\u5c0f\u65e0\u6548"
        }

        val appRoot = File(context.filesDir, "miniapps/${safeSegment(app.appId)}")
        val versionDir = File(appRoot, safeSegment(app.version))
        val ready = File(versionDir, READY_FILE)
        // Reuses an install whose marker text equals the expected digest exactly, with no network
        // access.
        if (ready.isFile && ready.readText().trim() == expectedSha256) {
            return launchTarget(versionDir)
        }

        // The random UUID gives each attempt its own temp archive, so concurrent or leftover
        // attempts for the same version never share a file.
        val tempArchive = File(
            context.cacheDir,
            "tvmini-${safeSegment(app.appId)}-${safeSegment(app.version)}-${UUID.randomUUID()}.tvmp"
        )
        // Staging sits in the same parent folder as versionDir, so the later renameTo is a move
        // within one directory.
        val staging = File(appRoot, ".staging-${safeSegment(app.version)}-${UUID.randomUUID()}")
        try {
            download(packageUrl, tempArchive, app.packageSize)
            val actualSha256 = sha256(tempArchive)
            // The whole archive is hashed before unzipping, so a mismatched package never reaches
            // extract.
            if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                throw IllegalArgumentException("\u5c0f\u7a0b\u5e8f\u5305 SHA-256 \u6821\u9a8c\u5931\u8d25")
            }
            extract(tempArchive, staging)
            validateManifest(staging, app)

            // Any existing version folder whose marker did not match is removed so that the rename
            // can take its name.
            if (versionDir.exists()) versionDir.deleteRecursively()
            appRoot.mkdirs()
            // renameTo reports failure by returning false rather than throwing, hence the explicit
            // check.
            if (!staging.renameTo(versionDir)) {
                throw IllegalArgumentException("\u65e0\u6cd5\u5b89\u88c5\u5c0f\u7a0b\u5e8f\u5305")
            }
            // Written last: if the process stops before this line, the folder has no .ready file
            // and launchTarget and both cache checks reject it.
            File(versionDir, READY_FILE).writeText(expectedSha256)
            return launchTarget(versionDir)
        } finally {
            // On success staging has already been renamed, so exists() is false and only the temp
            // archive is removed; on failure both are cleaned up.
            tempArchive.delete()
            if (staging.exists()) staging.deleteRecursively()
        }
    }

    private fun download(
        url: String,
        output: File,
        expectedSize: Long
    ) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.connectTimeout = NETWORK_TIMEOUT_MILLIS
            connection.readTimeout = 30_000
            // Asking for identity encoding makes the counted and hashed bytes the raw archive
            // bytes, which Content-Length then describes.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("User-Agent", "TVMini-Android/${BuildConfig.VERSION_NAME}")

            val status = connection.responseCode
            require(status == HttpURLConnection.HTTP_OK) {
                "\u5c0f\u7a0b\u5e8f\u5305\u4e0b\u8f7d\u5931\u8d25\uff1a$status"
            }
            // contentLengthLong is -1 when the server sends no length, which passes both checks
            // below.
            val reportedSize = connection.contentLengthLong
            require(reportedSize <= MAX_PACKAGE_BYTES) {
                "\u5c0f\u7a0b\u5e8f\u5305\u8d85\u8fc7 20MiB"
            }
            // Sizes are compared only when both are known; for example, expected 5,000 and
            // reported 4,999 fails, while a reported -1 passes.
            require(expectedSize <= 0 || reportedSize <= 0 || reportedSize == expectedSize) {
                "\u5c0f\u7a0b\u5e8f\u5305\u5927\u5c0f\u4e0d\u5339\u914d"
            }

            output.parentFile?.mkdirs()
            var downloaded = 0L
            connection.inputStream.use { input ->
                FileOutputStream(output).use { out ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        // Counts the bytes actually received, because the header may be missing;
                        // the check aborts once the total exceeds 20 MiB, and prepare's finally
                        // deletes the partial file.
                        require(downloaded <= MAX_PACKAGE_BYTES) {
                            "\u5c0f\u7a0b\u5e8f\u5305\u8d85\u8fc7 20MiB"
                        }
                        out.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun extract(
        archive: File,
        staging: File
    ) {
        if (staging.exists()) staging.deleteRecursively()
        staging.mkdirs()
        // The trailing separator stops a sibling path such as /x/stagingB from passing a prefix
        // test against /x/staging.
        val canonicalRoot = staging.canonicalPath + File.separator
        ZipInputStream(BufferedInputStream(archive.inputStream())).use { zip ->
            var bytesWritten = 0L
            var entryCount = 0
            while (true) {
                val entry = zip.nextEntry ?: break
                entryCount += 1
                // Directory entries count toward the limit of 2000 as well.
                require(entryCount <= MAX_FILE_COUNT) {
                    "\u5c0f\u7a0b\u5e8f\u6587\u4ef6\u6570\u91cf\u8fc7\u591a"
                }
                val output = File(staging, entry.name)
                // canonicalPath resolves ".." and similar, so an entry such as ../../x lands
                // outside staging and is rejected before anything is written.
                require(output.canonicalPath.startsWith(canonicalRoot)) {
                    "\u5c0f\u7a0b\u5e8f\u5305\u5305\u542b\u975e\u6cd5\u8def\u5f84"
                }
                // Matches only the entry name's suffix and applies to directory entries too.
                require(!isForbiddenFile(entry.name)) {
                    "\u5c0f\u7a0b\u5e8f\u5305\u5305\u542b\u4e0d\u5141\u8bb8\u7684\u6587\u4ef6"
                }
                if (entry.isDirectory) {
                    output.mkdirs()
                } else {
                    output.parentFile?.mkdirs()
                    FileOutputStream(output).use { out ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = zip.read(buffer)
                            if (read < 0) break
                            // The total runs across all entries and counts decompressed bytes, so
                            // the 40 MiB limit holds whatever the archive's compression ratio.
                            bytesWritten += read
                            require(bytesWritten <= MAX_EXTRACTED_BYTES) {
                                "\u5c0f\u7a0b\u5e8f\u89e3\u538b\u540e\u4f53\u79ef\u8d85\u8fc7\u9650\u5236"
                            }
                            out.write(buffer, 0, read)
                        }
                    }
                }
                zip.closeEntry()
            }
        }
    }

    private fun validateManifest(
        staging: File,
        app: MiniAppSpec
    ) {
        val manifestFile = File(staging, "manifest.json")
        // The 64 KiB size check runs before the text is read into memory.
        require(manifestFile.isFile && manifestFile.length() <= 64 * 1024) {
            "\u7f3a\u5c11\u6709\u6548\u7684 manifest.json"
        }
        // Malformed JSON throws JSONException, which prepare declares.
        val manifest = JSONObject(manifestFile.readText())
        require(manifest.optString("appId") == app.appId) {
            "appId \u4e0d\u5339\u914d"
        }
        require(manifest.optString("version") == app.version) {
            "\u7248\u672c\u53f7\u4e0d\u5339\u914d"
        }
        // readAuthMode turns unknown or missing values into none, so the spec must equal that
        // normalized value.
        require(readAuthMode(manifest) == app.authMode) {
            "\u767b\u5f55\u6a21\u5f0f\u4e0e\u76ee\u5f55\u4e0d\u5339\u914d"
        }
        val entry = manifest.optString("entry")
        // A quick text check; the canonical-path check below also catches other escapes.
        require(entry.isNotBlank() && !entry.contains("..")) {
            "\u5165\u53e3\u6587\u4ef6\u65e0\u6548"
        }
        val entryFile = File(staging, entry)
        require(entryFile.canonicalPath.startsWith(staging.canonicalPath + File.separator)) {
            "\u5165\u53e3\u6587\u4ef6\u8def\u5f84\u975e\u6cd5"
        }
        // The extension test ignores case, so index.HTML passes while index.htm fails.
        require(entryFile.isFile && entryFile.extension.lowercase(Locale.ROOT) == "html") {
            "\u5165\u53e3 HTML \u4e0d\u5b58\u5728"
        }
    }

    private fun launchTarget(versionDir: File): LaunchTarget {
        // getString throws when entry is missing, unlike the optString used during validation.
        val manifest = JSONObject(File(versionDir, "manifest.json").readText())
        val entry = File(versionDir, manifest.getString("entry")).canonicalFile
        // This is checked again because launchTarget also runs on folders found through the cache,
        // not only right after validation.
        require(entry.path.startsWith(versionDir.canonicalPath + File.separator) && entry.isFile) {
            "\u5df2\u5b89\u88c5\u7684\u5c0f\u7a0b\u5e8f\u5165\u53e3\u65e0\u6548"
        }
        require(File(versionDir, READY_FILE).isFile) {
            "\u5c0f\u7a0b\u5e8f\u5c1a\u672a\u5b8c\u6210\u5b89\u88c5"
        }
        return LaunchTarget(
            fileEntry = entry.absolutePath,
            backBehavior = readBackBehavior(manifest),
            authMode = readAuthMode(manifest),
            authReason = readAuthReason(manifest)
        )
    }

    private fun readBackBehavior(manifest: JSONObject): String {
        val navigation = manifest.optJSONObject("navigation") ?: return BACK_EXIT
        val requested = navigation.optString("backBehavior", BACK_EXIT)
        // An unsupported value, for example "swipe", falls back to exit.
        return requested.takeIf { it in SUPPORTED_BACK_BEHAVIORS } ?: BACK_EXIT
    }

    private fun readAuthMode(manifest: JSONObject): String {
        val auth = manifest.optJSONObject("auth") ?: return AUTH_NONE
        val requested = auth.optString("mode", AUTH_NONE)
        return requested.takeIf { it in SUPPORTED_AUTH_MODES } ?: AUTH_NONE
    }

    private fun readAuthReason(manifest: JSONObject): String {
        val auth = manifest.optJSONObject("auth")
        // Returns an empty string when there is no auth object and cuts longer reasons to their
        // first 100 characters.
        return auth?.optString("reason").orEmpty().take(100)
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters for a 32-byte digest.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun safeSegment(value: String): String {
        // Only validates: 1 to 100 letters, digits, dots, underscores or hyphens, but not "." or
        // "..", which would name this folder or its parent; returned unchanged.
        require(SEGMENT_PATTERN.matches(value) && value != "." && value != "..") { "\u65e0\u6548\u7684\u8def\u5f84\u6807\u8bc6" }
        return value
    }

    private fun isForbiddenFile(name: String): Boolean {
        val lower = name.lowercase(Locale.ROOT)
        // The match ignores case, so lib/Native.SO counts as forbidden.
        return FORBIDDEN_EXTENSIONS.any { lower.endsWith(it) }
    }

    companion object {
        const val BACK_EXIT = "exit"
        const val BACK_DOUBLE_PRESS = "doublePress"
        const val BACK_LONG_PRESS = "longPress"

        const val AUTH_NONE = "none"

        const val AUTH_OPTIONAL = "optional"

        const val AUTH_REQUIRED = "required"

        /**
         * 20 MiB is 20,971,520 bytes, applied both to the declared size and to the bytes actually
         * downloaded.
         */
        private const val MAX_PACKAGE_BYTES = 20L * 1024 * 1024

        /**
         * The limit on unpacked content is twice the limit on the archive.
         */
        private const val MAX_EXTRACTED_BYTES = 40L * 1024 * 1024

        private const val MAX_FILE_COUNT = 2000

        /**
         * Used for the connect timeout only; the read timeout is set directly to 30 seconds.
         */
        private const val NETWORK_TIMEOUT_MILLIS = 10_000

        /**
         * The marker's content is the expected digest, not a flag.
         */
        private const val READY_FILE = ".ready"

        private val SUPPORTED_BACK_BEHAVIORS = setOf(
            BACK_EXIT,
            BACK_DOUBLE_PRESS,
            BACK_LONG_PRESS
        )

        private val SUPPORTED_AUTH_MODES = setOf(AUTH_NONE, AUTH_OPTIONAL, AUTH_REQUIRED)

        /**
         * Paired with the checks in safeSegment that exclude "." and "..".
         */
        private val SEGMENT_PATTERN = Regex("^[a-zA-Z0-9._-]{1,100}$")

        private val FORBIDDEN_EXTENSIONS = listOf(".apk", ".dex", ".jar", ".class", ".so", ".aar")
    }
}
