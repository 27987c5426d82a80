/*
 * Runs a timed shooting game. In each round three targets travel along arcs on rows 0 to 2 while a
 * crosshair sweeps a narrow arc on the row the player picks. updateState is the game tick: it
 * sweeps the aim, starts rounds, launches targets from a random row pattern, moves them, counts
 * down seconds and ends the game on timeout. handleKey calls checkHit, which spends a shot and
 * scores a target under the crosshair, and paint draws the targets, crosshair, bonus animation and
 * HUD. When time, shots or the normal-mode score limit run out, open is set and submitScore runs;
 * finishLevel resets everything for another play.
 */
package app.menu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.junglympics.Mid;

public final class Selector extends Briefing {

    /**
     * Each triple gives, per slot, the row that slot's target flies on. A round uses one triple,
     * chosen from the clock modulo the 18 entries.
     */
    private static final short[][] shotPatterns = new short[][]{{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}, {0, 0, 1}, {0, 0, 2}, {1, 1, 0}, {1, 1, 2}, {2, 2, 0}, {2, 2, 1}, {0, 1, 0}, {0, 2, 0}, {1, 0, 1}, {1, 2, 1}, {2, 0, 2}, {2, 1, 2}};
    private int centerX = 0;
    private int dirX = 0;
    private int centerY = 0;
    private int dirY = 0;
    private int radius = 0;
    private Image crosshairImage = null;
    private Image dotImage = null;
    private int shotInterval = 2500;
    /**
     * checkHit sets this so that the next drawBonusBar starts the bonus animation clock.
     */
    private boolean timerStartPending = false;
    /**
     * The crosshair sweeps between these angles, in degrees, one degree per moveAim call.
     */
    private int[] angleBounds = {255, 272};
    private int angle = 260;
    private short angleStep = 1;
    private short aimColumn = 1;
    private int targetX = -1;
    private int targetY = -1;
    private int shotIndex = 0;
    private long lastShotTime = 0L;
    private long lastAimTime = 0L;
    private long lastMoveTime = 0L;
    /**
     * Three target slots, each with these entries: 0 x, 1 y, 2 launched flag, 3 hit flag, 4 angle
     * in degrees, 5 done flag, 6 animation id, 7 animation time, 8 row (-1 means no target).
     */
    private int[][] shotSlots = new int[3][9];
    private short patternIndex = 1;
    /**
     * Targets start at 220 degrees and are done at 300.
     */
    private int[] angleRange = {220, 300};
    private int shotsLeft = 0;
    private long timeLeft = 0L;
    private long lastSecondTime = 0L;
    private static AnimationPlayer fruitAnim = null;
    public long elapsedTime = 0L;
    public long startTime = 0L;
    public static boolean gameOver = false;

    public Selector(short gameMode, short animalIndex) {
        super(MODE_QUALIFIER_SCREEN);
        MainCanvas.splashBackground = null;
        MainCanvas.titleImage = null;
        MainCanvas.titleFrame = null;
        // Aim and targets lie on circles of radius 3w/4 centred at (5w/8, 40 + radius), with each
        // row lowered by dirY. For w = 240: radius 180, centre (150, 220), dirY 56, so at 270
        // degrees row 0 is at y 40 and row 2 at y 152.
        this.radius = (Briefing.getScreenWidth() >> 1) + (Briefing.getScreenWidth() >> 2);
        this.centerX = (Briefing.getScreenWidth() >> 1) + (Briefing.getScreenWidth() >> 3);
        this.centerY = 40 + this.radius;
        this.dirX = 0;
        this.dirY = (this.radius >> 2) + (this.radius >> 4);
        this.animalId = (short) (animalIndex - 1);
        this.gameMode = gameMode;
        this.shotsLeft = 30;
        resetTimer();
        this.targetScore = this.gameMode == MODE_NORMAL_GAME ? 15 : 20;
        try {
            fruitAnim = new AnimationPlayer(new AnimationTrack(MainCanvas.loadResource("fruit_anim.ajo"), -1, true));
            ResourceLoader.getInstance();
            this.crosshairImage = ResourceLoader.loadImage("cr.png");
            ResourceLoader.getInstance();
            this.dotImage = ResourceLoader.loadImage("dot.png");
        } catch (Exception e) {
            System.out.println("Shoot2 Exception ex: " + e.getMessage());
        }
        gameOver = false;
        System.gc();
        System.out.println("Width: " + Briefing.getScreenWidth() + " Height: " + Briefing.getScreenHeight());
    }

