/*
 * Pairs a string key, fixed once built, with a string value that setValue can replace.
 */
package app.profile;

public class KeyValue {
    String key;
    String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
