package com.quavebex.corp.msc15.blockingmessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavebex.util.EmailHelper;

import corp.msc.pro.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The blocking screen as Android hands it its intent (extras parcelled), with the support e-mail button. */
@RunWith(RobolectricTestRunner.class)
public class BlockingMessageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private BlockingMessageActivity start() {
        EmailHelper.EmailAction email = new EmailHelper.EmailAction(Arrays.asList("soporte@company.example"),
                "Dispositivo bloqueado", "IMEI 356938035643809");
        Intent intent = new Intent(app, BlockingMessageActivity.class)
                .putExtra("ICON_EXTRA", R.drawable.cancel)
                .putExtra("MESSAGE_EXTRA", "Su dispositivo está bloqueado")
                .putExtra("EMAIL_ACTION_EXTRA", new BlockingEmailAction("Escribir a soporte", email));
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(BlockingMessageActivity.class, delivered).setup().get();
    }

    @Test
    public void showsItsMessageAndTheButtonWritesTheEmailToSupport() {
        BlockingMessageActivity activity = start();
        assertEquals("Su dispositivo está bloqueado", ((TextView) activity.findViewById(R.id.tvTextMessage)).getText().toString());
        assertEquals(R.drawable.cancel, shadowOf(((ImageView) activity.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
        Button contact = activity.findViewById(R.id.btnContactar);
        assertEquals(View.VISIBLE, contact.getVisibility());
        assertEquals("Escribir a soporte", contact.getText().toString());

        contact.performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"soporte@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Dispositivo bloqueado", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("IMEI 356938035643809\n\n--\nVersión: "));
    }

    @Test
    public void withoutAnEmailAppTheButtonSaysSo() {
        BlockingMessageActivity activity = start();
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.btnContactar).performClick();
        assertEquals(app.getString(R.string.sin_correo_configurado), ShadowToast.getTextOfLatestToast());
    }
}
