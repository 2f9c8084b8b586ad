/*
 * Checks GameMap's tile queries and camera, the loading counter, a sprite draw and the progress
 * record by calling into the running game through Phone's reflection. Each test sets the statics
 * it needs, usually by loading a level file first, and then reads fields back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The rules play rests on: GameMap's tile queries and camera, the loading counter and the
 * progress record. The game waits on the main menu while these run.
 */
public class MapTest {

    private final Phone phone;

    public MapTest() throws Exception {
        phone = new Phone();
        // The wait gives up to 3 s for screen 1, the menu, so start-up is finished before any
        // field is set.
        phone.await("MainCanvas.screen", 1, 3);
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    private void load(int level) throws Exception {
        // The level must be set first because loadLevel builds the resource name from it, for
        // example "/m4".
        phone.set("GameWorld.level", Byte.valueOf((byte) level));
        // A fresh GameMap is made only to run loadLevel; the grid and arena it fills are static,
        // so every later query sees them.
        Object map = phone.type("GameMap").newInstance();
        map.getClass().getMethod("loadLevel").invoke(map);
    }

    private boolean ask(String query, int x, int y) throws Exception {
        return ((Boolean) phone.call("GameMap." + query, Integer.valueOf(x), Integer.valueOf(y)))
                .booleanValue();
    }

    @Test
    public void floorsAreStoodOnAndWallsBlock() throws Exception {
        // On level 0, (100, 165) is row 10, column 6, a floor. (450, 140) is row 8, column 28, a
        // wall. (740, 185) is in row 11, the bottom row. y 200 lies below the 192 px level.
        load(0);
        assertTrue("open air", ask("isOpen", 100, 100) && ask("isPassable", 100, 100));
        assertFalse("the ground is stood on", ask("isOpen", 100, 165));
        assertTrue("but walked through at the feet", ask("isPassable", 100, 165));
        assertFalse("a step is a wall", ask("isPassable", 450, 140));
        assertFalse(ask("hasHeadroom", 450, 140));
        assertTrue("a pit is open to the bottom", ask("isOpen", 740, 185));
        assertTrue("below the level is open", ask("isOpen", 100, 200));
        // x 832 is the first pixel past the 52-column level, and -1 is the first left of it.
        assertFalse("the sides are walls", ask("isPassable", -1, 100) || ask("isPassable", 832, 100));
        load(4);
        assertFalse("a platform is stood on", ask("isOpen", 460, 130));
        assertTrue("and jumped through from below", ask("hasHeadroom", 460, 130));
    }

    private void camera(int x, int y, boolean facingLeft) throws Exception {
        phone.call("GameMap.updateCamera", Integer.valueOf(x), Integer.valueOf(y),
                Boolean.valueOf(facingLeft));
    }

    @Test
    public void theCameraFollowsWithinTheLevel() throws Exception {
        load(0);
        phone.set("GameMap.cameraX", Short.valueOf((short) 100));
        // The target is 300 - 48 = 252, but one tick moves only from 100 to 116; y 160 - 88 = 72
        // clamps to 64, the lowest camera for a 192 px level.
        camera(300, 160, false);
        assertEquals("at most 16 px a tick", 116, phone.num("GameMap.cameraX"));
        assertEquals(64, phone.num("GameMap.cameraY"));
        // Twenty ticks are more than the nine needed to reach 252 at 16 px a tick.
        for (int i = 0; i < 20; i++) {
            camera(300, 160, false);
        }
        assertEquals("a third of the view ahead", 252, phone.num("GameMap.cameraX"));
        for (int i = 0; i < 20; i++) {
            // Facing left, the target is 300 - 80 = 220, two ticks back; y 20 - 88 is negative and
            // clamps to 0.
            camera(300, 20, true);
        }
        assertEquals(220, phone.num("GameMap.cameraX"));
        assertEquals(0, phone.num("GameMap.cameraY"));
        // x 830 aims at 782, which clamps to 704 and takes 31 ticks from 220. x 5 aims at -43,
        // which clamps to 0 after 44 ticks. Both fit in 80.
        for (int i = 0; i < 80; i++) {
            camera(830, 160, false);
        }
        assertEquals("the level's right end", 832 - 128, phone.num("GameMap.cameraX"));
        for (int i = 0; i < 80; i++) {
            camera(5, 160, false);
        }
        assertEquals(0, phone.num("GameMap.cameraX"));
    }

    @Test
    public void theCameraHoldsOnTheArenaAndDriftsWhenFlying() throws Exception {
        load(7);
        phone.set("GameWorld.inBossArena", Boolean.TRUE);
        // Inside the arena the camera lands on the arena's x in one call, ignoring the 16 px step.
        camera(700, 160, false);
        assertEquals(576, phone.num("GameMap.cameraX"));
        phone.set("GameWorld.inBossArena", Boolean.FALSE);
        // Loading level 8 leaves cameraX at 576, so one drift tick gives 578.
        load(8);
        camera(100, 100, true);
        assertEquals(578, phone.num("GameMap.cameraX"));
    }

    @Test
    public void aQuarterTurnDrawsItsOwnPartOfTheSheet() throws Exception {
        Image sheet = Image.createImage(20, 10); // red left half, blue right half
        Graphics g = sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 10, 10);
        g.setColor(0x0000ff);
        g.fillRect(10, 0, 10, 10);
        phone.set("SpriteData.images", new Image[] {sheet});
        // The part takes the 10 by 10 left half with transform code 1, and frame 0 places it at
        // offset (20, 20).
        phone.set("SpriteData.sprites", new short[][] {{0, 0, 0, 10, 10, 1}}); // the left half, turned
        phone.set("GameMap.frames", new short[][][][] {{{{0, 20, 20}}}});
        phone.set("GameMap.cameraX", Short.valueOf((short) 0));
        phone.set("GameMap.cameraY", Short.valueOf((short) 0));
        Image screen = Image.createImage(40, 40);
        phone.call("SceneRenderer.drawLayout", screen.getGraphics(), Integer.valueOf(0),
                Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0),
                Boolean.TRUE);
        int[] pixel = new int[1];
        // Every pixel of the left half is red whatever the turn, so red at (20, 20) shows the part
        // came from the left half and was placed at its offset.
        screen.getRGB(pixel, 0, 1, 20, 20, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void theLoadingCounterStopsAt100() throws Exception {
        phone.set("GameMap.loadPercent", Integer.valueOf(0));
        // Nineteen steps of 5 reach 95; the next two would give 100 and 105, and the second is
        // held at 100.
        for (int i = 0; i < 19; i++) {
            phone.call("GameMap.repaintScreen");
        }
        assertEquals(95, phone.num("GameMap.loadPercent"));
        phone.call("GameMap.repaintScreen");
        phone.call("GameMap.repaintScreen");
        assertEquals(100, phone.num("GameMap.loadPercent"));
    }

    @Test
    public void theProgressRecordOnlyRises() throws Exception {
        phone.set("GameWorld.level", Byte.valueOf((byte) 5));
        phone.call("MainCanvas.saveProgress");
        phone.set("GameWorld.level", Byte.valueOf((byte) 2));
        // Saving a lower level afterwards still loads 5, so the record keeps the higher level.
        phone.call("MainCanvas.saveProgress");
        assertEquals(Boolean.TRUE, phone.call("MainCanvas.loadProgress"));
        assertEquals(5, phone.num("GameWorld.level"));
    }
}
