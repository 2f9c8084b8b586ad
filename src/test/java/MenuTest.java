/*
 * Drives the logo, menu, help and about screens by key presses and checks them through MainCanvas
 * fields and screen pixels. Every test starts a fresh phone and waits for the logo; toMenu then
 * waits for the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * The screens before play, from GameMIDlet started in the emulator.
 */
public class MenuTest {

    private final Phone phone;

    public MenuTest() throws Exception {
        phone = new Phone();
        // Screen 0, the logo, must be current within 2 s of start.
        phone.await("MainCanvas.screen", 0, 2);
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    private void toMenu() throws Exception {
        phone.await("MainCanvas.screen", 1, 3);
        // The extra 150 ms lets the menu be drawn, so pixel reads see it rather than the logo.
        Thread.sleep(150);
    }

    @Test
    public void logoForASecondThenTheMenu() throws Exception {
        // Sleeps of 300 and then 500 ms check that the logo is drawn and is still the screen at
        // 800 ms.
        Thread.sleep(300);
        assertEquals(0xffcc00, phone.pixel(64, 64)); // the logo
        Thread.sleep(500);
        assertEquals(0, phone.num("MainCanvas.screen"));
        toMenu();
        assertEquals(0x223366, phone.pixel(3, 3)); // backdrop
        assertEquals(0xffcc00, phone.pixel(64, 54)); // title image
        assertTrue("the selected item is drawn in red", redIn(20, 108, 108, 124));
    }

    private boolean redIn(int x0, int y0, int x1, int y1) throws InterruptedException {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (phone.pixel(x, y) == 0xff0000) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void menuWrapsAndSkipsContinueWithoutProgress() throws Exception {
        toMenu();
        // The five items 0 to 4 wrap around, and item 1 is skipped while nothing is stored: DOWN
        // from 0 gives 2, 3, 4, then 0.
        int[] downs = {2, 3, 4, 0};
        for (int expected : downs) {
            phone.press(Phone.DOWN);
            assertEquals(expected, phone.num("MainCanvas.cursor"));
        }
        phone.press(Phone.UP);
        assertEquals(4, phone.num("MainCanvas.cursor"));
        // From 4, two LEFT presses give 3 and 2, and UP from 2 then skips 1 to reach 0.
        phone.press(Phone.LEFT); // left and right move like up and down
        phone.press(Phone.LEFT);
        assertEquals(2, phone.num("MainCanvas.cursor"));
        phone.press(Phone.UP);
        assertEquals("continue is skipped", 0, phone.num("MainCanvas.cursor"));
    }

    @Test
    public void menuOffersContinueOnceProgressIsStored() throws Exception {
        toMenu();
        phone.call("MainCanvas.saveProgress");
        // DOWN still skips to 2 here, so the menu already on screen has not read the new record.
        phone.press(Phone.DOWN); // help
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT); // back to the menu, which reads the record
        assertEquals(1, phone.num("MainCanvas.screen"));
        // After re-entry, DOWN from 0 stops on 1, and two UP presses go 1, 0, 4.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.num("MainCanvas.cursor"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(4, phone.num("MainCanvas.cursor"));
    }

    @Test
    public void helpTurnsItsTwoPagesAndGoesBack() throws Exception {
        toMenu();
        phone.press(Phone.DOWN);
        // LEFT_SOFT picks the item as FIRE does and opens screen 2 on page 0.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, phone.num("MainCanvas.screen"));
        assertEquals(0, phone.num("MainCanvas.helpPage"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("MainCanvas.helpPage"));
        phone.press(Phone.LEFT);
        assertEquals(0, phone.num("MainCanvas.helpPage"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.num("MainCanvas.screen"));
    }

    @Test
    public void aboutScrollsItsTextWithinLimits() throws Exception {
        toMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(3, phone.num("MainCanvas.screen"));
        Vector lines = (Vector) phone.get("MainCanvas.lines");
        assertTrue("the about text is laid out in several lines", lines.size() > 5);
        phone.press(Phone.UP);
        assertEquals(0, phone.num("MainCanvas.scrollY"));
        // Scrolling moves in 5 px steps, so the limit is lines * 15 - 54 rounded up to a multiple
        // of 5. For example, 10 lines give 96, rounded to 100, with firstLine 100 / 15 = 6.
        int limit = (lines.size() * 15 - 54 + 4) / 5 * 5;
        // Three presses past the limit check that scrollY stops there.
        for (int i = 0; i < limit / 5 + 3; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(limit, phone.num("MainCanvas.scrollY"));
        assertEquals(limit / 15, phone.num("MainCanvas.firstLine"));
        phone.press(Phone.UP);
        assertEquals(limit - 5, phone.num("MainCanvas.scrollY"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.num("MainCanvas.screen"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMenu();
        // UP from 0 wraps to 4, the exit item.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // Polls up to 50 times at 20 ms for the emulator's current MIDlet to change.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == phone.midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
