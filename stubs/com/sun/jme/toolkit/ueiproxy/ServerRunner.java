/*
 * Stand-in for the host emulator's JAD server: suites are installed straight from the URL of
 * their JAD file, which is therefore their original URL.
 */
package com.sun.jme.toolkit.ueiproxy;

import java.io.File;
import java.net.URI;

public class ServerRunner {

    /**
     * The original URL of an installed suite, a local file given as its path.
     *
     * @param url URL the suite was installed from
     * @return the original URL or path
     */
    public static String extractOriginalURL(String url) {
        return extractOriginalURL(url, true);
    }

    /**
     * The original URL of an installed suite.
     *
     * @param url URL the suite was installed from
     * @param asPath whether a {@code file:} URL is turned into its path
     * @return the original URL, or the path of a local file when asPath is set
     */
    public static String extractOriginalURL(String url, boolean asPath) {
        if (asPath && (url != null) && url.startsWith("file:")) {
            try {
                return new File(new URI(url)).getPath();
            } catch (Exception e) {
                // not a plain local file URL: keep it as it is
            }
        }
        return url;
    }
}
