package app.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.junglympics.Mid;

/**
 * Base for a scored screen that shows instructions one at a time, then the score and medal result.
 * Subclasses supply updateState and finishLevel. In MODE_QUALIFIER_SCREEN the subclass must also
 * be a Selector, because paint casts this to it.
 */
public abstract class Briefing {
// Values for gameMode
    static final int MODE_NORMAL_GAME = 0;
    static final int MODE_CAMPAIGN = 1;

// Values for mode
    final static int MODE_MEDAL_SCREEN = 0;
    final static int MODE_QUALIFIER_SCREEN = 1;

    public boolean open = false;
    public int score = 0;    // score of the player
    public int result = -1;    // result of the player; 1 to 3 for a medal, -1 for 'TRY AGAIN'
    private int mode = 0;
    public short animalId = -1;
    public short gameMode = -1;

    public static Image spareImage = null;
    public static Image backgroundImage = null;
    public static Image panelImage = null;
    public static Image timeBarImage = null;

    public int scoreStep = 0;    // the number of points that create gap between different type of medals
    public int targetScore = 0;    // the target score for that level
    // String[][][] The instructions shown before play, indexed by [mode][gameMode][keyIndex].
    // A "P5" entry is shown as an animated key prompt instead of text.
    public String[][][] keySequence = {
            {
                    {MainCanvas.langText[98], MainCanvas.langText[99], "P5"},
                    {MainCanvas.langText[110], "P5"}

            },
            {
                    {MainCanvas.langText[100], MainCanvas.langText[101], "P5"},
                    {MainCanvas.langText[109], "P5"}
            }
    };
    // short The index in the above array used to get the strings (which string should be shown).
    public short keyIndex = 0;
    /**
     * Order matters: pickMedal maps index i to result i + 1, so index 0 is the highest tier. The
     * last entry is shown whenever no medal is won.
     */
    private static final String[] medalNames = {
            MainCanvas.langText[79],
            MainCanvas.langText[80],
            MainCanvas.langText[81],
            MainCanvas.langText[82]
    };
    public static AnimationPlayer animation = null;
    public boolean medalShown = false;
    public static boolean finished = false;
    public static boolean playing = true;
    public static boolean waitingKey = true;

    // When key prompt is shown, the key image is animated to convet to "Press" key before delay
    // The animation only happens once for 500ms, when the prompt is shown again, the interval between 2 key images
    // should be reset to 500ms
    public long promptStartTime = 0;

    public Briefing(int mode) {
        try {
            DeviceInfo.controlKeyAnimation = null;
            DeviceInfo.extraAsset = null;
            DeviceInfo.overlayAsset = null;
            ResourceLoader.getInstance();
            backgroundImage = ResourceLoader.loadImage("bg02.png");

            // Gap between medal thresholds. For example, with targetScore 80 and step 10 the
            // thresholds are 80, 70 and 60.
            scoreStep = (mode == MODE_MEDAL_SCREEN) ? 10 : 4;
            // Outside the medal screen the background starts null, but paint reloads it on its
            // first call.
            if (mode != MODE_MEDAL_SCREEN) {
                backgroundImage = null;
            }
            DeviceInfo.elapsedTime = 0;
            medalShown = false;
            ResourceLoader.getInstance();
            panelImage = ResourceLoader.loadImage("gamePanel.png");

            animation = new AnimationPlayer(new AnimationTrack(MainCanvas.loadResource("bow_arrow.ajo"), -1, true));
            ResourceLoader.getInstance();
            timeBarImage = ResourceLoader.loadImage("timebar.png");

            waitingKey = true;

            this.open = true;
            this.keyIndex = 0;        // reset the index of the instruction
            this.mode = mode;
            // Table 4 holds medal-screen scores and table 3 holds qualifier scores, matching the
            // ids used in submitScore and paintOverlay.
            MainCanvas.scores.setTrialData(4, 79);
            MainCanvas.scores.setTrialData(3, 14);
            // Both tables get a default entry only when table 4 reads "0". Table 3 is not checked
            // on its own.
            if (MainCanvas.scores.getScore(4).equals("0")) {
                MainCanvas.scores.fillEntries(4, "PLAYER", 100);
                MainCanvas.scores.fillEntries(3, "PLAYER", 20);
            }
            finished = false;
            playing = true;
            System.gc();    // Indicate GC may be needed.
        } catch (Exception ex) {
            System.out.println("ShootGame Abstract Exception : " + ex.getMessage());
        }
    }

