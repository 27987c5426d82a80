package z.playw.junglympics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.menu.MainCanvas;
import app.menu.ResourceLoader;

/**
 * The MIDlet: reads the switches from the JAD (or manifest), loads the saved language, shows the
 * MainCanvas and runs its loop on a thread; the MIDlet is destroyed when the loop ends.
 */
public final class Mid extends MIDlet implements Runnable
{

    public static Mid instance;
    public static MainCanvas canvas;

    /**
     * Index into languageCodes, -1 until a language has been saved.
     */
    public static int language = -1;
    public static String languageCodes[] = {
        "en", "fr", "de", "it", "es"
    };
    public static String languageNames[] = {
        "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"
    };
    /**
     * The language menu (MainCanvas.menuTable[5]): one row a language, the cursor row is the
     * language index.
     */
    public static short languageMenu[] = {
        0, 1, 2, 3, 4
    };

    public static boolean showLogo = true;
    public static boolean showSlides = false;
    public static int slideCount = 0;
    public static boolean slidesBrowsable = false;
    public static boolean slidesFromMenu = false;
    public static boolean slidesOnExit = false;
    public static boolean linkEnabled = false;
    public static String linkMode = "off";
    public static String infoUrl = "";
    public static boolean keepRunning = false;
    public static boolean cheatsEnabled = false;
    public static boolean soundOn = true;
    public static String version = "1.0.0";

    private static final String SETTINGS_STORE = "settings";

    private boolean started = false;
    private boolean destroyed = false;

    public Mid()
    {
        instance = this;
    }

    protected void startApp()
    {
        instance = this;
        // startApp runs again after a pause. Only the first call builds the canvas and starts the
        // loop thread; later calls just show the canvas again.
        if(!started)
        {
            started = true;
            readProperties();
            loadSettings();
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        } else
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * The game thread: runs the canvas loop and ends the MIDlet when the loop stops.
     */
    public void run()
    {
        try
        {
            canvas.runLoop();
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
        // The MIDlet ends even when the loop threw.
        exit();
    }

    public void exit()
    {
        // The guard makes notifyDestroyed run only once.
        if(destroyed)
            return;
        destroyed = true;
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Maps a key code that is not a digit to the char the menus read: '\0' left soft key, '\1'
     * right soft key, '\2' fire, '\3' left, '\4' right, '\5' up, '\6' down, '\t' clear, '\b' for
     * any other key.
     */
    public static char keyCodeToChar(int keyCode)
    {
        // Only these negative codes have a meaning; every other code gives '\b'.
        switch(keyCode)
        {
        case -6:
            return '\0';

        case -7:
            return '\1';

        case -5:
            return '\2';

        case -3:
            return '\3';

        case -4:
            return '\4';

        case -1:
            return '\5';

        case -2:
            return '\6';

        case -8:
            return '\t';
        }
        return '\b';
    }

    private void readProperties()
    {
        showLogo = getBoolean("Show-Logo", true);
        showSlides = getBoolean("Show-Slides", false);
        slideCount = getInt("Slide-Count", 0);
        slidesBrowsable = getBoolean("Slides-Browsable", false);
        slidesFromMenu = getBoolean("Slides-From-Menu", false);
        slidesOnExit = getBoolean("Slides-On-Exit", false);
        linkEnabled = getBoolean("Link-Enabled", false);
        linkMode = getString("Link-Mode", "off");
        infoUrl = getString("Info-Url", "");
        keepRunning = getBoolean("Keep-Running", false);
        cheatsEnabled = getBoolean("Cheats-Enabled", false);
        soundOn = getBoolean("Sound-On", true);
        version = getString("MIDlet-Version", "1.0.0");
    }

    private String getString(String key, String defaultValue)
    {
        String value = null;
        try
        {
            // Any exception counts as an absent property.
            value = getAppProperty(key);
        }
        catch(Exception exception) { }
        if(value == null)
            return defaultValue;
        // A value that is blank after trimming counts as absent.
        value = value.trim();
        if(value.length() == 0)
            return defaultValue;
        else
            return value;
    }

    private boolean getBoolean(String key, boolean defaultValue)
    {
        String value = getString(key, null);
        if(value == null)
            return defaultValue;
        // The words match in any case. A value not recognised as true or false gives the default.
        if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"))
            return true;
        if(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equals("0"))
            return false;
        else
            return defaultValue;
    }

    private int getInt(String key, int defaultValue)
    {
        String value = getString(key, null);
        if(value == null)
            return defaultValue;
        try
        {
            // A value that is not a number gives the default.
            return Integer.parseInt(value);
        }
        catch(Exception exception)
        {
            return defaultValue;
        }
    }

    /**
     * Slide i (0 to slideCount - 1) from the properties Slide-<i>-Title, -Text, -Url and -Image
     * (an image name under /x/); absent properties leave the field null.
     */
    public static MainCanvas.Slide getSlide(int i)
    {
        MainCanvas.Slide slide = new MainCanvas.Slide();
        // Before the MIDlet exists, every field stays null.
        if(instance == null)
            return slide;
        slide.title = instance.getString(slideKey(i, "Title"), null);
        slide.text = instance.getString(slideKey(i, "Text"), null);
        slide.url = instance.getString(slideKey(i, "Url"), null);
        String imageName = instance.getString(slideKey(i, "Image"), null);
        if(imageName != null)
            slide.image = ResourceLoader.loadImage(imageName);
        return slide;
    }

    private static String slideKey(int i, String field)
    {
        // For example, i 2 and "Title" give "Slide-2-Title".
        return (new StringBuffer()).append("Slide-").append(i).append("-").append(field).toString();
    }

    /**
     * Reads the saved language from the settings record store; language stays -1 if nothing was
     * saved.
     */
    public static void loadSettings()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            // The settings live in record 1, the id that the first addRecord gets in a new store.
            if(store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int saved = in.readByte();
                // A saved value outside -1 to 4 is ignored and leaves the language as it was.
                if(saved >= -1 && saved < languageCodes.length)
                    language = saved;
                in.close();
            }
        }
        catch(Exception exception) { }
        // The store is closed on every path, even after an exception.
        closeStore(store);
    }

    /**
     * Stores the language in one record of the settings record store.
     */
    public static void saveSettings()
    {
        RecordStore store = null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // -1 is stored as one byte and readByte gives it back as -1.
            out.writeByte(language);
            out.close();
            byte record[] = bytes.toByteArray();
            store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            // Record 1 is overwritten in place, so the store never holds more than one record.
            if(store.getNumRecords() > 0)
                store.setRecord(1, record, 0, record.length);
            else
                store.addRecord(record, 0, record.length);
        }
        catch(Exception exception) { }
        closeStore(store);
    }

    private static void closeStore(RecordStore store)
    {
        if(store == null)
            return;
        try
        {
            store.closeRecordStore();
        }
        catch(Exception exception) { }
    }
}
