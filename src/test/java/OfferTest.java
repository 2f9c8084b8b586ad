/*
 * Plays levels to their end or to a death through Phone and checks the three SMS offers: after
 * level 0, after level 3, and on death. The accept flag is static, so close clears it for the next
 * test. The hasSlot methods read back what a paid offer stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The purchase offers, confirmed through GameMIDlet.sendSms and the SMS stand-in, which
 * answers unpaid unless a test's own call sets it to accept.
 */
public class OfferTest {

    private final Phone phone;

    public OfferTest() throws Exception {
        phone = new Phone();
    }

    @After
    public void close() throws Exception {
        org.microemu.cldc.sms.Connection.accept = false;
        phone.close();
    }

    private void finish(int level) throws Exception {
        phone.play(level);
        Object player = phone.player();
        // Level 3 ends on its boss, so flags are set instead of moving the player.
        if (level == 3) { // ends when the boss is down and the player stands
            phone.set("GameWorld.inBossArena", Boolean.TRUE);
            phone.set("GameWorld.bossDefeated", Boolean.TRUE);
        } else {
            // Otherwise the player is placed at x 790 with the camera at 700, near the right end
            // of the 832 px level 0.
            phone.set(player, "x", Short.valueOf((short) 790));
            phone.set("GameMap.cameraX", Short.valueOf((short) 700));
        }
    }

    private boolean store(String name) throws Exception {
        return ((Boolean) phone.call("MainCanvas.hasSlot" + name)).booleanValue();
    }

    @Test
    public void unpaidFirstOfferSavesAndReturnsToTheMenu() throws Exception {
        finish(0);
        phone.await("MainCanvas.screen", 19, 5);
        // Each offer screen sets its own selected value: 0 after level 0, 1 after level 3, 2 on
        // death.
        assertEquals(0, phone.num("MainCanvas.selected"));
        phone.press(Phone.DOWN); // the text scrolls
        assertEquals(5, phone.num("MainCanvas.scrollY"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.num("MainCanvas.screen"));
        // Declining still saves progress, and no purchase slot is recorded.
        assertEquals("progress is saved", 1, phone.num("MainCanvas.hasSave"));
        assertTrue(!store("One"));
    }

    @Test
    public void paidFirstOfferLoadsTheNextLevelAndIsNotAskedAgain() throws Exception {
        finish(0);
        phone.await("MainCanvas.screen", 19, 5);
        org.microemu.cldc.sms.Connection.accept = true;
        // With accept set, LEFT_SOFT sends the message and stores slot One, and then level 1 loads
        // and play resumes on screen 5.
        phone.press(Phone.LEFT_SOFT);
        assertTrue(store("One"));
        phone.await("GameWorld.level", 1, 5);
        phone.await("MainCanvas.screen", 5, 5);
        // Back on the menu, finishing level 0 again goes straight on to level 1 with no offer
        // screen in between.
        phone.call("MainCanvas.setScreen", Byte.valueOf((byte) 1));
        finish(0);
        phone.await("GameWorld.level", 1, 5);
    }

    @Test
    public void secondOfferAfterLevelFourWritesItsOwnRecord() throws Exception {
        finish(3);
        phone.await("MainCanvas.screen", 21, 5);
        assertEquals(1, phone.num("MainCanvas.selected"));
        // RIGHT_SOFT cancels to the menu without storing a slot.
        phone.press(Phone.RIGHT_SOFT); // cancel
        assertEquals(1, phone.num("MainCanvas.screen"));
        finish(3);
        phone.await("MainCanvas.screen", 21, 5);
        org.microemu.cldc.sms.Connection.accept = true;
        phone.press(Phone.LEFT_SOFT);
        assertTrue(store("Two"));
        // Paying for the second offer stores slot Two only.
        assertTrue(!store("One"));
        phone.await("GameWorld.level", 4, 5);
    }

    private void die() throws Exception {
        Object player = phone.player();
        // Health 5 and player state 11 lead to the continue offer on screen 20, which the tests
        // wait for.
        phone.set(player, "health", Short.valueOf((short) 5));
        player.getClass().getMethod("setState", int.class).invoke(player, 11);
    }

    @Test
    public void continueOfferUnpaidEndsTheGame() throws Exception {
        phone.play(7);
        die();
        phone.await("MainCanvas.screen", 20, 5);
        assertEquals(2, phone.num("MainCanvas.selected"));
        phone.press(Phone.LEFT_SOFT);
        // Declining the continue leads to screen 9.
        assertEquals(9, phone.num("MainCanvas.screen"));
    }

    @Test
    public void continueOfferCancelledSavesAndEndsTheGame() throws Exception {
        phone.play(9);
        die();
        phone.await("MainCanvas.screen", 20, 5);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(9, phone.num("MainCanvas.screen"));
        // Cancelling stored level 9 as progress, as loadProgress shows.
        assertEquals(Boolean.TRUE, phone.call("MainCanvas.loadProgress"));
        assertEquals(9, phone.num("GameWorld.level"));
    }

    @Test
    public void paidContinuesRespawnThePlayerWhereItStood() throws Exception {
        phone.play(7);
        Object player = phone.player();
        // Waiting for y 160 lets the player land before it walks right for five ticks; lastX is
        // read after the walk.
        phone.await(player, "y", 160, 3);
        phone.hold(Phone.RIGHT, 5);
        int x = phone.num(player, "lastX");
        die();
        phone.await("MainCanvas.screen", 20, 5);
        org.microemu.cldc.sms.Connection.accept = true;
        phone.press(Phone.LEFT_SOFT);
        phone.await(player, "dead", 0, 3);
        assertEquals(100, phone.num(player, "health"));
        // The respawn puts the player 20 px behind lastX with health 100 and sets phase to 2.
        assertEquals(x - 20, phone.num(player, "x"));
        assertEquals(2, phone.num("Player.phase"));
        die();
        // No key is pressed after this death, yet the player lives again with phase down to 1.
        phone.await("Player.phase", 1, 5); // another continue is used
        assertEquals(0, phone.num(player, "dead"));
    }
}
