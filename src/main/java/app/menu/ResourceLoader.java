/*
 * Loads images and raw bytes from application resources, returning null instead of throwing when
 * loading fails.
 */
package app.menu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /**
     * Prefixes the name with /x/; on IOException it prints the stack trace and returns null.
     */
    public static Image loadImage(String targetName) {
        try {
            return Image.createImage("/x/" + targetName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole resource under /x/ into a byte array in 100-byte chunks; any exception
     * prints the name and message and gives null.
     */
    public final byte[] readResource(String targetName) {
        try {
            // A missing resource makes the stream constructor throw, which the catch turns into a
            // null return.
            DataInputStream inStream = new DataInputStream(this.getClass().getResourceAsStream("/x/" + targetName));
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[100];
            int readCount = 0;
            while ((readCount = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, readCount);
            }
            inStream.close();
            return outStream.toByteArray();
        } catch (Exception e) {
            System.out.println("Err loading " + targetName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Uses the filename as the full resource path, without the /x/ prefix.
     */
    public static Image loadImageAbsolute(String filename) {
        try {
            return Image.createImage(filename);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
