package com.quavebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** Quantity and price fields of the order screens go through this filter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DecimalInputFilterTest {

    private static CharSequence type(DecimalInputFilter filter, String current, String typed) {
        return filter.filter(typed, 0, typed.length(), new SpannableString(current),
                current.length(), current.length());
    }

    @Test
    public void limitsIntegerAndDecimalDigits() {
        Locale.setDefault(Locale.US);
        DecimalInputFilter filter = new DecimalInputFilter(5, 2);
        assertNull(type(filter, "12.3", "4"));
        assertEquals("", type(filter, "12.34", "5"));
        assertNull(type(filter, "123", "."));
        assertEquals("", type(filter, "123", "4"));
    }

    @Test
    public void withoutDecimalsRejectsTheSeparator() {
        Locale.setDefault(Locale.US);
        DecimalInputFilter filter = new DecimalInputFilter(4, 0);
        assertNull(type(filter, "-12", "3"));
        assertEquals("", type(filter, "12", "."));
    }
}
