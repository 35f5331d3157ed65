/* Stand-in for the toolkit's entry point: init reads the toolkit's settings file, DSToolkitV30.conf (Java properties), whose settings the path validator (cert.CertPathValidator) uses. */
package com.soltato.dstoolkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DSToolkit {
    /** The settings file that init looks for in the folder it is given. */
    private static final String CONF_NAME = "DSToolkitV30.conf";

    /**
     * Settings and their defaults (what the file may set):
     * revocation.check = the revocation check a path validator starts with (CertPathValidator's types, 0 = none);
     * crl.timeout = milliseconds a CRL download (http: distribution point) may take to connect and to read.
     */
    private static final Properties DEFAULTS = new Properties();
    static {
        DEFAULTS.setProperty("revocation.check", "0");
        DEFAULTS.setProperty("crl.timeout", "10000");
    }

    private static volatile Properties settings = DEFAULTS;

    /** Loads the settings from DSToolkitV30.conf in that folder; a folder without it leaves the defaults. */
    public static void init(String path) throws Exception {
        settings = read(new File(path == null ? "." : path, CONF_NAME));
    }

    /** A setting as the last init left it (its default when the file did not set it). */
    public static String getSetting(String name) {
        return settings.getProperty(name);
    }

    /** A settings file over the defaults; a missing file gives the defaults. */
    public static Properties read(File file) throws IOException {
        Properties p = new Properties(DEFAULTS);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            }
        }
        return p;
    }
}