    /**
     * Nulls the shared images and animations of this screen and of ArcheryGame so that they can be
     * garbage-collected.
     */
    public static void releaseResources() {
        if (Briefing.backgroundImage != null) {
            Briefing.backgroundImage = null;
        }
        if (Briefing.panelImage != null) {
            Briefing.panelImage = null;
        }
        if (Briefing.animation != null) {
            Briefing.animation = null;
        }
        if (Briefing.timeBarImage != null) {
            Briefing.timeBarImage = null;
        }
        if (Briefing.spareImage != null) {
            Briefing.spareImage = null;
        }
        if (fruitAnim != null) {
            fruitAnim = null;
        }
        if (ArcheryGame.imgTarget != null) {
            ArcheryGame.imgTarget = null;
        }
        if (ArcheryGame.imgCrosshair != null) {
            ArcheryGame.imgCrosshair = null;
        }
        if (ArcheryGame.imgTargetStand != null) {
            ArcheryGame.imgTargetStand = null;
        }
        if (ArcheryGame.backgroundImage != null) {
            ArcheryGame.backgroundImage = null;
        }
        if (ArcheryGame.imgPowerOfArrow != null) {
            ArcheryGame.imgPowerOfArrow = null;
        }
        System.out.println("after loading reach here ///////////////////");
    }

    private void resetTimer() {
        this.timeLeft = this.gameMode == MODE_NORMAL_GAME ? 100L : 80L;
    }

    /**
     * Drawing order sets the overlap: targets first, then the crosshair centred on the aim point
     * (anchor 3), then the bonus bar and HUD, with the overlay on top while open.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        this.drawShots(g);
        g.drawImage(this.crosshairImage, this.targetX, this.targetY, 3);
        this.drawBonusBar(g);
        this.drawHud(g);
        if (super.open) {
            this.paintOverlay(g);
        }
    }

    private void drawHud(Graphics g) {
        // Anchors 24, 20 and 17 are top-right, top-left and top-centre: shots used out of 30 go on
        // the right, time on the left and score in the middle.
        g.drawImage(timeBarImage, getScreenWidth(), 2, 24);
        MainCanvas.font.drawString(g, 30 - this.shotsLeft + "/" + 30, getScreenWidth() - (timeBarImage.getWidth() >> 1), timeBarImage.getHeight() >> 3, 17);
        // Example: 75 seconds left is shown as 01 : 15.
        String label = (new StringBuffer()).append(this.timeLeft / 60L > 9L ? "" : "0").append(this.timeLeft / 60L).toString() + " : " + (this.timeLeft % 60L > 9L ? "" : "0") + this.timeLeft % 60L;
        g.drawImage(timeBarImage, 0, 2, 20);
        MainCanvas.font.drawString(g, label, timeBarImage.getWidth() >> 1, timeBarImage.getHeight() >> 3, 17);
        g.drawImage(timeBarImage, getScreenWidth() >> 1, 2, 17);
        MainCanvas.font.drawString(g, "" + super.score, getScreenWidth() >> 1, timeBarImage.getHeight() >> 3, 17);
    }

    /**
     * The animation clock starts on the first paint after a shot and counts real milliseconds.
     * When the animation finishes, both times return to 0, which holds it at its start until the
     * next shot.
     */
    private void drawBonusBar(Graphics g) {
        if (this.timerStartPending) {
            this.startTime = System.currentTimeMillis();
            this.timerStartPending = false;
        }
        if (this.startTime > 0L) {
            this.elapsedTime = System.currentTimeMillis() - this.startTime;
        }
        animation.play(g, 0, this.elapsedTime, (getScreenWidth() >> 1) - 10, getScreenHeight(), 0, false);
        if (animation.isFinished()) {
            this.elapsedTime = 0L;
            this.startTime = 0L;
            animation.reset();
        }
    }

