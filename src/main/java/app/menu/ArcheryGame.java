/*
 * An archery minigame screen built on Briefing. A crosshair drifts at random inside the circular
 * target while direction keys nudge it, and each shot is scored against ten concentric rings.
 * updateState() drives the drift, the per-arrow countdown and the delayed end-of-round submit.
 * paint() draws the scene and, through drawBow and drawArrow, finishes each shot. handleKey fires
 * by setting dragStartTime and calling checkArrowPosition, which fixes scoreIndex and the shot
 * point. When the bow animation ends, drawArrow flies the arrow, records it, adds the points and
 * decrements chanceLeft, the counter that the timer, HUD and end checks all share.
 */
package app.menu;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.junglympics.Mid;

public final class ArcheryGame extends Briefing {

    /**
     * -1 in both coordinates means the aim is unset; paint() then places it at the target center,
     * because that needs the loaded target image height.
     */
    private int _aimCenterX = -1;
    private int _aimCenterY = -1;

    /**
     * Y of the target image's top edge, set per mode in the constructor (43 or 72) and used by
     * every geometry calculation.
     */
    private static int targetTop = -1;

    /**
     * Points by ring index: ring 0, the innermost, is worth 10 and ring 9, the outermost, is worth
     * 1.
     */
    private static final int[] scores = {10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    /**
     * Built lazily by checkArrowPosition; each row holds x, y, width and height of a ring's
     * bounding square, relative to the target image's top-left corner.
     */
    private int[][] ringBounds = null;
    /**
     * Degree ranges per quadrant 1 to 4 (top-left, top-right, bottom-left, bottom-right), used
     * with sin for x and cos for y. For example, 180 to 270 gives negative sin and non-positive
     * cos, so left of and above the center.
     */
    private static final int[][] sectorAngles = {{180, 270}, {90, 180}, {270, 360}, {0, 90}};


    public static Image imgTarget = null;
    public static Image imgCrosshair = null;
    public static Image imgTargetBody = null;
    public static Image imgTargetStand = null;
    /**
     * Time of the last drift direction change; updateState picks a new direction once 2000 ms
     * (mode normal) or 1000 ms have passed.
     */
    private long lastChangeDirection = 0;
    private long lastMoveTime = 0;
    public static Image imgArrow = null;
    /**
     * Where the fired arrow lands, copied from the aim at the moment checkArrowPosition runs, so
     * later drift does not move the shot.
     */
    private int _shotX = -1;
    private int _shotY = -1;
    /**
     * Drift direction, each component -1, 0 or 1, chosen by setRandomDirection.
     */
    private short dx = 0;
    private short dy = 0;
    private int secondsPerArrow = 0;
    /**
     * 0 means the per-arrow countdown is idle; otherwise it holds the time of the last one-second
     * tick.
     */
    private long gameTime = 0;
    /**
     * Arrows remaining; arrowsProps.length - chanceLeft is the slot of the next arrow to record.
     */
    private int chanceLeft = 0;
    /**
     * One x,y pair per arrow, with -1,-1 marking an empty slot that drawArrows skips.
     */
    private int[][] arrowsProps = null;
    /**
     * Frames of the arrow in flight; the flight plays from the last index down to 0, and frame 0
     * is also the image of a stuck arrow.
     */
    public static Image[][] imgPowerOfArrow = null;
    /**
     * Score popups, each an int[] of x, y and points, that rise and vanish in drawPopupScore.
     */
    private Vector popupScore = new Vector();
    /**
     * Counts paints down so that popups move once every five frames.
     */
    private int drawCountScore = 0;
    public Random random = new Random();
    private long secondsLeft = 0;
    private boolean paused = false;
    /**
     * dragStartTime is above 0 while the bow animation runs; dragElapsed is the time fed to that
     * animation.
     */
    public long dragElapsed = 0;
    public long dragStartTime = 0;
    /**
     * True while the arrow flight in drawArrow is in progress; it also blocks firing again in
     * handleKey.
     */
    private boolean animationStart = false;
    private long timeAnim = 0;
    private int arrowFrame = 0;
    /**
     * Offset of the flying arrow from the screen center, growing each step towards the shot point.
     */
    private int xdraw = 0;
    private int ydraw = 0;
    /**
     * Time the round's last arrow landed, or -1; updateState submits the score 500 ms after it.
     */
    private long endWaitStart = -1;
    /**
     * Ring index of the current shot, or -1 when the aim was outside every ring.
     */
    public int scoreIndex = -1;

    public ArcheryGame(short gameMode, short playerSlot) {
        super(MODE_MEDAL_SCREEN);
        MainCanvas.splashBackground = null;
        MainCanvas.titleImage = null;
        MainCanvas.titleFrame = null;


        this.gameMode = gameMode;
        // Player slots count from 1 while animalId counts from 0, so slot 1 maps to 0.
        animalId = (short) (playerSlot - 1);

        try {
            if (this.gameMode == MODE_NORMAL_GAME) {
                targetScore = 80;
            } else if (this.gameMode == MODE_CAMPAIGN) {
                targetScore = 100;
            }
            // Every new round loads its level's settings and images: arrowsProps belongs to the
            // instance and is still null here, while the static images may be an earlier round's.
            if (null == arrowsProps) {
                if (this.gameMode == MODE_NORMAL_GAME) {
                    secondsPerArrow = 10;
                    targetTop = 43;
                    chanceLeft = 15;
                    ResourceLoader.getInstance();
                    imgTarget = ResourceLoader.loadImage("eyes00.png");
                    ResourceLoader.getInstance();
                    imgTargetStand = ResourceLoader.loadImage("stand_big.png");
                    targetScore = 80;
                } else if (this.gameMode == MODE_CAMPAIGN) {
                    secondsPerArrow = 7;
                    targetTop = 72;
                    chanceLeft = 12;
                    ResourceLoader.getInstance();
                    imgTarget = ResourceLoader.loadImage("eyes01.png");
                    ResourceLoader.getInstance();
                    imgTargetStand = ResourceLoader.loadImage("stand.png");
                    targetScore = 100;
                    System.out.println("here aya kyaaaaaaaaaaaaaaaaaaaaaa");
                }
                // The arrow table has one row per chance, 15 or 12 rows, and clearArrows must run
                // after allocation so every slot reads as empty.
                arrowsProps = new int[chanceLeft][2];
                clearArrows();
                ResourceLoader.getInstance();
                imgCrosshair = ResourceLoader.loadImage("cr.png");
            }
            // The four flight frames st_0 to st_3 are reloaded for every instance, whatever the
            // mode.
            imgPowerOfArrow = new Image[1][4];
            for (int i = 0; i < 4; i++) {
                Image[] frames = imgPowerOfArrow[0];
                ResourceLoader.getInstance();
                frames[i] = ResourceLoader.loadImage("st_" + i + ".png");
            }
            System.out.println("here aya kyaaaaaaaaaaaaaaaaaaaaaa");
        } catch (Exception ex) {
            System.out.println("Exception ex: " + ex.getMessage());
        }
        System.gc();

    }

    public final void updateState() {
        // Campaign changes drift direction twice as often as the normal mode.
        int delayTime = gameMode == MODE_NORMAL_GAME ? 2000 : 1000;
        if ((System.currentTimeMillis() - lastChangeDirection) > delayTime) {
            setRandomDirection();
        }
        // The crosshair moves only if its next position stays on the target; otherwise a new
        // direction is picked at once, so it bounces off the rim.
        if (isInArc(_aimCenterX + dx, _aimCenterY + dy)) {

            // Drift moves at most one pixel per call, once this interval has passed since the last
            // move.
            int moveInterval = gameMode == MODE_NORMAL_GAME ? 50 : 20;

            if ((System.currentTimeMillis() - lastMoveTime) > moveInterval) {

                _aimCenterX += dx;
                _aimCenterY += dy;
                lastMoveTime = System.currentTimeMillis();
            }
        } else {
            setRandomDirection();
        }

        updateGameTimeRound();
        // endWaitStart is set by drawArrow when the round ends; resetting it to -1 after
        // submitScore makes the submission happen once.
        if (endWaitStart > 0 && System.currentTimeMillis() - endWaitStart > 500) {
            super.open = true;
            System.out.println("targetScore==#####################################################");

            submitScore();
            endWaitStart = -1;
        }
        try {
            // Each call sleeps 50 ms, which paces the update loop.
            Thread.sleep(50);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }


    }

    private void updateGameTimeRound() {

        // Starts a per-arrow countdown of secondsPerArrow seconds. When it reaches zero, that chance
        // is forfeited.
        if (gameTime == 0 && chanceLeft > 0 && !super.open) {
            gameTime = System.currentTimeMillis();
            secondsLeft = secondsPerArrow;
        }
        // After each full second, secondsLeft drops by one. With secondsPerArrow 7, seven ticks
        // forfeit the arrow, and gameTime 0 lets the next call start a fresh countdown.
        if (gameTime > 0 && (System.currentTimeMillis() - gameTime) > 1000) {


            // While the overlay is open, ticks are skipped but gameTime keeps its old stamp.
            if (!super.open) {
                secondsLeft = secondsLeft - 1;
                gameTime = System.currentTimeMillis();
                if (secondsLeft == 0) {
                    gameTime = 0;
                    chanceLeft--;
                    //Remaining
                    if (chanceLeft == 0) {
                        // Losing the last arrow to the clock ends the round at once, with no 500
                        // ms wait.
                        super.open = true;
                        submitScore();
                        resetArrowTimer();

                    }

                }
            }
        }
    }

    private void resetArrowTimer() {
        gameTime = 0;

    }

    /**
     * Restarts the arrow countdown from full. It is called both when firing and when the bow
     * animation ends, so each shot gets a fresh timer.
     */
    private void pauseMode() {
        paused = !paused;
        resetArrowTimer();
    }

    private void setRandomDirection() {
        // Picks one of eight directions with equal chance, cardinal or diagonal, and never a
        // standstill.
        switch (random.nextInt(8)) {
            case 0:
                // move left
                dx = -1;
                dy = 0;
                break;
            case 1:
                // move right
                dx = 1;
                dy = 0;
                break;
            case 2:
                // move up
                dx = 0;
                dy = -1;
                break;
            case 3:
                // move down
                dx = 0;
                dy = 1;
                break;
            case 4:
                // move left up
                dx = -1;
                dy = -1;
                break;
            case 5:
                // move right up
                dx = 1;
                dy = -1;
                break;
            case 6:
                // move left down
                dx = -1;
                dy = 1;
                break;
            case 7:
                // move right down
                dx = 1;
                dy = 1;
                break;
        }

        lastChangeDirection = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        try {


            super.paint(g);
            // The stand is centered on the target's bottom edge, targetTop plus the image height,
            // and drawn before the target so the target covers its upper half.
            g.drawImage(imgTargetStand, (getScreenWidth() >> 1), (targetTop + imgTarget.getHeight()), Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(imgTarget, (getScreenWidth() >> 1), (targetTop), Graphics.TOP | Graphics.HCENTER);

            if (_aimCenterX == -1 && _aimCenterY == -1) {
                _aimCenterX = getScreenWidth() >> 1;
                _aimCenterY = (targetTop) + (imgTarget.getHeight() >> 1);
            }

            // The aim is drawn before the bow, HUD, arrows and popups, so all of these are painted
            // over it.
            drawAim(g);
            drawBow(g);
            drawHud(g);
            drawArrows(g);

            drawPopupScore(g);
            if (open)
                paintOverlay(g);
        } catch (Exception ex) {
        }
    }

    /**
     * Every recorded arrow is drawn with flight frame 0 at its landing point.
     */
    private void drawArrows(Graphics g) {
        for (int i = 0; i < arrowsProps.length; i++) {
            if (arrowsProps[i][0] != -1 && arrowsProps[i][1] != -1) {
                g.drawImage(imgPowerOfArrow[0][0], arrowsProps[i][0], arrowsProps[i][1], Graphics.TOP | Graphics.HCENTER);
            }
        }


    }

    /**
     * Each popup rises 5 px on every fifth paint and is removed once its y falls below half of
     * targetTop, for example below 36 when targetTop is 72.
     */
    private void drawPopupScore(Graphics g) {
        g.setColor(0x000000);
        try {
            for (int i = 0; i < popupScore.size(); i++) {
                int data[] = (int[]) popupScore.elementAt(i);
                MainCanvas.font.drawString(g, "+" + data[2], data[0], data[1], Graphics.LEFT | Graphics.BOTTOM);
                if (drawCountScore == 0) {
                    data[1] -= 5;
                    if (data[1] < (targetTop) / 2) {
                        popupScore.removeElementAt(i);
                        System.gc();
                    }
                }
            }
            if (drawCountScore == 0) {
                drawCountScore = 5;

            }

        } catch (Exception ex) {
            System.out.println("Exception in moveAnimScore: " + ex.getMessage());
        }
        // The counter starts at 0, so the first paint moves the popups and resets it to 5. Then 4,
        // 3, 2, 1 and 0 follow, and the sixth paint moves them again.
        drawCountScore--;
    }

    private void drawHud(Graphics g) {

        g.setColor(0x0000ff);


        // Arrows used are the mode's total minus chanceLeft, so with 12 of 15 left the right bar
        // shows 3/15.
        int count = gameMode == MODE_NORMAL_GAME ? 15 : 12;
        g.drawImage(timeBarImage, (getScreenWidth()), 2, Graphics.TOP | Graphics.RIGHT);
        MainCanvas.font.drawString(g, "" + (count - chanceLeft) + "/" + count, (getScreenWidth()) - (timeBarImage.getWidth() >> 1), timeBarImage.getHeight() >> 3, Graphics.TOP | Graphics.HCENTER);

        g.drawImage(timeBarImage, (0), 2, Graphics.TOP | Graphics.LEFT);
        MainCanvas.font.drawString(g, "" + super.score, timeBarImage.getWidth() >> 1, timeBarImage.getHeight() >> 3, Graphics.TOP | Graphics.HCENTER);


        // Formats secondsLeft as zero-padded minutes and seconds, for example 7 as 00 : 07.
        String leftTime = (secondsLeft / 60 > 9 ? "" : "0") + secondsLeft / 60 + " : " + (secondsLeft % 60 > 9 ? "" : "0") + (secondsLeft % 60);

        g.drawImage(timeBarImage, (getScreenWidth()) >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        MainCanvas.font.drawString(g, leftTime, (getScreenWidth()) >> 1, 0 + (timeBarImage.getHeight() >> 3), Graphics.TOP | Graphics.HCENTER);
    }

    private void drawAim(Graphics g) {

        // During the bow animation the crosshair is hidden and drifts five steps per frame, but
        // only while it stays on the target. The shot point is already fixed by then.
        if (dragStartTime > 0) {
            if (isInArc(_aimCenterX + dx * 5, _aimCenterY + dy * 5)) {
                _aimCenterX += dx * 5;
                _aimCenterY += dy * 5;
            }
        } else {

            g.drawImage(imgCrosshair, _aimCenterX, _aimCenterY, Graphics.HCENTER | Graphics.VCENTER);

        }

    }

    /**
     * Key codes 3 to 6 and the number keys 4, 6, 2 and 8 move the aim 5 px left, right, up or
     * down, refused if the new point would leave the target.
     */
    private void moveAim(int key) {
        switch (key) {

            case 3:
            case Canvas.KEY_NUM4:
                if (isInArc((_aimCenterX) - 5, _aimCenterY)) {
                    _aimCenterX = _aimCenterX - 5;
                }

                break;
            case 4:
            case Canvas.KEY_NUM6:
                if (isInArc((_aimCenterX) + 5, _aimCenterY)) {
                    _aimCenterX = _aimCenterX + 5;
                }
                break;
            case 5:
            case Canvas.KEY_NUM2:
                if (isInArc((_aimCenterX), (_aimCenterY) - 5)) {
                    _aimCenterY = _aimCenterY - 5;
                }

                break;
            case 6:
            case Canvas.KEY_NUM8:

                if (isInArc((_aimCenterX), _aimCenterY + 5)) {
                    _aimCenterY = _aimCenterY + 5;
                }
                break;
        }

    }

    /**
     * The point is sorted into a quadrant around the target center, and a point on an axis goes to
     * the first match. Rim points at half the image width are sampled every 10 degrees, and the
     * point counts as inside if it lies between the center and some sample on both axes. For
     * example, with radius 50 in quadrant 4, the sample at 40 degrees is (cx+32, cy+38), which
     * admits (cx+20, cy+30).
     */
    private boolean isInArc(int x, int y) {
        int quad = -1;
        boolean isinside = false;

        int centerX = getScreenWidth() >> 1;
        int centerY = (targetTop) + (imgTarget.getHeight() >> 1);
        if (x <= centerX && y <= centerY) {//Top Left
            quad = 1;
        } else if (x >= centerX && y <= centerY) {//Top Right
            quad = 2;

        } else if (x <= centerX && y >= centerY) {//Bottom Left

            quad = 3;

        } else if (x >= centerX && y >= centerY) {//Bottom Right
            quad = 4;

        }

        if (quad < 1) {
            return false;
        }
        // The upper angle is exclusive here, so a quadrant's last boundary angle is never sampled.
        for (int i = sectorAngles[quad - 1][0]; i < sectorAngles[quad - 1][1]; i = i + 10) {
            int xn = (int) ((imgTarget.getWidth() >> 1) * Math.sin(Math.toRadians(i)));
            int yn = (int) ((imgTarget.getWidth() >> 1) * Math.cos(Math.toRadians(i)));

            xn += getScreenWidth() >> 1;
            yn += (targetTop) + (imgTarget.getHeight() >> 1);

            if ((x >= xn && y >= yn) && quad == 1) {//Top Left
                isinside = true;
                break;
            }
            if ((x <= xn && y >= yn) && quad == 2) {//Top Right
                isinside = true;
                break;
            }
            if ((x >= xn && y <= yn) && quad == 3) {//Bottom Left
                isinside = true;
                break;
            }
            if ((x <= xn && y <= yn) && quad == 4) {//Bottom Right
                isinside = true;
                break;
            }

        }
        return isinside;
    }

    private void drawBow(Graphics g) {
        if (dragStartTime > 0) {
            dragElapsed = System.currentTimeMillis() - dragStartTime;
        }


        // The bow animation index follows the third of the target width holding the aim. With
        // width 90, an offset below 30 gives 2, above 60 gives 1, and 30 to 60 gives 0.
        int targetLeft = (getScreenWidth() >> 1) - (imgTarget.getWidth() >> 1);


        if ((_aimCenterX - targetLeft) < (imgTarget.getWidth() / 3)) {
            animation.play(g, 2, dragElapsed, (getScreenWidth() >> 1) - 10, getScreenHeight(), 0, false);
        } else if ((_aimCenterX - targetLeft) > (imgTarget.getWidth() / 3) * 2) {
            animation.play(g, 1, dragElapsed, (getScreenWidth() >> 1) - 10, getScreenHeight(), 0, false);
        } else {
            animation.play(g, 0, dragElapsed, (getScreenWidth() >> 1) - 10, getScreenHeight(), 0, false);
        }


        // The end of the bow animation clears the drag state, restarts the countdown and launches
        // the flight from the last frame.
        if (animation.isFinished()) {
            dragElapsed = 0;
            dragStartTime = 0;
            animation.reset();
            pauseMode();
            animationStart = true;
            timeAnim = System.currentTimeMillis();

            arrowFrame = imgPowerOfArrow[0].length - 1;

        }
        // The flight is drawn only while it runs and the inherited finished flag is set.
        if (animationStart && finished) {
            drawArrow(g);
        }


    }

    private void drawArrow(Graphics g) {
        try {
            g.drawImage(imgPowerOfArrow[0][arrowFrame], (getScreenWidth() >> 1) + xdraw, ((getScreenHeight() >> 1) - ydraw), Graphics.TOP | Graphics.HCENTER);

        } catch (Exception ex) {
        }

        if ((System.currentTimeMillis() - timeAnim) > 50) {

            // Step the arrow from the screen center towards the shot position.
            xdraw = (_shotX - (getScreenWidth() >> 1)) / (imgPowerOfArrow[0].length - 1);
            ydraw = ((getScreenHeight() >> 1) - _shotY) / (imgPowerOfArrow[0].length - 1);
            xdraw *= (imgPowerOfArrow[0].length - arrowFrame);
            ydraw *= (imgPowerOfArrow[0].length - arrowFrame);
            arrowFrame--;
            timeAnim = System.currentTimeMillis();

            // Once the flight passes frame 0, the arrow is stored in the next free slot (slot 0
            // with 15 of 15 left), gets a popup, and its points are added.
            if (arrowFrame < 0) {
                animationStart = false;
                xdraw = 0;
                ydraw = 0;
                timeAnim = 0;
                if (!super.open) {
                    if (chanceLeft > 0) {
                        System.out.println("(arrowsProps.length=== " + arrowsProps.length);
                        System.out.println("(chanceLeft=== " + chanceLeft);

                        arrowsProps[arrowsProps.length - chanceLeft][0] = _shotX;
                        arrowsProps[arrowsProps.length - chanceLeft][1] = _shotY;
                        System.out.println("(3333333333333333333333333333333333333=== " + scoreIndex);
                        // scoreIndex is set by checkArrowPosition when the shot is fired. Ring 0
                        // is the innermost and is worth 10 points; -1, outside every ring, none.
                        int scorePop[] = new int[]{_shotX, _shotY, scoreIndex == -1 ? 0 : scores[scoreIndex]};
                        popupScore.addElement(scorePop);

                        super.score += scorePop[2];
                        chanceLeft--;

                    }
                }
                MainCanvas.getSound().stopAll();
                // On level 0, reaching 80 points ends the round early. Completion waits 500 ms
                // through endWaitStart, which updateState() checks.
                if (chanceLeft == 0 || (super.score >= 80 && gameMode == MODE_NORMAL_GAME)) {
                    endWaitStart = System.currentTimeMillis();
                }

            }

        }
    }

    private void checkArrowPosition() {


        int originX = (getScreenWidth() >> 1) - (imgTarget.getWidth() >> 1);
        int originY = targetTop;
        // Division binds before the shift, so a width of 100 gives (100/10)>>1 = 5, and ring i has
        // a half-side of 5*(i+1), up to 50 for ring 9.
        int ringStep = imgTarget.getWidth() / 10 >> 1;
        int aimOffsetX = _aimCenterX - originX;
        int aimOffsetY = _aimCenterY - originY;

        int xcenter = getScreenWidth() >> 1;
        int ycenter = (targetTop) + (imgTarget.getHeight() >> 1);

        // The ring table is cached on the first shot, so it keeps the screen and target sizes of
        // that moment.
        if (ringBounds == null) {
            ringBounds = new int[10][4];

            for (int i = 0; i < ringBounds.length; i++) {
                ringBounds[i][0] = (xcenter - (ringStep * (i + 1))) - originX;//x
                ringBounds[i][1] = (ycenter - (ringStep * (i + 1))) - originY;//y
                ringBounds[i][2] = (ringStep * (i + 1) * 2);//width
                ringBounds[i][3] = (ringStep * (i + 1) * 2);//height


            }

        }
        boolean isinside = false;
        scoreIndex = -1;
        // Rings are tested from the inside out, and the first one that contains the aim wins,
        // which gives the highest score. A hit or a miss, the shot lands at the aim.
        _shotX = _aimCenterX;
        _shotY = _aimCenterY;
        for (int i = 0; i < ringBounds.length; i++) {

            // A square hit is then narrowed by isInSector at the ring's radius. With width 100 and
            // an aim 12 px right and 3 px up of center, rings 0 and 1 fail, ring 2 passes, and if
            // the sector check holds the shot scores 8.
            if (aimOffsetX >= ringBounds[i][0] && aimOffsetX <= (ringBounds[i][0] + ringBounds[i][2])) {
                if (aimOffsetY >= ringBounds[i][1] && aimOffsetY <= (ringBounds[i][1] + ringBounds[i][3])) {
                    if (_aimCenterX <= xcenter && _aimCenterY <= ycenter) {//Top Left
                        isinside = isInSector(1, ringBounds[i][2] >> 1);
                    } else if (_aimCenterX >= xcenter && _aimCenterY <= ycenter) {//Top Right

                        isinside = isInSector(2, ringBounds[i][2] >> 1);
                    } else if (_aimCenterX <= xcenter && _aimCenterY >= ycenter) {//Bottom Left

                        isinside = isInSector(3, ringBounds[i][2] >> 1);
                    } else if (_aimCenterX >= xcenter && _aimCenterY >= ycenter) {//Bottom Right

                        isinside = isInSector(4, ringBounds[i][2] >> 1);
                    }
                    if (isinside) {
                        scoreIndex = i;
                        return;
                    }

                }
            }
        }
    }

    /**
     * Same rim sampling as isInArc, but it tests the aim against the given radius and includes the
     * quadrant's last boundary angle.
     */
    private boolean isInSector(int quad, int distanceCenter) {
        boolean isinside = false;

        for (int i = sectorAngles[quad - 1][0]; i <= sectorAngles[quad - 1][1]; i = i + 10) {
            int xn = (int) (distanceCenter * Math.sin(Math.toRadians(i)));
            int yn = (int) (distanceCenter * Math.cos(Math.toRadians(i)));

            xn += getScreenWidth() >> 1;
            yn += (targetTop) + (imgTarget.getHeight() >> 1);
            if ((_aimCenterX >= xn && _aimCenterY >= yn) && quad == 1) {//Top Left
                isinside = true;
                break;
            }
            if ((_aimCenterX <= xn && _aimCenterY >= yn) && quad == 2) {//Top Right
                isinside = true;
                break;
            }
            if ((_aimCenterX >= xn && _aimCenterY <= yn) && quad == 3) {//Bottom Left
                isinside = true;
                break;
            }
            if ((_aimCenterX <= xn && _aimCenterY <= yn) && quad == 4) {//Bottom Right
                isinside = true;
                break;
            }




        }
        return isinside;
    }

    /**
     * Resets the round for a replay: it clears popups and arrows, restores the mode's arrow count,
     * zeroes the score and timers, opens the overlay, stops all sounds and starts the short music.
     */
    public final void finishLevel() {
        DeviceInfo.displayState = 6;
        super.keyIndex = 0;
        super.medalShown = false;
        popupScore.removeAllElements();
        clearArrows();
        resetArrowValues();
        super.score = 0;
        super.result = -1;
        secondsLeft = 0;
        gameTime = 0;
        resetArrowTimer();
        Briefing.waitingKey = true;
        super.open = true;
        dragElapsed = 0;
        endWaitStart = -1;
        dragStartTime = 0;
        MainCanvas.getSound().stopAll();
        Mid.canvas.playMusic(MainCanvas.shortMusicId, 0, true);
        try {
            Thread.sleep(30);
        } catch (Exception ex) {
        }

    }

    /**
     * -1 in both coordinates marks a slot with no arrow yet.
     */
    private void clearArrows() {
        for (int i = 0; i < arrowsProps.length; i++) {

            arrowsProps[i][0] = -1;
            arrowsProps[i][1] = -1;
        }

    }

    public final void handleKey(int keyCode) {

        // While the briefing overlay, a key wait or loading is active, all keys go to Briefing
        // instead of the game.
        if (Briefing.waitingKey || super.open || MainCanvas.loading) {

            super.handleKey(keyCode);
            return;
        }
        if ((keyCode == Canvas.KEY_NUM2 || keyCode == 5
                || keyCode == Canvas.KEY_NUM8 || keyCode == 6
                || keyCode == Canvas.KEY_NUM4 || keyCode == 3
                || keyCode == Canvas.KEY_NUM6 || keyCode == 4) && !super.open) {
            moveAim(keyCode);
            return;
        }
        // Fire with number key 5 or code 2, only when no arrow is in flight and arrows remain.
        if ((keyCode == Canvas.KEY_NUM5 || keyCode == 2) && !(animationStart) && chanceLeft > 0) {

            // dragStartTime == 0 blocks a second shot until the power bar completes. The score is
            // fixed here, at the aim position at the moment of firing.
            if (finished && dragStartTime == 0) {
                pauseMode();
                dragStartTime = System.currentTimeMillis();
                checkArrowPosition();
                if (chanceLeft == 0) {
                    super.open = true;
                    submitScore();
                }
            }

        }

    }

    /**
     * Restores the per-mode arrow count to the same 15 or 12 the constructor sets.
     */
    private void resetArrowValues() {
        if (gameMode == MODE_NORMAL_GAME) {
            chanceLeft = 15;
        } else if (gameMode == MODE_CAMPAIGN) {
            chanceLeft = 12;
        }



    }
}
