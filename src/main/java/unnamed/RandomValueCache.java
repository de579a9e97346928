/*
 * Draws one negative random int on first request and returns that same value on every later call.
 */
package unnamed;

import java.util.Random;

public class RandomValueCache {

    private int randomValue = 0;

    public int getRandomValue (Random random) {
        if (randomValue != 0) {
            return randomValue;
        }
        // nextInt gives 0 to 16777214, and subtracting 16777216 gives -16777216 to -2, never zero,
        // so every later call returns the cached value.
        randomValue = random.nextInt((0x1 << 24) - 1) - (0x1 << 24);
        return randomValue;
    }

}
