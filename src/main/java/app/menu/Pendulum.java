package app.menu;

import java.util.Vector;

public final class Pendulum {

    public Pendulum() {
        initialSpeed = 60.0;
        launchAngle = 0.7068583470577035;
    }

    /**
     * @param steps total physics steps per projectile flight
     */
    public final void setStepCount(int steps) {
        // Both bounds are exclusive, so only 6..9999 steps are accepted. The step is 1/steps of
        // the normalized flight, so the default 0.008 corresponds to 125 steps.
        int minSteps = 5;
        int maxSteps = 10000;
        boolean inRange = steps > minSteps && steps < maxSteps;

        if (inRange) {
            timeStep = 1.0 / steps;
        } else {
            System.out.println("The number of steps should be between " + minSteps + " and " + maxSteps + ".");
        }
    }

    public final void addListener(PendulumListener listener) {
        listeners.addElement(listener);
    }


    /////////////////////////////////////////////////////////////////////////
    // PROPERTY ACCESS METHODS
    /////////////////////////////////////////////////////////////////////////

    public final void setInitialSpeed(double speed) {
        // Zero or negative speeds are ignored, since veloY divides gravityParam.
        if (speed > 0.0) {
            initialSpeed = speed;
        }
    }

    /**
     * Sets the angle from the horizontal at which the cannon is to be fired at.
     *
     * @param angle the angle from the horizontal
     */
    public final void setLaunchAngle(double angle) {
        // Compares against 90 although launchAngle is stored in radians. Zero and negative values
        // are ignored and the previous angle is kept.
        if (angle > 0.0 && angle <= 90) {
            launchAngle = angle;
        }
    }

    public final void setMass(double mass) {
        // Mass must exceed 0.1 because it divides drag in dragParam. Other values are silently
        // ignored.
        if (mass > 0.1) {
            this.mass = mass;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // LAUNCH METHOD
    /////////////////////////////////////////////////////////////////////////

    /**
     * Sets off a gun at the current launchAngle at the initialSpeed.
     */
    public final void launch() {
        stopped = false;

        // Start at velocity given by initial speed and angle.
        veloX = initialSpeed * Math.cos(launchAngle);
        veloY = initialSpeed * Math.sin(launchAngle);

        velXNorm = 1.0;
        velYNorm = 1.0;

        time = 0;
        // Drag-free time of flight, 2*vy/g. Example: speed 60 at 0.7068583470577035 rad gives vy
        // near 39, so the flight lasts about 7.95 s.
        flightTime = 2.0 * veloY / 9.81;

        // Plot scales turn normalized positions back into metres, so xNorm * plotXScale is the
        // horizontal distance in metres.
        plotXScale = veloX * flightTime;
        plotYScale = veloY * flightTime;

        xNorm = 0.0;
        yNorm = 0.0;

        // Dimensionless parameters
        dragParam = drag * flightTime / mass;
        // With these units the drag-free peak is at t = 0.5 and the landing at t = 1, because
        // gravityParam works out to 2.
        gravityParam = 9.81 * flightTime / veloY;
        peakY = 0;
    }

    /////////////////////////////////////////////////////////////////////////
    // MOTION OF THE ARTILLERY SHELL
    /////////////////////////////////////////////////////////////////////////

    /**
     * Processes a single step in the motion of the shell and notifies all
     * listeners of any change in state of the shell.
     */
    public final void step() {
        // Notify listeners of the current position.
        for (int i = 0; i < listeners.size(); i++) {
            PendulumListener listener = (PendulumListener) listeners.elementAt(i);
            listener.onUpdate(xNorm * plotXScale, yNorm * plotYScale);
        }

        solveAt(time);
        time += timeStep;

        if (yNorm > peakY)
            peakY = yNorm;

        if (yNorm < 0 || xNorm < 0) {
            stopped = true;
        }

        if (yNorm < 0) {
            // Clamps to ground level so the final plotted point sits on y = 0.
            yNorm = 0.0;
        }

        // At the end notify listeners of shell's state
        if (stopped) {
            // Undoes the last advance so that the reported time is the one at which the shell went
            // below ground or behind the start.
            time -= timeStep;

            double[] shellState = new double[4];
            shellState[0] = xNorm * plotXScale;
            shellState[1] = Math.sqrt(velXNorm * velXNorm * veloX * veloX + velYNorm * velYNorm * veloY * veloY);
            shellState[2] = peakY * plotYScale;
            // Converts normalized time back to seconds.
            shellState[3] = time * flightTime;

            for (int i = 0; i < listeners.size(); i++) {
                PendulumListener listener = (PendulumListener) listeners.elementAt(i);
                listener.onUpdate(xNorm * plotXScale, yNorm * plotYScale);
                listener.onStateChange(shellState);
            }
        }
    }

    /**
     * Closed-form solution in normalized units: time runs 0..1 over the drag-free flight and
     * velocities are scaled by veloX and veloY. The ratio is computed before the drag check, so
     * with zero drag it holds a division by zero that the else branch never reads.
     */
    private void solveAt(double t) {
        // Need to treat solution for null drag case with care.
        double ratio = gravityParam / dragParam;
        if (dragParam > 0.0) {
            double aD = MathUtil.exp(-dragParam * t);
            double nu = (1.0 + ratio) * aD - ratio;
            double xi = (1.0 + ratio) * (1.0 - aD) / dragParam - ratio * t;

            velYNorm = nu;
            yNorm = xi;
            velXNorm = aD;
            xNorm = (1.0 - aD) / dragParam;
        } else {
            double nu = 1.0 - gravityParam * t;
            double xi = time - 0.5 * gravityParam * t * t;

            velYNorm = nu;
            yNorm = xi;
            velXNorm = 1.0;
            xNorm = t;
        }
    }

    public double xNorm;
    public double yNorm;

    public double plotXScale;
    public double plotYScale;

    public double velXNorm;
    public double velYNorm;

    public double veloX;
    public double veloY;

    public double initialSpeed;
    /**
     * The angle at which the gun is fired at in radians to the horizontal.
     */
    public double launchAngle;

    public double time;
    public double flightTime;
    public double timeStep = 0.008;

    public double dragParam;
    public double gravityParam;
    public double peakY;

    public double drag = 0.0;
    public double mass = 10.0;

    public int precision = 8;
    public boolean stopped = true;
    public Vector listeners = new Vector();
}
