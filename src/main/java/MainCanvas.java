/*
 * Runs a game's whole user interface as a state machine keyed by the static byte `screen`, drawn
 * on a full-screen canvas with fixed 128x128 coordinates. A thread started in the constructor
 * calls updateScreen, repaint and serviceRepaints about every 100 ms until `stopped` is set, then
 * destroys the MIDlet. paint and handleKey switch on the same screen number, so each state has its
 * own drawing and key handling. Every change of `screen` goes through setScreen, which does entry
 * work for the new state and records the old one in prevScreen. Progress is one byte in a record
 * store, read back into the static GameWorld.level. Most state is static and shared with
 * GameWorld, GameMap, SceneRenderer and Player.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable {

    public GameMIDlet midlet;
    /**
     * Set only by the main menu's exit item; the run loop checks it once per frame and calls
     * notifyDestroyed after it leaves the loop.
     */
    public static boolean stopped = false;
    /**
     * Current state. It stays -1 until run calls setScreen(0), so paint draws nothing before that.
     * Values handled: 0 logo, 1 main menu, 2 help, 3 about, 5 play, 6 pause, 7 loading, 8 fade
     * into play, 9 game over, 10 one-frame level advance, 11 links, 13 fade to
     * GameWorld.nextScreen, 15 level select, 18 level clear, 19 to 21 offer dialogs.
     */
    public static byte screen = -1;
    /**
     * Help, links and about return here on key -7, so help opened from the pause menu goes back to
     * pause rather than to the main menu.
     */
    public static byte prevScreen; // screen shown before the current one
    /**
     * Shared selection index: main menu 0 to 4, pause 0 to 2, level select 0 to GameWorld.level.
     * On screen 0 it counts logo frames instead. setScreen zeroes it on entry to several screens.
     */
    private static int cursor = 0;

    // fade transition state
    public static byte fadeStep = 0;

    public static GameWorld game;
    public static short helpPage; // 帮助(help)的当前页
    /**
     * While true, paint draws only the wait message, whatever the screen. It is set around the
     * slow release-and-save steps in handleKey.
     */
    public static boolean busy; // flag for loading/busy state
    /**
     * Filled by setScreen(1) from loadProgress. When false, the menu's up and down keys skip item
     * 1, so the continue entry cannot be selected.
     */
    public static boolean hasSave; // whether a saved progress record exists
    /**
     * Set on entry to screen 7 from the "Lifenum" store, and set to true after a successful
     * purchase on screen 20.
     */
    public static boolean hasContinue = false; // whether a continue record exists
    /**
     * Loaded by setScreen(0) and dropped by setScreen(1), so it is null on every other screen.
     */
    public static Image logo; // loaded only for logo

    /**
     * readStrings replaces this array with one sized by the count stored at the start of the
     * resource.
     */
    public String[] texts = new String[15];
    public static String title;
    /**
     * Only indices 0 to 2 are filled by loadStrings. Each entry is passed with the matching codes
     * entry to GameMIDlet.sendSms, chosen by `selected`.
     */
    public static String[] names = new String[5];
    public static String[] codes = new String[5];

    public static String hint;
    public static int reserved;
    /**
     * loadStrings fills indices 0 to 3. drawWrappedText draws labels[selected], and layoutText
     * computes the line offsets for it.
     */
    public static String[] labels = new String[5];
    /**
     * Index into labels, names and codes. setScreen(3) sets it to 3 for the about text.
     */
    public static byte selected;

    /**
     * Used only by layoutText to measure line widths. The draw methods set their own plain font on
     * the Graphics.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * scrollY is a pixel offset that moves in steps of 5. firstLine is scrollY / lineHeight; for
     * example, scrollY 35 with lineHeight 15 gives firstLine 2.
     */
    public static int firstLine, scrollY;
    /**
     * Integer character offsets into labels[selected]. Line k runs from element k to element k+1,
     * and the last element is the text length.
     */
    public static Vector lines;
    /**
     * The scroll limits use this value. drawWrappedText places rows lineHeight + 1 pixels apart.
     */
    public static byte lineHeight = 15; // 行间距



    /**
     * Strings load before the thread starts, so title and labels are ready for the first frame.
     */
    public MainCanvas(GameMIDlet midlet) {
        loadStrings();
        this.midlet = midlet;
        Thread t = new Thread(this);
        t.start();
    }

    //每隔100毫秒显示一次页面
    public final void run() {
        // Frame pacing: a frame that takes 30 ms sleeps 70 ms. A frame that takes 100 ms or more
        // goes straight to the next frame, with no sleep and no gc.
        long st;
        long et;
        // Entering state 0 loads the logo. Until this call `screen` is -1, and paint draws
        // nothing.
        setScreen((byte) 0);
        this.repaint();
        while (!stopped) {
            st = System.currentTimeMillis();
            this.updateScreen();
            this.repaint();
            // Blocks until the pending paint finishes, so the measured frame time includes drawing
            // and the next updateScreen does not run while paint is still running.
            this.serviceRepaints();
            et = System.currentTimeMillis();
            long delta = et - st;
            if (delta < 100) {
                // gc runs only when the frame left spare time, so its pause falls inside the sleep
                // budget.
                System.gc();
                try {
                    Thread.sleep(100 - delta);
                } catch (InterruptedException e) {
                }
            }
        }
        // Reached only after `stopped` becomes true, which happens from the main menu's exit item.
        midlet.notifyDestroyed();
    }

    //描绘不同页面
    public final void paint(final Graphics g) {
        // Sets a plain small font on every paint. Screens that draw text without setting a font
        // use this one.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        // Checked before the switch so a busy wait hides whatever screen is current.
        if (busy) {
            fillBackground(g, 0);
            g.setColor(0xffffff);
            g.drawString("请稍候...", 64, 64,
                    Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // States without a case here (4, 12, 14, 16, 17 and -1) draw nothing.
        switch (screen) {
            case 0: {
                fillBackground(g, 0);
                g.drawImage(logo, 64, 64,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
            case 1: {
                drawMenu(g);
            }
            return;
            case 2: {
                drawHelp(g);
            }
            return;
            case 3: {
                drawAbout(g);
            }
            return;
            // Only the play state has its world advanced by updateScreen; the other states that
            // render the game show it frozen.
            case 5: {
                game.render(g);
            }
            return;
            case 6: {
                // The pause menu fills the screen black after the render, so the world is drawn
                // and then covered.
                game.render(g);
                drawPauseMenu(g);
            }
            return;
            case 7: {
                drawLoading(g);
            }
            return;
            // After loading, shrinking blocks uncover the new level, and drawFade switches to play
            // (5) when the fade ends.
            case 8: {
                game.render(g);
                drawFade(g, 1, (byte) 5);
            }
            return;
            case 9: {
                fillBackground(g, 0);
                g.setColor(0xffffff);
                g.drawString("游戏结束", 64, 64, Graphics.HCENTER | Graphics.TOP);
                g.drawString("按任意键继续", 64, 128, Graphics.HCENTER | Graphics.BOTTOM);
            }
            return;
            // Drawn for the single frame that updateScreen spends in state 10 before it moves to
            // the fade.
            case 10: {
                game.render(g);
            }
            return;
            case 11: {
                drawLinks(g);
            }
            return;
            case 13: {
                game.render(g);
                // Target states 9 and 10 fade to full black with growing blocks; any other state
                // fades out of black with shrinking blocks. Either way the screen becomes
                // GameWorld.nextScreen when the fade ends.
                if (GameWorld.nextScreen != 10 && GameWorld.nextScreen != 9) {
                    drawFade(g, 1, GameWorld.nextScreen);
                } else {
                    drawFade(g, -1, GameWorld.nextScreen);
                }
            }
            return;
            case 15: {
                drawLevelSelect(g);
            }
            return;
            // Ends with break rather than return; either way nothing follows the switch.
            case 18: {
                drawLevelClear(g);
            }
            break;
            case 19: {
                drawSlotOneOffer(g);
            }
            return;
            case 20: {
                drawContinueOffer(g);
            }
            return;
            case 21: {
                drawSlotTwoOffer(g);
            }
            return;
        }
    }

    /**
     * Per-frame logic. Only states 0, 5, 7 and 10 do work here; every other state changes only
     * through keys or fades.
     */
    private void updateScreen() {
        switch (screen) {
            // cursor counts frames from 0. When it reaches 11 (about 1.1 s at 100 ms per frame),
            // the menu image is loaded and setScreen(1) zeroes cursor again for the menu.
            case 0: {
                if (++cursor > 10) {
                    SceneRenderer.loadImage((byte) 1);
                    setScreen((byte) 1);
                    return;
                }
            }
            break;
            case 5: {
                game.update();
            }
            return;
            // Loading runs entirely on this game thread, so run makes no further updates until
            // this case returns.
            case 7: {
                this.repaint(); // 先显示loading...再加载

                // free resources
                game = null;
                // Images 1 and 2 are the menu images that setScreen(1) loads. They are dropped
                // here to make room for the level.
                SceneRenderer.images[1] = null;
                SceneRenderer.images[2] = null;

                // recycle
                System.gc();

                // create a new one
                game = new GameWorld();
                // A fresh world is built for every load, using whatever GameWorld.level was set by
                // the menu, the level select or resetProgress.
                game.startLevel();

                // Blocks this thread until loadPercent reaches 100; setScreen(7) resets it to 0
                // for each load.
                while (GameMap.loadPercent < 100) {
                    GameMap.repaintScreen(); // 自动推进进度条
                }

                // Hands off to state 8, whose paint shows a shrinking-block fade before play
                // starts.
                setScreen((byte) 8);
            }
            return;
            // One-frame step: nextScreen must be set before setScreen(13) so the fade knows its
            // target. Target 5 is neither 9 nor 10, so the fade uses shrinking blocks and ends in
            // play.
            case 10: {
                game.update();
                GameWorld.nextScreen = 5;
                setScreen((byte) 13);
                GameWorld.advanceLevel();
            }
            break;
        }
    }

    /**
     * Receives the normalised codes from keyPressed: -1 up, -2 down, -3 left, -4 right, -5 fire,
     * -6 left soft key, -7 right soft key. Other codes arrive unchanged.
     */
    private void handleKey(int key) {
        switch (screen) {
            // The logo ignores keys; it advances only on its frame counter.
            case 0:
                return;
            case 1: {
                switch (key) {
                    case -6:
                    case -5: {
                        // New game: level 0, then the loading screen builds the world.
                        if (cursor == 0) {
                            resetProgress();
                            setScreen((byte) 7);
                        } else if (cursor == 1) {
                            // loadProgress copies the stored level into GameWorld.level. With no
                            // record, continue falls back to a new game; otherwise the level
                            // select opens with cursor 0 (level 1).
                            if (!loadProgress()) {
                                resetProgress();
                                setScreen((byte) 7);
                            } else {
                                cursor = 0;
                                setScreen((byte) 15);
                            }
                        } else if (cursor == 2) {
                            setScreen((byte) 2);
                        } else if (cursor == 3) {
                            setScreen((byte) 3);
                        } else if (cursor == 4) {
                            // Ends the run loop after the current frame, which then calls
                            // notifyDestroyed.
                            stopped = true;
                        }
                    }
                    break;
                    case -3:
                    case -1: {
                        // Up wraps from 0 to 4. Without a save, moving up from 2 lands on 0 and
                        // skips item 1; for example, cursor 2 with hasSave false gives 0.
                        if (hasSave || cursor != 2) {
                            cursor = (cursor <= 0) ? 4 : cursor - 1;
                        } else {
                            cursor = 0;
                        }
                    }
                    break;
                    case -4:
                    case -2: {
                        // Down wraps from 4 to 0. Without a save, moving down from 0 lands on 2
                        // and skips item 1.
                        if (hasSave || cursor != 0) {
                            cursor = cursor >= 4 ? 0 : cursor + 1;
                        } else {
                            cursor = 2;
                        }
                    }
                    break;
                }
            }
            return;
            // Help and links share this handler. Left or right flips helpPage between 0 and 1,
            // which only the help page uses; -7 returns to the screen that opened them.
            case 2:
            case 11: {
                switch (key) {
                    case -3:
                    case -4: {
                        helpPage = (short) (helpPage == 0 ? 1 : 0);
                    }
                    break;
                    case -7: {
                        setScreen(prevScreen);
                        return;
                    }
                }
            }
            return;
            // Scrolls the about text 5 px per press. The lower limit is total text height minus 54
            // pixels; with 8 lines the limit is 120 - 54 = 66, so scrollY stops at 70 (65 < 66
            // allows one more step).
            case 3: {
                if (key == -1) {
                    if (scrollY > 0) {
                        scrollY -= 5;
                    }
                    firstLine = scrollY / lineHeight;
                } else if (key == -2) {
                    if (scrollY < lines.size() * lineHeight - 54) {
                        scrollY += 5;
                    }
                    firstLine = scrollY / lineHeight;
                } else if (key == -7) {
                    setScreen(prevScreen);
                }
            }
            return;
            // The left soft key pauses; every other key, including the raw codes of keys 1 and 3,
            // goes to the player.
            case 5: {
                if (key == -6) {
                    setScreen((byte) 6);
                } else {
                    game.player.handleKey(key);
                }
            }
            return;
            case 6: {
                switch (key) {
                    case -6:
                    case -5: {
                        if (cursor == 0) {
                            setScreen((byte) 5);
                        } else if (cursor == 1) {
                            setScreen((byte) 2);
                        } else if (cursor == 2) {
                            Player.phase = 0;
                            busy = true;
                            this.repaint();

                            // free resources
                            game = null;
                            SpriteData.grid = null;
                            GameMap.frames = null;
                            for (int i = 0; i < SceneRenderer.images.length; i++) {
                                SceneRenderer.images[i] = null;
                            }

                            // recycle
                            System.gc();
                            // saveProgress reads only the static GameWorld.level, so it still
                            // works after game is null.
                            saveProgress();
                            setScreen((byte) 1);
                            busy = false;
                        }
                    }
                    break;
                    // The right soft key resumes play, just like the first menu item.
                    case -7: {
                        setScreen((byte) 5);
                    }
                    break;
                    case -1: {
                        cursor = (cursor <= 0) ? 2 : cursor - 1;
                    }
                    break;
                    case -2: {
                        cursor = cursor >= 2 ? 0 : cursor + 1;
                    }
                    break;
                }
            }
            return;



            // Any key on game over: free everything and save. Reading progress back right after
            // the save puts the best stored level into GameWorld.level, so the level select can
            // reach every level up to that one.
            case 9: {
                busy = true;
                this.repaint();

                // free resources
                game = null;
                SpriteData.grid = null;
                GameMap.frames = null;
                for (int i = 0; i < SceneRenderer.images.length; i++) {
                    SceneRenderer.images[i] = null;
                }

                // recycle
                System.gc();
                saveProgress();

                cursor = 0;
                loadProgress();
                setScreen((byte) 15);

                busy = false;
            }
            return;
            case 15: {
                switch (key) {
                    case -6:
                    case -5: {
                        // The chosen index is written to GameWorld.level. saveProgress only ever
                        // raises the stored byte, so picking a lower level does not lower the
                        // record.
                        GameWorld.level = (byte) cursor;
                        // setScreen(7) does not touch cursor, so the reset must happen here to
                        // leave the next menu at item 0.
                        setScreen((byte) 7);
                        cursor = 0;
                    }
                    break;
                    case -3:
                    case -1: {
                        // The range is 0 to the loaded GameWorld.level, wrapping at both ends.
                        cursor = cursor <= 0 ? GameWorld.level : cursor - 1;
                    }
                    break;
                    case -4:
                    case -2: {
                        cursor = (cursor >= GameWorld.level ? 0 : cursor + 1);
                    }
                    break;
                    case -7: {
                        setScreen((byte) 1);
                    }
                    break;
                }
            }
            return;
            // Any key on level clear saves progress and returns to the main menu.
            case 18: {
                busy = true;
                this.repaint();

                // free resources
                game = null;
                SpriteData.grid = null;
                GameMap.frames = null;
                for (int i = 0; i < SceneRenderer.images.length; i++) {
                    SceneRenderer.images[i] = null;
                }

                // recycle
                System.gc();
                saveProgress();

                cursor = 0;
                setScreen((byte) 1);

                busy = false;
            }
            return;
            // Offer dialog for the Declare1 marker. A successful sendSms fades to state 10, which
            // advances the level, and writes the marker. A failed send or the right soft key frees
            // resources and falls through to the save and the menu. Up and down scroll the text,
            // and any other key is ignored.
            case 19: {
                switch (key) {
                    case -6: {
                        if (GameMIDlet.sendSms(names[selected], codes[selected])) {
                            GameWorld.nextScreen = 10;
                            setScreen((byte) 13);
                            saveSlotOne();
                            return;
                        } else {
                            this.repaint(); // 先显示loading...再加载

                            // free resources
                            game = null;
                            SpriteData.grid = null;
                            GameMap.frames = null;
                            for (int i = 0; i < SceneRenderer.images.length; i++) {
                                SceneRenderer.images[i] = null;
                            }

                            // recycle
                            System.gc();
                        }
                    }
                    break;
                    case -7: {
                        this.repaint(); // 先显示loading...再加载

                        // free resources
                        game = null;
                        SpriteData.grid = null;
                        GameMap.frames = null;
                        for (int i = 0; i < SceneRenderer.images.length; i++) {
                            SceneRenderer.images[i] = null;
                        }

                        // recycle
                        System.gc();
                    }
                    break;



                    case -1: {
                        if (scrollY > 0) {
                            scrollY -= 5;
                        }
                        firstLine = scrollY / lineHeight;
                    }
                    return;
                    case -2: {
                        if (scrollY < lines.size() * lineHeight - 54) {
                            scrollY += 5;
                        }
                        firstLine = scrollY / lineHeight;
                    }
                    return;
                    default:
                        return;
                }
                // Reached only through the two break paths: a failed send or a cancel.
                saveProgress();
                setScreen((byte) 1);
            }
		    return;

            // On success the player gets hasContinue, Player.phase becomes 3 and play resumes on
            // the same world. A failed send or cancel frees resources and goes to game over; only
            // the cancel path saves progress first.
            case 20: {
                switch (key) {
                    case -6: {
                        if (GameMIDlet.sendSms(names[selected], codes[selected])) {
                            hasContinue = true;
                            Player.phase = 3;
                            setScreen((byte) 5);
                            return;
                        } else {
                            this.repaint(); // 先显示loading...再加载

                            // free resources
                            game = null;
                            SpriteData.grid = null;
                            GameMap.frames = null;
                            for (int i = 0; i < SceneRenderer.images.length; i++) {
                                SceneRenderer.images[i] = null;
                            }

                            // recycle
                            System.gc();
                        }
                    }
                    break;
                    case -7: {
                        this.repaint(); // 先显示loading...再加载

                        // free resources
                        game = null;
                        SpriteData.grid = null;
                        GameMap.frames = null;
                        for (int i = 0; i < SceneRenderer.images.length; i++) {
                            SceneRenderer.images[i] = null;
                        }

                        // recycle
                        System.gc();
                        saveProgress();
                    }
                    break;



                    case -1: {
                        if (scrollY > 0) {
                            scrollY -= 5;
                        }
                        firstLine = scrollY / lineHeight;
                    }
                    return;
                    case -2: {
                        if (scrollY < lines.size() * lineHeight - 54) {
                            scrollY += 5;
                        }
                        firstLine = scrollY / lineHeight;
                    }
                    return;
                    default:
                        return;
                }
                // game is null by this point; screen 9's paint does not render the world, and its
                // key handler rebuilds the state from the saved progress.
                setScreen((byte) 9);
            }
            return;

             // Same flow as the Declare1 offer, but it writes the Declare2 marker on success.
             case 21: {
                switch (key) {
                    case -6: {
                        if (GameMIDlet.sendSms(names[selected], codes[selected])) {
                            GameWorld.nextScreen = 10;
                            setScreen((byte) 13);
                            saveSlotTwo();
                            return;
                        } else {
                            this.repaint(); // 先显示loading...再加载

                            // free resources
                            game = null;
                            SpriteData.grid = null;
                            GameMap.frames = null;
                            for (int i = 0; i < SceneRenderer.images.length; i++) {
                                SceneRenderer.images[i] = null;
                            }

                            // recycle
                            System.gc();

                        }
                    }
                    break;
                    case -7: {
                        this.repaint(); // 先显示loading...再加载

                        // free resources
                        game = null;
                        SpriteData.grid = null;
                        GameMap.frames = null;
                        for (int i = 0; i < SceneRenderer.images.length; i++) {
                            SceneRenderer.images[i] = null;
                        }

                        // recycle
                        System.gc();
                    }
                    break;



                    case -1: {
                        if (scrollY > 0) {
                            scrollY -= 5;
                        }
                        firstLine = scrollY / lineHeight;
                    }
                    return;
                    case -2: {
                        if (scrollY < lines.size() * lineHeight - 54) {
                            scrollY += 5;
                        }
                        firstLine = scrollY / lineHeight;
                    }
                    return;
                    default:
                        return;
                }
                saveProgress();
                setScreen((byte) 1);
            }
            return;
        }
    }

    /**
     * The only place `screen` changes. Entry work for the new state runs first, then the outgoing
     * state goes into prevScreen. The parameter hides the field, so the field is written through
     * the class name.
     */
    public static final void setScreen(final byte screen) {
        switch (screen) {
            case 0: {
                try {
                    // If the image fails to load, logo stays null and the exception is ignored.
                    logo = Image.createImage("/logo.png");
                } catch (IOException ex) {
                }
            }
            break;
            case 1: {
                cursor = 0;
                logo = null;
                // Each menu entry reloads the images that loading and the release paths set to
                // null, and rereads the saved level.
                SceneRenderer.loadImage((byte) 1);
                SceneRenderer.loadImage((byte) 2);
                // loadProgress also copies the stored value into GameWorld.level.
                hasSave = loadProgress();
            }
            break;
            case 2:
            case 3:
            case 11:
            case 15: {
                // Only the about screen needs text layout; it picks label 3 and resets scroll.
                // helpPage is reset for all four screens.
                if (screen == 3) {

                    selected = 3;
                    layoutText();
                }
                helpPage = 0;
            }
            break;
            case 6: {
                cursor = 0;
            }
            break;

            case 7: {
                // loadPercent must be zeroed here, or the wait loop in updateScreen would end at
                // once on a second load.
                hasContinue = hasLifeRecord();
                GameMap.loadPercent = 0;
            }
            break;
            case 18: {
                cursor = 0;
            }
            break;
            case 19:
            case 20:
            case 21: {
                cursor = 0;
            }
            break;
        }
        prevScreen = MainCanvas.screen;
        MainCanvas.screen = screen;
    }

    // Respond to a keyPressed event
    public final void keyPressed(int keyCode) {
        // Two passes: game actions map first, then the soft keys and number keys 2, 4, 5, 6 and 8
        // overwrite the result. For example, pressing 2 yields -1 (up). Keys 1 and 3 are not
        // remapped and reach handleKey as their raw codes.
        int key1 = keyCode;
        switch (this.getGameAction(keyCode)) {
            case UP:
                key1 = -1;
                break;
            case LEFT:
                key1 = -3;
                break;
            case RIGHT:
                key1 = -4;
                break;
            case DOWN:
                key1 = -2;
                break;
            case FIRE:
                key1 = -5;
                break;
        }
        switch (keyCode) {
            case -7:
                key1 = -7;
                break;
            case -6:
                key1 = -6;
                break;
            case Canvas.KEY_NUM2:
                key1 = -1;
                break;
            case Canvas.KEY_NUM4:
                key1 = -3;
                break;
            case Canvas.KEY_NUM5:
                key1 = -5;
                break;
            case Canvas.KEY_NUM6:
                key1 = -4;
                break;
            case Canvas.KEY_NUM8:
                key1 = -2;
                break;
        }
        this.handleKey(key1);
    }

    // Respond to a keyReleased event
    public final void keyReleased(int keyCode) {
        // Releases matter only during play, where they go to the player.
        if (MainCanvas.screen == 5) {
            game.player.onKeyReleased();
        }
    }

    //绘画函数依据位置和大小填满屏幕
    public static final void fillBackground(final Graphics g, int color) {
        // Resets the clip to the full 128x128 area, which undoes any clip the previous drawing
        // left behind.
        g.setClip(0, 0, 128, 128);
        g.setColor(color);
        g.fillRect(0, 0, 128, 128); // full screen
    }

    private static void drawMenu(final Graphics g) {
        final String[] MAINMENU_ITEMS = {"\u5f00\u59cb\u6e38\u620f", // 开始游戏
            "\u7ee7\u7eed\u6e38\u620f", // 继续游戏
            "\u5e2e    \u52a9", // HELP
            "\u5173    \u4e8e", // ABOUT
            "\u9000\u51fa\u6e38\u620f" // EXIT
        };
        fillBackground(g, 0);
        // Scenery first, then image 2 centred above the single selected item. The arrow marks show
        // that the list wraps in both directions.
        GameMap.drawScenery(g, 0, 0);
        g.drawImage(SceneRenderer.images[2], 64, 54, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(255, 0, 0);
        g.drawString("<  " + MAINMENU_ITEMS[cursor] + "  >", 64, 123,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Shows the loadPercent value that setScreen(7) reset and that GameMap advances during the
     * load.
     */
    private static void drawLoading(final Graphics g) {

        fillBackground(g, 0);
        g.setColor(255, 255, 255);
        g.drawString("读取..." + GameMap.loadPercent + "%", 64, 64,
                Graphics.HCENTER | Graphics.TOP);
    }

    private static void drawContinueOffer(final Graphics g) {
        // drawDialogFrame fills the whole screen, so no background clear is needed first.
        drawDialogFrame(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.setColor(0);
        // Text box starting at (8, 16) with 87 px of height; scrolling uses the same scrollY and
        // firstLine as the about screen.
        drawWrappedText(g, labels[selected], 8, 16, 87);

        // Confirm at bottom left matches key -6 (left soft key); cancel at bottom right matches
        // -7.
        g.drawString("确定", 6, 110, Graphics.TOP | Graphics.LEFT);
        g.drawString("取消", 98, 110, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }




    private static void drawSlotOneOffer(final Graphics g) {
        fillBackground(g, 0);
        drawDialogFrame(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.setColor(0);
        drawWrappedText(g, labels[selected], 8, 16, 87);

        g.drawString("确定", 6, 110, Graphics.TOP | Graphics.LEFT);
        g.drawString("取消", 98, 110, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }



    private static void drawSlotTwoOffer(final Graphics g) {
        fillBackground(g, 0);
        drawDialogFrame(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.setColor(0);
        drawWrappedText(g, labels[selected], 8, 16, 87);

        g.drawString("确定", 6, 110, Graphics.TOP | Graphics.LEFT);
        g.drawString("取消", 98, 110, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Fills the screen with the dialog colour and draws a double red border with corner diagonals,
     * plus two boxes at the bottom corners that frame the soft-key labels.
     */
    private static void drawDialogFrame(final Graphics g) {
        g.setColor(0x9AA9D4);
        g.fillRect(0, 0, 128, 128);

        g.setClip(0, 0, 128, 128);
        g.setColor(255, 0, 0);
        g.drawRect(0, 0, 127, 126);
        g.drawRect(4, 4, 119, 119);
        g.drawLine(0, 0, 4, 4);
        g.drawLine(124, 124, 128, 128);
        g.drawLine(124, 4, 128, 0);
        g.drawLine(0, 128, 4, 124);
        g.drawRect(4, 109, 30, 14);
        g.drawRect(93, 109, 30, 14);
    }

    /**
     * Draws three strings 15 px apart from y 40, plus a return label at bottom right for key -7.
     */
    private static void drawLinks(final Graphics g) {
        final String[] linkStrings = {"http://3g.qq.com/", "forward.jsp?from=",
            "kjavagame&bid=4",
        };
        fillBackground(g, 0);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.setColor(255, 0, 0);
        g.drawString("\u7f51         \u5740", 64, 5,
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        for (int i = 0; i < linkStrings.length; i++) {
            g.drawString(linkStrings[i], 10, 40 + i * 15, 0);
        }
        g.setColor(255, 0, 0);
        g.drawString("返回", 128 - 25, 110, Graphics.HCENTER | Graphics.TOP);
    }

    // 在此处布局各游戏区域的说明文字信息
    private static void drawAbout(final Graphics g) {
        // The text starts at (2, 30), and the arrows at bottom right show which scroll directions
        // are still open.
        fillBackground(g, 0x9AA9D4);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.setColor(255, 0, 0);
        g.drawString("\u5173        \u4e8e", 64, 5,
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        drawWrappedText(g, labels[selected], 2, 30, 87);
        g.setColor(255, 0, 0);
        // Uses lineHeight and the same 54-pixel limit as the scroll keys, so the arrows show
        // exactly when scrolling is still possible.
        if (scrollY < lines.size() * lineHeight - 54) {
            g.drawString("\u2193", 122, 108, 0); // (向下)
        }
        if (scrollY > 0) {
            g.drawString("\u2191", 120, 108, 0); // (向上)
        }
    }

    /**
     * Eleven lines split over two pages: page 0 shows items 0 to 5, and page 1 shows items 6 to 10
     * from the same top. For example, item 7 on page 1 is drawn at y = 25 + (7 - 6) * 15 = 40.
     */
    private static void drawHelp(final Graphics g) {
        final String[] HELP_ITEMS = {"游戏操作:", "1、3键斜跳", "4、6键左右移动", "2键上跳", "5键攻击、对话",
            "左软键调出菜单", "连续按两下方向", "键后，将发动冲", "刺技能。玩家跳", "起后按攻击键，",
            "将发动远程攻击",};

        fillBackground(g, 0);
        g.setColor(255, 0, 0);
        g.drawString("\u5e2e  \u52a9", 64, 5,
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        int i, length;
        for (i = 0, length = HELP_ITEMS.length; i < length; i++) {
            if (helpPage == 0 && i < 6) {
                g.drawString(HELP_ITEMS[i], 20, (25 + i * 15), 0);
            } else if (helpPage == 1 && i >= 6) {
                g.drawString(HELP_ITEMS[i], 20, (25 + (i - 6) * 15), 0);

            }
        }
        g.setColor(255, 0, 0);
        // ">>" invites flipping to page 1, and "<<" flips back.
        g.drawString(helpPage == 0 ? ">>" : "<<", 64, 128,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Three items at y 30, 50 and 70; the item at cursor is red and the rest white.
     */
    private static void drawPauseMenu(final Graphics g) {
        final String[] PAUSEOPTION_ITEMS = {"\u7ee7\u7eed\u6e38\u620f", // 继续游戏
            "\u5e2e  \u52a9", // 帮助
            "返回菜单"};

        g.setClip(0, 0, 128, 128);
        fillBackground(g, 0);

        for (int i = 0; i < PAUSEOPTION_ITEMS.length; i++) {
            g.setColor((i == cursor) ? 0xff0000 : 0xffffff);
            g.drawString(PAUSEOPTION_ITEMS[i], 64, 30 + i * 20,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Called once per paint. A positive step starts at 10 and pre-decrements, drawing blocks 18
     * down to 4 px over 8 frames; on the 9th frame it switches to newState without drawing. A
     * negative step starts at 1 and draws 4 up to 18 px, then switches and fills black. A negative
     * newState ends the fade with no switch.
     */
    private static void drawFade(final Graphics g, int step, byte newState) {
        // init
        if (fadeStep == 0) {
            if (step > 0) {
                fadeStep = 10;
            } else if (step < 0) {
                fadeStep = 1;
            }
        }
        // big to small
        if (step > 0) {
            // The switch happens inside paint, so the new screen's first update runs on the next
            // frame.
            if (--fadeStep <= 1) {
                if (newState >= 0) {
                    setScreen(newState);
                }
                fadeStep = 0;
                return;
            }
        } // small to big
        else if (step < 0) {
            if (++fadeStep >= 10) {
                if (newState >= 0) {
                    setScreen(newState);
                }
                fadeStep = 0;

                // ensure full black
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                return;
            }
        }
        // draw blocks
        g.setColor(0);
        // 9 by 11 blocks on a 20 px grid cover more than the 128x128 screen. Blocks are at most 18
        // px, so 2 px gaps stay until the final black fill.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 11; j++) {
                g.fillRect(i * 20, j * 20, fadeStep << 1,
                        fadeStep << 1);
            }
        }
    }

    /**
     * Used before starting a new game, so the loading state builds level 0.
     */
    private static void resetProgress() {
        GameWorld.level = 0;
    }

    //读取玩家信息--玩家是否续过命
    private static boolean hasLifeRecord() {
        boolean result = false;
        try {
            RecordStore recordStore =
                    RecordStore.openRecordStore("Lifenum", /* any name */
                    false /* create if necessary */);
            int recordsCount = recordStore.getNumRecords();
            if (recordsCount > 0) {
                result = true;
            }
            recordStore.closeRecordStore();
            return result;
        } catch (Exception ex) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    /**
     * Only the presence of a record matters: an empty record is added on first use, and later
     * calls overwrite record 1 with empty data. hasSlotOne checks for it.
     */
    private static void saveSlotOne() {
        try {
            RecordStore recordStore =
                    RecordStore.openRecordStore("Declare1", /* any name */
                    true /* create if necessary */);
            int recordsCount = recordStore.getNumRecords();
            if (recordsCount > 0) {
                byte[] writableData = new byte[0];
                recordStore.setRecord(1, writableData, 0, writableData.length);
            } else {
                byte[] writableData = new byte[0];
                recordStore.addRecord(writableData, 0, writableData.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("erro in saveGame");
        }
    }

    /**
     * Same as saveSlotOne, but for the "Declare2" store.
     */
    private static void saveSlotTwo() {
        try {
            RecordStore recordStore =
                    RecordStore.openRecordStore("Declare2", /* any name */
                    true /* create if necessary */);
            int recordsCount = recordStore.getNumRecords();
            if (recordsCount > 0) {
                byte[] writableData = new byte[0];
                recordStore.setRecord(1, writableData, 0, writableData.length);
            } else {
                byte[] writableData = new byte[0];
                recordStore.addRecord(writableData, 0, writableData.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("erro in saveGame");
        }
    }

    /**
     * Returns false when "Declare1" does not exist (open throws) or holds no records.
     */
    public static final boolean hasSlotOne() {
        boolean result = false;
        try {
            RecordStore recordStore =
                    RecordStore.openRecordStore("Declare1", /* any name */
                    false /* create if necessary */);
            int recordsCount = recordStore.getNumRecords();
            if (recordsCount > 0) {
                result = true;
            }
            recordStore.closeRecordStore();
            return result;
        } catch (Exception ex) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    /**
     * Same check as hasSlotOne, but for "Declare2".
     */
    public static final boolean hasSlotTwo() {
        boolean result = false;
        try {
            RecordStore recordStore =
                    RecordStore.openRecordStore("Declare2", /* any name */
                    false /* create if necessary */);
            int recordsCount = recordStore.getNumRecords();
            if (recordsCount > 0) {
                result = true;
            }
            recordStore.closeRecordStore();
            return result;
        } catch (Exception ex) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    /**
     * Keeps the best level in store "monkey", which is created when missing. For example, with 3
     * stored, level 2 leaves it at 3 and level 4 rewrites it to 4. Exceptions are printed and
     * swallowed, so a failed save keeps the old record.
     */
    private static void saveProgress() {
        try {
            RecordStore recordStore =
                    RecordStore.openRecordStore("monkey", /* any name */
                    true /* create if necessary */);
            int recordsCount = recordStore.getNumRecords();
            // The record only grows: it is rewritten only when GameWorld.level exceeds the stored
            // byte. Record id 1 is the first record added to a store.
            if (recordsCount > 0) { // don't update if not necessary
                if (GameWorld.level  > recordStore.getRecord(1)[0]) {
                    byte[] writableData = new byte[]{(byte)GameWorld.level};
                    recordStore.setRecord(1, writableData, 0, writableData.length);
                }
            } else {
                byte[] writableData = new byte[]{(byte)GameWorld.level};
                recordStore.addRecord(writableData, 0, writableData.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("erro in saveGame");
        }


    }

    //游戏运行时是否有记录--游戏开始时resume的提示
    private static boolean loadProgress() {
        // Returns true only when "monkey" exists and holds a record. If the store is missing, open
        // throws, the catch returns false, and GameWorld.level is left unchanged.
        boolean result = false;
        try {
            RecordStore recordStore =
                    RecordStore.openRecordStore("monkey", /* any name */
                    false /* create if necessary */);
            int recordsCount = recordStore.getNumRecords();
            if (recordsCount > 0) {
                // Sets GameWorld.level as a side effect.
                byte[] readableData = recordStore.getRecord(1);
                GameWorld.level = readableData[0];
                result = true;

            }
            recordStore.closeRecordStore();
            return result;
        } catch (Exception ex) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    private static void drawLevelSelect(final Graphics g) {
        fillBackground(g, 0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.setColor(255, 0, 0);
        // cursor is zero-based, so index 0 is shown as level 1.
        g.drawString("第" + (cursor + 1) + "关", 64, 60,
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xff0000);
        g.drawString("选择关卡：", 64, 20,
                Graphics.HCENTER | Graphics.TOP);
    }

    private static void drawLevelClear(final Graphics g) {
        fillBackground(g, 0);
        g.setColor(0xffffff);
        g.drawString("恭喜过关！", 64, 64, Graphics.HCENTER | Graphics.TOP);
        g.drawString("按任意键继续", 64, 128, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * When the canvas leaves the display during play, the game switches to the pause menu, so play
     * does not go on unseen.
     */
    public final void hideNotify() {
        if (MainCanvas.screen == 5) {
            setScreen((byte) 6);
        }
    }

    private void loadStrings() {
        // Expects at least 12 strings: 0 is the title (decoded), 1 to 3 are names, 4 to 6 are
        // codes, 7 is the hint, and 8 to 11 are labels. names, codes and labels entries beyond
        // these stay null.
        readStrings("/l1l1");
        title = decodeText(texts[0]);
        names[0] = texts[1];
        names[1] = texts[2];
        names[2] = texts[3];
        codes[0] = texts[4];
        codes[1] = texts[5];
        codes[2] = texts[6];
        hint = texts[7];
        labels[0] = texts[8];
        labels[1] = texts[9];
        labels[2] = texts[10];
        labels[3] = texts[11];

    }

    /**
     * Resource layout: a short count followed by that many strings in DataInputStream's modified
     * UTF-8. Any exception is printed and ignored.
     */
    private void readStrings(String resource) {
        DataInputStream dataInputStream = new DataInputStream(
                this.getClass().getResourceAsStream(resource));
        try {
            texts = new String[dataInputStream.readShort()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        } catch (Exception ex) {
            System.out.println("erro in readnDrawPosData");
        }
    }

    // each stored byte is shifted up by 7
    private static String decodeText(String in) {
        // getBytes and new String both use the platform default encoding, and the subtraction
        // wraps within a byte.
        byte[] inByte = in.getBytes();
        for (int i = 0; i < inByte.length; i++) {
            inByte[i] -= 7;
        }

        return new String(inByte);
    }

    // splits the selected label into line start offsets ("/r" forces a break)
    public static void layoutText() {
        // Every layout restarts scrolling at the top.
        scrollY = 0;
        lines = new Vector();
        lines.addElement(new Integer(0));
        int offset = 0;
        for (int i = 0; i < labels[selected].length(); i++) {
            if (labels[selected].charAt(i) == '/' && labels[selected].charAt(i + 1) == 'r') {
                lines.addElement(new Integer(i + 2));
                offset = (i += 1) + 1;
            } else if (font.stringWidth(
                    labels[selected].substring(offset, i)) > 90) {
                lines.addElement(new Integer(i));
                offset = i;
            }
        }
        lines.addElement(new Integer(labels[selected].length()));
        firstLine = 0;
    }


    private static void drawWrappedText(Graphics g, String text, int x, int y,
            int height) {
        // Always draws in black, whatever colour the caller set.
        g.setColor(0, 0, 0);
        // With height 87 and lineHeight 15 this gives 6 rows. yOffset shifts the rows up by the
        // part-line remainder; for example, scrollY 20 gives firstLine 1 and a 5 px shift.
        int visibleLines = height / lineHeight + 1;
        int yOffset = y - scrollY % lineHeight;

        for (int line = firstLine; line < firstLine + visibleLines; line++) {
            if (line < 0) {
                continue;
            }
            // Stops when line has no following end offset, that is, past the last laid-out line.
            if (line + 1 > (lines.size() - 1)) {
                return;
            }
            int from = ((Integer) lines.elementAt(line)).intValue();
            int to = ((Integer) lines.elementAt(line + 1)).intValue();
            int mark;
            // A '/' at or after the line start and before its end cuts the line there, so a "/r"
            // marker is not drawn. A '/' at index 0 is not treated as a cut.
            if ((mark = text.indexOf('/', from)) > 0 && mark < to) {
                g.drawString(text.substring(from, mark), x,
                        yOffset + (line - firstLine) * (lineHeight + 1), 0);
            } else {
                g.drawString(text.substring(from, to), x,
                        yOffset + (line - firstLine) * (lineHeight + 1), 0);
            }
        }
    }
}
