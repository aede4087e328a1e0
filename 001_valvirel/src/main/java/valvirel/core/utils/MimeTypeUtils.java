/*
 * Keeps one fixed list of static-resource file suffixes and hands out only copies of it.
 */
package valvirel.core.utils;

/**
 * File suffixes of static resources (style sheets, scripts, images, fonts, media).
 */
public final class MimeTypeUtils {

    private static final String[] SUFFIXES = {
        ".css", ".js", ".map", ".gif", ".jpg", ".jpeg", ".png", ".bmp", ".ico", ".svg", ".webp",
        ".woff", ".woff2", ".ttf", ".otf", ".eot", ".swf", ".mp3", ".mp4", ".webm", ".wav"
    };

    private MimeTypeUtils() {
    }

    /**
     * @return a new copy of the suffixes, each with its leading dot
     */
    public static String[] getMimeTypeArray() {
        // Each call clones the array, so a caller that edits its copy, for example lower-casing it
        // in place, changes nothing that other callers see.
        return SUFFIXES.clone();
    }
}
