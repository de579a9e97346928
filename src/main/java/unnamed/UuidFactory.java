package unnamed;

import java.util.Random;
import java.util.UUID;

public class UuidFactory {

    /**
     * Generates a random UUID from two random longs.
     * @return randomly generated UUID
     */
    public static UUID randomUuid() {
        // All 128 bits come from Random, so the version and variant bits are arbitrary.
        Random rand = new Random();

        return new UUID(rand.nextLong(), rand.nextLong());
    }
}
