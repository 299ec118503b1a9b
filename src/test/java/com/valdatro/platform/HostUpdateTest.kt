/*
 * Drives the home screen against host-update data served by the stub servers. publish writes an
 * update.json and an APK copy into the served host folder, launches MainActivity and waits for the
 * update dialog. Each test then reads that dialog and follows the intents it starts. The @Before
 * starts the servers and clears FileProvider's cache, and the @After deletes both published files,
 * so each test begins with no update on offer.
 */
package com.valdatro.platform

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Host updates from the host-update stand-in: the dialog, the download and the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HostUpdateTest {
    /**
     * This folder is inside the servers' copied data. StubServers.start copies that data again
     * only when it starts a new process, so files written here stay until removeUpdate deletes
     * them.
     */
    private val hostDir = File(StubServers.dataDir, "host")

    @Before
    fun startServers() {
        StubServers.start()
        // The installer intent goes through FileProvider, whose static cache would otherwise keep
        // folders from an earlier test's sandbox.
        clearFileProviderCache()
    }

    @After
    fun removeUpdate() {
        File(hostDir, "update.json").delete()
        File(hostDir, "TVmini-25.apk").delete()
    }

    private fun publish(required: Boolean): ActivityController<MainActivity> {
        // The build's resource package serves as the APK and overwrites any earlier copy. Its name
        // must match the apk field written into update.json below.
        File("target/resources.ap_").copyTo(File(hostDir, "TVmini-25.apk"), true)
        File(hostDir, "update.json").writeText(
            JSONObject().put("required", required).put("latestVersionCode", 25).put("latestVersionName", "0.1.24")
                .put("releaseNotes", "修复了若干问题").put("apk", "TVmini-25.apk").toString()
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Returns only once the latest dialog is an AlertDialog on screen. A publish that brings
        // up no dialog fails after idleUntil's 10 s default.
        idleUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        return controller
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun anOptionalUpdateAsksForThePermissionThenOpensTheInstaller() {
        // Starting without install permission makes the positive button open the unknown-sources
        // settings before any installer.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(false)
        val controller = publish(required = false)
        val activity = controller.get()
        assertEquals("发现新版本", title())
        assertEquals("最新版本：0.1.24\n\n修复了若干问题", message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming stands for coming back from settings. The installer intent is
        // expected to be started by then, with no further idling.
        controller.pause().resume()
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The middle path segment is matched as \w+, so the FileProvider folder name is not fixed
        // by this test.
        assertTrue(installer.data.toString(), installer.data.toString().matches(Regex("content://com\\.valdatro\\.platform\\.files/\\w+/TVmini-25\\.apk")))
        assertFalse(dialog().isShowing)
    }

    @Test
    fun aRequiredUpdateBlocksOpeningApps() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        val activity = publish(required = true).get()
        assertEquals("需要更新 TVmini", title())
        // A required update's dialog stays up through back.
        dialog().onBackPressed()
        assertTrue(dialog().isShowing)
        // While the required update is pending, clicking the first grid tile is refused with a
        // toast instead of opening the app.
        activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.appGrid).getChildAt(0).performClick()
        assertEquals("请先完成 TVmini 更新", ShadowToast.getTextOfLatestToast())

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }
}
