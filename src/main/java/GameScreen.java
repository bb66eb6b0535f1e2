/*
 * Runs a falling-block puzzle game on a MIDP canvas. Each onTick first advances the per-state
 * logic in updateState, using key flags from the previous tick, then polls keys in updateInput and
 * keeps music and the frame-rate count current. onPaint and draw render whatever the current state
 * needs through a back buffer and a separate menu buffer. Levels and pieces come from a byte array
 * read through the shared cursor dataPtr: loadLevel and loadSprites fill the board, and
 * chooseNextPiece and placeBlock feed it pieces. Options, progress and high scores persist in a
 * record store through loadPrefs and savePrefs. initGame, started from the loading state, must
 * finish before menus or level data are used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game, menu and layout state all live in fields shared by the update and draw paths. A few
 * values, such as the level clock and the popup list, are static so the static helpers can reach
 * them.
 */
public final class GameScreen extends GameEngine {

    /**
     * Level and piece definitions. The first int is the offset of the level table, and pieces
     * follow as size-prefixed records from offset 4. Null until initGame loads it;
     * chooseNextPiece, loadLevel and loadSprites return at once while it is null.
     */
    public byte[] data;
    /**
     * Read cursor shared by readByte, readShort, readInt and the seek helpers. Any method that
     * seeks moves it, including drawPiecePreview during painting, so every reader seeks first
     * instead of relying on where an earlier call left it.
     */
    public int dataPtr;
    public int primaryCommandType;
    public int secondaryCommandType = 0;
    public String[] labels;
    public static String separator = SpriteCache.newLine + SpriteCache.newLine;
    /**
     * Default option bits, restored by resetProgress. 15424 is 0x3C40. It includes 0x800 (onStart
     * then loads saved prefs), 0x1000 (tiled board background) and 0x40 (in-game particles), but
     * not the 0x200 music bit.
     */
    public int options = 15424;
    /**
     * Option bits in effect. savePrefs stores them OR-ed with board.flags, and loadPrefs splits
     * the saved int at bit 16: the low half comes back here and the high half goes to the board.
     */
    public int displayFlags = options;
    /**
     * Milliseconds between automatic drops. loadLevel sets it per level and turns -1 into 5000;
     * shouldDrop stretches it by fpsScale/256 when the frame rate is low.
     */
    public int dropDelay = 5000;
    /**
     * A drop is also forced once both the last input and the last drop are at least this many
     * milliseconds old, scaled like dropDelay.
     */
    public int idleDropDelay = 3000;
    /**
     * Pixel size of one grid cell, read from the psize setting in setLayout. Board size, frame
     * insets and popup offsets are all measured in it.
     */
    public int blockSize;
    public String leftLabel;
    public String rightLabel;
    /**
     * The shown* copies hold the labels last turned into native commands, so drawCommands rebuilds
     * commands only when a label changes.
     */
    public String shownLeftLabel;
    public String shownRightLabel;
    /**
     * Time of the last frame that removed or started vanishing blocks. pendingScore is reported
     * only scoreDisplayDelay ms after this, so a chain of clears is summed into one message.
     */
    public long lastClearTime = 0L;
    /**
     * Points collected since the last score message. In mode 2, the sum of one chain is what is
     * compared with requiredScore.
     */
    public int pendingScore = 0;
    public int lastScore = 0;
    public int scoreDisplayDelay = 1000;
    /**
     * Replaced in initGame by the ttl of the blocks sprite, then passed to board.activateBodies
     * every frame.
     */
    public int blockValue = 1000;
    public int colorCount = 6;
    /**
     * Highest colour count already announced by popup in special levels. startGame resets it, so
     * each new game announces the count again.
     */
    public int shownColorCount = 0;
    /**
     * Mode 0 to 4. It picks the win rule in advanceLevel and the indicators in drawStatus, and it
     * indexes MODE_NAMES after drawStatus clamps it into range.
     */
    public int gameMode = 0;
    /**
     * Length of targetCounts. Every tile type produced by toBlockType plus a colour index must
     * stay below it.
     */
    public int blockTypes = 14;
    public String title = "";
    /**
     * Set at the end of onTick, so updateState and updateInput see the previous tick's time.
     */
    public long now = 0L;
    public long lastSecond = 0L;
    public int secondsElapsed = 0;
    /**
     * Play time of the last drop. dropBlockReady is true at a level start, so the first frame
     * drops without waiting on this value.
     */
    public long lastDropTime = -1L;
    public long pauseStart = 0L;
    /**
     * pauseStart marks when the clock stopped. pausedTotal sums every span spent outside state 2
     * and is subtracted when elapsedMs is derived.
     */
    public long pausedTotal = 0L;
    /**
     * Drives both updateState and draw. -1 splash, 0 loading, 1 menu, 2 play, 3 pause, 4 quit, 6
     * info text, 7 level intro, 8 game over, 9 name entry, 10 scores, 12 level text during play,
     * 14 board drop-in, 15 slide to the next level, 16 end slide.
     */
    public int state = -1;
    public int stateBeforePause = -1;
    /**
     * State to enter once a window slide-out has finished. updateState holds state at the old
     * value until draw reports the end of the slide.
     */
    public int returnState = -1;
    public boolean loaded = false;
    /**
     * Where an info, name-entry or score window leads once confirmed. Reset to the menu (1) after
     * use.
     */
    public int nextState = 1;
    /**
     * Set by pause and resume and consumed by updateState, which then opens the pause window.
     */
    public boolean pauseRequested = false;
    /**
     * Length of window slides in milliseconds. initGame reads it from the fx setting, and a value
     * of zero or less turns slides off.
     */
    public long transitionTime = 300L;
    public boolean effectsEnabled = true;
    /**
     * effectsEnabled is the configured switch. effectsDisabled is the per-frame switch: name entry
     * and debug mode raise it, and updateState lowers it again while effects are enabled.
     */
    public boolean effectsDisabled = false;
    public boolean inTraining = false;
    /**
     * Set in training by select or fire. It makes the next level count as reached regardless of
     * the win rule.
     */
    public boolean skipRequested = false;
    public long transitionStart = 0L;
    /**
     * Set by draw when a slide-out ends, so the next updateState switches to returnState.
     */
    public boolean transitionDone = false;
    /**
     * True while a window is sliding out. draw then keeps the old window image instead of drawing
     * new content into the menu buffer.
     */
    public boolean stateChanged = false;
    /**
     * Picks the horizontal slide direction: left sets it; right, fire, back and any state change
     * clear it.
     */
    public boolean slideBackward = false;
    public boolean animating = true;
    /**
     * Board shake end time, pushed forward by shakeDuration whenever blocks are removed.
     */
    public long shakeUntil = 0L;
    public long shakeDuration = 300L;
    /**
     * Play time of the current level in milliseconds. It is derived only in state 2 and zeroed
     * during the drop-in animation. It is static, so it keeps its value across levels.
     */
    public static long elapsedMs = 0L;
    public static long levelStartTime = -1L;
    /**
     * animStart of -1 tells draw to begin a new transition animation. animElapsed then runs from 0
     * to animDuration, which is dropInDuration plus any resize time.
     */
    public static long animStart = 0L;
    public static long animElapsed = 0L;
    public static long animDuration = 500L;
    public static long resizeDuration = 250L;
    public static long resizeTime = 0L;
    public static long dropInDuration = 500L;
    public boolean animFinished = false;
    /**
     * 0 until the first frame in state 2 after a level start, when updateState fixes
     * levelStartTime and sets it to 1.
     */
    public static long levelStarted = 0L;
    /**
     * Comma-separated language codes, possibly replaced by the setLanguage setting. onStart splits
     * them into languages and looks up each display name.
     */
    public String language = "en";
    public Vector languages = new Vector();
    public Vector languageNames = new Vector();
    /**
     * Chosen language. It stays null until prefs are read or a language is picked; savePrefs
     * writes null as an empty string.
     */
    public String languageCode;
    public String message = "";
    public String levelMessage = "";
    /**
     * Pages of the current message. null makes draw wrap the message again on its next full
     * repaint.
     */
    public Vector messageLines = new Vector();
    /**
     * Cleared while popups, effects or vanishing blocks are still running, which holds a finished
     * level on screen until they end.
     */
    public boolean canAdvance = true;
    public boolean dropAllowed = true;
    /**
     * The win condition of the current level was met. Block drops stop until the level changes.
     */
    public boolean levelChanged = false;
    public boolean levelLabelShown = false;
    /**
     * Set when the level after the current one would be 51, so play ends with the end slide (state
     * 16) instead of returning to the menu.
     */
    public boolean levelCompleted = false;
    public long lastInputTime = 0L;
    /**
     * listIndex is the shown page of a message, listSize the page count, and listStartIndex the
     * page to open on the next wrap.
     */
    public int listIndex = 0;
    public int listSize = 0;
    public int listStartIndex = 0;
    public int loadProgress = 0;
    public String loadingItem = "";
    public String shownLoadingItem = "";
    /**
     * Counted down by draw while the loading text is shown. initGame runs once it reaches zero, so
     * the text has been painted first.
     */
    public int loadSteps = 5;
    public int gridRows = 8;
    public int gridCols = 8;
    public int maxGridCols = 8;
    public int maxGridRows = 8;
    /**
     * Grid width currently drawn. When it differs from gridCols, the drop-in animation first
     * resizes the frame.
     */
    public int shownGridCols = -1;
    /**
     * Per indicator: the rectangle from the indicators setting, plus the last drawn text and
     * value, so drawIndicatorValue redraws only on change.
     */
    public int[][] indicatorRects;
    public String[] indicatorTexts;
    public int[] indicatorValues;
    public int[] spawnTable;
    /**
     * Score at which a special level last advanced. One score value can then advance only one
     * level.
     */
    public int lastLevelUpScore = -1;
    /**
     * 0 in training levels, where pieces come in fixed list order; -1 elsewhere, where they are
     * drawn by weight.
     */
    public int hintMode = 1;
    /**
     * Pieces placed since the spawn list was loaded. In training it selects the next entry of the
     * list.
     */
    public int spawnCount = 0;
    /**
     * Short mode names indexed by gameMode, shown by the mode indicator.
     */
    public static final String[] MODE_NAMES = {"cl", "e", "ch", "m", "p"};
    /**
     * Entries are int[]{piece record, kind, weight}. updateSpawnList keeps at most one entry per
     * piece and kind pair.
     */
    public static Vector spawnList = new Vector();
    /**
     * Each entry is a Vector of long[]{start, duration} and the popup content built by addPopup.
     */
    public static Vector popups = new Vector();
    public static Vector levelSprites = new Vector();
    /**
     * Level numbering: 1 to 50 normal, 51 final, 52 to 57 training, 58 to 85 special.
     */
    public int currentLevel = -1;
    public static int levelCount = 50;
    public int targetLevel = 1;
    /**
     * Highest level reached. refreshMenu unlocks the level entries up to it.
     */
    public int highestLevel = 0;
    public int tutorialDone = 0;
    /**
     * Score messages in mode 2 whose chain reached requiredScore. The level ends once it reaches
     * requiredCount.
     */
    public int clearedCount = 0;
    public int requiredCount = 0;
    public int requiredScore = 0;
    /**
     * Milliseconds once loadLevel has scaled the stored seconds; -1 means no limit.
     */
    public int timeLimit = 0;
    public int repeatDelay = 50;
    /**
     * Key repeat timing: the first repeat waits initialRepeatDelay, later ones repeatDelay.
     * repeatInterval is the current wait, 0 while no key is held.
     */
    public int initialRepeatDelay = 1000;
    public long lastRepeatTime = 0L;
    public long repeatInterval = 0L;
    public long lastStarTime = 0L;
    public boolean keyRepeatEnabled = true;
    /**
     * Blocks removed in the latest frame, and the sparkles of the final level. Particles and
     * explosions are drawn from this list.
     */
    public Vector sprites = new Vector();
    public Vector effects;
    public Vector explosions;
    /**
     * Bonus pieces still available, 0 to 9. chooseNextPiece gives each kind weight 1 while its
     * count is not zero.
     */
    public int bombCount;
    public int dynamiteCount;
    /**
     * Score at which the last bonus piece was granted; the next one comes 25 points later.
     */
    public int lastBonusScore;
    public int vanishingCount;
    public long effectDuration;
    public String nameAlphabet;
    public String nameInput;
    public String shownNameInput;
    public int maxNameLength;
    /**
     * Where the last line of the message window ended, recorded by drawMessageWindow. Name entry
     * draws the typed name there.
     */
    public static int nameTextX = 0;
    public static int nameTextY = 0;
    public int alphabetIndex;
    /**
     * savedVersion is read from prefs. initGame compares it with currentVersion to detect a first
     * start of this build.
     */
    public int currentVersion;
    public int savedVersion;
    public int savedMode;
    /**
     * Current and target width, in pixels, of the frame inset that narrows the grid to fewer
     * columns during the resize animation.
     */
    public int frameInset;
    public int targetFrameInset;
    /**
     * True on frames where held keys count as a new press under the repeat timing. Most state
     * handlers act only then.
     */
    public boolean keyFired;
    public boolean clockStopped;
    /**
     * Forces the next shouldDrop call to drop. Set at level and game start, cleared once a drop
     * happens.
     */
    public boolean dropBlockReady;
    public boolean gameInProgress;
    /**
     * Set whenever the track or sound option may have changed. onTick then restarts or stops music
     * outside the splash and loading states.
     */
    public boolean musicDirty;
    public int currentTrack;
    public boolean debugMode;
    public boolean allLevelsUnlocked;
    /**
     * Ring buffer of the last 16 fired key states, scanned for the unlock and debug key sequences.
     */
    public int[] keysArray;
    public int keysArrayIndex;
    public boolean extraModeUnlocked;
    public boolean debugMenuUnlocked;
    /**
     * graphics always draws into backBuffer. bufferGraphics draws into menuBuffer, which is the
     * same image until initGame manages to allocate a separate one.
     */
    public Graphics graphics;
    public Graphics bufferGraphics;
    public int clearedBlocks;
    public int score;
    /**
     * Value compared against the high-score table: score, cleared blocks or seconds, depending on
     * level and mode. highScoreSlot is the index it would take, or -1.
     */
    public int scoreCurrent;
    public int highScoreSlot;
    /**
     * Score at which the level is won. It is score plus scoreGoal for normal levels and scoreGoal
     * alone for special ones.
     */
    public int targetScore;
    public int scoreGoal;
    /**
     * Score, cleared blocks and clock at the last level start. loadPrefs resumes from these
     * values.
     */
    public int savedScore;
    public int savedClearedBlocks;
    public long savedTime;
    /**
     * Block simulation. It is also where the upper option bits are kept in board.flags.
     */
    public PhysicsWorld board;
    public Image backBuffer;
    /**
     * Window image. Menus and messages are drawn into it and slid over backBuffer.
     */
    public Image menuBuffer;
    /**
     * End time of the current splash; -1 before the first one, which makes the splash state show
     * one at once.
     */
    public long splashEndTime;
    public int splashCount;
    public int splashIndex;
    public boolean forceRepaint;
    /**
     * Input of the latest poll: moveX and moveY are -1, 0 or 1, and the pressed flags are 0 or 1.
     */
    public int moveX;
    public int moveY;
    public int firePressed;
    public int backPressed;
    public int selectPressed;
    public int totalMoveX;
    public int totalMoveY;
    public int switchPressed;
    public int switchPressedAlt;
    public int layoutMode;
    /**
     * Board rectangle for the current column count. drawWindow centres it inside the grid area.
     */
    public int boardW;
    public int boardH;
    public int boardX;
    public int boardY;
    /**
     * Grid area sized for maxGridCols by maxGridRows, centred in the frame by setLayout.
     */
    public int gridX;
    public int gridY;
    public int gridPxW;
    public int gridPxH;
    /**
     * Inner frame: the view minus the iframe insets.
     */
    public int frameX;
    public int frameY;
    public int frameW;
    public int frameH;
    /**
     * Reference layout size. Indicator and window positions are given for it and shifted or scaled
     * by the difference to the view.
     */
    public int baseW;
    public int baseH;
    /**
     * View rectangle, centred on the screen. offsetX and offsetY shift the board during shakes and
     * slides.
     */
    public int viewX;
    public int viewY;
    public int offsetX;
    public int offsetY;
    public int viewW;
    public int viewH;
    /**
     * Four-value margin arrays (left, top, right, bottom) from the settings, used by layoutWindow.
     */
    public int[] popupMargins;
    public int[] menuMargins;
    public int[] textMargins;
    /**
     * Window rectangle and its content area inside textMargins, as last computed by layoutWindow.
     * windowX of -1 makes drawMessageWindow lay the window out again.
     */
    public int windowX;
    public int windowY;
    public int windowW;
    public int windowH;
    public int contentX;
    public int contentY;
    public int contentW;
    public int contentH;
    /**
     * Both set in initGame when baseH is 65 or less. Text then uses the compact format, and soft
     * keys and the board cursor are drawn by the game.
     */
    public static boolean compactText = false;
    public static boolean smallScreen = false;
    public int screenW;
    public int screenH;
    /**
     * Requested view size from the canvasWidth and canvasHeight settings. -1 means use the full
     * screen.
     */
    public int canvasW;
    public int canvasH;
    public int fps;
    public int fpsMin;
    /**
     * Factor over 256 that shouldDrop applies to drop delays when fps falls below fpsMin.
     */
    public int fpsScale;
    /**
     * Group id of the falling piece. placeBlock increments it for each new piece, and push and
     * rotate act on this group.
     */
    public int pieceId;
    public int fpsCounter;
    public boolean repaintAll;
    /**
     * Record index of the next piece, or -1 when none is left. shownPiece is the pieceId whose
     * preview was last drawn.
     */
    public int nextPiece;
    public int shownPiece;
    /**
     * Tile types for the cells of nextPiece, filled by colorizePiece. Twelve entries, so a piece
     * can have at most twelve cells.
     */
    public int[] tileIds;
    /**
     * Remaining block count per tile type in mode 1. targetTypes names the four types shown and
     * checked.
     */
    public int[] targetCounts;
    public int[] targetTypes;
    public MenuItem activeMenu;
    public MenuItem mainMenu;
    public MenuItem levelMenu;
    public MenuItem soundMenu;
    public MenuItem languageMenu;
    public MenuItem newGameMenu;
    public MenuItem confirmMenu;
    public MenuItem levelConfirmMenu;
    public MenuItem returnMenu;
    /**
     * Mode picked in the play menu, -1 when none. Special levels copy it into gameMode.
     */
    public int selectedMode;
    public static int scoreTable = 0;
    /**
     * Three tables of five ranks each, laid out as table * 5 + rank with rank 0 best.
     */
    public int[] scores;
    public String[] scoreNames;
    /**
     * Score at the start of each level, recorded by advanceLevel.
     */
    public int[] levelScores;
    /**
     * Start and end offsets of the current window slide, interpolated by slidePosition.
     */
    public int slideFromX;
    public int slideToX;
    public int slideFromY;
    public int slideToY;

