/*
 * Runs one event of a session: a race, the throw, or the bonus rounds that follow a medal race.
 * The constructor clears the last results, then either builds the race (startRace, opening on the
 * fly-over) or creates the Pendulum and opens on the controls screen. After that, update, draw and
 * handleKey go to the bonus screen when one is set, and otherwise to the race or throw code for
 * the current displayState. displayState and phaseStart always change together, so every in-event
 * time counts from the moment a state was entered, and pause and resume shift phaseStart. A race's
 * result goes from scoreList through finishRace, and a throw's from onStateChange; both end in
 * recordScore.
 */
package app.menu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The events of a game session: the two races (0, 1), the throw (2) and the bonus rounds that a
 * race won in the medals leads to (3 shooting, 4 archery, both Briefing screens). MainCanvas
 * builds one per event, ticks update() every 30 ms and hands it the keys. displayState: 1 fly-over
 * and 2 controls (briefing), 5 get ready, 6 running, 7 result.
 */
public final class DeviceInfo implements PendulumListener {
    public static MainCanvas canvas;
    private static int event;
    private static int mode;
    private static int player;
    public static int displayState;
    /**
     * Clock value when the current displayState was entered; resume moves it forward by the length
     * of the pause.
     */
    public static long phaseStart;
    public static int stage;
    public static boolean inGame;
    public static boolean restartMusic;
    public static long elapsedTime;
    /**
     * Clock value at pause, which resume uses to work out how long the game was stopped.
     */
    private static long pausedAt;

    // Race state: finishing order (actor ids), zone-6 labels queued by Actor.update
    public static Vector scoreList = new Vector();
    public static Vector triggeredIds = new Vector();
    public static String[] labelTable = new String[16];
    public static TextLayout[] fontTable = new TextLayout[16];
    public static int labelCount;
    /**
     * Finish times of the first three racers, in finishing order, filled by finishRace alongside
     * rankNames.
     */
    public static long[] ranking = new long[3];
    public static String[] rankNames = {"", "", ""};
    public static int cameraX, cameraY, cameraMinX, cameraMaxX, viewHeight = 320, worldHeight;

    // Engine images and sheets; a bonus round frees extraAsset and overlayAsset (the events load none)
    public static Image extraAsset;
    public static Image overlayAsset;
    public static AnimationTrack medalSprite;
    public static AnimationTrack athleteSheet;
    public static AnimationTrack hurdleSheet;
    public static AnimationPlayer controlKeyAnimation;

    private static TileMap map;
    private static Actor runner;
    /**
     * Index 0 is the player, and each racer's actorId equals its index here, so an actorId can
     * index racers and finishTimes alike; finishTimes has room for five.
     */
    private static Actor[] racers;
    private static ItemPickup[] items;
    private static AnimationPlayer2 flyOver;
    private static long[] finishTimes = new long[5];
    private static int runSpeed;
    private static long jumpEnd;
    /**
     * 1 to 3 is the medal place and 4 means no medal; outcome is -1 before a result, 0 for a medal
     * and 1 otherwise.
     */
    private static int medal = 4;
    private static int outcome = -1;
    private static String score = "0";
    /**
     * Holds the race's event number while event is switched to the bonus rounds, so advance can
     * restore it.
     */
    private static int raceEvent;

    // Throw state: angle in degrees, power 0-100, shot position in metres
    private Pendulum pendulum;
    /**
     * The aim swings between 10 and 80 degrees by angleStep each tick until the first fire press
     * fixes it.
     */
    private int angle = 10, angleStep = 2, power;
    private boolean angleSet, charging, flying;
    private double shotX, shotY;

    public Briefing currentScreen;

    public DeviceInfo(MainCanvas game) {
        canvas = game;
        inGame = true;
        MainCanvas.inputPhase = 1;
        reset();
        // The throw has no fly-over or countdown, so it opens straight on the controls screen.
        if (event == 2) {
            pendulum = new Pendulum();
            pendulum.addListener(this);
            setDisplayState(2);
        } else {
            startRace();
        }
    }

    public static void init() {
        // The unlock targets: a race time under a minute, a throw past 7 m
        MainCanvas.scores.setTrialData(0, 60000);
        MainCanvas.scores.setTrialData(1, 60000);
        MainCanvas.scores.setTrialData(2, 7);
    }

