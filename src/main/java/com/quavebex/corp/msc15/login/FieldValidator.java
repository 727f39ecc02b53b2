/*
 * Checks a possibly null string as a one-argument Kotlin function: the shared instance built with
 * 0 gives true for null or blank text, and the one built with 1 gives true for null or text under
 * 13 characters. Each invoke picks its check from checkType.
 */
package com.quavebex.corp.msc15.login;

public final class FieldValidator extends kotlin.jvm.internal.Lambda<Boolean> implements kotlin.jvm.functions.Function1<String, Boolean> {

    public static final FieldValidator IS_BLANK = new FieldValidator(0);
    public static final FieldValidator IS_TOO_SHORT = new FieldValidator(1);
    public final int checkType;

    public FieldValidator(int checkType) {
        super(1);
        this.checkType = checkType;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Boolean invoke(String o) {
        switch (this.checkType) {
            case 0: {
                String str = (String) o;
                if (!(str == null)) {
                    if (!kotlin.text.StringsKt.isBlank(str)) {
                        return false;
                    }
                }
                return true;
            }
            case 1: {
                String str = (String) o;
                // A null string counts as length 0, so it is too short; "abc" has length 3 and
                // gives true, and any 13-character string gives false.
                if ((str != null ? str.length() : 0) < 13) {
                    return true;
                }
                return false;
            }

            default:
                // Any other checkType throws a NullPointerException, since throwing null does that
                // in Java.
                throw null;
        }
    }
}
