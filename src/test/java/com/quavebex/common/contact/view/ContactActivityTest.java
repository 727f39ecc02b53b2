package com.quavebex.common.contact.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import contacts.model.Contact;
import contacts.model.Extras;

import corp.msc.pro.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J08: the contact picker lists the contacts its caller hands it, search narrows them, a tap returns one. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    /** Extras and Contact have no setters (no caller in the app builds them): their fields are set as a caller's request carries them. */
    private static <T> T with(T target, Object... fieldsAndValues) throws Exception {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            Field f = target.getClass().getDeclaredField((String) fieldsAndValues[i]);
            f.setAccessible(true);
            f.set(target, fieldsAndValues[i + 1]);
        }
        return target;
    }

    private static Contact contact(String name, String phone, String mail) throws Exception {
        return with(new Contact(), "title", name, "subtitle", phone, "secondaryText", mail, "imageUrl", "");
    }

    private static List<String> shown(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.contactList);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        List<String> mails = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> texts = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(texts, "@", View.FIND_VIEWS_WITH_TEXT);
            mails.add(((TextView) texts.get(0)).getText().toString()); // the row's e-mail line
        }
        return mails;
    }

    @Test
    public void listsSearchesAndReturnsTheTappedContact() throws Exception {
        ArrayList<Contact> contacts = new ArrayList<>(List.of(contact("Lucía Morales", "5512-2101", "lucia@esperanza.com.gt"),
                contact("Pedro Gómez", "5512-2102", "pedro@rafael.com.gt"), contact("Ana Ruiz", "5512-2103", "ana@trebol.com.gt")));
        Extras request = with(new Extras(), "title", "Contactos", "contactList", contacts);
        Intent intent = new Intent().putExtra("contactActivityExtraREQUEST", request);
        ActivityController<ContactActivity> c = Robolectric.buildActivity(ContactActivity.class, intent).setup();
        assertEquals(List.of("lucia@esperanza.com.gt", "pedro@rafael.com.gt", "ana@trebol.com.gt"), shown(c.get()));
        c.get().onQueryTextChange("RAFAEL");
        assertEquals(List.of("pedro@rafael.com.gt"), shown(c.get()));
        ((RecyclerView) c.get().findViewById(R.id.contactList)).getChildAt(0).performClick();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        Contact chosen = (Contact) shadowOf(c.get()).getResultIntent().getSerializableExtra("contactActivityExtraResult");
        assertEquals("Pedro Gómez", chosen.getTitle());
    }
}
