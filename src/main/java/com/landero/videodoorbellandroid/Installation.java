/*
 * Provides an id for each installation: a random UUID written once to the file INSTALLATION in the
 * app's files directory and then cached in a static field. It also builds a readable default
 * device name from the manufacturer and model.
 */
package com.landero.videodoorbellandroid;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
    /**
     * Process-wide cache, so the file is read at most once per process.
     */
    private static String sID = null;
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Load or generate device id
     */
    public synchronized static String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                // Any I/O failure comes back as an unchecked exception, so callers have no checked
                // exception to handle.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    /**
     * Generate default device name
     */
    public static String defaultDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The manufacturer is not repeated when the model already starts with it. "Abc" with "Abc
        // 10" gives "Abc 10", and "Abc" with "Z5" gives "Abc Z5".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile file = new RandomAccessFile(installation, "r");
        // Reads the whole file, which holds only the 36-character UUID text.
        byte[] bytes = new byte[(int) file.length()];

        file.readFully(bytes);
        file.close();

        // Decodes with the default charset, the same one getBytes used when the id was written.
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
