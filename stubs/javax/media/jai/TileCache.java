/*
 * Stand-in for JAI's tile cache. The JAI stand-in computes whole images and keeps no tiles,
 * so flushing has nothing to drop.
 */
package javax.media.jai;

public class TileCache {

    public void flush() {
    }
}
