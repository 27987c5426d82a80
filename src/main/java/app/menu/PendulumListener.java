package app.menu;

/**
 * Told by Pendulum where the shot is (metres) and, when it lands, its state: distance, speed,
 * height, time.
 */
public interface PendulumListener {
    void onUpdate(double x, double y);
    /**
     * Called once the shot lands. state[0] is the distance in metres.
     */
    void onStateChange(double[] state);
}
