/*
 * A full-screen MIDP canvas that runs the whole app: runLoop advances a fixed 30 ms step, update
 * and processInput dispatch on the static state field, and paint mirrors the same switch to draw
 * the intro, menus, title, slides or game. Menus are table-driven: each menuTable row lists action
 * ids that executeAction maps to handlers, and setMenu, pushHistory and restoreHistory keep a
 * small back stack. Assets load in stages. Each stage sets loading and loadTotal, then calls
 * refresh to paint a progress bar synchronously while it works. Most state is static and shared
 * with DeviceInfo, Dialog and other screens, which read it directly.
 */
package app.menu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

import z.playw.junglympics.Mid;

/**
 * Most fields are static, so menu, asset, timing and key-queue state is shared across the class
 * and read directly by other classes; instance fields mainly track load and pause status.
 */
public final class MainCanvas extends Canvas
{

    /**
     * One page of the slide show: drawSlide shows the title and text in upper case, draws image
     * centred when it is non-null, and handleKey passes url to openUrl on select.
     */
    public static class Slide
    {
        public String title = null;
        public String text = null;
        public String url = null;
        public Image image = null;
    }

    static
    {
        new Random(System.currentTimeMillis());
    }

    /**
     * Created in loadMenuAssets (or confirmResetRecords if still null); holds player names,
     * per-event unlock flags, the saved player type and record tables.
     */
    public static HighScoreStore scores;
    /**
     * While non-null, paintScreen paints only this dialog, and drawBackground switches to the
     * splash-plus-panel look.
     */
    public static Dialog activeDialog = null;
    /**
     * Top-level screen selector read by update, processInput and paintScreen: 0 intro, 1 menus, 2
     * gameplay, 3 title, 5 slides, 15 text prompt; stopAll sets -1, which matches no branch, so
     * nothing updates or draws.
     */
    public static byte state = 0;
    /**
     * Index into menuTable and, for most menus, into langText for the heading drawn by drawMenu.
     */
    public static byte menuState = 0;
    /**
     * Created on the first initGameModeLayout call and only retargeted with setText after that.
     */
    private TextBox listBox;
    /**
     * Game-mode page, kept to 0 or 1 by handleGameModeKey; picks langText[71 + subIndex] for the
     * description and menu 9 + subIndex when action 34 runs.
     */
    public static int subIndex = 0;
    public static int savedIndex = 0;
    /**
     * Created by initScoreLayout; once it exists, keyPressed forwards every raw key code to it as
     * well as to keypad.
     */
    private ScrollList recordTable = null;
    /**
     * The panel geometry fields below are recomputed by initGameModeLayout or initScoreLayout and
     * read by the matching draw method.
     */
    public static int panelTop;
    private int panelHeight;
    private int listX;
    private int listTop;
    private int panelWidth;
    private int listHeight;
    private int listEnd;
    private int listBoxHeight;
    public static Image popupBoard;
    public static Image popupShadow;
    private int itemsTop;
    /**
     * Holds a vertical position (itemsTop plus half the padding), from which the list top is
     * derived; it is not a horizontal centre.
     */
    public static int centerX;
    public static int gapWidth;
    public static AnimationTrack recordsSheet;
    public static int recordPage = 0;
    public static int recordSelection = 0;
    public static int recordOffset;
    /**
     * Gameplay object created by enterState after the game assets are loaded; drawGame skips it
     * while null.
     */
    public static DeviceInfo engine;
    /**
     * Selected character, restored from scores.getGameCount in initNames and saved back in
     * confirmExitGame; openPlayerSelect resets values outside 0..6 to 0.
     */
    public static int playerType;
    /**
     * Set by action 12 so that the next history-pushing setMenu rebuilds the stack with the main
     * menu as its only entry.
     */
    public static boolean resetPending = false;
    public static boolean assetsLoaded = false;
    /**
     * Five player name slots; setPlayerName fills them and writes each one through to scores.
     */
    public static String slotNames[] = new String[5];
    /**
     * Compared with 1 in showNotify and hideNotify to pause the game, and with 2 in update to skip
     * game music.
     */
    public static byte inputPhase = 0;
    private int fadeSteps[] = new int[2];
    /**
     * ARGB buffer of logoWidth * logoHeight pixels blended over the logo during intro steps 1 and
     * 5; allocated in allocBuffer.
     */
    public static int fadeOverlay[];
    public static Image logoImage;
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static int logoWidth = 126;
    /**
     * Value of clock when the current intro step started; updateIntro measures every step duration
     * from it.
     */
    public static long stateStartTime;
    public static int introStep = 0;
    /**
     * Opaque black; the fades keep only its low 24 bits and put their own alpha in the top byte.
     */
    public static int fadeColor = -16777216;
    public static Image splashImage;
    public static Image splashBackground;
    public static Image titleImage;
    public static Image titleFrame;
    public static AnimationTrack softkeySheet;
    public static String langText[];
    /**
     * Shared key queue: keyPressed and keyReleased feed it, and each state's input handler drains
     * it with readChar and eventType.
     */
    public static MultiTapInput keypad = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static AnimationTrack arrowSheet;
    /**
     * Help-text icons, frames 0-7 for the "~1".."~8" marks.
     */
    public static AnimationTrack digitSprites;
    public static String menuMusicFile = "music_menu.mid";
    public static int menuMusicId;
    public static boolean musicLoaded = false;
    public static String ingameMusicFile = "music_ingame.mid";
    public static String winMusicFile = "music_win.mid";
    public static String loseMusicFile = "music_lose.mid";
    public static String shootMusicFile = "music_shoot.mid";
    public static String shortMusicFile = "music_short1.mid";
    public static String correctKeyMusicFile = "music_correctkey.mid";
    public static String incorrectKeyMusicFile = "music_incorrectkey.mid";
    public static int ingameMusicId;
    public static int winMusicId;
    public static int loseMusicId;
    public static int shortMusicId;
    /**
     * True once the game tracks have been looked up by loadGameAssets; unloadMenu and
     * unloadGameAssets clear it so the next load resolves them again.
     */
    public static boolean musicReady = false;
    public boolean gameLoaded = false;
    /**
     * Bit set from setMenu: 1 shows the left softkey, 0x10 shows langText[73] text instead when
     * bit 1 is clear, 2 or 4 shows right softkey frame 2, and 8 shows frame 3; setMenu also treats
     * bit 4 as a request to push history.
     */
    public static byte menuFlags = 0;
    /**
     * One row per menuState. Each entry is both an action id for executeAction and the langText
     * index of its label, since drawMenu draws langText[currentMenu[l]]. The single -1 in row 2
     * makes executeAction return at once. Row 5 comes from Mid.languageMenu and is labelled from
     * Mid.languageNames instead.
     */
    public static short menuTable[][] = {
        {1, 2, 3, 29, 6, 27, 28}, {7, 8}, {-1}, {4, 5, 35}, {32, 33}, Mid.languageMenu, {36, 38}, {30},
        {34}, {9}, {10}, {44, 43, 4, 45}, {12}, {32, 33}
    };
    /**
     * Row of menuTable for menuState; setMenu and restoreHistory keep the two in step.
     */
    public static short currentMenu[];
    public static int menuScroll = 0;
    public static int lastVisible = 0;
    public static int cursorIndex = 0;
    /**
     * Carousel position for menus 7, 9 and 10; it wraps at 0..4 for menu 7 and 0..2 for the event
     * menus.
     */
    public static int frameIndex = 0;
    /**
     * Back stack of up to four entries, where historyDepth -1 means empty; historyScroll packs
     * menuScroll in the high nibble and cursorIndex in the low nibble, so a cursor above 15 or a
     * scroll above 7 does not round-trip.
     */
    public byte historyState[] = new byte[4];
    public byte historyFlags[] = new byte[4];
    public byte historyScroll[] = new byte[4];
    public int historyDepth = -1;
    /**
     * Recomputed by layoutMenu: 70 on the main menu, otherwise the larger of 20 and glyphHeight +
     * 2.
     */
    public static int margin = 10;
    public static int visibleRows;
    public static int listAreaTop = 4 + margin;
    public static int listAreaHeight = 320 - listAreaTop - 65 + 30;
    public static int firstRowY;
    public static int rowGap = 20;
    /**
     * Set in loadMenuAssets to the arrow frame height plus 3, and used by layoutMenu to leave room
     * for the scroll arrows.
     */
    public static int rowOffset;
    /**
     * drawLoading fills loadProgress * 230 / loadTotal pixels of the bar, so 6 of 12 steps gives
     * 115 px; every loader sets loadTotal before its first refresh, and most end by setting
     * loadProgress to loadTotal so the bar ends full.
     */
    public static int loadProgress = 0;
    public static int loadTotal = 0;
    public static boolean loading = false;
    public static TextLayout font;
    public static TextLayout activeFont;
    public boolean titleLoaded = false;
    public static AnimationTrack frameSprite;
    public static AnimationTrack eventSprite;
    public boolean showingDialog = false;
    public boolean paused = false;
    public boolean resumePending = false;
    public boolean loadingGame = false;
    /**
     * Set when the canvas is hidden or shown in state 1; runLoop then waits 200 ms, restarts the
     * menu music and clears it.
     */
    public boolean resumeFlag;
    public static Slide slides[] = null;
    public static int slideIndex = 0;
    /**
     * Cleared at the start of drawIntro and set at its end, so updateIntro only advances once a
     * frame of the current step has been drawn.
     */
    public boolean drawReady = false;
    public static boolean allowMove = true;
    public static boolean selectionLocked = false;
    public static boolean directionHeld = false;
    /**
     * Frame counter for the name-edit cursor in drawMenu: it counts up to 30 while the cursor
     * shows and back down to 0 while it is hidden.
     */
    public static long blinkCounter = 0L;
    public static boolean blinkOn = true;
    public static final int bandColors[] = {
        0x5f5975, 0x6c6783, 0x746f8b, 0x7d7898
    };
    /**
     * Simulated milliseconds: update adds 30 per step, so intro timing and sprite animation follow
     * game steps, not wall time.
     */
    public static long clock = 0L;
    public static long introEnd = 0L;
    public static boolean inputLocked = false;
    public int cheatIndex = 0;
    public static boolean cheatUnlocked = false;
    public char cheatCode[] = {
        '9', '7', '1', '0', '3'
    };
    /**
     * runLoop runs while this is true; paintScreen paints plain black whenever it is false.
     */
    public static boolean running = false;
    public static boolean rendered = false;
    /**
     * Wall time of the last one-shot play in playMusic, used for its minimum-interval gate;
     * resetting it to 0 lets the next one-shot play through.
     */
    public static long lastNotifyTime = 0L;
    public static long elapsedTotal = 0L;
    public static long lastFrameTime;
    public static int accumulator;
    /**
     * While true, paintScreen draws the text-entry box and drawMenu leaves out the softkeys.
     */
    public static boolean overlayShown = false;
    public static int pressCount = 0;
    public static int rowBase = 7;
    public static int menuWidth = 166;
    public static int rowHeight = 18;
    /**
     * Podium names for ranks 1 to 3 on the medal screen; an empty entry is filled with a default
     * name the first time it is needed.
     */
    public static String playerNames[] = {
        "", "", ""
    };
    public String resultText;
    public int medalIndex;
    private static final String medalNames[] = {
        "EXCELLENT", "GREAT", "FAIR", "KEEP TRYING"
    };
    /**
     * Row per score event (getEvent() - 2) and column per medal (gold, silver, bronze), as strings
     * parsed with Double.parseDouble; for event 2 a score of 8.7 misses 9.5 but meets 8.5, so
     * resultLabel gives GREAT and medal 2.
     */
    private static String scoreThresholds[][] = {
        {"9.5", "8.5", "7.5"}, {"14", "13", "12"}, {"100", "90", "80"}, {"100", "90", "80"}
    };
    public double scoreValue;
    public double scoreThreshold;

    private void drawGame(Graphics g)
    {
        if(engine != null)
            engine.draw(g);
        drawSoftkeys(g);
    }

