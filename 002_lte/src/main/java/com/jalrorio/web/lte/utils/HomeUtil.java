package com.jalrorio.web.lte.utils;

import java.io.File;

public class HomeUtil {

    /**
     * Returns null when FRAMEWORK_HOME is unset. Otherwise the result always ends with a
     * separator, for example "/opt/app" becomes "/opt/app/".
     */
    public static String home() {
        String home = System.getProperty("FRAMEWORK_HOME");
        if (home == null) {
            return null;
        }
        if (!home.endsWith("/") && !home.endsWith("\\")) {
            home += File.separator;
        }
        return home;
    }

    public static String etc() {
        return home() + "etc" + File.separator;
    }
}