    /*
     * Method: paint()
     * Description: Draws the background of the Shoot game screen.
     */
    public void paint(Graphics g) {
        if (backgroundImage == null) {
            try {
                ResourceLoader.getInstance();
                backgroundImage = ResourceLoader.loadImage("bg02.png");
            } catch (Exception exc) {
                System.out.println("Exception at loading bg image: " + exc.getMessage());
            }
        }

        g.setColor(0xFFFFFF);                                            // white
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());                     // filling the screen with white color
        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);    // drawing the background image for the Shoot games

        // A ClassCastException is thrown here if a qualifier-mode instance is not a Selector.
        if (mode == MODE_QUALIFIER_SCREEN) {
            ((Selector) this).drawAimDots(g);
        }
    }


    /*
     * Method: updateState()   abstract method
     * Description: Method that needs to be overriden in the subclasses of the Shoot game.
     * The method defines what is performed while the game is running.
     */
    public abstract void updateState();


    /*
     * Method: handleKey()
     * Description: Handles the key events.
     * @param keyCode int The key code of the key that was pressed
     */
    public void handleKey(int keyCode) {
        System.out.println("loading key sg " + MainCanvas.loading);
        if (MainCanvas.loading) {
            return;
        }
        // Key 1 on a failed result advances only once the result screen is up. The display
        // state must be 7, which paintOverlay sets.
        if (keyCode == 1 && result == -1 && medalShown && open && !waitingKey && DeviceInfo.getDisplayState() == 7) {
            MainCanvas.engine.advance();
            return;
        }

        // Keys KEY_NUM5, 2 and 0 step through the instructions. Key 0 cannot skip a "P5" key
        // prompt.
        if ((keyCode == Canvas.KEY_NUM5 || keyCode == 2 || 0 == keyCode) &&
                waitingKey) {
            if (keySequence[mode][gameMode][keyIndex].equals("P5") && 0 == keyCode) return;
            keyIndex++;    // Looping thru the indexes of the instructon so they can be displayed one by one
            // If the last instruction has reached
            if (keyIndex == keySequence[mode][gameMode].length) {
                waitingKey = false;    // the briefing screen is closed
                open = false;
                keyIndex = 0;    // reset the index of of all key instrcutions
                MainCanvas.getSound().stopAll();

                finished = true;
                playing = false;

            }
        }
        if (0 == keyCode || 2 == keyCode || keyCode == Canvas.KEY_NUM5) {
            if (!waitingKey && open && gameMode == MODE_NORMAL_GAME) {
                System.out.println("Navigate to Qualifier Screen");
                // Normal game: the first press reveals the medal screen unless result is 1. A
                // result of 1 advances straight away. Any other later press ends the level.
                if (!medalShown && result != 1) {
                    medalShown = true;
                    System.out.println("Medal Screen true");
                    return;
                } else if (result == 1) {
                    MainCanvas.engine.advance();
                    return;
                }
                finishLevel();
            }
            else if (!waitingKey && open && gameMode == MODE_CAMPAIGN) {
                System.out.println("Final Screen");
                // Campaign: the first press reveals the medal screen. The next one ends the level
                // on a failed result, otherwise it advances.
                if (!medalShown) {
                    medalShown = true;
                    System.out.println("Medal Screen true");
                    return;
                }
                if (this.result == -1) {
                    finishLevel();
                } else {
                    MainCanvas.engine.advance();
                }
                System.out.println("Navigate to Qualifier screen 2");
            }
            else if (!waitingKey && open && this.result == -1) {
                finishLevel();
                finished = false;
                playing = true;
                MainCanvas.getSound().stopAll();
                if (gameMode == MODE_NORMAL_GAME) {

                    Mid.canvas.playMusic(MainCanvas.shortMusicId, 0, true);
                }
            }
        }
    }

    public abstract void finishLevel();

    /**
     * Ends the round the way the last instruction closes the briefing.
     */
    public final void close() {
        waitingKey = false;
        open = false;
        keyIndex = 0;
        MainCanvas.getSound().stopAll();
        finished = true;
        playing = false;
    }

    /**
     * Method: paintOverlay
     * Description: Method to draw the briefing screen.
     * Draws the key sequence for the instruction in the center of it,
     * one key sequence is displayed at a time, the next one is displayed when we press a key.
     * @param g Graphics
     */
    public final void paintOverlay(Graphics g) {
        // Cleared on every paint, so finished is true only between a closing key press and the
        // next paint.
        finished = false;
        if (open && waitingKey) {
            // the "P5" entry is a key image, drawn from the ajo file
            if (keySequence[mode][gameMode][keyIndex].equals("P5")) {
                // Displaying AJO image if it is loaded from file successfully
                if (DeviceInfo.controlKeyAnimation != null) {
                    // If the prompt was not shown last time, the AJO counter needs to reset, otherwise the prompt key image
                    // will become "Press" key image instantly
                    if (promptStartTime == 0 || System.currentTimeMillis() - promptStartTime > 1000) {
                        promptStartTime = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - promptStartTime < 500) {
                        DeviceInfo.controlKeyAnimation.play(g, 7, System.currentTimeMillis() - promptStartTime, 110, 170 + 125 - DeviceInfo.controlKeyAnimation.track.getFrameHeight(0),
                                0, true);
                    }
                } else {
                    // Created on first paint because the constructor clears it. Nothing is drawn
                    // on that frame.
                    DeviceInfo.controlKeyAnimation = new AnimationPlayer(
                            new AnimationTrack(ResourceLoader.getInstance().readResource("controlkey.ajo"), -1, true));
                }
                return;
            } else {
                // In campaign mode the last instruction is drawn without the panel.
                if (keyIndex != keySequence[mode][gameMode].length - 1 || this.gameMode != MODE_CAMPAIGN) {
                    g.drawImage(panelImage, (getScreenWidth() >> 1), (getScreenHeight() >> 1) + 10,
                            Graphics.HCENTER | Graphics.VCENTER);

                }
            }
        } else {
            try {
                // Slows each result frame by 20 ms.
                Thread.sleep(20);
            } catch (Exception e) {
            }
            if (!medalShown) {
                g.drawImage(panelImage, (getScreenWidth() >> 1), (getScreenHeight() >> 1) + 10,
                        Graphics.HCENTER | Graphics.VCENTER);
                // x = 120 is the horizontal centre of the fixed 240-pixel width.
                MainCanvas.activeFont.drawString(g, "" + score, 120,
                        (getScreenHeight() >> 1) - (panelImage.getHeight() >> 1) + MainCanvas.activeFont.glyphHeight + 25,
                        Graphics.TOP | Graphics.HCENTER);
                if (gameMode == MODE_CAMPAIGN) {
                    // Recomputes result from score before the branch below reads it.
                    pickMedal();
                }
                // handleKey's key-1 branch requires this state.
                DeviceInfo.displayState = 7;

                if (result == -1) {
                    MainCanvas.font.drawString(g, MainCanvas.langText[82], 120, (getScreenHeight() >> 1),
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                else {
                    if (gameMode == MODE_NORMAL_GAME) {
                        MainCanvas.font.drawWrapped(g, MainCanvas.langText[85],
                                getScreenWidth() >> 6, 0, getScreenWidth() - (getScreenWidth() >> 5), getScreenHeight(),
                                Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        MainCanvas.font.drawString(g, pickMedal(), 120, (getScreenHeight() >> 1),
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                MainCanvas.softkeySheet.drawAnimated(g, 0, MainCanvas.clock, 0, 302, 0, false);
                return;
            } else {
                // The engine frees the splash background on every tick; this loads it again to draw it.
                MainCanvas.drawBackground(g);

                if (result == -1) {
                    MainCanvas.activeFont.drawString(g, MainCanvas.langText[83], 120, 2,
                            Graphics.TOP | Graphics.HCENTER);
                }
                MainCanvas.drawPanel(g, 70, 180);
            }
        }
        // Reached only when no key prompt is showing and the result panel has already given way to
        // the medal screen.
        promptStartTime = 0;    // reset the prompt time, so the prompt can be animated again
        if (keyIndex != keySequence[mode][gameMode].length - 1 || gameMode != MODE_CAMPAIGN) {

            MainCanvas.softkeySheet.drawAnimated(g, 0, MainCanvas.clock, 0, 302, 0, false);
        }

        if (waitingKey == false) {
            if (gameMode == MODE_NORMAL_GAME) {
                // Normal mode draws extra text only on a failed result.
                switch (this.result) {
                    case -1:    // no medal
                        MainCanvas.softkeySheet.drawAnimated(g, 2, MainCanvas.clock, 222, 302, 0, false);
                        MainCanvas.font.drawWrapped(g, MainCanvas.langText[70], getScreenWidth() >> 6, 0, getScreenWidth() - (getScreenWidth() >> 5), getScreenHeight(), Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (this.gameMode == MODE_CAMPAIGN) {
                switch (this.result) {
                    case -1:    // no medal
                        MainCanvas.softkeySheet.drawAnimated(g, 2, MainCanvas.clock, 222, 302, 0, false);
                        MainCanvas.font.drawWrapped(g, MainCanvas.langText[70], getScreenWidth() >> 6, 0, getScreenWidth() - (getScreenWidth() >> 5), getScreenHeight(), Graphics.HCENTER | Graphics.VCENTER);

                        break;
                    case 1:        // one of the three medals
                    case 2:
                    case 3:
                        pickMedal();
                        if (medalShown) {
                            try {
                                // The third argument is the score table id, 4 or 3. The thresholds
                                // passed are, for example, {80, 70, 60} for target 80 and step 10.
                                Mid.canvas.drawMedalScreen(g, this.result, (this.mode == MODE_MEDAL_SCREEN) ? 4 : 3, this.animalId, Integer.toString(this.score),
                                        (MainCanvas.getPlayerName(DeviceInfo.getPlayerSlot() - 1)), new int[]{targetScore, targetScore - scoreStep, targetScore - scoreStep * 2});
                            } catch (Exception ex) {
                                System.out.println("MainCanvas.langText[Lang.INDEX_CHARACTER_1+ MainCanvas.frameSelectedIdx]: " + ex.getMessage() + " frame " + MainCanvas.frameIndex);
                            }
                        }
                        break;
                }
                System.out.println("Shooooooooooooot Record " + DeviceInfo.getScore() + " score " + score + " type "
                        + MainCanvas.getPlayerName(DeviceInfo.getPlayerSlot() - 1));

            }
            DeviceInfo.displayState = 7;
        } else {
            MainCanvas.font.drawWrappedChars(g, keySequence[this.mode][gameMode][keyIndex].toCharArray(), 0,
                    64 + (panelImage.getHeight() >> 2) - 5, panelImage.getWidth(), panelImage.getHeight() - 10,
                    Graphics.HCENTER | Graphics.VCENTER);

        }
    }


    /**
     * Records the score, settles result and starts the win or lose music. Normal games take result
     * from the score table. Campaign games record a table entry only when score reaches
     * targetScore.
     */
    public final void submitScore() {
        System.out.println("Animal ID : " + animalId);
        if (mode == MODE_MEDAL_SCREEN && gameMode == MODE_NORMAL_GAME) {
            System.out.println("gameMode===" + gameMode);
            this.result = MainCanvas.scores.compareAndStore(4, this.animalId, Integer.toString(this.score), false);
            System.out.println("gameMode===" + gameMode);
        } else if (mode == MODE_QUALIFIER_SCREEN && gameMode == MODE_NORMAL_GAME) {
            this.result = MainCanvas.scores.compareAndStore(3, this.animalId, Integer.toString(this.score), false);
        }

        System.out.println("gameScore===" + score);
        System.out.println("targetScore===" + targetScore);
        System.out.println("shootGameType===" + mode);
        try {
            if (mode == MODE_MEDAL_SCREEN && this.gameMode == MODE_CAMPAIGN) {
                MainCanvas.scores.insertRecordEntry(4, this.animalId, MainCanvas.getPlayerName(DeviceInfo.getPlayerSlot() - 1), Integer.toString(this.score), false);
                if (score >= targetScore) {
                    this.result = MainCanvas.scores.storeScoreIfHigher(4, this.animalId, MainCanvas.getPlayerName(MainCanvas.frameIndex), score, false);
                }
            } else if (mode == MODE_QUALIFIER_SCREEN && this.gameMode == MODE_CAMPAIGN) {
                MainCanvas.scores.insertRecordEntry(3, this.animalId, MainCanvas.getPlayerName(DeviceInfo.getPlayerSlot() - 1), Integer.toString(score), false);
                if (score >= targetScore) {
                    this.result = MainCanvas.scores.storeScoreIfHigher(3, this.animalId, MainCanvas.getPlayerName(MainCanvas.frameIndex), score, false);
                }
            }
        } catch (Exception ex) {
            System.out.println("MainCanvas.langText[Lang.INDEX_CHARACTER_1+ MainCanvas.frameSelectedIdx]222222: " + ex.getMessage());
        }
        // A non-failed result is replaced by the medal tier from pickMedal.
        if (result != -1) {
            pickMedal();
        }
        // The win thresholds are fixed at 20 and 80 and do not follow targetScore.
        if (mode == MODE_QUALIFIER_SCREEN && score >= 20) {
            try {
                System.out.println("in win musicccccccccccccc == ");
                // Slot 3 is released before stopAll and before the new track starts.
                if (SoundManager.players[3] != null) {
                    SoundManager.players[3].stop();
                    SoundManager.players[3].close();
                    SoundManager.players[3] = null;
                    Thread.sleep(50);
                }
                MainCanvas.getSound().stopAll();
                Thread.sleep(50);
                Mid.canvas.playMusic(MainCanvas.winMusicId, 0, true);
            } catch (Exception ex) {
            }
        }
        else if (mode == MODE_MEDAL_SCREEN && score >= 80) {
            try {
                System.out.println("in win musicccccccccccccc == ");
                if (SoundManager.players[3] != null) {
                    SoundManager.players[3].stop();
                    SoundManager.players[3].close();
                    SoundManager.players[3] = null;
                    Thread.sleep(50);
                }
                MainCanvas.getSound().stopAll();
                Thread.sleep(50);
                Mid.canvas.playMusic(MainCanvas.winMusicId, 0, true);
            } catch (Exception ex) {
            }
        } else {
            try {
                if (SoundManager.players[3] != null) {
                    SoundManager.players[3].stop();
                    SoundManager.players[3].close();
                    SoundManager.players[3] = null;
                    Thread.sleep(50);
                }
                MainCanvas.getSound().stopAll();
                Thread.sleep(50);
                Mid.canvas.playMusic(MainCanvas.loseMusicId, 0, true);
            } catch (Exception ex) {
            }

        }
    }


    /**
     * Returns the medal name and sets result. With target 80 and step 10: a score of 85 gives 1,
     * 72 gives 2 and 61 gives 3. A score of 55 passes the fourth threshold (50), but 4 is mapped
     * to -1, and 40 also gives -1. Both -1 cases return the last name. With step 0 every tier
     * threshold equals targetScore.
     */
    public final String pickMedal() {
        String medalName = "";
        for (int i = 0; i < medalNames.length; ++i) {
            if (this.score < targetScore - i * scoreStep) { // score is below this medal's threshold
                medalName = medalNames[medalNames.length - 1];
                this.result = -1;
            } else {
                medalName = medalNames[i];    // The medal result is established
                this.result = (i + 1);    // (+1) increase the value of the result
                if (this.result > 3) {
                    this.result = -1;
                }
                break;                // when all are assigned the loop breaks.
            }
        }
        return medalName;

    }


    /**
     * The fixed 240x320 size is what the literal 120 and 302 coordinates in this class assume.
     */
    public static int getScreenWidth() {
        return 240;
    }

    public static int getScreenHeight() {
        return 320;
    }
}
