package app.talvevio.tools.security;

import java.util.Random;

public class Randomizer {

    public static int getRandFrom1to5() {

        int rand_index = new Random().nextInt(5);
        int[] randoms = {1, 2, 3, 4, 5};
        return randoms[rand_index];
    }
}
