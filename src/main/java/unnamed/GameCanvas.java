/*
 * Runs a full-screen game as a frame-driven state machine. A thread started in the constructor
 * calls repaint about every 50 ms. Each paint runs the update routine for the current integer
 * state, then the matching paint routine, but the paint routine runs only if the update did not
 * switch state. setState is the single switch point: it releases what the old state loaded,
 * prepares the new one and records prevState so dialogs, menus and help screens can return. Map
 * changes go through changeMap into a loading state whose background thread unloads and loads step
 * by step, after which startGameMode rebuilds the scene. In play, actors live in a fixed pool of
 * 80 slots threaded onto doubly linked active and free lists, and almost all state is static and
 * shared between the frame thread, the loading thread and the key callbacks.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Screen size in pixels. Much of the layout also uses the literal centre values 120 and 160
     * directly, so a different size needs those changed as well.
     */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;
    /**
     * Single player object, created once by initActorPool and put into actor slot 0 each time a
     * scene is built, so its stats object survives scene rebuilds.
     */
    public static Player player;
    /**
     * Current state number dispatched by paint. Change it only through setState so the release and
     * init routines for both states run.
     */
    public static int state;
    /**
     * State that was active before the last setState call. Several screens return with
     * setState(prevState), and that call itself overwrites prevState with the screen being left.
     */
    public static int prevState;
    /**
     * Graphics captured at the start of each unpaused paint. initChoiceDialog reads its font from
     * this static field, so at least one paint must have run before a choice dialog opens.
     */
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean reservedSwitch;
    public static boolean reservedFlag = false;
    /**
     * Frames spent in the current state. setState zeroes it and updateLogo counts it to time the
     * logo sequence.
     */
    public static int stateTimer;
    public static Engine engine = EngineProvider.create();
    public static GameData gameData = GameData.getInstance();
    /**
     * Renderer for the loaded map, created at load step 15 and null until the first map has
     * loaded.
     */
    public static MapRenderer map;
    public static GameCanvas instance;
    /**
     * Shared counter whose meaning depends on the state: fire animation frame on the main menu,
     * scroll offset on the download page, and a millisecond countdown for the timer drawn by
     * paintWorld.
     */
    public static int frameCounter = 0;
    /**
     * When set, paintWorld draws frameCounter as a remaining time and counts it down. timeHeld
     * freezes the countdown without hiding it.
     */
    public static boolean showTime = false;
    public static boolean timeHeld = false;
    private static Image bgImage;
    public static Image logo1;
    public static Image logo2;
    public static Image logo3;
    public static Dialog titlePanel;
    public static Image reservedImage = null;
    public static Image fireImage = null;
    public static Image arrowFlipped = null;
    public static Image arrowImage = null;
    private static int reservedTicks = 0;
    /**
     * Selects the download page instead of the quit prompt when paintQuitConfirm runs.
     */
    public static boolean showDownloadPage = false;
    private static int downloadCursor = 1;
    /**
     * Baseline y of the main menu title and the row the two animated arrows are drawn beside.
     */
    public static int textY = 290;
    /**
     * Main menu entries indexed by menuIndex. Entries 2 and 7 may be null to hide them;
     * moveMenuCursor steps over them and updateHelp checks entry 7 before offering its link.
     */
    public static String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", null,
            "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e",
            "\u9000\u51fa\u6e38\u620f", null};
    public static final String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
    public static final String[] shopMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u8d2d\u4e70\u91d1\u5e01",
            "\u4e09\u500d\u91d1\u94b1", "\u4e09\u500d\u7ecf\u9a8c", "\u8d2d\u4e70\u7b49\u7ea7",
            "\u8d2d\u4e70\u5b9d\u7bb1", "\u968f\u8eab\u5546\u5e97"};
    /**
     * Cursor shared by the main, pause, sound and shop menus. Each menu's init or entry routine
     * sets it, so a menu never inherits another menu's position.
     */
    public static int menuIndex;
    public static boolean showMessage;
    public static String noSaveText = "\u6ca1 \u6709 \u5b58 \u6863\u3002";
    public static boolean showConfirmSave;
    public static String newGameWarningText = "\u65b0\u6e38\u620f\u5c06\u5220\u9664\u5b58\u6863!";
    /**
     * loadStep is advanced by the loading thread through stepLoad, and loadProgress once per frame
     * by updateLoading. The game starts only after both reach 100.
     */
    private static int loadStep;
    private static int loadProgress;
    /**
     * Camera pan speed in 8.8 fixed point: 1280 >> 8 = 5 pixels per frame.
     */
    public static int panSpeed = 1280;
    /**
     * Per-frame camera step in 8.8 fixed point, computed once by initCamera from the pan angle.
     */
    public static int stepX;
    public static int stepY;
    /**
     * Pan destination of the view centre in 8.8 fixed point. It must be set before entering state
     * 17.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Current view centre during a pan in 8.8 fixed point; updateCamera shifts it right 8 bits to
     * get pixels.
     */
    public static int moveX;
    public static int moveY;
    /**
     * Frames left in the current pan. Reaching 0 hands control to the script state.
     */
    public static int moveSteps;
    /**
     * Selects how startGameMode builds the scene: 0 for a new game, 1 for a game restored from the
     * record stores, 2 for arrival through enterMap.
     */
    public static byte loadMode;
    /**
     * Actor definition index that initScene spawns as the player.
     */
    private static int playerActorId = 0;
    public static boolean hideHud = false;
    /**
     * Loading bar rectangle, derived in initLoading from the loading image's width.
     */
    public static int barX;
    public static int barY;
    public static int barW;
    public static int barH;
    private static final String[] loadingTips = {"\u5728\u8df3\u8dc3\u8fc7\u7a0b\u4e2d\u518d\u6309\u4e00\u6b21\u8df3\u8dc3\u952e\u4e3a\u4e8c\u6bb5\u8df3\u3002",
            "\u6b66\u5668\uff0c\u9632\u5177\uff0c\u9970\u54c1\u53ef\u4ee5\u901a\u8fc7\u6253\u9020\u754c\u9762\u5229\u7528\u76f8\u5e94\u7684\u5b9d\u77f3\u63d0\u9ad8\u7269\u54c1\u7b49\u7ea7\uff0c\u8bb0\u4f4f\u53ea\u6709\u7a7f\u5728\u8eab\u4e0a\u7684\u88c5\u5907\uff0c\u624d\u53ef\u4ee5\u6253\u9020\u3002",
            "\u66b4\u51fb\u53ef\u4ee5\u4ea7\u751f\u5f88\u9ad8\u7684\u653b\u51fb\u3002",
            "'0'\u952e\u4e3a\u968f\u8eab\u5546\u5e97\u3002\u968f\u8eab\u5546\u5e97\u53ef\u4ee5\u4e70\u5230\u975e\u5e38\u597d\u7684\u6b66\u5668\u88c5\u5907\u3002",
            "\u5b9d\u77f3\u6253\u9020\u6709\u4e00\u5b9a\u5f97\u6210\u529f\u7387\uff0c\u6210\u529f\u7684\u8bdd\u6bcf\u5347\u4e00\u7ea7\u4f1a\u6709\u975e\u5e38\u53ef\u89c2\u7684\u5c5e\u6027\u52a0\u6210\u3002",
            "\u5feb\u6377\u952e\u4f7f\u7528\u7684\u7269\u54c1\u662f\u7269\u54c1\u680f\u53ea\u52a0\u751f\u547d\u6216\u6cd5\u529b\u7684\u7269\u54c1\uff0c\u4ece\u5c0f\u7684\u5f00\u59cb\u4f7f\u7528\u3002",
            "\u63d0\u9ad8\u4f60\u7684\u6280\u80fd\u7b49\u7ea7\u624d\u80fd\u83b7\u5f97\u66f4\u9ad8\u7684\u6280\u80fd\u6740\u4f24\u529b\u3002",
            "\u6b66\u5668\uff0c\u9632\u5177\uff0c\u9970\u54c1\u53ef\u4ee5\u901a\u8fc7\u6253\u9020\u754c\u9762\u5229\u7528\u76f8\u5e94\u7684\u5b9d\u77f3\u63d0\u9ad8\u7269\u54c1\u7b49\u7ea7\uff0c\u8bb0\u4f4f\u53ea\u6709\u7a7f\u5728\u8eab\u4e0a\u7684\u88c5\u5907\uff0c\u624d\u53ef\u4ee5\u6253\u9020\u3002"};
    /**
     * Index into loadingTips chosen by initLoading.
     */
    private static int tipIndex = -1;
    private static Image loadingImage = null;
    public static int reservedCount = 0;
    public static String[] helpLines;
    /**
     * Number of ten-line pages in helpLines. paintHelpList computes it and the help and about
     * updates read it to limit paging.
     */
    private static int helpPageCount;
    public static int helpPage = 0;
    public static String helpTitle = "";
    private static int menuX;
    private static int menuTop;
    public static Image needSoundImage;
    private static Image hintImage = null;
    private static Image attrImage = null;
    private static Image menuImage = null;
    private static final int[] textColors = {255, 255, 65280, 16711680, 16777215};
    private static final Font[] textFonts = {Theme.fontNormal, Theme.fontBold, Theme.fontLarge};
    private static final int[] fontIndices = {0, 1, 2};
    private static final int[] colorIndices = {0, 1, 2};
    private static final int[] anchorIndices = {0, 1, 2};
    /**
     * Dialog parameters that the script sets before entering state 15. initDialog and paintDialog
     * read them to pick the text, speaker, portrait placement and box shape.
     */
    public static short dialogType;
    public static short dialogActorId;
    public static short portraitSide;
    public static short portraitType;
    public static short textIndex;
    public static Actor dialogActor;
    /**
     * Dialog text and its formatting signs, stored as triples of (character index, kind,
     * argument); dialogSignCount is the number of triples.
     */
    private static String dialogText;
    private static int dialogSignCount;
    private static short[] dialogSigns;
    /**
     * Colour the dialog text starts in. updateDialog copies savedColor into it on a page change so
     * a style set on one page carries onto the next.
     */
    private static int textColor;
    private static int savedColor;
    /**
     * Half-open range [textStart, textEnd) of the text being shown. The draw routines shorten
     * textEnd to the first character that did not fit, which marks where the next page starts.
     */
    private static int textStart;
    private static int textEnd;
    private static int prevTextStart;
    private static int[][] layoutCache;
    /**
     * Panel rectangles in the {unused, x, y, width, height} layout that the draw routines read
     * from indices 1 to 4.
     */
    private static int[] contentRect;
    private static int[] listRect;
    /**
     * Frames waited by an auto-advancing dialog (type 2) since it last advanced.
     */
    private static int waitTicks;
    public static int reservedIndex;
    private static int[] itemCache;
    /**
     * Highlighted choice option. options and optionActions hold the labels and actions of the
     * active choice.
     */
    private static int selIndex;
    private static String[] options;
    private static short[][] optionActions;
    private static String choiceText;
    /**
     * Selects the row in the GameData choice tables. It is also where the chosen index is written
     * back.
     */
    public static byte choiceIndex;
    private static short[] choiceSigns;
    /**
     * Choice list window: visibleLines rows are shown out of itemCount, starting at option
     * scrollTop.
     */
    private static byte visibleLines;
    private static byte itemCount;
    private static byte scrollTop;
    public static Dialog portrait;
    private static Image pauseImage;
    /**
     * Size of the centred panel opened for state 24.
     */
    private static int boxWidth = 184;
    private static int boxHeight = 260;
    /**
     * Short flash flag set when the pause menu opens; paint clears it after a few frames.
     */
    public static boolean flashing = false;
    public static int flashCounter = 0;
    /**
     * While set, keyPressed and keyReleased ignore all keys.
     */
    public static boolean inputLocked;
    /**
     * Raw code of the key currently held, zeroed on release. lastKey keeps the last pressed code
     * even after release.
     */
    public static int lastKeyCode;
    /**
     * Frame loop condition. Clearing it stops painting and lets run() end the application.
     */
    public static boolean running = true;
    /**
     * animIds lists the animations the map being loaded needs; loadedAnim lists those of the
     * previous map, which are unloaded.
     */
    private static int[] animIds;
    private static int[] loadedAnim;
    /**
     * Previous and current map ids. changeMap shifts mapId into prevMapId, and -1 means no map has
     * been loaded yet.
     */
    public static int prevMapId = -1;
    public static int mapId = 0;
    /**
     * Slots 0 to 79 are linked into two doubly linked lists through nextActor and prevActor. The
     * active list starts at firstActor and the free list at freeActor, and -1 ends either list.
     */
    public static int[] nextActor;
    public static int[] prevActor;
    public static int firstActor;
    public static int freeActor;
    /**
     * Depth-ordered painting chain that drawActorsSorted rebuilds every frame.
     */
    public static int[] sortNext;
    /**
     * Next slot saved before the current actor is processed, so that actor can be removed from the
     * active list without breaking the walk.
     */
    public static int iterActor;
    /**
     * For each actor definition, the pool slot holding it, or -1 while it is inactive.
     */
    public static short[] actorSlots;
    /**
     * For each actor definition, the map-cell bitmask of its rectangle, precomputed by initScene
     * for the view test.
     */
    public static long[] actorMasks;
    public static Actor[] actors = new Actor[80];
    /**
     * Class id that initActor uses for an actor created without a definition index. It is reset to
     * -1 once initActor gets past its checks.
     */
    public static int pendingClass;
    public static int lastKey;
    public static int reservedKey;
    public static int reservedMode;
    public static int defaultColor;
    /**
     * When set, the minimap and markers are drawn and startGameMode adjusts the zoom.
     */
    public static boolean mapOverlay;
    /**
     * Map-name banner state: active flag, slide offset in pixels, phase (0 in, 1 hold, 2 out) and
     * hold counter.
     */
    public static boolean tickerActive;
    public static int tickerOffset;
    public static int tickerState;
    public static int tickerCount;
    public static String[] mapNames;
    /**
     * Forces a full refresh on the next updateVisibleTiles call; each world frame clears it.
     */
    public static boolean needsRefresh;
    /**
     * Map event in progress (-1 for none), its step (-1 until startMapEvent runs), a counter that
     * drives slow mode, and the definition and actor that triggered it.
     */
    public static int currentEvent;
    public static int eventStep;
    public static int eventCounter;
    public static int eventActorId;
    public static Actor eventActor;
    /**
     * Spawn position, facing and skip flag recorded by enterMap for startGameMode mode 2.
     */
    private static int pendingX;
    private static int pendingY;
    private static int pendingDirection;
    private static boolean pendingSkip;
    /**
     * Packed per-map actor data keyed by the decimal string of makeActorKey. resetLevelData clears
     * it.
     */
    public static Hashtable storedActors;
    public static Image[] hudImages;
    public static Image[] borderImages;
    private static Image smallNumImage;
    public static Image goldNumImage;
    private static Image goldImage;
    /**
     * Image dropped when leaving states 20 and 24.
     */
    public static Image scratchImage;
    public static int reservedValue;
    public static final int[] hudRect;
    public static int shopMenuOffset;
    /**
     * Set by hideNotify. While set, paint shows only the pause overlay.
     */
    private static boolean paused;
    private static final short[][] touchZones;
    public static String[] helpTexts;
    public static String[] aboutTexts;
    public static String helpAboutPath;
    /**
     * Quest screen state: the 1-based group id, the group shown, the scroll offset and cursor of
     * the three-row list, and the number of quests in the group.
     */
    public static int questGroupId;
    public static QuestGroup questGroup;
    public static QuestGroup savedQuestGroup;
    public static int questScroll;
    public static int questCount;
    public static int questCursor;
    /**
     * Modal flags for the quest screen. updateQuestList checks them in a fixed order, and
     * confirmChoice is 0 for accept and 1 for decline.
     */
    public static boolean confirmAccept;
    public static int confirmChoice;
    public static boolean alreadyAccepted;
    public static boolean alreadyDone;
    public static boolean showQuestDesc;
    public static boolean showQuestSubmit;
    public static boolean showReward;
    public static int[] messageRect;
    public static int[] detailRect;
    public static int[] questListRect;
    /**
     * Vertical offset of the scrolling quest detail text. It drops 2 each frame and restarts at
     * the panel height.
     */
    public static int detailScroll;
    public static String acceptPrompt;
    private static Font smallFont;
    /**
     * Whether checkStartAllowed applies the isEmulator test. readSwitch sets it from a resource.
     */
    public static boolean checkEmulator;
    /**
     * When set, paint shows popupText instead of the current state until any key is pressed.
     */
    public static boolean showPopup;
    public static String popupText;

    static {
        // Link arrays sized to the 80-slot actor pool.
        nextActor = new int[80];
        prevActor = new int[80];
        sortNext = new int[80];
        MapRenderer.createBuffer();
        pendingClass = -1;
        reservedMode = 2;
        defaultColor = 16777215;
        mapOverlay = true;
        mapNames = new String[]{"\u65e0\u540d\u5893\u5916", "\u8d75\u9675\u5730\u5bab", "\u5730\u5bab\u5165\u53e3",
                "\u8003\u53e4\u8425\u5730", "\u91ce\u5916\u6811\u6797", "\u8d75\u9675\u5e9f\u589f",
                "\u5730\u5bab\u5165\u53e3", "\u5730\u5bab\u752c\u9053", "\u5730\u5bab\u524d\u5385",
                "\u5730\u5bab\u8d70\u5eca", "\u5730\u5bab\u4e2d\u8def", "\u5730\u5bab\u6b63\u6bbf",
                "\u5730\u5bab\u5e95\u5c42", "\u6bbf\u540e\u752c\u9053", "\u69b4\u77f3\u6d1e\u7a9f",
                "\u6d1e\u7a9f\u6df1\u5904", "\u6676\u77f3\u6eb6\u6d1e", "\u6eb6\u6d1e\u6700\u6df1\u5904",
                "\u5893 \u5916"};
        needsRefresh = true;
        storedActors = new Hashtable();
        smallNumImage = null;
        goldNumImage = null;
        goldImage = null;
        reservedValue = 0;
        hudRect = new int[]{29, 213, 176, 76};
        shopMenuOffset = 0;
        paused = false;
        touchZones = new short[][]{{0, 295, 40, HEIGHT, 0}, {200, 295, WIDTH, HEIGHT, 0}, {35, 266, 67, 292, 0}, {80, 252, 158, 263, 0},
                {172, 267, 233, 292, 0}, {100, 106, 139, 123, 0}, {98, 130, 142, 143, 1}, {85, 296, 120, 311, 0},
                {123, 297, 150, 314, 1}, {11, 94, 42, 210, 0}, {196, 94, 230, 210, 0}, {84, 270, 157, 286, 0},
                {10, 195, 40, 212, 0}, {197, 195, 230, 210, 0}};
        helpAboutPath = "/bin/help_about.bin";
        messageRect = new int[]{0, 45, 125, 150, 70};
        detailRect = new int[]{0, 10, 230, 220, 80};
        // List panel sized for 12 characters and three lines. With a character width of 12 this
        // gives x = (240 - 144) / 2 = 48 and width 144; the height is three lines plus 8, at least
        // 64, centred on y 160.
        questListRect = new int[]{0, (WIDTH - 12 * Theme.charWidth) / 2, 160 - Math.max(Theme.lineHeight * 3 + 8, 64) / 2,
                WIDTH - (WIDTH - 12 * Theme.charWidth), Math.max(Theme.lineHeight * 3 + 8, 64)};
        acceptPrompt = "\u63a5\u53d7\u6b64\u4efb\u52a1\u5417\uff1f";
        checkEmulator = true;
        showPopup = false;
        popupText = null;
    }

    /**
     * Sets up the game tables, texts and scripts, then enters state 0 so the logo images load, and
     * starts the frame thread. Help and about texts are read after the thread starts, and sound
     * starts disabled until the sound prompt in state 22 decides.
     */
    public GameCanvas() {
        gameData.initTables();
        setState(0);
        Battle.init();
        gameData.initTexts();
        gameData.initScripts();
        new Startup();
        Tables.load();
        Sound.enabled = false;
        Sound.load("/bin/s.bin", 4);
        instance = this;
        new Thread(this).start();
        readHelpAbout();
        new SmsGameMenu();
    }

    /**
     * Switches state in two passes: first the release routine of the state being left, then the
     * init routine of the new one. Switching to the same state runs both. stateTimer restarts at 0
     * on every call.
     */
    public static void setState(int newState) {
        prevState = state;
        stateTimer = 0;
        // Release whatever the previous state held
        switch (prevState) {
            case -20:
                hideMenu();
                break;
            case 0:
                releaseLogoImages();
                break;
            case 2:
                releaseMainMenuImages();
                break;
            case 3:
                releaseLoading();
                break;
            case 4:
                releaseScene();
                break;
            case 7:
                hideMenu();
                break;
            case 8:
                exitQuitConfirm();
                break;
            case 9:
                resetHelpPage();
                break;
            case 10:
                resetAboutPage();
                break;
            case 14:
                releaseQuestList();
                break;
            case 15:
                releaseDialog();
                break;
            case 16:
                exitScript();
                break;
            case 17:
                exitCamera();
                break;
            case 18:
                releaseChoiceDialog();
                break;
            case 24:
                // There is no break after case 24, so leaving state 24 also runs the release for
                // state 20.
                releaseAuxBox();
            case 20:
                releaseHudImages();
                break;
            default:
                break;
        }
        state = newState;
        switch (newState) {
            case -20:
                initPauseMenu();
                break;
            case 0:
                loadLogoImages();
                break;
            case 2:
                loadMainMenuImages();
                break;
            case 3:
                initLoading();
                break;
            case 4:
                loadSceneImages();
                break;
            case 7:
                initPauseMenu();
                break;
            case 8:
                enterQuitConfirm();
                break;
            case 9:
                loadHelpText();
                break;
            case 10:
                loadAboutText();
                break;
            case 14:
                initQuestList();
                break;
            case 15:
                initDialog();
                break;
            case 16:
                enterScript();
                break;
            case 17:
                initCamera();
                break;
            case 18:
                initChoiceDialog();
                break;
            case 20:
                enterGameMenu();
                break;
            case 24:
                // Entering 24 falls through into the sound-menu init, which sets menuIndex from
                // Sound.enabled.
                initAuxBox();
            case 21:
                initSoundMenu();
                break;
            default:
                break;
        }
        // MapRenderer.active is set on every transition, whichever states are involved.
        MapRenderer.active = true;
    }

    /**
     * Loaded on the first pause and kept for later pauses.
     */
    private static void loadPauseImage() {
        if (pauseImage == null) {
            pauseImage = ImageUtil.loadImage("pause");
        }
    }

    private static void loadLogoImages() {
        logo1 = ImageUtil.loadImage("logo_1");
        logo2 = ImageUtil.loadImage("logo_2");
        logo3 = ImageUtil.loadImage("logo_3");
        bgImage = logo1;
    }

    private static void releaseLogoImages() {
        logo1 = null;
        logo2 = null;
        logo3 = null;
        bgImage = null;
    }

    /**
     * At the 50 ms frame period each logo shows for 20 frames, about a second. A missing image
     * fails its condition, so the next logo is shown for that frame instead. After frame 60 the
     * sound prompt (state 22) follows.
     */
    private static void updateLogo() {
        stateTimer++;
        if (stateTimer < 20 && logo1 != null) {
            bgImage = logo1;
        } else if (stateTimer < 40 && logo2 != null) {
            bgImage = logo2;
        } else if (stateTimer < 60 && logo3 != null) {
            bgImage = logo3;
        } else {
            setState(22);
        }
    }

    /**
     * Anchor 3 (HCENTER | VCENTER) centres the image on the screen.
     */
    private static void paintLogo(Graphics graphics) {
        clearScreen(graphics, 16777215);
        if (bgImage != null) {
            graphics.drawImage(bgImage, 120, 160, 3);
        }
    }

    /**
     * Resets the timer flags and loads the cover, fire strip and arrow images. arrowFlipped is a
     * mirrored copy of the arrow so the two arrows point opposite ways.
     */
    private static void loadMainMenuImages() {
        frameCounter = 0;
        timeHeld = false;
        showTime = false;
        bgImage = ImageUtil.loadImage("fengmian");
        fireImage = ImageUtil.loadImage("huo");
        arrowImage = ImageUtil.loadImage("jtou");
        arrowFlipped = Image.createImage(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR);
        menuIndex = 0;
    }

    private static void releaseMainMenuImages() {
        frameCounter = 0;
        bgImage = null;
        fireImage = null;
        arrowFlipped = null;
        arrowImage = null;
        titlePanel = null;
    }

    public static void updateSmsMenu() {
        SmsGameMenu.handleKey(lastKey);
    }

    /**
     * Lists the labels at the even entries of SmsGameMenu.helpList with downloadCursor highlighted
     * in green. Below them, the first listInfo text scrolls inside a clipped box.
     */
    private static void paintDownloadPage(Graphics graphics) {
        int left = 20;
        int top = 20;
        short[] box = {(short) left, (short) top, 200, 280};
        Ui.fillPanel(graphics, box, -802610135, 11265340);
        graphics.drawString("\u4e0b\u8f7d", left, top + 280, 36);
        graphics.drawString("\u8fd4\u56de", left + 200, top + 280, 40);
        // helpList holds label and target pairs, so half its length is the number of rows.
        for (int i = 0; i < SmsGameMenu.helpList.length / 2; i++) {
            graphics.setColor(i == downloadCursor ? 65280 : 16777215);
            graphics.drawString(SmsGameMenu.helpList[i * 2], left + 20, top + 20 + i * Theme.lineHeight, 20);
        }
        box[0] = (short) (left + 10);
        box[1] = (short) (top + 140 + 30);
        box[2] = 180;
        box[3] = 90;
        graphics.setClip(box[0] - 2, box[1] - 2, box[2] + 4, box[3] + 4);
        Ui.fillBox(graphics, box, 0);
        // The text is drawn shifted up by frameCounter, and the call returns its total height.
        int textHeight = SmsGameMenu.drawWrappedText(graphics, SmsGameMenu.listInfo[0], -frameCounter, box, 17, 16777215, -1);
        // Scroll the description when it does not fit the box
        if (textHeight > box[3]) {
            frameCounter++;
            // Example: box height 90 and text height 150. The offset climbs to 151, then restarts
            // at -90 so the text re-enters from the bottom of the box.
            if (frameCounter > textHeight) {
                frameCounter = -box[3];
            }
        }
        // Restores the full-screen clip for later drawing.
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Advances the animation counter, moves the cursor, then handles confirm for the entry now
     * highlighted.
     */
    private static void updateMainMenu() {
        frameCounter++;
        moveMenuCursor(mainMenuItems.length);
        applyMenuSelection(menuIndex);
    }

    /**
     * Returns the next cursor position for a menu with nullable entries, used by the shop menu.
     * Action 10 moves forward and 5 backward, wrapping at both ends. A null entry found after one
     * step is stepped over once more.
     */
    public static int nextMenuIndex(String[] items, int index) {
        if (Input.isPressed(10)) {
            index++;
            index %= items.length;
            if (items[index] == null) {
                index++;
                index %= items.length;
            }
        } else if (Input.isPressed(5)) {
            index--;
            // Adding the length before the modulo makes index 0 wrap to the last entry instead of
            // going negative.
            index = (index + items.length) % items.length;
            if (items[index] == null) {
                index--;
                index %= items.length;
            }
        }
        return index;
    }

    /**
     * Paints the cover, two animated fires, the highlighted title with arrows on either side, the
     * menu effects and the no-save message.
     */
    private static void paintMainMenu(Graphics graphics) {
        clearScreen(graphics, 0);
        // The fire strip holds seven frames side by side. frameCounter picks the frame and wraps
        // after 6.
        int frameWidth = fireImage.getWidth() / 7;
        int height = fireImage.getHeight();
        graphics.drawImage(bgImage, 120, 160, 3);
        if (frameCounter > 6) {
            frameCounter = 0;
        }
        // The same fire frame is drawn at x 33 and x 205. Anchor 33 (BOTTOM | HCENTER) sits both
        // on y 308.
        graphics.drawRegion(fireImage, frameWidth * frameCounter, 0, frameWidth, height, 0, 33, 308, 33);
        graphics.drawRegion(fireImage, frameWidth * frameCounter, 0, frameWidth, height, 0, 205, 308, 33);
        drawTitle(graphics);
        // The arrows move outward as frameCounter rises, so they pulse in time with the fire.
        graphics.drawImage(arrowImage, 160 + frameCounter, textY - 5, 36);
        graphics.drawImage(arrowFlipped, 80 - frameCounter, textY - 5, 40);
        Menus.paintEffects(graphics);
        if (showMessage) {
            ImageUtil.drawPopup(graphics, noSaveText, null, null, 240895, 0);
        }
        // applyMenuSelection sets showConfirmSave, and this check moves to the new-game
        // confirmation screen (state 100).
        if (showConfirmSave) {
            setState(100);
        }
    }

    /**
     * Moves menuIndex one step through count entries, wrapping at both ends, and returns true only
     * for an upward move. On the main menu the index is first shifted so the final step skips the
     * null entries 2 and 7. For example, going up from 3 with entry 2 hidden lands on 1, up from 0
     * with entry 7 hidden lands on 6, down from 1 lands on 3, and down from 6 wraps to 0.
     */
    public static boolean moveMenuCursor(int count) {
        if (Input.isPressed(5)) {
            if (state == 2) {
                // Skip the hidden main menu entries
                if (menuIndex == 3 && mainMenuItems[2] == null) {
                    menuIndex--;
                } else if (menuIndex == 0 && mainMenuItems[7] == null) {
                    menuIndex = mainMenuItems.length - 1;
                }
            }
            menuIndex = menuIndex == 0 ? count - 1 : menuIndex - 1;
            return true;
        }
        if (Input.isPressed(10)) {
            if (state == 2) {
                if (menuIndex == 1 && mainMenuItems[2] == null) {
                    menuIndex++;
                } else if (menuIndex == 6 && mainMenuItems[7] == null) {
                    menuIndex = count - 1;
                }
            }
            menuIndex = menuIndex == count - 1 ? 0 : menuIndex + 1;
        }
        return false;
    }

    /**
     * While the no-save message is shown, any key only dismisses it. Otherwise the confirm mask
     * 20480 acts on the highlighted entry.
     */
    public static void applyMenuSelection(int index) {
        if (showMessage) {
            if (Input.anyPressed()) {
                showMessage = false;
            }
            return;
        }
        if (Input.isPressed(20480)) {
            switch (index) {
                case 0:
                    // readSwitch refreshes checkEmulator just before checkStartAllowed uses it.
                    readSwitch();
                    if (checkStartAllowed()) {
                        // An existing save is not overwritten straight away: the flag leads
                        // paintMainMenu into the confirmation state 100.
                        if (RecordData.hasSave()) {
                            showConfirmSave = true;
                        } else {
                            // Without a save, a new game starts at once on map 0 with level data
                            // cleared.
                            resetLevelData();
                            loadMode = 0;
                            changeMap(0);
                        }
                    }
                    return;
                case 1:
                    readSwitch();
                    if (!checkStartAllowed()) {
                        break;
                    }
                    // Continue reads both record stores. If the first cannot be loaded, the
                    // no-save screen (9999) is shown instead.
                    if (RecordData.load("CL_GAME_TL", 1)) {
                        RecordData.load("CL_GAME_RL", 1);
                        loadMode = 1;
                        // changeMap receives the current mapId, so the map loaded is whatever
                        // mapId holds after the record loads.
                        changeMap(mapId);
                        break;
                    }
                    setState(9999);
                    break;
                case 2:
                    // Entry 2 opens the first recommendation URL and then closes the application.
                    SmsGameMenu.openUrl(SmsGameMenu.recommendUrl1);
                    exitApp();
                    break;
                case 3:
                    setState(21);
                    break;
                case 4:
                    setState(9);
                    break;
                case 5:
                    setState(10);
                    break;
                case 6:
                    setState(8);
                    break;
                case 7:
                    // Entry 7 resets the scroll counter and the remembered keys before entering
                    // the SMS menu state 11.
                    frameCounter = 0;
                    showDownloadPage = true;
                    lastKeyCode = lastKey = 0;
                    setState(11);
                    break;
                default:
                    break;
            }
        }
    }

    private static void enterQuitConfirm() {}

    /**
     * Clears the remembered key codes that the SMS menu handlers read through lastKey.
     */
    private static void exitQuitConfirm() {
        lastKeyCode = lastKey = 0;
    }

    /**
     * Confirm goes to the SMS menu when a recommendation exists and otherwise exits. Action 8192
     * goes back to the state that opened this prompt.
     */
    private static void updateQuitConfirm() {
        if (Input.isPressed(20480)) {
            if (SmsGameMenu.hasRecommend) {
                setState(11);
            } else {
                exitApp();
            }
        } else if (Input.isPressed(8192)) {
            setState(prevState);
        }
    }

    /**
     * Shows the download page instead of the question when showDownloadPage is set. Otherwise it
     * draws the centred question, the framing bands and two soft-key labels (anchors 36 and 40 are
     * BOTTOM | LEFT and BOTTOM | RIGHT).
     */
    private static void paintQuitConfirm(Graphics graphics) {
        clearScreen(graphics, 0);
        if (showDownloadPage) {
            paintDownloadPage(graphics);
            return;
        }
        ImageUtil.drawOutlined(graphics, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", 120, 160, 33, 240895, -1);
        drawFrame(graphics, 20);
        graphics.drawString("\u786e\u5b9a", 0, HEIGHT, 36);
        graphics.drawString("\u8fd4\u56de", WIDTH, HEIGHT, 40);
    }

    /**
     * Draws optional outlined labels in the two bottom corners, one line height above the bottom
     * edge; null skips a side. The clip is reset first so the labels appear even after clipped
     * drawing.
     */
    public static void drawSoftKeys(Graphics graphics, String left, String right, int color, int outline) {
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        if (left != null) {
            ImageUtil.drawOutlined(graphics, left, 5, HEIGHT - Theme.lineHeight, 20, color, outline);
        }
        if (right != null) {
            ImageUtil.drawOutlined(graphics, right, 235, HEIGHT - Theme.lineHeight, 24, color, outline);
        }
    }

    /**
     * Fills a full-width band and then restores the full-screen clip.
     */
    public static void fillBand(Graphics graphics, int color, int y, int height) {
        graphics.setClip(0, y, WIDTH, height);
        graphics.setColor(color);
        graphics.fillRect(0, y, WIDTH, height);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Paints black bands of the given height across the top and bottom of the screen. Three
     * one-pixel lines in three colours edge the inner side of each band.
     */
    public static void drawFrame(Graphics graphics, int height) {
        fillBand(graphics, 0, 0, height);
        graphics.setColor(11387335);
        graphics.drawLine(0, height + 2, WIDTH, height + 2);
        graphics.setColor(12897486);
        graphics.drawLine(0, height + 1, WIDTH, height + 1);
        graphics.setColor(14279397);
        graphics.drawLine(0, height, WIDTH, height);
        fillBand(graphics, 0, HEIGHT - height, height);
        graphics.setColor(11387335);
        graphics.drawLine(0, HEIGHT - height, WIDTH, HEIGHT - height);
        graphics.setColor(12897486);
        graphics.drawLine(0, HEIGHT - height - 1, WIDTH, HEIGHT - height - 1);
        graphics.setColor(14279397);
        graphics.drawLine(0, HEIGHT - height - 2, WIDTH, HEIGHT - height - 2);
    }

    /**
     * Runs stepLoad on its own thread until loadStep reaches 100, while paint keeps advancing
     * loadProgress and drawing the bar. An exception is printed and ends the thread.
     */
    private static void startLoadingThread() {
        new Thread() {
            public void run() {
                try {
                    while (loadStep < 100) {
                        stepLoad();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Prepares a straight pan from the current view centre to (targetX, targetY), all in 8.8 fixed
     * point. The view origin plus (120, 160) is shifted left 8 bits; the direction angle gives
     * per-frame steps of length panSpeed; moveSteps is the pixel distance divided by whole pixels
     * per frame. Example: a target 200 pixels away at the default 1280 (5 pixels per frame) gives
     * 40 steps.
     */
    private static void initCamera() {
        moveX = LevelLayout.x + 120 << 8;
        moveY = LevelLayout.y + 160 << 8;
        int angle = ImageUtil.angle(targetX - moveX, targetY - moveY);
        stepX = ImageUtil.cosMul(panSpeed, angle);
        stepY = ImageUtil.sinMul(panSpeed, angle);
        // A speed of zero or less is replaced before it is used as the divisor below.
        if (panSpeed <= 0) {
            panSpeed = 1280;
        }
        moveSteps = ImageUtil.distance(Math.abs(moveX - targetX) >> 8, Math.abs(moveY - targetY) >> 8) / (panSpeed >> 8);
    }

    private static void exitCamera() {}

    /**
     * Each frame moves the centre one step and recentres the layout on it, then runs a world
     * frame. When the steps run out, control passes to the script state 16.
     */
    private void updateCamera() {
        if (moveSteps == 0) {
            setState(16);
            return;
        }
        moveSteps--;
        moveX += stepX;
        moveY += stepY;
        LevelLayout.moveTo(moveX >> 8, moveY >> 8);
        updateWorldFrame();
    }

    private void paintCamera(Graphics graphics) {
        paintWorld(graphics);
    }

    /**
     * Rebuilds the actor pool and both lists, marks every definition inactive and precomputes its
     * cell mask. It then spawns the player first, from slot 0 at the head of the free list, and
     * centres the camera on it. The closing updateActorLoop activates the actors already in view.
     */
    public static void initScene() {
        initActorPool();
        initActorLinks();
        for (int i = 0; i < GameData.actorCount; i++) {
            actorSlots[i] = -1;
            readActorRect(i, Actor.tempRect);
            actorMasks[i] = formatMask(Actor.tempRect);
        }
        Actor.sequence = 0;
        LevelLayout.locked = false;
        Menus.reset();
        // noClass is true, so the player definition is spawned even if its flag bit 2 would
        // otherwise make initActor skip it.
        spawnActor(playerActorId, true);
        player.onActivate();
        Battle.running = false;
        player.focusCamera();
        LevelLayout.update(false);
        Battle.actionCount = 0;
        Battle.moveCount = 0;
        needsRefresh = true;
        Menus.offsetX = 0;
        Menus.offsetY = 0;
        Input.clear();
        map.updateVisibleTiles(LevelLayout.x, LevelLayout.y, needsRefresh);
        System.gc();
        // The HUD reads the player from its own field, so it is pointed at the instance used in
        // this scene.
        Hud.player = player;
        updateActorLoop();
    }

    /**
     * Called by updateLoading once both counters reach 100. With the overlay on, zoom is forced to
     * 2, the layout is rebuilt, and the zoom is toggled if it is still 2. loadMode picks the
     * build. Mode 0 starts fresh stats. Mode 1 copies the saved player and position and reapplies
     * stored actor data. Mode 2 restores the player, places it at the pending position and facing,
     * and goes to the script state instead of play when pendingSkip is set.
     */
    public static void startGameMode() {
        if (mapOverlay) {
            MapRenderer.zoom = 2;
            map.updateLayout();
            if (MapRenderer.zoom == 2) {
                map.toggleZoom();
            }
        }
        resetCounters();
        switch (loadMode) {
            case 0:
                // For a new game the play state is entered before the scene is built. The other
                // modes build first and set the state afterwards.
                setState(4);
                initScene();
                player.resetStats();
                break;
            case 1:
                initScene();
                player.copyFrom(RecordData.savedPlayer);
                player.posX = RecordData.savedPlayer.posX;
                player.posY = RecordData.savedPlayer.posY;
                player.focusCamera();
                LevelLayout.update(false);
                restoreActorData(mapId);
                setState(4);
                break;
            case 2:
                initScene();
                player.restore(player.attrs[37], false);
                player.setPosition(pendingX, pendingY);
                player.setDirection(player.toDirection(pendingDirection));
                player.setAnimation(0, -1, true);
                updateActorLoop();
                restoreActorData(mapId);
                player.focusCamera();
                LevelLayout.update(false);
                if (pendingSkip) {
                    setState(16);
                    break;
                }
                setState(4);
                break;
            default:
                break;
        }
        // Script variables of type 2 are cleared on every map entry, whatever the mode.
        for (int i = 0; i < Battle.variables.length; i++) {
            if (Battle.variableTypes[i] == 2) {
                Battle.variables[i] = 0;
            }
        }
        Input.clear();
        LevelLayout.update(false);
    }

    private static void initLoading() {
        // With eight tips, picks 8 to 13 fall past the list. pick minus 8 maps each pair of them
        // onto tip 1, 4 or 7.
        int pick = ImageUtil.random(0, loadingTips.length - 1 + 6);
        // Picks past the list favour a few of the tips
        if (pick > loadingTips.length - 1) {
            switch (pick - loadingTips.length) {
                case 0:
                case 1:
                    tipIndex = 1;
                    break;
                case 2:
                case 3:
                    tipIndex = 4;
                    break;
                case 4:
                case 5:
                    tipIndex = 7;
                    break;
                default:
                    break;
            }
        } else {
            tipIndex = pick;
        }
        helpLines = null;
        // The chosen tip is wrapped to 180 pixels in the normal font.
        helpLines = SmsGameMenu.wrapText(loadingTips[tipIndex], Theme.fontNormal, 180);
        Sound.stop();
        // HUD images are loaded here, before play begins, and then kept.
        loadHudImages();
        loadStep = 0;
        loadProgress = 0;
        if (loadingImage == null) {
            loadingImage = ImageUtil.loadImage("loading");
        }
        // The bar is inset 12 pixels on each side of the loading image, which is drawn
        // bottom-centred. Example: an image 200 wide gives barW 176 and barX = 20 + 12 = 32.
        barW = loadingImage.getWidth() - 24;
        barH = 7;
        barX = (WIDTH - loadingImage.getWidth()) / 2 + 12;
        barY = 297;
        // Both counters are zeroed before the thread starts, so the thread begins at step 0.
        startLoadingThread();
    }

    private static void releaseLoading() {
        helpLines = null;
        loadingImage = null;
        Menus.clear();
    }

    /**
     * loadProgress grows by one per frame up to 100, so the loading screen lasts at least 100
     * frames, about five seconds, even if the thread finishes sooner. Progress is reset before
     * startGameMode so a later load starts from zero.
     */
    private static void updateLoading() {
        loadProgress++;
        loadProgress = Math.min(100, loadProgress);
        if (loadProgress >= 100 && loadStep >= 100) {
            loadProgress = 0;
            startGameMode();
        }
    }

    /**
     * Draws the tip heading at y 97 plus one line height, the wrapped tip below it, the loading
     * image at the bottom and the red fill.
     */
    private static void drawLoading(Graphics graphics) {
        int margin = 65;
        clearScreen(graphics, 0);
        int titleY = margin * 3 / 2 + Theme.lineHeight;
        graphics.setColor(8105471);
        graphics.drawString("\u6e38\u620f\u63d0\u793a", 120, titleY, 33);
        ImageUtil.drawLines(helpLines, 120, titleY + Theme.lineHeight + 10, 16438810, -1, 33);
        // Example: progress 50 with barW 176 fills 88 pixels.
        int filled = loadProgress * barW / 100;
        graphics.drawImage(loadingImage, 120, HEIGHT, 33);
        graphics.setColor(16711680);
        graphics.fillRect(barX, barY, filled, barH);
    }

    private static void paintLoading(Graphics graphics) {
        drawLoading(graphics);
    }

    /**
     * Only the first help text is used, wrapped to 220 pixels in the normal font.
     */
    public static void loadHelpText() {
        helpLines = null;
        helpLines = SmsGameMenu.wrapText(helpTexts[0], Theme.fontNormal, 220);
    }

    public static void resetHelpPage() {
        helpLines = null;
        helpPage = 0;
    }

    /**
     * Action 8192 goes back. Confirm opens the second recommendation URL and exits, but only while
     * main menu entry 7 is present. Actions 8 and 4 turn pages within helpPageCount.
     */
    public static void updateHelp() {
        if (Input.isPressed(8192)) {
            setState(prevState);
        }
        if (Input.isPressed(20480) && mainMenuItems[7] != null) {
            SmsGameMenu.openUrl(SmsGameMenu.recommendUrl2);
            exitApp();
        }
        if (Input.isPressed(8)) {
            if (helpPage < helpPageCount - 1) {
                helpPage++;
            }
        } else if (Input.isPressed(4) && helpPage > 0) {
            helpPage--;
        }
    }

    public static void paintHelp(Graphics graphics) {
        clearScreen(graphics, 0);
        paintHelpList(graphics);
        drawSoftKeys(graphics, helpTitle, Theme.softKeys[1], 16764672, 0);
    }

    private static void paintHelpList(Graphics graphics) {
        helpPageCount = (helpLines.length - 1) / 10 + 1;
        if (helpPage >= helpPageCount || helpPage < 0) {
            helpPage = (helpPage + helpPageCount) % helpPageCount;
        }
        int first = helpPage * 10;
        for (int i = 0; i < 10 && first + i < helpLines.length; i++) {
            ImageUtil.drawOutlined(graphics, helpLines[first + i], 120, 60 + (Theme.lineHeight + 3) * i, 33, 16764672, -1);
        }
        if (helpPage != 0) {
            ImageUtil.drawOutlined(graphics, "<<", 105, 295, 17, 16764672, -1);
        }
        if (helpPage != helpPageCount - 1) {
            ImageUtil.drawOutlined(graphics, ">>", 135, 295, 17, 16764672, -1);
        }
    }

    /**
     * Fills helpLines with the first about text so the help pager can show it.
     */
    public static void loadAboutText() {
        helpLines = null;
        helpLines = SmsGameMenu.wrapText(aboutTexts[0], Theme.fontNormal, 220);
    }

    public static void resetAboutPage() {
        helpLines = null;
        helpPage = 0;
    }

    /**
     * Same paging as updateHelp, without the link on confirm.
     */
    public static void updateAbout() {
        if (Input.isPressed(8192)) {
            setState(prevState);
        }
        if (Input.isPressed(8)) {
            if (helpPage < helpPageCount - 1) {
                helpPage++;
            }
        } else if (Input.isPressed(4) && helpPage > 0) {
            helpPage--;
        }
    }

    public static void paintAbout(Graphics graphics) {
        clearScreen(graphics, 0);
        paintHelpList(graphics);
        drawSoftKeys(graphics, "", Theme.softKeys[1], 16764672, 0);
    }

    /**
     * Stops sound and opens a panel centred on the four entries. Example with a line height of 16:
     * each row takes 21 pixels, menuTop = (320 - 84 - 20) / 2 = 108, and the panel is 94 pixels
     * tall.
     */
    public static void initPauseMenu() {
        menuIndex = 0;
        Sound.stop();
        menuX = 60;
        menuTop = (HEIGHT - pauseMenuItems.length * (Theme.lineHeight + 5) - 20) / 2;
        Menus.mainPanel = Menus.open(menuX, menuTop, 120, pauseMenuItems.length * (Theme.lineHeight + 5) + 10, 1, -1879048192, 3);
    }

    public static void hideMenu() {
        Menus.close(Menus.mainPanel);
    }

    /**
     * Resume returns to prevState only when that was play (4) or the script state (16); otherwise
     * it goes to play. Help, sound and the return-to-menu prompt (99) all return to this menu,
     * because setState records it as their prevState.
     */
    public static void updatePauseMenu() {
        moveMenuCursor(pauseMenuItems.length);
        if (Input.isPressed(20480)) {
            switch (menuIndex) {
                case 0:
                    if (prevState != 4 && prevState != 16) {
                        setState(4);
                        break;
                    }
                    setState(prevState);
                    break;
                case 1:
                    setState(9);
                    break;
                case 2:
                    setState(21);
                    break;
                case 3:
                    setState(99);
                    break;
                default:
                    break;
            }
        } else if (Input.isPressed(8192)) {
            setState(4);
        }
    }

    /**
     * The world is painted behind the menu. The entries are drawn only once Menus.ready is set, so
     * nothing shows while the panel is still opening.
     */
    public static void paintPauseMenu(Graphics graphics) {
        paintWorld(graphics);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        if (!Menus.ready) {
            return;
        }
        for (int i = 0; i < pauseMenuItems.length; i++) {
            int color;
            if (menuIndex == i) {
                color = 16711692;
            } else {
                color = 16764672;
            }
            ImageUtil.drawOutlined(graphics, pauseMenuItems[i], 115, menuTop + 6 + (Theme.lineHeight + 5) * i, 17, color, 9262607);
        }
        graphics.setColor(16764672);
        graphics.drawString("\u786e\u5b9a", 0, HEIGHT, 36);
        graphics.drawString("\u8fd4\u56de", WIDTH, HEIGHT, 40);
    }

    /**
     * Confirm on the death screen goes back to the main menu.
     */
    private static void updateDeath() {
        if (Input.isPressed(20480)) {
            setState(2);
        }
    }

    private static void paintDeathScreen(Graphics graphics) {
        clearScreen(graphics, 0);
        ImageUtil.drawOutlined(graphics, "\u4f60\u5df2\u7ecf\u6b7b\u4ea1\u3002", 120, 160, 33, 16764672, 9262607);
        graphics.drawString("\u786e\u5b9a", 0, HEIGHT, 36);
    }

    /**
     * Highlights the entry that matches the current setting: 0 when sound is on, 1 when it is off.
     */
    private static void initSoundMenu() {
        if (Sound.enabled) {
            menuIndex = 0;
        } else {
            menuIndex = 1;
        }
    }

    /**
     * Entry 0 turns sound on and plays track 0; any other entry turns it off and stops playback.
     * Both confirm and back return to prevState.
     */
    private static void updateSoundMenu() {
        moveMenuCursor(Options.soundItems.length);
        if (Input.isPressed(20480)) {
            if (menuIndex == 0) {
                Sound.enabled = true;
                Sound.play(0);
            } else {
                Sound.enabled = false;
                Sound.stop();
            }
            setState(prevState);
        } else if (Input.isPressed(8192)) {
            setState(prevState);
        }
    }

    private static void paintSoundMenu(Graphics graphics) {
        clearScreen(graphics, 0);
        for (int i = 0; i < Options.soundItems.length; i++) {
            ImageUtil.drawOutlined(graphics, Options.soundItems[i], 120, 106 + (Theme.lineHeight + 5) * i, 17, 16764672, -1);
        }
        ImageUtil.drawOutlined(graphics, Options.soundItems[menuIndex], 120, 106 + (Theme.lineHeight + 5) * menuIndex, 17, 16777215, 10441728);
        drawSoftKeys(graphics, "\u786e\u5b9a", "\u53d6\u6d88", 16764672, -1);
    }

    /**
     * Reached after the logos. Both answers drop the prompt image, set the sound flag and go to
     * the main menu, with menuIndex set to 0 when there is no save.
     */
    private static void updateSoundPrompt() {
        if (Input.isPressed(20480)) {
            needSoundImage = null;
            Sound.enabled = true;
            Sound.play(0);
            setState(2);
            if (!RecordData.hasSave()) {
                menuIndex = 0;
            }
        } else if (Input.isPressed(8192)) {
            needSoundImage = null;
            Sound.enabled = false;
            setState(2);
            if (!RecordData.hasSave()) {
                menuIndex = 0;
            }
        }
    }

    /**
     * The prompt image is loaded lazily on first paint. The second null check keeps a failed load
     * from breaking the frame.
     */
    private static void paintSoundPrompt(Graphics graphics) {
        clearScreen(graphics, 0);
        if (needSoundImage == null) {
            needSoundImage = ImageUtil.loadImage("needSound");
        }
        if (needSoundImage != null) {
            graphics.drawImage(needSoundImage, 120, 110, 3);
        }
        graphics.setColor(16764672);
        graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 185, 17);
        graphics.drawString("\uff08\u5efa\u8bae\u5173\u95ed\u97f3\u4e50,\u53ef", 120, 205, 17);
        graphics.drawString("\u4ee5\u63d0\u9ad8\u6e38\u620f\u901f\u5ea6\uff09", 120, 225, 17);
        graphics.drawString("\u662f", 0, HEIGHT, 36);
        graphics.drawString("\u5426", WIDTH, HEIGHT, 40);
    }

    /**
     * Runs on each entry to play. The three bottom HUD images load together once, guarded by
     * hintImage alone.
     */
    private static void loadSceneImages() {
        Player.inputBlocked = false;
        Animation.rewind(GameData.sharedAnimations);
        if (hintImage == null) {
            hintImage = ImageUtil.loadImage("tishi");
            attrImage = ImageUtil.loadImage("shuxing");
            menuImage = ImageUtil.loadImage("caidan");
        }
    }

    private static void releaseScene() {}

    /**
     * inEvent is taken before the frame, so a skip applies only to an event that was already
     * running when the frame began. If the player died, the map is fully unloaded and the death
     * screen follows.
     */
    private static void updateWorld() {
        boolean inEvent = currentEvent >= 0;
        updateWorldFrame();
        if (Player.dead) {
            unloadMap(true);
            setState(23);
            Input.clear();
            return;
        }
        maybeSkipEvent(inEvent);
    }

    /**
     * After the world frame, the menu keys work only while attrs[0] is above 0. 4096 opens the
     * pause menu with a short flash, 8192 opens the in-game menu on page 0, and 16 opens the shop
     * menu (-20). Input is cleared so the same press does not act again in the new state.
     */
    private static void updateGame() {
        updateWorld();
        if (Input.isPressed(4096) && player.attrs[0] > 0) {
            flashing = true;
            setState(7);
            Input.clear();
        } else if (Input.isPressed(8192) && player.attrs[0] > 0) {
            setState(20);
            Hud.openPage(0);
            Hud.cursor = 0;
            Input.clear();
        } else if (Input.isPressed(16) && player.attrs[0] > 0) {
            setState(-20);
            Input.clear();
        }
        // Item ids 4096 to 4099 are tried in order, stopping at the first one useItem accepts. If
        // none is accepted, a bubble is shown over the player. The second key does the same with
        // ids 4100 to 4103.
        if (Input.isPressed(1024) && player.attrs[0] > 0 && !player.useItem(4096) && !player.useItem(4097)
                && !player.useItem(4098) && !player.useItem(4099)) {
            player.showBubble(0, "\u836f\u54c1\u4e0d\u8db3", (byte) 1);
        }
        if (Input.isPressed(2048) && player.attrs[0] > 0 && !player.useItem(4100) && !player.useItem(4101)
                && !player.useItem(4102) && !player.useItem(4103)) {
            player.showBubble(0, "\u9152\u559d\u5b8c\u4e86", (byte) 1);
        }
    }

    /**
     * Unless hideHud is set, three HUD images are drawn at bottom centre, bottom left and bottom
     * right.
     */
    private static void paintGame(Graphics graphics) {
        paintWorld(graphics);
        if (!hideHud) {
            graphics.drawImage(hintImage, 120, HEIGHT, 33);
            graphics.drawImage(menuImage, 0, HEIGHT, 36);
            graphics.drawImage(attrImage, WIDTH, HEIGHT, 40);
        }
    }

    /**
     * Builds hours, minutes and seconds, each number followed by its unit suffix, and leaves out
     * hours and minutes when they are zero. Example: 3725000 ms is 3725 s, which gives 1 hour with
     * 125 s left, then 2 minutes with 5 s left, then 5 seconds.
     */
    private static String formatTime(long millis) {
        String text = "";
        long seconds = millis / 1000L;
        if (seconds / 3600L > 0L) {
            text = text + seconds / 3600L + "\u5c0f\u65f6";
            seconds %= 3600L;
        }
        if (seconds / 60L > 0L) {
            text = text + seconds / 60L + "\u5206";
            seconds %= 60L;
        }
        return text + seconds + "\u79d2";
    }

    /**
     * Shared world painter for play and the overlaid states. It clears, advances Menus, and paints
     * the map, actors, HUD and map name, then the menu layers behind and in front of Overlay. The
     * timer treats frameCounter as milliseconds and subtracts 50 per frame, matching the frame
     * period; once it drops below 0 the death screen is shown.
     */
    public static final void paintWorld(Graphics graphics) {
        clearScreen(graphics, 0);
        Menus.update();
        paintActors(graphics);
        Menus.paintBack(graphics);
        Overlay.paint(graphics);
        Menus.paintFront(graphics);
        if (showTime) {
            graphics.setClip(0, 0, WIDTH, HEIGHT);
            graphics.setColor(16777215);
            graphics.drawString(formatTime(frameCounter), 235, 10, 24);
            if (!timeHeld) {
                frameCounter -= 50;
            }
            if (frameCounter < 0) {
                showTime = false;
                setState(23);
            }
        }
    }

    /**
     * State 19 runs actors and the event step directly. advanceMapEvent sends it back to prevState
     * when the event ends.
     */
    private void updateEventScene() {
        updateActorLoop();
        advanceMapEvent();
        map.updateVisibleTiles(LevelLayout.x, LevelLayout.y, needsRefresh);
        needsRefresh = false;
    }

    private void paintEventScene(Graphics graphics) {
        paintWorld(graphics);
    }

    /**
     * Loads the text, signs, options and actions for choiceIndex. It shows three option rows when
     * there are three or more options and two otherwise. It opens a text panel along the bottom
     * (top = 320 - 80 - 10 = 230) and an option panel centred on y 160.
     */
    private static void initChoiceDialog() {
        choiceText = GameData.choiceTexts[choiceIndex];
        choiceSigns = GameData.choiceSigns[choiceIndex];
        options = GameData.choiceOptions[choiceIndex];
        optionActions = GameData.choiceActions[choiceIndex];
        textStart = 0;
        textEnd = choiceText.length();
        if (options.length >= 3) {
            setDialogLimits((byte) 3, (byte) options.length);
        } else {
            setDialogLimits((byte) 2, (byte) options.length);
        }
        int width = 220;
        int height = 80;
        int left = 10;
        int top = HEIGHT - height - 10;
        Menus.mainPanel = Menus.open(left, top, width, height, 6, Menus.panelColor, 3);
        contentRect = new int[]{0, left, top, width, height};
        int listWidth = 140;
        int listHeight = Math.max(graphics.getFont().getHeight() * 3 + 8, 64);
        int listLeft = 50;
        int listTop = 160 - listHeight / 2;
        Menus.listPanel = Menus.open(listLeft, listTop, listWidth, listHeight, 6, Menus.panelColor, 3);
        listRect = new int[]{0, listLeft, listTop, listWidth, listHeight};
        Input.clear();
    }

    private static void releaseChoiceDialog() {
        Input.clear();
        Menus.remove(Menus.mainPanel);
        Menus.remove(Menus.listPanel);
    }

    /**
     * Sets the window size and item count and puts the selection and window back at the first
     * option.
     */
    private static void setDialogLimits(byte visible, byte count) {
        visibleLines = visible;
        itemCount = count;
        selIndex = 0;
        scrollTop = 0;
    }

    /**
     * Actors keep animating while the panels open, and no input is read until Menus.ready is set.
     */
    private static void updateChoiceDialog() {
        updateActors();
        if (!Menus.ready) {
            return;
        }
        // Up moves the selection, scrolling the window when it passes scrollTop. Stepping above 0
        // wraps to the last option with the window at the bottom; for example, five options with
        // three visible leave scrollTop at 2.
        if (Input.isPressed(1)) {
            selIndex--;
            if (selIndex < scrollTop) {
                scrollTop--;
            }
            if (selIndex == -1) {
                selIndex = options.length - 1;
                scrollTop = (byte) (itemCount - visibleLines);
            }
            Input.clear();
        } else if (Input.isPressed(2)) {
            selIndex++;
            if (selIndex >= visibleLines && selIndex <= itemCount && scrollTop + visibleLines < itemCount) {
                scrollTop++;
            }
            if (selIndex == options.length) {
                selIndex = 0;
                scrollTop = 0;
            }
            Input.clear();
        }
        // Action 8 pages the question text. On the final page it restarts at 0; otherwise the next
        // page starts where drawing stopped.
        if (Input.isPressed(8)) {
            if (textEnd == choiceText.length()) {
                textStart = 0;
                textEnd = choiceText.length();
            } else {
                prevTextStart = textStart;
                textStart = textEnd;
                textEnd = choiceText.length();
            }
            Input.clear();
        }
        // Confirm writes the chosen index into choiceResults for the script, which resumes in
        // state 16.
        if (Input.isPressed(16384) && selIndex != -1) {
            GameData.choiceResults[choiceIndex] = selIndex;
            setState(16);
            Input.clear();
        }
    }

    private static void paintChoiceDialog(Graphics graphics) {
        paintWorld(graphics);
        if (Menus.ready) {
            drawRichText(graphics, choiceText, choiceSigns, 4, contentRect, 65535);
            paintChoiceOptions(graphics, listRect, 16777215, 0);
        }
    }

    /**
     * Draws the rows inside the scroll window, one line height apart from the window top, with the
     * selected row in 65535 and the rest in color.
     */
    private static void paintChoiceOptions(Graphics graphics, int[] rect, int color, int outline) {
        int x = rect[1];
        int y = rect[2] + 3;
        int width = rect[3];
        int height = rect[4];
        int lineHeight = Theme.lineHeight;
        for (int line = scrollTop; line < visibleLines + scrollTop; line++) {
            if (selIndex == line) {
                ImageUtil.drawInBox(graphics, options[line], x, y + lineHeight * (line - scrollTop), width, Theme.lineHeight, 65535, outline);
            } else {
                ImageUtil.drawInBox(graphics, options[line], x, y + lineHeight * (line - scrollTop), width, Theme.lineHeight, color, outline);
            }
        }
    }

    /**
     * Draws text[textStart, textEnd) one character at a time inside rect. Before each character it
     * applies any sign at that index: kind 0 breaks the line, 2 switches colour and font to a text
     * style, 3 restores style 0, and kind 1 does nothing here. A line also breaks when the next
     * character would pass the right edge. At maxLines breaks, textEnd is cut to the current
     * index, which ends the loop and marks where the next page starts. Reaching the last character
     * sets textEnd to the full length, which callers read as finished.
     */
    private static void drawRichText(Graphics graphics, String text, short[] signs, int maxLines, int[] rect, int outline) {
        int x = rect[1];
        int y = rect[2] + 3;
        int lines = 0;
        graphics.setColor(textColor);
        graphics.setFont(Theme.fontNormal);
        for (int i = textStart; i < textEnd; i++) {
            boolean newLine = false;
            int signOffset = 0;
            int sign = 0;
            // Signs are triples of (text position, kind, argument)
            while (sign < signs.length / 3) {
                if (i != signs[signOffset + 0]) {
                    signOffset += 3;
                    sign++;
                    continue;
                }
                switch (signs[signOffset + 1]) {
                    case 0:
                        newLine = true;
                        break;
                    case 1:
                        break;
                    case 2:
                        {
                            short style = signs[signOffset + 2];
                            graphics.setColor(getDialogColor(style));
                            graphics.setFont(getDialogFont(style));
                            break;
                        }
                    case 3:
                        graphics.setColor(getDialogColor(0));
                        graphics.setFont(getDialogFont(0));
                        break;
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + signs[signOffset + 1]);
                        break;
                }
                // Only the first sign found at a given index is applied.
                break;
            }
            char c = text.charAt(i);
            if (newLine || x + graphics.getFont().charWidth(c) > rect[1] + rect[3]) {
                lines++;
                x = rect[1];
                y += Theme.lineHeight;
                if (lines >= maxLines) {
                    textEnd = i;
                    continue;
                }
            }
            savedColor = graphics.getColor();
            // A non-negative outline draws the character four times, offset one pixel in each
            // direction, before the main colour goes on top.
            if (outline >= 0) {
                graphics.setColor(outline);
                graphics.drawChar(c, x + 1, y, 20);
                graphics.drawChar(c, x - 1, y, 20);
                graphics.drawChar(c, x, y + 1, 20);
                graphics.drawChar(c, x, y - 1, 20);
            }
            graphics.setColor(savedColor);
            graphics.drawChar(c, x, y, 20);
            x += graphics.getFont().charWidth(c);
            if (i == text.length() - 1) {
                textEnd = text.length();
            }
        }
    }

    /**
     * Creates a portrait only when none exists and both the type and GameData.portraitIndex are
     * set. Side 1 places it at x 200, any other side at x 30, both at y 242.
     */
    public static void loadPortrait(int type) {
        if (type != -1 && GameData.portraitIndex >= 0) {
            short index = GameData.portraitIndex;
            int x = 30;
            int y = 242;
            if (portraitSide == 1) {
                x = 200;
            }
            if (portrait == null) {
                portrait = new Dialog(GameData.animations[index], x, y, type);
            }
        }
    }

    /**
     * Reads the text and signs for textIndex from Battle, finds the speaking actor, and opens the
     * panel. Types 0, 2 and 3 use a 220 by 64 box near the bottom (top = 320 - 64 - 14 = 242);
     * type 1 uses a 200 by 80 box centred at y 160. Drawing starts white, with the whole text in
     * range until drawing cuts it.
     */
    private static void initDialog() {
        dialogActor = Battle.getActor(dialogActorId);
        dialogText = Battle.texts[textIndex];
        dialogSigns = Battle.textSigns[textIndex];
        dialogSignCount = dialogSigns.length / 3;
        loadPortrait(portraitType);
        textStart = 0;
        textEnd = dialogText.length();
        textColor = 16777215;
        switch (dialogType) {
            case 0:
            case 2:
            case 3:
                {
                    int width = 220;
                    int height = 64;
                    int left = 10;
                    int top = HEIGHT - height - 10 - 4;
                    Menus.mainPanel = Menus.open(left, top, width, height, 6, Menus.panelColor, 3);
                    contentRect = new int[]{0, left, top, width, height};
                    break;
                }
            case 1:
                {
                    int width = 200;
                    int height = 80;
                    int left = 20;
                    int top = 160 - height / 2;
                    Menus.mainPanel = Menus.open(left, top, width, height, 6, Menus.panelColor, 3);
                    contentRect = new int[]{0, left, top, width, height};
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Drops the dialog data and releases the portrait so the next dialog loads a fresh one.
     */
    private static void releaseDialog() {
        if (dialogActor != null) {
            dialogActor = null;
        }
        dialogText = null;
        dialogSignCount = 0;
        dialogSigns = null;
        layoutCache = null;
        contentRect = null;
        itemCache = null;
        if (portrait != null) {
            portrait.release();
            portrait = null;
        }
    }

    /**
     * Only animates each active actor; no logic or movement runs. Used while a dialog or choice is
     * open.
     */
    public static void updateActors() {
        for (int i = firstActor; i >= 0; i = iterActor) {
            iterActor = nextActor[i];
            actors[i].animate();
        }
    }

    /**
     * Actors animate while the panel opens, and nothing advances until Menus.ready is set.
     */
    private static void updateDialog() {
        updateActors();
        if (!Menus.ready) {
            return;
        }
        switch (dialogType) {
            case 2:
                // Auto-advance after a short wait
                if (Input.isPressed(16384)) {
                    waitTicks = 0;
                    break;
                }
                // If confirm is not seen for 19 frames, about a second, the 16384 bit is set in
                // Input.keyState, the same bit the confirm check below tests.
                waitTicks++;
                if (waitTicks > 18) {
                    waitTicks = 0;
                    Input.keyState |= 0x4000;
                }
                break;
            default:
                break;
        }
        // Confirm on the last page closes the panel and resumes the script. Otherwise the next
        // page starts at textEnd, in the colour the previous page ended with.
        if (Input.isPressed(16384)) {
            if (textEnd == dialogText.length()) {
                Menus.close(Menus.mainPanel);
                setState(16);
            } else {
                textStart = textEnd;
                textEnd = dialogText.length();
                textColor = savedColor;
            }
            Input.clear();
        }
    }

    /**
     * For the bottom-box types, a portrait is painted when present, flipped when portraitSide is
     * not 0, and the text gets at most two lines with an outline. Type 1 draws centred-box text
     * with a white outline.
     */
    private static void paintDialog(Graphics graphics) {
        paintWorld(graphics);
        switch (dialogType) {
            case 0:
            case 2:
            case 3:
                if (portraitSide == 0) {
                    if (Menus.ready) {
                        if (portrait != null) {
                            drawPortrait(graphics, portrait);
                        }
                        drawDialogText(graphics, 2, -1, contentRect, 10441728);
                    }
                    break;
                }
                if (Menus.ready) {
                    if (portrait != null) {
                        portrait.setFlip(-1);
                        drawPortrait(graphics, portrait);
                    }
                    drawDialogText(graphics, 2, -1, contentRect, 10441728);
                }
                break;
            case 1:
                if (Menus.ready) {
                    drawDialogText(graphics, 2, -1, contentRect, 16777215);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Works like drawRichText but adds a 4-pixel inset, an optional red highlight row (none for
     * highlightLine 0 or less), and kind 1 signs, which make the speaking actor play action
     * argument minus 1. Example with maxLines 2: if the third line would start at index 30,
     * textEnd becomes 30 and the next page begins there.
     */
    public static void drawDialogText(Graphics graphics, int maxLines, int highlightLine, int[] rect, int outline) {
        int x = rect[1] + 4;
        int y = rect[2] + 4;
        int lines = 0;
        if (highlightLine > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(x, y + highlightLine * Theme.lineHeight, rect[3], Theme.lineHeight);
        }
        graphics.setColor(textColor);
        graphics.setFont(Theme.fontNormal);
        for (int i = textStart; i < textEnd; i++) {
            boolean newLine = false;
            int signOffset = 0;
            int sign = 0;
            while (sign < dialogSigns.length / 3) {
                if (i != dialogSigns[signOffset + 0]) {
                    signOffset += 3;
                    sign++;
                    continue;
                }
                switch (dialogSigns[signOffset + 1]) {
                    case 0:
                        newLine = true;
                        break;
                    case 1:
                        if (dialogActor != null) {
                            dialogActor.playDialogAction(dialogSigns[signOffset + 2] - 1);
                        }
                        break;
                    case 2:
                        {
                            short style = dialogSigns[signOffset + 2];
                            graphics.setColor(getDialogColor(style));
                            graphics.setFont(getDialogFont(style));
                            break;
                        }
                    case 3:
                        graphics.setColor(getDialogColor(0));
                        graphics.setFont(getDialogFont(0));
                        break;
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[signOffset + 1]);
                        break;
                }
                break;
            }
            char c = dialogText.charAt(i);
            if (newLine || x + graphics.getFont().charWidth(c) > rect[1] + rect[3]) {
                lines++;
                x = rect[1] + 4;
                y += Theme.lineHeight;
                if (lines >= maxLines) {
                    textEnd = i;
                    continue;
                }
            }
            savedColor = graphics.getColor();
            if (outline >= 0) {
                graphics.setColor(outline);
                graphics.drawChar(c, x + 1, y, 20);
                graphics.drawChar(c, x - 1, y, 20);
                graphics.drawChar(c, x, y + 1, 20);
                graphics.drawChar(c, x, y - 1, 20);
            }
            graphics.setColor(savedColor);
            graphics.drawChar(c, x, y, 20);
            x += graphics.getFont().charWidth(c);
            if (i == dialogText.length() - 1) {
                textEnd = dialogText.length();
            }
        }
        // The colour in effect at the end is kept so updateDialog can start the next page in it.
        savedColor = graphics.getColor();
    }

    /**
     * Column 1 of a text style picks the font; unknown values fall back to the normal font.
     */
    public static Font getDialogFont(int style) {
        switch (GameData.textStyles[style][1]) {
            case 0:
                return Theme.fontNormal;
            case 1:
                return Theme.fontBold;
            case 2:
                return Theme.fontLarge;
            default:
                return Theme.fontNormal;
        }
    }

    /**
     * Column 0 of a text style picks a colour from Theme.colors, with 0 meaning white.
     */
    public static int getDialogColor(int style) {
        short color = GameData.textStyles[style][0];
        switch (color) {
            case 0:
                return 16777215;
            default:
                return Theme.colors[color];
        }
    }

    /**
     * Index 0 is TOP | LEFT (20); other indices come from Theme.anchors.
     */
    public static int getTextAnchor(int index) {
        switch (index) {
            case 0:
                return 20;
            default:
                return Theme.anchors[index];
        }
    }

    /**
     * Advances and paints the card and returns true once it reports state 4. A null card gives
     * false.
     */
    public static boolean drawCardIfVisible(Graphics graphics, Dialog card) {
        if (card == null) {
            return false;
        }
        card.update();
        card.paint(graphics, null);
        if (card.hasState(4)) {
            return true;
        }
        return false;
    }

    /**
     * Shared animations are rewound on every call, even when card is null. The card is painted
     * before it is advanced, the reverse order of drawCardIfVisible.
     */
    public static void drawPortrait(Graphics graphics, Dialog card) {
        Animation.rewind(GameData.sharedAnimations);
        if (card == null) {
            return;
        }
        card.paint(graphics);
        card.update();
    }

    private static void enterScript() {}

    /**
     * Stops the script runner and clears input whenever the script state is left.
     */
    private static void exitScript() {
        Battle.running = false;
        Input.clear();
    }

    private static void updateScript() {
        Battle.update();
    }

    private static void paintScript(Graphics graphics) {
        paintWorld(graphics);
    }

    /**
     * Runs one update and paint step for each repaint from the frame thread. While paused, only
     * the pause overlay is shown until 8192 resumes. A pending popup takes over the frame until
     * any key dismisses it. Otherwise the state's update runs, and its painter is called only if
     * the state is unchanged, so a state entered during the update paints first on the next frame.
     */
    public void paint(Graphics g) {
        if (!running) {
            return;
        }
        if (paused) {
            loadPauseImage();
            resumeFromPause();
            // Painted only if this frame's key check did not resume.
            if (paused) {
                paintPauseOverlay(g);
            }
            return;
        }
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        Menus.frameTime = Menus.now();
        if (showPopup) {
            flashing = false;
            ImageUtil.drawPopup(g, popupText, null, null, 16777215, 0);
            if (Input.anyPressed()) {
                showPopup = false;
                popupText = null;
                Input.clear();
            }
            return;
        }
        g.setFont(Theme.fontNormal);
        switch (state) {
            case -20:
                updateShopMenu();
                if (state == -20) {
                    paintShopMenu(graphics);
                }
                break;
            case 0:
                updateLogo();
                if (state == 0) {
                    paintLogo(graphics);
                }
                break;
            case 2:
                updateMainMenu();
                if (state == 2) {
                    paintMainMenu(graphics);
                }
                break;
            case 3:
                updateLoading();
                if (state == 3) {
                    paintLoading(graphics);
                }
                break;
            case 4:
                updateGame();
                if (state == 4) {
                    paintGame(graphics);
                }
                break;
            case 7:
                updatePauseMenu();
                if (state == 7) {
                    paintPauseMenu(graphics);
                }
                break;
            case 8:
                updateQuitConfirm();
                if (state == 8) {
                    paintQuitConfirm(graphics);
                }
                break;
            case 9:
                updateHelp();
                if (state == 9) {
                    paintHelp(graphics);
                }
                break;
            case 10:
                updateAbout();
                if (state == 10) {
                    paintAbout(graphics);
                }
                break;
            case 11:
                updateSmsMenu();
                if (state == 11) {
                    SmsGameMenu.drawDialogCentered(graphics);
                }
                break;
            case 14:
                updateQuestList();
                if (14 == state) {
                    paintQuestList(graphics);
                }
                break;
            case 15:
                updateDialog();
                if (state == 15) {
                    paintDialog(graphics);
                }
                break;
            case 16:
                updateScript();
                if (state == 16) {
                    paintScript(graphics);
                }
                break;
            case 17:
                updateCamera();
                if (state == 17) {
                    paintCamera(graphics);
                }
                break;
            case 18:
                updateChoiceDialog();
                if (state == 18) {
                    paintChoiceDialog(graphics);
                }
                break;
            case 19:
                updateEventScene();
                if (state == 19) {
                    paintEventScene(graphics);
                }
                break;
            case 20:
                updateGameMenu();
                if (state == 20) {
                    paintGameMenu(graphics);
                }
                break;
            case 21:
                updateSoundMenu();
                if (state == 21) {
                    paintSoundMenu(graphics);
                }
                break;
            case 22:
                updateSoundPrompt();
                if (state == 22) {
                    paintSoundPrompt(graphics);
                }
                break;
            case 23:
                updateDeath();
                if (state == 23) {
                    paintDeathScreen(graphics);
                }
                break;
            case 24:
                updateAux();
                if (state == 24) {
                    paintAux(graphics);
                }
                break;
            case 25:
                updatePlayLink();
                if (state == 25) {
                    paintReturnLink(graphics);
                }
                break;
            case 26:
                updateReturnLink();
                if (state == 26) {
                    paintReturnLink(graphics);
                }
                break;
            case 27:
                updateLinkQuit();
                if (state == 27) {
                    paintLinkQuit(graphics);
                }
                break;
            case 28:
                updateLinkPrompt();
                if (state == 28) {
                    paintLinkPrompt(graphics);
                }
                break;
            case 99:
                updateReturnMenu();
                if (state == 99) {
                    paintReturnMenu(graphics);
                }
                break;
            case 100:
                updateDeleteSave();
                if (state == 100) {
                    paintConfirmNewGame(graphics);
                }
                break;
            case 9999:
                updateNoSave();
                if (state == 9999) {
                    paintNoSave(graphics);
                }
                break;
            default:
                break;
        }
        // The flash ends once the counter passes 5, on the seventh frame.
        if (flashing && flashCounter++ > 5) {
            flashing = false;
            flashCounter = 0;
        }
    }

    /**
     * Only action 8192 ends the pause, and music restarts if sound is on.
     */
    private void resumeFromPause() {
        if (Input.isPressed(8192)) {
            paused = false;
            if (Sound.enabled) {
                Sound.play(0);
            }
        }
    }

    private void paintPauseOverlay(Graphics graphics) {
        clearScreen(graphics, 0);
        graphics.drawImage(pauseImage, 120, 160, 3);
        int color = graphics.getColor();
        graphics.setColor(304360);
        graphics.drawString("\u8fd4\u56de", WIDTH, HEIGHT, 40);
        graphics.setColor(color);
    }

    private void paintNoSave(Graphics graphics) {
        clearScreen(graphics, 0);
        ImageUtil.drawOutlined(graphics, "\u6ca1\u6709\u5b58\u6863", 120, 160, 33, 240895, -1);
        drawFrame(graphics, 20);
        graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 0, HEIGHT, 36);
    }

    /**
     * Any key returns to the state that opened this screen.
     */
    private void updateNoSave() {
        if (Input.anyPressed()) {
            setState(prevState);
        }
    }

    private void paintConfirmNewGame(Graphics graphics) {
        clearScreen(graphics, 0);
        ImageUtil.drawOutlined(graphics, newGameWarningText, 120, 160, 33, 240895, -1);
        drawFrame(graphics, 20);
        graphics.drawString("\u786e\u5b9a", 0, HEIGHT, 36);
        graphics.drawString("\u8fd4\u56de", WIDTH, HEIGHT, 40);
    }

    /**
     * Confirm deletes both record stores, recreates the second, clears level data and starts a new
     * game on map 0. Back returns to the main menu.
     */
    private void updateDeleteSave() {
        if (Input.isPressed(20480)) {
            try {
                RecordStore.deleteRecordStore("CL_GAME_TL");
                RecordStore.deleteRecordStore("CL_GAME_RL");
            } catch (RecordStoreException e) {}
            RecordData.create("CL_GAME_RL", 1);
            resetLevelData();
            loadMode = 0;
            changeMap(0);
            // changeMap set prevMapId to the old mapId. Overwriting it with 0 makes loading step 1
            // unload the animations of map 0.
            prevMapId = mapId;
            showConfirmSave = false;
        } else if (Input.isPressed(8192)) {
            // Clearing the flag keeps paintMainMenu from reopening this screen.
            showConfirmSave = false;
            setState(2);
        }
    }

    private void paintReturnMenu(Graphics graphics) {
        clearScreen(graphics, 0);
        ImageUtil.drawOutlined(graphics, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 120, 160, 33, 240895, -1);
        drawFrame(graphics, 20);
        graphics.drawString("\u786e\u5b9a", 0, HEIGHT, 36);
        graphics.drawString("\u8fd4\u56de", WIDTH, HEIGHT, 40);
    }

    /**
     * Confirm unloads everything and goes to the main menu; back reopens the pause menu.
     */
    private void updateReturnMenu() {
        if (Input.isPressed(20480)) {
            unloadMap(true);
            setState(2);
        } else if (Input.isPressed(8192)) {
            setState(7);
        }
    }

    /**
     * Centres the box: x = (240 - 184) / 2 = 28, y = (320 - 260) / 2 = 30.
     */
    private static void initAuxBox() {
        Menus.mainPanel = Menus.open((WIDTH - boxWidth) / 2, (HEIGHT - boxHeight) / 2, boxWidth, boxHeight, 1, -1879048192, 3);
    }

    /**
     * Closes the panel and restarts music when sound is on.
     */
    private static void releaseAuxBox() {
        Menus.close(Menus.mainPanel);
        if (Sound.enabled) {
            Sound.play(0);
        }
    }

    private void updateAux() {
        SmsGameMenu.handleAction(lastKey);
    }

    private void paintAux(Graphics graphics) {
        SmsGameMenu.drawDialog(graphics);
    }

    /**
     * Confirm sends the platform request only for an even pageIndex, using the target at
     * helpList[pageIndex + 1] after a 500 ms pause, then exits either way; any exception is
     * ignored. Back returns to the SMS menu.
     */
    public void updateLinkPrompt() {
        if (Input.isPressed(20480)) {
            try {
                if (SmsGameMenu.pageIndex % 2 == 0) {
                    Thread.sleep(500L);
                    CMIDlet.instance.platformRequest(SmsGameMenu.helpList[SmsGameMenu.pageIndex + 1]);
                }
            } catch (Exception e) {}
            exitApp();
        } else if (Input.isPressed(8192)) {
            setState(11);
        }
    }

    /**
     * Same as updateLinkPrompt, except that back also exits.
     */
    public void updateLinkQuit() {
        if (Input.isPressed(20480)) {
            try {
                if (SmsGameMenu.pageIndex % 2 == 0) {
                    Thread.sleep(500L);
                    CMIDlet.instance.platformRequest(SmsGameMenu.helpList[SmsGameMenu.pageIndex + 1]);
                }
            } catch (Exception e) {}
            exitApp();
        } else if (Input.isPressed(8192)) {
            exitApp();
        }
    }

    /**
     * Confirm opens the second recommendation URL and exits; back returns to the previous state.
     */
    public void updateReturnLink() {
        if (Input.isPressed(20480)) {
            SmsGameMenu.openUrl(SmsGameMenu.recommendUrl2);
            exitApp();
        } else if (Input.isPressed(8192)) {
            setState(prevState);
        }
    }

    /**
     * Confirm opens the first recommendation URL and exits; back returns to the previous state.
     */
    public void updatePlayLink() {
        if (Input.isPressed(20480)) {
            SmsGameMenu.openUrl(SmsGameMenu.recommendUrl1);
            exitApp();
        } else if (Input.isPressed(8192)) {
            setState(prevState);
        }
    }

    public void paintLinkPrompt(Graphics graphics) {
        clearScreen(graphics, 0);
        ImageUtil.drawOutlined(graphics, "\u6253\u5f00\u94fe\u63a5\u5c06\u5173\u95ed\u6e38\u620f", 120, 160, 33, 240895, -1);
        ImageUtil.drawOutlined(graphics, "\u662f\u5426\u7ee7\u7eed\uff1f", 120, 180, 33, 240895, -1);
        drawFrame(graphics, 20);
        graphics.drawString("\u786e\u5b9a", 5, 315, 36);
        graphics.drawString("\u8fd4\u56de", 235, 315, 40);
    }

    public void paintLinkQuit(Graphics graphics) {
        clearScreen(graphics, 0);
        ImageUtil.drawOutlined(graphics, "\u6253\u5f00\u94fe\u63a5\u5c06\u5173\u95ed\u6e38\u620f", 120, 160, 33, 240895, -1);
        ImageUtil.drawOutlined(graphics, "\u662f\u5426\u7ee7\u7eed\uff1f", 120, 180, 33, 240895, -1);
        drawFrame(graphics, 20);
        graphics.drawString("\u786e\u5b9a", 5, 315, 36);
        graphics.drawString("\u9000\u51fa", 235, 315, 40);
    }

    public void paintReturnLink(Graphics graphics) {
        clearScreen(graphics, 0);
        ImageUtil.drawOutlined(graphics, "\u6253\u5f00\u94fe\u63a5\u5c06\u5173\u95ed\u6e38\u620f", 120, 160, 33, 240895, -1);
        ImageUtil.drawOutlined(graphics, "\u662f\u5426\u7ee7\u7eed\uff1f", 120, 180, 33, 240895, -1);
        drawFrame(graphics, 20);
        graphics.drawString("\u786e\u5b9a", 5, 315, 36);
        graphics.drawString("\u8fd4\u56de", 235, 315, 40);
    }

    /**
     * Maps the key code to action bits and ORs them into the held-key state. lastKey and
     * lastKeyCode keep the raw code for the SMS menu handlers.
     */
    public void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        int action = Input.toAction(keyCode);
        lastKeyCode = keyCode;
        lastKey = keyCode;
        pressKey(action);
    }

    /**
     * Also used to inject actions without a real key; Input.update sees the new combined state at
     * once.
     */
    public static void pressKey(int action) {
        Input.keyState |= action;
        if (Debug.logKeys) {
            System.out.print("press -----> ");
        }
        Input.update(Input.keyState);
    }

    /**
     * lastKeyCode is zeroed on release, but lastKey keeps the last pressed code.
     */
    public void keyReleased(int keyCode) {
        if (inputLocked) {
            return;
        }
        int action = Input.toAction(keyCode);
        lastKeyCode = 0;
        releaseKey(action);
    }

    /**
     * Clears only the released action's bits, so other held keys stay down.
     */
    public static void releaseKey(int action) {
        Input.keyState &= ~action;
        if (Debug.logKeys) {
            System.out.print("release <----- ");
        }
        Input.update(Input.keyState);
    }

    /**
     * Frame loop: poll input, repaint, wait for the paint to finish, then yield until 50 ms after
     * the frame began, about 20 frames per second. A slow frame simply starts the next one late.
     * When running is cleared, the MIDlet is destroyed.
     */
    public void run() {
        while (running) {
            long nextFrame = System.currentTimeMillis() + 50L;
            Input.poll();
            repaint();
            serviceRepaints();
            while (nextFrame > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!running) {
            exitApp();
        }
    }

    public static void exitApp() {
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Also resets the clip to the whole screen, so drawing after it is unclipped.
     */
    public static void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
    }

    private static int stepLoad() {
        // Each call performs one step of the map load; the steps are spread over the progress range
        if (loadStep == 1) {
            // Step 1 frees the current map data but keeps animations and tilesets (releaseAll
            // false), then unloads the animations the previous map needed.
            if (loadStep == 1) {
                unloadMap(false);
                if (prevMapId != -1) {
                    loadedAnim = Animation.requiredForMap(prevMapId);
                    Animation.unload(loadedAnim, GameData.animations, GameData.sharedAnimations);
                }
                System.gc();
            }
        } else if (loadStep == 15) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            TileMap tileMap = TileMap.getInstance();
            tileMap.load(mapId, "/bin/map.bin");
            map = new MapRenderer(tileMap);
            System.out.println("Map Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
            Battle.loadMap(mapId);
        } else if (loadStep == 25) {
            // Step 25 lists the animations the new map needs, and step 59 loads them.
            animIds = Animation.requiredForMap(mapId);
        } else if (loadStep == 59) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            Animation.load("/bin/animation.bin", animIds, GameData.animations, GameData.sharedAnimations);
            Animation.rewind(GameData.sharedAnimations);
            loadStep = 59;
            System.out.println("Animation Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
        } else if (loadStep == 80) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            gameData.loadScene(mapId);
            MapRenderer.loadLevel(mapId);
            System.out.println("Scenes+Script Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
        } else if (loadStep == 100) {}
        // Every call moves to the next step whether or not it did work, so the thread makes 100
        // calls in all.
        loadStep++;
        return loadStep;
    }

    /**
     * True when any bit of flag is set in GameData.flags.
     */
    public static boolean hasFlag(byte flag) {
        return (GameData.flags & flag) != 0;
    }

    /**
     * Drops all per-map tables, event state and the HUD portrait so they can be garbage collected.
     * With releaseAll, every animation and the shared tilesets go too; otherwise they stay for the
     * loader to unload selectively.
     */
    public static void unloadMap(boolean releaseAll) {
        GameData.actorData = null;
        GameData.actorOffsets = null;
        actorSlots = null;
        actorMasks = null;
        if (map != null) {
            MapRenderer.map.release(releaseAll);
        }
        releaseAnimations(releaseAll);
        GameData.eventLengths = null;
        GameData.eventActorCounts = null;
        GameData.eventActors = null;
        GameData.eventScripts = null;
        currentEvent = -1;
        eventStep = -1;
        eventActorId = -1;
        Battle.scripts = null;
        Battle.triggers = null;
        Battle.texts = null;
        if (Hud.portrait != null) {
            Hud.portrait.release();
            Hud.portrait = null;
        }
        System.gc();
    }

    /**
     * With releaseAll, disposes and nulls each loaded animation and shared animation and drops the
     * tilesets; without it, nothing happens.
     */
    public static void releaseAnimations(boolean releaseAll) {
        if (releaseAll) {
            for (int i = 0; i < GameData.animationCount; i++) {
                if (GameData.animations[i] != null) {
                    GameData.animations[i].dispose();
                    GameData.animations[i] = null;
                    System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
                }
            }
            for (int i = 0; i < GameData.sharedAnimations.length; i++) {
                if (GameData.sharedAnimations[i] != null) {
                    GameData.sharedAnimations[i].dispose();
                    GameData.sharedAnimations[i] = null;
                }
            }
            TileMap.tilesets = null;
        }
    }

    /**
     * Word 0 of a definition is its type; a negative index gives -1.
     */
    public static short getActorType(int actorIndex) {
        if (actorIndex < 0) {
            return -1;
        }
        return GameData.actorData[0 + GameData.actorOffsets[actorIndex]];
    }

    /**
     * Sets pendingClass from the definition's type so initActor can build an actor with no
     * definition index.
     */
    public static void setActorClass(int actorIndex) {
        pendingClass = GameData.classIds[getActorType(actorIndex)];
    }

    /**
     * Takes the slot at the head of the free list, builds a class-specific object there through
     * initActor, and calls its init. On success it records the slot in actorSlots and moves it to
     * the head of the active list; otherwise it returns null and the slot stays on the free list.
     * Debug.check asserts beforehand that a slot is free and that the definition is not already
     * active.
     */
    public static Actor spawnActor(int actorIndex, boolean noClass) {
        Debug.check(freeActor >= 0, "No available actor shells!");
        Debug.check(actorIndex < 0 || actorSlots[actorIndex] < 0,
                "actor #" + actorIndex + " has been already activated.");
        short slot = (short) freeActor;
        initActor(actorIndex, slot, noClass);
        // slot is negative only when the free list is empty.
        if (slot < 0) {
            return null;
        }
        if (actors[slot].init(slot, actorIndex, noClass)) {
            if (actorIndex >= 0) {
                actorSlots[actorIndex] = slot;
            }
            // Move the slot from the free list to the head of the active list
            freeActor = nextActor[slot];
            if (freeActor >= 0) {
                prevActor[freeActor] = -1;
            }
            nextActor[slot] = firstActor;
            if (firstActor >= 0) {
                prevActor[firstActor] = slot;
            }
            firstActor = slot;
            Debug.countActivated();
            return actors[slot];
        }
        return null;
    }

    /**
     * Replaces the object in the slot with one suited to the class. The class comes from the
     * definition's type when actorIndex is set, or from pendingClass when it is not. Listed class
     * ids give a Monster or Npc, most with a colour; others give a plain Actor, but the player
     * instance already in the slot is kept. A definition with flag bit 2, unless noClass is set,
     * or a negative class id returns early and leaves the slot's previous object in place.
     */
    public static final void initActor(int actorIndex, int slot, boolean noClass) {
        if (actorIndex < 0 && !noClass) {
            return;
        }
        int classId;
        if (actorIndex >= 0) {
            if ((GameData.actorData[2 + GameData.actorOffsets[actorIndex]] & 2) != 0 && !noClass) {
                return;
            }
            short type = GameData.actorData[0 + GameData.actorOffsets[actorIndex]];
            classId = GameData.classIds[type];
        } else {
            classId = pendingClass;
        }
        if (classId < 0) {
            Debug.log("ClassID \u4e0d\u5b58\u5728 ");
            return;
        }
        switch (classId) {
            case 3:
            case 7:
            case 8:
            case 9:
            case 103:
            case 104:
            case 1000:
                actors[slot] = new Monster();
                actors[slot].color = 16776960;
                break;
            case 4:
                actors[slot] = new Npc();
                actors[slot].color = 16729344;
                break;
            case 100:
            case 101:
            case 102:
            case 105:
            case 110:
                actors[slot] = new Npc();
                actors[slot].color = 16725815;
                break;
            case 202:
            case 203:
            case 204:
                actors[slot] = new Monster();
                break;
            default:
                if (actors[slot] != player) {
                    actors[slot] = new Actor();
                    if (classId == 81) {
                        actors[slot].color = 712478;
                    }
                }
                break;
        }
        // New objects start with no link.
        actors[slot].linkId = -1;
        // pendingClass is consumed once used, so a later spawn does not reuse it.
        if (pendingClass >= 0) {
            pendingClass = -1;
        }
    }

    /**
     * Releases the actor in the slot. If release succeeds, it clears the actorSlots entry, unlinks
     * the slot from the active list (moving firstActor when the slot was the head) and pushes it
     * onto the free list. Returns the released actor, or null when release refused.
     */
    public static Actor removeActor(int slot) {
        int actorId = actors[slot].actorId;
        Debug.check(actorId < 0 || actorSlots[actorId] >= 0,
                "actor " + actorId + " has not been activated yet.");
        if (actors[slot].release()) {
            if (actorId >= 0) {
                actorSlots[actorId] = -1;
            }
            // Unlink from the active list and push onto the free list
            if (prevActor[slot] >= 0) {
                nextActor[prevActor[slot]] = nextActor[slot];
            } else {
                firstActor = nextActor[slot];
            }
            if (nextActor[slot] >= 0) {
                prevActor[nextActor[slot]] = prevActor[slot];
            }
            prevActor[slot] = -1;
            nextActor[slot] = freeActor;
            if (freeActor >= 0) {
                prevActor[freeActor] = slot;
            }
            freeActor = slot;
            Debug.activeCount--;
            if (Debug.logActors) {
                Debug.log(" -- _active_actors_count " + Debug.activeCount);
            }
            return actors[slot];
        }
        return null;
    }

    /**
     * Activates on demand: an inactive definition is spawned and onActivate is called before the
     * lookup.
     */
    public static Actor getActor(int actorIndex) {
        if (actorSlots[actorIndex] < 0) {
            spawnActor(actorIndex, true).onActivate();
        }
        return actors[actorSlots[actorIndex]];
    }

    /**
     * Painting order is map, shade, depth-sorted actors, HUD, then the map-name banner; the
     * minimap and markers come last unless the HUD is hidden.
     */
    public static void paintActors(Graphics graphics) {
        map.render(graphics, LevelLayout.x, LevelLayout.y);
        Menus.paintShade(graphics);
        drawActorsSorted(graphics);
        paintHud(graphics);
        drawMapName(graphics, mapId);
        if (hideHud) {
            return;
        }
        if (mapOverlay) {
            map.drawMinimap(LevelLayout.focusX, LevelLayout.focusY, graphics);
            map.drawMarkers(graphics);
        }
    }

    /**
     * Restarts the map-name banner for the new map.
     */
    public static void resetCounters() {
        tickerActive = true;
        tickerOffset = 0;
        tickerState = 0;
        tickerCount = 0;
    }

    /**
     * Example with a font height of 13: the band is 16 pixels high from y 106. The name rises 1
     * pixel per frame for 16 frames, holds while tickerCount climbs past 15, then moves up 3
     * pixels per frame until the offset passes 32 and the banner turns off. The heights come from
     * the font in use before the switch to fontTitle.
     */
    public static void drawMapName(Graphics graphics, int mapIndex) {
        if (tickerActive) {
            graphics.setColor(16777215);
            Font font = graphics.getFont();
            graphics.setFont(Theme.fontTitle);
            graphics.setClip(0, 106, WIDTH, font.getHeight() + 3);
            // Map name slides in, holds, then slides out
            if (tickerState == 0) {
                tickerOffset++;
                if (tickerOffset >= font.getHeight() + 3) {
                    tickerState = 1;
                }
            } else if (tickerState == 1) {
                if (tickerCount++ > 15) {
                    tickerState = 2;
                    tickerCount = 0;
                }
            } else if (tickerState == 2) {
                tickerOffset += 3;
                if (tickerOffset > 2 * (font.getHeight() + 3)) {
                    tickerActive = false;
                }
            }
            // y = 106 + band height - offset, so the name enters from the bottom of the clipped
            // band and leaves through its top.
            ImageUtil.drawOutlined(graphics, mapNames[mapIndex], 120, 106 + font.getHeight() + 3 - tickerOffset, 17, 16764672, 9262607);
            graphics.setFont(font);
        }
    }

    /**
     * Only actors with depth 0 or more for which hasFlag(-2147483640) holds are painted. Each is
     * inserted before the first entry of equal or greater depth, so depth rises along the chain
     * and larger depths paint on top. Among equal depths, actors found later in the active list
     * paint first.
     */
    public static void drawActorsSorted(Graphics graphics) {
        int head = -1;
        // Insertion sort of visible actors by depth into a separate linked list
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            int depth = actors[i].depth;
            if (depth >= 0 && actors[i].hasFlag(-2147483640)) {
                int next = head;
                int prev = -1;
                for (; next >= 0 && actors[next].depth < depth; next = sortNext[next]) {
                    prev = next;
                }
                if (prev < 0) {
                    head = i;
                } else {
                    sortNext[prev] = i;
                }
                sortNext[i] = next;
            }
        }
        iterActor = head;
        while (iterActor >= 0) {
            actors[iterActor].paint(graphics);
            iterActor = sortNext[iterActor];
        }
    }

    /**
     * One world step: activate and update actors, then move the camera. During an event the event
     * drives the camera; during the pan (state 17) the layout updates with false; otherwise it
     * updates with true only when no scripted moves are pending. The visible tiles are then
     * refreshed, fully when needsRefresh was set.
     */
    public static void updateWorldFrame() {
        updateActorLoop();
        if (currentEvent >= 0) {
            advanceMapEvent();
        } else if (state == 17) {
            LevelLayout.update(false);
        } else {
            LevelLayout.update(Battle.moveCount <= 0);
        }
        map.updateVisibleTiles(LevelLayout.x, LevelLayout.y, needsRefresh);
        needsRefresh = false;
    }

    /**
     * Fills every slot with a plain Actor, then puts the single player instance, created on first
     * use, into slot 0 with its sprite cleared.
     */
    private static void initActorPool() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
            if (actors[i].sprite != null) {
                actors[i].sprite.dispose();
                actors[i].sprite = null;
            }
        }
        if (player == null) {
            player = new Player();
        }
        player.sprite = null;
        actors[0] = player;
    }

    /**
     * Chains all 80 slots into the free list in order 0 to 79 and empties the active list.
     */
    private static void initActorLinks() {
        if (Debug.logActors) {
            Debug.activeCount = 0;
        }
        for (int i = 0; i < 80; i++) {
            nextActor[i] = i + 1;
            prevActor[i] = i - 1;
            actors[i].linkId = -1;
        }
        prevActor[0] = -1;
        nextActor[79] = -1;
        firstActor = -1;
        freeActor = 0;
    }

    /**
     * The first pass walks every definition from last to first. A definition is active when its
     * flags include 4, or when its cell mask overlaps the view's mask and its rectangle intersects
     * the view. An active definition without a slot is spawned, and an inactive one with a slot is
     * removed.
     */
    private static void updateActorLoop() {
        long viewMask = formatMask(LevelLayout.viewRect);
        // Activate actors entering the view and release those leaving it
        for (int i = GameData.actorCount - 1; i >= 0; i--) {
            short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
            boolean alwaysActive = (flags & 4) == 4;
            boolean inCells = (actorMasks[i] & viewMask) != 0L;
            boolean visible = ImageUtil.intersects(LevelLayout.viewRect, readActorRect(i, Actor.tempRect));
            boolean active = alwaysActive || (inCells && visible);
            short slot = actorSlots[i];
            if (active) {
                Actor actor;
                if (slot < 0 && (actor = spawnActor(i, false)) != null) {
                    actor.onActivate();
                }
            } else {
                Actor actor;
                if (slot >= 0 && (actor = removeActor(slot)) != null) {
                    actor.onDeactivate();
                }
                // An out-of-view definition with both 0x40 and 0x02 set has bit 2 cleared in its
                // stored flags.
                if ((flags & 0x42) == 66) {
                    Actor.setScriptValue(i, (short) 2, flags & ~2);
                }
            }
        }
        // Each active actor then gets one kind of update. Event actors run their event step,
        // moving or acting actors run scripted moves or actions outside state 19, and the rest
        // animate, update and move. When a check returns false while the current blocking script
        // step exists, control goes to state 16 and the pass ends.
        boolean inEvent = eventStep >= 0 && currentEvent >= 0;
        for (int i = firstActor; i >= 0; i = iterActor) {
            iterActor = nextActor[i];
            Actor actor = actors[i];
            if (inEvent && actor.eventSlot >= 0) {
                actor.animate();
                actor.updateEvent();
            } else if (Battle.moveCount > 0 && actor.moving && state != 19) {
                actor.animate();
                actor.updateMove();
                if (!Battle.checkMoves() && Battle.current != null && Battle.current.blocking) {
                    setState(16);
                    return;
                }
            } else if (Battle.actionCount > 0 && actor.acting && state != 19) {
                actor.updateAction();
                if (!Battle.checkActions() && Battle.current != null && Battle.current.blocking) {
                    setState(16);
                    return;
                }
            } else {
                // Frozen NPCs skip animation but still update.
                if (!Npc.frozen || !(actor instanceof Npc)) {
                    // The player's pending ticks count down here once per pass.
                    if (actor == player && player.pendingTicks-- > 0) {
                        player.tickPending();
                    }
                    actor.animate();
                }
                // During the camera pan, every actor except the player keeps updating.
                if (state == 17) {
                    if (actor != player) {
                        actor.update();
                        actor.applyMovement();
                    }
                } else {
                    // While scripted moves or actions are pending, the pass stops at the player,
                    // so the player and the actors after it are not updated this frame.
                    if ((Battle.actionCount > 0 || Battle.moveCount > 0) && actor == player) {
                        return;
                    }
                    actor.update();
                    actor.applyMovement();
                    // If an update entered the script state, the rest of the pass waits for the
                    // next frame.
                    if (state == 16) {
                        return;
                    }
                    // The camera follows LevelLayout.target when one is set, otherwise the player
                    // after its own update.
                    if (LevelLayout.target != null) {
                        LevelLayout.target.focusCamera();
                    } else if (player == actor) {
                        player.focusCamera();
                    }
                }
            }
        }
    }

    // Bitmask of the map cells (256 units each) covered by the rectangle
    public static long formatMask(short[] rect) {
        // Example: on a 1024 by 1024 map, maxColumn is 3 and there are 4 columns. Rect {300, 520,
        // 600, 700} spans columns 1 to 2 of row 2, setting bits 2 * 4 + 1 = 9 and 10. Cells stay
        // distinct only while rows times columns fit in the 64 bits of a long.
        long mask = 0L;
        int maxColumn = MapRenderer.map.pixelWidth - 1 >> 8;
        int maxRow = MapRenderer.map.pixelHeight - 1 >> 8;
        int right = rect[2] >> 8;
        if (right > maxColumn) {
            right = maxColumn;
        }
        int bottom = rect[3] >> 8;
        if (bottom > maxRow) {
            bottom = maxRow;
        }
        int row = rect[1] >> 8;
        if (row < 0) {
            row = 0;
        }
        int left = rect[0] >> 8;
        if (left < 0) {
            left = 0;
        }
        int columns = maxColumn + 1;
        long rowBit = 1L << row * columns;
        for (; row <= bottom; row++) {
            for (int column = left; column <= right; column++) {
                mask |= rowBit << column;
            }
            rowBit <<= columns;
        }
        return mask;
    }

    /**
     * Copies the four shorts at offset 10 of the definition, which formatMask reads as left, top,
     * right, bottom.
     */
    public static short[] readActorRect(int actorIndex, short[] rect) {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[actorIndex] + 10, rect, 0, 4);
        return rect;
    }

    /**
     * Returns the first event whose actor list contains the definition, or -1.
     */
    public static int findEvent(int actorIndex) {
        for (int event = 0; event < GameData.eventCount; event++) {
            for (int i = 0; i < GameData.eventActorCounts[event]; i++) {
                if (GameData.eventActors[event][i] == actorIndex) {
                    return event;
                }
            }
        }
        return -1;
    }

    /**
     * Clears eventSlot on all active actors, then activates each actor listed for currentEvent,
     * giving it its list position as eventSlot and running its first event step. eventActor must
     * already be set. Property 16399 values 0 and 1 switch Menus to screen mode 0, which
     * endMapEvent later changes to 3.
     */
    public static void startMapEvent() {
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            actors[i].eventSlot = -1;
        }
        eventStep = 0;
        eventCounter = 0;
        for (int i = 0; i < GameData.eventActorCounts[currentEvent]; i++) {
            Actor actor = getActor(GameData.eventActors[currentEvent][i]);
            actor.eventSlot = i;
            actor.eventMode = 0;
            actor.updateEvent();
        }
        if (eventActor.getProperty(16399) == 0 || eventActor.getProperty(16399) == 1) {
            Menus.setScreenMode(0);
        }
    }

    /**
     * Resets the event fields and deactivates the triggering actor if it still has a slot. If the
     * player took part, it is reset to animation 0, keeps only flag bits 0x300000ff and gains
     * 0x40400000.
     */
    public static void endMapEvent() {
        currentEvent = -1;
        eventStep = -1;
        eventCounter = -1;
        short slot = actorSlots[eventActorId];
        if (slot >= 0) {
            actors[slot].setActive(false);
        }
        eventActorId = -1;
        eventActor = null;
        Menus.setScreenMode(3);
        if (player.eventSlot >= 0) {
            player.resetState();
            player.setAnimation(0, -1, true);
            player.flags &= 0x300000ff;
            player.addFlags(1077936128);
        }
    }

    /**
     * Runs world frames without painting until the event ends, fast-forwarding it.
     */
    public static void runMapEventLoop() {
        while (currentEvent >= 0 && eventStep >= 0) {
            updateWorldFrame();
        }
    }

    /**
     * A skip needs property 16399 to be 0, an event already running when the frame began, and
     * action 4096.
     */
    public static void maybeSkipEvent(boolean inEvent) {
        if (eventActor != null && eventActor.getProperty(16399) == 0 && inEvent && Input.isPressed(4096)) {
            runMapEventLoop();
            Input.clear();
        }
    }

    /**
     * The first call starts the event. Later calls advance eventStep on every call, or every third
     * call in slow mode, so an event of length 30 takes 30 frames normally and 90 in slow mode. At
     * the end the event closes and state 19 returns to prevState. Otherwise the camera follows the
     * event actor unless property 16399 is 1 or 2; for 1 it is recentred on the player.
     */
    public static void advanceMapEvent() {
        if (eventStep < 0) {
            startMapEvent();
        } else {
            if (Menus.slowMode) {
                eventCounter++;
                if (eventCounter % 3 == 0) {
                    eventStep++;
                }
            } else {
                eventCounter += 3;
                eventStep++;
            }
            if (eventStep >= GameData.eventLengths[currentEvent]) {
                endMapEvent();
                if (state == 19) {
                    setState(prevState);
                }
            } else if (eventActor.getProperty(16399) != 2 && eventActor.getProperty(16399) != 1) {
                LevelLayout.focusX = eventActor.posX >> 8;
                LevelLayout.focusY = eventActor.posY >> 8;
                if (eventActor.eventMode == 0) {
                    LevelLayout.update(true);
                } else {
                    LevelLayout.update(false);
                }
            } else {
                LevelLayout.update(true);
                if (eventActor.getProperty(16399) == 1) {
                    player.focusCamera();
                }
            }
        }
    }

    /**
     * Records where the player will appear on the target map, writes the live state of marked
     * actors into their script values, packs the current map's actors into storedActors, and loads
     * the target map in mode 2.
     */
    public static void enterMap(int targetMap, int x, int y, int direction, boolean skip) {
        pendingX = x;
        pendingY = y;
        pendingDirection = direction;
        pendingSkip = skip;
        saveActorState();
        loadActorState(mapId);
        loadMode = 2;
        changeMap(targetMap);
    }

    /**
     * Records the outgoing map so the loader can unload its animations, then enters the loading
     * state.
     */
    public static void changeMap(int newMapId) {
        prevMapId = mapId;
        mapId = newMapId;
        setState(3);
    }

    /**
     * For each active actor for which hasFlag(-2147483628) holds, writes flags, position in whole
     * pixels, facing and action into script values 2, 8, 9, 7 and 3, the same numbers
     * restoreActorData reads back.
     */
    private static final void saveActorState() {
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            Actor actor = actors[i];
            if (actor != null && actor.hasFlag(-2147483628)) {
                Actor.setScriptValue(actor.actorId, (short) 2, actor.flags);
                Actor.setScriptValue(actor.actorId, (short) 8, actor.posX >> 8);
                Actor.setScriptValue(actor.actorId, (short) 9, actor.posY >> 8);
                Actor.setScriptValue(actor.actorId, (short) 7, actor.facing);
                Actor.setScriptValue(actor.actorId, (short) 3, actor.action);
            }
        }
    }

    /**
     * Packs data for each definition whose flags include both 4 and 0x10. Layout row 0 lists
     * definition word offsets copied from actorData, and row 1 lists attribute indices copied from
     * the live actor when it has a slot; without a slot that part stays 0. The array is stored as
     * type 0 for mapIndex, replacing any earlier entry.
     */
    public static final void loadActorState(int mapIndex) {
        Actor actor = null;
        for (int i = GameData.actorCount - 1; i >= 0; i--) {
            short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
            if ((flags & 4) == 4 && (flags & 0x10) == 16) {
                byte[][] layout = Actor.getSaveLayout();
                if (actorSlots[i] >= 0) {
                    actor = actors[actorSlots[i]];
                }
                if (layout != null) {
                    if (layout.length != 2) {
                        System.out.println("ERROR: , \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
                    } else {
                        int first = layout[0] == null ? 0 : layout[0].length;
                        short[] data = new short[first + (layout[1] == null ? 0 : layout[1].length)];
                        int pos = 0;
                        if (layout[0] != null) {
                            for (int j = 0; j < first; j++) {
                                data[pos++] = GameData.actorData[(layout[0][j] & 0xff) + GameData.actorOffsets[i]];
                            }
                        }
                        if (layout[1] != null && actorSlots[i] >= 0) {
                            for (int j = 0; j < layout[1].length; j++) {
                                data[pos++] = (short) actor.attrs[layout[1][j]];
                            }
                        }
                        storeActorData(0, mapIndex, i, data);
                    }
                }
            }
        }
    }

    // Packs type (2 bits), map (6 bits) and actor index (24 bits)
    public static final int makeActorKey(int type, int mapIndex, int actorIndex) {
        // Example: type 0, map 5, actor 12 gives 5 << 24 | 12 = 83886092. The masks drop any
        // higher bits of each part.
        return (type & 3) << 30 | (mapIndex & 0x3f) << 24 | actorIndex & 0xffffff;
    }

    /**
     * Keys are decimal strings; storing under an existing key replaces its data.
     */
    public static final void storeActorData(int type, int mapIndex, int actorIndex, short[] data) {
        storedActors.put(String.valueOf(makeActorKey(type, mapIndex, actorIndex)), data);
    }

    /**
     * Each stored entry whose map bits match is applied to its active actor when its type is 0.
     * Row 0 values go back into script values and into the matching fields: 2 flags, 8 and 9
     * position (shifted back to 8.8), 7 facing, 3 action. An actor for which hasFlag(-2147483520)
     * then holds is deactivated and keeps its attributes; otherwise row 1 values are copied into
     * attrs. Entries stay in the table after being applied.
     */
    private static final void restoreActorData(int mapIndex) {
        Enumeration keys = storedActors.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int packed = Integer.parseInt(key);
            if (mapIndex == (packed >> 24 & 0x3f)) {
                int type = packed >> 30 & 3;
                int actorIndex = packed & 0xffffff;
                short[] data = (short[]) storedActors.get(key);
                switch (type) {
                    case 0:
                        {
                            if (actorSlots[actorIndex] < 0) {
                                System.out.println("\u6c38\u4e45\u6027\u5bf9\u8c61\u6ca1\u6709\u5168\u5c40\u6fc0\u6d3b\uff0cactorId = " + actorIndex);
                                continue;
                            }
                            Actor actor = actors[actorSlots[actorIndex]];
                            if (actor != null && actor.hasFlag(-2147483628)) {
                                byte[][] layout = Actor.getSaveLayout();
                                if (layout != null) {
                                    int pos = 0;
                                    if (layout[0] != null) {
                                        int length = layout[0].length;
                                        for (int j = 0; j < length; j++) {
                                            short value = data[pos++];
                                            Actor.setScriptValue(actor.actorId, layout[0][j], value);
                                            if (layout[0][j] == 2) {
                                                actor.flags = value;
                                            } else if (layout[0][j] == 8) {
                                                actor.posX = value << 8;
                                            } else if (layout[0][j] == 9) {
                                                actor.posY = value << 8;
                                            } else if (layout[0][j] == 7) {
                                                actor.facing = value;
                                                actor.setFacing(actor.facing);
                                            } else if (layout[0][j] == 3) {
                                                actor.action = value;
                                                actor.setAction(actor.action);
                                            }
                                        }
                                    }
                                    if (actor.hasFlag(-2147483520)) {
                                        actor.setActive(false);
                                        continue;
                                    }
                                    if (layout[1] != null) {
                                        int length = layout[1].length;
                                        for (int j = 0; j < length; j++) {
                                            actor.attrs[layout[1][j]] = data[pos++];
                                        }
                                    }
                                    System.out.println("\u66f4\u6539\u5bf9\u8c61\uff0cactorID = " + actor.actorId);
                                }
                            }
                            continue;
                        }
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Loads each image once and keeps it. The border is rotated 270 and 90 degrees and
     * mirrored-rotated to give four edge images.
     */
    public static void loadHudImages() {
        if (hudImages == null) {
            hudImages = new Image[4];
        }
        if (smallNumImage == null) {
            smallNumImage = ImageUtil.loadImage("smallnum");
        }
        if (goldImage == null) {
            goldImage = ImageUtil.loadImage("gold");
        }
        if (goldNumImage == null) {
            goldNumImage = ImageUtil.loadImage("goldnum");
        }
        if (hudImages[3] == null) {
            hudImages[3] = ImageUtil.loadImage("ui");
        }
        if (borderImages == null) {
            borderImages = new Image[4];
        }
        if (borderImages[0] == null) {
            borderImages[0] = ImageUtil.loadImage("border");
            int width = borderImages[0].getWidth();
            int height = borderImages[0].getHeight();
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, Sprite.TRANS_ROT270);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, Sprite.TRANS_ROT90);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, Sprite.TRANS_MIRROR_ROT90);
        }
    }

    /**
     * Bars are drawn first and the HUD frame image over them. Widths scale with attribute ratios:
     * attrs[0]/attrs[1] for the first bar, attrs[2]/attrs[3] for the second, and
     * attrs[35]/attrs[11] capped at 80 for the third. For example, 50 of 200 gives 80 * 50 / 200 =
     * 20 pixels. attrs[19] and attrs[14] are drawn as digit images.
     */
    public static void paintHud(Graphics graphics) {
        int barHeight = 6;
        if (hudImages[3] != null) {
            int hpX = 45;
            int mpX = 46;
            int expX = 46;
            int hpY = 3;
            int mpY = 16;
            int expY = 29;
            int hpWidth = 80;
            int mpWidth = 72;
            int expWidth = 80;
            int levelX = 78;
            graphics.setColor(14092320);
            graphics.fillRect(hpX, hpY, hpWidth * player.attrs[0] / player.attrs[1], barHeight + 1);
            graphics.setColor(16406121);
            graphics.fillRect(hpX, hpY + barHeight + 1, hpWidth * player.attrs[0] / player.attrs[1], barHeight - 1);
            graphics.setColor(7255807);
            graphics.fillRect(mpX, mpY, mpWidth * player.attrs[2] / player.attrs[3], barHeight);
            graphics.setColor(65280);
            graphics.fillRect(expX, expY, Math.min(expWidth, expWidth * player.attrs[35] / player.attrs[11]), barHeight);
            graphics.drawImage(hudImages[3], 0, 0, 20);
            ImageUtil.drawDigits(graphics, smallNumImage, player.attrs[19] + "", levelX, 44, 36, 16);
            graphics.drawImage(goldImage, 5, 50, 20);
            ImageUtil.drawDigits(graphics, goldNumImage, player.attrs[14] + "", 27, 53, 20, 10);
        }
    }

    /**
     * Clears script variables, quest states and stored actor data, and creates the two start items
     * from Tables.values[1][3] and [1][5].
     */
    public static void resetLevelData() {
        for (int i = 0; i < Battle.variables.length; i++) {
            Battle.variables[i] = 0;
        }
        for (int i = 0; i < Quest.all.length; i++) {
            if (Quest.all[i] != null) {
                Quest.all[i].state = 0;
            }
        }
        storedActors.clear();
        RecordData.startItems[0] = Item.create((short) 2, Tables.values[1][3]);
        RecordData.startItems[1] = Item.create((short) 2, Tables.values[1][5]);
    }

    /**
     * Drops the scratch image and asks for garbage collection when states 20 and 24 end.
     */
    private static void releaseHudImages() {
        scratchImage = null;
        System.gc();
    }

    private static void updateGameMenu() {
        Hud.update();
    }

    /**
     * Entry rows step by line height plus 2 from menuTop, shifted up 75 and then by
     * shopMenuOffset.
     */
    private void paintShopMenu(Graphics graphics) {
        paintWorld(graphics);
        clearScreen(graphics, 0);
        SmsGameMenu.drawFrame(graphics, 160, 180, 40, 20);
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        if (!Menus.ready) {
            return;
        }
        for (int i = 0; i < shopMenuItems.length; i++) {
            int color;
            if (menuIndex == i) {
                color = 65292;
            } else {
                color = 16764672;
            }
            if (shopMenuItems[i] != "") {
                ImageUtil.drawOutlined(graphics, shopMenuItems[i], 120, menuTop + 6 + (Theme.lineHeight + 2) * i - 5 - 70 + shopMenuOffset, 17, color, 0);
            }
            drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de", 16777215, 0);
        }
    }

    /**
     * Moves the cursor through nextMenuIndex. Entry 0 resumes like the pause menu; 1 and 5 start
     * purchases at once; 2 and 3 start one only while the paid flag is unset and the pending count
     * is below 2, otherwise a popup explains. Entry 4 is blocked once attrs[19] reaches 99, which
     * also clamps it and disables further sends. Entry 6 opens Hud page 11 in state 20.
     */
    private static void updateShopMenu() {
        menuIndex = nextMenuIndex(shopMenuItems, menuIndex);
        if (Input.isPressed(20480)) {
            switch (menuIndex) {
                case 0:
                    if (prevState != 4 && prevState != 16) {
                        setState(4);
                        break;
                    }
                    setState(prevState);
                    break;
                case 1:
                    SmsGameMenu.beginSend((byte) 5, false);
                    break;
                case 2:
                    if (!SmsGameMenu.paidFlags[8] && SmsGameMenu.pendingEight < 2) {
                        SmsGameMenu.beginSend((byte) 8, true);
                        break;
                    }
                    showPopup = true;
                    popupText = "\u60a8\u5df2\u7ecf\u8d2d\u4e70\u8fc7\u4e09\u500d\u91d1\u94b1\uff01";
                    break;
                case 3:
                    if (!SmsGameMenu.paidFlags[6] && SmsGameMenu.pendingSix < 2) {
                        SmsGameMenu.beginSend((byte) 6, true);
                        break;
                    }
                    showPopup = true;
                    popupText = "\u60a8\u5df2\u7ecf\u8d2d\u4e70\u8fc7\u4e09\u500d\u7ecf\u9a8c\uff01";
                    break;
                case 4:
                    if (player.attrs[19] >= 99) {
                        player.attrs[19] = 99;
                        SmsGameMenu.enabled = false;
                    }
                    if (SmsGameMenu.enabled) {
                        SmsGameMenu.beginSend((byte) 9, false);
                        break;
                    }
                    showPopup = true;
                    popupText = "\u7b49\u7ea7\u5df2\u8fbe\u4e0a\u9650 \u65e0\u6cd5\u8d2d\u4e70\uff01";
                    break;
                case 5:
                    SmsGameMenu.beginSend((byte) 10, false);
                    break;
                case 6:
                    Hud.setTab(0);
                    Hud.openPage(11);
                    setState(20);
                    Hud.cursor = 0;
                    Input.clear();
                    break;
                default:
                    break;
            }
        } else if (Input.isPressed(8192)) {
            setState(4);
        }
    }

    private static void paintGameMenu(Graphics graphics) {
        Hud.paint(graphics);
    }

    private static void enterGameMenu() {}

    public void showNotify() {}

    /**
     * When the canvas is hidden, music stops and play pauses, except in state 24.
     */
    public void hideNotify() {
        if (Sound.enabled) {
            Sound.stop();
        }
        if (state != 24) {
            paused = true;
        }
    }

    /**
     * Resource layout: an int count followed by that many UTF strings for help, then the same for
     * about. Any exception is printed and leaves the arrays as far as they were read.
     */
    public void readHelpAbout() {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(helpAboutPath));
        try {
            int helpCount = stream.readInt();
            helpTexts = new String[helpCount];
            for (int i = 0; i < helpCount; i++) {
                helpTexts[i] = stream.readUTF();
                System.out.println(helpTexts[i]);
            }
            int aboutCount = stream.readInt();
            aboutTexts = new String[aboutCount];
            for (int i = 0; i < aboutCount; i++) {
                aboutTexts[i] = stream.readUTF();
                System.out.println(aboutTexts[i]);
            }
            stream.close();
            stream = null;
        } catch (Exception e) {
            System.out.println("readHelpAboutInfo() " + e.getMessage());
        }
    }

    /**
     * questGroupId is 1-based. Opens the detail panel and the quest list panel. The detail text
     * starts offset by the panel height, so it scrolls in from the bottom.
     */
    private static void initQuestList() {
        Input.clear();
        questGroup = QuestGroup.groups[questGroupId - 1];
        savedQuestGroup = questGroup;
        questScroll = 0;
        questCursor = 0;
        questCount = questGroup.count;
        Menus.mainPanel = Menus.open(detailRect[1], detailRect[2], detailRect[3], detailRect[4], 6, Menus.panelColor, 3);
        detailScroll = detailRect[4];
        Menus.listPanel = Menus.open(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, Menus.panelColor, 3);
    }

    /**
     * Clears input and removes both panels when the quest screen is left.
     */
    private static void releaseQuestList() {
        Input.clear();
        Menus.remove(Menus.mainPanel);
        Menus.remove(Menus.listPanel);
    }

    /**
     * Modal flags are checked in a fixed order, and only the first one set handles input:
     * description, submit text, reward, the two notices, the accept prompt, then the list itself.
     */
    private static void updateQuestList() {
        if (showQuestDesc) {
            if (Input.isPressed(16384)) {
                showQuestDesc = false;
                Menus.remove(Menus.messagePanel);
                Menus.mainPanel = Menus.open(detailRect[1], detailRect[2], detailRect[3], detailRect[4], 6, Menus.panelColor, 3);
                Menus.listPanel = Menus.open(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, Menus.panelColor, 3);
            }
        } else if (showQuestSubmit) {
            if (Input.isPressed(16384)) {
                showQuestSubmit = false;
                showReward = true;
            }
        } else if (showReward) {
            if (Input.isPressed(16384)) {
                showReward = false;
                Menus.remove(Menus.messagePanel);
                Menus.mainPanel = Menus.open(detailRect[1], detailRect[2], detailRect[3], detailRect[4], 6, Menus.panelColor, 3);
                Menus.listPanel = Menus.open(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, Menus.panelColor, 3);
                // The quest's script runs once the reward message is closed.
                Battle.run(questGroup.questIds[questScroll + questCursor]);
            }
        } else if (alreadyAccepted) {
            if (Input.isPressed(16384)) {
                alreadyAccepted = false;
            }
        } else if (alreadyDone) {
            if (Input.isPressed(16384)) {
                alreadyDone = false;
            }
        } else if (confirmAccept) {
            if (Input.isPressed(1)) {
                confirmChoice = 0;
            }
            if (Input.isPressed(2)) {
                confirmChoice = 1;
            }
            if (Input.isPressed(16384)) {
                switch (confirmChoice) {
                    case 0:
                        // Accepting sets the quest to state 1 and replaces both panels with the
                        // message panel showing its description.
                        Quest.all[questGroup.questIds[questScroll + questCursor]].state = 1;
                        confirmAccept = false;
                        confirmChoice = 0;
                        showQuestDesc = true;
                        Menus.remove(Menus.mainPanel);
                        Menus.remove(Menus.listPanel);
                        Menus.messagePanel = Menus.open(messageRect[1], messageRect[2], messageRect[3], messageRect[4], 6, Menus.panelColor, 3);
                        break;
                    case 1:
                        confirmAccept = false;
                        confirmChoice = 0;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // The list shows three rows: questCursor runs 0 to 2 within the window and questScroll
            // is the window's offset. On the top row, up scrolls; on the bottom row, down scrolls
            // while entries remain.
            if (Input.isPressed(1)) {
                alreadyDone = false;
                alreadyAccepted = false;
                if (questCursor == 0) {
                    if (questScroll != 0) {
                        questScroll--;
                    }
                } else {
                    questCursor--;
                }
            } else if (Input.isPressed(2)) {
                alreadyDone = false;
                alreadyAccepted = false;
                if (questScroll + questCursor + 1 < questGroup.count) {
                    if (questCursor < 2) {
                        questCursor++;
                    } else {
                        questScroll++;
                    }
                }
            }
            // Confirm acts by quest state: 0 asks to accept, 99 marks the quest 100 and shows its
            // submit text, 100 reports it done, and anything else reports it already accepted.
            if (Input.isPressed(16384)) {
                if (Quest.all[questGroup.questIds[questScroll + questCursor]].state == 0) {
                    confirmAccept = true;
                } else if (Quest.all[questGroup.questIds[questScroll + questCursor]].state == 99) {
                    Quest.all[questGroup.questIds[questScroll + questCursor]].state = 100;
                    showQuestSubmit = true;
                    Menus.remove(Menus.mainPanel);
                    Menus.remove(Menus.listPanel);
                    Menus.messagePanel = Menus.open(messageRect[1], messageRect[2], messageRect[3], messageRect[4], 6, Menus.panelColor, 3);
                } else if (Quest.all[questGroup.questIds[questScroll + questCursor]].state == 100) {
                    alreadyDone = true;
                } else {
                    alreadyAccepted = true;
                }
            }
            // Back leaves the quest screen for the script state.
            if (Input.isPressed(8192)) {
                setState(16);
            }
        }
    }

    /**
     * With the panels ready, shows the message that a modal flag selects, or else the list and the
     * scrolling detail.
     */
    private static void paintQuestList(Graphics graphics) {
        paintWorld(graphics);
        if (Menus.ready) {
            if (showQuestDesc) {
                graphics.setColor(16711680);
                drawMessage(graphics, Quest.all[questGroup.questIds[questScroll + questCursor]].description, messageRect, 16776960, 16776960, false);
            } else if (showQuestSubmit) {
                graphics.setColor(16711680);
                drawMessage(graphics, Quest.all[questGroup.questIds[questScroll + questCursor]].submitText, messageRect, 16776960, 16776960, false);
            } else if (showReward) {
                graphics.setColor(16711680);
                drawMessage(graphics,
                        "\u83b7\u5f97\u5956\u52b1\uff1a" + describeReward(questGroup.questIds[questScroll + questCursor]),
                        messageRect, 16776960, 16776960, false);
            } else {
                paintQuestItems(graphics, questListRect, 16777215, 65535);
                paintQuestDetail(graphics, detailRect, 16777215, 65535);
            }
        }
    }

    /**
     * Joins up to four parts with commas. The main and bonus rewards appear as a labelled amount
     * for the listed types; other types add nothing. Then come an item name and an equipment name,
     * each followed by X and its count.
     */
    public static String describeReward(int questId) {
        Quest quest = Quest.all[questId];
        String text = "";
        // -32768 marks an unused reward slot
        if (quest.rewardType != -32768) {
            switch (quest.rewardType) {
                case 1:
                    text = text + "\u6700\u5927\u751f\u547d+" + quest.rewardAmount;
                    break;
                case 3:
                    text = text + "\u6700\u5927\u9b54\u6cd5+" + quest.rewardAmount;
                    break;
                case 4:
                    text = text + "\u653b\u51fb\u529b+" + quest.rewardAmount;
                    break;
                case 5:
                    text = text + "\u9632\u5fa1\u529b+" + quest.rewardAmount;
                    break;
                case 14:
                    text = text + "\u91d1\u94b1+" + quest.rewardAmount;
                    break;
                case 19:
                    text = text + "\u7b49\u7ea7+" + quest.rewardAmount;
                    break;
                case 35:
                    text = text + "\u7ecf\u9a8c\u503c+" + quest.rewardAmount;
                    break;
                default:
                    break;
            }
        }
        if (quest.bonusType != -32768) {
            if (text != "") {
                text = text + ",";
            }
            switch (quest.bonusType) {
                case 1:
                    text = text + "\u6700\u5927\u751f\u547d+" + quest.bonusAmount;
                    break;
                case 3:
                    text = text + "\u6700\u5927\u9b54\u6cd5+" + quest.bonusAmount;
                    break;
                case 4:
                    text = text + "\u653b\u51fb\u529b+" + quest.bonusAmount;
                    break;
                case 5:
                    text = text + "\u9632\u5fa1\u529b+" + quest.bonusAmount;
                    break;
                case 14:
                    text = text + "\u91d1\u94b1+" + quest.bonusAmount;
                    break;
                case 19:
                    text = text + "\u7b49\u7ea7+" + quest.bonusAmount;
                    break;
                case 35:
                    text = text + "\u7ecf\u9a8c\u503c+" + quest.bonusAmount;
                    break;
                default:
                    break;
            }
        }
        if (quest.itemId != -32768) {
            if (text != "") {
                text = text + ",";
            }
            Item item = Item.create((short) 1, quest.itemId);
            text = text + item.getName() + "X" + quest.itemAmount;
        }
        if (quest.equipId != -32768) {
            if (text != "") {
                text = text + ",";
            }
            Item equip = Item.create((short) 0, quest.equipId);
            text = text + equip.getName() + "X" + quest.equipAmount;
        }
        return text;
    }

    /**
     * Draws up to three rows starting at questScroll, numbered from 1 and prefixed by a label
     * chosen by quest.kind. The cursor row uses selectedColor, finished quests (state 100) grey,
     * and others color.
     */
    public static void paintQuestItems(Graphics graphics, int[] rect, int selectedColor, int color) {
        for (int i = 0; i < 3; i++) {
            if (questScroll + i >= questGroup.count) {
                return;
            }
            Quest quest = Quest.all[questGroup.questIds[questScroll + i]];
            String line;
            if (quest.kind == 0) {
                line = (questScroll + i + 1) + "." + "\u4e3b\u7ebf:" + quest.title;
            } else {
                line = (questScroll + i + 1) + "." + "\u652f\u7ebf:" + quest.title;
            }
            if (questCursor == i) {
                graphics.setColor(selectedColor);
                graphics.drawString(line, rect[1], rect[2] + i * 20, 0);
            } else if (quest.state == 100) {
                graphics.setColor(125, 125, 125);
                graphics.drawString(line, rect[1], rect[2] + i * 20, 0);
            } else {
                graphics.setColor(color);
                graphics.drawString(line, rect[1], rect[2] + i * 20, 0);
            }
        }
    }

    /**
     * The detail text joins the summary, a status label for states 0, 1, 99 and 100, and the
     * reward with '|' separators, and scrolls up 2 pixels per frame. Example: panel top 10, height
     * 80. The offset starts at 80 and jumps back to 80 once -detailScroll exceeds the text bottom
     * minus 10.
     */
    public static void paintQuestDetail(Graphics graphics, int[] rect, int highlightColor, int color) {
        if (alreadyAccepted) {
            graphics.setColor(color);
            graphics.drawString("\u4f60\u5df2\u7ecf\u63a5\u53d7\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01", rect[1], rect[2], 0);
        } else if (alreadyDone) {
            graphics.setColor(color);
            graphics.drawString("\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01", rect[1], rect[2], 0);
        } else if (confirmAccept) {
            graphics.setColor(color);
            graphics.drawString(acceptPrompt, rect[1], rect[2], 0);
            switch (confirmChoice) {
                case 0:
                    graphics.setColor(highlightColor);
                    graphics.drawString("\u662f", rect[1], rect[2] + 20, 0);
                    graphics.setColor(color);
                    graphics.drawString("\u5426", rect[1], rect[2] + 40, 0);
                    break;
                case 1:
                    graphics.setColor(color);
                    graphics.drawString("\u662f", rect[1], rect[2] + 20, 0);
                    graphics.setColor(highlightColor);
                    graphics.drawString("\u5426", rect[1], rect[2] + 40, 0);
                    break;
                default:
                    break;
            }
        } else {
            Quest quest = Quest.all[questGroup.questIds[questScroll + questCursor]];
            String status = "";
            switch (quest.state) {
                case 0:
                    status = "\u672a\u63a5\u53d7";
                    break;
                case 1:
                    status = "\u672a\u5b8c\u6210";
                    break;
                case 99:
                    status = "\u5df2\u5b8c\u6210,\u672a\u63d0\u4ea4";
                    break;
                case 100:
                    status = "\u5df2\u5b8c\u6210";
                    break;
                default:
                    break;
            }
            String info = quest.summary + "|" + "\u4efb\u52a1\u72b6\u6001\uff1a" + status;
            String detail = info + "|\u4efb\u52a1\u5956\u52b1\uff1a|" + describeReward(questGroup.questIds[questScroll + questCursor]);
            graphics.setColor(color);
            int textBottom = drawWrappedText(graphics, detail, detailScroll -= 2, rect, 20);
            // Restart the scroll once the text has passed the top
            if (-detailScroll > textBottom - rect[2]) {
                detailScroll = rect[4];
            }
        }
    }

    /**
     * Splits text at '|' (char 124) or where the accumulated width passes rect[3]. Each line is
     * drawn clipped to rect at y + offsetY, centred for anchor 17 or left-aligned for 20, with two
     * pixels between lines. On overflow the index steps back one so the character that did not fit
     * starts the next line. Returns the y below the last line, without offsetY.
     */
    public static int drawWrappedText(Graphics graphics, String text, int offsetY, int[] rect, int anchor) {
        int separator = 124;
        String line = null;
        int lineWidth = 0;
        int x = rect[1];
        int y = rect[2];
        int maxWidth = rect[3];
        int bottom = 0;
        int lineGap = 2;
        int lineStart = 0;
        for (int i = 0; i < text.length(); i++) {
            lineWidth += graphics.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == separator) {
                line = text.substring(lineStart, i - 1 + 1);
                lineStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                i--;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }
            if (line != null) {
                graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
                switch (anchor) {
                    case 17:
                        x = rect[1] + rect[3] / 2;
                        graphics.drawString(line, x, y + offsetY, anchor);
                        break;
                    case 20:
                        graphics.drawString(line, x, y + offsetY, anchor);
                        break;
                    default:
                        break;
                }
                y += graphics.getFont().getHeight() + lineGap;
                bottom = y;
                line = null;
                graphics.setClip(0, 0, WIDTH, HEIGHT);
            }
        }
        return bottom;
    }

    /**
     * Fills lines greedily in the small system font: end grows until the substring reaches the
     * width minus padding, then steps back one. A '#' ends the line early and is skipped. Lines
     * sit one font height apart from top + 2.
     */
    public static void drawMessage(Graphics graphics, String text, int[] rect, int color, int innerColor, boolean outlined) {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int padding = 2;
        int topPadding = 2;
        int start = 0;
        int end = 0;
        int lineHeight = smallFont.getHeight();
        int left = rect[1];
        int width = rect[3];
        int top = rect[2];
        int x = left + padding;
        graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
        graphics.setFont(smallFont);
        graphics.setColor(color);
        boolean done = false;
        boolean lineBreak = false;
        int line = 0;
        // '#' forces a line break
        while (!done) {
            while (smallFont.stringWidth(text.substring(start, end)) < width - 2 * padding) {
                end++;
                if (end > text.length()) {
                    done = true;
                    break;
                }
                if (end < text.length() && text.charAt(end) == '#') {
                    lineBreak = true;
                    break;
                }
            }
            if (!lineBreak) {
                end--;
            }
            if (outlined) {
                drawOutlinedString(graphics, text.substring(start, end), x, top + line * lineHeight + topPadding, color, innerColor, 0);
            } else {
                graphics.drawString(text.substring(start, end), x, top + line * lineHeight + topPadding, Graphics.TOP | Graphics.LEFT);
            }
            if (lineBreak) {
                end++;
            }
            start = end;
            line++;
            lineBreak = false;
        }
    }

    /**
     * Draws the text four times offset by one pixel in outlineColor, then once in color on top.
     */
    private static void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor, int color, int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Blocks starting when the first paid item is valid but unpaid, starting that purchase
     * instead. It also blocks when checkEmulator is set and isEmulator reports true.
     */
    private static boolean checkStartAllowed() {
        if (SmsGameMenu.validFlags[0] && !SmsGameMenu.paidFlags[0]) {
            SmsGameMenu.beginSend((byte) 0, true);
            return false;
        }
        if (isEmulator() && checkEmulator) {
            System.out.println("\u4e0d\u80fd\u5728\u6a21\u62df\u5668\u4e0a\u8fd0\u884c");
            return false;
        }
        return true;
    }

    /**
     * Reads the first byte of the switch resource: 57 turns the emulator check off, any other
     * value turns it on. If the resource cannot be read, the exception is printed and
     * checkEmulator keeps its previous value.
     */
    public static final void readSwitch() {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));
            if (stream == null) {
                System.out.println(">>ERROR! \uff01\uff01\uff01\uff01\u6ca1\u6709\u6b63\u786e\u5bfc\u5165\u3010switch\u3011\u6587\u4ef6\uff01\uff01\uff01\uff01\u68c0\u67e5\u6b64\u6587\u4ef6");
            }
            checkEmulator = stream.readByte() != 57;
        } catch (Exception e) {
            System.out.println(">>ERROR! \uff01\uff01\uff01\uff01\u6ca1\u6709\u6b63\u786e\u5bfc\u5165\u3010switch\u3011\u6587\u4ef6\uff01\uff01\uff01\uff01\u68c0\u67e5\u6b64\u6587\u4ef6");
        }
    }

    /**
     * Returns true when either of two classes, named by the byte arrays, can be loaded, or when
     * the runtime's total memory is exactly 8000000 bytes.
     */
    public static final boolean isEmulator() {
        boolean detected = false;
        try {
            if (!detected && Class.forName(new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65,
                    112, 112, 108, 101, 116})) != null) {
                detected = true;
            }
        } catch (ClassNotFoundException e) {}
        try {
            if (!detected && Class.forName(new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108,
                    97, 116, 111, 114})) != null) {
                detected = true;
            }
        } catch (ClassNotFoundException e) {}
        if (!detected && Runtime.getRuntime().totalMemory() == 8000000L) {
            detected = true;
        }
        return detected;
    }

    /**
     * Draws only the highlighted main menu entry, bottom-centred at textY between the two arrows.
     */
    private static void drawTitle(Graphics graphics) {
        graphics.setColor(16764023);
        graphics.drawString(mainMenuItems[menuIndex], 120, textY, 33);
    }
}