    public static void setEvent(int e) { event = e; }
    public static void setMode(int m) { mode = m; }
    public static void setPlayer(int p) { player = p; }
    public static int getEvent() { return event; }
    public static int getMode() { return mode; }
    /**
     * One-based, unlike the player index stored in player.
     */
    public static int getPlayerSlot() { return player + 1; }
    public static int getDisplayState() { return displayState; }
    public static int getPlatform() { return 0; }
    public static int getMedal() { return medal; }
    public static int getOutcome() { return outcome; }
    public static String getScore() { return score; }
    public static TileMap currentMap() { return map; }

    private static void setDisplayState(int s) {
        displayState = s;
        // Restarting the phase clock here is what makes raceTime and elapsedTime measure from
        // entry into the new state.
        phaseStart = MainCanvas.clock;
    }

    /** Seconds and hundredths, e.g. 12345 ms gives "12.34". */
    public static String formatTime(long ms) {
        // The remainder keeps only the hundredths, and the padding covers single digits: 5070 ms
        // gives cs 7 and so "5.07".
        long cs = (ms / 10) % 100;
        return (ms / 1000) + (cs < 10 ? ".0" : ".") + cs;
    }

    public static void loadAssets() {
        medalSprite = new AnimationTrack(MainCanvas.loadResource("medal.ajo"), -1, true);
    }

    public static void loadSprites() {
        // Only the races use the athlete and hurdle sheets.
        if (event < 2) {
            athleteSheet = new AnimationTrack(MainCanvas.loadResource("athlete.ajo"), -1, true);
            hurdleSheet = new AnimationTrack(MainCanvas.loadResource("hurdle.ajo"), -1, true);
        }
    }

    public static void unloadAssets() {
        medalSprite = null;
    }

    public static void unloadSprites() {
        athleteSheet = null;
        hurdleSheet = null;
        controlKeyAnimation = null;
        map = null;
    }

    public static void reset() {
        scoreList.removeAllElements();
        triggeredIds.removeAllElements();
        labelCount = 0;
        medal = 4;
        outcome = -1;
        score = "0";
    }

    // ---- races ----