    /**
     * Only launched, unfinished slots with a row are drawn. A hit target's animation time grows by
     * 50 per paint, so its hit animation plays; an unhit target stays at time 0.
     */
    private void drawShots(Graphics g) {
        for (int i = 0; i < this.shotSlots.length; ++i) {
            if (this.shotSlots[i][5] == 0 && this.shotSlots[i][2] == 1 && this.shotSlots[i][8] != -1) {
                if (this.shotSlots[i][3] == 1 && this.shotSlots[i][5] == 0) {
                    this.shotSlots[i][7] += 50;
                    fruitAnim.play(g, this.shotSlots[i][6], this.shotSlots[i][7], this.shotSlots[i][0], this.shotSlots[i][1], false);
                }
                if (this.shotSlots[i][3] == 0 && this.shotSlots[i][5] == 0) {
                    fruitAnim.play(g, this.shotSlots[i][6], this.shotSlots[i][7], this.shotSlots[i][0], this.shotSlots[i][1], false);
                    g.setColor(0xff0000);
                }
                // fruitAnim is shared by all slots, so this reads the player state after this
                // slot's play. A finished animation retires the slot. This is also where the game
                // ends after a hit that used the last shot or reached 15 in normal mode.
                if (fruitAnim.isFinished()) {
                    fruitAnim.reset();
                    this.shotSlots[i][5] = 1;
                    if (this.shotsLeft == 0 && !super.open || this.gameMode == MODE_NORMAL_GAME && super.score >= 15 && !super.open) {
                        super.open = true;
                        this.submitScore();
                    }
                }
            }
        }
    }

    /**
     * Draws 17 dots per row, every 5 degrees from 220 to 300, each shifted by 3 degrees and
     * anchored left and vertically centred (anchor 6).
     */
    public final void drawAimDots(Graphics g) {
        g.setColor(0xff0000);
        for (int i = 0; i < 3; ++i) {
            for (int j = this.angleRange[0]; j <= this.angleRange[1]; j += 5) {
                int px = (int) (this.radius * Math.cos(Math.toRadians(j + 3)));
                int py = (int) (this.radius * Math.sin(Math.toRadians(j + 3)));
                g.drawImage(this.dotImage, (this.centerX - i * this.dirX) + px, (this.centerY + i * this.dirY) + py, 6);
            }
        }
    }

    /**
     * Returns every slot to unlaunched at 220 degrees with no row, so allShotsDone stays false
     * until all three are launched again and finish.
     */
    private void resetShots() {
        for (int i = 0; i < this.shotSlots.length; ++i) {
            this.shotSlots[i][2] = 0;
            this.shotSlots[i][3] = 0;
            this.shotSlots[i][4] = this.angleRange[0];
            this.shotSlots[i][5] = 0;
            this.shotSlots[i][0] = 0;
            this.shotSlots[i][1] = 0;
            this.shotSlots[i][6] = 0;
            this.shotSlots[i][7] = 0;
            this.shotSlots[i][8] = -1;
        }
    }

