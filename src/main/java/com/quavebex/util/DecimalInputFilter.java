/*
 * Restricts text input to a signed decimal number. The constructor builds a regular expression
 * that uses the default locale's decimal separator, or '.' when the format exposes none. filter
 * tests the text that an edit would produce and rejects the edit when that text no longer matches.
 */
package com.quavebex.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;


import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    private Pattern pattern;
    
    public DecimalInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        NumberFormat format = NumberFormat.getInstance();
        char decimalSeparator               = '.';
        if (format instanceof DecimalFormat) {
            DecimalFormat decimalFormat     = (DecimalFormat) format;
            DecimalFormatSymbols dfs        = decimalFormat.getDecimalFormatSymbols();
            decimalSeparator 	 		    = dfs.getDecimalSeparator();
        }
        // The integer part may hold up to digitsBeforeZero - digitsAfterZero digits, with an
        // optional leading minus. Example: (5, 2) gives [\-]?[0-9]{0,3}+ followed by an optional
        // separator and up to 2 decimals, so with a '.' separator "123.45" passes and "1234"
        // fails.
        String firstPart                    = new StringBuilder("[\\-]?[0-9]{").append(String.valueOf(new StringBuilder("0,").append(String.valueOf(digitsBeforeZero - digitsAfterZero)).toString())).append("}+").toString();
        String secondPart 					= new StringBuilder("((").append(String.valueOf("\\" + decimalSeparator)).append("[0-9]{").append(String.valueOf("0," + String.valueOf(digitsAfterZero)))
                                                .append("})?)?").toString();
        
        // With no decimals allowed, the separator part is left out, so typing a separator makes
        // the text fail.
        if (digitsAfterZero > 0) {
            pattern = Pattern.compile("^" + firstPart + secondPart);
        }
        else {
            pattern = Pattern.compile("^" + firstPart);
        }
        
    }
    
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // When source is empty, as in a deletion, the text is checked with the range removed.
        String result = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.length());
        if (!TextUtils.isEmpty(source)) {
            result = dest.toString().substring(0, dstart) + source + dest.toString().substring(dend, dest.length());
        }
        Matcher matcher;
        matcher = pattern.matcher(result);
        // Returning "" drops the input, returning the removed range keeps a deletion from happening; null accepts it as typed.
        if (!matcher.matches()) {
            return TextUtils.isEmpty(source) ? dest.subSequence(dstart, dend) : "";
        } else {
            return null;
        }
    }
}
