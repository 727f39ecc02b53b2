/*
 * Accepts names shaped digits_digits.ext with ext drawn from [pm][np][g34], e.g. "12_3.mp4" or
 * "12_3.png" but not "12_3.jpg"; the directory argument is ignored.
 */
package com.quavebex.encuestasV2;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaFileFilter implements FilenameFilter
{
    private Pattern namePattern;

    public MediaFileFilter()
    {
        namePattern = Pattern.compile("^[0-9]+[_][0-9]+((\\.)[pm][np][g34])$");
    }

    @Override
    public boolean accept(File dir, String name)
    {
        Matcher matcher = namePattern.matcher(name);

        return matcher.matches();
    }
}
