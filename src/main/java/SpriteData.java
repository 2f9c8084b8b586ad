import javax.microedition.lcdui.Image;

/**
 * The sprite, animation and level data that GameMap loads.
 */
public final class SpriteData {

    // sprite parts {sheet, srcX, srcY, w, h[, transform code 1-5]}
    public static short[][] sprites;
    // the sheets, indexed by sprites[i][0]
    public static Image[] images;
    // animation sequences [sheet][anim][step] -> frame number
    public static byte[][][] animations;
    // {x, y, w, h} of the current level's boss arena
    public static short[] bossArena;
    // the current level's tiles [row][column]
    public static byte[][] grid;
}
