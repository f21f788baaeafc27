package org.welvovan.common.helpers;

import java.util.Locale;

/**
 * Host checks for the desktop harness (Program), read from the JVM's "os.name".
 */
public final class JavaHelper {

    private JavaHelper() {
    }

    private static String osName() {
        String os = System.getProperty("os.name");
        // A JVM without os.name gives "", so every check answers false; Locale.US keeps
        // lower-casing independent of the default locale.
        return os == null ? "" : os.toLowerCase(Locale.US);
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMac() {
        String os = osName();
        return os.startsWith("mac") || os.contains("darwin");
    }
}
