package app.menu;

import org.microemu.app.Headless;

import z.playw.junglympics.Mid;

/**
 * Boots the real MIDlet once per JVM in MicroEmulator's headless host (memory RMS, the shipped
 * JAD) and drives it through MainCanvas.keyPressed as the device's keys would.
 */
public final class Game {
    /**
     * Key codes as the canvas receives them; digits are passed as their chars.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    private static boolean booted;

    /** Starts the game and waits for the first menu (language, or options on a later start). */
    public static synchronized MainCanvas boot() throws Exception {
        // Only the first call starts the host; later calls return the running canvas.
        if (!booted) {
            booted = true;
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "game.jad",
                        "--resizableDevice", "240", "320", "z.playw.junglympics.Mid"});
                }
            });
            // A daemon thread, so the JVM can exit while the emulator host keeps running.
            host.setDaemon(true);
            host.start();
            // The menu also has to finish loading before any key is sent.
            waitFor("the first menu", new Check() { public boolean ok() { return Mid.canvas != null && MainCanvas.state == 1 && !MainCanvas.loading; } });
        }
        return Mid.canvas;
    }

    public interface Check { boolean ok(); }

    public static void waitFor(String what, Check check) throws InterruptedException {
        // Fails after 20 s and polls every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, then lets the game loop read it. */
    public static void press(int key) throws InterruptedException {
        Mid.canvas.keyPressed(key);
        Mid.canvas.keyReleased(key);
        // Gives the game loop time to read both events before the next key.
        Thread.sleep(120);
    }

    /** From a fresh start: English, sound on, the title, then the main menu. */
    public static void toMainMenu() throws Exception {
        boot();
        waitMenu(5);
        press(FIRE);
        waitMenu(4);
        press(FIRE);
        waitFor("title", new Check() { public boolean ok() { return MainCanvas.state == 3; } });
        press(FIRE);
        waitMenu(0);
    }

    /** From the main menu: PLAY, GAME MODE, the training events, then the event picked by RIGHT presses. */
    public static void startTrainingEvent(int event) throws Exception {
        press(FIRE);
        waitMenu(1);
        press(DOWN);
        press(FIRE);
        trainEvent(event);
    }

    /** From the game mode menu: training, then the event picked by RIGHT presses. */
    public static void trainEvent(int event) throws Exception {
        waitMenu(8);
        press(FIRE);
        waitMenu(9);
        for (int i = 0; i < event; i++) press(RIGHT);
        startSelected();
    }

    /** Confirms the selected event and waits for its new engine (the last one stays until then). */
    public static void startSelected() throws InterruptedException {
        // Keeps the previous engine so the wait ends only on a new one.
        final DeviceInfo last = MainCanvas.engine;
        press(FIRE);
        waitFor("the event", new Check() { public boolean ok() { return MainCanvas.state == 2 && MainCanvas.engine != null && MainCanvas.engine != last; } });
    }

    public static void waitDialog() throws InterruptedException {
        waitFor("a dialog", new Check() { public boolean ok() { return MainCanvas.activeDialog != null; } });
    }

    /** Hides and shows the canvas (a call, another application): the event pauses into menu 11. */
    public static void hideAndShow() throws InterruptedException {
        Mid.canvas.hideNotify();
        Mid.canvas.showNotify();
        waitMenu(11);
    }

    /** From the pause menu: quit, and yes to its question. */
    public static void quitFromPause() throws InterruptedException {
        press(DOWN);
        // FIRE stays down until the dialog is up, and is released only afterwards.
        Mid.canvas.keyPressed(FIRE);
        waitDialog();
        Mid.canvas.keyReleased(FIRE);
        press(SOFT_LEFT);
    }

    public static void waitMenu(final int menu) throws InterruptedException {
        waitFor("menu " + menu, new Check() { public boolean ok() { return MainCanvas.state == 1 && MainCanvas.menuState == menu && MainCanvas.activeDialog == null; } });
        // and for the loop's next tick: the keys of the tick that opened the menu are read to the end by the screen that was left
        final long tick = MainCanvas.clock;
        waitFor("the next tick", new Check() { public boolean ok() { return MainCanvas.clock != tick; } });
    }

    /** Skips the fly-over and the controls text, then waits out the countdown. */
    public static void toStart() throws Exception {
        press(FIRE);
        org.junit.Assert.assertEquals(2, DeviceInfo.getDisplayState());
        press(FIRE);
        org.junit.Assert.assertEquals(5, DeviceInfo.getDisplayState());
        waitFor("the start", new Check() { public boolean ok() { return DeviceInfo.getDisplayState() == 6; } });
    }

    /** Runs a race from its fly-over by tapping fire until the first racer is in, then waits for the rest: a tap read after the finish would leave the result. */
    public static void runRace() throws Exception {
        toStart();
        // Taps only while racing, and stops as soon as the first racer is in.
        while (DeviceInfo.getDisplayState() == 6 && DeviceInfo.scoreList.isEmpty()) {
            Mid.canvas.keyPressed(FIRE);
            Mid.canvas.keyReleased(FIRE);
            Thread.sleep(40);
        }
        // Waits, without tapping, for the race to leave display state 6.
        waitFor("everyone in", new Check() { public boolean ok() { return DeviceInfo.getDisplayState() != 6; } });
    }
}
