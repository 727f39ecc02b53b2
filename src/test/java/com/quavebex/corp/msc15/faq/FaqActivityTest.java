package com.quavebex.corp.msc15.faq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import corp.msc.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void contactButtonWritesToSupportAndUpCloses() {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.faq), toolbar.getTitle().toString());

        activity.findViewById(R.id.btnContactar).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.consulta_faq), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android: "));

        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());
    }
}
