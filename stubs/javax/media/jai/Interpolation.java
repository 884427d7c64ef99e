/*
 * Stand-in for JAI's Interpolation: the program asks only for nearest-neighbour, which is what
 * the scale operation of the JAI stand-in does.
 */
package javax.media.jai;

public class Interpolation {

    public static final int INTERP_NEAREST = 0;

    private Interpolation() {
    }

    public static Interpolation getInstance(int type) {
        return new Interpolation();
    }
}