    /**
     * The left softkey (frame 0 at x 0) appears in display states 1 to 3 and in state 7. The
     * exception is event 0 or 1 with menuState 10, where it waits for DeviceInfo.stage above 2.
     * Frame 1 at x 222 is drawn in every display state but 7.
     */
    private static void drawSoftkeys(Graphics g)
    {
        if(DeviceInfo.getDisplayState() == 7)
        {
            if(DeviceInfo.getEvent() == 0 || DeviceInfo.getEvent() == 1)
            {
                if(menuState == 10)
                {
                    if(DeviceInfo.stage > 2)
                        softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, false);
                } else
                {
                    softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, false);
                }
            } else
            {
                softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, false);
            }
        } else
        if(DeviceInfo.getDisplayState() == 2 || DeviceInfo.getDisplayState() == 1 || DeviceInfo.getDisplayState() == 3)
            softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, false);
        if(DeviceInfo.getDisplayState() != 7)
            softkeySheet.drawAnimated(g, 1, clock, 222, 302, 0, false);
    }

    /**
     * Shows langText[57] only in the second half of each second since DeviceInfo.phaseStart, so it
     * blinks at 1 Hz, three glyph heights above the bottom.
     */
    private static void drawBlinkHint(Graphics g)
    {
        if((clock - DeviceInfo.phaseStart) % 1000L > 500L)
            font.drawWrapped(g, langText[57], 0, 320 - font.glyphHeight * 3 + 5, 240, font.glyphHeight + font.lineGap, 3);
        LayerManager layermanager = new LayerManager();
    }

    /**
     * Switches to full-screen mode and starts at the intro (state 0); the intro itself loads its
     * assets on the first update.
     */
    public MainCanvas()
    {
        String medalMessages[] = {
            "YOU HAVE WON GOLD MEDAL", "YOU HAVE WON SILVER MEDAL", "YOU HAVE WON BRONZE MEDAL"
        };
        resultText = "";
        medalIndex = -1;
        setFullScreen(true);
        state = 0;
        menuState = 0;
    }

    private void setFullScreen(boolean fullScreen)
    {
        super.setFullScreenMode(fullScreen);
    }

    /**
     * A stored name of "0" or empty makes setPlayerName use the default langText[14 + slot], which
     * enterMenu has already loaded. The player type saved by confirmExitGame is then restored.
     * scores must exist first, which loadMenuAssets ensures.
     */
    private static void initNames()
    {
        for(int i = 0; i < 5; i++)
        {
            // getPlayerName is called before the null test, so a null name would throw here and in
            // the equals call below before the null check is reached.
            System.out.println((new StringBuffer()).append("Names = i = ").append(i).append("  - ").append(scores.getPlayerName(i)).toString());
            String name;
            boolean useDefault;
            if(scores.getPlayerName(i).equals("0") || scores.getPlayerName(i) == null || scores.getPlayerName(i) == "")
            {
                name = "";
                useDefault = true;
            } else
            {
                name = scores.getPlayerName(i);
                useDefault = false;
            }
            setPlayerName(name, i, useDefault);
        }

        playerType = scores.getGameCount();
        new Screen();
    }

    /**
     * Only while loading: paints synchronously with serviceRepaints so the progress bar updates
     * while the calling thread is still busy loading, then counts one step; the count rises after
     * painting, so each frame shows the previous step.
     */
    public final void refresh()
    {
        if(loading)
        {
            repaint();
            serviceRepaints();
            loadProgress++;
        }
    }

    /**
     * Three-step loader for the intro. The logo is only loaded when Mid.showLogo is set, yet its
     * size is read right after, so logoImage must already be non-null otherwise. The logo is
     * centred on 240x320, for example width 126 gives logoX 57.
     */
    private void loadSplash()
    {
        loading = true;
        loadTotal = 3;
        loadProgress = 0;
        refresh();
        refresh();
        if(Mid.showLogo)
        {
            ResourceLoader.getInstance();
            logoImage = ResourceLoader.loadImage("zed.png");
        }
        logoWidth = logoImage.getWidth();
        logoHeight = logoImage.getHeight();
        logoX = 120 - (logoWidth >> 1);
        logoY = 160 - (logoHeight >> 1);
        refresh();
        loading = false;
    }

    /**
     * Loads the title-screen splash and, if no language text is loaded yet, the English text file;
     * clears queued keys first so a key that opened this screen is not handled again.
     */
    private void loadTitleAssets()
    {
        keypad.clearEvents();
        loading = true;
        loadTotal = 3;
        loadProgress = 0;
        refresh();
        ResourceLoader.getInstance();
        splashImage = ResourceLoader.loadImage("splash.png");
        refresh();
        if(langText == null)
            langText = loadLines("langen.dat");
        refresh();
        loading = false;
    }

    private static void clearImages()
    {
        logoImage = null;
        splashImage = null;
    }

    /**
     * Twelve-step loader for everything the menus share: big font, popup board and shadow, menu
     * music, splash background, softkey, arrow and UI sprites, then the score store and
     * DeviceInfo.init. Each call rebuilds all of these objects.
     */
    private void loadMenuAssets()
    {
        loading = true;
        loadTotal = 12;
        loadProgress = 0;
        refresh();
        String smallFontFile = "JO_smallfont240.ajo";
        String bigFontFile = "JO_bigfont240.ajo";
        String superBigFontFile = "JO_Sbigfont240.ajo";
        String arrowFile = "Arrow.ajo";
        String musicFile = menuMusicFile;
        String softkeysFile = "softkeys.ajo";
        String menuUiFile = "UI_menu.ajo";
        ResourceLoader.getInstance();
        refresh();
        refresh();
        font = new TextLayout(loadResource(bigFontFile), -1);
        ResourceLoader.getInstance();
        refresh();
        activeFont = font;
        refresh();
        ResourceLoader.getInstance();
        popupBoard = ResourceLoader.loadImage("popupboard.png");
        ResourceLoader.getInstance();
        popupShadow = ResourceLoader.loadImage("popupboard_shadow.png");
        refresh();
        getSound();
        menuMusicId = SoundManager.findTrack(menuMusicFile);
        musicLoaded = true;
        refresh();
        ResourceLoader.getInstance();
        splashBackground = ResourceLoader.loadImage("splash_bg.png");
        refresh();
        softkeySheet = new AnimationTrack(loadResource(softkeysFile), -1, true);
        arrowSheet = new AnimationTrack(loadResource(arrowFile), -1, true);
        digitSprites = new AnimationTrack(loadResource(menuUiFile), -1, true);
        ResourceLoader.getInstance();
        refresh();
        // Depends on arrowSheet, created just above; layoutMenu reads rowOffset for every menu.
        rowOffset = arrowSheet.getFrameHeight(0) + 3;
        // Must exist before enterMenu calls initNames, which reads and writes player names through
        // it.
        scores = new HighScoreStore();
        DeviceInfo.init();
        // Jumps to a full bar for the final paint regardless of how many refresh steps ran.
        loadProgress = loadTotal;
        refresh();
        loading = false;
        try
        {
            Thread.sleep(50L);
        }
        catch(Exception exception) { }
    }

    /**
     * Reloads the splash background on demand; enterState and update in state 2 drop it, so the
     * drawing methods that call this get it back the next time they run.
     */
    private static void loadBackground()
    {
        if(splashBackground == null)
        {
            ResourceLoader.getInstance();
            splashBackground = ResourceLoader.loadImage("splash_bg.png");
        }
    }

    public static SoundManager getSound()
    {
        return SoundManager.getInstance();
    }

    /**
     * Idempotent while titleLoaded is true; unloadMenu clears that flag so leaveGame reloads.
     * Loads the title frame, the menu music if needed, the records sheet and the selection frames,
     * and zeroes lastNotifyTime so the next one-shot sound is not held back by the interval gate.
     */
    public final void loadMainMenu()
    {
        keypad.clearEvents();
        if(titleLoaded)
        {
            return;
        } else
        {
            loading = true;
            loadTotal = 8;
            loadProgress = 0;
            refresh();
            String musicFile = menuMusicFile;
            String backgroundFile = "splash_bg.png";
            String titleFile = "title.png";
            ResourceLoader.getInstance();
            refresh();
            ResourceLoader.getInstance();
            titleFrame = ResourceLoader.loadImage("title_frame.png");
            if(!musicLoaded)
            {
                getSound();
                menuMusicId = SoundManager.findTrack(menuMusicFile);
                musicLoaded = true;
            }
            lastNotifyTime = 0L;
            String recordsFile = "menu_records.ajo";
            ResourceLoader.getInstance();
            refresh();
            recordsSheet = new AnimationTrack(loadResource(recordsFile), -1, true);
            ResourceLoader.getInstance();
            refresh();
            loadSelectionFrames();
            refresh();
            loadProgress = loadTotal;
            refresh();
            titleLoaded = true;
            loading = false;
            return;
        }
    }

    /**
     * Builds the name from the language, for example Mid.language 2 gives title_de.png.
     */
    private static void loadTitleImage()
    {
        if(titleImage != null)
            titleImage = null;
        ResourceLoader.getInstance();
        titleImage = ResourceLoader.loadImage((new StringBuffer()).append("title_").append(languageSuffix()).append(".png").toString());
    }

    /**
     * Any language value not listed, including 0 and the -1 used before a choice, falls back to
     * en.
     */
    private static String languageSuffix()
    {
        if(Mid.language == 2)
            return "de";
        if(Mid.language == 4)
            return "es";
        if(Mid.language == 1)
            return "fr";
        if(Mid.language == 3)
            return "it";
        else
            return "en";
    }

    /**
     * Drops the menu sprites and title frame before gameplay. When the title was loaded it stops
     * sound and clears both music flags so the next loaders look tracks up again.
     */
    private void unloadMenu()
    {
        recordsSheet = null;
        unloadSelectionFrames();
        if(titleLoaded)
        {
            getSound().stopAll();
            getSound();
            musicLoaded = false;
            musicReady = false;
        }
        titleFrame = null;
        System.gc();
        titleLoaded = false;
    }

    private static void loadSelectionFrames()
    {
        keypad.clearEvents();
        byte data[] = loadResource("selframe.ajo");
        frameSprite = new AnimationTrack(data, -1, true);
        ResourceLoader.getInstance();
        data = loadResource("menu_event.ajo");
        eventSprite = new AnimationTrack(data, -1, true);
        ResourceLoader.getInstance();
        try
        {
            Thread.sleep(50L);
        }
        catch(Exception exception) { }
    }

    private static void unloadSelectionFrames()
    {
        frameSprite = null;
        eventSprite = null;
    }

    /**
     * Thirteen-step loader for gameplay. Game track ids are resolved only when musicReady is
     * false. DeviceInfo loads its assets and sprites. If the game is already loaded it returns
     * after clearing keys, with loadingGame left set, which hideNotify turns into resumePending.
     */
    private void loadGameAssets()
    {
        loadingGame = true;
        keypad.clearEvents();
        if(gameLoaded)
            return;
        loading = true;
        loadTotal = 13;
        loadProgress = 0;
        refresh();
        if(!musicReady)
        {
            getSound();
            ingameMusicId = SoundManager.findTrack(ingameMusicFile);
            getSound();
            winMusicId = SoundManager.findTrack(winMusicFile);
            getSound();
            loseMusicId = SoundManager.findTrack(loseMusicFile);
            getSound();
            shortMusicId = SoundManager.findTrack(shortMusicFile);
            getSound();
            SoundManager.findTrack(shootMusicFile);
            musicReady = true;
        }
        // Zeroed so the first one-shot game sound passes playMusic's interval check at once.
        lastNotifyTime = 0L;
        ResourceLoader.getInstance();
        ResourceLoader.getInstance();
        refresh();
        DeviceInfo.loadAssets();
        refresh();
        DeviceInfo.loadSprites();
        refresh();
        loadProgress = loadTotal;
        refresh();
        gameLoaded = true;
        loading = false;
        loadingGame = false;
        try
        {
            Thread.sleep(50L);
        }
        catch(Exception exception) { }
    }

    /**
     * Counterpart of loadGameAssets: stops sound, clears the music flags, has DeviceInfo unload
     * and reset, and runs the garbage collector before the menu assets come back.
     */
    private void unloadGameAssets()
    {
        if(gameLoaded)
        {
            getSound().stopAll();
            getSound();
            musicLoaded = false;
            musicReady = false;
        }
        DeviceInfo.unloadAssets();
        DeviceInfo.unloadSprites();
        DeviceInfo.reset();
        System.gc();
        gameLoaded = false;
        try
        {
            Thread.sleep(50L);
        }
        catch(Exception exception) { }
    }

    /**
     * With save false the language is only applied for this session, as enterMenu does before the
     * player picks one; either way the text file lang<code>.dat and the title image are reloaded.
     */
    private void setLanguage(int languageIndex, boolean save)
    {
        if(save)
        {
            Mid.language = languageIndex;
            Mid.saveSettings();
        }
        langText = loadLines((new StringBuffer()).append("lang").append(Mid.languageCodes[Mid.language]).append(".dat").toString());
        loadTitleImage();
    }

    /**
     * Replaces every occurrence of target with replacement. The substring end
     * (index - targetLength) + target.length() equals index, so the text before each match is
     * copied unchanged. For example, replaceAll("a^b", "^", "\n") gives "a\nb". An empty text or an empty
     * target returns text unchanged.
     */
    public static final String replaceAll(String text, String target, String replacement)
    {
        if(text.length() == 0)
            return text;
        int targetLength = target.length();
        if(targetLength == 0)
            return text;
        StringBuffer result = new StringBuffer();
        int index;
        for(; (index = text.indexOf(target)) != -1; text = text.substring(index + targetLength))
        {
            if(index != 0)
                result.append((new StringBuffer()).append(text.substring(0, (index - targetLength) + target.length())).append(replacement).toString());
            else
                result.append(replacement);
        }

        result.append(text);
        return result.toString();
    }

    /**
     * Splits the file on LF bytes and decodes each line as UTF-8. A trailing CR is removed and "^"
     * becomes a newline, so "A^B\r\nC\n" gives {"A\nB", "C"}. Bytes after the last LF are not
     * added. Any exception makes the result null.
     */
    private static String[] loadLines(String fileName)
    {
        try
        {
            byte data[] = ResourceLoader.getInstance().readResource(fileName);
            Vector lineList = new Vector();
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while((b = input.read()) != -1) 
            {
                if(b != 10)
                    line.write(b);
                if(b == 10)
                {
                    lineList.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                }
            }
            String lines[] = new String[lineList.size()];
            for(int j = 0; j < lineList.size(); j++)
            {
                lines[j] = (String)lineList.elementAt(j);
                lines[j] = replaceAll(lines[j], "^", "\n");
                if(lines[j].endsWith("\r"))
                    lines[j] = lines[j].substring(0, lines[j].length() - 1);
            }

            return lines;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Retries up to 10 times. Any Error (such as running out of memory) or Exception triggers a
     * garbage collection and a 50 ms wait before the next try, so a failing resource costs about
     * half a second and then returns null.
     */
    public static final byte[] loadResource(String name)
    {
        byte data[] = null;
        for(int i = 0; i < 10; i++)
            try
            {
                data = ResourceLoader.getInstance().readResource(name);
                break;
            }
            catch(Error error)
            {
                gcAndWait();
            }
            catch(Exception exception)
            {
                gcAndWait();
            }

        return data;
    }

    private static void gcAndWait()
    {
        System.gc();
        try
        {
            Thread.sleep(50L);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Runs when the canvas is shown again. Keys queued while hidden are dropped. The dialog, help
     * and records menus restart menu music at once, and any state other than the menus goes
     * through resumeMusic. A gameplay session in phase 1 is paused. The 200 ms sleep gives the
     * platform time before sound starts.
     */
    public final void showNotify()
    {
        paused = false;
        if(keypad != null)
            keypad.clearEvents();
        // In the menus runLoop handles the restart through resumeFlag, after its own 200 ms delay.
        if(state == 1)
            resumeFlag = true;
        if(showingDialog || menuState == 6 || menuState == 2)
        {
            getSound().stopAll();
            playMusic(menuMusicId, 23000, true);
        }
        if(Mid.canvas != null && engine != null && inputPhase == 1)
            DeviceInfo.pause();
        lastNotifyTime = 0L;
        if(state != 1)
            resumeMusic();
        try
        {
            Thread.sleep(200L);
        }
        catch(Exception exception) { }
    }

    /**
     * Runs when the canvas is hidden: marks it paused so update and playMusic stop, stops sound,
     * and clears keys. A game being loaded is flagged to pause once gameplay starts, and an open
     * dialog gets pendingScroll -1.
     */
    public final void hideNotify()
    {
        paused = true;
        if(loadingGame)
            resumePending = true;
        if(state == 1)
            resumeFlag = true;
        getSound().stopAll();
        if(keypad != null)
            keypad.clearEvents();
        if(Mid.canvas != null && engine != null && inputPhase == 1)
            DeviceInfo.pause();
        if(activeDialog != null)
            activeDialog.pendingScroll = -1;
        try
        {
            Thread.sleep(200L);
        }
        catch(Exception exception) { }
    }

    /**
     * Any exception from drawing is swallowed, so a failed frame leaves the screen as it was
     * instead of escaping into the platform's paint call.
     */
    public final void paint(Graphics g)
    {
        try
        {
            paintScreen(g);
        }
        catch(Exception exception) { }
    }

    /**
     * Builds Mid.slideCount + 1 slides. The last one is an information page made here, and the
     * rest come from Mid.getSlide. With slideCount 2 there are three slides, and index 2 is the
     * information page. Progress steps for each slide are only added when slides are browsable.
     */
    private void loadSlides()
    {
        loading = true;
        loadProgress = 0;
        loadTotal = 5;
        int count = Mid.slideCount + 1;
        if(Mid.slidesBrowsable)
        {
            loadTotal += count;
            refresh();
        }
        slides = new Slide[count];
        slides[count - 1] = new Slide();
        slides[count - 1].title = langText[29];
        // The information text depends on the link settings: without links it shows langText[62]
        // with $MGINFOURL replaced by Mid.infoUrl, otherwise langText[63] or [64], plus [65] when
        // the app does not keep running, then [66].
        if(!Mid.linkEnabled)
            slides[count - 1].text = replaceAll(langText[62], "$MGINFOURL", Mid.infoUrl);
        else
        {
            if(Mid.linkMode.equals("off"))
                slides[count - 1].text = langText[63];
            else
                slides[count - 1].text = langText[64];
            if(!Mid.keepRunning)
                slides[count - 1].text = (new StringBuffer()).append(slides[count - 1].text).append(langText[65]).toString();
            slides[count - 1].text = (new StringBuffer()).append(slides[count - 1].text).append(langText[66]).toString();
        }
        slides[count - 1].url = Mid.infoUrl;
        refresh();
        for(int j = 0; j < count - 1; j++)
        {
            slides[j] = Mid.getSlide(j);
            refresh();
        }

        slideIndex = 0;
        loading = false;
    }

    private static void clearSlides()
    {
        slides = null;
    }

    // Blinking triangle arrow pointing left (direction == 1) or right
    private static void drawBlinkingArrow(Graphics g, int x, int centerY, int color, byte direction, int size)
    {
        // Each column of the triangle is 2 pixels shorter than the one before and starts 1 pixel
        // lower. For size = 5 the heights are 9, 7, 5, 3, 1. The triangle is drawn only in the
        // second half of each second, so it blinks.
        int height = (size << 1) - 1;
        int step = 1;
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        if(direction == 1)
            step = -1;
        int top = centerY - size;
        if(lastFrameTime % 1000L > 500L)
        {
            while(height > 0)
            {
                g.drawLine(x, top, x, (top + height) - 1);
                height -= 2;
                top++;
                x += step;
            }
        }
    }

    /**
     * Text fills the space from below the title to 65 px above the bottom; a slide with an image
     * centres it at (120, 121) and moves the text box to y 192 with height 96. Arrows appear only
     * on sides that have another slide.
     */
    private void drawSlide(Graphics g)
    {
        loadBackground();
        if(splashBackground != null)
            g.drawImage(splashBackground, 0, 0, 0);
        activeFont.drawString(g, slides[slideIndex].title.toUpperCase(), 120, 32, 3);
        int textTop = 32 + activeFont.glyphHeight;
        int textHeight = 320 - textTop - 65;
        if(slides[slideIndex].image != null)
        {
            g.drawImage(slides[slideIndex].image, 120, 121, 3);
            textTop = 192;
            textHeight = 96;
        }
        font.drawWrapped(g, slides[slideIndex].text.toUpperCase(), 2, textTop + 50, 236, textHeight, 17);
        if(Mid.slidesBrowsable)
        {
            if(slideIndex > 0)
                drawBlinkingArrow(g, 10, 160, 0xffffff, (byte)1, 5);
            if(slideIndex < slides.length - 1)
                drawBlinkingArrow(g, 230, 160, 0xffffff, (byte)0, 5);
        }
        drawSoftkeysFor(g, menuFlags);
    }

    /**
     * Drawing order matters. The text-entry box is drawn first. Then a stopped loop gives black,
     * and loading stops sound and shows only the progress screen. An open dialog replaces every
     * state screen. Otherwise the screen comes from state.
     */
    private void paintScreen(Graphics g)
    {
        if(overlayShown)
        {
            g.setColor(84, 52, 36);
            g.drawRect(3, Dialog.inputLineY - 1, 233, 22);
            g.drawRect(2, Dialog.inputLineY - 2, 234, 23);
            g.setColor(0);
            g.fillRect(4, Dialog.inputLineY, 232, 21);
        }
        if(!running)
        {
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        if(loading)
        {
            getSound().stopAll();
            drawLoading(g);
            return;
        }
        if(activeDialog != null)
            activeDialog.paint(g);
        else
        {
            switch(state)
            {
            default:
                break;

            case 0:
                drawIntro(g);
                break;

            case 1:
                drawBackground(g);
                drawMenu(g);
                break;

            case 2:
                drawGame(g);
                break;

            case 3:
                drawTitle(g);
                break;

            case 4:
                break;

            case 5:
                drawSlide(g);
                break;

            // The text-entry prompt is started from inside paint in this state.
            case 15:
                Dialog.promptText("".toCharArray(), "".toCharArray(), font, this, 1, 7);
                break;
            }
        }
    }

    /**
     * Intro steps 1 and 5 draw the logo under the fade overlay, steps 2 to 4 draw the plain logo,
     * and steps 0, 6 and 7 leave only the black fill.
     */
    private void drawIntro(Graphics g)
    {
        drawReady = false;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch(introStep)
        {
        case 1:
        case 5:
            g.drawImage(logoImage, logoX, logoY, 20);
            // The ARGB overlay is blended over the logo; updateIntro fills it with the fade colour,
            // so alpha 255 hides the logo and alpha 0 shows it.
            g.drawRGB(fadeOverlay, 0, logoWidth, logoX, logoY, logoWidth, logoHeight, true);
            break;

        case 2:
            g.drawImage(logoImage, logoX, logoY, 20);
            break;

        case 3:
            g.drawImage(logoImage, logoX, logoY, 20);
            break;

        case 4:
            g.drawImage(logoImage, logoX, logoY, 20);
            break;
        }
        drawReady = true;
    }

    /**
     * Draws nothing until splashImage is loaded by loadTitleAssets, and clearImages empties it
     * again when the menus start.
     */
    private void drawTitle(Graphics g)
    {
        if(splashImage != null)
        {
            g.drawImage(splashImage, 0, 0, 0);
            g.drawImage(titleFrame, 120, 0, 17);
            g.drawImage(titleImage, 120, 0, 17);
            drawBlinkHint(g);
        }
    }

    /**
     * Heading first: none on the main menu, two lines for menus 7 and 8, otherwise
     * langText[menuState]. Then the body: carousel for 7, 9 and 10, records box for 2, game-mode
     * box for 8, result for 12, or a scrolled list. Scroll arrows and, unless the text box is
     * open, softkeys are drawn last.
     */
    private void drawMenu(Graphics g)
    {
        if(titleImage == null)
        {
            ResourceLoader.getInstance();
            titleImage = ResourceLoader.loadImage((new StringBuffer()).append("title_").append(languageSuffix()).append(".png").toString());
        }
        if(cheatUnlocked)
            font.drawWrapped(g, ".", 0, 4 + margin, 240, margin, 3);
        if(menuState != 0)
            if(menuState == 7)
            {
                activeFont.drawWrapped(g, langText[30], 0, -1, 240, margin, 3);
                activeFont.drawWrapped(g, langText[102], 0, 16, 240, margin, 3);
            } else
            if(menuState == 8)
            {
                activeFont.drawWrapped(g, langText[30], 0, 4, 240, margin, 3);
                activeFont.drawWrapped(g, langText[112], 0, 19, 240, margin, 3);
            } else
            {
                activeFont.drawWrapped(g, langText[menuState], 0, 4, 240, margin, 3);
            }
        int rowY = firstRowY;
        if(menuState == 7 || menuState == 9 || menuState == 10)
        {
            if(menuState == 7)
            {
                System.out.println((new StringBuffer()).append("Index = ").append(frameIndex).toString());
                font.drawString(g, getPlayerName(frameIndex), 120, Dialog.inputLineY - 5, 17);
                String name = getPlayerName(frameIndex);
                int nameWidth = measureText(name);
                // The name cursor blinks only after DOWN has locked the carousel for editing; each
                // phase lasts about 30 painted frames.
                if(selectionLocked && directionHeld)
                {
                    g.setColor(255, 0, 0);
                    if(blinkOn)
                    {
                        // Uses name.charAt(0), so this throws if the name is empty.
                        font.drawWrapped(g, "_", (120 - nameWidth - 2) + font.charWidth(name.charAt(0)), Dialog.inputLineY, nameWidth, 320 - font.glyphHeight * 3 - font.lineGap, 17);
                        blinkCounter++;
                        if(blinkCounter >= 30L)
                            blinkOn = false;
                    } else
                    {
                        blinkCounter--;
                        if(blinkCounter <= 0L)
                            blinkOn = true;
                    }
                }
            } else
            if(menuState == 10 || menuState == 9)
                font.drawString(g, langText[19 + frameIndex], 120, 255, 17);
            if(selectionLocked && !allowMove && menuState == 7)
            {
                arrowSheet.drawAnimated(g, 3, clock, 30, 278, 0, true);
                arrowSheet.drawAnimated(g, 2, clock, 210, 278, 0, true);
            }
            drawFrameSprite(g, frameIndex, menuState);
        } else
        if(menuState == 2)
        {
            drawScoreBox(g);
        } else
        if(menuState == 8)
        {
            drawGameModeBox(g);
        } else
        if(menuState == 12)
        {
            drawResult(g);
        } else
        {
            // Rows menuScroll..lastVisible are drawn from firstRowY downward, one glyph height
            // plus rowGap apart. The cursor row gets the dark highlight (style 0) and the others
            // the light one.
            for(int l = menuScroll; l <= lastVisible; l++)
            {
                if(menuState == 5)
                    font.wrapLines(Mid.languageNames[l].toCharArray(), 240);
                else
                    font.wrapLines(langText[currentMenu[l]].toCharArray(), 240);
                if(l == cursorIndex)
                    drawRowHighlight(g, 0, rowY);
                g.setClip(0, 0, 240, 320);
                if(menuState == 5)
                {
                    if(l != cursorIndex)
                        drawRowHighlight(g, 1, rowY);
                    font.drawString(g, Mid.languageNames[l], 120, rowY, 3);
                } else
                {
                    if(l != cursorIndex)
                        drawRowHighlight(g, 1, rowY);
                    font.drawString(g, langText[currentMenu[l]], 120, rowY, 3);
                }
                rowY += font.glyphHeight + rowGap;
            }

        }
        drawScrollArrows(g);
        if(!overlayShown)
            drawSoftkeysFor(g, menuFlags);
    }

    /**
     * Sums per-character widths from the shared font; an empty string gives 0.
     */
    private static int measureText(String text)
    {
        int width = 0;
        int length = text.length();
        for(int k = 0; k < length; k++)
        {
            char c = text.charAt(k);
            width += font.charWidth(c);
        }

        return width;
    }

    private static void setFrame(int index)
    {
        frameIndex = index;
    }

    /**
     * On player select, the back frame is 1 for the character that is already playerType and 0
     * otherwise, with the portrait at frame index + 2. On campaign (10), frame 5 is laid over an
     * event whose unlock flag is 0. Side arrows show while the carousel is free to move and always
     * on the event menus.
     */
    private static void drawFrameSprite(Graphics g, int index, int menu)
    {
        if(menu == 7)
        {
            int frame = index == playerType ? 1 : 0;
            frameSprite.drawFrame(g, frame, 120, 160, 0);
            frameSprite.drawFrame(g, index + 2, 120, 160, 0);
        } else
        if(menu == 9)
        {
            eventSprite.drawFrame(g, frameIndex, 120, 160, 0);
        } else
        if(menu == 10)
        {
            eventSprite.drawFrame(g, frameIndex, 120, 160, 0);
            System.out.println((new StringBuffer()).append("locked====").append(scores.getFlag(frameIndex, playerType)).toString());
            System.out.println((new StringBuffer()).append("frameSelectedIdx====").append(frameIndex).toString());
            System.out.println((new StringBuffer()).append("gamePlayerType====").append(playerType).toString());
            if(scores.getFlag(frameIndex, playerType) == 0)
                eventSprite.drawFrame(g, 5, 120, 160, 0);
        }
        if(allowMove && !selectionLocked || menu == 10 || menu == 9)
        {
            arrowSheet.drawAnimated(g, 3, clock, 30, 160 - (arrowSheet.getFrameHeight(0) >> 1), 0, true);
            arrowSheet.drawAnimated(g, 2, clock, 210, 160 - (arrowSheet.getFrameHeight(0) >> 1), 0, true);
        }
    }

    /**
     * The up arrow shows when rows are scrolled off the top, and the down arrow when lastVisible
     * is short of the last row; the main menu uses its own y positions because of its larger
     * margin.
     */
    private static void drawScrollArrows(Graphics g)
    {
        if(menuScroll > 0)
            if(menuState == 0)
                arrowSheet.drawAnimated(g, 1, clock, 120 - (arrowSheet.getFrameWidth(0) >> 1), margin - 1, 0, true);
            else
                arrowSheet.drawAnimated(g, 1, clock, 120 - (arrowSheet.getFrameWidth(0) >> 1), margin + 9, 0, true);
        int rowCount = currentMenu.length;
        if(lastVisible < rowCount - 1)
            if(menuState == 0)
                arrowSheet.drawAnimated(g, 0, clock, 120 - (arrowSheet.getFrameWidth(0) >> 1), 172 + listAreaHeight, 0, true);
            else
                arrowSheet.drawAnimated(g, 0, clock, 120 - (arrowSheet.getFrameWidth(0) >> 1), 291, 0, true);
    }

    public static void drawArrow(Graphics g, int drawX, int drawY, int which)
    {
        arrowSheet.drawAnimated(g, which, clock, drawX, drawY, 0, true);
    }

    /**
     * Four colour bands, each 320 / 4 / 2 = 40 px high, are drawn from the top and mirrored from
     * the bottom. After the loop band is 4, so the final fill covers y 120 to 200 in the last
     * colour. Images are then drawn over the bands according to dialog, menu and game state.
     */
    public static void drawBackground(Graphics g)
    {
        loadBackground();
        int bandCount = bandColors.length;
        int bandHeight = 320 / bandCount;
        bandHeight /= 2;
        int band = 0;
        for(; band < bandCount; band++)
        {
            g.setColor(bandColors[band]);
            g.fillRect(0, band * bandHeight, 240, bandHeight);
            g.fillRect(0, 320 - (band + 1) * bandHeight, 240, bandHeight);
        }

        g.fillRect(0, (band - 1) * bandHeight, 240, bandHeight * 2);
        if(activeDialog != null)
        {
            if(splashBackground != null)
            {
                g.drawImage(splashBackground, 0, 0, 0);
                drawPanel(g, 70, 180);
            }
            return;
        }
        if(menuState != 11 && state != 2)
        {
            if(menuState == 0)
            {
                g.drawImage(splashBackground, 0, 0, 0);
                g.drawImage(titleFrame, 120, 0, 17);
                g.drawImage(titleImage, 120, 0, 17);
            } else
            {
                if(splashBackground == null)
                    return;
                g.drawImage(splashBackground, 0, 0, 0);
            }
        } else
        {
            g.drawImage(splashBackground, 0, 0, 20);
        }
    }

    /**
     * The row is centred on y: a 172x22 black frame from y - 10 with a 170x20 fill inside.
     */
    private static void drawRowHighlight(Graphics g, int style, int y)
    {
        g.setColor(0);
        g.fillRect(33, y - 10, 172, 22);
        if(style == 0)
            g.setColor(0x6b4322);
        else
            g.setColor(0xba843d);
        g.fillRect(34, (y - 10) + 1, 170, 20);
    }

    /**
     * The slide screen has its own rule: left softkey only when links are enabled, and the right
     * one always. Elsewhere bit 1 draws the left softkey. On campaign it shows only for unlocked
     * events, and on player select while editing it uses frame 4.
     */
    public static void drawSoftkeysFor(Graphics g, int flags)
    {
        font.setAnimation(0);
        if(state == 5 && activeDialog == null)
        {
            if(Mid.linkEnabled)
                softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, true);
            softkeySheet.drawAnimated(g, 2, clock, 222, 302, 0, true);
        } else
        if((flags & 1) == 1)
            if(activeDialog != null)
                softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, true);
            else
            if(menuState == 10)
            {
                if(scores.getFlag(frameIndex, playerType) == 1)
                    softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, true);
            } else
            if(menuState == 9)
            {
                softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, true);
            } else
            {
                if(menuState == 7)
                    if(selectionLocked)
                        softkeySheet.drawAnimated(g, 4, clock, 0, 302, 0, true);
                    else
                        softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, true);
                else
                    softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, true);
            }
        else
        if((flags & 0x10) == 16)
            font.drawString(g, langText[73], 0, 302, 6);
        if((flags & 2) == 2)
            softkeySheet.drawAnimated(g, 2, clock, 222, 302, 0, true);
        else
        if((flags & 4) == 4)
            softkeySheet.drawAnimated(g, 2, clock, 222, 302, 0, true);
        else
        if((flags & 8) == 8)
            softkeySheet.drawAnimated(g, 3, clock, 222, 302, 0, true);
    }

    /**
     * Draws the left softkey and the alternate right softkey (frame 3) with no checks on menu
     * state.
     */
    public static void drawSoftkeysBoth(Graphics g)
    {
        softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, true);
        softkeySheet.drawAnimated(g, 3, clock, 222, 302, 0, true);
    }

    /**
     * Can run before any language or font is loaded, so it loads both on demand. The bar is a
     * 232x4 outline at y 314 with a 230x2 track inside. loadTotal must be non-zero, which every
     * loader sets before refresh.
     */
    private static void drawLoading(Graphics g)
    {
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 320);
        // Before a language is chosen (-1) the loading screen is in English, as enterMenu shows it.
        if(langText == null)
            langText = loadLines((new StringBuffer()).append("lang").append(Mid.languageCodes[Mid.language == -1 ? 0 : Mid.language]).append(".dat").toString());
        if(font == null)
        {
            font = new TextLayout(loadResource("JO_bigfont240.ajo"), -1);
            ResourceLoader.getInstance();
        }
        g.setColor(-26368);
        g.fillRect(4, 314, 232, 4);
        g.setColor(-16777216);
        g.fillRect(5, 315, 230, 2);
        g.setColor(-26368);
        g.fillRect(5, 315, (loadProgress * 230) / loadTotal, 2);
        font.drawString(g, (new StringBuffer()).append(langText[37]).append(" ...").toString(), 120, 315 - 2 * font.glyphHeight, 3);
    }

    /**
     * One fixed 30 ms step: advance clock, drain input for the current state, then run that
     * state's logic. In state 1 menu music is kept going. State 3 only waits for introEnd.
     */
    private void update()
    {
        clock += 30L;
        processInput();
        switch(state)
        {
        case 0:
            updateIntro();
            break;

        case 1:
            if(menuState != 11 && !loading)
            {
                getSound();
                int track = SoundManager.getPlayingTrack();
                getSound();
                // With nothing playing, the interval gate is reset; the looped play below only
                // starts when the sound manager's enabled flag is set, so calling it every step
                // does not restart a running track.
                if(track == -1)
                    lastNotifyTime = 0L;
                playMusic(menuMusicId, 23000, true);
            } else
            if(menuState == 11 && !loading)
                getSound().stopAll();
            break;

        case 2:
            // A pause requested while the game was loading is applied once here, and the engine
            // skips this step.
            if(resumePending && inputPhase == 1)
            {
                DeviceInfo.pause();
                resumePending = false;
                break;
            }
            engine.update();
            // Game music is left alone while paused, loading, or once inputPhase reaches 2.
            if(resumePending || loading || inputPhase >= 2)
                break;
            if(DeviceInfo.restartMusic)
            {
                playMusic(ingameMusicId, 0, true);
                DeviceInfo.restartMusic = false;
            } else
            {
                splashBackground = null;
                playMusic(ingameMusicId, 22000, true);
            }
            break;

        case 3:
            updateTitle();
            break;
        }
    }

    /**
     * Moves the intro forward by steps and restarts its timer from the current clock.
     */
    private static void advanceIntro(int steps)
    {
        stateStartTime = clock;
        introStep += steps;
    }

    /**
     * Intro timeline in clock milliseconds. Step 0 loads. Step 1 fades the logo in over 1000 ms,
     * and steps 2, 3 and 4 hold it for 100, 400 and 1000 ms. Step 5 fades it out over 500 ms, step
     * 6 waits 1000 ms on black, and step 7 loads the menus and enters them.
     */
    private void updateIntro()
    {
        switch(introStep)
        {
        case 0:
            loadSplash();
            allocBuffer();
            fadeSteps[0] = 4;
            fadeSteps[1] = 4;
            advanceIntro(1);
            break;

        case 1:
            if(drawReady && clock - stateStartTime < 1000L)
            {
                // The top byte becomes 255 - fade, so the overlay starts opaque and clears: 300 ms
                // in gives fade 76 and overlay alpha 179.
                int fade = (int)((255L * (clock - stateStartTime)) / 1000L);
                if(fade > 255)
                    fade = 255;
                fade = (255 - fade << 24) | (fadeColor & 0xffffff);
                fillBuffer(fade);
                break;
            }
            if(drawReady && clock - stateStartTime > 1000L)
                advanceIntro(1);
            break;

        case 2:
            if(drawReady && clock - stateStartTime > 100L)
                advanceIntro(1);
            break;

        case 3:
            if(drawReady && clock - stateStartTime > 400L)
                advanceIntro(1);
            break;

        case 4:
            if(drawReady && clock - stateStartTime > 1000L)
                advanceIntro(1);
            break;

        case 5:
            if(drawReady && clock - stateStartTime < 500L)
            {
                int fade = (int)((255L * (clock - stateStartTime)) / 500L);
                if(fade > 255)
                    fade = 255;
                // Reverse of the fade-in: alpha grows with time, so 250 ms in gives alpha 127 and
                // the logo is half covered.
                fade = fade << 24 | (fadeColor & 0xffffff);
                fillBuffer(fade);
                break;
            }
            if(drawReady && clock - stateStartTime > 500L)
                advanceIntro(1);
            break;

        case 6:
            if(drawReady && clock - stateStartTime > 1000L)
                advanceIntro(1);
            break;

        // enterMenu sets state 1, so this step runs only once.
        case 7:
            loadMenuAssets();
            loadMenuAssets();
            keypad.clearEvents();
            enterMenu();
            break;
        }
    }

    /**
     * Must follow loadSplash, which sets logoWidth and logoHeight; starts fully covered in
     * fadeColor so the first frame of step 1 shows no logo.
     */
    private void allocBuffer()
    {
        fadeOverlay = new int[logoHeight * logoWidth];
        fillBuffer(fadeColor);
    }

    // Fills the logo-sized overlay with one ARGB colour, row by row
    private static void fillBuffer(int argb)
    {
        // Only the first row is filled pixel by pixel; the other rows are copied from it in one
        // arraycopy each.
        for(int j = 0; j < logoWidth; j++)
            fadeOverlay[j] = argb;

        for(int k = 1; k < logoHeight; k++)
            System.arraycopy(fadeOverlay, 0, fadeOverlay, k * logoWidth, logoWidth);

    }

    /**
     * Leaves the title screen once the simulated clock passes introEnd, which the sound menus set
     * 5000 ms ahead.
     */
    private void updateTitle()
    {
        if(clock > introEnd)
            startGame();
    }

    /**
     * Frees the logo and splash images, drops pending keys and opens the main menu with history
     * cleared.
     */
    private void startGame()
    {
        clearImages();
        keypad.clearEvents();
        state = 1;
        setMenu((byte)0, (byte)1);
    }

    /**
     * With a saved language it reapplies it and opens the sound menu (4). On first run it loads
     * English without saving and opens the language menu (5). Both use flags 1, which clears
     * history. initNames needs the language text loaded just above.
     */
    private void enterMenu()
    {
        loadMainMenu();
        if(Mid.language != -1)
        {
            setLanguage(Mid.language, true);
            setMenu((byte)4, (byte)1);
        } else
        {
            Mid.language = 0;
            setLanguage(Mid.language, false);
            setMenu((byte)5, (byte)1);
        }
        initNames();
        keypad.clearEvents();
        state = 1;
    }

    /**
     * When bit 4 of flags is set the current menu is pushed before switching, with two exceptions.
     * A pending reset rebuilds the stack with only the main menu entry. Menu 8 forces entry 1 to
     * be the play menu with cursor 1. Without bit 4 the stack is emptied. Cursor and scroll always
     * start at 0.
     */
    public final void setMenu(byte menu, byte flags)
    {
        if((flags & 4) == 4)
        {
            if(resetPending)
            {
                historyDepth = 0;
                historyState[historyDepth] = 0;
                historyFlags[historyDepth] = 1;
                historyScroll[historyDepth] = 0;
                resetPending = false;
            } else
            if(menu == 8)
            {
                historyDepth = 1;
                historyState[historyDepth] = 1;
                historyFlags[historyDepth] = 5;
                historyScroll[historyDepth] = 1;
            } else
            {
                pushHistory();
            }
        } else
        {
            historyDepth = -1;
        }
        cursorIndex = 0;
        menuScroll = 0;
        menuState = menu;
        currentMenu = menuTable[menu];
        System.out.println((new StringBuffer()).append("Menu state123 =  ").append(menuState).toString());
        menuFlags = flags;
        layoutMenu();
    }

    private static void setState(byte newState)
    {
        state = newState;
    }

    /**
     * Unpacks the entry at the top, for example a stored byte 0x23 gives scroll 2 and cursor 3.
     * historyDepth must be 0 or more, which every caller checks. Layout runs before the pop
     * because clampScroll needs the restored scroll.
     */
    private void restoreHistory()
    {
        menuScroll = historyScroll[historyDepth] >> 4;
        menuState = historyState[historyDepth];
        cursorIndex = historyScroll[historyDepth] & 0xf;
        currentMenu = menuTable[historyState[historyDepth]];
        menuFlags = historyFlags[historyDepth];
        layoutMenu();
        historyDepth--;
    }

    /**
     * The list area runs from listAreaTop to 65 px above the bottom, minus room for arrows (four
     * rowOffsets on the main menu). For example, with glyphHeight 14 and rowOffset 10, the main
     * menu gets 185 - 40 = 145 px and 145 / 24 = 6 visible rows. Rows are centred in that area and
     * shifted down by 3 or 2 glyph heights.
     */
    private void layoutMenu()
    {
        margin = menuState != 0 ? activeFont.glyphHeight + 2 <= 20 ? 20 : activeFont.glyphHeight + 2 : 70;
        int available;
        int inset;
        if(menuState == 0)
        {
            listAreaTop = margin;
            available = 320 - listAreaTop - 65;
            inset = 4 * rowOffset;
        } else
        {
            listAreaTop = 4 + margin + rowOffset;
            available = 320 - listAreaTop - 65;
            inset = rowOffset;
        }
        listAreaHeight = available - inset;
        // Rows are counted at glyph height plus half a gap, then capped at the number of items so
        // short menus do not scroll.
        visibleRows = listAreaHeight / (font.glyphHeight + rowGap / 2);
        if(visibleRows > currentMenu.length)
            visibleRows = currentMenu.length;
        int rowsHeight = visibleRows * (font.glyphHeight + rowGap) - 2 * rowGap;
        int top = 0;
        int paddingRows = 0;
        if(menuState == 0)
        {
            top = listAreaTop + (listAreaHeight - rowsHeight >> 1);
            paddingRows = 3;
        } else
        {
            top = listAreaTop + (listAreaHeight - rowsHeight >> 1);
            paddingRows = 2;
        }
        firstRowY = top + paddingRows * font.glyphHeight;
        clampScroll(currentMenu.length);
    }

    // Scroll offset goes in the high nibble, cursor in the low nibble
    private void pushHistory()
    {
        // The arrays have four entries, so at most four nested pushes fit.
        historyDepth++;
        historyState[historyDepth] = menuState;
        historyFlags[historyDepth] = menuFlags;
        historyScroll[historyDepth] = (byte)(menuScroll << 4);
        historyScroll[historyDepth] = (byte)(historyScroll[historyDepth] | cursorIndex & 0xf);
    }

    /**
     * For scroll 1, 6 visible rows and 7 items, lastVisible is 6; with 4 items and scroll 0 it is
     * capped at 3.
     */
    private static void clampScroll(int itemCount)
    {
        lastVisible = (menuScroll + visibleRows) - 1;
        if(lastVisible > itemCount - 1)
            lastVisible = itemCount - 1;
    }

    /**
     * When loop is true, the track loops and starts only if the sound manager reports it is ready.
     * When loop is false, the track plays once but only after at least minInterval ms since the
     * last such play. Nothing plays while sound is off or the canvas is paused, and ingame music
     * is skipped in state 2.
     */
    public final void playMusic(int musicId, int minInterval, boolean loop)
    {
        if(state == 2 && musicId == ingameMusicId)
            return;
        if(!Mid.soundOn || paused)
            return;
        if(loop)
        {
            if(getSound().enabled)
            {
                getSound().stopAll();
                getSound().play(musicId, true);
                // Clearing enabled after starting a loop makes later looped calls do nothing until
                // something sets it again, so update can call this every step.
                getSound().enabled = false;
            }
            return;
        }
        if(System.currentTimeMillis() - lastNotifyTime > minInterval)
        {
            getSound().stopAll();
            getSound().play(musicId, false);
            lastNotifyTime = System.currentTimeMillis();
        }
    }

    /**
     * While loading or locked, the key is dropped and the event thread sleeps 100 ms. Otherwise
     * the raw code goes to the records list, when one exists, and to the keypad queue.
     */
    public final void keyPressed(int keyCode)
    {
        if(loading || loading && (keyCode == 53 || keyCode == -5) || inputLocked)
            try
            {
                Thread.sleep(100L);
            }
            catch(Exception exception) { }
        else
        {
            System.out.println("KeyPressed ----- ");
            if(recordTable != null)
            {
                System.out.println("KeyPressed22222 ----- ");
                recordTable.handleKey(keyCode);
            }
            keypad.onKeyPress(keyCode);
        }
    }

    public final void keyReleased(int keyCode)
    {
        if(loading || inputLocked)
        {
            return;
        } else
        {
            keypad.onKeyRelease(keyCode);
            return;
        }
    }

    public final void pointerPressed(int x, int y)
    {
    }

    public final void pointerReleased(int x, int y)
    {
    }

    public final void pointerDragged(int x, int y)
    {
    }

    /**
     * Drains keys for the menus. A release event ends draining for this step. Each press first
     * goes to the cheat check and the current menu's own handler, then to generic handling. 0, 2
     * and '5' select; 1 goes back; 3 or '4' and 4 or '6' move the carousel; 5 or '2' and 6 or '8'
     * move the cursor.
     */
    private void handleInput()
    {
        while(keypad.hasEvents)
        {
            char c = keypad.readChar();
            if(keypad.eventType == 1)
                return;
            checkCheat(c);
            switch(menuState)
            {
            case 2:
                handleRecordKey(c);
                break;

            case 7:
                handleSoftkeyTyping(c);
                break;

            case 8:
                handleGameModeKey(c);
                break;
            }
            switch(c)
            {
            case 0:
            case 2:
            case 53:
                if(menuState == 8 || menuState == 1)
                {
                    System.out.println("here in reset scrolllllllllllllllllllll");
                    font.resetScroll();
                }
                try
                {
                    System.out.println((new StringBuffer()).append("Data = ").append(cursorIndex).toString());
                    // A failing action is caught and printed, so a bad table entry cannot stop the
                    // input loop.
                    executeAction(currentMenu[cursorIndex]);
                }
                catch(Exception exception)
                {
                    System.out.println("ERROR");
                }
                break;

            // Back goes from the event menus to game mode, from game mode to play, and from play
            // to the main menu; other menus pop history when there is any.
            case 1:
                if(state == 1)
                {
                    if(menuState != 9 && menuState != 10)
                    {
                        if(menuState == 8)
                            setMenu((byte)1, (byte)5);
                        else
                        if(menuState == 1)
                            setMenu((byte)0, (byte)1);
                        else
                        if(historyDepth >= 0)
                            restoreHistory();
                    } else
                    {
                        setMenu((byte)8, (byte)5);
                    }
                }
                break;

            case 3:
            case 52:
            {
                if(menuState != 7 && menuState != 9 && menuState != 10)
                    break;
                int maxFrame = 0;
                switch(menuState)
                {
                case 7:
                    maxFrame = 4;
                    break;

                case 9:
                    maxFrame = 2;
                    break;

                case 10:
                    maxFrame = 2;
                    break;
                }
                // On player select the carousel only moves while not locked for editing, but the
                // wrap check below still runs; for example frameIndex 0 moved left on menu 7
                // becomes 4.
                if(menuState != 7 || allowMove)
                    frameIndex--;
                if(frameIndex < 0)
                    frameIndex = maxFrame;
                break;
            }

            case 4:
            case 54:
            {
                if(menuState == 8)
                    Selector.releaseResources();
                if(menuState != 7 && menuState != 9 && menuState != 10)
                    break;
                int maxFrame = 0;
                switch(menuState)
                {
                case 7:
                    maxFrame = 4;
                    break;

                case 9:
                    maxFrame = 2;
                    break;

                case 10:
                    maxFrame = 2;
                    break;
                }
                if(menuState != 7 || allowMove)
                    frameIndex++;
                if(frameIndex > maxFrame)
                    frameIndex = 0;
                break;
            }

            // UP also unlocks the player carousel. The list scrolls once the cursor reaches the
            // first visible row, without going below 0.
            case 5:
            case 50:
                allowMove = true;
                selectionLocked = false;
                if(menuState == 7 || menuState == 10 || menuState == 9)
                    return;
                cursorIndex = cursorIndex - 1 >= 0 ? cursorIndex - 1 : 0;
                if(cursorIndex <= menuScroll)
                {
                    menuScroll = menuScroll - 1 >= 0 ? menuScroll - 1 : 0;
                    clampScroll(currentMenu.length);
                }
                break;

            case 6:
            case 56:
                directionHeld = true;
                // DOWN on player select locks the carousel and selects the name for editing.
                if(menuState == 7)
                {
                    selectionLocked = true;
                    allowMove = false;
                }
                if(menuState == 7 || menuState == 10 || menuState == 9)
                    return;
                int itemCount = currentMenu.length;
                if(itemCount != 0)
                    cursorIndex = cursorIndex + 1 < itemCount ? cursorIndex + 1 : itemCount - 1;
                // The list scrolls once the cursor reaches the last visible row while items remain
                // below, with scroll capped at itemCount - visibleRows. With 7 items and 6 rows,
                // the cursor reaching 5 gives scroll 1 and lastVisible 6.
                if(cursorIndex >= lastVisible && itemCount > lastVisible + 1)
                {
                    menuScroll = menuScroll + 1 < itemCount - visibleRows ? menuScroll + 1 : itemCount - visibleRows;
                    clampScroll(itemCount);
                }
                break;
            }
        }
    }

    /**
     * Presses go to the engine and releases to DeviceInfo; eventType is set to -100 after each
     * handled event, and events of other types are skipped without it.
     */
    private static void handleGameInput()
    {
        if(keypad == null)
            return;
        while(keypad.hasEvents)
        {
            char c = keypad.readChar();
            switch(keypad.eventType)
            {
            case 0:
                System.out.println((new StringBuffer()).append("Pressed ").append((int)c).toString());
                engine.handleKey(c);
                break;

            case 1:
                DeviceInfo.handleKeyRelease(c);
                break;

            default:
                continue;
            }
            keypad.eventType = -100;
        }
    }

    /**
     * Title screen input: back ends draining for this step, and a press of '\002' or '5' opens the
     * main menu early instead of waiting for introEnd.
     */
    private void handleFirstInput()
    {
        while(keypad.hasEvents)
        {
            char c = keypad.readChar();
            if(c == '\001')
                return;
            switch(keypad.eventType)
            {
            case 0:
                if(c != '\002' && c != '5')
                    break;
                startGame();
                break;
            }
        }
    }

    private void executeAction(int actionId)
    {
        if(actionId == -1)
            return;
        // In the language menu the language comes from cursorIndex, not the action id. It is
        // saved, then the previous menu comes back, or the sound menu opens on first run.
        if(menuState == 5)
        {
            setLanguage(cursorIndex, true);
            if(historyDepth >= 0)
            {
                restoreHistory();
                return;
            }
            setMenu((byte)4, (byte)1);
            return;
        }
        switch(actionId)
        {
        case 1:
            font.resetScroll();
            openPlayMenu();
            return;

        case 2:
            System.out.println("INDEX_RECORDS===2");
            openRecords();
            return;

        case 3:
            openOptionsMenu();
            return;

        case 4:
            openSoundMenu();
            return;

        case 5:
            openLanguageMenu();
            return;

        case 6:
            openHelpMenu();
            return;

        case 7:
            openPlayerSelect();
            return;

        case 8:
            openGameModeMenu();
            return;

        case 9:
            savedIndex = frameIndex;
            enterState(savedIndex, playerType, Briefing.MODE_NORMAL_GAME);
            return;

        case 10:
            savedIndex = frameIndex;
            // Campaign mode starts only if the event is unlocked for the current player type.
            if(scores.getFlag(savedIndex, playerType) == 1)
                enterState(savedIndex, playerType, Briefing.MODE_CAMPAIGN);
            return;

        case 12:
            leaveGame();
            resetPending = true;
            setMenu((byte)8, (byte)5);
            return;

        case 27:
            showVersion();
            return;

        case 28:
            confirmExitGame();
            return;

        case 29:
            showMoreGames();
            return;

        // First select on a different character makes it current; selecting the already current
        // character opens game mode. Nothing happens while the carousel is locked for editing.
        case 30:
            if(allowMove)
            {
                if(playerType == frameIndex)
                {
                    openGameModeMenu();
                    return;
                }
                playerType = frameIndex;
            }
            return;

        case 32:
            selectSoundOn();
            return;

        case 33:
            selectSoundOff();
            return;

        // Opens menu 9 or 10 depending on the game-mode page, starting at event 0.
        case 34:
            setFrame(0);
            setMenu((byte)(9 + subIndex), (byte)5);
            return;

        case 35:
            confirmResetRecords();
            return;

        case 36:
            showCredits();
            return;

        case 38:
            showHelp();
            return;

        case 43:
            showQuitDialog();
            return;

        case 44:
            resumeGame();
            return;

        case 45:
            confirmMainMenu();
            return;
        }
    }

    /**
     * Turns sound on, then continues the flow. If slides are set to show, they open. Coming back
     * from a menu, the previous menu returns with menu music. On first run the title screen is
     * shown for 5000 clock ms.
     */
    private void selectSoundOn()
    {
        Mid.soundOn = true;
        if(Mid.showSlides)
        {
            state = 5;
            loadSlides();
            return;
        }
        if(historyDepth >= 0)
        {
            restoreHistory();
            if(state != 2 && menuState != 13)
                playMusic(menuMusicId, 0, true);
        } else
        {
            loadTitleAssets();
            keypad.clearEvents();
            state = 3;
            introEnd = clock + 5000L;
            playMusic(menuMusicId, 0, true);
        }
        // In gameplay or menu 13 the game track is played once instead.
        if(state == 2 || menuState == 13)
            playMusic(ingameMusicId, 0, false);
    }

    /**
     * Same flow as selectSoundOn, but sound stops and no music is started.
     */
    private void selectSoundOff()
    {
        Mid.soundOn = false;
        getSound().stopAll();
        if(Mid.showSlides)
        {
            state = 5;
            loadSlides();
        } else
        if(historyDepth >= 0)
        {
            restoreHistory();
        } else
        {
            loadTitleAssets();
            keypad.clearEvents();
            state = 3;
            introEnd = clock + 5000L;
        }
    }

    private void openHelpMenu()
    {
        setMenu((byte)6, (byte)5);
    }

    private void openOptionsMenu()
    {
        setMenu((byte)3, (byte)5);
    }

    private void showCredits()
    {
        Dialog.runScreen(0, 1, langText[39].toCharArray(), langText[36].toCharArray(), font, this, 4);
    }

    private void showHelp()
    {
        showingDialog = true;
        Dialog.runScreen(6, 1, langText[55].toCharArray(), langText[38].toCharArray(), font, this, 4);
    }

    /**
     * Every "~" in langText[42] is replaced by "V " and the version, and langText[41] is put in
     * front, before the text is shown in a dialog.
     */
    private void showVersion()
    {
        showingDialog = true;
        String text = replaceAll(String.valueOf(langText[42]), "~", "V " + Mid.version);
        text = String.valueOf(langText[41]) + text;
        Dialog.runScreen(0, 1, text.toCharArray(), langText[27].toCharArray(), font, this, 4);
    }

    /**
     * Does nothing without a keypad. The slide screen drains its own keys here and handles only
     * presses.
     */
    private void processInput()
    {
        if(keypad == null)
            return;
        switch(state)
        {
        default:
            break;

        case 3:
            handleFirstInput();
            break;

        case 2:
            handleGameInput();
            break;

        case 1:
            handleInput();
            break;

        case 5:
            while(keypad.hasEvents)
            {
                char c = keypad.readChar();
                switch(keypad.eventType)
                {
                case 0:
                    handleKey(c);
                    break;

                case 1:
                    break;

                default:
                    continue;
                }
                keypad.eventType = -100;
            }
            break;
        }
    }

    /**
     * Leaves state -1, which no update or paint branch handles, so the canvas stays idle while the
     * app exits.
     */
    private static void stopAll()
    {
        keypad.clearEvents();
        getSound().stopAll();
        state = -1;
    }

    /**
     * A failed platform request is ignored. Unless Mid.keepRunning is set, the loop stops and the
     * app exits right after the request.
     */
    private void openUrl(String url)
    {
        try
        {
            Mid.instance.platformRequest(url);
        }
        catch(Exception exception) { }
        if(!Mid.keepRunning)
        {
            running = false;
            rendered = false;
            stopAll();
            Mid.instance.exit();
        }
    }

    /**
     * Left and right move between slides only when browsable, clamped to the ends. Select opens
     * the current slide's url when links are enabled. Back depends on how the slides were reached:
     * return to the menus, ask before leaving, or go back to the menu after sound selection.
     */
    private void handleKey(char c)
    {
        if(Mid.slidesBrowsable && (c == '4' || c == '\003'))
        {
            slideIndex = Math.max(0, slideIndex - 1);
        } else
        if(Mid.slidesBrowsable && (c == '6' || c == '\004'))
        {
            slideIndex = Math.min(slides.length - 1, slideIndex + 1);
        } else
        if(c == '5' || c == 0 || c == 2)
        {
            System.out.println("222222222222222222222222222222");
            if(Mid.linkEnabled)
            {
                System.out.println("333333333333333333333333333333333");
                openUrl(slides[slideIndex].url);
            }
        } else
        if(c == 1)
            if(Mid.slidesFromMenu)
            {
                state = 1;
                clearSlides();
                loadMainMenu();
                if(historyDepth >= 0)
                    restoreHistory();
                else
                    setMenu((byte)0, (byte)1);
                // A looped play ignores minInterval, so -1 has no effect here.
                playMusic(menuMusicId, -1, true);
            } else
            if(Mid.slidesOnExit)
            {
                // Dialog.runScreen returns the chosen option here; 1 ends the run loop, and any
                // other choice goes back to the title menu.
                int choice = Dialog.runScreen(1, 1, langText[52].toCharArray(), null, activeFont, this, 3);
                if(choice != 1)
                {
                    clearSlides();
                    state = 1;
                    loadMainMenu();
                    setMenu((byte)0, (byte)1);
                    playMusic(menuMusicId, -1, true);
                } else
                {
                    running = false;
                }
            } else
            if(Mid.showSlides)
            {
                clearSlides();
                state = 1;
                loadMainMenu();
                if(historyDepth >= 0)
                    restoreHistory();
                else
                    setMenu((byte)0, (byte)1);
            }
    }

    /**
     * From the in-game menu (11) the sound options open as menu 13, which selectSoundOn treats
     * like gameplay.
     */
    private void openSoundMenu()
    {
        byte menu = 4;
        if(menuState == 11)
            menu = 13;
        setMenu(menu, (byte)5);
    }

    private void openLanguageMenu()
    {
        setMenu((byte)5, (byte)5);
    }

    private void openPlayMenu()
    {
        setMenu((byte)1, (byte)5);
    }

    /**
     * loadSlides resets slideIndex to 0, so accepting the dialog opens the first provided slide's
     * url, or the information slide's url when there are none. Any other answer or an exception
     * returns to the main menu.
     */
    private void showMoreGames()
    {
        getSound().stopAll();
        loadSlides();
        try
        {
            int choice = Dialog.runScreen(1, 1, langText[50].toCharArray(), langText[29].toCharArray(), font, this, 3);
            if(choice == 1)
            {
                openUrl(slides[slideIndex].url);
                System.out.println("1111111111111111111111111");
            } else
            {
                setMenu((byte)0, (byte)1);
            }
        }
        catch(Exception exception)
        {
            setMenu((byte)0, (byte)1);
        }
    }

    private void confirmResetRecords()
    {
        showingDialog = true;
        new Screen();
        TextPanel.current.setIcon(null);
        TextPanel.current.setText(langText[31]);
        int choice = Dialog.runScreen(12, 1, langText[31].toCharArray(), langText[35].toCharArray(), font, this, 3);
        // Only choice 1 resets. The records and DeviceInfo are rebuilt behind a progress screen,
        // with the store created first if it is still missing.
        if(choice == 1)
        {
            loading = true;
            loadTotal = 22;
            loadProgress = 0;
            refresh();
            if(scores == null)
                scores = new HighScoreStore();
            scores.resetRecords();
            DeviceInfo.init();
            refresh();
            loadProgress = loadTotal;
            refresh();
            loading = false;
        }
    }

    /**
     * Flags 4 push the current menu so back returns to it; the records layout and table are built
     * right after the menu switch.
     */
    private void openRecords()
    {
        setMenu((byte)2, (byte)4);
        initScoreLayout();
    }

    private void openGameModeMenu()
    {
        setMenu((byte)8, (byte)5);
        initGameModeLayout();
    }

    private void openPlayerSelect()
    {
        System.out.println((new StringBuffer()).append("PLAYER TYPE = ").append(playerType).toString());
        if(playerType > 6 || playerType < 0)
            playerType = 0;
        setFrame(playerType);
        setMenu((byte)7, (byte)5);
    }

    /**
     * Saves the selected player type first, so the next start restores it in initNames; then
     * either the exit slides show or a dialog asks to quit, where choice 1 ends runLoop.
     */
    private void confirmExitGame()
    {
        scores.setGameCount(playerType);
        if(Mid.slidesOnExit)
        {
            state = 5;
            loadSlides();
            return;
        }
        TextPanel.current.setIcon(null);
        TextPanel.current.setText(langText[52]);
        int choice = Dialog.runScreen(12, 1, langText[52].toCharArray(), langText[28].toCharArray(), font, this, 3);
        if(choice == 1)
            running = false;
        else
            setMenu((byte)0, (byte)1);
    }

    /**
     * On confirmation the game is torn down and the menu assets reloaded before the main menu
     * opens.
     */
    private void confirmMainMenu()
    {
        if(Dialog.runScreen(1, 1, langText[75].toCharArray(), langText[28].toCharArray(), font, this, 3) == 1)
        {
            leaveGame();
            System.out.println("come up to here kya");
            Selector.releaseResources();
            setMenu((byte)0, (byte)1);
        }
    }

    private void resumeGame()
    {
        DeviceInfo.resume();
        System.out.println("in resume out errrrrrrrrrrrrrrrrrr");
        resumeMusic();
    }

    /**
     * Choice 1 makes the engine quit and closes its current screen if it has one.
     */
    private void showQuitDialog()
    {
        int choice = Dialog.runScreen(1, 1, langText[74].toCharArray(), langText[43].toCharArray(), font, this, 3);
        if(choice == 1)
        {
            engine.quit();
            if(engine.currentScreen != null)
                engine.currentScreen.close();
        }
    }

    /**
     * Order matters. The game assets are released before loadMainMenu reloads the menu assets,
     * which titleLoaded being false lets happen. Then the menus run with history empty.
     */
    public final void leaveGame()
    {
        DeviceInfo.inGame = false;
        unloadGameAssets();
        loadMainMenu();
        state = 1;
        historyDepth = -1;
    }

    /**
     * Frees menu images and tells DeviceInfo the event, mode and player before loading the game.
     * State 2 is set before the engine exists, which drawGame tolerates by checking for null.
     */
    private void enterState(int event, int player, int mode)
    {
        titleImage = null;
        splashBackground = null;
        DeviceInfo.setEvent(event);
        DeviceInfo.setMode(mode);
        DeviceInfo.setPlayer(player);
        getSound().stopAll();
        unloadMenu();
        loadGameAssets();
        setState((byte)2);
        engine = new DeviceInfo(this);
    }

    /**
     * With useDefault the slot gets the localized default langText[14 + slot]; either way the name
     * is written to the score store.
     */
    public static void setPlayerName(String name, int slot, boolean useDefault)
    {
        if(useDefault)
            slotNames[slot] = langText[14 + slot];
        else
            slotNames[slot] = name;
        scores.setPlayerName(slotNames[slot], slot);
    }

    /**
     * An unset slot reads as an empty string.
     */
    public static String getPlayerName(int slot)
    {
        if(slotNames[slot] == null)
            return "";
        else
            return slotNames[slot];
    }

    /**
     * Matches cheatCode one key at a time, only when cheats are enabled and not yet unlocked. A
     * wrong key resets the position without checking it against the first code character: 9, 7, 9
     * leaves the position at 0. Once unlocked, drawMenu shows a dot on the menus.
     */
    private void checkCheat(char c)
    {
        if(cheatUnlocked || !Mid.cheatsEnabled)
            return;
        if(c == cheatCode[cheatIndex])
        {
            cheatIndex++;
            if(cheatIndex != cheatCode.length)
                return;
            else
                cheatUnlocked = true;
        }
        cheatIndex = 0;
    }

    /**
     * Fixed-step loop. Elapsed time (capped at 60 ms) goes into an accumulator, one update runs
     * per 30 ms in it, and the screen repaints only if an update ran. With 10 ms left over and 60
     * ms elapsed, two updates run and 10 ms carry over. Each pass sleeps 5 ms.
     */
    public final void runLoop()
    {
        keypad.clearEvents();
        lastFrameTime = System.currentTimeMillis();
        accumulator = 0;
        for(running = true; running;)
        {
            rendered = false;
            int elapsed = (int)elapsedMillis();
            for(accumulator += elapsed; accumulator >= 30 && running;)
            {
                rendered = true;
                if(!paused)
                {
                    // The first step after the canvas comes back in the menus waits 200 ms, then
                    // restarts the menu music.
                    if(resumeFlag && state == 1)
                    {
                        try
                        {
                            Thread.sleep(200L);
                        }
                        catch(Exception exception) { }
                        playMusic(menuMusicId, 23000, true);
                        resumeFlag = false;
                    }
                    update();
                }
                accumulator -= 30;
            }
            if(rendered)
            {
                repaint();
                serviceRepaints();
            }
            try
            {
                Thread.sleep(5L);
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        }
        keypad.clearEvents();
    }

    /**
     * Returns the wall time since the previous call, capped at 60 ms so a slow frame runs at most
     * two updates. A gap over 5000 ms is treated like the app being suspended, so hideNotify and
     * showNotify run to stop and resume sound.
     */
    public static long elapsedMillis()
    {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        elapsedTotal += delta;
        if(delta > 5000L && Mid.canvas != null)
        {
            Mid.canvas.hideNotify();
            Mid.canvas.showNotify();
        }
        if(delta < 60L)
            return delta;
        else
            return 60L;
    }

    /**
     * Splits on separator and keeps empty fields as null. For example, "a,,b," gives {"a", null,
     * "b", null}.
     */
    public static String[] splitString(String text, char separator)
    {
        Vector<String> vector = new Vector<String>();
        int start = 0;
        for(int end = text.indexOf(separator); end >= 0; end = text.indexOf(separator, start))
        {
            String field = text.substring(start, end);
            if(field.equals(""))
                field = null;
            vector.addElement(field);
            start = end + 1;
        }

        // The part after the last separator is always added, so an empty text gives {null}.
        String last = text.substring(start, text.length());
        if(last.equals(""))
            last = null;
        vector.addElement(last);
        String parts[] = new String[vector.size()];
        for(int k = 0; k < parts.length; k++)
            parts[k] = vector.elementAt(k);

        return parts;
    }

    /**
     * The box is 95% of the popup board width and centred, so a 200 px board gives width 190 at x
     * 25. The list starts below the heading area plus half the height of records frame 8. It opens
     * on the first game-mode page, creating listBox once and only retargeting its text afterwards.
     */
    private void initGameModeLayout()
    {
        int padding = font.glyphHeight * 2;
        int boxWidth = popupBoard.getWidth() - popupBoard.getWidth() / 20;
        int boxX = 120 - boxWidth / 2;
        gapWidth = recordsSheet.getFrameHeight(8) >> 1;
        panelTop = 94;
        panelHeight = 200;
        itemsTop = panelTop + padding;
        centerX = itemsTop + padding / 2;
        listTop = centerX + gapWidth - padding / 2;
        listEnd = listTop;
        listBoxHeight = (panelHeight - (listEnd >> 1)) - padding;
        listHeight = listBoxHeight + padding / 2;
        listX = boxX;
        panelWidth = boxWidth;
        subIndex = 0;
        if(listBox == null)
            listBox = new TextBox(langText[71 + subIndex], boxX, listEnd, boxWidth - 10, listBoxHeight);
        else
            listBox.setText(langText[71 + subIndex]);
    }

    /**
     * Select only opens the name entry while the carousel is locked for editing. The text box is
     * drawn, the press count reset, and the keypad switched to text mode before the prompt runs.
     */
    private void handleSoftkeyTyping(char c)
    {
        switch(c)
        {
        default:
            break;

        case 2:
        case 53:
        case 0:
            if(selectionLocked)
            {
                overlayShown = true;
                pressCount = 0;
                Dialog.caretOffset = 4;
                keypad.setTextMode(true, 7);
                Dialog.promptText("".toCharArray(), "".toCharArray(), font, this, 1, 7);
            }
            break;
        }
    }

    /**
     * Switches between the two game-mode pages without wrapping, resetting the font scroll on a
     * real change; the text is refreshed either way.
     */
    private void handleGameModeKey(char c)
    {
        switch(c)
        {
        default:
            break;

        case 3:
        case 52:
            if(subIndex > 0)
            {
                subIndex--;
                font.resetScroll();
            }
            refreshModeText();
            break;

        case 4:
        case 54:
            if(subIndex < 1)
            {
                subIndex++;
                font.resetScroll();
            }
            refreshModeText();
            break;
        }
    }

    private void refreshModeText()
    {
        listBox.setText(langText[71 + subIndex]);
    }

    /**
     * Draws the stretched panel, a dark fill behind the list, then the text box with the
     * full-screen clip restored.
     */
    private void drawGameModeBox(Graphics g)
    {
        drawPanel(g, panelTop, panelHeight);
        g.setColor(0x1d2101);
        g.fillRect(listX, listTop, panelWidth, listHeight);
        resetClip(g);
        listBox.draw(g);
    }

    /**
     * Same centring as initGameModeLayout but with a shorter panel at y 50. Record table 0 feeds
     * the list, created once and refilled later. An exception here leaves recordTable as it was,
     * possibly null. The records screen starts on table 0.
     */
    private void initScoreLayout()
    {
        int padding = font.glyphHeight * 2;
        int boxWidth = popupBoard.getWidth() - popupBoard.getWidth() / 20;
        int boxX = 120 - boxWidth / 2;
        gapWidth = 0;
        panelTop = 50;
        panelHeight = 160;
        itemsTop = panelTop + padding;
        centerX = itemsTop + padding / 2;
        listTop = (centerX + gapWidth + padding) - 5;
        listEnd = listTop;
        listBoxHeight = ((panelHeight - (listEnd - panelTop)) - padding) + 30;
        listHeight = listBoxHeight;
        listX = boxX;
        panelWidth = boxWidth;
        try
        {
            System.out.println((new StringBuffer()).append("here in 1111111111111111111111").append(scores).toString());
            String table[][] = scores.getRecordTable(0);
            System.out.println("here in 222222222222222222222222222");
            if(recordTable == null)
                recordTable = new ScrollList(table[2], table[1], table[0], boxX + 12, listEnd, boxWidth - 10, listBoxHeight);
            else
                recordTable.setItems(table[2], table[1], table[0]);
            recordTable.resetPosition();
        }
        catch(Exception exception) { }
        System.out.println("here in 33333333333333333333333333");
        recordPage = 0;
        recordOffset = 0;
        recordSelection = 0;
        recordOffset = recordSelection != 0 ? recordSelection != 1 ? recordSelection - 1 : recordSelection - 2 : 0;
    }

    /**
     * Left and right cycle through record tables 0 to 2 with wrapping, reloading the list each
     * time; only the right key also resets its scroll position.
     */
    private void handleRecordKey(char c)
    {
        switch(c)
        {
        default:
            break;

        case 3:
        case 52:
            recordSelection--;
            System.out.println((new StringBuffer()).append("key 4  ").append(recordSelection).toString());
            if(recordSelection < 0)
                recordSelection = 2;
            String prevTable[][] = scores.getRecordTable(recordSelection);
            recordTable.setItems(prevTable[2], prevTable[1], prevTable[0]);
            System.out.println((new StringBuffer()).append("recordScreen: ").append(recordSelection).toString());
            break;

        case 4:
        case 54:
            recordSelection++;
            System.out.println((new StringBuffer()).append("key 6  ").append(recordSelection).toString());
            if(recordSelection > 2)
                recordSelection = 0;
            String nextTable[][] = scores.getRecordTable(recordSelection);
            recordTable.setItems(nextTable[2], nextTable[1], nextTable[0]);
            System.out.println((new StringBuffer()).append("recordScreen: ").append(recordSelection).toString());
            refreshRecords();
            break;
        }
    }

    private void refreshRecords()
    {
        recordTable.resetPosition();
    }

    /**
     * Like drawGameModeBox, but the dark fill stops 10 px short of the list height.
     */
    private void drawScoreBox(Graphics g)
    {
        drawPanel(g, panelTop, panelHeight);
        g.setColor(0x1d2101);
        g.fillRect(listX, listTop, panelWidth, listHeight - 10);
        resetClip(g);
        recordTable.draw(g);
    }

    // Draws the popup board stretched vertically: top cap, repeated middle rows, bottom cap, shadow
    public static void drawPanel(Graphics g, int y, int panelHeight)
    {
        // For height 180 this gives (180 - 14) / 18 = 9 middle rows at x (240 - 166) / 2 - 20 =
        // 17, so the drawn board is 7 + 162 + 7 = 176 px tall. Each middle slice repeats the 18 px
        // band just under the top cap.
        int middleRows = (panelHeight - rowBase * 2) / rowHeight;
        int x = (240 - menuWidth >> 1) - 20;
        int rowY = y;
        g.setClip(x, rowY, menuWidth + 50, rowBase);
        g.drawImage(popupBoard, x, rowY, 0x14);
        rowY += rowBase;
        for(int j = 0; j < middleRows; j++)
        {
            g.setClip(x, rowY, menuWidth + 50, rowHeight);
            g.drawImage(popupBoard, x, rowY - rowBase, 0x14);
            rowY += rowHeight;
        }

        g.setClip(x, rowY, menuWidth + 50, rowBase);
        // Shifting the image up by rowBase + rowHeight shows its bottom cap in the last 7 px slot;
        // the shadow goes one cap height below.
        g.drawImage(popupBoard, x, rowY - rowBase - rowHeight, 0x14);
        resetClip(g);
        g.drawImage(popupShadow, x, rowY + rowBase, 0x14);
    }

    public static void resetClip(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Pads a name to a 20-character column: length 5 gives 15 spaces, and 20 or more gives none.
     */
    private static String padSpaces(int length)
    {
        String spaces = "";
        for(int j = length; j < 20; j++)
        {
            spaces = spaces + " ";
        }

        return spaces;
    }

    /**
     * Draws the medal result for a medal of 1-3, with the event, the store level and the player's
     * score and name. fallbackScores holds the fallback scores for the other places. Any other
     * medal value draws nothing.
     */
    public final void drawMedalScreen(Graphics g, int medal, int event, int level, 
            String score, String name, int fallbackScores[])
    {
        loadBackground();
        if(medal >= 1 && medal <= 3)
        {
            try
            {
                // Events 3 and 4 need an integer score. With gold the player tops the list;
                // otherwise rank 1 comes from the store entry, and a blank entry falls back to a
                // default name and fallbackScores[0]. Ranks 2 and 3 use fallback scores, except
                // the player's own rank.
                if(DeviceInfo.getEvent() == 4 || DeviceInfo.getEvent() == 3)
                {
                    int playerScore = Integer.parseInt(score);
                    g.drawImage(splashBackground, 0, 0, 0x14);
                    drawPanel(g, 70, 180);
                    DeviceInfo.medalSprite.drawFrame(g, medal - 1, 120, 70, 0);
                    String nameLines[] = {
                        "", "", ""
                    };
                    String scoreLines[] = {
                        "", "", ""
                    };
                    if(medal == 1)
                    {
                        nameLines[0] = (new StringBuffer()).append("1. ").append(name).append(padSpaces(name.trim().length())).toString();
                        scoreLines[0] = score;
                    } else
                    {
                        String entry[] = scores.getScoreEntry(event, level);
                        if(playerNames[0].equals(""))
                            playerNames[0] = entry[1];
                        if(playerNames[0].equals("PLAYER"))
                        {
                            // A default name is picked from the current millisecond modulo 5; if
                            // that matches the player's own slot, the name is not replaced on this
                            // frame.
                            int nameIndex = (int)(System.currentTimeMillis() % 5L);
                            if(DeviceInfo.getPlayerSlot() - 1 != nameIndex)
                                playerNames[0] = HighScoreStore.getDefaultName(nameIndex);
                        }
                        Thread.sleep(3L);
                        nameLines[0] = (new StringBuffer()).append("1.  ").append(playerNames[0].toUpperCase()).append(padSpaces(playerNames[0].trim().length())).toString();
                        scoreLines[0] = entry[0].toUpperCase();
                        System.out.println((new StringBuffer()).append("final Screen Data ").append(nameLines).toString());
                        if(entry[0].equals(" ") && entry[1].equals(" "))
                        {
                            if(playerNames[0].equals(""))
                            {
                                int nameIndex = (int)(System.currentTimeMillis() % 5L);
                                if(DeviceInfo.getPlayerSlot() - 1 != nameIndex)
                                    playerNames[0] = HighScoreStore.getDefaultName(nameIndex);
                            }
                            Thread.sleep(3L);
                            nameLines[0] = (new StringBuffer()).append("1.  ").append(playerNames[0]).append(padSpaces(playerNames[0].trim().length())).toString();
                            scoreLines[0] = (new StringBuffer()).append("   ").append(fallbackScores[0]).toString();
                        }
                    }
                    for(int rank = 1; rank < 3; rank++)
                    {
                        int rankScore = fallbackScores[rank];
                        if(playerNames[rank].equals(""))
                        {
                            int nameIndex = (int)(System.currentTimeMillis() % 5L);
                            if(DeviceInfo.getPlayerSlot() - 1 != nameIndex)
                                playerNames[rank] = HighScoreStore.getDefaultName(nameIndex);
                        }
                        String rankName = playerNames[rank];
                        if(medal == rank + 1)
                        {
                            rankScore = playerScore;
                            rankName = name;
                        }
                        System.out.println((new StringBuffer()).append(rankScore).append(" - ").append(rankName).toString());
                        nameLines[rank] = (new StringBuffer()).append(rank + 1).append(".  ").append(rankName).append(padSpaces(rankName.trim().length())).toString();
                        scoreLines[rank] = (new StringBuffer()).append("   ").append(rankScore).toString();
                    }

                    Thread.sleep(3L);
                    for(int row = 0; row < nameLines.length; row++)
                    {
                        font.drawString(g, nameLines[row], 30, (getHeight() >> 1) + row * (font.glyphHeight + font.lineGap), 20);
                        font.drawString(g, scoreLines[row], 30 + font.charWidth('N') * 8, (getHeight() >> 1) + row * (font.glyphHeight + font.lineGap), 20);
                    }

                    softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, false);
                    activeFont.drawString(g, langText[12], 120, 2, 17);
                    return;
                }
                g.drawImage(splashBackground, 0, 0, 0x14);
                drawPanel(g, 70, 180);
                DeviceInfo.medalSprite.drawFrame(g, medal - 1, 120, 70, 0);
                String nameLines[] = {
                    "", "", ""
                };
                String scoreLines[] = {
                    "", "", ""
                };
                String entry[] = scores.getScoreEntry(event, level);
                // Events 0 and 1 list DeviceInfo's ranking with formatted times. Other events show
                // the player at their own rank. Rank 1 comes from the stored entry unless it reads
                // "0" and "0", and the remaining ranks show the medal thresholds for the event.
                if(DeviceInfo.getEvent() != 0 && DeviceInfo.getEvent() != 1)
                {
                    for(int rank = 0; rank < 3; rank++)
                    {
                        String rankScore;
                        String rankName;
                        if(medal == rank + 1)
                        {
                            rankScore = score;
                            rankName = name;
                        } else
                        {
                            if(playerNames[rank].equals(""))
                            {
                                int nameIndex = (int)(System.currentTimeMillis() % 5L);
                                if(DeviceInfo.getPlayerSlot() - 1 != nameIndex)
                                    playerNames[rank] = HighScoreStore.getDefaultName(nameIndex);
                            }
                            if(rank == 0)
                            {
                                // With no stored record, rank 1 shows the gold threshold for the
                                // event, for example 9.5 for event 2.
                                if(entry[0].equals("0") && entry[1].equals("0"))
                                {
                                    rankScore = scoreThresholds[DeviceInfo.getEvent() - 2][rank];
                                    rankName = playerNames[rank];
                                    Thread.sleep(3L);
                                    System.out.println((new StringBuffer()).append("1111111111111111111111111==========>").append(rankScore).toString());
                                    System.out.println((new StringBuffer()).append("1111111111111111111111111==========>").append(rankName).toString());
                                    System.out.println((new StringBuffer()).append("1111111111playerName111111111111111==========>").append(name).toString());
                                } else
                                {
                                    rankName = entry[1].toUpperCase();
                                    rankScore = entry[0].toUpperCase();
                                    if((clock - DeviceInfo.phaseStart) % 1000L > 500L)
                                        font.drawWrapped(g, langText[78], getWidth() >> 3, getHeight() + 50, getWidth() - (getWidth() >> 5), getHeight(), 34);
                                    System.out.println((new StringBuffer()).append("22222222222222222222222==========>").append(rankScore).toString());
                                    System.out.println((new StringBuffer()).append("22222222222222222222222==========>").append(rankName).toString());
                                    System.out.println((new StringBuffer()).append("222222222222playerName22222222222==========>").append(name).toString());
                                }
                            } else
                            {
                                rankScore = scoreThresholds[DeviceInfo.getEvent() - 2][rank];
                                rankName = playerNames[rank];
                                Thread.sleep(3L);
                                System.out.println((new StringBuffer()).append("33333333333333333333333333==========>").append(rankScore).toString());
                                System.out.println((new StringBuffer()).append("33333333333333333333333333==========>").append(rankName).toString());
                                System.out.println((new StringBuffer()).append("33333333333333playerName333333333333==========>").append(name).toString());
                            }
                        }
                        System.out.println((new StringBuffer()).append(" @@@ -> ").append(entry[1].toUpperCase()).append(" ### -> ").append(entry[0].toUpperCase()).toString());
                        nameLines[rank] = (new StringBuffer()).append(rank + 1).append(" .  ").append(rankName).toString();
                        scoreLines[rank] = (new StringBuffer()).append("   ").append(rankScore).toString();
                    }

                } else
                {
                    for(int rank = 0; rank < 3; rank++)
                    {
                        String time = DeviceInfo.formatTime(DeviceInfo.ranking[rank]);
                        String rankName = DeviceInfo.rankNames[rank];
                        nameLines[rank] = (new StringBuffer()).append(rank + 1).append(".  ").append(rankName).append("  ").toString();
                        scoreLines[rank] = (new StringBuffer()).append("   ").append(time).toString();
                    }

                }
                for(int row = 0; row < nameLines.length; row++)
                {
                    font.drawString(g, nameLines[row], 30, (getHeight() >> 1) + row * (font.glyphHeight + font.lineGap), 20);
                    font.drawString(g, scoreLines[row], 30 + font.charWidth('N') * 8, (getHeight() >> 1) + row * (font.glyphHeight + font.lineGap), 20);
                }

                softkeySheet.drawAnimated(g, 0, clock, 0, 302, 0, false);
                activeFont.drawString(g, langText[12], 120, 2, 17);
                return;
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("Final Screen Exception ").append(exception.getMessage()).toString());
                return;
            }
        }
        try
        {
            throw new ArrayIndexOutOfBoundsException("Wrong Medal ID input")
                {
                };
        }
        catch(Exception exception1) { }
    }

    /**
     * The label and medal are recomputed each paint. Medals 1 to 3 draw the podium for events 0 to
     * 2, and event 2 passes the player's slot index with fallback scores 10, 9 and 8. Medal -1 or
     * 4 shows the label with a retry question.
     */
    private void drawResult(Graphics g)
    {
        resultText = resultLabel();
        switch(medalIndex)
        {
        case 1:
        case 2:
        case 3:
            try
            {
                switch(DeviceInfo.getEvent())
                {
                case 0:
                    drawMedalScreen(g, medalIndex, DeviceInfo.getEvent(), DeviceInfo.getPlayerSlot(), DeviceInfo.getScore(), getPlayerName(DeviceInfo.getPlayerSlot() - 1), new int[] {
                        0, 0, 0
                    });
                    break;

                case 1:
                    drawMedalScreen(g, medalIndex, DeviceInfo.getEvent(), DeviceInfo.getPlayerSlot(), DeviceInfo.getScore(), getPlayerName(DeviceInfo.getPlayerSlot() - 1), new int[] {
                        0, 0, 0
                    });
                    break;

                case 2:
                    drawMedalScreen(g, medalIndex, DeviceInfo.getEvent(), DeviceInfo.getPlayerSlot() - 1, DeviceInfo.getScore(), getPlayerName(DeviceInfo.getPlayerSlot() - 1), new int[] {
                        10, 9, 8
                    });
                    break;
                }
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("MainCanvas.lang[Lang.INDEX_CHARACTER_1+ MainCanvas.frameSelectedIdx]: ").append(exception.getMessage()).append(" frame ").append(frameIndex).toString());
            }
            break;

        case -1: 
        case 4:
            font.drawWrapped(g, (new StringBuffer()).append(resultText).append("\nDO YOU WANT TO TRY AGAIN?").toString(), getWidth() >> 6, 0, getWidth() - (getWidth() >> 5), getHeight(), 3);
            break;
        }
    }

    /**
     * Events 0 and 1 take the medal from DeviceInfo, which must be 1 to 4 to index medalNames.
     * Other events compare the parsed score against gold, silver and bronze in order, and the
     * first met wins. If none is met the label ends as KEEP TRYING with medal -1, for example 7.0
     * on event 2.
     */
    private String resultLabel()
    {
        String label = "";
        if(DeviceInfo.getEvent() == 0 || DeviceInfo.getEvent() == 1)
        {
            medalIndex = DeviceInfo.getMedal();
            label = medalNames[medalIndex - 1];
        } else
        {
            for(int i = 0; i < 3; i++)
            {
                scoreValue = Double.parseDouble(DeviceInfo.getScore());
                scoreThreshold = Double.parseDouble(scoreThresholds[DeviceInfo.getEvent() - 2][i]);
                if(scoreValue >= scoreThreshold)
                {
                    label = medalNames[i];
                    medalIndex = i + 1;
                    break;
                }
                label = medalNames[i + 1];
                medalIndex = -1;
            }

        }
        return label;
    }

    /**
     * Makes the next elapsedMillis measure from now, so time spent before this call is not counted
     * as a frame.
     */
    public static void resetClock()
    {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Chooses the track for resuming gameplay. Display states 1 to 3 get the short track, then a
     * known win or lose outcome picks its track. Events 3 and 4 go by the briefing screen: the
     * short track while it waits for a key, otherwise win or lose by its result.
     */
    private void resumeMusic()
    {
        System.out.println((new StringBuffer()).append("GameEngine.gameState===").append(DeviceInfo.displayState).toString());
        System.out.println("GameEngine.INGAME_TARGETDISP===1");
        System.out.println("GameEngine.INGAME_CONTROLDISP===2");
        if(DeviceInfo.displayState == 1 || DeviceInfo.displayState == 2 || DeviceInfo.displayState == 3)
        {
            System.out.println("in resume briefing sounddddddddddddd");
            playMusic(shortMusicId, 0, true);
        } else
        if(DeviceInfo.getOutcome() == 0)
            playMusic(winMusicId, 0, true);
        else
        if(DeviceInfo.getOutcome() == 1)
            playMusic(loseMusicId, 0, true);
        else
        if(DeviceInfo.getEvent() == 4 || DeviceInfo.getEvent() == 3)
        {
            System.out.println((new StringBuffer()).append("BREAFING::").append(Briefing.waitingKey).toString());
            // engine.currentScreen must be a Briefing here, since it is cast without a check.
            if(!Briefing.finished && DeviceInfo.stage == 0 && ((Briefing)engine.currentScreen).open && Briefing.waitingKey)
                playMusic(shortMusicId, 0, true);
            else
            if(!Briefing.finished && ((Briefing)engine.currentScreen).open && !Briefing.waitingKey)
                if(engine.currentScreen.result == -1)
                {
                    getSound().stopAll();
                    DeviceInfo.canvas.playMusic(loseMusicId, 0, true);
                } else
                {
                    getSound().stopAll();
                    DeviceInfo.canvas.playMusic(winMusicId, 0, true);
                }
        }
    }
}
