/*
 * Drives a computer-controlled runner through a race with a state machine kept in variant. On each
 * update, updateState advances the state and may queue a frame through setNextFrame, and
 * adjustSpeedStep replaces the speed from speedTable at checkpoints across the screen; update then
 * applies any frame change and the velocity. While racing, runRace shifts the runner right by
 * speed, slows it after an ItemPickup contact, and at the finish line reads DeviceInfo.scoreList
 * to choose the end state. DeviceInfo display states 5 and 6 gate the start of the race.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;

public final class OpponentPlayer extends Actor {

    // movement / state properties
    private int speed = 2;
    /**
     * The distance from the right screen edge at which runRace treats the runner as finished.
     */
    public int margin = 0;
    /**
     * The checkpoint adjustSpeedStep waits for next, from 1 to 4. After the last checkpoint it
     * becomes 5 and no checkpoint matches again.
     */
    private int speedStep = 1;
    private long nextActionTime;
    private boolean pausing = false;
    private long pauseStart = 0L;
    /**
     * Rows are indexed by speedStep - 1 and columns by difficulty, so difficulty must stay within
     * 0 to 3.
     */
    private final int[][] speedTable = {{5, 2, 4, 3}, {3, 5, 3, 4}, {5, 4, 5, 4}, {4, 5, 5, 4}};
    public int difficulty = 0;

    public final void setAnimationPlayer(long time, AnimationPlayer animation) {
        super.setAnimationPlayer(time, animation);
        super.frame = 0;
        this.nextFrame = super.frame;
        this.setFrame(super.frame, true);
    }

    public OpponentPlayer(int id) {
        super(id);
    }

    /**
     * Takes a magnitude from randomBelow(divisor) and gives it the sign of the current direction.
     */
    private void setRandomVelocityX(int divisor) {
        int dir = MathUtil.randomBelow(divisor);
        if (this.getDirection() < 0) {
            dir = -dir;
        }
        this.velocityX = dir;
    }

    public final void update(long time) {
        super.update(time);
        // Setting nextFrame to the current frame first means setFrame runs only when the state
        // logic queued a different frame.
        this.nextFrame = super.frame;
        this.updateState(time);
        this.adjustSpeedStep();
        if (this.nextFrame != super.frame) {
            this.setFrame(this.nextFrame, this.looping);
        }

        // The velocity is applied as movement, then the acceleration is added to it, so the
        // acceleration works as a per-update increment.
        if (this.velocityX != 0 || this.velocityY != 0) {
            this.moveBy(this.velocityX, this.velocityY, time);
        }

        if (this.accelerationY != 0 || this.accelerationX != 0) {
            this.velocityY += this.accelerationY;
            this.velocityX += this.accelerationX;
        }

    }

    /**
     * Each checkpoint fires once, in order. On a 240-pixel screen they are x below 60, then above
     * 80, above 120 and above 180. At difficulty 0 they set speeds 5, 3, 5 and 4.
     */
    private void adjustSpeedStep() {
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

    /**
     * Keeps speed within 1 to 5. From 5, +1 gives 6, which is cut back to 5; from 1, -1 gives 0,
     * which is raised to 1. A speed already outside that range is reset to 2.
     */
    private void changeSpeed(int delta) {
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

    /**
     * The state is stored in variant before the switch, so even an unknown state, which returns at
     * once, is kept. Every handled state except 6 ends by calling setRandomVelocityX(0) and
     * zeroing vertical acceleration and velocity.
     */
    private void setState(int state, long time) {
        this.variant = state;
        switch (state) {
            // State 1 falls through to share state 5's frame.
            case 1:
                this.setVariant(state, time);
            case 5:
                this.setNextFrame(0, true);
                break;
            case 2:
                this.setVariant(state, time);
                this.setNextFrame(1, true);
                break;
            case 3:
                this.setNextFrame(2, true);
                this.setVariant(state, time);
                break;
            case 4:
                setNextFrame(0, true);
                break;
            case 6:
                // Retreating keeps the random velocity it just set; it returns before the zeroing
                // below.
                this.setNextFrame(3, false);
                this.setRandomVelocityX(3);
                return;
            case 12:
                this.setNextFrame(0, true);
                break;
            default:
                return;
        }

        this.setRandomVelocityX(0);
        this.setAccelerationY(0);
        this.setVelocityY(0);
    }

    /**
     * State 0 goes straight to 1. State 1 waits for display state 5, state 2 waits for display
     * state 6 plus a delay, state 3 races, and states 6 and 12 wait for isReady. State 4, reached
     * by finishing first, and the remaining states do nothing here.
     */
    private void updateState(long time) {
        switch (this.variant) {
            case 0:
                this.beginIdle(time);
                break;
            case 1:
                this.checkIdle(time);
                break;
            case 2:
                this.checkTimeout(time);
                break;
            case 3:
                this.runRace(time);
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
                this.checkRetreat(time);
                break;
            case 12:
                this.checkReady(time);
        }

    }

    private void checkIdle(long time) {
        if (DeviceInfo.getDisplayState() == 5) {
            this.setState(2, time);
        }

    }

    /**
     * Until the display reaches state 6, the start time keeps being pushed to time +
     * randomBetween(4, 10) * 200. A roll of 5 therefore starts the run about 1000 units after
     * state 6 first appears.
     */
    private void checkTimeout(long time) {
        if (DeviceInfo.getDisplayState() == 6) {
            if (time - this.nextActionTime > 0L) {
                this.setState(3, time);
            }
        } else {
            this.nextActionTime = time + MathUtil.randomBetween(4, 10) * 200;
        }

    }

    /**
     * Once isReady is true, this clears vertical movement and the tripped flag set by ItemPickup,
     * then returns to racing.
     */
    private void checkRetreat(long time) {
        if (this.isReady()) {
            this.setVelocityY(0);
            this.setAccelerationY(0);
            this.tripped = false;
            this.setState(3, time);
        }

    }

    private void beginIdle(long time) {
        this.setState(1, time);
    }

    private void checkReady(long time) {
        if (this.isReady()) {
            this.setState(1, time);
        }

    }

    private void runRace(long time) {
        // A trip switches to state 6, but this call still carries on and shifts the runner by
        // speed.
        if (super.tripped) {
            this.setState(6, time);
        }

        if (this.getPixelX() >= Screen.screenWidth - this.margin) {
            // Only the runner whose actorId is first in DeviceInfo.scoreList ends in state 4; the
            // others go back to state 1.
            if (DeviceInfo.scoreList.firstElement().equals(new Integer(this.actorId))) {
                this.setState(4, time);
            } else {
                this.setState(1, time);
            }
        }

        // ItemPickup sets hurdleHit on contact. The actor slows by 1 until 1500 time units after
        // the last contact and then speeds up by 1 again.
        if (this.hurdleHit > 0) {
            // Each new contact restarts the 1500 window, but speed drops only once per window.
            // Example: speed 4 with a contact at 1000 gives 3; another contact at 2000 keeps it at
            // 3; after 3500 increaseSpeed brings it back to 4.
            this.pauseStart = time;
            if (!this.pausing) this.changeSpeed(-1);
            this.pausing = true;
            this.hurdleHit = 0;
        }

        if (this.pausing && time - this.pauseStart > 1500L) {
            this.pauseStart = 0L;
            this.pausing = false;
            this.increaseSpeed();
        }

        this.shiftX(this.speed);
    }

    public final void draw(Graphics graphics, long time, int offX, int offY) {
        super.draw(graphics, time, offX, offY);
    }
}
