package app.db.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.codec.AesCipher;

/**
 * The app's preference store: flags, numbers and texts by key. A value written with cifrar = 1 is
 * kept encrypted with AesCipher and read back with getFlag.
 */
public class PreferenceWriter {
    private static final String FILE = "MSCPreferences";
    private final SharedPreferences prefs;
    private final AesCipher cipher = new AesCipher();

    public PreferenceWriter(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        putInt(key, value, 0);
    }

    public void putInt(String key, int value, int cifrar) {
        putString(key, cifrar == 1 ? cipher.encrypt(String.valueOf(value)) : String.valueOf(value));
    }

    public void putLong(String key, long value, boolean cifrar) {
        putString(key, cifrar ? cipher.encrypt(String.valueOf(value)) : String.valueOf(value));
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = prefs.getString(key, null);
        return value == null ? defaultValue : "1".equals(value);
    }

    /** Reads a flag written with or without encryption. */
    public boolean getFlag(String key) {
        String value = getString(key);
        if (!"1".equals(value) && !"0".equals(value) && !value.isEmpty()) {
            try {
                value = cipher.decrypt(value);
            } catch (Exception e) {
                return false;
            }
        }
        return "1".equals(value);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    /** Writes pending values to disk now. */
    public void save() {
        prefs.edit().commit();
    }
}