    /**
     * The aim moves every 100 ms. A new round (shotIndex 0) resets the slots and picks a pattern;
     * after that, one slot is launched per shotInterval until shotIndex passes 3. Targets advance
     * one degree every 20 ms in normal mode and every 10 ms otherwise, so the 80-degree crossing
     * takes at least about 1.6 s or 0.8 s.
     */
    public final void updateState() {
        try {
            if (System.currentTimeMillis() - this.lastAimTime > 100L) {
                this.moveAim();
                this.lastAimTime = System.currentTimeMillis();
            }
            if (this.shotIndex == 0 && !super.open) {
                this.resetShots();
                this.patternIndex = (short) (System.currentTimeMillis() % shotPatterns.length);
                ++this.shotIndex;
            } else if (this.shotIndex > 0) {
                if (System.currentTimeMillis() - this.lastShotTime > this.shotInterval) {
                    if (this.shotIndex - 1 < this.shotSlots.length) {
                        this.fireShot(this.shotIndex - 1);
                        ++this.shotIndex;
                    }
                    this.lastShotTime = System.currentTimeMillis();
                }
                int updateDelay = this.gameMode == MODE_NORMAL_GAME ? 20 : 10;
                if (System.currentTimeMillis() - this.lastMoveTime > updateDelay) {
                    this.updateShotPositions();
                    this.lastMoveTime = System.currentTimeMillis();
                }
                // When all three slots are done, the next tick starts a new round. If the clock
                // has already reached 0, the game also closes here.
                if (this.allShotsDone()) {
                    this.shotIndex = 0;
                    if (this.timeLeft == 0L && !super.open) {
                        super.open = true;
                        this.submitScore();
                    }
                }
            }
            // The clock loses one second per real second, and only while the overlay is closed.
            if (System.currentTimeMillis() - this.lastSecondTime > 1000L && this.timeLeft > 0L && !super.open) {
                --this.timeLeft;
                this.lastSecondTime = System.currentTimeMillis();
            }
            // gameOver makes this timeout ending run once, until finishLevel or a new Selector
            // clears it.
            if (this.timeLeft <= 0L && !gameOver) {
                super.open = true;
                gameOver = true;
                this.submitScore();
            }
            Thread.sleep(10L);
        } catch (Exception e) {
        }

    }

    /**
     * The angle bounces between the bounds: at 272 the step turns to -1. Example with w = 240,
     * angle 260 and row 1: x = 150 - 31 = 119, y = 220 - 177 + 56 = 99.
     */
    private void moveAim() {
        if (this.angle == this.angleBounds[1]) {
            this.angleStep = -1;
        } else if (this.angle == this.angleBounds[0]) {
            this.angleStep = 1;
        }
        this.angle += this.angleStep;
        this.targetX = (int) (this.radius * Math.cos(Math.toRadians(this.angle)));
        this.targetX += this.centerX - this.aimColumn * this.dirX;
        this.targetY = (int) (this.radius * Math.sin(Math.toRadians(this.angle)));
        this.targetY += this.centerY + this.aimColumn * this.dirY;
    }

