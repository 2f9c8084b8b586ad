/*
 * Reads binary resources into static arrays: sprite parts, animations and one level's tile grid.
 * It then answers tile queries and moves the camera. loadLevel must run after GameWorld.level is
 * set and before render, updateCamera or any tile query, since all of them index SpriteData.grid
 * and take row 0's length as the width. updateCamera writes cameraX and cameraY, which render
 * reads to choose and place the visible tiles. repaintScreen raises loadPercent and forces
 * GameMIDlet.canvas to paint while loading goes on.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level map, the camera and the loading counter. A map is a grid of 16-pixel tiles: 0 is
 * open, FLOOR is stood on but walked through, SOLID is stood on and walls the way.
 */
public final class GameMap {

    private static final byte FLOOR = 1;
    private static final byte SOLID = 2;

    // top-left of the 128 x 128 view in level pixels
    public static short cameraX, cameraY;
    // animation frames [sheet][anim][frame] -> triples (sprite part, dx, dy)
    public static short[][][][] frames;
    // loading progress 0-100 shown by the loading screen
    public static int loadPercent;

    public GameMap() {
    }

    // "/n": a short count of sprite parts, each a byte length and that many shorts, then a short
    // count of sheets, which are the images of "/1" from index 3 on.
    public final void loadSpriteData(String resource) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
        // A read failure prints a message and stops, and arrays already assigned keep what was
        // read so far.
        try {
            SpriteData.sprites = new short[in.readShort()][];
            for (int i = 0; i < SpriteData.sprites.length; i++) {
                SpriteData.sprites[i] = new short[in.readByte()];
                for (int j = 0; j < SpriteData.sprites[i].length; j++) {
                    SpriteData.sprites[i][j] = in.readShort();
                }
            }
            SpriteData.images = new Image[in.readShort()];
            for (int i = 0; i < SpriteData.images.length; i++) {
                SpriteData.images[i] = SceneRenderer.createResourceImage(3 + i);
            }
            in.close();
        } catch (Exception ex) {
            System.out.println("erro in loadSpriteData");
        }
    }

    // "/o": a short count of sheets; per sheet a short count of anims; per anim a short count of
    // frames, each a short count and that many shorts, then a short count of steps and that many
    // frame-number bytes.
    public final void loadAnimations(String resource) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
        try {
            int sheets = in.readShort();
            frames = new short[sheets][][][];
            SpriteData.animations = new byte[sheets][][];
            for (int s = 0; s < sheets; s++) {
                int anims = in.readShort();
                frames[s] = new short[anims][][];
                SpriteData.animations[s] = new byte[anims][];
                for (int a = 0; a < anims; a++) {
                    // For example, a frame stored as count 6 and then six shorts holds two parts,
                    // each a (sprite part, dx, dy) triple.
                    frames[s][a] = new short[in.readShort()][];
                    for (int f = 0; f < frames[s][a].length; f++) {
                        frames[s][a][f] = new short[in.readShort()];
                        for (int k = 0; k < frames[s][a][f].length; k++) {
                            frames[s][a][f][k] = in.readShort();
                        }
                    }
                    // The steps follow the frames of the same anim and are read whole with
                    // readFully; each byte names a frame of frames[s][a].
                    SpriteData.animations[s][a] = new byte[in.readShort()];
                    in.readFully(SpriteData.animations[s][a]);
                }
            }
            in.close();
        } catch (Exception ex) {
            System.out.println("erro in loadAnimations");
        }
    }

    // "/m" + level: short width and height in tiles, the rows of tile bytes, then the boss arena
    // {x, y, w, h} as four shorts.
    public final void loadLevel() {
        DataInputStream in = new DataInputStream(
                getClass().getResourceAsStream("/m" + GameWorld.level));
        try {
            int width = in.readShort();
            // Width is read first, but the grid is allocated by height, giving [rows][columns]; a
            // 52 by 12 level gives grid[12][52], 832 by 192 pixels.
            SpriteData.grid = new byte[in.readShort()][width];
            for (int row = 0; row < SpriteData.grid.length; row++) {
                in.readFully(SpriteData.grid[row]);
            }
            SpriteData.bossArena = new short[4];
            for (int i = 0; i < 4; i++) {
                SpriteData.bossArena[i] = in.readShort();
            }
            in.close();
        } catch (Exception ex) {
            System.out.println("erro in loadLevel");
        }
    }

    // Each call raises the loading counter and shows it.
    public static void repaintScreen() {
        // Starting from 0, nineteen calls give 95 and the twentieth gives 100, where later calls
        // stay.
        loadPercent = Math.min(loadPercent + 5, 100);
        GameMIDlet.canvas.repaint();
        // serviceRepaints returns only after the pending paint is done, so the new counter is on
        // screen before the caller goes on loading.
        GameMIDlet.canvas.serviceRepaints();
    }

    // The camera leads the player by a third of the view in the facing direction, moving at
    // most 16 px a tick. It holds on the boss arena once the player is in it, and drifts right 2
    // px a tick on the flying level 8. It stays inside the level.
    public static void updateCamera(int x, int y, boolean facingLeft) {
        int target;
        // Level 8 is checked before the arena flag, so the drift wins even inside an arena; the
        // arena path jumps to the arena's left edge in one call, with no 16 px limit.
        if (GameWorld.level == 8) {
            target = cameraX + 2;
        } else if (GameWorld.inBossArena) {
            target = SpriteData.bossArena[0];
        } else {
            // Facing right, the target puts the player 48 px from the left edge, and facing left
            // 80 px, so 80 px of view lie ahead either way. For example, x 300 facing right aims
            // at 252, but from cameraX 100 one tick reaches only 116.
            target = Math.max(Math.min(x - (facingLeft ? 80 : 48), cameraX + 16), cameraX - 16);
        }
        // The clamp applies after the target is chosen: an 832 px wide level allows 0 to 704. The
        // min is taken first, so a level narrower than 128 px ends at 0.
        cameraX = (short) Math.max(0, Math.min(target, SpriteData.grid[0].length * 16 - 128));
        // The player is held 88 px below the top: y 160 gives 72, which a 192 px tall level clamps
        // to 64.
        cameraY = (short) Math.max(0, Math.min(y - 88, SpriteData.grid.length * 16 - 128));
    }

    public final void render(Graphics g) {
        // The backdrop is loaded on levels 0-3 only.
        if (GameWorld.level < 4) {
            drawScenery(g, 0, 0);
        }
        // Rows run from the one holding the view's top pixel to the one holding pixel 127 below
        // it, so an unaligned camera draws one row more: cameraY 70 draws rows 4 to 12.
        for (int row = cameraY >> 4; row <= (cameraY + 127) >> 4 && row < SpriteData.grid.length; row++) {
            for (int col = cameraX >> 4; col <= (cameraX + 127) >> 4 && col < SpriteData.grid[row].length; col++) {
                if (SpriteData.grid[row][col] != 0) {
                    // FLOOR is green; SOLID and any other nonzero value are brown.
                    g.setColor(SpriteData.grid[row][col] == FLOOR ? 0x33aa33 : 0x996633);
                    g.fillRect((col << 4) - cameraX, (row << 4) - cameraY, 16, 16);
                }
            }
        }
    }

    // the backdrop ("back"), also behind the main menu
    public static void drawScenery(Graphics g, int x, int y) {
        g.drawImage(SceneRenderer.images[1], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Outside the level's sides is solid; above and below it is open.
    private static byte tileAt(int x, int y) {
        // The width check comes first, so a point beyond either side is wall at any height, and
        // the negative index that -1 >> 4 would give never reaches the grid.
        if (x < 0 || x >= SpriteData.grid[0].length << 4) {
            return SOLID;
        }
        // Points above or below the grid read as open, so the space under a pit in the bottom row
        // is open too.
        if (y < 0 || y >= SpriteData.grid.length << 4) {
            return 0;
        }
        return SpriteData.grid[y >> 4][x >> 4];
    }

    // true where the point is open: nothing stands there to be stood on
    public static boolean isOpen(int x, int y) {
        return tileAt(x, y) == 0;
    }

    // true where no wall stands
    public static boolean isPassable(int x, int y) {
        return tileAt(x, y) != SOLID;
    }

    // true where the head may rise: floors are jumped through from below, walls are not
    public static boolean hasHeadroom(int x, int y) {
        // Only SOLID refuses, so a FLOOR tile lets the head through from below while isOpen still
        // reports it as ground.
        return isPassable(x, y);
    }
}