    /**
     * targetCounts is sized by blockTypes, so every tile type can be counted. levelScores has one
     * entry beyond levelCount.
     */
    public GameScreen() {
        effects = new Vector();
        explosions = new Vector();
        bombCount = 0;
        dynamiteCount = 0;
        lastBonusScore = 0;
        vanishingCount = 0;
        effectDuration = 1000L;
        shownNameInput = "";
        maxNameLength = 8;
        alphabetIndex = 0;
        currentVersion = 535753693;
        savedVersion = -1;
        savedMode = 0;
        frameInset = 0;
        targetFrameInset = 0;
        keyFired = false;
        clockStopped = true;
        dropBlockReady = true;
        gameInProgress = false;
        musicDirty = false;
        currentTrack = -1;
        debugMode = false;
        allLevelsUnlocked = false;
        keysArrayIndex = 0;
        extraModeUnlocked = false;
        debugMenuUnlocked = false;
        clearedBlocks = 0;
        score = 0;
        scoreCurrent = 0;
        highScoreSlot = 0;
        targetScore = 50;
        scoreGoal = 0;
        savedScore = 0;
        savedClearedBlocks = 0;
        savedTime = 0L;
        board = new PhysicsWorld();
        backBuffer = null;
        splashEndTime = -1L;
        splashCount = 0;
        splashIndex = 0;
        forceRepaint = false;
        switchPressed = 0;
        switchPressedAlt = 0;
        layoutMode = 1;
        offsetX = 0;
        offsetY = 0;
        canvasW = -1;
        canvasH = -1;
        fps = 50;
        fpsMin = 35;
        fpsScale = 256;
        pieceId = 0;
        fpsCounter = 0;
        repaintAll = true;
        nextPiece = -1;
        shownPiece = -1;
        targetCounts = new int[blockTypes];
        targetTypes = new int[4];
        activeMenu = null;
        selectedMode = -1;
        scores = new int[15];
        scoreNames = new String[15];
        levelScores = new int[levelCount + 1];
    }

    /**
     * Works out which high-score table the current result belongs to and
     * returns true if it beats an entry there.
     */
    private boolean findScoreSlot() {
        scoreTable = 0;
        scoreCurrent = score;
        highScoreSlot = -1;
        // Special levels keep their own tables. Mode 0 ranks by cleared blocks; every other mode
        // ranks by whole seconds played.
        if (isSpecialLevel(currentLevel)) {
            if (gameMode == 0) {
                scoreTable = 1;
                scoreCurrent = clearedBlocks;
            } else {
                scoreTable = 2;
                scoreCurrent = (int) elapsedMs / 1000;
            }
        }
        // Scans from the worst rank up and keeps the best rank beaten. Example: table 0 holds 100,
        // 80, 60, 40, 20 and the score is 70. Ranks 4, 3 and 2 are beaten, so the slot is index 2.
        for (int rank = 4; rank >= 0; rank--) {
            int index = scoreTable * 5 + rank;
            if (scores[index] < scoreCurrent) {
                highScoreSlot = index;
            }
        }
        if (highScoreSlot != -1) {
            return true;
        }
        return false;
    }

    private void initScores() {
        // High scores restart from the def_scores setting. loadPrefs overwrites them when a saved
        // record exists.
        scores = Settings.getIntArray("def_scores", null);
        for (int i = 0; i < 15; i++) {
            scoreNames[i] = "PLAYER";
        }
        clearedBlocks = 0;
        for (int i = 0; i < levelCount + 1; i++) {
            levelScores[i] = 0;
        }
    }

    /**
     * Reads the optional canvas size, preloads listed resources and counts the splashes. It then
     * builds the language list and reads saved prefs before loading the string table, so a saved
     * language is known first.
     */
    public final void onStart() {
        canvasW = Settings.getInt("canvasWidth");
        canvasH = Settings.getInt("canvasHeight");
        SpriteCache.setResourceClass(getClass());
        Enumeration names = Settings.getList("preload").elements();
        while (names.hasMoreElements()) {
            SpriteCache.load((String) names.nextElement());
        }
        splashCount = Settings.getList("splashes").size();
        initScores();
        String setting;
        if ((setting = Settings.getString("setLanguage")) != null) {
            language = setting;
        }
        Vector codes = GameEngine.split(language, ",");
        for (int i = 0; i < codes.size(); i++) {
            String code = (String) codes.elementAt(i);
            languages.addElement(code);
            // Each display name is the setting stored under the language code itself.
            languageNames.addElement(Settings.getString(code));
        }
        // Prefs load only when the 0x800 option bit is set.
        if ((options & 0x800) != 0) {
            loadPrefs();
        }
        labels = loadStrings(languageCode);
    }

    /**
     * Training levels are 52 to 57. startGame opens them until tutorialDone is set, and the level
     * menu opens them through entry 552.
     */
    private static boolean isTrainingLevel(int level) {
        if (level >= 52 && level < 58) {
            return true;
        }
        return false;
    }

    /**
     * Special levels form two ranges: 58 to 71, which startGame opens for mode 0, and 72 to 85,
     * opened for mode 3. advanceLevel stops at the last level of each range.
     */
    private static boolean isSpecialLevel(int level) {
        if (level >= 72 && level < 86 || level >= 58 && level < 72) {
            return true;
        }
        return false;
    }

    public final void onTick(long time) {
        // updateState runs before updateInput, so state handlers act on the key flags of the
        // previous tick.
        updateState();
        updateInput();
        // Cycles tracks 1 to 5 by level. Example: level 3 gives 4 % 5 + 1 = 5. Training always
        // uses track 1 and special levels track 3.
        int track = (currentLevel + 1) % 5 + 1;
        if (isTrainingLevel(currentLevel)) {
            track = 1;
        }
        if (isSpecialLevel(currentLevel)) {
            track = 3;
        }
        if (currentTrack != track) {
            musicDirty = true;
        }
        // Music changes are applied only after the splash and loading states. The 0x200 option bit
        // decides between playing and stopping.
        if (musicDirty && state != 0 && state != -1) {
            if ((displayFlags & 0x200) != 0) {
                soundPlayer.play(track, 0);
            } else {
                soundPlayer.stop();
            }
            currentTrack = track;
            musicDirty = false;
        }
        now = time;
        // Frame-rate counter, updated once per second.
        if (now - lastSecond >= 1000L) {
            // The first second after start only resets the counter, because it does not cover a
            // full measured second.
            if (lastSecond != 0L) {
                fps = fpsCounter;
            }
            fpsCounter = 0;
            lastSecond = now;
            secondsElapsed++;
        }
        fpsCounter++;
        // State 4 means quit: preferences are saved before the engine stops.
        if (state == 4) {
            savePrefs();
            stop();
        }
    }

    /**
     * Stops sound at once. The pause window appears on the next unpaused update, because
     * pauseRequested is set.
     */
    public final void pause() {
        synchronized (this) {
            paused = true;
        }
        soundPlayer.stop();
        pauseRequested = true;
    }

    /**
     * Also sets pauseRequested, so play resumes behind the pause window until the player confirms.
     */
    public final void resume() {
        synchronized (this) {
            paused = false;
        }
        pauseRequested = true;
    }

    /**
     * Formats milliseconds as "MM:SS".
     */
    private static String formatTime(long ms) {
        String minutes;
        if ((minutes = String.valueOf(ms / 1000L / 60L % 100L)).length() == 1) {
            minutes = "0" + minutes;
        }
        String seconds;
        if ((seconds = String.valueOf(ms / 1000L % 60L)).length() == 1) {
            seconds = "0" + seconds;
        }
        return minutes + ":" + seconds;
    }

    /**
     * Polls the key state, applies key repeat timing and derives the
     * direction and action flags.
     */
    private void updateInput() {
        // consumeKeyState returns a bit set: 4 left, 0x20 right, 2 up, 0x40 down, 0x100 fire,
        // 0x2000 and 0x4000 the soft keys, 0x8000 and 0x10000 the two switch keys.
        int keys = consumeKeyState();
        keyFired = false;
        // Nothing held now and nothing held last poll. The interval is reset so the next press
        // fires on its first frame.
        if (keys == 0 && firePressed == 0 && backPressed == 0 && selectPressed == 0 && switchPressed == 0
                && switchPressedAlt == 0) {
            repeatInterval = 0L;
            lastRepeatTime = now;
        } else if (now >= lastRepeatTime + repeatInterval) {
            keyFired = true;
            lastRepeatTime = now;
            if (repeatInterval == 0L) {
                repeatInterval = initialRepeatDelay;
            } else {
                repeatInterval = repeatDelay;
                if (debugMode) {
                    repeatInterval = 5L;
                }
            }
            // updateState clears keyRepeatEnabled on each frame it handles. Outside debug mode a
            // held key therefore fires again only after ten seconds.
            if (!keyRepeatEnabled && !debugMode) {
                repeatInterval = 10000L;
            }
        }
        selectPressed = 0;
        backPressed = 0;
        firePressed = 0;
        moveY = 0;
        moveX = 0;
        if ((keys & 0x100) != 0) {
            firePressed = 1;
        }
        // With swapped soft keys, the 0x2000 and 0x4000 bits trade roles between back and select.
        if (!swapSoftKeys) {
            if ((keys & 0x4000) != 0) {
                backPressed = 1;
            }
            if ((keys & 0x2000) != 0) {
                selectPressed = 1;
            }
        } else {
            if ((keys & 0x2000) != 0) {
                backPressed = 1;
            }
            if ((keys & 0x4000) != 0) {
                selectPressed = 1;
            }
        }
        if ((keys & 4) != 0) {
            moveX = -1;
        }
        if ((keys & 0x20) != 0) {
            moveX = 1;
        }
        if ((keys & 2) != 0) {
            moveY = -1;
        }
        if ((keys & 0x40) != 0) {
            moveY = 1;
        }
        // Left marks the next window slide as backward; right, fire and back make it forward.
        if (firePressed != 0 || backPressed != 0) {
            slideBackward = false;
        }
        if (moveX == 1) {
            slideBackward = false;
        }
        if (moveX == -1) {
            slideBackward = true;
        }
        switchPressed = 0;
        switchPressedAlt = 0;
        if ((keys & 0x8000) != 0) {
            switchPressed = 1;
        }
        if ((keys & 0x10000) != 0) {
            switchPressedAlt = 1;
        }
        // The switch key also leaves debug mode.
        if (keyFired && switchPressed == 1 && debugMode) {
            debugMode = false;
        }
        // Key sequences that toggle unlocking all levels and the debug mode.
        if (keyFired) {
            if (keysArray == null) {
                keysArray = new int[16];
            }
            // The ring keeps the last 16 fired key states, overwriting the oldest.
            keysArray[keysArrayIndex % 16] = keys;
            // The unlock sequence is left, left, left, right, left. The debug sequence is right,
            // right, right, first switch key, right. Each must match whole key states, so no other
            // key may be held.
            int[] unlockSequence = {4, 4, 4, 32, 4};
            int[] debugSequence = {32, 32, 32, 32768, 32};
            // Unlocking all levels reacts only in the menu state.
            if (matchesKeySequence(keysArray, keysArrayIndex, unlockSequence) && state == 1) {
                allLevelsUnlocked = !allLevelsUnlocked;
                repaintAll = true;
            }
            if (matchesKeySequence(keysArray, keysArrayIndex, debugSequence)) {
                debugMode = !debugMode;
                repaintAll = true;
            }
            keysArrayIndex++;
        }
        // In debug mode the direction keys resize the view.
        if (keyFired && debugMode && (moveX != 0 || moveY != 0 || firePressed != 0)) {
            viewW += moveX;
            viewH += moveY;
            if (firePressed != 0) {
                viewW = canvasW;
                viewH = canvasH;
            }
            // setLayout recomputes view, frame and grid for the new size, and fire restores the
            // configured canvas size. Example: each press of right widens the view by one pixel.
            setLayout(viewW, viewH);
            repaintAll = true;
            drawWindow(graphics, repaintAll);
        }
    }

