package unnamed;

/**
 * Time source of the sprite animations: milliseconds since the first call, as an int. Callers
 * compare two readings by their difference, so wrapping around is harmless.
 */
public class Clock {

    private static Clock instance;

    private final long origin = System.currentTimeMillis();

    public static Clock getInstance() {
        if (instance == null) {
            instance = new Clock();
        }
        return instance;
    }

    public int now() {
        // The cast keeps the low 32 bits, so readings wrap after 2^31 ms, about 24.8 days.
        return (int) (System.currentTimeMillis() - origin);
    }
}
