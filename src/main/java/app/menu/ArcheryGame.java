package app.menu;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.junglympics.Mid;

public final class ArcheryGame extends Briefing {

    private int _aimCenterX = -1;
    private int _aimCenterY = -1;

    private static int bowTop = -1;

    private static final int[] scores = {10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    private int[][] ringBounds = null;
    /**
     * Degree ranges per quadrant: top-left, top-right, bottom-left, bottom-right. They are fed to
     * sin for x and cos for y, so 180..270 points up and to the left.
     */
    private static final int[][] sectorAngles = {{180, 270}, {90, 180}, {270, 360}, {0, 90}};


    public static Image imgMountageEyes = null;
    public static Image imgBow = null;
    public static Image imgMountageBody = null;
    public static Image imgMountageStand = null;
    private long lastChangeDirection = 0;
    private long lastMoveTime = 0;
    public static Image imgArrow = null;
    private int _shotX = -1;
    private int _shotY = -1;
    private short dx = 0;
    private short dy = 0;
    private int _dead_zone = 0;
    private long gameTime = 0;
    private int chanceLeft = 0;
    private int[][] arrowsProps = null;
    public static Image[][] imgPowerOfArrow = null;
    private Vector popupScore = new Vector();
    private int drawCountScore = 0;
    public Random random = new Random();
    private long _space_to_fire_arrow = 0;
    private boolean paused = false;
    public long mainBegin = 0;
    public long dragStratTime = 0;
    private boolean animationStart = false;
    private long timeAnim = 0;
    private int animtionCont = 0;
    private int xdraw = 0;
    private int ydraw = 0;
    private long centerWiat = -1;
    public int scoreIndex = -1;

    public ArcheryGame(short level, short mode) {
        super(0);
        MainCanvas.splashBackground = null;
        MainCanvas.titleImage = null;
        MainCanvas.titleFrame = null;


        this.gameMode = level;
        animalId = (short) (mode - 1);

        try {
            if (this.gameMode == 0) {
                targetScore = 80;
            } else if (this.gameMode == 1) {
                targetScore = 100;
            }
            // Every new round loads its level's settings and images: arrowsProps belongs to the
            // instance and is still null here, while the static images may be an earlier round's.
            if (null == arrowsProps) {
                if (this.gameMode == 0) {
                    _dead_zone = 10;
                    bowTop = 43;
                    chanceLeft = 15;
                    ResourceLoader.getInstance();
                    imgMountageEyes = ResourceLoader.loadImage("eyes00.png");
                    ResourceLoader.getInstance();
                    imgMountageStand = ResourceLoader.loadImage("stand_big.png");
                    targetScore = 80;
                } else if (this.gameMode == 1) {
                    _dead_zone = 7;
                    bowTop = 72;
                    chanceLeft = 12;
                    ResourceLoader.getInstance();
                    imgMountageEyes = ResourceLoader.loadImage("eyes01.png");
                    ResourceLoader.getInstance();
                    imgMountageStand = ResourceLoader.loadImage("stand.png");
                    targetScore = 100;
                    System.out.println("here aya kyaaaaaaaaaaaaaaaaaaaaaa");
                }
                // One slot per chance. chanceLeft sizes the array, so it must be set before this
                // line.
                arrowsProps = new int[chanceLeft][2];
                clearArrows();
                ResourceLoader.getInstance();
                imgBow = ResourceLoader.loadImage("cr.png");
            }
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
        // Level 0 drifts more slowly: it changes direction every 2 s and moves 1 px per 50 ms,
        // against 1 s and 20 ms on other levels.
        int delayTime = gameMode == 0 ? 2000 : 1000;
        if ((System.currentTimeMillis() - lastChangeDirection) > delayTime) {
            setRandomDirection();
        }
        // A drift that would leave the target picks a new direction instead, so the aim stays
        // inside.
        if (isInArc(_aimCenterX + dx, _aimCenterY + dy)) {

            int x = gameMode == 0 ? 50 : 20;

            if ((System.currentTimeMillis() - lastMoveTime) > x) {

                _aimCenterX += dx;
                _aimCenterY += dy;
                lastMoveTime = System.currentTimeMillis();
            }
        } else {
            setRandomDirection();
        }

        updateGameTimeRound();
        if (centerWiat > 0 && System.currentTimeMillis() - centerWiat > 500) {
            super.open = true;
            System.out.println("targetScore==#####################################################");

            submitScore();
            centerWiat = -1;
        }
        try {
            Thread.sleep(50);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }


    }

    private void updateGameTimeRound() {

        // Starts a per-arrow countdown of _dead_zone seconds. When it reaches zero, that chance is
        // forfeited.
        if (gameTime == 0 && chanceLeft > 0 && !super.open) {
            gameTime = System.currentTimeMillis();
            _space_to_fire_arrow = _dead_zone;
        }
        if (gameTime > 0 && (System.currentTimeMillis() - gameTime) > 1000) {


            if (!super.open) {
                _space_to_fire_arrow = _space_to_fire_arrow - 1;
                gameTime = System.currentTimeMillis();
                // Exactly zero ends this arrow's countdown. pauseMode resets gameTime, so firing
                // restarts the countdown on the next update.
                if (_space_to_fire_arrow == 0) {
                    gameTime = 0;
                    chanceLeft--;
                    //Remaining
                    if (chanceLeft == 0) {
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

    private void pauseMode() {
        paused = !paused;
        resetArrowTimer();
    }

    private void setRandomDirection() {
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
            g.drawImage(imgMountageStand, (getScreenWidth() >> 1), (bowTop + imgMountageEyes.getHeight()), Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(imgMountageEyes, (getScreenWidth() >> 1), (bowTop), Graphics.TOP | Graphics.HCENTER);

            // The aim is centered lazily on the first paint, because it needs the screen width and
            // the loaded image height.
            if (_aimCenterX == -1 && _aimCenterY == -1) {
                _aimCenterX = getScreenWidth() >> 1;
                _aimCenterY = (bowTop) + (imgMountageEyes.getHeight() >> 1);
            }

            drawAim(g);
            drawBow(g);
            drawHud(g);
            drawArrowSes(g);

            drawPopupScore(g);
            if (open)
                paintOverlay(g);
        } catch (Exception ex) {
        }
    }

    private void drawArrowSes(Graphics g) {
        for (int i = 0; i < arrowsProps.length; i++) {
            if (arrowsProps[i][0] != -1 && arrowsProps[i][1] != -1) {
                g.drawImage(imgPowerOfArrow[0][0], arrowsProps[i][0], arrowsProps[i][1], Graphics.TOP | Graphics.HCENTER);
            }
        }


    }

    private void drawPopupScore(Graphics g) {
        g.setColor(0x000000);
        int i = 0;
        try {
            for (i = 0; i < popupScore.size(); i++) {
                int data[] = (int[]) popupScore.elementAt(i);
                MainCanvas.font.drawString(g, "+" + data[2], data[0], data[1], Graphics.LEFT | Graphics.BOTTOM);
                // The popup scores rise 5 px every fifth paint. Removing an element inside the
                // loop skips the one after it for that frame.
                if (drawCountScore == 0) {
                    data[1] -= 5;
                    if (data[1] < (bowTop) / 2) {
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
        drawCountScore--;
    }

    private void drawHud(Graphics g) {

        g.setColor(0x0000ff);


        int count = gameMode == 0 ? 15 : 12;
        g.drawImage(timeBarImage, (getScreenWidth()), 2, Graphics.TOP | Graphics.RIGHT);
        MainCanvas.font.drawString(g, "" + (count - chanceLeft) + "/" + count, (getScreenWidth()) - (timeBarImage.getWidth() >> 1), timeBarImage.getHeight() >> 3, Graphics.TOP | Graphics.HCENTER);

        String score = "" + (super.score);
        g.drawImage(timeBarImage, (0), 2, Graphics.TOP | Graphics.LEFT);
        MainCanvas.font.drawString(g, score, timeBarImage.getWidth() >> 1, timeBarImage.getHeight() >> 3, Graphics.TOP | Graphics.HCENTER);


        // Shows the seconds remaining as mm : ss, zero-padding both parts.
        String leftTime = (_space_to_fire_arrow / 60 > 9 ? "" : "0") + _space_to_fire_arrow / 60 + " : " + (_space_to_fire_arrow % 60 > 9 ? "" : "0") + (_space_to_fire_arrow % 60);

        g.drawImage(timeBarImage, (getScreenWidth()) >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        MainCanvas.font.drawString(g, leftTime, (getScreenWidth()) >> 1, 0 + (timeBarImage.getHeight() >> 3), Graphics.TOP | Graphics.HCENTER);
    }

    private void drawAim(Graphics g) {

        if (dragStratTime > 0) {
            if (isInArc(_aimCenterX + dx * 5, _aimCenterY + dy * 5)) {
                _aimCenterX += dx * 5;
                _aimCenterY += dy * 5;
            }
        } else {

            g.drawImage(imgBow, _aimCenterX, _aimCenterY, Graphics.HCENTER | Graphics.VCENTER);

        }

    }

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

    private boolean isInArc(int x, int y) {
        int quad = -1;
        boolean isinside = false;

        int centerX = getScreenWidth() >> 1;
        int centerY = (bowTop) + (imgMountageEyes.getHeight() >> 1);
        // Points on the center lines match the first quadrant tested, so the order of these checks
        // decides ties.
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
        // Uses the same sampling as isInSector with the full target radius, but excludes the end
        // angle. This keeps the aim inside the target image.
        for (int i = sectorAngles[quad - 1][0]; i < sectorAngles[quad - 1][1]; i = i + 10) {
            int xn = (int) ((imgMountageEyes.getWidth() >> 1) * Math.sin(Math.toRadians(i)));
            int yn = (int) ((imgMountageEyes.getWidth() >> 1) * Math.cos(Math.toRadians(i)));

            xn += getScreenWidth() >> 1;
            yn += (bowTop) + (imgMountageEyes.getHeight() >> 1);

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
        if (dragStratTime > 0) {
            mainBegin = System.currentTimeMillis() - dragStratTime;
        }


        int acualCenter = (getScreenWidth() >> 1) - (imgMountageEyes.getWidth() >> 1);


        // Chooses the power-bar variant by which horizontal third of the target the aim is in.
        if ((_aimCenterX - acualCenter) < (imgMountageEyes.getWidth() / 3)) {
            animation.play(g, 2, mainBegin, (getScreenWidth() >> 1) - 10, getScreenHeight(), 0, false);
        } else if ((_aimCenterX - acualCenter) > (imgMountageEyes.getWidth() / 3) * 2) {
            animation.play(g, 1, mainBegin, (getScreenWidth() >> 1) - 10, getScreenHeight(), 0, false);
        } else {
            animation.play(g, 0, mainBegin, (getScreenWidth() >> 1) - 10, getScreenHeight(), 0, false);
        }


        // Firing resets the bar and toggles pause. The arrow animation then runs from the last
        // frame down to frame 0.
        if (animation.isFinished()) {
            mainBegin = 0;
            dragStratTime = 0;
            animation.reset();
            pauseMode();
            animationStart = true;
            timeAnim = System.currentTimeMillis();

            animtionCont = imgPowerOfArrow[0].length - 1;

            if ((_shotX - acualCenter) >= (imgMountageEyes.getWidth() / 3)) {
                imgMountageEyes.getWidth();
            }

        }
        if (animationStart && finished) {
            drawArrow(g);
        }


    }

    private void drawArrow(Graphics g) {
        try {
            String img = animtionCont + "";
            g.drawImage(imgPowerOfArrow[0][animtionCont], (getScreenWidth() >> 1) + xdraw, ((getScreenHeight() >> 1) - ydraw), Graphics.TOP | Graphics.HCENTER);

        } catch (Exception ex) {
        }

        if ((System.currentTimeMillis() - timeAnim) > 50) {

            // Step the arrow from the screen center towards the shot position.
            xdraw = (_shotX - (getScreenWidth() >> 1)) / (imgPowerOfArrow[0].length - 1);
            ydraw = ((getScreenHeight() >> 1) - _shotY) / (imgPowerOfArrow[0].length - 1);
            xdraw *= (imgPowerOfArrow[0].length - animtionCont);
            ydraw *= (imgPowerOfArrow[0].length - animtionCont);
            animtionCont--;
            timeAnim = System.currentTimeMillis();

            // The shot is recorded and scored only after the animation finishes, and only while
            // chances remain and the round is still running.
            if (animtionCont < 0) {
                animationStart = false;
                xdraw = 0;
                ydraw = 0;
                timeAnim = 0;
                if (!super.open) {
                    if (chanceLeft > 0) {
                        System.out.println("(arrowsProps.length=== " + arrowsProps.length);
                        System.out.println("(chanceLeft=== " + chanceLeft);

                        // Slots fill from index 0 upward. With 15 chances and chanceLeft at 15,
                        // the arrow goes to slot 0.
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
                // through centerWiat, which update() checks.
                if (chanceLeft == 0 || (super.score >= 80 && gameMode == 0)) {
                    centerWiat = System.currentTimeMillis();
                }

            }

        }
    }

    private void checkArrowPosition() {


        int bagCenterX = (getScreenWidth() >> 1) - (imgMountageEyes.getWidth() >> 1);
        int bagCenterY = bowTop;
        // Ring spacing is one twentieth of the target image width. For a width of 200 the step is
        // 10, so ring i has a half-size of 10*(i+1).
        int circleWidthHeight = imgMountageEyes.getWidth() / 10 >> 1;
        int newArrowX = _aimCenterX - bagCenterX;
        int newArrowY = _aimCenterY - bagCenterY;

        int xcenter = getScreenWidth() >> 1;
        int ycenter = (bowTop) + (imgMountageEyes.getHeight() >> 1);

        if (ringBounds == null) {
            ringBounds = new int[10][4];

            for (int i = 0; i < ringBounds.length; i++) {
                ringBounds[i][0] = (xcenter - (circleWidthHeight * (i + 1))) - bagCenterX;//x
                ringBounds[i][1] = (ycenter - (circleWidthHeight * (i + 1))) - bagCenterY;//y
                ringBounds[i][2] = (circleWidthHeight * (i + 1) * 2);//width
                ringBounds[i][3] = (circleWidthHeight * (i + 1) * 2);//height


            }

        }
        boolean isinside = false;
        scoreIndex = -1;
        // Rings are tested from the inside out, and the first one that contains the aim wins,
        // which gives the highest score. A hit or a miss, the shot lands at the aim.
        _shotX = _aimCenterX;
        _shotY = _aimCenterY;
        for (int i = 0; i < ringBounds.length; i++) {

            if (newArrowX >= ringBounds[i][0] && newArrowX <= (ringBounds[i][0] + ringBounds[i][2])) {
                if (newArrowY >= ringBounds[i][1] && newArrowY <= (ringBounds[i][1] + ringBounds[i][3])) {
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

    private boolean isInSector(int quad, int distanceCenter) {
        boolean isinside = false;

        // Samples the quadrant's arc every 10 degrees, inclusive of its end angle. A point passes
        // if it lies on the center side of any sampled point.
        for (int i = sectorAngles[quad - 1][0]; i <= sectorAngles[quad - 1][1]; i = i + 10) {
            int xn = (int) (distanceCenter * Math.sin(Math.toRadians(i)));
            int yn = (int) (distanceCenter * Math.cos(Math.toRadians(i)));

            xn += getScreenWidth() >> 1;
            yn += (bowTop) + (imgMountageEyes.getHeight() >> 1);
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

    public final void finishLevel() {
        DeviceInfo.displayState = 6;
        super.keyIndex = 0;
        super.medalShown = false;
        popupScore.removeAllElements();
        clearArrows();
        resetArrowValues();
        super.score = 0;
        super.result = -1;
        _space_to_fire_arrow = 0;
        gameTime = 0;
        resetArrowTimer();
        Briefing.waitingKey = true;
        // After a reset the round stays marked complete until the base screen clears it, so game
        // keys are ignored until then.
        super.open = true;
        mainBegin = 0;
        centerWiat = -1;
        dragStratTime = 0;
        MainCanvas.getSound().stopAll();
        Mid.canvas.playMusic(MainCanvas.shortMusicId, 0, true);
        try {
            Thread.sleep(30);
        } catch (Exception ex) {
        }

    }

    private void clearArrows() {
        for (int i = 0; i < arrowsProps.length; i++) {

            arrowsProps[i][0] = -1;
            arrowsProps[i][1] = -1;
        }

    }

    public final void handleKey(int keyCode) {

        // While input is locked, the round is over or a popup is shown, keys go to the base screen
        // instead.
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
        if ((keyCode == Canvas.KEY_NUM5 || keyCode == 2) && !(animationStart) && chanceLeft > 0) {

            // dragStratTime == 0 blocks a second shot until the power bar completes. The score is
            // fixed here, at the aim position at the moment of firing.
            if (finished && dragStratTime == 0) {
                pauseMode();
                dragStratTime = System.currentTimeMillis();
                checkArrowPosition();
                if (chanceLeft == 0) {
                    super.open = true;
                    submitScore();
                }
            }

        }

    }

    private void resetArrowValues() {
        if (gameMode == 0) {
            chanceLeft = 15;
        } else if (gameMode == 1) {
            chanceLeft = 12;
        }



    }
}
