/*
 * Runs a 128x128 full-screen game shell as a state machine. A thread started from the constructor
 * loops update, repaint and serviceRepaints at a pace of about 100 ms per frame. paint and
 * handleKey both switch on the static screen byte to draw and react for each state: logo, menus,
 * help, about, level select, loading, play, pause, dialog, transitions, game over, level clear and
 * three caption pages. setScreen runs per-state entry work, mostly loading or freeing
 * RenderUtil.images slots, and records previousScreen so help and about can return. keyPressed
 * folds game actions and digit keys into a few negative codes before handleKey sees them. The
 * highest level reached persists in the "monkey" record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Screen ids are the values of screen. paint and handleKey also use the bare ids 8 and 12,
     * which have no named constant here.
     */
    private static final byte ACY_LOADING = 7;
    
    private static final byte ACY_CHAPTER_SELECT = 15;
    private static final byte ACY_PAUSED = 6;
    
    private static final byte ACY_IN_GAME = 5;
    private static final byte ACY_GAME_OVER = 9;
    private static final byte ACY_STORY = 13;
    private static final byte ACY_MAIN_MENU = 1;
    private static final byte ACY_HELP = 2;
    private static final byte ACY_ABOUT = 3;
    
    private static final byte ACY_BOSS_BATTLE = 10;
    
    private static final byte ACY_LOGO = 0;
    
    /**
     * Selects the row of dialogs that screen 12 pages through. This class only reads it.
     */
    public static byte chapter;
    
    /**
     * Ids 18 to 21 are level clear and the three caption pages, which share drawing and key
     * handling.
     */
    private static final byte ACY_COMPLETE = 18;
    private static final byte ACY_CG_BOSS_1 = 19;
    private static final byte ACY_CG_TREASURE = 20;
    private static final byte ACY_CG_BOSS_2 = 21;
    
    /**
     * Direction arguments for drawTransition. A positive direction shrinks the black squares from
     * step 10 downwards and a negative one grows them from step 1 upwards. TRANS_NONE in
     * transitionStep means no transition is running.
     */
    private static final byte TRANS_OUT = 1;
    private static final byte TRANS_IN = -1;
    private static final byte TRANS_NONE = 0;

    public GameMIDlet midlet;
    /**
     * Checked once per frame by run. Once it is true, the loop exits and notifyDestroyed is
     * called.
     */
    public static boolean quitRequested = false;
    /**
     * Starts at -1 until run calls setScreen(ACY_LOGO), so the first previousScreen is -1.
     */
    public static byte screen = -1;
    /**
     * Every setScreen call sets this to the screen being left. Help and about return to it on the
     * right soft key, so help opened from pause goes back to pause.
     */
    public static byte previousScreen;
    /**
     * Shared cursor reused by several screens. The logo uses it as a frame counter, the main menu
     * as items 0..4, pause as 0..2 and level select as 0..levelIndex. setScreen resets it for
     * states that need a fresh cursor.
     */
    private static int menuIndex = 0;
    /**
     * Progress of the running transition, or 0 when idle. drawTransition keeps it within 1..10 and
     * moves it one step per painted frame.
     */
    public static byte transitionStep = 0;
    /**
     * The level in play. It is rebuilt on the loading screen and set to null whenever play is
     * left, so its memory can be collected.
     */
    public static GameLevel game;
    /**
     * Help page shown, 0 or 1. Left and right toggle it, and setScreen resets it on entering help,
     * about or level select.
     */
    public static short helpPage;
    /**
     * While true, paint shows only the wait message instead of the current screen. The teardown
     * paths in handleKey set it around their work.
     */
    public static boolean loading;
    /**
     * Whether a monkey record exists, refreshed on each main-menu entry. When false, up and down
     * in the main menu skip item 1.
     */
    public static boolean hasSave;
    /**
     * Set from the Lifenum store when loading starts, and set true after a successful sendSms on
     * caption screen 20.
     */
    public static boolean hasContinue = false;
    /**
     * Index into dialogs[chapter] of the line being shown. setScreen(12) resets it to 0.
     */
    private static byte page;
    /**
     * Which 18-character chunk of the current dialog line is shown. It is passed to
     * RenderUtil.drawWrappedText.
     */
    private static byte charOffset;
    /**
     * One array per chapter, with one entry per dialog page. Screen 12 shows each entry in
     * 18-character chunks.
     */
    private static String[][] dialogs = {
        {
            "天将：大胆妖猴！竟敢强掠东海龙宫的定海神针！龙王告上了天庭，玉帝命我等前来捉拿你！",
            "孙悟空：这龙王好生小气！俺老孙只不过拿了他一根针就嚷嚷到了玉帝老儿那儿去了！",
            "天将：泼猴看招！"
        },
        {
            "孙悟空：这老龙王招惹来这么多苍蝇，真是好生讨厌。俺老孙要去龙宫闹他一番。"
        },
        {
            "孙悟空：龙王！你好小气，俺老孙不过拿了你一根定海神针，你就告到玉帝老儿哪里！害的俺花果山上的猴子猴孙们被天兵天将吓得够呛！你今天不跪下求饶俺绝不饶你！",
            "龙王：你…… 你这猴头！玉帝已经下令众仙家捉拿你，你还是随我去南天门俯首认罪吧！免得上那斩妖台！",
            "孙悟空：少废话！看棒！"
        },
        {
            "龙王：猴头！有本事随我去南天门找玉帝评理去！",
            "孙悟空：老龙王，别以为搬出玉帝我就怕了！玉帝若是袒护你，我连他一起打了！"
        },
        {
            "杨戬：泼猴，见到本尊还不快快跪下求饶！",
            "孙悟空：哈哈，玉帝见众多废物打不过俺老孙，派来一个三只眼的！",
            "杨戬：哇呀呀！看招！"
        },
        {
            "孙悟空：你去跟那玉帝说，以后别来花果山烦俺老孙，否则俺定让他在凌霄宝殿坐不安生！"
        }
    };
    /**
     * readStringResource replaces this array with one sized by the resource's leading count.
     * initTexts reads indices 0 to 11, so the resource must hold at least 12 strings.
     */
    public String[] strings = new String[15];

    /**
     * Produced from strings[0] by decodeText.
     */
    public static String titleText;

    /**
     * Entries 0..2 come from strings[1..3]. They are indexed by captionIndex and passed as the
     * first argument to GameMIDlet.sendSms.
     */
    public static String[] accountNames = new String[5];

    /**
     * Entries 0..2 come from strings[4..6]. Each is passed with the matching accountNames entry as
     * the second sendSms argument.
     */
    public static String[] accountSecrets = new String[5];

    public static String hintText;

    public static int counter;

    /**
     * Entries 0..3 come from strings[8..11]. captionIndex picks the one that layoutCaption splits
     * and drawWrappedText draws.
     */
    public static String[] captions = new String[5];

    public static byte captionIndex;
    /**
     * Small bold system font (face 0, style 1) that layoutCaption uses to measure line widths.
     */
    public static final Font smallFont = Font.getFont(0, 1, Font.SIZE_SMALL);   
    /**
     * Index into lineOffsets of the topmost visible line. Every scroll step recomputes it as
     * scrollOffset / lineHeight.
     */
    public static int firstLine;
    
    /**
     * Pixel scroll of the caption text, moved in steps of 5. It rises only while below
     * lineOffsets.size() * lineHeight - 54 and falls only while above 0.
     */
    public static int scrollOffset;
    /**
     * Start offset of each caption line. It begins with 0 and ends with the text length, so n
     * lines give n+1 entries and line i spans entries i to i+1.
     */
    public static Vector lineOffsets;
    /**
     * Line pitch used for the scroll arithmetic. Drawn rows are spaced lineHeight + 1 apart.
     */
    public static byte lineHeight = 15;

    /**
     * The texts load before the thread starts, so the string arrays are filled before any frame
     * runs. midlet is also set first, so run can later call notifyDestroyed on it.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.initTexts();
        this.midlet = midlet;

        Thread gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * serviceRepaints blocks until the requested paint completes, so update and paint do not
     * overlap within one frame. A frame that took d < 100 ms sleeps 100 - d, so 30 ms of work
     * sleeps 70 ms. Slower frames run back to back without gc or sleep.
     */
    @Override
    public final void run() {
        long tick = 0L;
        long deltaTime = 0L;

        // Loads the logo image and leaves -1 as previousScreen.
        setScreen(ACY_LOGO);
        repaint();

        while (quitRequested == false) {
            tick = System.currentTimeMillis();

            
            update();

            repaint();
            serviceRepaints();

            deltaTime = System.currentTimeMillis() - tick;

            if (deltaTime < 100L) { // 每帧至少100毫秒
                // Garbage collection is only requested in frames with spare time, before the
                // sleep.
                System.gc();

                try {
                    Thread.sleep(100L - deltaTime);
                } catch (InterruptedException ie) {
                }
            }
        }

        midlet.notifyDestroyed();
    }

    @Override
    public final void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // While loading is set, the screen switch is skipped, so paint does not draw a screen
        // whose level and images are being released.
        if (loading) {
            fillBackground(g, 0);

            g.setColor(0xffffff);
            g.drawString("请稍候...", 64, 64, Graphics.TOP | Graphics.HCENTER);
            
        } else {
            switch (screen) {
                case 0: // logo
                    g.drawImage(RenderUtil.images[0], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 1: // main menu
                    drawMainMenu(g);
                    break;
                case 2: // help
                    drawHelpScreen(g);
                    break;
                case 3: // about
                    drawAboutScreen(g);
                    break;
                case 5: // in game
                    game.render(g);
                    break;
                // Pause draws the frozen level first, then the menu over a backdrop.
                case 6:
                    game.render(g);
                    drawPauseMenu(g);
                    break;
                case 7: // loading
                    drawLoading(g);
                    break;
                // After loading, the level is revealed by shrinking squares from step 10 down.
                // Then the screen switches to 5 (in game).
                case 8:
                    game.render(g);
                    drawTransition(g, TRANS_OUT, (byte)5);
                    break;
                case 9: // gameover
                    fillBackground(g, 0);
                    
                    g.setColor(0xffffff);
                    g.drawString("游戏结束", 64, 64, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("按任意键继续", 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 10: // boss battle
                    game.render(g);
                    break;
                case 12:
                    game.render(g);
                    drawDialogBox(g);
                    break;
                // When storyAnim is 10 or 9, growing squares cover the level before switching to
                // that state. Any other storyAnim reveals the level with shrinking squares first.
                case 13:
                    game.render(g);
                    // 转场效果
                    if (GameLevel.storyAnim == ACY_BOSS_BATTLE || GameLevel.storyAnim == ACY_GAME_OVER) {
                        drawTransition(g, TRANS_IN, GameLevel.storyAnim);
                    } else {
                        drawTransition(g, TRANS_OUT, GameLevel.storyAnim);
                    }
                    break;
                case ACY_CHAPTER_SELECT:
                    drawLevelSelect(g);
                    break;
                case ACY_COMPLETE:
                    drawLevelClear(g);
                    break;
                // Ids 19, 20 and 21 are the three caption pages. They differ only in what their
                // keys lead to.
                case 19:
                    drawCaptionPageB(g);
                    break;
                case 20:
                    drawCaptionPage(g);
                    break;
                case 21:
                    drawCaptionPageC(g);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Per-frame logic. Only the logo, in-game, loading and boss-battle states do work here; the
     * others are driven by keys and by paint.
     */
    private void update() {
        switch (screen) {
            case ACY_LOGO:
                // The logo counts frames in menuIndex. After 11 frames, at least 1.1 s at the 100
                // ms pace, it moves to the main menu, which resets menuIndex to 0.
                menuIndex++;
                if (menuIndex > 10) {
                    RenderUtil.loadImage((byte) 1);
                    setScreen(ACY_MAIN_MENU);
                }
                break;
            case ACY_IN_GAME:
                game.update();
                break;
            case ACY_LOADING:
                // Requests a repaint of the loading screen before the blocking work below.
                repaint();

                // Drops the old level and the menu images in slots 1 and 2 before building the new
                // level, so they can be collected first.
                game = null;
                RenderUtil.images[1] = null;
                RenderUtil.images[2] = null;

                System.gc();
                game = new GameLevel();
                game.init();
                
                // Blocks this thread until GameWorld.frameCounter reaches 100, the percentage
                // drawLoading shows. The loop ends only once refreshScreen has brought the counter
                // there.
                while (GameWorld.frameCounter < 100) {
                    GameWorld.refreshScreen();
                }

                // Screen 8 reveals the new level with a transition.
                setScreen((byte) 8);
                break;
            // The boss-battle state runs one game update and hands off at once. storyAnim 5 makes
            // screen 13 reveal into play, and GameLevel.advanceLevel is then called.
            case ACY_BOSS_BATTLE:
                game.update();
                GameLevel.storyAnim = ACY_IN_GAME;
                setScreen(ACY_STORY);
                
                GameLevel.advanceLevel();
                
                break;
            default:
                break;
        }
    }

    /**
     * Receives the codes produced by keyPressed: -1 up, -2 down, -3 left, -4 right, -5 fire, -6
     * left soft, -7 right soft. Any other raw key code arrives unchanged.
     */
    private void handleKey(int input_key) {
        switch (screen) {
            case ACY_LOGO:
                break;
            case ACY_MAIN_MENU:
                switch (input_key) {
                    case -6: // 左软键、确认
                    case -5:
                        // Item 0 starts a new game from level 0.
                        if (menuIndex == 0) { // sta_game
                            resetLives();
                            setScreen( ACY_LOADING);
                        } else if (menuIndex == 1) { // res_game
                            // Continue falls back to a new game when no monkey record loads.
                            // Otherwise levelIndex now holds the saved highest level, and level
                            // select opens at its first entry.
                            if (loadMonkeyRecord() == false) {
                                resetLives();
                                setScreen( ACY_LOADING);
                                break;
                            }

                            menuIndex = 0;
                            setScreen( (byte)15);
                        } else if (menuIndex == 2) { // help
                            setScreen( (byte)2);
                        } else if (menuIndex == 3) { // about
                            setScreen( (byte)3);
                        } else if (menuIndex == 4) { // quit_game
                            quitRequested = true;
                        }
                        break;
                    case -4: // 右、下
                    case -2:
                        // With no save, down from item 0 jumps to 2, so item 1 is skipped.
                        // Otherwise the cursor wraps from 4 to 0.
                        if (hasSave == false && menuIndex == 0) {
                            menuIndex = 2;
                            break;
                        }

                        menuIndex = (menuIndex >= 4) ? 0 : menuIndex + 1;
                        break;
                    case -3: // 左、上
                    case -1:
                        // Mirror of the skip above: with no save, up from item 2 returns to 0.
                        if (hasSave == false && menuIndex == 2) {
                            menuIndex = 0;
                            break;
                        }

                        menuIndex = (menuIndex <= 0) ? 4 : menuIndex - 1;
                        break;
                }
                break;
            case ACY_HELP:
                if (input_key == -3 || input_key == -4) { // 左右键翻页
                    // Help has only two pages, so left and right both flip between them.
                    helpPage = (short) (helpPage == 0 ? 1 : 0);
                    break;
                }

                if (input_key == -7) { // 右软键
                    setScreen( previousScreen);
                    break;
                }
                break;
            case ACY_ABOUT:
                if (input_key == -1) { // 上，滚动
                    if (scrollOffset > 0) {
                        scrollOffset = scrollOffset - 5;
                    }

                    firstLine = scrollOffset / lineHeight;
                } else if (input_key == -2) // 下，滚动
                {
                    // With 11 entries in lineOffsets the limit is 11*15 - 54 = 111, so scrolling
                    // stops at 115, the first multiple of 5 not below it.
                    if (scrollOffset < (lineOffsets.size() * lineHeight) - 54) {
                        scrollOffset = scrollOffset + 5;
                    }

                    firstLine = scrollOffset / lineHeight;
                } else if (input_key == -7) // 右软键
                {
                    setScreen( previousScreen);
                }
                break;
            case ACY_IN_GAME:
                // Left soft pauses the game. Every other key goes to the player.
                if (input_key == -6) { // 左软键
                    setScreen( (byte)6);
                } else {
                    game.player.handleInput(input_key);
                }
                break;
            case ACY_PAUSED:
                switch (input_key) {
                    case -7: // 右软键
                        setScreen( ACY_IN_GAME);
                        break;
                    case -6: // 左软键、确认
                    case -5:
                        if (menuIndex == 0) { // continue
                            setScreen( ACY_IN_GAME);
                        } else if (menuIndex == 1) { // help
                            setScreen( (byte)2);
                        } else if (menuIndex == 2) { // main menu
                            // Returning to the menu clears Player.count and releases the level,
                            // level data, animation data and every image slot before saving. The
                            // main-menu entry then reloads the images it needs.
                            Player.count = 0;
                            loading = true;
                            repaint();

                            game = null;
                            LevelData.data = null;
                            GameWorld.animData = null;

                            for (int i = 0; i < RenderUtil.images.length; i++) {
                                RenderUtil.images[i] = null;
                            }

                            System.gc();
                            // saveMonkeyRecord only raises the stored level, never lowers it.
                            saveMonkeyRecord();
                            setScreen( ACY_MAIN_MENU);
                            loading = false;
                        }
                        break;
                    case -2: // 下
                        menuIndex = (menuIndex >= 2) ? 0 : menuIndex + 1;
                        break;
                    case -1: // 上
                        menuIndex = (menuIndex <= 0) ? 2 : menuIndex - 1;
                        break;
                }
                break;
            case ACY_GAME_OVER:
                // Any key leaves game over. Resources are freed and progress saved, then
                // loadMonkeyRecord restores the saved highest level into levelIndex, which bounds
                // the level-select cursor.
                loading = true;
                repaint();

                game = null;
                LevelData.data = null;
                GameWorld.animData = null;

                for (int i = 0; i < RenderUtil.images.length; i++) {
                    RenderUtil.images[i] = null;
                }

                System.gc();
                saveMonkeyRecord();
                // 返回章节选择
                menuIndex = 0;
                loadMonkeyRecord();
                setScreen( ACY_CHAPTER_SELECT);
                loading = false;
                break;
            case ACY_CHAPTER_SELECT:
                switch (input_key) {
                    case -6: // 左软键、确认
                    case -5:
                        // The chosen level becomes levelIndex before loading. menuIndex is cleared
                        // here because setScreen(ACY_LOADING) leaves it alone.
                        GameLevel.levelIndex = (byte) menuIndex;
                        setScreen( ACY_LOADING);
                        menuIndex = 0;
                        break;
                    case -7:
                        setScreen( ACY_MAIN_MENU);
                        break;
                    case -4: // 右、下
                    case -2:
                        // The cursor runs from 0 to levelIndex and wraps at both ends. With
                        // levelIndex 2, down goes 0, 1, 2, 0.
                        menuIndex = (menuIndex >= GameLevel.levelIndex) ? 0 : menuIndex + 1;
                        break;
                    case -3: // 左、上
                    case -1:
                        menuIndex = (menuIndex <= 0) ? GameLevel.levelIndex : menuIndex - 1;
                        break;
                }
                break;
            case 12: // 故事对话
                // Fire advances one 18-character chunk. Only after the last chunk does it turn the
                // page, and after the last page play resumes.
                if (input_key == -5) {
                    String s = dialogs[chapter][page];

                    // 每页18个字符，向上取整
                    int length = s.length() + 18 - 1;
                    int count = length / 18;

                    charOffset++;
                    
                    if (charOffset >= count) {
                        charOffset = 0;
                        page++;
                    } else {
                        break;
                    }

                    if (page >= (dialogs[chapter]).length) {
                        setScreen( ACY_IN_GAME);
                        break;
                    }
                }
                break;
            case ACY_COMPLETE:
                // Any key on the level-clear screen frees everything, saves progress and returns
                // to the main menu.
                loading = true;
                repaint();

                game = null;
                LevelData.data = null;
                GameWorld.animData = null;

                for (int i = 0; i < RenderUtil.images.length; i++) {
                    RenderUtil.images[i] = null;
                }

                System.gc();
                saveMonkeyRecord();
                menuIndex = 0;
                setScreen(ACY_MAIN_MENU);
                loading = false;
                break;
            case 19:
                // Left soft passes the caption's string pair to GameMIDlet.sendSms. On true,
                // screen 13 runs the storyAnim 10 transition and the Declare1 store is written. On
                // false, the caption images and boss data are freed and the main menu opens. Right
                // soft frees the same data, saves progress and returns to the menu.
                switch (input_key) {
                    case -6: // 左软键
                        if (GameMIDlet.sendSms(accountNames[captionIndex], accountSecrets[captionIndex])) {
                            GameLevel.storyAnim = ACY_BOSS_BATTLE;
                            setScreen( ACY_STORY);
                            saveSlotOne();
                            RenderUtil.images[4] = null;
                            break;
                        } else {
                            game = null;
                            LevelData.bossData = null;
                            RenderUtil.images[6] = null;
                            RenderUtil.images[5] = null;
                            System.gc();
                            setScreen(ACY_MAIN_MENU);
                            RenderUtil.images[4] = null;
                        }
                        break;
                    case -7: // 右软键
                        game = null;
                        LevelData.bossData = null;
                        RenderUtil.images[6] = null;
                        RenderUtil.images[5] = null;
                        System.gc();
                        saveMonkeyRecord();
                        setScreen( ACY_MAIN_MENU);
                        break;
                    case -2: // 下
                        if (scrollOffset < (lineOffsets.size() * lineHeight) - 54) {
                            scrollOffset = scrollOffset + 5;
                        }
                        firstLine = scrollOffset / lineHeight;
                        break;
                    case -1: // 上
                        if (scrollOffset > 0) {
                            scrollOffset = scrollOffset - 5;
                        }
                        firstLine = scrollOffset / lineHeight;
                        break;
                }
                break;
            case 20:
                // On a successful sendSms, play resumes with Player.count set to 3 and hasContinue
                // true. A failed call or the right soft key ends at game over.
                switch (input_key) {
                    case -6: // 左软键
                        if (GameMIDlet.sendSms(accountNames[captionIndex], accountSecrets[captionIndex])) {
                            hasContinue = true;
                            Player.count = 3;
                            setScreen( ACY_IN_GAME);
                            RenderUtil.images[4] = null;
                            break;
                        } else {
                            game = null;
                            LevelData.bossData = null;
                            RenderUtil.images[5] = null;
                            RenderUtil.images[6] = null;
                            System.gc();
                            setScreen( ACY_GAME_OVER);
                            RenderUtil.images[4] = null;
                        }
                        break;
                    case -7: // 右软键
                        game = null;
                        LevelData.bossData = null;
                        RenderUtil.images[5] = null;
                        RenderUtil.images[6] = null;
                        System.gc();
                        saveMonkeyRecord();
                        setScreen( ACY_GAME_OVER);
                        break;
                    case -2: // 下
                        if (scrollOffset < (lineOffsets.size() * lineHeight) - 54) {
                            scrollOffset = scrollOffset + 5;
                        }
                        firstLine = scrollOffset / lineHeight;
                        break;
                    case -1: // 上
                        if (scrollOffset > 0) {
                            scrollOffset = scrollOffset - 5;
                        }
                        firstLine = scrollOffset / lineHeight;
                        break;
                }
                break;
            case 21:
                // Same flow as screen 19, except a successful sendSms writes the Declare2 store.
                switch (input_key) {
                    case -6: // 左软键
                        if (GameMIDlet.sendSms(accountNames[captionIndex], accountSecrets[captionIndex])) {
                            GameLevel.storyAnim = ACY_BOSS_BATTLE;
                            setScreen( ACY_STORY);
                            saveSlotTwo();
                            RenderUtil.images[4] = null;
                            break;
                        } else {
                            game = null;
                            LevelData.bossData = null;
                            RenderUtil.images[6] = null;
                            RenderUtil.images[5] = null;
                            System.gc();
                            setScreen(ACY_MAIN_MENU);
                            RenderUtil.images[4] = null;
                        }
                        break;
                    case -7: // 右软键
                        game = null;
                        LevelData.bossData = null;
                        RenderUtil.images[6] = null;
                        RenderUtil.images[5] = null;
                        System.gc();
                        saveMonkeyRecord();
                        setScreen(ACY_MAIN_MENU);
                        break;
                    case -2: // 下
                        if (scrollOffset < (lineOffsets.size() * lineHeight) - 54) {
                            scrollOffset = scrollOffset + 5;
                        }
                        firstLine = scrollOffset / lineHeight;
                        break;
                    case -1: // 上
                        if (scrollOffset > 0) {
                            scrollOffset = scrollOffset - 5;
                        }
                        firstLine = scrollOffset / lineHeight;
                        break;
                }
                break;
        }
    }

    /**
     * Runs the entry work for the target state before switching, so the new state's images are
     * loaded before screen names it. It then records the current screen as previousScreen.
     */
    public static final void setScreen(byte state) {
        switch (state) {
            case 0:
                RenderUtil.loadImage((byte) 0);
                break;
            case 1:
                menuIndex = 0;
                // Main-menu entry loads slots 4, 1 and 2 and drops the logo image in slot 0.
                // loadMonkeyRecord here also sets levelIndex when a record exists.
                RenderUtil.loadImage((byte) 4);
                RenderUtil.images[0] = null;
                RenderUtil.loadImage((byte) 1);
                RenderUtil.loadImage((byte) 2);
                hasSave = loadMonkeyRecord();
                break;
            case 2: // 进入帮助
            case 3: // 进入关于
            case 15: // 进入选关
                // Only the about screen lays out a caption, always captions[3]. Help and level
                // select only reset helpPage.
                if (state == 3) {
                    captionIndex = 3;
                    layoutCaption();
                }

                helpPage = 0;
                break;
            case ACY_LOADING:
                // Slot 4 is cleared, then loaded again. frameCounter restarts at 0, so the loading
                // percentage counts up from zero.
                RenderUtil.images[4] = null;
                hasContinue = hasLifeStore();
                RenderUtil.loadImage((byte) 4);
                GameWorld.frameCounter = 0;
                break;
            case ACY_PAUSED:
                menuIndex = 0;
                break;
            case ACY_COMPLETE:
                menuIndex = 0;
                break;
            case ACY_CG_BOSS_1:
            case ACY_CG_TREASURE:
            case ACY_CG_BOSS_2:
                // All three caption pages draw slots 5 and 6 at the bottom and use slot 4 for the
                // backdrop.
                menuIndex = 0;
                RenderUtil.loadImage((byte) 5);
                RenderUtil.loadImage((byte) 6);
                RenderUtil.loadImage((byte) 4);
                break;
            case 12:
                // Dialogs always start at the first chunk of the first page.
                charOffset = 0;
                page = 0;
                break;
            default:
                break;
        }
        
        previousScreen = screen;
        screen = (byte) state;
    }

    @Override
    public final void keyPressed(int input_key) {
        int key = input_key;

        switch (super.getGameAction(input_key)) {
            case 1: // UP
                key = -1;
                break;
            case 6: // DOWN
                key = -2;
                break;
            case 2: // LEFT
                key = -3;
                break;
            case 5: // RIGHT
                key = -4;
                break;
            case 8: // FIRE
                key = -5;
                break;
        }

        switch (input_key) {
            case -6:
                key = -6;
                break;
            case -7:
                key = -7;
                break;
            case 50: // 2
                key = -1;
                break;
            case 52: // 4
                key = -3;
                break;
            case 54: // 6
                key = -4;
                break;
            case 56: // 8
                key = -2;
                break;
            case 53: // 5
                key = -5;
                break;
        }

        handleKey(key);
    }

    @Override
    public final void keyReleased(int input_key) {
        if (screen == 5) {
            game.player.finishAction();
        }
    }

    /**
     * Resets the clip to the whole screen before filling, so a clip left by an earlier draw does
     * not limit the fill.
     */
    public static final void fillBackground(Graphics g, int color) {
        g.setClip(0, 0, 128, 128);
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Fills the screen with one colour, then draws image slot 4 at four positions. Through
     * DirectGraphics it is rotated by 270, 0, 90 and 180 degrees respectively.
     */
    private static void drawBackdrop(Graphics g) {
        g.setColor(0x9aa9d4);
        g.fillRect(0, 0, 128, 128);
        g.setClip(0, 0, 128, 128);

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(RenderUtil.images[4], 0, 0, 0, 270);
        g.drawImage(RenderUtil.images[4], 0, 120, 0);
        dg.drawImage(RenderUtil.images[4], 120, 8, 0, 90);
        dg.drawImage(RenderUtil.images[4], 8, 0, 0, 180);
    }

    /**
     * Shows only the selected item between arrows, so menuIndex must stay within 0..4.
     */
    private static void drawMainMenu(Graphics g) {
        String[] items = new String[5];
        items[0] = "开始游戏";
        items[1] = "继续游戏";
        items[2] = "帮    助";
        items[3] = "关    于";
        items[4] = "退出游戏";
        
        fillBackground(g, 0);
        GameWorld.drawSprite(g, 0, 0, 1);
        g.drawImage(RenderUtil.images[2], 64, 54, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0xff0000);
        g.drawString("<  " + items[menuIndex] + "  >", 64, 123, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * The percentage comes straight from GameWorld.frameCounter, which the loading update drives
     * to 100.
     */
    private static void drawLoading(Graphics g) {
        drawBackdrop(g);
        g.setColor(0xffffff);
        g.drawString("读取..." + GameWorld.frameCounter + "%", 64, 64, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws captions[captionIndex] in an 87-pixel window starting at y 20, then slots 6 and 5 at
     * the bottom corners. lineOffsets must come from layoutCaption for the same caption.
     */
    private static void drawCaptionPage(Graphics g) {
        drawBackdrop(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);

        drawWrappedText(g, captions[captionIndex], 2, 20, 87);
        g.drawImage(RenderUtil.images[6], 4, 114, Graphics.TOP | Graphics.LEFT);
        g.drawImage(RenderUtil.images[5], 98, 114, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Same layout as drawCaptionPage, with a black fill first.
     */
    private static void drawCaptionPageB(Graphics g) {
        fillBackground(g, 0);
        drawBackdrop(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);

        drawWrappedText(g, captions[captionIndex], 2, 20, 87);
        g.drawImage(RenderUtil.images[6], 4, 114, Graphics.TOP | Graphics.LEFT);
        g.drawImage(RenderUtil.images[5], 98, 114, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Same layout as drawCaptionPage, with a black fill first.
     */
    private static void drawCaptionPageC(Graphics g) {
        fillBackground(g, 0);
        drawBackdrop(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);

        drawWrappedText(g, captions[captionIndex], 2, 20, 87);
        g.drawImage(RenderUtil.images[6], 4, 114, Graphics.TOP | Graphics.LEFT);
        g.drawImage(RenderUtil.images[5], 98, 114, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Text starts at y 30. The right-edge arrows appear when more text lies below, using the same
     * limit handleKey uses, or above, when scrollOffset is positive.
     */
    private static void drawAboutScreen(Graphics g) {
        drawBackdrop(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xff0000);
        g.drawString("关        于", 64, 5, Graphics.TOP | Graphics.HCENTER);
        
        g.setColor(0xffffff);
        
        drawWrappedText(g, captions[captionIndex], 2, 30, 87);
        if (scrollOffset < (lineOffsets.size() * 15) - 54) {
            g.fillTriangle(122, 108, 126, 108, 124, 112);
        }
        if (scrollOffset > 0) {
            g.fillTriangle(122, 118, 126, 118, 124, 114);
        }
        
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Page 0 shows entries 0..5 and page 1 shows entries 6..10, at 15-pixel spacing from y 25. The
     * bottom hint points toward the other page.
     */
    private static void drawHelpScreen(Graphics g) {
        String[] text = new String[11];
        text[0] = "游戏操作:";
        text[1] = "1、3键斜跳";
        text[2] = "4、6键左右移动";
        text[3] = "2键上跳";
        text[4] = "5键攻击、对话";
        text[5] = "左软键调出菜单";
        text[6] = "连续按两下方向";
        text[7] = "键后，将发动冲";
        text[8] = "刺技能。玩家跳";
        text[9] = "起后按攻击键，";
        text[10] = "将发动远程攻击";

        drawBackdrop(g);

        g.setColor(0xff0000);
        g.drawString("帮  助", 64, 5, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        
        for (int i = 0; i < text.length; i++) {
            if (helpPage == 0 && i < 6) {
                g.drawString(text[i], 20, 25 + (i * 15), Graphics.LEFT | Graphics.TOP);
            } else if (helpPage == 1 && i >= 6) {
                g.drawString(text[i], 20, 25 + ((i - 6) * 15), Graphics.LEFT | Graphics.TOP);
            }
        }
        
        g.setColor(0xff0000);
        if (helpPage == 0) {
            g.drawString(">>", 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.drawString("<<", 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Highlights menuIndex in red. The three rows sit at y 30, 50 and 70.
     */
    private static void drawPauseMenu(Graphics g) {
        String[] menu = new String[3];
        menu[0] = "继续游戏";
        menu[1] = "帮  助";
        menu[2] = "返回菜单";
        g.setClip(0, 0, 128, 128);
        drawBackdrop(g);

        for (int i = 0; i < menu.length; i++) {
            if (i == menuIndex) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0xffffff);
            }
            g.drawString(menu[i], 64, 30 + (i * 20), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Called once per painted frame; the step survives between calls in transitionStep. Starting
     * from TRANS_NONE, a positive direction begins at 10 and counts down, and a negative one
     * begins at 1 and counts up. At the end (step at most 1, or at least 10) it calls setScreen
     * when target_state is not negative and resets to TRANS_NONE.
     */
    private static void drawTransition(Graphics g, int direction, byte target_state) {
        if (transitionStep == TRANS_NONE) {
            if (direction > 0) {
                transitionStep = (byte)10;
            } else if (direction < 0) {
                transitionStep = (byte)1;
            }
        }
        
        if (direction > 0) {
            transitionStep--;

            if (transitionStep <= 1) {
                if (target_state >= 0) {
                    setScreen((byte) target_state);
                }

                transitionStep = TRANS_NONE;
                return;
            }
        } else if (direction < 0) {
            transitionStep++;

            // The covering direction ends with a full black fill, so the last frame before the
            // switch is solid.
            if (transitionStep >= (byte)10) {
                if (target_state >= 0) {
                    setScreen((byte) target_state);
                }

                transitionStep = TRANS_NONE;
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                return;
            }
        }

        g.setColor(0);

        // Draws a 9x11 grid of black squares 20 px apart with side 2 * transitionStep. At step 10
        // each square is 20 px and the grid is solid; at step 1 only 2 px dots remain.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 11; j++) {
                g.fillRect(i * 20, j * 20, transitionStep << 1, transitionStep << 1);
            }
        }
    }

    /**
     * Only sets levelIndex to 0, so a new game starts from the first level.
     */
    private static void resetLives() {
        GameLevel.levelIndex = 0;
    }

    /**
     * True when the Lifenum store exists and holds a record. Opening without creating throws when
     * the store is missing, which ends in the catch and returns false.
     */
    private static boolean hasLifeStore() {
        boolean has_life = false;

        try {
            RecordStore record = RecordStore.openRecordStore("Lifenum", false);

            if (record.getNumRecords() > 0) {
                has_life = true;
            }

            record.closeRecordStore();
            return has_life;
        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    /**
     * Marks the Declare1 store by keeping one empty record in it. Record 1 is overwritten when any
     * records exist; otherwise one is added.
     */
    private static void saveSlotOne() {
        try {
            RecordStore record = RecordStore.openRecordStore("Declare1", true);

            if (record.getNumRecords() > 0) {
                byte[] info = new byte[0];
                record.setRecord(1, info, 0, info.length);
            } else {
                byte[] info = new byte[0];
                record.addRecord(info, 0, info.length);
            }

            record.closeRecordStore();
        } catch (Exception e) {
            System.out.println("erro in saveGame");
        }
    }

    /**
     * Same as saveSlotOne, for the Declare2 store.
     */
    private static void saveSlotTwo() {
        try {
            RecordStore record = RecordStore.openRecordStore("Declare2", true);

            if (record.getNumRecords() > 0) {
                byte[] info = new byte[0];
                record.setRecord(1, info, 0, info.length);
            } else {
                byte[] info = new byte[0];
                record.addRecord(info, 0, info.length);
            }

            record.closeRecordStore();
        } catch (Exception e) {
            System.out.println("erro in saveGame");
        }
    }

    /**
     * True only when Declare1 exists and has a record. Any exception, including a missing store,
     * returns false.
     */
    public static final boolean hasSaveSlotOne() {
        boolean saved = false;

        try {
            RecordStore record = RecordStore.openRecordStore("Declare1", false);

            if (record.getNumRecords() > 0) {
                saved = true;
            }

            record.closeRecordStore();
            return saved;
        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    /**
     * Same check as hasSaveSlotOne, for the Declare2 store.
     */
    public static final boolean hasSaveSlotTwo() {
        boolean saved = false;

        try {
            RecordStore record = RecordStore.openRecordStore("Declare2", false);

            if (record.getNumRecords() > 0) {
                saved = true;
            }

            record.closeRecordStore();
            return saved;
        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    /**
     * Keeps the highest level reached as a single byte in record 1 of the monkey store. An empty
     * store gets a new record holding levelIndex; otherwise the record is replaced only when
     * levelIndex is greater. A saved 3 with levelIndex 1 stays 3.
     */
    private static void saveMonkeyRecord() {
        try {
            RecordStore record = RecordStore.openRecordStore("monkey", true);

            if (record.getNumRecords() > 0) {
                byte[] savedInfo = (record.getRecord(1)); // 之前保存的
                byte newInfo = GameLevel.levelIndex; // 新保存的

                if (newInfo > savedInfo[0]) {
                    byte[] info = {newInfo};
                    record.setRecord(1, info, 0, info.length);
                }
            } else {
                byte[] info = {GameLevel.levelIndex};
                record.addRecord(info, 0, info.length);
            }

            record.closeRecordStore();
        } catch (Exception e) {
            System.out.println("erro in saveGame");
        }
    }

    /**
     * Copies byte 0 of record 1 into GameLevel.levelIndex and returns true. A missing or empty
     * store leaves levelIndex unchanged and returns false.
     */
    private static boolean loadMonkeyRecord() {
        boolean result = false;

        try {
            RecordStore record = RecordStore.openRecordStore("monkey", false);

            if (record.getNumRecords() > 0) {
                byte[] saved_info = record.getRecord(1);
                GameLevel.levelIndex = saved_info[0];
                result = true;
            }

            record.closeRecordStore();
            return result;
        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    /**
     * Fills the bottom 32 rows with a translucent colour; the top byte of a DirectGraphics ARGB
     * value is alpha. It outlines the box with four nested rounded rectangles, then passes the
     * current page and charOffset to RenderUtil.drawWrappedText.
     */
    private static void drawDialogBox(Graphics g) {
        int[] vertX = {
            0, 128, 128, 0
        };
        int[] vertY = {96, 96, 128, 128};
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        
        dg.fillPolygon(vertX, 0, vertY, 0, 4, 0x99D6A8DF);
        g.setColor(0x731884);
        g.drawRoundRect(-1, vertY[1] - 2, 128, 34, 15, 15);
        g.setColor(0xDE2CF7);
        g.drawRoundRect(0, vertY[1] - 1, 126, 32, 15, 15);
        g.setColor(0xCE82E7);
        g.drawRoundRect(1, vertY[1], 124, 30, 15, 15);
        g.drawRoundRect(2, vertY[1] + 1, 122, 28, 15, 15);

        RenderUtil.drawWrappedText(g, dialogs[chapter][page], 5, 98, 118, 30, charOffset);
    }

    /**
     * Shows the cursor as a 1-based level number, so menuIndex 0 reads as level 1.
     */
    private static void drawLevelSelect(Graphics g) {
        fillBackground(g, 0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xff0000);
        g.drawString("第" + (menuIndex + 1) + "关", 64, 60, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xff0000);
        g.drawString("选择关卡：", 64, 20, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawLevelClear(Graphics g) {
        fillBackground(g, 0);
        g.setColor(0xffffff);
        g.drawString("恭喜过关！", 64, 64, Graphics.TOP | Graphics.HCENTER);
        g.drawString("按任意键继续", 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Hiding the canvas during play switches to pause, so update stops calling game.update. Other
     * screens are left unchanged.
     */
    @Override
    public final void hideNotify() {
        if (screen == 5) {
            setScreen( (byte)6);
        }
    }

    // 初始化文字资源
    private void initTexts() {
        // The resource must follow this layout: 0 title, 1-3 and 4-6 the sendSms argument pairs, 7
        // hint, 8-11 captions.
        this.readStringResource("/l1l1");
        titleText = decodeText(strings[0]);
        accountNames[0] = strings[1];
        accountNames[1] = strings[2];
        accountNames[2] = strings[3];
        accountSecrets[0] = strings[4];
        accountSecrets[1] = strings[5];
        accountSecrets[2] = strings[6];
        hintText = strings[7];
        captions[0] = strings[8];
        captions[1] = strings[9];
        captions[2] = strings[10];
        captions[3] = strings[11];
    }

    // 读取字符串资源
    private void readStringResource(String path) {
        // Reads a big-endian short count followed by that many modified-UTF-8 strings, as
        // DataInputStream.readUTF expects. On an exception it prints a message and keeps what was
        // read, so later entries may be null.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));

        try {
            strings = new String[in.readShort()];

            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }

            in.close();
        } catch (Exception e) {
            System.out.println("erro in readnDrawPosData");
        }
    }

    /**
     * Subtracts 7 from each byte of the string in the platform default encoding and rebuilds a
     * string from the result with the same encoding.
     */
    private static String decodeText(String s) {
        byte[] buffer = s.getBytes();

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] -= 7;
        }

        return new String(buffer);
    }

    /**
     * Splits captions[captionIndex] into lines and resets scrolling to the top. A two-character /r
     * marker ends a line, and the next line starts after it. Otherwise a break is placed at i once
     * the text from the line start up to i is wider than 110 px in smallFont. The final entry, the
     * text length, closes the last line.
     */
    public static void layoutCaption() {
        int strstr = 0;

        scrollOffset = 0;
        lineOffsets = new Vector();

        lineOffsets.addElement(new Integer(0));

        // 遇到/r时换行；否则当[strstr,i)的宽度超过110时，在s[i]处换行
        for (int i = 0; i < captions[captionIndex].length(); i++) {
            if (captions[captionIndex].charAt(i) == '/' && captions[captionIndex].charAt(i + 1) == 'r') {
                lineOffsets.addElement(new Integer(i + 2)); // 新行从/r之后开始
                strstr = i + 2;
                // Skips the 'r' so the marker is neither measured nor matched again.
                i++;
            } else if (smallFont.stringWidth(captions[captionIndex].substring(strstr, i)) > 110) {
                // The width is measured on [strstr, i) before breaking at i, so a finished line
                // can be slightly wider than 110 px.
                lineOffsets.addElement(new Integer(i));
                strstr = i;
            }
        }

        lineOffsets.addElement(new Integer(captions[captionIndex].length()));
        firstLine = 0;
    }

    /**
     * Draws from firstLine enough rows to cover uWindowHeight: 87 / 15 + 1 = 6 for the callers
     * here. It starts above uTop by the sub-line scroll, so text moves smoothly in 5 px steps.
     * With scrollOffset 20, firstLine is 1 and drawing starts 5 px above uTop.
     */
    private static void drawWrappedText(Graphics g, String text, int uLeft, int uTop, int uWindowHeight) {
        g.setColor(0, 0, 0);

        int uDrawLines = ((uWindowHeight / lineHeight) + 1);
        int uWriteY = uTop - (scrollOffset % lineHeight);

        for (int i = firstLine; i < firstLine + uDrawLines; i++) {
            if (i < 0) {
                continue;
            }

            // Stops once line i has no closing offset in lineOffsets, that is, past the last line.
            if (i + 1 > lineOffsets.size() - 1) {
                break;
            }
            
            int startOffset = ((Integer) lineOffsets.elementAt(i)).intValue();
            int endOffset = ((Integer) lineOffsets.elementAt(i + 1)).intValue();
            // A line containing a '/' is cut there, which keeps the /r marker at its end from
            // being drawn.
            int slashPos = text.indexOf('/', startOffset);
            String s;

            if ((slashPos > 0) && (slashPos < endOffset)) {
                s = text.substring(startOffset, slashPos);
            } else {
                s = text.substring(startOffset, endOffset);
            }

            // Each row is lineHeight + 1 = 16 px below the previous one.
            g.drawString(s, uLeft, uWriteY + ((i - firstLine) * (lineHeight + 1)), Graphics.LEFT | Graphics.TOP);
        }
    }
}
