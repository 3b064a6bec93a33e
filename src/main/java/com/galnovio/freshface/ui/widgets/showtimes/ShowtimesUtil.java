/*
 * Saves and loads the zip code setting as a properties file in the app's private storage, so a
 * later load returns what the last save wrote.
 */
package com.galnovio.freshface.ui.widgets.showtimes;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

class ShowtimesUtil {

    private final static String FILE = "showtimes.properties";
    private final static String KEY_ZIP_CODE = "zipCode";

    /**
     * If the file is missing or cannot be read, the IOException is ignored and a new Config is
     * returned with zipCode left as Config sets it.
     */
    static Config loadConfig(Context context) {
        Config config = new Config();
        InputStream is = null;
        Properties properties = new Properties();
        try {
            is = context.openFileInput(FILE);
            properties.load(is);
            config.zipCode = properties.getProperty(KEY_ZIP_CODE);
        } catch (IOException e) {
            ;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }

        return config;
    }

    static void saveConfig(Context context, Config config) {
        Properties properties = new Properties();
        // zipCode must be non-null, because Properties rejects null values. Write errors are
        // ignored, and MODE_PRIVATE replaces any earlier file.
        properties.setProperty(KEY_ZIP_CODE, config.zipCode);
        OutputStream os = null;
        try {
            os = context.openFileOutput(FILE, Context.MODE_PRIVATE);
            properties.store(os, null);
        } catch (IOException e) {}
        finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {}
            }
        }
    }

}