    /**
     * Checks that the last target.length entries, ending with the one at cursor, equal target in
     * order. Example: for five keys start is 12, so indexes cursor+12 to cursor+16 modulo 16 are
     * read: the four entries before cursor, then cursor itself.
     */
    private static boolean matchesKeySequence(int[] history, int cursor, int[] target) {
        int length = target.length;
        int start = 16 - length + 1;
        for (int i = 0; i < length; i++) {
            if (history[(cursor + start + i) % 16] != target[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a piece kind from the data to the first tile type of its blocks, and colorizePiece adds
     * a colour index to it. Example: kind 1 uses three colours, giving types 6 to 8, which
     * updateGame scores with four extra points each. Kinds without a case map to 0.
     */
    private static int toBlockType(int kind) {
        switch (kind) {
            case 0:
                return 0;
            case 1:
                return 6;
            case 2:
                return 12;
            case 3:
                return 11;
            case 5:
                return 13;
            case 7:
                return 9;
            default:
                return 0;
        }
    }

    /**
     * Replaces the spawn entry for the given piece and kind; a zero weight
     * only removes it.
     */
    private static void updateSpawnList(int piece, int kind, int weight) {
        for (int i = 0; i < spawnList.size(); i++) {
            int[] entry = (int[]) spawnList.elementAt(i);
            if (piece == entry[0] && kind == entry[1]) {
                // Steps back after a removal, so the element that slid into this index is checked
                // as well.
                spawnList.removeElementAt(i--);
            }
        }
        if (weight != 0) {
            spawnList.addElement(new int[]{piece, kind, weight});
        }
    }

    /**
     * Picks the next piece by a weighted draw over the spawn list and
     * prepares its tile colours.
     */
    private void chooseNextPiece() {
        if (data == null) {
            return;
        }
        int kind = 0;
        int piece = 0;
        int bombWeight;
        // Bomb (kind 3) and dynamite (kind 2) stay in the draw with weight 1 while any remain,
        // except in mode 1.
        if (bombCount != 0 && gameMode != 1) {
            bombWeight = 1;
        } else {
            bombWeight = 0;
        }
        updateSpawnList(0, 3, bombWeight);
        int dynamiteWeight;
        if (dynamiteCount != 0 && gameMode != 1) {
            dynamiteWeight = 1;
        } else {
            dynamiteWeight = 0;
        }
        updateSpawnList(0, 2, dynamiteWeight);
        // An empty list leaves no next piece, and placeBlock then places nothing.
        if (spawnList.size() == 0) {
            nextPiece = -1;
            return;
        }
        int totalWeight = 0;
        Enumeration entries = spawnList.elements();
        while (entries.hasMoreElements()) {
            totalWeight += ((int[]) entries.nextElement())[2];
        }
        // Weighted draw. Example: weights 3, 1 and 2 make a total of 6; a draw of 4 misses [0,3)
        // and [3,4) and lands in [4,6), so the third entry wins.
        int draw = GameEngine.randomInt(totalWeight);
        // Fixed spawn order: pieces are taken one after another.
        if (hintMode == 0 && totalWeight > 0 && spawnCount >= 0) {
            draw = spawnCount % totalWeight;
        }
        if (draw >= 0 && draw < totalWeight) {
            // In training, once more pieces were placed than the list holds, no further piece
            // comes.
            if (hintMode == 0 && spawnCount > spawnList.size()) {
                nextPiece = -1;
                return;
            }
            int low = 0;
            Enumeration candidates = spawnList.elements();
            while (candidates.hasMoreElements()) {
                int[] entry = (int[]) candidates.nextElement();
                piece = entry[0];
                kind = entry[1];
                if (draw >= low && draw < low + entry[2]) {
                    break;
                }
                low += entry[2];
            }
            nextPiece = piece;
            // Normal pieces use the level's colour count, kind 1 uses three colours, and bonus
            // kinds use a single colour.
            int colors = colorCount;
            if (kind == 1) {
                colors = 3;
            }
            if (kind > 1) {
                colors = 1;
            }
            if (kind == 3) {
                bombCount--;
            }
            if (kind == 2) {
                dynamiteCount--;
            }
            // seekRecord leaves dataPtr at the record body. The cell bytes start one byte after
            // the width and height bytes.
            seekRecord(nextPiece);
            int width = readByte();
            int height = readByte();
            colorizePiece(data, dataPtr + 1, toBlockType(kind), colors, tileIds, width, height);
            return;
        }
        nextPiece = -1;
    }

    /**
     * Decides whether the next piece should be dropped, scaling the delays
     * by the measured frame rate.
     */
    private boolean shouldDrop() {
        boolean drop = false;
        // Below fpsMin, delays are stretched. Example: at 30 fps the factor is 35 * 256 / 31 + 1 =
        // 290, so a 5000 ms drop delay becomes 5664 ms. At 20 fps it would be 427, capped to 400.
        fpsScale = 256;
        if (fps < fpsMin) {
            fpsScale = fpsMin * 256 / (fps + 1) + 1;
        }
        if (fpsScale > 400) {
            fpsScale = 400;
        }
        // A zero result from pushing the falling group by no offset also counts as ready for the
        // next piece.
        if (board.pushGroup(pieceId, 0, 0) == 0) {
            drop = true;
        }
        if (dropBlockReady || elapsedMs - dropDelay * fpsScale / 256 >= lastDropTime) {
            drop = true;
        }
        if (moveX != 0 || moveY != 0 || firePressed != 0) {
            lastInputTime = elapsedMs;
        }
        long sinceInput = elapsedMs - lastInputTime;
        long sinceDrop = elapsedMs - lastDropTime;
        // Negative spans occur when the level clock was reset after the last input or drop, and
        // they also allow a drop.
        if ((sinceInput >= idleDropDelay * fpsScale / 256 || sinceInput < 0L)
                && (sinceDrop >= idleDropDelay * fpsScale / 256 || sinceDrop < 0L)) {
            drop = true;
        }
        // The drop times advance only when dropping is allowed, so a blocked drop is tried again
        // on the next frame.
        if (drop && dropAllowed) {
            lastDropTime = elapsedMs;
            dropBlockReady = false;
        }
        return drop;
    }

    /**
     * Big-endian: the byte at dataPtr is the most significant. Example: bytes 00 00 01 2C give
     * 300.
     */
    private int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value += (data[dataPtr + 3 - i] & 0xff) << i * 8;
        }
        dataPtr += 4;
        return value;
    }

    /**
     * Big-endian and sign-extended. Example: bytes FF FF give 65535, which becomes -1, the value
     * loadLevel treats as not set.
     */
    private int readShort() {
        int value = 0;
        for (int i = 0; i < 2; i++) {
            value += (data[dataPtr + 1 - i] & 0xff) << i * 8;
        }
        if (value >= 32768) {
            value -= 65536;
        }
        dataPtr += 2;
        return value;
    }

    /**
     * Returns the signed byte, so stored values above 127 come back negative.
     */
    private int readByte() {
        return data[dataPtr++];
    }

    /**
     * Skips the given number of length-prefixed records plus the 4-byte
     * header of the next one.
     */
    private void skipRecords(int count) {
        // Example: with records of 10 and 6 bytes from offset 4, skipping two moves past 4+10 and
        // 4+6 bytes to offset 28. The header of the next record is then skipped, leaving dataPtr
        // at 32.
        for (int i = 0; i < count; i++) {
            int size = readInt();
            dataPtr += size;
        }
        dataPtr += 4;
    }

    private void seekRecord(int index) {
        // Pieces are stored from offset 4, right after the int that holds the level table offset.
        dataPtr = 4;
        skipRecords(index);
    }

    /**
     * Jumps to the level table, whose offset is the first int of the data.
     */
    private void seekLevel(int index) {
        dataPtr = 0;
        dataPtr = readInt();
        skipRecords(index);
    }

    private void placeBlock() {
        // board.minY below zero means blocks stand above the top edge, so the game ends with the
        // game-over window (state 8).
        if (board.minY < 0L) {
            messageLines = null;
            state = 8;
            message = labels[37] + SpriteCache.newLine + SpriteCache.newLine + SpriteCache.newLine + labels[53];
            title = labels[100];
            return;
        }
        if (nextPiece == -1) {
            return;
        }
        spawnCount++;
        seekRecord(nextPiece);
        int width = readByte();
        int height = readByte();
        // Centres the piece horizontally in 16.16 fixed point and places it fully above the board.
        // Example: 8 columns and a piece 3 wide give 4.0 - 1.5 = 2.5 cells from the left.
        int startX = (gridCols << 16) / 2 - (width << 16) / 2;
        int startY = -(height << 16);
        // The cells occupy width * height bytes. The byte after them is passed as term, and the
        // data after that is passed as the second block.
        byte term = data[dataPtr + width * height + 1];
        // ++pieceId gives each placed piece a new group id, which updateGame and shouldDrop then
        // push and rotate.
        board.addPiece(data, dataPtr + 1, data, dataPtr + width * height + 2, term, startX, startY, width, height,
                ++pieceId, tileIds, 0, false);
        // The preview piece is picked right after placement, so drawPreview shows it while this
        // one falls.
        chooseNextPiece();
    }

    /**
     * The 0x1000 option copies the tiled background from the back buffer; without it the board
     * area is cleared to black. Sprites are positioned with the shake or slide offset.
     */
    private void drawPlayfield(Graphics g) {
        board.updateSprites(boardX + 1 + offsetX, boardY + offsetY);
        if ((displayFlags & 0x1000) != 0) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(boardX, boardY, boardW, boardH);
        }
        board.drawBodies(g, elapsedMs);
    }

    private void drawHud(Graphics g, boolean dirty) {
        // With cells below 10 pixels during play, the clip widens to the whole grid area instead
        // of just the board.
        if (blockSize < 10 && state == 2) {
            g.setClip(gridX, boardY, gridPxW, boardH);
        } else {
            g.setClip(boardX, boardY, boardW, boardH);
        }
        drawPlayfield(g);
        PhysicsWorld.drawAnimated(g, boardX + offsetX, boardY + offsetY, elapsedMs, blockSize, levelSprites);
        g.setClip(0, 0, screenW, screenH);
        drawStatus(g, dirty);
    }

    /**
     * Clears the board and all effects, loads the level through advanceLevel(true), and makes sure
     * a next piece is ready. activeMenu must already exist, which is true once initGame has built
     * the menus.
     */
    public void startLevel(int level) {
        clearedBlocks = 0;
        repaintAll = true;
        board.clear();
        effects.removeAllElements();
        sprites.removeAllElements();
        popups.removeAllElements();
        repaintAll = true;
        dropBlockReady = true;
        nextPiece = -1;
        pendingScore = 0;
        levelStarted = 0L;
        levelChanged = false;
        currentLevel = level;
        advanceLevel(true);
        activeMenu.select(101);
        if (nextPiece == -1) {
            chooseNextPiece();
        }
    }

    private void updateGame() {
        // The board is told the measured frame rate each frame, so the physics can adapt to it.
        board.initPhysics(fps, fpsMin);
        totalMoveX += moveX;
        totalMoveY += moveY;
        // In training no input moves the piece; rotation and stepping still run.
        if (!inTraining) {
            board.pushGroup(pieceId, moveX, moveY);
        }
        board.rotateGroup(pieceId, firePressed);
        board.animate(elapsedMs, levelSprites);
        board.step(pieceId);
        if (shouldDrop() && dropAllowed) {
            placeBlock();
        }
        // The second result value is the number of bodies still vanishing, which keeps canAdvance
        // false until they are gone.
        int[] result = board.activateBodies(elapsedMs, blockValue);
        sprites = board.releaseBodies(elapsedMs);
        vanishingCount = result[1];
        int removed;
        // One point per removed block plus four per bonus tile type 6 to 8. Example: four blocks
        // removed, one of them type 7, give 8 points.
        int points = removed = sprites.size();
        clearedBlocks += removed;
        Enumeration removedSprites = sprites.elements();
        while (removedSprites.hasMoreElements()) {
            Sprite sprite = (Sprite) removedSprites.nextElement();
            if (sprite.type >= 6 && sprite.type < 9) {
                points += 4;
            }
        }
        // Training levels never change the score.
        if (!isTrainingLevel(currentLevel)) {
            score += points;
        }
        offsetX = 0;
        offsetY = 0;
        // Shake the board for a moment after anything was removed.
        if (removed != 0) {
            shakeUntil = now + shakeDuration;
        }
        if (shakeUntil > now) {
            // Shake offsets are -2 to 1 pixels on each axis, for shakeDuration ms after the last
            // removal.
            offsetX = GameEngine.randomInt(4) - 2;
            offsetY = GameEngine.randomInt(4) - 2;
        }
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            // Each removed block of a target type lowers that target's count, but not below zero.
            if (targetCounts[sprite.type] > 0) {
                targetCounts[sprite.type]--;
            }
        }
        pendingScore += points;
        if (removed != 0 || vanishingCount != 0) {
            lastClearTime = now;
        }
        // The "+points" popup rises from the average position of the removed blocks, half a block
        // lower.
        if (removed != 0) {
            int sumX = 0;
            int sumY = 0;
            for (int i = 0; i < removed; i++) {
                Sprite sprite = (Sprite) sprites.elementAt(i);
                sprite.screenX = (int) (sprite.x0 >> 16);
                sprite.screenY = (int) (sprite.y0 >> 16);
                sumX += sprite.screenX;
                sumY += sprite.screenY;
            }
            int averageX = sumX / removed;
            int averageY = sumY / removed;
            addPopup(popups, elapsedMs, 1000L, averageX, averageY + blockSize / 2, "+" + points, 2, blockSize);
        }
        // The chain total is reported once no clear has happened for scoreDisplayDelay ms. Mode 2
        // names the required score only when the chain reached it.
        if (now - lastClearTime > scoreDisplayDelay && pendingScore != 0) {
            lastScore = pendingScore;
            String text = null;
            if (gameMode == 2) {
                if (pendingScore >= requiredScore) {
                    text = SpriteCache.format(labels[101], requiredScore);
                }
            } else {
                text = SpriteCache.format(labels[57], lastScore);
            }
            // Chains of three points or less, and chains after the level was won, get no message.
            if (pendingScore > 3 && !levelChanged) {
                addPopup(popups, elapsedMs, 2000L, boardX + boardW / 2, boardY + boardH / 2 - 30, text, 8, 20);
            }
            pendingScore = 0;
            if (lastScore >= requiredScore) {
                clearedCount++;
            }
        }
        // Every 25 points one more bonus piece becomes available.
        if (score >= lastBonusScore + 25 && gameMode != 1) {
            // A coin flip picks bomb or dynamite. A kind already at 9 gets nothing this time, but
            // lastBonusScore still moves on.
            if (GameEngine.randomInt(2) == 0) {
                if (bombCount != 9) {
                    bombCount++;
                    addPopup(popups, elapsedMs, 2000L, boardX + boardW / 2, boardY + boardH / 2 + 30, labels[55], 8, 20);
                }
            } else if (dynamiteCount != 9) {
                dynamiteCount++;
                addPopup(popups, elapsedMs, 2000L, boardX + boardW / 2, boardY + boardH / 2 + 30, labels[56], 8, 20);
            }
            lastBonusScore = score;
        }
    }

