package app.menu;

import javax.microedition.lcdui.Graphics;

/**
 * Computer-controlled racer. The variant field holds its state: 1 idle, 2 waiting, 3 running, 4
 * finished first, 6 retreating, 12 waiting for isReady.
 */
public final class OpponentPlayer extends Actor {

    // movement / state properties
    private int speed = 2;
    public int margin = 0;
    private int speedStep = 1;
    private long nextActionTime;
    private boolean pausing = false;
    private long pauseStart = 0L;
    /**
     * Indexed as [speedStep - 1][difficulty], so difficulty must be within 0..3.
     */
    private final int[][] speedTable = {{5, 2, 4, 3}, {3, 5, 3, 4}, {5, 4, 5, 4}, {4, 5, 5, 4}};
    public int difficulty = 0;

    public final void setWorld(long l, AnimationPlayer animation) {
        super.setWorld(l, animation);
        super.frame = 0;
        this.layer = super.frame;
        this.setFrame(super.frame, true);
    }

    public OpponentPlayer(int id) {
        super(id);
    }

    private void setDirection(int divisor) {
        // A random magnitude below the divisor, with its sign flipped when the actor faces left.
        int dir = MathUtil.randomBelow(divisor);
        if (this.getDirection() < 0) {
            dir = -dir;
        }
        this.frameIndex = dir;
    }

    public final void update(long frame) {
        super.update(frame);
        this.layer = super.frame;
        this.updateState(frame);
        this.adjustSpeedStep();
        if (this.layer != super.frame) {
            this.setFrame(this.layer, this.mirrored);
        }

        // The first pair is applied as movement, then the second pair is added to it, so the
        // second pair works as a per-update increment.
        if (this.frameIndex != 0 || this.originX != 0) {
            this.moveBy(this.frameIndex, this.originX, frame);
        }

        if (this.originY != 0 || this.moveSpeed != 0) {
            this.originX += this.originY;
            this.frameIndex += this.moveSpeed;
        }

    }

    private void adjustSpeedStep() {
        // Speed is taken from the next table row as the actor passes each threshold. speedStep
        // goes 1 to 5, so each threshold applies only once. For a width of 240 the thresholds are
        // 60, 80, 120 and 180.
        if (this.getPixelX() < Screen.screenWidth / 4 && this.speedStep == 1) {
            this.speed = this.speedTable[this.speedStep - 1][this.difficulty];
            ++this.speedStep;
            System.out.println("IN 1 = " + this.speed);
            System.out.println("opponentsSpeedStep =  " + this.speedStep);
            System.out.println("opponentId " + this.difficulty);
        } else if (this.getPixelX() > Screen.screenWidth / 3 && this.speedStep == 2) {
            this.speed = this.speedTable[this.speedStep - 1][this.difficulty];
            ++this.speedStep;
            System.out.println("IN 2 = " + this.speed);
        } else if (this.getPixelX() > Screen.screenWidth / 2 && this.speedStep == 3) {
            this.speed = this.speedTable[this.speedStep - 1][this.difficulty];
            ++this.speedStep;
            System.out.println("IN 3 = " + this.speed);
        } else if (this.getPixelX() > 3 * (Screen.screenWidth / 4) && this.speedStep == 4) {
            this.speed = this.speedTable[this.speedStep - 1][this.difficulty];
            ++this.speedStep;
            System.out.println("IN 4 = " + this.speed);
        }
    }

    private void changeSpeed(int delta) {
        // Speed stays within 1..5. A value already outside that range is reset to 2.
        if (this.speed <= 5 && this.speed >= 1) {
            this.speed += delta;
            this.speed = this.speed >= 5 ? 5 : this.speed;
            this.speed = this.speed <= 1 ? 1 : this.speed;
        } else {
            this.speed = 2;
        }
    }

    private void increaseSpeed() {
        this.changeSpeed(1);
    }

    private void setState(int state, long frame) {
        this.variant = state;
        switch (state) {
            // State 1 falls through to share state 5's layer.
            case 1:
                this.setVariant(state, frame);
            case 5:
                this.setLayer(0, true);
                break;
            case 2:
                this.setVariant(state, frame);
                this.setLayer(1, true);
                break;
            case 3:
                this.setLayer(2, true);
                this.setVariant(state, frame);
                break;
            case 4:
                setLayer(0, true);
                break;
            case 6:
                // Retreating keeps the random direction it just set; it returns before the zeroing
                // below.
                this.setLayer(3, false);
                this.setDirection(3);
                return;
            case 12:
                this.setLayer(0, true);
                break;
            default:
                return;
        }

        this.setDirection(0);
        this.setOriginY(0);
        this.setOriginX(0);
    }

    private void updateState(long frame) {
        switch (this.variant) {
            case 0:
                this.beginIdle(frame);
                break;
            case 1:
                this.checkIdle(frame);
                break;
            case 2:
                this.checkTimeout(frame);
                break;
            case 3:
                this.runAttack(frame);
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            default:
                break;
            case 6:
                this.checkRetreat(frame);
                break;
            case 12:
                this.checkReady(frame);
        }

    }

    private void checkIdle(long frame) {
        if (DeviceInfo.getDisplayState() == 5) {
            this.setState(2, frame);
        }

    }

    private void checkTimeout(long frame) {
        if (DeviceInfo.getDisplayState() == 6) {
            if (frame - this.nextActionTime > 0L) {
                this.setState(3, frame);
            }
        } else {
            // Until phase 6, the start time keeps moving to 4..10 steps of 200 ahead. This delay
            // applies from the last update before the phase changed.
            this.nextActionTime = frame + MathUtil.randomBetween(4, 10) * 200;
        }

    }

    private void checkRetreat(long frame) {
        if (this.isReady()) {
            this.setOriginX(0);
            this.setOriginY(0);
            this.triggered = false;
            this.setState(3, frame);
        }

    }

    private void beginIdle(long frame) {
        this.setState(1, frame);
    }

    private void checkReady(long frame) {
        if (this.isReady()) {
            this.setState(1, frame);
        }

    }

    private void runAttack(long frame) {
        if (super.triggered) {
            this.setState(6, frame);
        }

        if (this.getPixelX() >= Screen.screenWidth - this.margin) {
            Integer id = new Integer(this.actorId);
            // Only the actor that is first in scoreList goes to state 4. Every other actor goes
            // back to idle.
            if (DeviceInfo.scoreList.firstElement().equals(id)) {
                this.setState(4, frame);
            } else {
                this.setState(1, frame);
            }
        }

        // ItemPickup sets animCounter on contact. The actor slows by 1 until 1500 frame units after
        // the last contact and then speeds up by 1 again.
        if (this.animCounter > 0) {
            this.pauseStart = frame;
            if (!this.pausing) this.changeSpeed(-1);
            this.pausing = true;
            this.animCounter = 0;
        }

        if (this.pausing && frame - this.pauseStart > 1500L) {
            this.pauseStart = 0L;
            this.pausing = false;
            this.increaseSpeed();
        }

        this.shiftX(this.speed);
    }

    public final void draw(Graphics graphics, long frame, int offX, int offY) {
        super.draw(graphics, frame, offX, offY);
    }
}
