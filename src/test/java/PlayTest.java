/*
 * Drives GameMIDlet in the emulator through a Phone: tests press or hold keys, wait for fields to
 * reach values, and read or overwrite game fields either by path ("MainCanvas.screen",
 * "GameWorld.level") or on objects such as the player and enemies. JUnit 4 builds a new PlayTest
 * for each test method, so each test gets its own Phone from the constructor and the @After method
 * closes it. Screen ids, player states and levels are checked as plain numbers. Many tests first
 * move objects into place with set() and then watch the game react, rather than playing there with
 * keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Play, from GameMIDlet started in the emulator: levels, the map and the game's progress.
 */
public class PlayTest {

    /**
     * One Phone per test instance; nothing is shared between tests, so a test can leave the game
     * in any state.
     */
    private final Phone phone;

    public PlayTest() throws Exception {
        phone = new Phone();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    /**
     * Reaches the public field enemies of the object in MainCanvas.game by reflection. getField
     * only sees public fields, and once the game is dropped (screen 15, or back at screen 1) the
     * null game makes this throw NullPointerException.
     */
    private Object[] enemies() throws Exception {
        Object game = phone.get("MainCanvas.game");
        return (Object[]) game.getClass().getField("enemies").get(game);
    }

    // waits until the player stands on the ground at y
    private void stand(Object player, int y) throws Exception {
        // The ground height is awaited first, with the larger last argument, and state 1 only
        // afterwards; the tests treat the two together as standing.
        phone.await(player, "y", y, 3);
        phone.await(player, "state", 1, 1);
    }

    @Test
    public void newGameLoadsTheFirstLevelAndPlays() throws Exception {
        // FIRE is sent only once screen 1 is showing, so the press reaches that screen and not an
        // earlier one.
        phone.await("MainCanvas.screen", 1, 3);
        phone.press(Phone.FIRE);
        phone.await("MainCanvas.screen", 8, 3); // the loading screen has counted, the level fades in
        // Read while screen 8 is up: the load has reached 100 and level 0 is set before play
        // screen 5 arrives.
        assertEquals(100, phone.num("GameMap.loadPercent"));
        assertEquals(0, phone.num("GameWorld.level"));
        phone.await("MainCanvas.screen", 5, 3);
        Object player = phone.player();
        stand(player, 160); // landed on the ground
    }

    @Test
    public void walkingMovesThePlayerAndTheCameraFollows() throws Exception {
        phone.play(4);
        Object player = phone.player();
        stand(player, 160);
        phone.hold(Phone.RIGHT, 20);
        // The next level in another test starts the player at x 20, so 20 frames of RIGHT must
        // carry the player more than 80 px, with the camera past 40.
        assertTrue(phone.num(player, "x") > 100);
        assertTrue("the camera follows", phone.num("GameMap.cameraX") > 40);
        int x = phone.num(player, "x");
        phone.hold(Phone.LEFT, 5);
        assertTrue(phone.num(player, "x") < x);
        assertEquals(1, phone.num(player, "facingLeft"));
    }

    @Test
    public void jumpRisesAndLandsAgain() throws Exception {
        phone.play(4);
        Object player = phone.player();
        stand(player, 160);
        phone.press(Phone.UP);
        // Samples y ten times, 50 ms apart, keeping the smallest, since y falls while rising. The
        // peak must be over 30 px above the ground at 160.
        int top = 160;
        for (int i = 0; i < 10; i++, Thread.sleep(50)) {
            top = Math.min(top, phone.num(player, "y"));
        }
        assertTrue("rising", top < 130);
        stand(player, 160);
        phone.press('3'); // leap to the right
        // After the leap lands, x beyond 60 shows it carried the player to the right.
        phone.await(player, "state", 1, 3);
        assertTrue(phone.num(player, "x") > 60);
    }

    @Test
    public void doublePressDashesAndNineGuards() throws Exception {
        phone.play(4);
        Object player = phone.player();
        stand(player, 160);
        // Two RIGHT presses in a row give state 18 at once, which is checked without waiting.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(18, phone.num(player, "state"));
        phone.await(player, "state", 1, 3);
        // Sent straight to MicroEmulator's display with no keyReleased, so '9' is still down while
        // state 19 is awaited.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('9'); // held
        phone.await(player, "state", 19, 1);
    }

    @Test
    public void attackHurtsAnEnemyAndItsStrikesLowerHealth() throws Exception {
        phone.play(4);
        Object player = phone.player();
        Object enemy = enemies()[1]; // patrols near x 145
        stand(player, 160);
        // posX and homeX are both moved to 60, so the enemy begins beside the player with its home
        // there too. Short values are passed because these fields are set as short.
        phone.set(enemy, "posX", Short.valueOf((short) 60));
        phone.set(enemy, "homeX", Short.valueOf((short) 60));
        // Polls every 100 ms, at most 30 times, and stops as soon as health falls below 100.
        for (int i = 0; i < 30 && phone.num(player, "health") == 100; i++) {
            Thread.sleep(100);
        }
        assertTrue("the enemy chased and struck", phone.num(player, "health") < 100);
        phone.await(player, "state", 1, 3);
        // facingLeft becomes true when the enemy's posX is left of the player's x, so the attacks
        // that follow face the enemy.
        phone.set(player, "facingLeft", Boolean.valueOf(phone.num(enemy, "posX") < phone.num(player, "x")));
        int health = phone.num(enemy, "health");
        // FIRE is pressed up to 10 times, 100 ms apart, until the enemy's health drops below its
        // value before the attacks.
        for (int i = 0; i < 10 && phone.num(enemy, "health") == health; i++) {
            phone.press(Phone.FIRE);
            Thread.sleep(100);
        }
        assertTrue("the attack hit", phone.num(enemy, "health") < health);
    }

    @Test
    public void fireInTheAirShoots() throws Exception {
        phone.play(4);
        Object player = phone.player();
        stand(player, 160);
        // UP first, so the FIRE that follows happens in the air and gives state 17, not the ground
        // attack.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(17, phone.num(player, "state"));
        // sprites is read by reflection. Slot 0 is polled every 50 ms, up to 20 times, because the
        // shot leaves only at frame 2 of the shoot set (MakeResources).
        Object[] shots = (Object[]) player.getClass().getField("sprites").get(player);
        for (int i = 0; i < 20 && shots[0] == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("a shot leaves", shots[0]);
        assertEquals(4, phone.num(shots[0], "type"));
    }

    @Test
    public void reachingTheEndLoadsTheNextLevel() throws Exception {
        phone.play(5);
        Object player = phone.player();
        // x 790 is past the 784 end of a level that MakeResources lays out. The camera is moved to
        // 700 along with the player.
        phone.set(player, "x", Short.valueOf((short) 790));
        phone.set("GameMap.cameraX", Short.valueOf((short) 700));
        phone.await("GameWorld.level", 6, 5);
        phone.await("MainCanvas.screen", 5, 5);
        // On the new level 6 the player starts again at x 20.
        assertEquals(20, phone.num(phone.player(), "x"));
    }

    @Test
    public void bossLevelsHoldThePlayerAndEndWhenTheBossIsDown() throws Exception {
        phone.play(12);
        // Checked before any play: enemy index 2 on level 12 starts with 600 health.
        assertEquals("the boss's own health", 600, phone.num(enemies()[2], "health"));
        Object player = phone.player();
        short[] arena = (short[]) phone.get("SpriteData.bossArena");
        // The player is placed 4 px right of arena[0], and the camera 60 px left of it, so arena
        // entry can be awaited at once.
        phone.set(player, "x", Short.valueOf((short) (arena[0] + 4)));
        phone.set("GameMap.cameraX", Short.valueOf((short) (arena[0] - 60)));
        phone.await("GameWorld.inBossArena", 1, 2);
        phone.hold(Phone.RIGHT, 25);
        // After 25 frames of RIGHT, the camera must sit exactly at arena[0] and the player no
        // further right than arena[0] + 116.
        assertEquals("the camera holds on the arena", arena[0], phone.num("GameMap.cameraX"));
        assertTrue(phone.num(player, "x") <= arena[0] + 116);
        assertEquals(12, phone.num("GameWorld.level"));
        Object boss = enemies()[2];
        // The boss is put into state 13 by calling setState(13, 2) directly, instead of fighting
        // it down.
        boss.getClass().getMethod("setState", int.class, int.class).invoke(boss, 13, 2);
        phone.await("GameWorld.bossDefeated", 1, 3);
        // MakeResources builds levels 0 to 12, so 12 is the last; from screen 18, FIRE goes
        // straight to screen 1.
        phone.await("MainCanvas.screen", 18, 5); // after the last level: level clear
        phone.press(Phone.FIRE);
        assertEquals(1, phone.num("MainCanvas.screen"));
    }

    @Test
    public void levelEightFlies() throws Exception {
        phone.play(8);
        Object player = phone.player();
        // Level 8 brings the player into state 22 with no key pressed. One second later both x and
        // cameraX must have grown by at least 14.
        phone.await(player, "state", 22, 1);
        int x = phone.num(player, "x");
        int cameraX = phone.num("GameMap.cameraX");
        Thread.sleep(1000);
        assertTrue(phone.num(player, "x") >= x + 14);
        assertTrue(phone.num("GameMap.cameraX") >= cameraX + 14);
    }

    @Test
    public void aFallEndsTheGameAndAnyKeySavesAndOpensLevelSelect() throws Exception {
        phone.play(2);
        Object player = phone.player();
        stand(player, 144);
        // x and cameraX are moved first, then y is set to 170, below the standing height 144, so
        // the player drops with no floor under it.
        phone.set(player, "x", Short.valueOf((short) 400)); // over the bridge's gap
        phone.set("GameMap.cameraX", Short.valueOf((short) 340));
        phone.set(player, "y", Short.valueOf((short) 170));
        phone.await("MainCanvas.screen", 9, 5);
        phone.press(Phone.FIRE);
        // A key on screen 9 leads to screen 15 and drops the game object.
        assertEquals(15, phone.num("MainCanvas.screen"));
        assertNull(phone.get("MainCanvas.game"));
        phone.press(Phone.UP); // wraps to the highest level reached
        // Cursor 2 is level 2, the highest reached in this test.
        assertEquals(2, phone.num("MainCanvas.cursor"));
        phone.press(Phone.FIRE);
        phone.await("MainCanvas.screen", 5, 5);
        assertEquals(2, phone.num("GameWorld.level"));
    }

    @Test
    public void healthGoneEndsTheGame() throws Exception {
        phone.play(4);
        Object player = phone.player();
        phone.set(player, "health", Short.valueOf((short) 5));
        // With health at 5, setState(11) called by reflection leaves state 13, and screen 9 then
        // follows.
        player.getClass().getMethod("setState", int.class).invoke(player, 11);
        assertEquals(13, phone.num(player, "state"));
        phone.await("MainCanvas.screen", 9, 5);
    }

    @Test
    public void continueWithoutProgressStartsANewGame() throws Exception {
        phone.await("MainCanvas.screen", 1, 3);
        // Cursor 1 is set directly rather than reached with keys. With no saved progress, FIRE
        // gives screen 7 and then play at level 0.
        phone.set("MainCanvas.cursor", Integer.valueOf(1));
        phone.press(Phone.FIRE);
        assertEquals(7, phone.num("MainCanvas.screen"));
        phone.await("MainCanvas.screen", 5, 5);
        assertEquals(0, phone.num("GameWorld.level"));
    }

    @Test
    public void pauseMenuContinuesHelpsAndReturnsToTheMenu() throws Exception {
        phone.play(3);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(6, phone.num("MainCanvas.screen"));
        phone.press(Phone.FIRE);
        assertEquals(5, phone.num("MainCanvas.screen"));
        Object canvas = phone.get("GameMIDlet.canvas"); // hidden during play: the pause menu opens
        // hideNotify is invoked directly to imitate the system hiding the canvas.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(6, phone.num("MainCanvas.screen"));
        // DOWN then FIRE picks the next pause entry, screen 2, and RIGHT_SOFT leads from it back
        // to pause screen 6.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.num("MainCanvas.screen"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, phone.num("MainCanvas.screen"));
        // UP then FIRE leaves the game for screen 1, dropping it and setting hasSave.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.num("MainCanvas.screen"));
        assertNull(phone.get("MainCanvas.game"));
        assertEquals("progress is saved", 1, phone.num("MainCanvas.hasSave"));
    }
}
