/*
 * Finds the framework home directory from the FRAMEWORK_HOME system property, ending in a
 * separator when set, and builds its etc subdirectory from it.
 */
package com.jalrorio.web.lte.utils;

import java.io.File;

public class HomeUtil {

    public static String home() {
        String home = System.getProperty("FRAMEWORK_HOME");
        if (home == null) {
            return null;
        }
        // Either slash counts as a trailing separator: /opt/app becomes /opt/app/ on Unix, while
        // C:\app\ stays as it is.
        if (!home.endsWith("/") && !home.endsWith("\\")) {
            home += File.separator;
        }
        return home;
    }

    /**
     * Throws IllegalStateException when FRAMEWORK_HOME is unset.
     */
    public static String etc() {
        String home = home();
        if (home == null) {
            throw new IllegalStateException("FRAMEWORK_HOME is not set");
        }
        return home + "etc" + File.separator;
    }
}
