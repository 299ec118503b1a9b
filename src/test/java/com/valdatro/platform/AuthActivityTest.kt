/*
 * Checks that AuthActivity finishes with RESULT_CANCELED both from its cancel button and from the
 * back key. The back case shows that the activity reacts on key up: after ACTION_DOWN it is still
 * running, and only the matching ACTION_UP finishes it.
 */
package com.valdatro.platform

import android.app.Activity
import android.view.KeyEvent
import android.widget.Button
import com.valdatro.platform.auth.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    @Test
    fun cancelByButtonOrBackReturnsCanceled() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks.
        val byButton = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        byButton.findViewById<Button>(R.id.authCancelButton).performClick()
        assertTrue(byButton.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(byButton).resultCode)

        val byBack = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        byBack.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(!byBack.isFinishing)
        byBack.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(byBack.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(byBack).resultCode)
    }
}