    private boolean allShotsDone() {
        for (int i = 0; i < this.shotSlots.length; ++i) {
            if (this.shotSlots[i][5] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recomputes every slot's position from its angle and row, but only launched, unfinished slots
     * advance. A hit target keeps moving while its animation plays.
     */
    private void updateShotPositions() {
        for (int i = 0; i < this.shotSlots.length; ++i) {
            this.shotSlots[i][0] = (int) (this.radius * Math.cos(Math.toRadians(this.shotSlots[i][4])));
            this.shotSlots[i][0] += this.centerX - this.shotSlots[i][8] * this.dirX;
            this.shotSlots[i][1] = (int) (this.radius * Math.sin(Math.toRadians(this.shotSlots[i][4])));
            this.shotSlots[i][1] += this.centerY + this.shotSlots[i][8] * this.dirY;
            if (this.shotSlots[i][2] == 1 && this.shotSlots[i][5] == 0) {
                ++this.shotSlots[i][4];
                if (this.shotSlots[i][4] >= this.angleRange[1]) {
                    this.shotSlots[i][5] = 1;
                }
            }
        }
    }

    /**
     * Animation id = (ms % 2) * 3 + (2 - row), giving 0 to 5: row 0 gets 2 or 5, and row 2 gets 0
     * or 3.
     */
    private void fireShot(int slotIndex) {
        this.shotSlots[slotIndex][2] = 1;
        this.shotSlots[slotIndex][8] = shotPatterns[this.patternIndex][slotIndex];
        this.shotSlots[slotIndex][0] = (int) (this.radius * Math.cos(Math.toRadians(this.shotSlots[slotIndex][4])));
        this.shotSlots[slotIndex][0] += this.centerX - this.shotSlots[slotIndex][8] * this.dirX;
        this.shotSlots[slotIndex][1] = (int) (this.radius * Math.sin(Math.toRadians(this.shotSlots[slotIndex][4])));
        this.shotSlots[slotIndex][1] += this.centerY + this.shotSlots[slotIndex][8] * this.dirY;
        this.shotSlots[slotIndex][6] = (int) (System.currentTimeMillis() % 2L);
        this.shotSlots[slotIndex][6] *= 3;
        this.shotSlots[slotIndex][6] += 2 - this.shotSlots[slotIndex][8];
        this.shotSlots[slotIndex][7] = 0;
    }

    /**
     * Every fire press spends a shot and starts the bonus animation, hit or not. Only the first
     * assigned, unhit slot whose square box strictly contains the aim point scores.
     */
    private void checkHit() {
        if (this.shotsLeft == 0) {
            return;
        }
        boolean hit = false;
        for (int i = 0; i < this.shotSlots.length; ++i) {
            if (this.shotSlots[i][8] != -1) {
                // The width of the shot's current frame is the side length of a square hit box
                // centred on the shot.
                int size = fruitAnim.track.getFrameWidth(fruitAnim.frameIndex(this.shotSlots[i][6], this.shotSlots[i][7], false));
                if (this.shotSlots[i][3] == 0 && this.shotSlots[i][0] - size / 2 < this.targetX && this.shotSlots[i][0] + size / 2 > this.targetX && this.shotSlots[i][1] - size / 2 < this.targetY && this.shotSlots[i][1] + size / 2 > this.targetY) {
                    MainCanvas.getSound().stopAll();
                    this.shotSlots[i][3] = 1;
                    ++super.score;
                    hit = true;
                    break;
                }
            }
        }
        this.timerStartPending = true;
        --this.shotsLeft;
        // On a miss, the game ends here if that was the last shot or if normal mode already has
        // 15. After a hit, drawShots ends it once the hit animation finishes.
        if (this.shotsLeft == 0 && !hit && !super.open || this.gameMode == MODE_NORMAL_GAME && super.score >= 15 && !hit && !super.open) {
            super.open = true;
            this.submitScore();
        }
    }

    /**
     * Resets score, clock, shots and slots, and reopens the overlay with waitingKey set, so keys
     * go to Briefing until those flags clear.
     */
    public final void finishLevel() {
        DeviceInfo.displayState = 6;
        this.medalShown = false;
        System.out.println("ClayShot Reset");
        this.keyIndex = 0;
        super.score = 0;
        this.result = -1;
        this.resetTimer();
        this.shotsLeft = 30;
        Briefing.waitingKey = true;
        super.open = true;
        this.resetShots();
        this.shotIndex = 0;
        gameOver = false;
        MainCanvas.getSound().stopAll();
        Mid.canvas.playMusic(MainCanvas.shortMusicId, 0, true);

        try {
            Thread.sleep(30L);
        } catch (Exception e) {
        }

    }

    public final void handleKey(int keyCode) {
        System.out.println("loading key cs " + MainCanvas.loading);
        // While the briefing waits for a key, the overlay is open or loading is running, every key
        // goes to Briefing.
        if (Briefing.waitingKey || super.open || MainCanvas.loading) {
            super.handleKey(keyCode);
            return;
        }
        // Key 5 fires; keys 2 and 8 move the crosshair up or down one column, kept within 0..2.
        switch (keyCode) {
            // Key code 2 and the numeric 5 key fire, with no effect once time is up. Code 5 with
            // the numeric 2 key moves the aim up a row, and code 6 with the numeric 8 key moves it
            // down.
            case 2:
            case Canvas.KEY_NUM5:
                if (super.open || this.timeLeft <= 0L || MainCanvas.loading) {
                    return;
                }
                this.checkHit();
                return;
            case 5:
            case Canvas.KEY_NUM2:
                if (super.open || this.aimColumn <= 0) {
                    return;
                }
                this.aimColumn--;
                return;
            case 6:
            case Canvas.KEY_NUM8:
                if (super.open || this.aimColumn >= 2) {
                    return;
                }
                this.aimColumn++;
                return;
        }
    }
}
