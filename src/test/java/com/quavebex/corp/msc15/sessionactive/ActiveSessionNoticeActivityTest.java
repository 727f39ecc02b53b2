package com.quavebex.corp.msc15.sessionactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import corp.msc.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J02: the notice of a session active on another device answers the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ActiveSessionNoticeActivityTest {

    private ActiveSessionNoticeActivity press(int button) {
        ActiveSessionNoticeActivity notice = Robolectric.buildActivity(ActiveSessionNoticeActivity.class).setup().get();
        notice.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notice.isFinishing());
        return notice;
    }

    @Test
    public void continueTakesTheSessionOverAndCancelKeepsTheOther() {
        assertEquals(Activity.RESULT_OK, shadowOf(press(R.id.btnContinuar)).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(press(R.id.btnCancelar)).getResultCode());
    }
}