    private static void startRace() {
        map = new TileMap(event);
        cameraMinX = 0;
        // The camera's left edge stops 240 pixels before the map's right end, so the view never
        // runs past the map.
        cameraMaxX = map.pixelWidth - 240;
        worldHeight = map.pixelHeight;
        Vector racerList = new Vector();
        Vector itemList = new Vector();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(MainCanvas.loadResource("level" + event + ".obj")));
            int type;
            // Each record is one type byte followed by the object's data: 1 is the player, 2 an
            // opponent, and any other value an item.
            while ((type = in.read()) != -1) {
                Actor a = type == 1 ? new Actor(1) : type == 2 ? (Actor) new OpponentPlayer(2) : new ItemPickup(3, canvas);
                a.load(in);
                // Items carry their id as a short after their data; racers take their position in
                // the list.
                a.setActorId(type == 3 ? in.readShort() : racerList.size());
                a.setAnimationPlayer(0, new AnimationPlayer(type == 3 ? hurdleSheet : athleteSheet));
                // Set before the opponent is added, so the first opponent after the player gets
                // difficulty 0.
                if (type == 2) ((OpponentPlayer) a).difficulty = racerList.size() - 1;
                if (type == 3) itemList.addElement(a);
                else racerList.addElement(a);
            }
        } catch (Exception e) {
            // A read error only ends the list; the objects read so far still make up the race.
            e.printStackTrace();
        }
        racers = new Actor[racerList.size()];
        racerList.copyInto(racers);
        items = new ItemPickup[itemList.size()];
        itemList.copyInto(items);
        // The first racer record in the level file becomes the player.
        runner = racers[0];
        runner.label = MainCanvas.getPlayerName(player);
        runner.looping = true; // the run animation repeats
        for (int i = 1; i < racers.length; i++) racers[i].label = HighScoreStore.getDefaultName(i % 5);
        runSpeed = 0;
        // The fly-over: one camera track (height 0) from the start to the finish and back
        AnimationData data = new AnimationData();
        // Three keys at frames 0, 30 and 60 move the camera from x 120 to 120 pixels short of the
        // map's end and back, at half the map's height.
        data.length = 60;
        data.tracks = new GridData[1];
        data.sprites = new AnimationPlayer[1];
        data.tracks[0] = new GridData();
        data.tracks[0].cells = new MenuState[3];
        for (int i = 0; i < 3; i++) {
            MenuState key = new MenuState();
            key.frame = i * 30;
            key.x = i == 1 ? map.pixelWidth - 120 : 120;
            key.y = map.pixelHeight / 2;
            data.tracks[0].cells[i] = key;
        }
        flyOver = new AnimationPlayer2(data, 0, canvas);
        setDisplayState(1);
    }

    private long raceTime() { return MainCanvas.clock - phaseStart; }

    private void updateRace() {
        switch (displayState) {
            case 1:
                // When the fly-over has finished, the controls screen follows.
                if (!flyOver.advance(MainCanvas.clock)) setDisplayState(2);
                break;
            case 5:
                // During the countdown only the opponents are updated; the player stands still.
                for (int i = 1; i < racers.length; i++) racers[i].update(raceTime());
                // The actors' clock runs on from the countdown; race times start at 3000
                if (raceTime() >= 3000) displayState = 6;
                break;
            case 6:
                long t = raceTime();
                // Speed fades by 24 a tick. A single tap of 160 moves the runner 1 pixel a tick
                // (toPixel(160) is 0, plus 1) and has faded to 0 after seven ticks.
                if (runSpeed > 0) runSpeed -= 24;
                if (runSpeed < 0) runSpeed = 0;
                // A jump lasts 600 ms from the key press.
                if (runner.jumping && t > jumpEnd) runner.jumping = false;
                for (int i = 0; i < items.length; i++)
                    for (int j = 0; j < racers.length; j++) items[i].checkItem(t, racers[j]);
                if (runner.hurdleHit > 0) {
                    // Running into a hurdle stops the player
                    runSpeed = 0;
                    runner.hurdleHit = 0;
                }
                // At the 1280 cap, the runner moves toPixel(1280) + 1 = 6 pixels a tick, and it
                // stops moving once it reaches the screen width.
                if (runSpeed > 0 && runner.getPixelX() < Screen.screenWidth) runner.shiftX(MathUtil.toPixel(runSpeed) + 1);
                runner.animState = runSpeed > 0 ? 2 : 1;
                runner.frame = runner.animState;
                runner.update(t);
                boolean allIn = true;
                for (int i = 0; i < racers.length; i++) {
                    Actor a = racers[i];
                    Integer id = new Integer(a.actorId);
                    // The contains check records each racer only once. An opponent finishes its
                    // margin short of the line, and the time recorded leaves out the 3000 ms
                    // countdown.
                    if (!scoreList.contains(id) && a.getPixelX() >= Screen.screenWidth - (a instanceof OpponentPlayer ? ((OpponentPlayer) a).margin : 0)) {
                        scoreList.addElement(id);
                        finishTimes[a.actorId] = t - 3000;
                    }
                    // The player was already updated above, so only the opponents are updated
                    // here.
                    if (i > 0) a.update(t);
                    allIn &= scoreList.contains(id);
                }
                cameraX = runner.getPixelX() - 120;
                // The camera keeps the runner 120 pixels from the left of the view, clamped to the
                // map.
                cameraX = cameraX < cameraMinX ? cameraMinX : cameraX > cameraMaxX ? cameraMaxX : cameraX;
                cameraY = (map.pixelHeight - viewHeight) / 2;
                // The race ends only when every racer is in scoreList.
                if (allIn) finishRace();
                break;
        }
    }

    private void finishRace() {
        // Takes the first three finishers, so this step needs at least three racers.
        for (int i = 0; i < 3; i++) {
            int id = ((Integer) scoreList.elementAt(i)).intValue();
            ranking[i] = finishTimes[id];
            rankNames[i] = racers[id].label;
        }
        int place = scoreList.indexOf(new Integer(runner.actorId)) + 1;
        // The player's place counts from 1; places after third give 4, no medal.
        medal = place > 3 ? 4 : place;
        outcome = medal < 4 ? 0 : 1;
        // The score is the player's time in milliseconds, as a string.
        score = String.valueOf(finishTimes[runner.actorId]);
        recordScore(true);
        setDisplayState(7);
    }

    private static void recordScore(boolean isTime) {
        MainCanvas.scores.insertRecordEntry(event, player, MainCanvas.getPlayerName(player), score, isTime);
        MainCanvas.scores.compareAndStore(event, player, score, isTime);
    }

    private void drawRace(Graphics g) {
        if (displayState == 1) {
            // During the fly-over the camera is kept from going above the map.
            cameraY = cameraY < 0 ? 0 : cameraY;
        }
        map.drawLayers(g, cameraX, cameraY);
        // Before the countdown the actors are drawn at time 0.
        long t = displayState >= 5 ? raceTime() : 0;
        for (int i = 0; i < items.length; i++) items[i].draw(g, t, cameraX, cameraY);
        for (int i = 0; i < racers.length; i++) racers[i].draw(g, t, cameraX, cameraY);
        // Shows at most the two newest labels, the newest at y 60 and the one before it 20 pixels
        // lower.
        for (int i = Math.max(0, labelCount - 2); i < labelCount; i++) {
            fontTable[i].drawString(g, labelTable[i], 120, 60 + (labelCount - 1 - i) * 20, 17);
        }
        MainCanvas.font.drawString(g, formatTime(displayState == 6 ? t - 3000 : displayState == 7 ? finishTimes[runner.actorId] : 0), 120, 30, 17);
        // Counts 3, 2, 1 down through the 3000 ms countdown: t 0 to 999 shows 3, and 2000 to 2999
        // shows 1.
        if (displayState == 5) MainCanvas.activeFont.drawString(g, String.valueOf(3 - t / 1000), 120, 160, 3);
        if (displayState == 7) {
            for (int i = 0; i < scoreList.size() && i < 5; i++) {
                int id = ((Integer) scoreList.elementAt(i)).intValue();
                MainCanvas.font.drawString(g, (i + 1) + ". " + racers[id].label + "  " + formatTime(finishTimes[id]), 30, 120 + i * 22, 20);
            }
        }
    }

    // ---- the throw ----

    public void onUpdate(double x, double y) {
        shotX = x;
        shotY = y;
    }

    public void onStateChange(double[] state) {
        flying = false;
        // Rounds the distance to centimetres: 7.456 m gives 746 and so "7.46".
        long cm = (long) (state[0] * 100 + 0.5);
        score = (cm / 100) + (cm % 100 < 10 ? ".0" : ".") + (cm % 100);
        // Only a throw of 7.5 m or more wins a medal, and that medal is always place 1.
        medal = Double.parseDouble(score) >= 7.5 ? 1 : 4;
        outcome = medal < 4 ? 0 : 1;
        recordScore(false);
        setDisplayState(7);
    }

    private void updateThrow() {
        // The throw runs in order: the angle swings, the first fire fixes it, the second starts
        // charging, and releasing fire launches. Charging adds 2 power a tick up to 100.
        if (displayState != 6) return;
        if (flying) {
            pendulum.step();
        } else if (!angleSet) {
            angle += angleStep;
            // The direction flips at the ends, so the angle keeps swinging between 10 and 80
            // degrees.
            if (angle >= 80 || angle <= 10) angleStep = -angleStep;
        } else if (charging && power < 100) {
            power += 2;
        }
    }

    private void launch() {
        charging = false;
        // Power 0-100 gives 4 to 10.5 m/s
        pendulum.setInitialSpeed(4.0 + 6.5 * power / 100);
        pendulum.setLaunchAngle(Math.toRadians(angle));
        pendulum.launch();
        flying = true;
    }

    private void drawThrow(Graphics g) {
        g.setColor(0x6fa0d8);
        // The throw scene is 240 by 320. The ground starts at y 260, 18 pixels make a metre, and
        // the throw starts from x 20.
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x4f8a3c);
        g.fillRect(0, 260, 240, 60);
        g.setColor(0xffffff);
        // Tick marks every 2 m from 0 to 12 m.
        for (int m = 0; m <= 12; m += 2) {
            g.drawLine(20 + m * 18, 260, 20 + m * 18, 266);
        }
        int sx = 20 + (int) (shotX * 18), sy = 260 - (int) (shotY * 18);
        g.setColor(0x202020);
        // The shot is drawn 8 pixels wide, resting on its point.
        g.fillArc(sx - 4, sy - 8, 8, 8, 0, 360);
        if (displayState == 6 && !flying) {
            g.setColor(0xffff00);
            g.drawLine(20, 256, 20 + (int) (40 * Math.cos(Math.toRadians(angle))), 256 - (int) (40 * Math.sin(Math.toRadians(angle))));
            // Two pixels for each unit of power, so full power fills the 200-pixel frame.
            g.fillRect(20, 290, power * 2, 8);
            g.drawRect(20, 290, 200, 8);
        }
        MainCanvas.font.drawString(g, score + " M", 120, 30, 17);
    }

    // ---- common ----

    public void update() {
        elapsedTime = MainCanvas.clock - phaseStart;
        // While a bonus round runs, it replaces the event's own update.
        if (currentScreen != null) {
            currentScreen.updateState();
        } else if (event == 2) {
            updateThrow();
        } else {
            updateRace();
        }
    }

    public void draw(Graphics g) {
        if (currentScreen != null) {
            currentScreen.paint(g);
            return;
        }
        if (event == 2) drawThrow(g);
        else drawRace(g);
        if (displayState == 2) {
            // The controls screen for event e shows text entry 19 + e.
            MainCanvas.activeFont.drawString(g, MainCanvas.langText[19 + event], 120, 120, 3);
            MainCanvas.font.drawString(g, MainCanvas.langText[57], 120, 200, 3);
        }
    }

    public void handleKey(char c) {
        if (currentScreen != null) {
            currentScreen.handleKey(c);
            return;
        }
        // Fire is the fire key ('\2') or digit 5.
        boolean fire = c == 2 || c == '5';
        if (c == 1 && displayState == 6) {
            pause();
        } else if (displayState == 1 && fire) {
            setDisplayState(2);
        } else if (displayState == 2 && fire) {
            // Races go to the countdown; the throw goes straight to play.
            setDisplayState(event == 2 ? 6 : 5);
        } else if (displayState == 7 && (fire || c == 0)) {
            // A race won with a medal leads into the bonus rounds, starting with shooting (event
            // 3).
            if (event < 2 && medal < 4) {
                raceEvent = event;
                event = 3;
                outcome = -1; // the round has none yet: resumeMusic then reads the round's state
                currentScreen = new Selector((short) mode, (short) getPlayerSlot());
            } else {
                endEvent();
            }
        } else if (displayState == 6 && event < 2) {
            // Tapping fire, 4, 6, left or right speeds the runner; up or 2 jumps, but not in the
            // middle of a jump.
            if (fire || c == '4' || c == '6' || c == 3 || c == 4) {
                // Each tap speeds the runner up; the speed fades between taps
                runSpeed = Math.min(runSpeed + 160, 1280);
            } else if ((c == 5 || c == '2') && !runner.jumping) {
                runner.jumping = true;
                jumpEnd = raceTime() + 600;
            }
        } else if (displayState == 6 && !flying && fire) {
            if (!angleSet) angleSet = true;
            else charging = true;
        }
    }

    public static void handleKeyRelease(char c) {
        DeviceInfo e = MainCanvas.engine;
        // The throw launches when fire is released during charging, so the power is whatever had
        // built up by then.
        if (e != null && event == 2 && e.charging && (c == 2 || c == '5')) e.launch();
    }

    /** From a bonus round: a qualified shooting round goes on to archery, anything else ends. */
    public void advance() {
        stage++;
        // A shooting round with a result other than -1 moves on to archery (event 4).
        if (currentScreen instanceof Selector && currentScreen.result != -1) {
            event = 4;
            currentScreen = new ArcheryGame((short) mode, (short) getPlayerSlot());
        } else {
            currentScreen = null;
            event = raceEvent;
            endEvent();
        }
    }

    private void endEvent() {
        MainCanvas.inputPhase = 0;
        MainCanvas.state = 1;
        canvas.setMenu((byte) 12, (byte) 1);
    }

    public static void pause() {
        MainCanvas.inputPhase = 2;
        MainCanvas.state = 1;
        pausedAt = MainCanvas.clock;
        canvas.setMenu((byte) 11, (byte) 1);
    }

    public static void resume() {
        MainCanvas.inputPhase = 1;
        MainCanvas.state = 2;
        // Skips the paused time: paused at 10000 and resumed at 14000 moves phaseStart forward
        // 4000, so the event time carries on where it stopped.
        phaseStart += MainCanvas.clock - pausedAt;
        restartMusic = true;
    }

    /** Abandons the event, back to the event select menu. */
    public void quit() {
        MainCanvas.inputPhase = 0;
        canvas.leaveGame();
        // Opens the menu numbered 9 plus the mode.
        canvas.setMenu((byte) (9 + mode), (byte) 1);
    }
}
