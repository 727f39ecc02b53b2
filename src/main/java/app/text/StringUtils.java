package app.text;

/**
 * Text helpers for the web-service clients.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Appends the base URL and the folder to the builder and returns the whole text. */
    public static String buildUrl(StringBuilder builder, String baseUrl, String folder) {
        return builder.append(baseUrl).append(folder).toString();
    }
}