    /**
     * Reads the PREFS record in exactly the order savePrefs writes it, so any field added to one
     * must be added to the other at the same place.
     */
    private void loadPrefs() {
        try {
            RecordStore store = RecordStore.openRecordStore("PREFS", false);
            try {
                byte[] record = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                savedVersion = in.readInt();
                languageCode = in.readUTF();
                int flags = in.readInt();
                displayFlags = flags & 0xffff;
                board.flags = flags & ~0xffff;
                score = in.readInt();
                gameMode = in.readInt();
                savedScore = in.readInt();
                savedClearedBlocks = in.readInt();
                savedTime = in.readLong();
                currentLevel = in.readInt();
                highestLevel = in.readInt();
                tutorialDone = in.readInt();
                savedMode = in.readInt();
                extraModeUnlocked = in.readBoolean();
                debugMenuUnlocked = in.readBoolean();
                // levelScores has levelCount + 1 entries, but only levelCount are stored.
                for (int i = 0; i < levelCount; i++) {
                    levelScores[i] = in.readInt();
                }
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = in.readInt();
                }
                for (int i = 0; i < scoreNames.length; i++) {
                    scoreNames[i] = in.readUTF();
                }
                store.closeRecordStore();
            } catch (Exception e) {
                // Unreadable record: rewrite it with the current values.
                store.closeRecordStore();
                savePrefs();
            }
        } catch (Exception e) {
            savePrefs();
        }
        // Score and cleared blocks resume from the values saved at the last level start, not from
        // the score field read above.
        clearedBlocks = savedClearedBlocks;
        score = savedScore;
    }

    /**
     * The store is deleted and recreated, so the new record is the only one and, in a fresh MIDP
     * store, gets id 1, which loadPrefs reads.
     */
    private void savePrefs() {
        try {
            RecordStore.deleteRecordStore("PREFS");
        } catch (Exception e) {}
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("PREFS", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(savedVersion);
            // no language is chosen yet on a first start
            out.writeUTF(languageCode != null ? languageCode : "");
            // Display bits occupy the low 16 bits and board bits the rest, matching the split in
            // loadPrefs.
            out.writeInt(displayFlags | board.flags);
            out.writeInt(score);
            out.writeInt(gameMode);
            out.writeInt(savedScore);
            out.writeInt(savedClearedBlocks);
            out.writeLong(savedTime);
            out.writeInt(currentLevel);
            out.writeInt(highestLevel);
            out.writeInt(tutorialDone);
            out.writeInt(savedMode);
            out.writeBoolean(extraModeUnlocked);
            out.writeBoolean(debugMenuUnlocked);
            for (int i = 0; i < levelCount; i++) {
                out.writeInt(levelScores[i]);
            }
            for (int i = 0; i < scores.length; i++) {
                out.writeInt(scores[i]);
            }
            for (int i = 0; i < scoreNames.length; i++) {
                out.writeUTF(scoreNames[i]);
            }
            out.flush();
            out.close();
            byte[] record = bytes.toByteArray();
            store.addRecord(record, 0, record.length);
            return;
        } catch (Exception e) {
            return;
        } finally {
            // If opening failed, store is still null and the empty catch also absorbs that close.
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Resets all player progress and preferences.
     */
    private void resetProgress() {
        try {
            RecordStore.deleteRecordStore("PREFS");
        } catch (Exception e) {}
        initScores();
        languageCode = (String) languages.elementAt(0);
        currentLevel = 1;
        extraModeUnlocked = false;
        debugMenuUnlocked = false;
        savedVersion = -1;
        savedMode = 0;
        // With highestLevel at -1, refreshMenu locks every numbered level unless all levels are
        // unlocked.
        highestLevel = -1;
        gameMode = 0;
        savedScore = 0;
        savedClearedBlocks = 0;
        savedTime = 0L;
        tutorialDone = 0;
        displayFlags = options;
        board.flags = board.savedFlags;
        // Menus exist only after initGame, so an earlier reset touches data alone.
        if (activeMenu != null) {
            mainMenu.updateState(displayFlags | board.flags);
            score = 0;
            activeMenu = mainMenu;
            activeMenu.select(102);
            if (soundPlayer.isAvailable()) {
                activeMenu = soundMenu;
            }
            activeMenu = languageMenu;
        }
        gameInProgress = false;
        repaintAll = true;
    }

    /**
     * Builds every menu tree from the current labels, and runs again after a language change so
     * all texts switch. The ids drive the selection switch in updateState: 1xx actions, 200 and
     * 201 sound on and off, 400+i languages, 500+n levels, 800+m play modes.
     */
    private void buildMenus() {
        soundMenu = new MenuItem(2, 0, 0, labels[28]);
        soundMenu.text = labels[15];
        soundMenu.add(0, 200, 0, labels[16]);
        soundMenu.add(0, 201, 0, labels[17]);
        soundMenu.current = soundMenu;
        // Confirmation before replacing a running game: 137 starts the game, 138 goes back.
        MenuItem confirm = new MenuItem(2, 0, 0, labels[3]);
        confirmMenu = confirm;
        confirm.text = labels[102] + separator + labels[87];
        confirm.add(0, 137, 0, labels[16]);
        confirm.add(0, 138, 0, labels[17]);
        // Confirmation shown when a level is picked while a game is running.
        MenuItem levelConfirm = new MenuItem(2, 0, 0, labels[58]);
        levelConfirmMenu = levelConfirm;
        levelConfirm.text = labels[102] + separator + labels[87];
        levelConfirm.add(0, 140, 0, labels[16]);
        levelConfirm.add(0, 141, 0, labels[17]);
        // Entries given the value 64 start disabled, the same value refreshMenu uses to lock
        // entries. Continue (101) is one of them until a game runs.
        mainMenu = new MenuItem(0, 100, 0, labels[1]);
        mainMenu.add(64, 101, 0, labels[2]);
        MenuItem playItem = mainMenu.add(0, 102, 0, labels[3]);
        // 136 starts the default game. 800 and 803 pick modes 0 and 3, because updateState
        // subtracts 800 from their ids.
        playItem.add(2, 136, 0, labels[80]);
        playItem.add(0, 800, 0, labels[81]);
        playItem.add(0, 803, 0, labels[82]);
        MenuItem levelItem = mainMenu.add(0, 202, 0, labels[58]);
        levelMenu = levelItem;
        levelItem.add(32, 111, 0, labels[12]);
        // 552 opens level 52, the first training level, and refreshMenu keeps it enabled.
        levelItem.add(0, 552, 0, labels[59]);
        // Levels 1 to 50 get a numbered label; the extra entry for level 51 gets its own text.
        for (int level = 1; level < levelCount + 2; level++) {
            String text = labels[35] + " " + level;
            if (level == levelCount + 1) {
                text = labels[84];
            }
            levelItem.add(0, 500 + level, 0, text);
        }
        mainMenu.add(0, 123, 0, labels[24]);
        MenuItem optionsItem = mainMenu.add(0, 103, 0, labels[25]);
        mainMenu.add(0, 105, 0, labels[6]);
        mainMenu.add(0, 104, 0, labels[5]);
        // The yes entry (106) leads to state 4, which saves and quits; the cursor starts on the
        // second entry.
        newGameMenu = mainMenu.addWithText(2, 139, 0, labels[7], labels[27]);
        newGameMenu.add(0, 106, 0, labels[16]);
        newGameMenu.add(32, 111, 0, labels[17]);
        newGameMenu.selected = 1;
        optionsItem.add(32, 111, 0, labels[12]);
        MenuItem soundItem = optionsItem.add(0, 132, 0, labels[28]);
        MenuItem displayItem = optionsItem.add(0, 0, 0, labels[29]);
        MenuItem languageItem = optionsItem.add(0, 125, 0, labels[30]);
        MenuItem resetItem = optionsItem.addWithText(2, 0, 0, labels[31], labels[32]);
        languageItem.add(32, 111, 0, labels[12]);
        for (int i = 0; i < languages.size(); i++) {
            languageItem.add(0, 400 + i, 0, (String) languageNames.elementAt(i));
        }
        // Stand-alone language list, shown on the first start of a build.
        languageMenu = new MenuItem(0, 0, 0, labels[30]);
        for (int i = 0; i < languages.size(); i++) {
            languageMenu.add(0, 400 + i, 0, (String) languageNames.elementAt(i));
        }
        languageMenu.current = languageMenu;
        resetItem.add(1, 115, 0, labels[16]);
        resetItem.add(32, 111, 0, labels[17]);
        resetItem.selected = 1;
        soundItem.add(32, 111, 0, labels[12]);
        // The third argument carries the option bit these switches toggle: 512 is the 0x200 music
        // bit, 4096 the 0x1000 background bit, 64 the 0x40 particle bit.
        soundItem.add(4, 114, 512, labels[14]);
        displayItem.add(32, 111, 0, labels[12]);
        displayItem.add(4, 0, 4096, labels[13]);
        displayItem.add(4, 0, 64, labels[47]);
        mainMenu.current = mainMenu;
        mainMenu.updateState(displayFlags | board.flags);
        activeMenu = mainMenu;
        activeMenu.select(101);
        refreshMenu();
    }

    /**
     * Sets or clears an option bit from a configuration value; -1 leaves it
     * unchanged.
     */
    private void setOptionFlag(String key, int flag) {
        int value;
        // -1 counts as not configured and leaves the option as it is; 0 clears the bit and any
        // other value sets it.
        if ((value = Settings.getInt(key)) != -1) {
            if (value == 0) {
                options &= ~flag;
                return;
            }
            options |= flag;
        }
    }

    /**
     * States that show a text window: 3 pause, 6 info, 7 level intro, 8 game over, 9 name entry,
     * 10 scores, 12 level text during play.
     */
    private static boolean isMessageState(int state) {
        if (state != 7 && state != 12 && state != 6 && state != 9 && state != 8 && state != 3 && state != 10) {
            return false;
        }
        return true;
    }

    /**
     * Fills the spawn list from triples of piece, kind and weight.
     */
    private void loadSpawnData(int[] entries) {
        spawnCount = 0;
        spawnList.removeAllElements();
        bombCount = 0;
        // A table whose length is not a multiple of three is ignored and leaves the list empty.
        if (entries != null && entries.length % 3 == 0) {
            for (int i = 0; i < entries.length; i += 3) {
                // Bonus weights are also summed into the counts, so kinds 3 and 2 start with that
                // many bombs or dynamite.
                if (entries[i + 1] == 3) {
                    bombCount += entries[i + 2];
                }
                if (entries[i + 1] == 2) {
                    dynamiteCount += entries[i + 2];
                }
                updateSpawnList(entries[i + 0], entries[i + 1], entries[i + 2]);
            }
        }
    }

    /**
     * The level record holds colour count, column count (-1 keeps the current one), mode, score
     * goal (short), required score, required count, time limit in seconds (short, -1 none) and
     * drop delay (short, -1 default). Target pairs and the spawn table follow. loadSprites skips
     * the same 11 fixed bytes and both lists.
     */
    private void loadLevel(int level) {
        if (data == null) {
            return;
        }
        seekLevel(level - 1);
        colorCount = readByte();
        int columns = readByte();
        gameMode = readByte();
        scoreGoal = readShort();
        requiredScore = readByte();
        requiredCount = readByte();
        timeLimit = readShort();
        if (timeLimit != -1) {
            timeLimit *= 1000;
        }
        dropDelay = readShort();
        int[] targets;
        // Targets come as type and count pairs; the four types are kept for drawStatus and the
        // mode 1 win check.
        if ((targets = readBytes()) != null && targets.length >= 4) {
            for (int i = 0; i < 4; i++) {
                int type = targets[i * 2 + 0];
                int count = targets[i * 2 + 1];
                targetTypes[i] = type;
                targetCounts[type] = count;
            }
        }
        spawnTable = readBytes();
        // Training levels take pieces in fixed list order; other levels draw them by weight.
        if (isTrainingLevel(level)) {
            hintMode = 0;
        } else {
            hintMode = -1;
        }
        loadSpawnData(spawnTable);
        if (columns != -1) {
            gridCols = columns;
        }
        // Normal levels count the goal on top of the score so far, and special levels use it as an
        // absolute score. Example: score 120 and goal 50 give a target of 170 normally, but 50 in
        // a special level.
        targetScore = score + scoreGoal;
        if (isSpecialLevel(level)) {
            targetScore = scoreGoal;
        }
        if (dropDelay == -1) {
            dropDelay = 5000;
        }
        loadSprites(level);
    }

    /**
     * Returns the level that should follow the current one. With start set,
     * the current level is loaded and its intro texts are prepared.
     */
    private int advanceLevel(boolean start) {
        int next = currentLevel;
        String text = "";
        if (start) {
            loadLevel(next);
            // Special levels use the full grid width only when the reference layout is at least
            // 240 pixels wide, otherwise 6 columns, and they play in the mode chosen in the menu.
            if (isSpecialLevel(next)) {
                if (baseW >= 240) {
                    gridCols = maxGridCols;
                } else {
                    gridCols = 6;
                }
                gameMode = selectedMode;
                if (gameMode == 0) {
                    savedClearedBlocks = clearedBlocks;
                }
                if (gameMode == 3) {
                    savedClearedBlocks = (int) elapsedMs / 1000;
                }
                // The first level of each special range starts quietly. Later ones announce the
                // level-up and, when it grew, the colour count.
                if (next != 58 && next != 72) {
                    addPopup(popups, elapsedMs, 3000L, boardX + boardW / 2, boardY + boardH / 2 - 20 - SpriteCache.getFontHeight(),
                            labels[83], 8, 40);
                    if (colorCount > shownColorCount) {
                        addPopup(popups, elapsedMs, 3000L, boardX + boardW / 2, boardY + boardH / 2 - 20,
                                SpriteCache.format(labels[51], colorCount), 8, 40);
                        shownColorCount = colorCount;
                    }
                }
                lastLevelUpScore = -1;
            } else {
                levelChanged = false;
                if (next == 52) {
                    musicDirty = true;
                }
                lastBonusScore = score;
                savedScore = score;
            }
            // Records the score at the start of each numbered level.
            if (next >= 1 && next < levelCount) {
                levelScores[next - 1] = score;
            }
            savedTime = elapsedMs;
        }
        if (isSpecialLevel(next)) {
            // The last level of each special range never advances. lastLevelUpScore stops one
            // score value from advancing twice.
            if (next != 71 && next != 85 && score >= targetScore && score != lastLevelUpScore) {
                next++;
                lastLevelUpScore = score;
            }
        } else {
            switch (gameMode) {
                case 0:
                    if (start) {
                        text = labels[61] + separator + SpriteCache.format(labels[69], scoreGoal);
                        break;
                    }
                    if (score >= targetScore) {
                        next++;
                    }
                    break;
                case 1:
                    {
                        if (start) {
                            targetScore = 0;
                            text = labels[62] + separator + labels[70];
                            break;
                        }
                        // Mode 1 is won once every one of the four target counts is zero.
                        boolean allCleared = true;
                        for (int i = 0; i < 4; i++) {
                            if (targetCounts[targetTypes[i]] != 0) {
                                allCleared = false;
                            }
                        }
                        if (allCleared) {
                            next++;
                        }
                        break;
                    }
                case 2:
                    if (start) {
                        targetScore = 0;
                        clearedCount = 0;
                        text = labels[63] + separator
                                + SpriteCache.format(labels[71], new String[]{String.valueOf(requiredScore), String.valueOf(requiredCount)});
                        break;
                    }
                    if (clearedCount >= requiredCount) {
                        next++;
                    }
                    break;
                case 3:
                    if (start) {
                        targetScore = 0;
                        text = labels[64] + separator + SpriteCache.format(labels[72], formatTime(timeLimit));
                        break;
                    }
                    if (elapsedMs >= timeLimit) {
                        next++;
                    }
                    break;
                case 4:
                    if (start) {
                        text = labels[65] + separator + SpriteCache.format(labels[73], scoreGoal);
                        break;
                    }
                    if (score >= targetScore) {
                        next++;
                    }
                    break;
                default:
                    break;
            }
        }
        // Outside mode 3 and special levels, a time limit ends the level when reached, just like
        // meeting the goal.
        if (gameMode != 3 && !isSpecialLevel(next) && elapsedMs >= timeLimit && timeLimit != -1) {
            next++;
        }
        if (start) {
            title = labels[35] + " " + currentLevel;
            if (isTrainingLevel(currentLevel)) {
                // Training titles and texts come in label pairs from index 88. Example: level 54
                // has index 2 and uses labels 92 and 93.
                int index = currentLevel - 52;
                title = labels[88 + index * 2];
                text = labels[89 + index * 2];
            }
            if (isSpecialLevel(currentLevel)) {
                title = labels[76];
                text = labels[61 + gameMode] + separator + labels[77];
            }
            if (currentLevel == 51) {
                title = labels[84];
                text = labels[85];
            }
            message = text + separator + labels[53];
            levelMessage = message;
            messageLines = null;
        } else {
            // Without start, the intro text stays but the title changes, which is the form state
            // 12 shows.
            message = levelMessage;
            title = labels[68];
        }
        return next;
    }

    /**
     * A running result that beats a high score first goes through name entry (state 9); state 15
     * then slides to the chosen level.
     */
    private void openLevel(int level) {
        levelCompleted = false;
        gameInProgress = true;
        activeMenu.current = mainMenu;
        refreshMenu();
        targetLevel = level;
        selectedMode = -1;
        // Bonus counts reset only for numbered levels; training and special levels keep them.
        if (level >= 1 && level <= levelCount) {
            bombCount = 0;
            dynamiteCount = 0;
        }
        if (findScoreSlot()) {
            messageLines = null;
            message = labels[40];
            title = labels[23];
            state = 9;
            nameInput = null;
            nextState = 15;
            return;
        }
        score = 0;
        state = 15;
    }

    /**
     * Per-frame state machine for splash, menus, game play, messages,
     * name entry and level transitions.
     */
    private void updateState() {
        // Nothing runs until onPaint has created the back buffer and the layout.
        if (backBuffer == null) {
            return;
        }
        int lastState = state;
        // Debug mode freezes the state machine and lets updateInput resize the view instead.
        if (debugMode) {
            effectsDisabled = true;
            return;
        }
        if (effectsEnabled) {
            effectsDisabled = false;
        }
        if (effectsDisabled) {
            animating = false;
        }
        if (!effectsEnabled) {
            effectsDisabled = true;
        }
        inTraining = isTrainingLevel(currentLevel);
        // Outside play and its intro and transition states, training controls are off.
        if (state != 7 && state != 2 && state != 14 && state != 15) {
            inTraining = false;
        }
        if (state == 2) {
            // Derived from the start time minus all stopped time and a 250 ms grace. Example:
            // started at 10000, paused 2000 ms since, now 20000: 20000 - 10000 - 2000 - 250 =
            // 7750.
            elapsedMs = now - levelStartTime - pausedTotal - 250L;
            if (elapsedMs < 0L) {
                elapsedMs = 0L;
            }
        }
        keyRepeatEnabled = false;
        if (paused) {
            return;
        }
        if (pauseRequested) {
            pauseRequested = false;
            // The state before the pause is kept, so confirming the pause window returns to it.
            if (state != 3 && state != -1) {
                stateBeforePause = state;
                state = 3;
                selectPressed = 0;
                firePressed = 0;
                clearKeyState();
                returnState = state;
            }
        }
        switch (state) {
            case -1:
                // The next splash appears on a key press, when the current one has expired, or on
                // a full repaint. After the last one, loading begins.
                if (keyFired && (firePressed != 0 || selectPressed != 0) || splashEndTime == -1L || now >= splashEndTime
                        || repaintAll) {
                    if (splashIndex >= splashCount) {
                        state = 0;
                        return;
                    }
                    int duration = 2000;
                    int splashId = SpriteCache.find((String) Settings.getList("splashes").elementAt(splashIndex));
                    SpriteCache splash = SpriteCache.getEntry(splashId);
                    // A splash image with a ttl shows for that long instead of 2000 ms.
                    if (splash.ttl != 0) {
                        duration = splash.ttl;
                    }
                    splashEndTime = now + duration;
                    graphics.setClip(0, 0, screenW, screenH);
                    SpriteCache.drawFrame(graphics, splashId, viewX, viewY, viewW, viewH, null);
                    SpriteCache.release(splashId);
                    splashIndex++;
                }
                break;
            case 0:
                // Loading waits for draw to count loadSteps down while the loading text shows,
                // then runs initGame once; loaded then opens the menu.
                if (loaded) {
                    state = 1;
                }
                if (!loaded && loadSteps == 0) {
                    initGame();
                }
                break;
            case 1:
                {
                    messageLines = null;
                    // In the mode chooser (submenu 102), left and right act as up and down.
                    boolean inGameMenu = activeMenu.current.id == 102;
                    // The game menu is browsed with left and right.
                    if (inGameMenu) {
                        moveY = moveX;
                    }
                    if (inGameMenu) {
                        keyRepeatEnabled = false;
                    }
                    boolean inline;
                    // Compact windows have no cursor: their two choices sit on the soft keys.
                    if (!(inline = activeMenu.current.compact) && !animating && keyFired) {
                        if (moveY != 0) {
                            if (inGameMenu) {
                                repaintAll = true;
                                stateChanged = true;
                                returnState = state;
                            }
                            activeMenu.moveCursor(0, moveY);
                        }
                        // Back walks up one menu level. At the top with a game running, it resumes
                        // play.
                        if (backPressed != 0 && activeMenu == mainMenu) {
                            if (activeMenu.current.parent != null) {
                                activeMenu.current = activeMenu.current.parent;
                            } else if (activeMenu.current == mainMenu && gameInProgress) {
                                state = 2;
                            }
                        }
                    }
                    if (!animating && keyFired && (firePressed != 0 || selectPressed != 0 || inline && backPressed != 0)) {
                        int selected = activeMenu.selectedId();
                        // In a compact window, fire picks the first choice and back the second.
                        if (inline) {
                            if (firePressed != 0 || backPressed != 0) {
                                selected = activeMenu.current.firstChild.id;
                            }
                            if (backPressed != 0) {
                                selected = activeMenu.current.firstChild.nextSibling.id;
                            }
                        }
                        switch (selected) {
                            case 101:
                                state = 2;
                                break;
                            case 104:
                                state = 6;
                                title = labels[5];
                                message = labels[38];
                                break;
                            case 105:
                                state = 6;
                                title = labels[6];
                                message = labels[54];
                                break;
                            case 106:
                                // Quitting first offers name entry when the current result makes
                                // the high-score table.
                                if (findScoreSlot()) {
                                    messageLines = null;
                                    message = labels[40];
                                    title = labels[23];
                                    state = 9;
                                    nameInput = null;
                                    nextState = 4;
                                    break;
                                }
                                state = 4;
                                break;
                            case 111:
                                activeMenu.current = activeMenu.current.parent;
                                break;
                            case 115:
                                resetProgress();
                                // The version is stored at once, so the next start is not treated
                                // as the first start of this build.
                                savedVersion = currentVersion;
                                savePrefs();
                                break;
                            case 123:
                                title = labels[24];
                                message = buildScoreText();
                                state = 10;
                                break;
                            case 136:
                                // Replacing a game in progress that has points asks for
                                // confirmation first.
                                if (gameInProgress && currentLevel > 0 && score != 0) {
                                    selectedMode = -1;
                                    confirmMenu.label = modeLabel(0, -1);
                                    activeMenu.current = confirmMenu;
                                    activeMenu.select(138);
                                    break;
                                }
                                startGame(selectedMode);
                                break;
                            case 137:
                                activeMenu.current = mainMenu;
                                startGame(selectedMode);
                                break;
                            case 138:
                                activeMenu.current = mainMenu;
                                // No: returns to the entry selected in the main menu.
                                activeMenu.current = activeMenu.getSelectedItem();
                                break;
                            case 140:
                                openLevel(targetLevel);
                                break;
                            case 141:
                                activeMenu.current = returnMenu;
                                break;
                            case 200:
                                musicDirty = true;
                                displayFlags |= 0x300;
                                activeMenu = mainMenu;
                                activeMenu.current = mainMenu;
                                refreshMenu();
                                break;
                            case 201:
                                musicDirty = true;
                                displayFlags &= ~0x300;
                                activeMenu = mainMenu;
                                activeMenu.current = mainMenu;
                                refreshMenu();
                                break;
                            default:
                                {
                                    // Language entries reload the strings and rebuild all menus.
                                    // When chosen from the first-start list, the sound question
                                    // follows.
                                    if (selected >= 400 && selected < 400 + languages.size()) {
                                        boolean fromLanguageMenu = false;
                                        if (activeMenu == languageMenu) {
                                            fromLanguageMenu = true;
                                        }
                                        languageCode = (String) languages.elementAt(selected - 400);
                                        labels = loadStrings(languageCode);
                                        buildMenus();
                                        if (fromLanguageMenu) {
                                            activeMenu = soundMenu;
                                        }
                                        advanceLevel(false);
                                        savePrefs();
                                        break;
                                    }
                                    // Level entries 500 to 649 open that level, asking first when
                                    // a game with points is running.
                                    if (selected >= 500 && selected < 650) {
                                        int level = selected - 500;
                                        if (score == 0) {
                                            openLevel(level);
                                            break;
                                        }
                                        targetLevel = level;
                                        returnMenu = activeMenu.current;
                                        activeMenu.current = levelConfirmMenu;
                                        activeMenu.select(141);
                                        break;
                                    }
                                    // Mode entries store the chosen mode and ask before replacing
                                    // a game in progress.
                                    if (selected >= 800) {
                                        int mode = selected - 800;
                                        if (gameInProgress && currentLevel > 0) {
                                            confirmMenu.label = modeLabel(-1, mode);
                                            activeMenu.current = confirmMenu;
                                            activeMenu.select(138);
                                            selectedMode = mode;
                                            break;
                                        }
                                        startGame(mode);
                                        break;
                                    }
                                    // Any other entry toggles or opens itself. The option bits are
                                    // then read back from the menu and saved only if they changed.
                                    activeMenu.toggle();
                                    if (selected == 114) {
                                        musicDirty = true;
                                    }
                                    if (selected == 102) {
                                        activeMenu.select(136);
                                    }
                                    if (selected == 139) {
                                        if (score != 0) {
                                            newGameMenu.text = labels[102] + separator + labels[27];
                                        } else {
                                            newGameMenu.text = labels[27];
                                        }
                                    }
                                    // Opening the level list on level 1 puts the cursor on the
                                    // highest level reached.
                                    if (selected == 202 && currentLevel == 1) {
                                        activeMenu.select(500 + highestLevel);
                                    }
                                    int oldFlags = displayFlags | board.flags;
                                    int newFlags = mainMenu.applyState(board.flags | displayFlags);
                                    displayFlags = newFlags & 0xffff;
                                    board.flags = newFlags & ~0xffff;
                                    if (oldFlags != newFlags) {
                                        savePrefs();
                                    }
                                    break;
                                }
                        }
                    }
                    break;
                }
            case 2:
                {
                    // Tracks the furthest level reached, which refreshMenu uses to unlock level
                    // entries.
                    if (highestLevel <= currentLevel && currentLevel >= 0 && currentLevel <= levelCount + 1) {
                        highestLevel = currentLevel;
                    }
                    inTraining = isTrainingLevel(currentLevel);
                    if (keyFired && inTraining && !animating) {
                        if (selectPressed != 0 || firePressed != 0) {
                            skipRequested = true;
                        }
                        if (backPressed != 0) {
                            finishTraining();
                        }
                    }
                    // During normal play select opens the menu and back shows the level text
                    // (state 12).
                    if (keyFired && !inTraining) {
                        if (selectPressed != 0) {
                            state = 1;
                        }
                        if (backPressed != 0) {
                            advanceLevel(false);
                            state = 12;
                        }
                    }
                    int next = advanceLevel(false);
                    if (skipRequested && inTraining) {
                        next++;
                    }
                    dropAllowed = true;
                    // A level change waits until popups, effects and vanishing blocks are gone,
                    // unless training is being skipped.
                    if (noPopups() && effects.isEmpty() && explosions.isEmpty() && vanishingCount == 0 || skipRequested) {
                        canAdvance = true;
                    } else {
                        canAdvance = false;
                    }
                    if (next != currentLevel) {
                        levelChanged = true;
                        dropAllowed = false;
                    }
                    if (skipRequested && inTraining) {
                        levelChanged = true;
                        canAdvance = true;
                    }
                    skipRequested = false;
                    if (next != currentLevel && next == 51) {
                        levelCompleted = true;
                    }
                    // The level-complete popup is added first and blocks advancing. Example: it
                    // lasts 2000 ms, then noPopups lets canAdvance turn true and levelLabelShown
                    // lets the switch happen.
                    if (!isSpecialLevel(currentLevel) && !inTraining && levelChanged && canAdvance && !levelLabelShown) {
                        addPopup(popups, elapsedMs, 2000L, boardX + boardW / 2, boardY + boardH / 2 - 20, labels[66], 8, 30);
                        levelLabelShown = true;
                        canAdvance = false;
                    }
                    if (isSpecialLevel(currentLevel) && levelChanged) {
                        canAdvance = true;
                    }
                    // Level 51 ends the game: the end slide if it was reached by play, the menu
                    // otherwise.
                    if (currentLevel == 51) {
                        gameInProgress = false;
                        if (levelCompleted) {
                            state = 16;
                            break;
                        }
                        state = 1;
                        break;
                    }
                    // Normal levels leave through the slide-out (state 15). Special levels switch
                    // in place so play continues on the same board.
                    if (levelChanged && canAdvance) {
                        int level = next;
                        for (int i = 0; i < blockTypes; i++) {
                            targetCounts[i] = 0;
                        }
                        targetLevel = level;
                        // Moving past the last training level counts as finishing training.
                        if (isTrainingLevel(currentLevel) && !isTrainingLevel(level) && level > currentLevel) {
                            finishTraining();
                        }
                        if (!isSpecialLevel(currentLevel)) {
                            state = 15;
                        } else {
                            currentLevel = level;
                            advanceLevel(true);
                            levelChanged = false;
                        }
                        levelLabelShown = false;
                        break;
                    }
                    updateGame();
                    break;
                }
            case 3:
                if (keyFired && (firePressed != 0 || selectPressed != 0)) {
                    musicDirty = true;
                    state = stateBeforePause;
                }
                break;
            case 6:
            case 7:
            case 10:
            case 12:
                keyRepeatEnabled = false;
                if (!animating && keyFired) {
                    int oldIndex = listIndex;
                    if (moveX > 0) {
                        if (listIndex < listSize - 1) {
                            listIndex++;
                        }
                    } else if (moveX < 0 && listIndex > 0) {
                        listIndex--;
                    }
                    if (oldIndex != listIndex) {
                        repaintAll = true;
                        stateChanged = true;
                    }
                    // Confirming a level intro starts play with the menu cursor on continue.
                    if (state == 7) {
                        if (firePressed != 0 || selectPressed != 0) {
                            activeMenu.current = mainMenu;
                            activeMenu.select(101);
                            state = 2;
                        }
                        if (backPressed != 0 && inTraining) {
                            finishTraining();
                        }
                        break;
                    }
                    if (state == 12) {
                        if (firePressed == 0 && selectPressed == 0) {
                            break;
                        }
                        state = 2;
                        break;
                    }
                    if (firePressed == 0 && selectPressed == 0) {
                        break;
                    }
                    state = nextState;
                    nextState = 1;
                }
                break;
            case 8:
                if (keyFired && (firePressed != 0 || selectPressed != 0)) {
                    state = 16;
                }
                break;
            case 9:
                nameAlphabet = labels[39];
                if (nameInput == null) {
                    nameInput = nameAlphabet.substring(0, 1);
                }
                if (keyFired) {
                    int length = nameInput.length();
                    int alphabetLength = nameAlphabet.length();
                    // The name is taken by select, or by fire once it has maxNameLength
                    // characters.
                    if (selectPressed != 0 || firePressed != 0 && length == maxNameLength) {
                        if (highScoreSlot != -1) {
                            // Shifts lower entries of the same table down one rank. Example: table
                            // 1, slot 7: the end is 10, so index 9 takes 8, 8 takes 7, and the new
                            // entry goes to 7.
                            int end = 5 * (scoreTable + 1);
                            for (int k = end - 1; k > highScoreSlot; k--) {
                                scores[k] = scores[k - 1];
                                scoreNames[k] = scoreNames[k - 1];
                            }
                            scores[highScoreSlot] = scoreCurrent;
                            scoreNames[highScoreSlot] = nameInput;
                        }
                        repaintAll = true;
                        stateChanged = true;
                        score = 0;
                        elapsedMs = 0L;
                        title = labels[24];
                        message = buildScoreText();
                        state = 10;
                        messageLines = null;
                        // The score pages then open on the table that was just written: page 1 for
                        // mode 0 special levels, page 2 for time.
                        if (isSpecialLevel(currentLevel)) {
                            if (gameMode == 0) {
                                listStartIndex = 1;
                            }
                            if (gameMode == 3) {
                                listStartIndex = 2;
                            }
                        }
                    }
                    // Up steps to the next letter and down to the previous one, wrapping at both
                    // ends of the alphabet.
                    if (moveY < 0) {
                        alphabetIndex++;
                        if (alphabetIndex >= alphabetLength) {
                            alphabetIndex = 0;
                        }
                    }
                    if (moveY > 0) {
                        alphabetIndex--;
                        if (alphabetIndex < 0) {
                            alphabetIndex = alphabetLength - 1;
                        }
                    }
                    // Fire adds a new last character, which draw then replaces with the letter at
                    // alphabetIndex.
                    if (firePressed != 0 && length < maxNameLength) {
                        nameInput = nameInput + " ";
                        alphabetIndex = 0;
                        if (length == 1) {
                            repaintAll = true;
                            effectsDisabled = true;
                        }
                    }
                    if (backPressed != 0 && length > 1) {
                        // Back drops the last character and puts the cursor on the letter of the
                        // new last one, so it can be edited.
                        alphabetIndex = nameAlphabet.indexOf(nameInput.substring(length - 2, length - 1));
                        nameInput = nameInput.substring(0, length - 1);
                        if (length == 2) {
                            repaintAll = true;
                            effectsDisabled = true;
                        }
                    }
                }
                break;
            case 14:
                // When the drop-in ends, the level intro follows. A special level goes straight to
                // play.
                if (animFinished) {
                    state = 7;
                    if (isSpecialLevel(targetLevel)) {
                        activeMenu.current = mainMenu;
                        activeMenu.select(101);
                        state = 2;
                    }
                }
                break;
            case 15:
                // Once the slide-out ends, the target level loads and the drop-in begins.
                if (animFinished) {
                    currentLevel = targetLevel;
                    startLevel(currentLevel);
                    animFinished = false;
                    state = 14;
                }
                break;
            case 16:
                if (animFinished) {
                    board.clear();
                    activeMenu.current = mainMenu;
                    activeMenu.select(102);
                    gameInProgress = false;
                    if (findScoreSlot()) {
                        messageLines = null;
                        message = labels[40];
                        title = labels[23];
                        state = 9;
                        nameInput = null;
                        nextState = 1;
                        break;
                    }
                    state = 1;
                }
                break;
            default:
                break;
        }
        // Leaving a menu or message without effects: switch at once,
        // otherwise keep the old state until the slide-out has finished.
        boolean fromWindow = false;
        if (isMessageState(lastState) || lastState == 1) {
            fromWindow = true;
        }
        if (!effectsDisabled && fromWindow) {
            popups.removeAllElements();
            // Sparkles of the final level survive only while its intro window is settled.
            if (currentLevel != 51 || state != 7 || animating) {
                effects.removeAllElements();
                sprites.removeAllElements();
            }
            // Holds the old state and remembers the new one, so draw can slide the old window out
            // first.
            if (state != lastState) {
                returnState = state;
                state = lastState;
                if (!animating) {
                    repaintAll = true;
                    stateChanged = true;
                }
            }
            if (transitionDone) {
                state = returnState;
                repaintAll = true;
            }
        }
        // Each state change repaints everything and drops keys still held, so one press does not
        // act twice.
        if (state != lastState) {
            repaintAll = true;
            clearKeyState();
        }
        boolean stopped;
        // The level clock runs only in play; every switch in or out books the stopped time.
        if (state == 2) {
            stopped = false;
        } else {
            stopped = true;
        }
        if (stopped != clockStopped) {
            if (stopped) {
                pauseStart = now;
            } else {
                pausedTotal += now - pauseStart;
            }
        }
        clockStopped = stopped;
        // Entering any transition state makes draw start a new animation.
        if (state != lastState && (state == 14 || state == 15 || state == 16)) {
            animStart = -1L;
            animFinished = false;
        }
        // The level clock base is set on the first play frame of a new level.
        if (state != lastState && state == 2 && levelStarted == 0L) {
            levelStartTime = now - pausedTotal;
            levelStarted = 1L;
        }
        if (state != lastState) {
            slideBackward = false;
        }
    }

    /**
     * Returns labels[61] when index is 1 or mode is 0, labels[64] when index is 2 or mode is 3,
     * otherwise labels[78]. Callers pass either a page or icon index with mode -1, or -1 with a
     * mode.
     */
    private String modeLabel(int index, int mode) {
        if (index != 1 && mode != 0) {
            if (index != 2 && mode != 3) {
                return labels[78];
            }
            return labels[64];
        }
        return labels[61];
    }

    private void finishTraining() {
        // Finishing training also starts a game in the selected mode.
        tutorialDone = 1;
        startGame(selectedMode);
    }

    /**
     * Starts a new game in the given mode; the tutorial level comes first
     * until it has been played.
     */
    private void startGame(int mode) {
        gameInProgress = true;
        activeMenu.current = mainMenu;
        refreshMenu();
        selectedMode = mode;
        // Until training is done, every new game begins at level 52. After that, mode 0 begins at
        // special level 58, mode 3 at 72 and any other mode at level 1.
        if (tutorialDone == 0) {
            targetLevel = 52;
        } else if (mode == 0) {
            targetLevel = 58;
        } else if (mode == 3) {
            targetLevel = 72;
        } else {
            targetLevel = 1;
        }
        shownColorCount = 0;
        repaintAll = true;
        dropBlockReady = true;
        levelStarted = 0L;
        bombCount = 0;
        dynamiteCount = 0;
        state = 15;
        // A finished result that makes a high-score table goes through name entry before the new
        // game starts.
        if (findScoreSlot()) {
            messageLines = null;
            message = labels[40];
            title = labels[23];
            state = 9;
            nameInput = null;
            nextState = 15;
            return;
        }
        score = 0;
    }

    /**
     * Syncs menu flags with the current settings and enables or disables
     * items depending on progress.
     */
    private void refreshMenu() {
        activeMenu.updateState(board.flags | displayFlags);
        if (gameInProgress) {
            // Continue is enabled only while a game runs; the cursor moves off it to play when it
            // is disabled.
            activeMenu.setItemFlags(101, 0);
        } else {
            activeMenu.setItemFlags(101, 64);
            if (activeMenu.selectedId() == 101) {
                activeMenu.select(102);
            }
        }
        if (extraModeUnlocked) {
            activeMenu.setItemFlags(112, 0);
        } else {
            activeMenu.setItemFlags(112, 64);
        }
        if (debugMenuUnlocked) {
            activeMenu.setItemFlags(127, 0);
        } else {
            activeMenu.setItemFlags(127, 64);
        }
        // Sound and language entries stay disabled without a sound player or with a single
        // language.
        if (!soundPlayer.isAvailable()) {
            mainMenu.setItemFlags(132, 64);
        }
        if (languages.size() == 1) {
            mainMenu.setItemFlags(125, 64);
        }
        levelMenu.select(500);
        levelMenu.setItemFlags(552, 0);
        for (int level = 1; level < levelCount + 2; level++) {
            int flags = 64;
            // Levels up to highestLevel are enabled. Example: highestLevel 5 enables entries 1 to
            // 5, unless all levels are unlocked.
            if (level < highestLevel + 1 || allLevelsUnlocked) {
                flags = 0;
            }
            levelMenu.setItemFlags(500 + level, flags);
        }
    }

    private void setSlideStart(int fromX, int fromY) {
        this.slideFromX = fromX;
        this.slideFromY = fromY;
    }

    private void setSlideEnd(int toX, int toY) {
        this.slideToX = toX;
        this.slideToY = toY;
    }

    /**
     * Linear interpolation. Example: from x 200 to 0 over 300 ms, at 150 ms it gives 100.
     */
    private int[] slidePosition(long time, long duration) {
        long x = slideFromX + (slideToX - slideFromX) * time / duration;
        long y = slideFromY + (slideToY - slideFromY) * time / duration;
        return new int[]{(int) x, (int) y};
    }

    /**
     * Clips to the given rectangle cut to the view, so sliding windows never draw outside it.
     */
    private void clipToView(Graphics g, int x, int y, int width, int height) {
        int viewX = this.viewX;
        int viewY = this.viewY;
        int viewW = this.viewW;
        int viewH = this.viewH;
        int left = x;
        int top = y;
        int right = x + width;
        int bottom = y + height;
        if (left <= viewX) {
            left = viewX;
        }
        if (top <= viewY) {
            top = viewY;
        }
        if (right > viewW + viewX) {
            right = viewW + viewX;
        }
        if (bottom > viewH + viewY) {
            bottom = viewH + viewY;
        }
        g.setClip(left, top, right - left, bottom - top);
    }

    public final void onPaint(Graphics g) {
        // The first paint measures the screen, lays out the view and creates the back buffer.
        // Effects stay off until initGame decides from its settings.
        if (backBuffer == null) {
            screenH = canvas.getHeight();
            screenW = canvas.getWidth();
            if (canvasW == -1) {
                canvasW = screenW;
            }
            if (canvasH == -1) {
                canvasH = screenH;
            }
            setLayout(canvasW, canvasH);
            backBuffer = Image.createImage(screenW, screenH);
            effectsEnabled = false;
            effectsDisabled = true;
            menuBuffer = backBuffer;
            graphics = bufferGraphics = backBuffer.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenW, screenH);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        draw(g);
    }

    private void draw(Graphics g) {
        if (forceRepaint) {
            repaintAll = true;
        }
        if (state == -1) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // While loading, the text is redrawn when the item changes, at 0 or 100 percent, or while
        // steps remain, and each redraw counts loadSteps down.
        if (state == 0 && (loadingItem.compareTo(shownLoadingItem) != 0 || loadProgress == 0 || loadProgress == 100 || loadSteps != 0)) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenW, screenH);
            SpriteCache.drawText(g, viewX, viewY, viewW, viewH, labels[74] + "...", 40);
            shownLoadingItem = loadingItem;
            loadSteps--;
        }
        // A full repaint first rebuilds the static background in the back buffer.
        if (repaintAll && state != 4) {
            drawWindow(graphics, repaintAll);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (state == 2) {
            if (repaintAll) {
                g.setClip(0, 0, screenW, screenH);
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                leftLabel = labels[41];
                rightLabel = labels[22];
                if (inTraining) {
                    leftLabel = labels[42];
                    rightLabel = labels[21];
                }
                drawCommands(g, leftLabel, rightLabel);
            }
            drawHud(g, repaintAll);
            g.setClip(boardX, boardY, boardW, boardH);
            // In-game particles need the 0x40 option and are skipped on the final level.
            if ((displayFlags & 0x40) != 0 && currentLevel != 51) {
                board.drawParticles(g, boardX, boardY, boardW, boardH, fps, now, sprites, effects, effectDuration);
            }
            PhysicsWorld.drawExplosions(g, boardX, boardW, blockSize, now, explosions, sprites);
            if (state == 2 && (displayFlags & 0x40) != 0) {
                board.drawStars(g, boardX, boardY, boardW, boardH, repaintAll, pieceId, blockSize, 6, now);
            }
            if (inTraining) {
                popups.removeAllElements();
            }
            if (blockSize < 10 && state == 2) {
                g.setClip(gridX, boardY, gridPxW, boardH);
            } else {
                g.setClip(boardX, boardY, boardW, boardH);
            }
            drawPopups(g, popups, elapsedMs);
            if (smallScreen) {
                SpriteCache.drawFrame(g, SpriteCache.find("cursor"), 2, viewX, viewY, viewW, viewH, 34);
            }
            g.setClip(0, 0, screenW, screenH);
        }
        if (effectsDisabled) {
            stateChanged = false;
        }
        if (state == 1) {
            boolean moving = this.activeMenu.animate(g, contentX, contentY, contentW, contentH, now);
            boolean inGameMenu = this.activeMenu.current.id == 102;
            // Left or right in the mode chooser keeps redrawing it, so the shown mode follows the
            // cursor.
            if (!animating && inGameMenu && moveX != 0) {
                moving = true;
            }
            if (repaintAll || moving) {
                if (!stateChanged) {
                    refreshMenu();
                }
                leftLabel = labels[42];
                if (this.activeMenu != languageMenu) {
                    leftLabel = labels[19];
                }
                rightLabel = null;
                if (this.activeMenu.current != soundMenu && this.activeMenu.current.parent != null) {
                    rightLabel = labels[26];
                }
                if (this.activeMenu.current == mainMenu && gameInProgress) {
                    rightLabel = labels[46];
                }
                // On small screens, a window with the 2 flag and one child has its two choices
                // moved to the soft keys.
                if (smallScreen && (this.activeMenu.current.flags & 2) != 0 && this.activeMenu.current.childCount == 1) {
                    this.activeMenu.current.compact = true;
                    leftLabel = this.activeMenu.current.firstChild.label;
                    rightLabel = this.activeMenu.current.firstChild.nextSibling.label;
                }
                graphics.setClip(0, 0, screenW, screenH);
                g.setClip(0, 0, screenW, screenH);
                bufferGraphics.setClip(0, 0, screenW, screenH);
                drawWindow(graphics, true);
                drawHud(graphics, true);
                drawCommands(graphics, leftLabel, rightLabel);
                layoutWindow(viewX, viewY, viewW, viewH, -1, menuMargins);
                // While a window slides out, the menu buffer keeps the old window, so only its
                // position changes.
                if (!stateChanged) {
                    bufferGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    SpriteCache.drawFrame(bufferGraphics, SpriteCache.find("frame"), windowX, windowY, windowW, windowH,
                            this.activeMenu.current.label);
                    if (!inGameMenu) {
                        this.activeMenu.draw(bufferGraphics, contentX, contentY, contentW, contentH, now, true, false);
                    }
                    if (inGameMenu) {
                        // Game mode selection: title, mode icon with arrows and description.
                        int selected = this.activeMenu.selectedId();
                        // Entry 136 shows icon 0, 800 icon 1, 803 icon 2; the icon index also
                        // picks the title through modeLabel.
                        int icon = -1;
                        if (selected == 136) {
                            icon = 0;
                        }
                        if (selected == 800) {
                            icon = 1;
                        }
                        if (selected == 803) {
                            icon = 2;
                        }
                        int mode = icon;
                        int gap = SpriteCache.getFontHeight() / 2;
                        if (smallScreen) {
                            gap = 0;
                        }
                        int lineHeight = SpriteCache.getFontHeight();
                        String description = labels[79];
                        if (mode != 0) {
                            description = labels[77];
                        }
                        String wrapped = SpriteCache.wrapText(description, contentW, contentH, compactText);
                        int iconsId = SpriteCache.find("icons");
                        int iconHeight = SpriteCache.getFrameHeight(iconsId, icon);
                        int iconWidth = SpriteCache.getFrameWidth(iconsId, icon);
                        // The title, icon and description are stacked and centred vertically as
                        // one block in the content area.
                        int totalHeight = 0 + lineHeight + (gap + 3) + iconHeight + gap + SpriteCache.measureTextHeight(wrapped);
                        int centerX = contentX + contentW / 2;
                        int top = contentY + contentH / 2 - totalHeight / 2;
                        SpriteCache.drawText(bufferGraphics, centerX, top, modeLabel(mode, -1), 8);
                        int iconY = top + lineHeight + (gap + 3);
                        SpriteCache.drawWithFlags(bufferGraphics, iconsId, icon, centerX, iconY, 8);
                        int keysId = SpriteCache.find("keys");
                        // Arrow images fill the space left and right of the icon, hinting that
                        // left and right change mode.
                        SpriteCache.drawFrame(bufferGraphics, keysId, 0, contentX, iconY, (contentW - iconWidth) / 2, iconHeight, 72);
                        SpriteCache.drawFrame(bufferGraphics, keysId, 1, contentX + (contentW + iconWidth) / 2, iconY,
                                (contentW - iconWidth) / 2, iconHeight, 72);
                        int textY = iconY + iconHeight + gap;
                        SpriteCache.drawLines(bufferGraphics, centerX, textY, 0, 0, wrapped, 0, 0);
                    }
                }
            }
            bufferGraphics.setClip(0, 0, screenW, screenH);
            g.drawImage(menuBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (!inGameMenu) {
                this.activeMenu.draw(g, contentX, contentY, contentW, contentH, now, false, true);
            }
        }
        // A new animation picks its length here. The drop-in also adds resize time when the column
        // count differs from the shown one.
        if (animStart == -1L) {
            animStart = System.currentTimeMillis();
            animDuration = dropInDuration;
            if (state == 14) {
                if (gridCols != shownGridCols) {
                    resizeTime = resizeDuration;
                } else {
                    resizeTime = 0L;
                }
                animDuration += resizeTime;
                if (gridCols != maxGridCols) {
                    targetFrameInset = blockSize;
                } else {
                    targetFrameInset = 0;
                }
            }
        }
        if (!animFinished) {
            animElapsed = System.currentTimeMillis() - animStart;
            if (animElapsed >= animDuration) {
                animElapsed = animDuration;
                animFinished = true;
            }
        }
        if (state == 14) {
            elapsedMs = 0L;
            if (repaintAll) {
                leftLabel = labels[42];
                rightLabel = null;
                if (inTraining) {
                    rightLabel = labels[21];
                }
                drawCommands(g, leftLabel, rightLabel);
                drawHud(g, repaintAll);
            }
            // Resize the grid frame first, then slide the board in.
            if (resizeTime != 0L && (animElapsed <= resizeTime || frameInset != targetFrameInset)) {
                int inset;
                // Example: block 20, resize 250 ms, 100 ms elapsed gives 8. A growing grid has
                // inset 12, heading for 0. A shrinking grid turns it into 12 and has inset 8,
                // heading for 20.
                if ((inset = (int) (blockSize * animElapsed / resizeTime)) > blockSize) {
                    inset = blockSize;
                }
                if (gridCols < shownGridCols) {
                    inset = blockSize - inset;
                }
                frameInset = blockSize - inset;
                g.setClip(frameX, frameY, frameW, frameH);
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawFrame(g, frameInset);
            }
            if (animElapsed > resizeTime && (animElapsed - resizeTime <= dropInDuration || !animFinished)) {
                offsetX = 0;
                // The board rises from one board height below into place. Example: height 161,
                // drop-in 500 ms, 250 ms into it gives an offset of 81.
                offsetY = boardH - (int) (boardH * (animElapsed - resizeTime) / dropInDuration);
                drawHud(g, false);
            }
            if (animFinished) {
                // Once the animation is done, the grid width counts as shown and the static frame
                // is redrawn.
                shownGridCols = gridCols;
                drawWindow(graphics, true);
            }
        }
        if (state == 15) {
            if (repaintAll) {
                leftLabel = labels[42];
                rightLabel = null;
                if (inTraining) {
                    rightLabel = labels[21];
                }
                drawCommands(g, leftLabel, rightLabel);
            }
            offsetX = 0;
            // The old board slides down far enough that its highest block leaves the board area.
            offsetY = (int) ((boardH - (board.minY >> 16)) * animElapsed / animDuration);
            drawHud(g, repaintAll);
            if (repaintAll) {
                drawCommands(g, labels[42], null);
            }
        }
        if (state == 16) {
            offsetX = 0;
            offsetY = (int) (boardH * animElapsed / animDuration);
            drawHud(g, repaintAll);
        }
        if (isMessageState(state)) {
            String text = "";
            String heading = this.title;
            if (repaintAll) {
                // The pause window has its own title and text and is wrapped again on every full
                // repaint.
                if (state == 3) {
                    messageLines = null;
                    heading = labels[103];
                    message = labels[53];
                }
                // Wrapping resets the page to listStartIndex, which is used once and then cleared.
                if (!stateChanged && messageLines == null && message != null) {
                    listIndex = listStartIndex;
                    messageLines = wrapMessage(message);
                    listStartIndex = 0;
                }
                if (state == 10) {
                    heading = modeLabel(listIndex, -1);
                }
                if (listSize != 0 && messageLines != null) {
                    text = (String) messageLines.elementAt(listIndex);
                    if (listSize != 1) {
                        // Multi-page text gets a footer: arrows where more pages exist, and a
                        // "page n of m" counter. The compact form puts arrows and counter into the
                        // title instead.
                        if (!compactText) {
                            String page = text + separator;
                            String withArrow;
                            if (listIndex > 0) {
                                withArrow = page + "< ";
                            } else {
                                withArrow = page + " ";
                            }
                            String counter = withArrow + labels[43] + " " + (listIndex + 1) + " " + labels[44] + " " + listSize;
                            if (listIndex < listSize - 1) {
                                text = counter + " >";
                            } else {
                                text = counter + " ";
                            }
                        } else {
                            if (listIndex > 0) {
                                heading = "< " + heading;
                            }
                            heading = heading + " " + (listIndex + 1) + "-" + listSize;
                            if (listIndex < listSize - 1) {
                                heading = heading + " >";
                            }
                        }
                    }
                }
                leftLabel = labels[42];
                rightLabel = null;
                if (state == 9) {
                    leftLabel = labels[42];
                    // During name entry, back is offered only when it can delete a character.
                    if (this.nameInput != null && this.nameInput.length() != 1) {
                        rightLabel = labels[26];
                    } else {
                        rightLabel = null;
                    }
                }
                if (inTraining) {
                    leftLabel = labels[42];
                    rightLabel = labels[21];
                }
                drawHud(graphics, true);
                drawCommands(graphics, leftLabel, rightLabel);
                if (!stateChanged) {
                    bufferGraphics.setClip(0, 0, screenW, screenH);
                    bufferGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMessageWindow(bufferGraphics, text, heading);
                }
            }
            g.drawImage(menuBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (state == 9) {
                // Name entry: the last character cycles through the alphabet under a cursor.
                String shown = this.nameInput;
                if (this.nameInput != null) {
                    // The last character is rewritten every frame to the letter at alphabetIndex,
                    // and the cursor frames are drawn around it.
                    this.nameInput = this.nameInput.substring(0, this.nameInput.length() - 1)
                            + nameAlphabet.substring(alphabetIndex, alphabetIndex + 1);
                    if (shown.compareTo(shownNameInput) != 0) {
                        shownNameInput = shown;
                    }
                    int x = nameTextX - SpriteCache.measureWidth(this.nameInput) / 2;
                    int charWidth = 0;
                    for (int i = 0; i < this.nameInput.length(); i++) {
                        charWidth = SpriteCache.charWidth(this.nameInput.charAt(i));
                        x += charWidth;
                    }
                    // After the loop x is the end of the name, so stepping back one character
                    // width places the cursor on the last character.
                    int cursorX = x - charWidth;
                    int cursorId = SpriteCache.find("cursor");
                    int cursorHeight = SpriteCache.getFrameHeight(cursorId, 2);
                    int lineHeight = SpriteCache.getFontHeight();
                    int cursorW = charWidth + 1;
                    int cursorH = lineHeight + cursorHeight * 2 - 1;
                    if (lineHeight <= 11) {
                        cursorH--;
                    }
                    int cursorY = nameTextY - SpriteCache.baseline - cursorHeight + 2;
                    SpriteCache.drawFrame(g, cursorId, 3, cursorX, cursorY, cursorW, cursorH, 24);
                    SpriteCache.drawFrame(g, cursorId, 2, cursorX, cursorY, cursorW, cursorH, 40);
                }
                SpriteCache.drawText(g, nameTextX, nameTextY, shown, 8);
            }
        }
        // Slide transitions for menus and message windows.
        if (!effectsDisabled && (isMessageState(state) || state == 1)) {
            long time = System.currentTimeMillis();
            // A full repaint starts a new slide. The old window leaves while stateChanged is set;
            // otherwise the new window enters.
            if (repaintAll) {
                transitionDone = false;
                animating = true;
                transitionStart = time;
                boolean inGameMenu = this.activeMenu.current.id == 102;
                if (!stateChanged) {
                    // Menus drop in from above the view. Other windows enter from the right, or
                    // from the left when sliding backward.
                    if (state == 1 && !inGameMenu) {
                        setSlideStart(0, -windowY - windowH);
                        setSlideEnd(0, 0);
                    } else if (!slideBackward) {
                        setSlideStart(viewX + viewW - windowX, 0);
                        setSlideEnd(0, 0);
                    } else {
                        setSlideStart(-windowX - windowW, 0);
                        setSlideEnd(0, 0);
                    }
                } else if (state == 1 && !inGameMenu) {
                    setSlideStart(0, 0);
                    setSlideEnd(0, -windowY - windowH);
                } else if (state == 12) {
                    setSlideStart(0, 0);
                    setSlideEnd(viewX + viewW - windowX, 0);
                } else if (!slideBackward) {
                    setSlideStart(0, 0);
                    setSlideEnd(-windowX - windowW, 0);
                } else {
                    setSlideStart(0, 0);
                    setSlideEnd(viewX + viewW - windowX, 0);
                }
            }
            int x;
            int y;
            if (time - transitionStart < transitionTime) {
                int[] position = slidePosition(time - transitionStart, transitionTime);
                x = position[0];
                y = position[1];
                animating = true;
            } else {
                x = slideToX;
                y = slideToY;
                // The end of a slide-out signals updateState to switch to returnState and repaints
                // with refreshed menus.
                if (stateChanged) {
                    transitionDone = true;
                    repaintAll = true;
                    refreshMenu();
                }
                stateChanged = false;
            }
            if (animating) {
                g.setClip(0, 0, screenW, screenH);
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                clipToView(g, windowX + x, windowY + y, windowW, windowH);
                g.drawImage(menuBuffer, x, y, Graphics.TOP | Graphics.LEFT);
                if (stateChanged) {
                    repaintAll = true;
                }
            }
            if (x == slideToX && y == slideToY) {
                animating = false;
            }
        }
        if (debugMode) {
            SpriteCache.drawText(g, boardX, boardY, viewW + "," + viewH, 0);
        }
        // Final level: random sparkles on the board.
        if (currentLevel == 51 && state == 7 && !animating) {
            sprites.removeAllElements();
            // One new sparkle every 250 ms at a random board position with a random type 0 to 5.
            if (now - lastStarTime > 250L) {
                int x = boardX + GameEngine.randomInt(boardW);
                int y = boardY + GameEngine.randomInt(boardH);
                int type = GameEngine.randomInt(6);
                sprites.addElement(new Sprite(x << 16, y << 16, 0L, 0L, type, 0));
                lastStarTime = now;
            }
            g.setClip(viewX, viewY, viewW, viewH);
            board.drawParticles(g, boardX, boardY, boardW, boardH, fps, now, sprites, effects, effectDuration);
        }
        repaintAll = false;
        forceRepaint = false;
    }

    /**
     * Centres the view on the screen and the grid area in the frame. Example: block 20 and 8
     * columns give a grid 161 pixels wide, the extra pixel closing the last cell line.
     */
    private void setLayout(int width, int height) {
        this.viewW = width;
        this.viewH = height;
        viewX = screenW / 2 - this.viewW / 2;
        viewY = screenH / 2 - this.viewH / 2;
        blockSize = Settings.getIntKey(null, "psize");
        int[] gridSize = Settings.getIntArrayWithPrefix(null, "gridsize", null);
        maxGridCols = gridSize[0];
        maxGridRows = gridSize[1];
        int[] baseSize = Settings.getIntArrayWithPrefix(null, "basesize", null);
        baseW = baseSize[0];
        baseH = baseSize[1];
        int[] innerFrame = Settings.getIntArrayWithPrefix(null, "iframe", null);
        frameX = viewX + innerFrame[0];
        frameY = viewY + innerFrame[1];
        frameW = viewX + this.viewW - innerFrame[2] - frameX;
        frameH = viewY + this.viewH - innerFrame[3] - frameY;
        gridPxW = blockSize * maxGridCols + 1;
        gridPxH = blockSize * maxGridRows + 1;
        gridX = frameX + frameW / 2 - gridPxW / 2;
        gridY = frameY + frameH / 2 - gridPxH / 2;
    }

    private void drawFrameEdges(Graphics g, int inset) {
        int topHeight = gridY - frameY;
        int bottomHeight = frameY + frameH - (gridY + gridPxH);
        SpriteCache.drawFrame(g, SpriteCache.find("topbg"), frameX, frameY, frameW, topHeight, null);
        SpriteCache.drawFrame(g, SpriteCache.find("bottombg"), frameX, gridY + gridPxH, frameW, bottomHeight, null);
        // The top and bottom pieces are narrowed by the inset on both sides, along with the side
        // pieces drawn by drawFrame.
        SpriteCache.drawFrame(g, SpriteCache.find("top"), gridX + inset, frameY, gridPxW - inset * 2, topHeight, null);
        SpriteCache.drawFrame(g, SpriteCache.find("bottom"), gridX + inset, gridY + gridPxH, gridPxW - inset * 2, bottomHeight, null);
    }

    private void drawFrame(Graphics g, int inset) {
        drawFrameEdges(g, inset);
        SpriteCache.drawFrame(g, SpriteCache.find("left"), frameX, gridY, gridX - frameX + inset, gridPxH, null);
        // The side pieces grow inward by the inset, so the visible grid shrinks by two insets.
        SpriteCache.drawFrame(g, SpriteCache.find("right"), gridX + gridPxW - inset, gridY, frameX + frameW - (gridX + gridPxW) + inset,
                gridPxH, null);
    }

    private void drawWindow(Graphics g, boolean full) {
        if (state == -1) {
            return;
        }
        // Board size follows the current column count and is centred in the grid area. Example: 6
        // columns at block 20 give 121 pixels, 20 from each side of a 161-pixel grid area.
        boardW = blockSize * gridCols + 1;
        boardH = blockSize * gridRows + 1;
        boardX = gridX + (gridPxW - boardW) / 2;
        boardY = gridY + (gridPxH - boardH) / 2;
        board.configure(gridCols, gridRows, 1, blockSize, blockTypes, 8);
        if (full) {
            g.setClip(0, 0, screenW, screenH);
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            SpriteCache.drawFrame(g, SpriteCache.find("bg"), viewX, viewY, viewW, viewH, null);
            if (noFullScreen) {
                SpriteCache.drawFrame(g, SpriteCache.find("sk"), viewX, viewY, viewW, viewH, null);
            }
            g.setClip(frameX, frameY, frameW, frameH);
            if ((displayFlags & 0x1000) != 0) {
                SpriteCache.drawTiled(g, SpriteCache.find("bg"), 4, gridX, gridY, gridPxW, gridPxH);
            } else {
                g.setColor(0);
                g.fillRect(gridX, gridY, gridPxW, gridPxH);
            }
            // The static frame is drawn only once the resize animation has shown this width. Six
            // columns get an inset of one block on each side.
            if (shownGridCols == gridCols) {
                if (gridCols == 6 && shownGridCols == gridCols) {
                    drawFrame(g, blockSize);
                    return;
                }
                drawFrame(g, 0);
            }
        }
    }

    /**
     * Loads the remaining resources, builds the menus and reads the level
     * data.
     */
    private void initGame() {
        loadProgress = 0;
        Vector items = Settings.getList("postload");
        int count = items.size();
        for (int i = 0; i < count; i++) {
            String name = (String) items.elementAt(i);
            loadingItem = name;
            // Each item repaints at once so progress is visible. Example: four items report 0, 25,
            // 50 and 75 percent before 100.
            loadProgress = i * 100 / count;
            canvas.repaint();
            canvas.serviceRepaints();
            SpriteCache.load(name);
        }
        loadProgress = 100;
        loadingItem = "config";
        // The starsInGame and starsInMenu settings can switch the 0x40 and 0x20 option bits.
        setOptionFlag("starsInGame", 64);
        setOptionFlag("starsInMenu", 32);
        blockValue = SpriteCache.getEntry(SpriteCache.find("blocks")).ttl;
        popupMargins = Settings.getIntArrayWithPrefix(null, "popup", null);
        menuMargins = Settings.getIntArrayWithPrefix(null, "menu", null);
        textMargins = Settings.getIntArrayWithPrefix(null, "textmargin", null);
        Vector indicators = Settings.getList("indicators");
        indicatorRects = new int[indicators.size()][];
        indicatorTexts = new String[indicators.size()];
        indicatorValues = new int[indicators.size()];
        for (int i = 0; i < indicators.size(); i++) {
            indicatorRects[i] = Settings.getIntArrayWithPrefix("indicators", (String) indicators.elementAt(i), null);
            indicatorTexts[i] = "";
        }
        levelCount = 50;
        tileIds = new int[12];
        buildMenus();
        // Command types depend on the canvas flags. The commands start with empty labels, and
        // drawCommands replaces them with labelled ones.
        if (updateCommands) {
            if (!useScreenCommands) {
                this.primaryCommandType = Command.OK;
                secondaryCommandType = Command.BACK;
            } else {
                this.primaryCommandType = Command.SCREEN;
                secondaryCommandType = Command.SCREEN;
            }
            okCommand = new Command("", this.primaryCommandType, 1);
            canvas.addCommand(okCommand);
            backCommand = new Command("", secondaryCommandType, 1);
            canvas.addCommand(backCommand);
        }
        activeMenu = mainMenu;
        // With a sound player, startup first asks about sound, with both music bits cleared until
        // the player answers. Off is preselected when neither bit was saved.
        if (soundPlayer.isAvailable()) {
            if ((displayFlags & 0x200) == 0 && (displayFlags & 0x100) == 0) {
                soundMenu.select(201);
            }
            displayFlags &= ~0x300;
            activeMenu = soundMenu;
        }
        // First start of this version: ask for the language.
        if (savedVersion != currentVersion) {
            activeMenu = languageMenu;
            savedVersion = currentVersion;
            savePrefs();
        }
        refreshMenu();
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/game.dat"));
            // Level and piece data are read as one fixed block of 7000 bytes.
            data = new byte[7000];
            for (int i = 0; i < 7000; i++) {
                data[i] = in.readByte();
            }
            in.close();
        } catch (Exception e) {}
        currentLevel = 1;
        score = 0;
        // Level 1 is loaded so the grid width and board are set before any game starts.
        loadLevel(1);
        shownGridCols = gridCols;
        transitionTime = Settings.getInt("fx");
        if (transitionTime <= 0L) {
            transitionTime = 0L;
            effectsDisabled = true;
            effectsEnabled = false;
        } else {
            effectsDisabled = false;
            effectsEnabled = true;
        }
        try {
            // A separate window image allows slides. Without memory for it, effects stay off and
            // windows draw straight over the back buffer.
            menuBuffer = Image.createImage(screenW, screenH);
            bufferGraphics = menuBuffer.getGraphics();
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenW, screenH);
        } catch (OutOfMemoryError e) {
            effectsDisabled = true;
            effectsEnabled = false;
        }
        if (baseH <= 65) {
            compactText = true;
            smallScreen = true;
        }
        loaded = true;
    }

    /**
     * Random value below range that differs from the given neighbours,
     * trying at most ten times.
     */
    private static int randomExcluding(int range, int right, int left, int below, int above) {
        if (right == left && below == above && right == -1 && below == -1) {
            return GameEngine.randomInt(range);
        }
        int tries = 10;
        int value;
        do {
            value = GameEngine.randomInt(range);
            tries--;
        } while ((value == right || value == left || value == below || value == above) && tries > 0);
        return value;
    }

    /**
     * Outside the piece it returns -1, which matches no colour and so never restricts the choice.
     */
    private static int cellAt(int[] cells, int x, int y, int width, int height) {
        if (x >= 0 && x < width && y >= 0 && y < height) {
            return cells[x + y * width];
        }
        return -1;
    }

    /**
     * Gives each filled cell of a piece a colour that differs from its
     * neighbours where possible.
     */
    private void colorizePiece(byte[] cells, int offset, int base, int colors, int[] tiles, int width, int height) {
        // Cells start at -1, so neighbours not yet coloured do not restrict the choice.
        for (int i = 0; i < height * width; i++) {
            tiles[i] = -1;
        }
        for (int i = 0; i < height * width; i++) {
            if (cells[i + offset] != 0) {
                int x = i % width;
                int y = i / width;
                tiles[i] = randomExcluding(colors, cellAt(tiles, x + 1, y, width, height), cellAt(tiles, x - 1, y, width, height),
                        cellAt(tiles, x, y + 1, width, height), cellAt(tiles, x, y - 1, width, height));
            }
        }
        // The base shift applies to every entry, empty cells included.
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] += base;
        }
    }

    private void drawPiecePreview(Graphics g, int piece, int x, int y, int width, int height) {
        if (piece == -1) {
            return;
        }
        int blocksId = SpriteCache.find("mblocks");
        // Cells are placed one pixel closer than the frame size, so neighbouring block borders
        // overlap into single lines.
        int cellW = SpriteCache.getFrameWidth(blocksId, 0) - 1;
        int cellH = SpriteCache.getFrameHeight(blocksId, 0) - 1;
        seekRecord(piece);
        int columns = readByte();
        int rows = readByte();
        int start = dataPtr + 1;
        int pixelW = columns * cellW;
        pixelW++;
        int pixelH = rows * cellH;
        pixelH++;
        int left = x + width / 2 - pixelW / 2;
        int top = y + height / 2 - pixelH / 2;
        for (int i = 0; i < columns * rows; i++) {
            int column = i % columns;
            int row = i / columns;
            if (data[start + i] != 0) {
                SpriteCache.draw(g, blocksId, tileIds[i], left + column * cellW, top + row * cellH);
            }
        }
    }

    private void drawMessageWindow(Graphics g, String text, String heading) {
        int height = SpriteCache.measureTextHeight(text);
        // windowX of -1, set by wrapMessage, makes the window fit the measured text height.
        if (windowX == -1) {
            layoutWindow(viewX, viewY, viewW, viewH, height, popupMargins);
        }
        SpriteCache.drawFrame(g, SpriteCache.find("frame"), windowX, windowY, windowW, windowH, heading);
        int[] end;
        if ((end = SpriteCache.drawLines(g, contentX, contentY, contentW, contentH, text, height, 64)) != null) {
            nameTextX = end[0];
            nameTextY = end[1];
        }
    }

    private Vector wrapMessage(String text) {
        layoutWindow(viewX, viewY, viewW, viewH, -1, popupMargins);
        Vector pages = GameEngine.split(SpriteCache.wrapText(text, contentW, contentH, compactText), String.valueOf(SpriteCache.carriageReturn));
        // Name entry drops the second page, so the window holds just the prompt.
        if (state == 9 && pages.size() > 1) {
            pages.removeElementAt(1);
        }
        listSize = pages.size();
        // Forces drawMessageWindow to lay the window out again with the real text height.
        windowX = -1;
        return pages;
    }

    private void layoutWindow(int x, int y, int width, int height, int textHeight, int[] margins) {
        // Margins apply to the reference layout, and any extra view size is split evenly around
        // it. Example: margins 10, view 240 wide, base 176: the window starts 42 pixels in and is
        // 156 wide.
        windowX = x + margins[0] + (viewW - baseW) / 2;
        windowY = y + margins[1] + (viewH - baseH) / 2;
        windowW = width - margins[0] - margins[2] - (viewW - baseW);
        windowH = height - margins[1] - margins[3] - (viewH - baseH);
        // With a text height the window shrinks to fit the text. On larger screens it is centred
        // on the frame, no higher than two pixels below the top of the view.
        if (textHeight != -1 && !smallScreen) {
            windowY = windowY + textMargins[1] + (windowH - textMargins[1] - textMargins[3]) / 2 - textHeight / 2 - textMargins[1];
            windowH = textMargins[1] + textHeight + textMargins[3];
        }
        if (!smallScreen) {
            windowY = frameY + frameH / 2 - windowH / 2;
            if (windowY < viewY + 2) {
                windowY = viewY + 2;
            }
        }
        contentX = windowX + textMargins[0];
        contentY = windowY + textMargins[1];
        contentW = windowW - textMargins[0] - textMargins[2];
        contentH = windowH - textMargins[1] - textMargins[3];
        activeMenu.setLabels(labels[10], labels[11], contentW, contentH);
    }

    /**
     * Builds the text of the three high-score tables, one page each; the
     * last table holds times.
     */
    private String buildScoreText() {
        // Tables are separated by a carriage return, which wrapMessage splits into pages. The last
        // table stores seconds and is shown as minutes and seconds.
        String text = "";
        for (int table = 0; table < 3; table++) {
            for (int rank = 0; rank < 5; rank++) {
                int index = table * 5 + rank;
                if (table == 2) {
                    text = text + scoreNames[index] + SpriteCache.tab + formatTime(scores[index] * 1000L);
                } else {
                    text = text + scoreNames[index] + SpriteCache.tab + scores[index];
                }
                if (rank != 4) {
                    text = text + SpriteCache.newLine;
                }
            }
            if (table != 2) {
                text = text + SpriteCache.carriageReturn;
            }
        }
        return text;
    }

    private void drawCommands(Graphics g, String leftLabel, String rightLabel) {
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        if (noFullScreen) {
            // Native commands are rebuilt only when a different label string is passed. The
            // comparison is by reference.
            if (shownLeftLabel != this.leftLabel || shownRightLabel != this.rightLabel) {
                if (okCommand != null) {
                    canvas.removeCommand(okCommand);
                }
                if (backCommand != null) {
                    canvas.removeCommand(backCommand);
                }
                if (this.leftLabel != null) {
                    okCommand = new Command(this.leftLabel, primaryCommandType, 1);
                    canvas.addCommand(okCommand);
                }
                if (this.rightLabel != null) {
                    backCommand = new Command(this.rightLabel, secondaryCommandType, 1);
                    canvas.addCommand(backCommand);
                }
                shownLeftLabel = this.leftLabel;
                shownRightLabel = this.rightLabel;
                return;
            }
        } else {
            // Small screens draw soft-key labels only in menus and windows, over a filled view.
            if (smallScreen) {
                if (state != 1 && !isMessageState(state)) {
                    return;
                }
                g.setColor(3292215);
                g.fillRect(viewX, viewY, viewW, viewH);
            }
            // With swapped soft keys the labels trade sides, matching the key swap in updateInput.
            if (swapSoftKeys) {
                String swap = this.leftLabel;
                this.leftLabel = this.rightLabel;
                this.rightLabel = swap;
            }
            if (this.leftLabel != null) {
                drawIndicator(g, 8, this.leftLabel, true);
            }
            if (this.rightLabel != null) {
                drawIndicator(g, 9, this.rightLabel, true);
            }
        }
    }

    private void drawPreview(Graphics g, int x, int y, int width, int height, boolean force) {
        // The preview redraws only when a new piece began falling or a full redraw is forced.
        if (shownPiece != pieceId || force) {
            shownPiece = pieceId;
            g.setClip(x, y, width, height);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawPiecePreview(g, nextPiece, x, y, width, height);
        }
    }

    /**
     * Example: value 42 with 5 digits passes the 100, 1000 and 10000 limits and gains three zeros,
     * giving "00042".
     */
    private static String padNumber(int value, int digits) {
        String zeros = "";
        int limit = 10;
        for (int i = 0; i < digits - 1; i++) {
            if (value < limit) {
                zeros = zeros + "0";
            }
            limit *= 10;
        }
        return zeros + String.valueOf(value);
    }

    private void drawIndicator(Graphics g, int index, String text, boolean force) {
        drawIndicatorValue(g, index, 0, text, 4, force, -1, -1, 0);
    }

    /**
     * Draws one status indicator when its value changed; the format selects
     * time, padded number, pair, level, mode or plain text.
     */
    private void drawIndicatorValue(Graphics g, int index, int value, String text, int format, boolean force, int spriteId,
            int frame, int digits) {
        // Indicators without a rectangle in the settings are skipped.
        if (indicatorRects[index] == null) {
            return;
        }
        boolean changed;
        switch (format) {
            case 4:
                // Plain text (format 4) is compared by reference; the other formats compare the
                // value.
                changed = text != indicatorTexts[index];
                break;
            default:
                changed = value != indicatorValues[index];
                break;
        }
        String shown = text;
        if (changed || force) {
            switch (format) {
                case 1:
                    shown = formatTime(value);
                    break;
                case 2:
                    shown = padNumber(value, digits);
                    break;
                case 8:
                    // Packs two numbers into one value. Example: required score 10 and 3 chains
                    // left give 2563, shown as "10*3".
                    shown = value / 256 + "*" + value % 256;
                    break;
                case 16:
                    shown = labels[35] + " " + value;
                    break;
                case 32:
                    shown = labels[60] + " " + MODE_NAMES[value];
                    break;
                default:
                    break;
            }
            indicatorTexts[index] = shown;
            indicatorValues[index] = value;
            int[] rect = indicatorRects[index];
            int rectX = rect[0];
            int extraWidth = viewW - baseW;
            // Positions are scaled from the reference layout around the view centre and pulled in
            // as the view grows wider. Example: base 176, view 240: scale 243, and a box at 0 to
            // 40 maps to -113 to -61 from the centre.
            int scale = 256 - extraWidth * extraWidth / 300;
            int top = viewY + rect[1];
            // Indicators from index 3 on move down with the extra view height.
            if (index >= 3) {
                top += viewH - baseH;
            }
            int rectW = rect[2];
            int rectH = rect[3];
            int left = rectX - baseW / 2;
            int right = rectX + rectW - baseW / 2;
            int scaledLeft = left * viewW / baseW * scale / 256;
            int scaledRight = right * viewW / baseW * scale / 256;
            int x1 = scaledLeft + (viewX + viewW / 2);
            int x2 = scaledRight + (viewX + viewW / 2);
            int x = x1;
            int width = x2 - x1;
            g.setClip(x, top, width, rectH);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (debugMode) {
                g.setColor(GameEngine.randomInt(16777215));
                g.fillRect(x, top, width, rectH);
            }
            // With an icon frame, icon and text are centred together as one row.
            if (frame != -1) {
                int iconWidth = SpriteCache.getFrameWidth(spriteId, frame);
                int iconX = x + (width / 2 - iconWidth / 2 - SpriteCache.measureWidth(shown) / 2);
                SpriteCache.drawFrame(g, spriteId, frame, iconX, top, width, rectH, 64);
                SpriteCache.drawText(g, iconX + iconWidth, top, width, rectH, shown, 64);
            } else {
                SpriteCache.drawText(g, x, top, width, rectH, shown, 72);
            }
            g.setClip(0, 0, screenW, screenH);
        }
    }

    private void drawStatus(Graphics g, boolean force) {
        int remaining;
        if ((remaining = targetScore - score) < 0) {
            remaining = 0;
        }
        int[] slots = {0, 1, 2, 3};
        int miscId = SpriteCache.find("misc");
        // Bonus counts show in every mode except 1, and always in special levels.
        if (gameMode != 1 || isSpecialLevel(currentLevel)) {
            drawIndicatorValue(g, 10, bombCount, null, 2, force, miscId, 0, 0);
            drawIndicatorValue(g, 11, dynamiteCount, null, 2, force, miscId, 1, 0);
        }
        if (isSpecialLevel(currentLevel)) {
            if (gameMode == 0) {
                drawIndicatorValue(g, 3, clearedBlocks, null, 2, force, miscId, 2, 0);
            } else {
                drawIndicatorValue(g, 3, (int) elapsedMs, null, 1, force, miscId, 3, 0);
            }
        } else {
            switch (gameMode) {
                case 0:
                case 4:
                    drawIndicatorValue(g, 5, remaining, null, 2, force, miscId, 2, 0);
                    break;
                case 1:
                    {
                        int blocksId = SpriteCache.find("mblocks");
                        for (int i = 0; i < targetTypes.length; i++) {
                            drawIndicatorValue(g, 12 + i, targetCounts[targetTypes[i]], null, 2, force, blocksId, targetTypes[i], 0);
                        }
                        break;
                    }
                case 2:
                    {
                        int left;
                        if ((left = requiredCount - clearedCount) < 0) {
                            left = 0;
                        }
                        drawIndicatorValue(g, 7, requiredScore * 256 + left, null, 8, force, miscId, 4, 0);
                        break;
                    }
                case 3:
                    {
                        long timeLeft;
                        // Adds 500 ms so the shown seconds round instead of dropping to the lower
                        // second early.
                        if ((timeLeft = timeLimit - elapsedMs + 500L) <= 0L) {
                            timeLeft = 0L;
                        }
                        drawIndicatorValue(g, 3, (int) timeLeft, null, 1, force, miscId, 3, 0);
                        break;
                    }
                default:
                    break;
            }
        }
        // Keeps gameMode a valid index for the mode name shown next.
        if (gameMode >= MODE_NAMES.length || gameMode < 0) {
            gameMode = 0;
        }
        drawIndicatorValue(g, 0, score, null, 2, force, -1, -1, 5);
        drawIndicatorValue(g, 2, gameMode, null, 32, force, -1, -1, 0);
        if (isSpecialLevel(currentLevel)) {
            drawIndicator(g, 1, labels[76], force);
        } else if (currentLevel == 51) {
            drawIndicatorValue(g, 1, levelCount, null, 16, force, -1, -1, 0);
        } else if (isTrainingLevel(currentLevel)) {
            drawIndicator(g, 1, labels[59], force);
        } else {
            drawIndicatorValue(g, 1, currentLevel, null, 16, force, -1, -1, 0);
        }
        int[] previewRect;
        if ((previewRect = indicatorRects[4]) != null) {
            // The preview box moves with half the extra width and with all the extra height.
            drawPreview(g, viewX + previewRect[0] + (viewW - baseW) / 2, viewY + previewRect[1] + (viewH - baseH), previewRect[2],
                    previewRect[3], force);
        }
        g.setClip(0, 0, screenW, screenH);
    }

    /**
     * Loads the string table for a language, falling back to English.
     */
    private String[] loadStrings(String code) {
        try {
            StringTable.loadStrings("/" + code + ".lng");
        } catch (Exception e) {
            try {
                StringTable.loadStrings("/en.lng");
            } catch (Exception e2) {}
        }
        // Inserts the MIDlet-Version property into string 38, the text the about entry shows.
        StringTable.strings[38] = GameEngine.replace("%s", midlet.getAppProperty("MIDlet-Version"), StringTable.strings[38]);
        return StringTable.strings;
    }

    private static void addPopup(Vector list, long start, long duration, int x, int y, String text, int anchor, int rise) {
        // Popup content is {int[]{kind 1, x, y, anchor, rise}, text}; drawPopups draws only kind
        // 1.
        addTimed(list, start, duration, new Object[]{new int[]{1, x, y, anchor, rise}, text});
    }

    private static void addTimed(Vector list, long start, long duration, Object content) {
        Vector entry = new Vector();
        entry.addElement(new long[]{start, duration});
        entry.addElement(content);
        list.addElement(entry);
    }

    /**
     * Draws rising popup texts and drops the expired ones.
     */
    private static void drawPopups(Graphics g, Vector list, long time) {
        for (int i = 0; i < list.size(); i++) {
            Enumeration parts = ((Vector) list.elementAt(i)).elements();
            long[] timing = (long[]) parts.nextElement();
            Object content = parts.nextElement();
            long start = timing[0];
            long duration = timing[1];
            // Expired entries are removed in place, stepping back so the next one is not skipped.
            if (start + duration <= time) {
                list.removeElementAt(i--);
            } else {
                int[] params = (int[]) ((Object[]) content)[0];
                int kind = params[0];
                int x = params[1];
                int y = params[2];
                int anchor = params[3];
                // The text rises linearly by up to rise pixels. Example: rise 30 over 2000 ms is
                // 15 pixels after 1000 ms.
                int rise = (int) ((time - start) * params[4] / duration);
                switch (kind) {
                    case 1:
                        SpriteCache.drawText(g, x, y - rise, (String) ((Object[]) content)[1], anchor);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static boolean noPopups() {
        if (popups.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads a count byte followed by that many bytes; null when empty.
     */
    private int[] readBytes() {
        // A zero count returns null rather than an empty array, and callers treat null as absent.
        int count;
        if ((count = readByte()) == 0) {
            return null;
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = readByte();
        }
        return values;
    }

    /**
     * Like readBytes, but the first value is a short.
     */
    private int[] readMotion() {
        // Example: count 3 consumes the count byte, one short and two bytes, five bytes in all.
        int count;
        if ((count = readByte()) == 0) {
            return null;
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                values[i] = readShort();
            } else {
                values[i] = readByte();
            }
        }
        return values;
    }

    private int[] readShorts() {
        int count;
        if ((count = readByte()) == 0) {
            return null;
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = readShort();
        }
        return values;
    }

    /**
     * Reads the level's placed pieces and objects and adds them to the board.
     */
    private void loadSprites(int level) {
        if (this.data == null) {
            return;
        }
        // Level objects get negative ids, counting down from -1, so they never clash with the
        // positive pieceId of falling pieces.
        levelSprites.removeAllElements();
        int spriteIndex = -1;
        seekLevel(level - 1);
        this.dataPtr += 11;
        // The compound assignment uses dataPtr as it was before readByte advanced it, so the
        // increment after it steps over the count byte itself.
        this.dataPtr += readByte();
        this.dataPtr++;
        this.dataPtr += readByte();
        this.dataPtr++;
        int count = readByte();
        for (int n = 0; n < count; n++) {
            int[] shape = readBytes();
            int posX = readShort();
            int posY = readShort();
            int[] motion = readMotion();
            int[] offsets = readShorts();
            int[] frames = readBytes();
            int[] special = readBytes();
            int customStart = this.dataPtr;
            int customLength = readByte();
            this.dataPtr += customLength;
            int[] customSize = readBytes();
            int layer = readByte();
            boolean fixed = readByte() == 1;
            int delay = readShort();
            int end = this.dataPtr;
            if (shape != null) {
                int piece = shape[0];
                int kind = shape[1];
                int colors = shape[2];
                seekRecord(piece);
                int columns = readByte();
                int rows = readByte();
                int cellsStart = this.dataPtr + 1;
                byte term = this.data[this.dataPtr + columns * rows + 1];
                int prefixStart = this.dataPtr + columns * rows + 2;
                // A custom cell list replaces the piece's own cells and size.
                if (customLength != 0) {
                    cellsStart = customStart + 1;
                    term = 0;
                    columns = customSize[0];
                    rows = customSize[1];
                }
                // Objects with a motion or rotation are fixed bodies that their sprite moves.
                if (motion != null || offsets != null) {
                    fixed = true;
                }
                int[] position = {posX, posY};
                int[] resolved = SpriteCache.resolvePosition(0, 0, position);
                int x = resolved[0] << 16;
                int y = resolved[1] << 16;
                int anchor = resolved[2];
                int boardHeight = gridRows << 16;
                int boardWidth = gridCols << 16;
                int pieceHeight = rows << 16;
                int pieceWidth = columns << 16;
                // Anchor bits from resolvePosition, as this code treats them: 0x20 aligns to the
                // bottom, 0x40 centres vertically, 8 centres horizontally and 4 aligns to the
                // right.
                if ((anchor & 0x20) != 0) {
                    y += boardHeight - pieceHeight;
                }
                if ((anchor & 0x40) != 0) {
                    y += boardHeight / 2 - pieceHeight / 2;
                }
                if ((anchor & 8) != 0) {
                    x += boardWidth / 2 - pieceWidth / 2;
                }
                if ((anchor & 4) != 0) {
                    x += boardWidth - pieceWidth;
                }
                int[] tiles = new int[columns * rows];
                colorizePiece(this.data, cellsStart, toBlockType(kind), colors, tiles, columns, rows);
                // With one colour or less the stored cell values are used as tiles.
                if (colors <= 1) {
                    for (int c = 0; c < columns * rows; c++) {
                        int tile;
                        if ((tile = this.data[c + cellsStart]) != 0) {
                            tile--;
                        }
                        if (kind != 0) {
                            tile += toBlockType(kind);
                        }
                        tiles[c] = tile;
                    }
                }
                this.board.addPiece(this.data, cellsStart, this.data, prefixStart, term, x, y, columns, rows, spriteIndex, tiles, layer, fixed);
                Sprite sprite = new Sprite(x, y, -1L, -1L, 0, spriteIndex);
                sprite.motion = motion;
                sprite.rotation = offsets;
                sprite.kind = -1;
                if (delay != -1) {
                    sprite.delay = delay;
                } else {
                    sprite.delay = 0L;
                }
                levelSprites.addElement(sprite);
                // A piece that is not fixed uses one more id, besides the one every object uses at
                // the end of its loop pass.
                if (!fixed) {
                    spriteIndex--;
                }
            }
            this.dataPtr = end;
            if (special != null) {
                switch (special[0]) {
                    case 0:
                        {
                            // Fill the bottom rows with single blocks.
                            int fillRows = special[1];
                            int color = GameEngine.randomInt(colorCount);
                            for (int column = 0; column < gridCols; column++) {
                                for (int row = 0; row < fillRows; row++) {
                                    long blockY = (gridRows - row - 1) << 16;
                                    int blockColor = color++ % colorCount;
                                    int id = spriteIndex;
                                    spriteIndex = id - 1;
                                    this.board.addBody(column << 16, blockY, blockColor, id, fixed);
                                }
                            }
                            break;
                        }
                    case 1:
                        {
                            // Adds a key-hint sprite from the keys image with its frames, timed by
                            // the first motion value.
                            Sprite sprite = new Sprite(posX << 16, posY << 16, -1L, -1L, 0, spriteIndex);
                            sprite.group = SpriteCache.find("keys");
                            sprite.frames = frames;
                            sprite.lastTime = motion[0];
                            sprite.motion = motion;
                            sprite.kind = 1;
                            levelSprites.addElement(sprite);
                            break;
                        }
                    default:
                        break;
                }
            }
            spriteIndex--;
        }
        // Animating at time 0 puts the moving objects at their start positions before play begins.
        this.board.animate(0L, levelSprites);
    }
}
