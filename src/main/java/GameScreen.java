/*
 * Runs an 8x8 tile puzzle on an MIDP canvas, in which a whole row or column is shifted with
 * wraparound and matched tiles are cleared, dropped and refilled. All state is static.
 * loadResources must run before startLevel, which resets a game and chooses one of three modes.
 * After that, updateGame reads keys, updateTimer applies end conditions and the timed move
 * countdown, and render advances the phase state machine by one animation step per call. Board
 * holds the tile array, score and move count, and this class mirrors them into movesLeft and score
 * while drawing everything over the background image. drawTitle and handleKey run the title
 * screen, which browses the unlocked level images.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen  {

  /**
   * Set by the constructor; used for progress display, starting from the title and the game-over
   * screen.
   */
  private static GameApp game;
  private static HighScoreTable scores;
  private static Strings strings;
  private static SoundPlayer sound;
  private static Gfx gfx;
  private static TextBox textBox;
  /**
   * Shared by loadHighScores for default scores and by drawStarfield for star positions.
   */
  private static Random random=new Random();
  private static int screenWidth;
  private static int screenHeight;
  public static int startValue=70;
  private static int frameCounter;
  /**
   * Keys.state bits that updateGame checks in order during play; maskIndex counts how many have
   * matched in a row and drops to 0 on any miss.
   */
  private static int[] bitMasks;
  private static short maskIndex = 0;
  private static boolean firstRun = true;
  private static TileMap tileMap;
  private static Board board;
  private static Sprite sprite;
  /**
   * Step of the render state machine: 4 level intro, 6 tiles entering, 1 player input, 5 match
   * check, 7 clear animation, 8 fall animation, 3 level bonus message, 10 level image shown, 9
   * no-moves message, 11 time-out message.
   */
  private static short phase;
  private static Image background;
  /**
   * Origin of the background image, centred on the play area; it goes negative when the screen is
   * smaller than the image.
   */
  private static int boardX;
  private static int boardY;
  private static Image levelImage;
  /**
   * Index of the image the next nextLevelImage call returns; it wraps to 0 after imageCount - 1,
   * so 0 after a finished level means every image has been used.
   */
  private static int imageIndex;
  private static boolean levelImageShown;
  private static short imageCount;
  private static Image[] levelImages;
  /**
   * Sheet of 9 columns by 3 rows of cells; tile n uses frame n - 1, and the clear animation also
   * uses the frames 9 and 18 cells further on.
   */
  public static Image tileSheet;
  public static short tileKinds;
  /**
   * Cell size taken from tileSheet: width divided by 9 rounded up, height divided by 3.
   */
  private static short cellWidth;
  private static short cellHeight;
  private static Image timeBarImage;
  private static String scoreText;
  private static String levelText;
  private static Font font = Gfx.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private static int cursorCol;
  private static int cursorRow;
  private static int[] gradientColors;
  private static int gradientIndex;
  private static int moveDir;
  private static boolean showCursor;
  /**
   * The board's array of 1-based tile numbers, 64 cells in row-major order, so cell = row * 8 +
   * col.
   */
  private static short[] cellTiles;
  private static boolean repaintNeeded;
  private static int gridX;
  private static int gridY;
  private static int gridWidth;
  private static int gridHeight;
  /**
   * Mirror of board.movesLeft; reaching maxMoves ends the level and dropping below 0 ends the game
   * with the time-out message.
   */
  public static int movesLeft;
  public static short maxMoves;
  /**
   * Groups of cleared cells from board.clearedCells, in the layout described in animateClear.
   */
  private static short[] clearedCells;
  private static int minWidth;
  private static int minHeight;
  private static int borderX;
  private static int borderY;
  private static int hudX;
  private static int hudY;
  private static int hudClipX;
  private static int hudClipY;
  private static int hudWidth;
  private static int hudHeight;
  private static boolean timeBarChanged;
  /**
   * Each animation sets its done flag when finished; the render phase that started it consumes the
   * flag, resets it and moves on.
   */
  private static boolean slideDone;
  private static boolean clearDone;
  private static boolean fallDone;
  private static boolean riseDone;
  private static boolean popupDone;
  private static boolean levelStarted;
  /**
   * Per-frame step of the rise and fall animations; it grows by 4 each frame, so the motion speeds
   * up.
   */
  private static short riseSpeed;
  private static short fallSpeed;
  private static short centerX;
  private static short centerY;
  private static short slideStep;
  /**
   * Largest drop of the current fall in pixels. It is reset to 1 so that the maximum search starts
   * from one row.
   */
  private static int fallLimit;
  private static int savedFall;
  private static int riseLimit;
  private static int clearFrames;
  private static int slideOffset;
  private static int clearStep;
  private static int fallOffset;
  private static int riseOffset;
  /**
   * Per-cell distances in rows, indexed by cell 0 to 63 rather than by column, copied from
   * board.fallCounts and board.riseCounts.
   */
  private static short[] fallColumns;
  private static short[] riseColumns;
  /**
   * Set by applyMove so that the next phase-1 render starts the slide animation.
   */
  private static boolean moveReady;
  private static int[] pulseColors;
  private static int pulseIndex;
  private static short pulseTimer;
  /**
   * Number of showMessage calls a message stays up; with 10 pulse colors this is 40.
   */
  private static short pulseDuration;
  /**
   * Milliseconds between automatic move decrements in bonus-time mode; see updateDelay.
   */
  private static int levelDelay;
  private static boolean timerReset;
  private static boolean bonusTimeMode;
  private static long deadline;
  private static int delayPerLevel;
  private static long nextSecond;
  private static int secondsElapsed;
  private static long bonusDeadline;
  /**
   * Gain in moves during one move's cascade that earns the perfect message.
   */
  private static int perfectThreshold;
  /**
   * movesLeft when the last slide ran, so phase 5 can measure what the cascades added.
   */
  private static int lastScoreMoves;
  private static int bonusPoints;
  private static boolean levelOver;
  private static boolean deadEnd;
  private static boolean noMoves;
  /**
   * When set, a no-moves dead end replays the level instead of ending the game.
   */
  private static boolean retryMode;
  private static boolean levelIntro;
  private static boolean moveMatches;
  private static int score;
  private static int level;
  private static int musicTrack;
  public static int difficulty;
  /**
   * Cell chosen with the fire key, or -1 when none is chosen.
   */
  private static int selectedCell;
  /**
   * Exactly one of these four is set to -1 or 1 for the slide direction and the rest stay 0, so
   * sums such as leftOffset + rightOffset give the sign of the motion on each axis.
   */
  private static int upOffset;
  private static int downOffset;
  private static int leftOffset;
  private static int rightOffset;
  /**
   * The 8 cell indices of the row or column being slid, in board order.
   */
  private static short[] slideCells;
  private static boolean dirty;
  /**
   * Set by the fire key; the next direction key then shifts the selected line instead of only
   * moving the cursor.
   */
  private static boolean pendingMove;
  public static boolean running;
  /**
   * Sticky width fallbacks for the HUD labels, cleared in startLevel and advanceLevel.
   */
  private static boolean scoreTooWide;
  private static boolean levelTooWide;
  private static boolean outOfTime;
  private static boolean justResumed;
  private static boolean tileKindsGrow;
  public static byte musicState;
  private static final String[] playerNames;
  private static byte musicLoaded;
  /**
   * render draws nothing until startLevel or reloadImages sets this.
   */
  private static boolean ready;
  public static Image starImage;
  /**
   * Start time for the banner slide in drawBanner.
   */
  private static long startTime;
  private static byte bannerDrawn;
  /**
   * Cursor cell at the last redraw; drawBoard compares it with the current cell to know what to
   * erase.
   */
  private static int lastCell;
  private static boolean cursorErased;
  private static long cursorBlinkTime;
  /**
   * Set while a move that made no match slides back to its start.
   */
  private static boolean reverseSlide;
  public static short slideBase;
  public static short slideLimit;
  /**
   * 0 means the next showMessage call loads new text into textBox; it returns to 0 when the
   * message ends.
   */
  private static byte messageState;
  private static Image levelPreview;
  private static Image menuBackground;
  /**
   * Index of the level image previewed on the title screen, kept below the unlocked count.
   */
  private static int imageSelect;
  private static boolean menuDrawn;

  static {
    gradientColors
        = (new int[] { 8421504, 10526880, 12632256, 14737632, 15790320, 16777215,
                       15790320, 14737632, 12632256, 10526880 });
    moveDir = 0;
    showCursor = true;
    maxMoves = 30;
    minWidth = 11;
    // minHeight takes the value of maxMoves, 30, so hudHeight becomes 32.
    minHeight = maxMoves;
    borderX = 1;
    borderY = 1;
    timeBarChanged = false;
    slideDone = false;
    clearDone = false;
    fallDone = false;
    riseDone = false;
    popupDone = false;
    levelStarted = false;
    moveReady = false;
    pulseColors
        = (new int[] { 2105376, 4210752, 6316128, 8421504, 10526880, 13421772,
                       10526880, 8421504, 6316128, 2113600 });
    // 10 colors times 4 gives 40 render calls per message.
    pulseDuration = (short) (pulseColors.length * 4);
    deadline = 0L;
    delayPerLevel = 500;
    perfectThreshold = 5;
    moveMatches = false;
    musicTrack = 0;
    difficulty = 1;
    slideCells = new short[8];
    dirty = false;
    justResumed = false;
    musicState = 0;
    playerNames = new String[] { "Alpha", "Bravo", "Charlie", "Delta", "Echo",
                                 "Foxtrot", "Golf", "Hotel", "India", "Juliet" };
    musicLoaded = 0;
    ready = false;
    reverseSlide = false;
    slideLimit = 0;
    menuDrawn = false;
  }

  /**
   * The screen size given here is replaced by GameApp.playWidth and playHeight in startLevel and
   * drawTitle.
   */
  public GameScreen(GameApp game, int width, int height) {
    GameScreen.game=game;
    screenWidth = width;
    screenHeight = height;
  }

  /**
   * Requests garbage collection and then sleeps 50 ms; an interrupted sleep is ignored.
   */
  private static void gcPause50() {
    System.gc();
    try { Thread.sleep(50L); } catch(Exception e) {}    
  }

  public static void setScreenSize(int width, int height) {
    screenWidth = width;
    screenHeight = height;
  }
  
  /**
   * Fills the table with the ten fixed names. Math.abs(nextInt() % 7500) lies in 0 to 7499, and
   * /100*100 rounds down to hundreds, so 7389 becomes 7300.
   */
  public static void loadHighScores() {
    scores= GameApp.highScores;
    for (int i=0; i<playerNames.length; i++) {
      scores.add(playerNames[i],
          (Math.abs(random.nextInt()%7500))/100*100);
    }
    scores.save();
  }

  /**
   * Takes the shared helpers from GameApp, then loads /img0 to /imgN-1, the tile sheet, the tile
   * map and an 8x8 Board. startLevel, render and drawTitle rely on all of these.
   */
  public final void loadResources() {
    scores=GameApp.highScores;
    sound=GameApp.soundPlayer;
    strings=GameApp.strings;
    gfx=GameApp.gfx;
    textBox=GameApp.textBox;

    bitMasks = new int[] { 256, 256, 256, 2048, 2048, 2048,
                           16384, 2048, 16384 };
    imageCount = (short) Gfx.countImages("/img");
    levelImages = new Image[imageCount];
    
    for (int i = 0; i < imageCount; i++)
      levelImages[i] = Gfx.loadImage(new StringBuffer().append("/img").append(i)
                             .toString());

    imageSelect = 0;

    game.showProgress(95,"[init Map]");

    tileSheet = Gfx.loadImage("/i.png");
    if (tileSheet != null) {
      // Rounding up keeps the width of a partial last column: a 136-pixel sheet gives 16 rather
      // than 15.
      cellWidth
          = (short) divCeil(tileSheet.getWidth(), 9);
      cellHeight = (short) (tileSheet.getHeight() / 3);
    }

    tileMap = new TileMap(cellWidth, cellHeight, 1, 27, 1);

    board = new Board(8, 8, this);

    gcPause50();
  }

  private static void gcPause200() {
    System.gc();
    try { Thread.sleep(200L); } catch(Exception e) {}    
  }

  /**
   * Resets a new game and starts its music. gameType 2 retries dead ends, type 0 adds tile kinds
   * on later levels, and type 1 retries and runs the timed countdown. It ends in phase 4, so the
   * next render starts the level intro.
   */
  public static void startLevel(int gameType) {
    
    frameCounter = 0;
    gcPause200();
    
    // set up display for first level of game
    if (musicLoaded==0) {
    	// The track is loaded only once per run; later games replay the same handle.
    	musicTrack     = sound.load("/s.mid");
    	musicLoaded=1;
    }
    if (background==null) {
      background = Gfx.loadImage("/b.jpg");
    }
    if (timeBarImage==null) {
      timeBarImage = Gfx.loadImage("/oxygen.png");
    }
    level     = 1;
    score     = 0;
    bonusPoints   = 0;
    movesLeft     = 0;
    levelIntro   = false;
    deadEnd    = false;
    levelOver    = false;
    noMoves     = false;
    retryMode     = false;
    bonusTimeMode = false;
    levelImageShown = false;
    imageIndex    = 0;
    running     = true;
    pendingMove   = false;
    messageState = 0;
    maskIndex    = 0;
    levelStarted  = false;
    repaintNeeded= false;
    phase     = 4;
    levelDelay    = 6000;
    selectedCell   = -1;
    riseSpeed     = 1;
    fallSpeed       = 1;
    centerX         = (short) (cellWidth / 2);
    centerY         = (short) (cellHeight / 2);
    pulseTimer       = 0;
    fallOffset      = 0;
    fallLimit       = 1;
    riseOffset      = 0;
    riseLimit       = 1;
    slideOffset    = 0;
    clearStep      = 0;
    clearFrames     = 8;

    screenWidth = GameApp.playWidth;
    screenHeight = GameApp.playHeight;
    // With a 176-pixel play width and a 240-pixel background, boardX is (176 - 240) / 2 = -32.
    if (background!=null) {
      // Center the Board on screen
      // boardX is negative! if screen to small!
      boardX = (screenWidth - background.getWidth()) / 2;
    }
    
    // A taller screen centres the background vertically; a shorter one aligns its bottom with the
    // screen, for example 208 - 220 = -12.
    if (screenHeight > background.getHeight()) {
        boardY = (screenHeight - background.getHeight()) / 2;
    } else  {
      // boardY is negative! if screen to small!
      boardY = screenHeight-background.getHeight();
    }

    hudX = boardX;
    // The HUD text takes one font height at the top, so the grid starts below it.
    if (boardY < 0) hudY = font.getHeight();
    else hudY = boardY + font.getHeight();

    // Centres the 8 columns horizontally: a width of 176 and 15-pixel cells give (176 - 120) / 2 =
    // 28.
    gridX = (screenWidth-8*cellWidth) / 2;
    if (boardY < 0) gridY = font.getHeight();
    else gridY = boardY + font.getHeight();
    gridWidth = 8 * cellWidth;
    gridHeight = 8 * cellHeight;

    hudWidth = minWidth + 2 * borderX;
    hudHeight = minHeight + 2 * borderY;
    hudClipX = hudX - hudWidth - 2;
    hudClipY = hudY;

    scoreTooWide = false;
    levelTooWide = false;

    tileKindsGrow = false;
      
    // reset the cursor to the top-left position
    resetCursor();

    // Type 2 retries a dead end, type 0 gains tile kinds, and type 1 retries too and adds
    // bonus-time mode with a per-second counter.
    if (gameType == 2) {
      board.gameMode = 0;
      retryMode = true;
      timerReset = true;
    } else if (gameType == 0) {
      board.gameMode = 1;
      tileKindsGrow = true;
      timerReset = true;
    } else if (gameType == 1) {
      board.gameMode = 2;
      secondsElapsed = 0;
      timerReset = true;
      retryMode = true;
      bonusTimeMode = true;
    }

    tileKinds = 6;
    board.newGame();
    // Selects image 0 for the first level and advances imageIndex to 1.
    nextLevelImage();

    sprite = new Sprite(tileSheet, cellWidth, cellHeight);

    // Takes the board's current array object, so the tile map and the animations read the board's
    // tile values.
    cellTiles = board.cellTiles;

    if (tileSheet != null) {
        tileMap.setImage(0, tileSheet);
    }
    tileMap.setCells(cellTiles, 8, 8);
    tileMap.setViewport(gridX, gridY, gridWidth,gridHeight);

    outOfTime = false;
    ready = true;
    if (sound!=null) {
      sound.setVolume(40);
      sound.play(musicTrack, 0);
      musicState = 1;
    }
    // Waits one second before the first frame with the music running.
    try { Thread.sleep(1000L); } catch(Exception e) {} 
    setFrameCounter(frameCounter+1);

    gcPause50();
    
    // Clears Keys.state so no key held from the menu counts in play, then starts the banner clock.
    Keys.state = 0; 
    startTime = System.currentTimeMillis();
  }

    
  /**
   * Reloads whatever pauseGame or the platform may have freed, and rebuilds the sprite with its
   * default frame sequence.
   */
  private static void reloadImages() {
    if (background==null) {
      background = Gfx.loadImage("/b.jpg");
    }
    if (timeBarImage==null) {
      timeBarImage = Gfx.loadImage("/oxygen.png");
    }

    sprite = new Sprite(tileSheet, cellWidth, cellHeight);
    ready = true;
  }
  
  
  /**
   * Drops the level image, which drawLevelImage later reloads. It sets timerReset so the timed
   * countdown restarts after the pause, and clears running so updateGame ignores keys.
   */
  public static void pauseGame() {
    levelImage = null;
    timerReset = true;
    running = false;
    if (sound!=null && musicState==1) {
      musicState=0;
      sound.setVolume(0);
      sound.stop();
    }
    gcPause50();
  }

  
  /**
   * Restores images and music and asks for a full repaint. The phase is kept, so play resumes
   * where it stopped.
   */
  public static void resumeGame() {
    gcPause200();
    reloadImages();
    maskIndex = 0;
    // justResumed lets render finish a fall or rise that was interrupted by the pause.
    justResumed = true;
    running = true;
    pendingMove = false;
    dirty = true;
    if (sound!=null) {
      sound.setVolume(40);
      sound.play(musicTrack, 0);
      musicState = 1;
    }
    Keys.state = 0;
    startTime = System.currentTimeMillis();
  }
  
  /**
   * Prepares the next level. The image is picked first and the tile kind check runs before
   * level++, and updateDelay runs after it, so going to level 2 gives a 5000 ms delay.
   */
  private static void advanceLevel() {
    nextLevelImage();
    timerReset = true;
    levelIntro = true;
    // The tile kinds grow while leaving levels 2 and 4, because level is incremented afterwards,
    // and only for games started with type 0.
    if (tileKindsGrow) {
      if (level == 2 || level == 4) tileKinds++;
    }

    maskIndex = 0;
    // A new level starts with the running score and zero moves; movesLeft is then read back from
    // the board.
    board.initLevel(score, 0);
    movesLeft = board.movesLeft;
    level++;
    phase    = 4;
    dirty= true;
    secondsElapsed  = 0;
    bonusPoints  = 0; 
    updateDelay();
    repaintNeeded = false;
    scoreTooWide = false;
    levelTooWide = false;
    pendingMove = false;
    popupDone = false;
    messageState = 0;
  }

  /**
   * Replays the level with the current score and move count, going back through the intro in phase
   * 4.
   */
  private static void retryLevel() {
    board.initLevel(score, movesLeft);
    phase = 4;
    timerReset = true;
    dirty = true;
    noMoves = false;
    board.noMovesLeft = false;
  }

  private static void setFrameCounter(int val) {
    frameCounter=val;
    gcPause50();
  }
  
  /**
   * Resets the clip to the whole play area; the return value is always 0.
   */
  public static int clipToScreen(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    return 0;
  }

  /**
   * Handles one key. In phase 1 with no accepted move in progress, fire selects the cell under the
   * cursor, and a direction key moves the cursor and, after a fire, shifts that line. In phase 10
   * any key starts the next level, and during intro or match-check messages a key ends the
   * message.
   */
  public static void updateGame(int keyCode) {
    int direction;
    
    if (!running) return;

    if ((phase==1) && !moveMatches) {
      // a secret key sequence refills the moves and unlocks all images
      if ((Keys.state & bitMasks[maskIndex]) != 0 && maskIndex < bitMasks.length) {
        maskIndex++;
        if (maskIndex==bitMasks.length) {
          GameApp.setUnlockedImages((byte)imageCount);
          GameApp.saveProgress();
          movesLeft = maxMoves;
          maskIndex = 0;
        }
      } else maskIndex = 0;
      // The countdown deadline starts from the first phase-1 call after any reset, so intro and
      // message time is not counted.
      if (timerReset) {
        timerReset = false;
        deadline = ((System.currentTimeMillis()) 
                    + levelDelay);
      }

      if (Keys.isFire(keyCode)) {
        pendingMove= true;
        selectedCell= board.cellIndex(cursorRow,cursorCol);
        return;
      }

      // Codes 2 up, 3 down, 4 left and 5 right are shared with moveCursor and animateSlide.
      direction=Keys.isRight(keyCode) ? 5
      : Keys.isLeft(keyCode) ? 4
      : Keys.isDown(keyCode) ? 3
      : Keys.isUp(keyCode) ? 2
      : 0;

      if (direction != 0) {
        moveDir = direction;
        moveCursor();
        if (pendingMove) {
          // The cursor has already moved one step, but the shift uses selectedCell and moveDir as
          // recorded.
          applyMove();
          pendingMove = false;
        }
      }
    
    } else if (levelOver && phase == 10) {
      levelImageShown = false;
      levelOver = false;
      advanceLevel();
    } else if ((phase == 4 && levelStarted)
	|| (phase == 5 && !popupDone)) {
      // Setting the timer to its limit makes the next showMessage call finish the message.
      pulseTimer = pulseDuration;
    }
  }

  /**
   * Syncs score from the board and checks end conditions in priority order: the move count
   * reaching maxMoves, then below 0, then no moves left. Only if none holds does bonus-time mode
   * take one move off when the deadline passes.
   */
  public static void updateTimer() {
    addScore(0);
    if (movesLeft >= maxMoves) {
      board.movesLeft = maxMoves;
      levelOver = true;
      running = false;
    } else if (movesLeft < 0) {
      outOfTime = true;
    } else if (board.noMovesLeft) {
      noMoves = true;
    } else if (bonusTimeMode && phase == 1 && !timerReset && 
	       ((System.currentTimeMillis()) >= deadline)) {
      deadline = ((System.currentTimeMillis()) 
          + levelDelay);
      board.movesLeft--;
      timeBarChanged = true;
    }
    movesLeft = board.movesLeft;

    // secondsElapsed counts only in bonus-time mode; in the other modes it stays 0, so timeBonus
    // gives the full 1000.
    if (bonusTimeMode && (System.currentTimeMillis()) >= nextSecond) {
      nextSecond = ((System.currentTimeMillis()) + 1000L);
      secondsElapsed++;
    }
  }
  
  /**
   * Draws one frame and advances the phase state machine by one step. It returns true only while
   * resources are not ready, and false after a normal frame.
   */
  public static boolean render(Graphics g, boolean paintAlways) {
    if (!ready) {
      dirty=true; // wait until all resources after re-init are loaded, then redraw!
      return true;
    }
    
    if (timeBarChanged) {
      drawTimeBar(g);
      timeBarChanged = false;
    }

    if (justResumed) {
      // Setting the done flags lets the phase blocks below move on without replaying the
      // interrupted fall or rise.
      if (phase == 8) {
	board.compact();
	fallDone = true;
	riseDone = true;
	fallOffset = 0;
	fallLimit  = 1;
      } else if (phase == 6) {
	repaintNeeded = true;
	riseDone = true;
	riseOffset = 0;
	riseLimit  = 1;
      }
      justResumed = false;
    }

    // A full repaint draws black, then the background, the tiles only when repaintNeeded is set,
    // then the HUD, time bar and level image.
    if ( paintAlways || dirty) {
      g.setClip(0, 0, screenWidth, screenHeight);
      Gfx.setColor(g, 0);
      Gfx.fillRect(g, 0, 0, screenWidth, screenHeight);
      if (background!=null) 
	Gfx.drawImage(g, background, boardX, boardY, 0);
      dirty = false;
      tileMap.invalidate();
      if (repaintNeeded) tileMap.paint(g);

      drawScore(g);
      drawTimeBar(g);
      drawLevelImage(g);
    }
    
    if (phase == 4) {
      resetCursor();
      if (!firstRun) {
	levelIntro = true;
	levelStarted = true;
	tileMap.paint(g);
      }
      // On the first pass levelStarted is false, so the board first rises in. levelIntro makes
      // the rise phase return here with levelStarted set, and then the level message is shown.
      if (!levelStarted) {
	levelIntro = true;
	phase      = 6;
      } else if (levelStarted) {
	if (!popupDone) {
	  showMessage(g, new StringBuffer().append
                      (Strings.get("game_level_num")).append(" ")
                      .append(level).toString());
	} else if (popupDone) {
	  phase                = 1;
	  popupDone            = false;
	  levelStarted         = false;
          showCursor       = true;
          repaintNeeded  = true;
	}
	// Clearing levelIntro makes later rises go to phase 5 instead of back to the intro.
	levelIntro = false;
      }
    }

    // Player phase. End states take priority over a pending slide; during a slide, running is
    // false, so key input waits until the slide finishes.
    if (phase        == 1) {
      tileMap.paint(g);
      if (!slideDone) {
	if (levelOver) {
	  phase   = 3;
	  cursorErased = false;
	  bonusPoints = timeBonus(secondsElapsed);
	  addScore(bonusPoints);
	} else if (outOfTime) {
	  phase   = 11;
	} else if (noMoves) {
	  phase = 9;
	} else if (!levelOver && !deadEnd
		   && moveReady) {
	  running    = false;
	  showCursor = false;
	  animateSlide(g);
	  // Records the move count as the slide runs, so phase 5 measures only what the following
	  // cascades add.
	  lastScoreMoves = movesLeft;
	}
      } else if (slideDone
		 == true) {
	moveReady = false;
	slideDone = false;
	phase  = 5;
	showCursor  = true;
	moveDir     = 0;

	repaintNeeded = true;
	tileMap.invalidate();
	tileMap.paint(g);
      }
    } else if (phase == 5) {
      if (board.hasMatches()) {
	clearedCells = board.clearedCells;
	phase    = 7;
      } else if (movesLeft - lastScoreMoves
		>= perfectThreshold) {
      if (!popupDone)
        showMessage(g, Strings.get("game_perfect"));
      else if (popupDone) {
        popupDone = false;
        addScore((movesLeft-lastScoreMoves)*150);
        drawScore(g);
        lastScoreMoves = movesLeft;
        phase = 1;
      }
      } else
      phase = 1;
    } else if (phase == 7) {
      // After the clear, the board computes the fall distances that animateFall reads.
      if (!clearDone)
	animateClear(g);
      else if (clearDone) {
	drawScore(g);
	drawTimeBar(g);
	board.prepareFall();
	clearDone  = false;
	phase      = 8;
      }
    } else if (phase == 8) {
      // After the fall, the board compacts and refills, and the new tiles enter in phase 6.
      if (!fallDone)
	animateFall(g);
      else if (fallDone) {
	board.compact();
	fallDone   = false;
	board.refill();
	phase      = 6;
      }
    } else if (phase == 6) {
      // After tiles enter, the intro returns to phase 4 for the level message; otherwise phase 5
      // checks the refilled board for cascade matches.
      if (!riseDone)
	animateRise(g);
      else if (riseDone) {
	tileMap.paint(g);
	repaintNeeded = true;
	if (!levelIntro) {
	  levelStarted = false;
	  phase      = 5;
	} else if (levelIntro == true) {
	  phase        = 4;
	  levelStarted = true;
	}
	riseDone = false;
      }
    } else if (phase == 3) {
      // Level bonus message, then the level image is shown and phase 10 waits one second.
      if (!popupDone)
	showMessage(g, Strings.get("game_bonus"));
      else if (popupDone == true) {
	bonusPoints   = 0;
	drawScore(g);
	popupDone = false;
	levelImageShown = true;
	drawLevelImage(g);
	bonusDeadline = ((System.currentTimeMillis())+1000L);
	phase = 10;
      }
    } else if (phase == 11) {
      if (!popupDone)
	showMessage(g, Strings.get("game_time_out"));
      else if (popupDone) {
	popupDone = false;
	endGame();
      }
    } else if (phase == 9) {
      if (!popupDone)
	showMessage(g, Strings.get("game_no_moves"));
      else if (popupDone) {
	if (retryMode)
	  retryLevel();
	else {
	  deadEnd = true;
	  endGame();
	}
	popupDone = false;
      }
    } else if (phase == 10) {
      // Unlocking runs in every mode except type 2. After finishing level n, imageIndex is n,
      // which becomes the unlocked count when larger. imageIndex 0 means the last image was
      // passed, so all imageCount images are unlocked.
      if ((!retryMode
           || (retryMode && bonusTimeMode))
          && ((imageIndex > GameApp.getUnlockedImages())
              || (imageIndex == 0 && GameApp.getUnlockedImages()!=imageCount))) {
        GameApp.setUnlockedImages((byte) (imageIndex == 0
        ? imageCount
        : imageIndex));
        GameApp.saveProgress();
      }
      // Restoring running after one second lets updateGame take the key that starts the next
      // level.
      if ((System.currentTimeMillis()) >= bonusDeadline)
	running = true;
    }
    drawBoard(g);
    drawBanner(g);
    return false;
  }

  /**
   * Draws the current level image centred over a starfield, but only while levelImageShown is set.
   */
  private static void drawLevelImage(Graphics g) {
    if (!levelImageShown) return;    
    Gfx.setColor(g, 0);
    drawStarfield(g);
    if (levelImage == null) {
      // Steps the index back one and reloads the same image: an index of 3 becomes 2, and
      // nextLevelImage loads image 2 and sets the index back to 3.
      imageIndex = (imageIndex > 0 ? imageIndex : imageCount) - 1;
      nextLevelImage();
      if (levelImage == null) return;
    }
    
    Gfx.drawImage(g, levelImage,
	(screenWidth - levelImage.getWidth()) / 2, 
	(screenHeight - levelImage.getHeight()) / 2, 0);
  }
  
  
  /**
   * Draws one star in each 32-pixel block at a random offset of 0 to 31, clipping each to 8x8.
   */
  private static final void drawStarfield(Graphics g) {
    int x, y, tx, ty;
    
    g.setClip(0, 0, screenWidth, screenHeight);
    Gfx.setColor(g, 0);
    Gfx.fillRect(g, 0, 0, screenWidth, screenHeight);
    
    if (starImage == null) 
        starImage = Gfx.loadImage("/star.png");
      
    for (y = 0; y <= screenHeight; y+=32) {
      for (x = 0; x < screenWidth; x+=32) {
	tx = x + (random.nextInt() & 31);
	ty = y + (random.nextInt() & 31);
	g.setClip(tx, ty, 8, 8);
	Gfx.drawImage(g, starImage, tx, ty, 0);
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  private static void drawBanner(Graphics g) {
    int   i = 0;
    long  ms;

    // After 7.5 s the banner moves down one pixel per 125 ms, so at 8.5 s i is 8.
    if ((ms = (System.currentTimeMillis()) - startTime) > 7500L) {
      i = (int)((ms-7500L) / 125L);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    if (i != 0) {
      // bannerDrawn forces one last restore after the banner was drawn at full height. Once i
      // passes bannerHeight nothing more is drawn.
      if (i < GameApp.bannerHeight || bannerDrawn == 1) {
	bannerDrawn = 0;
	g.setClip(GameApp.bannerX,
		  GameApp.bannerY,
		  GameApp.bannerTextWidth
                  + GameApp.bannerMargin, GameApp.bannerHeight);
	Gfx.drawImage(g, background, boardX, boardY, 0);
	drawTimeBar(g);
      }
      if (i > GameApp.bannerHeight)
	return;
    }
    Gfx.setFont(g, GameApp.bannerFont);
    Gfx.setColor(g, 16711680);
    g.fillRoundRect(GameApp.bannerX,GameApp.bannerY+i,
                    GameApp.bannerTextWidth+GameApp.bannerMargin, 
                    GameApp.bannerHeight, 5, 5);
    Gfx.setColor(g, 16777215);     
    Gfx.drawString(g, GameApp.bannerText,
          screenWidth
          - GameApp.bannerTextWidth - GameApp.bannerMargin/2
          ,2 + screenHeight - GameApp.bannerHeight
          + i, 0);

    bannerDrawn = 1;
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  /**
   * Stops the music and passes the final score to the game-over screen.
   */
  private static void endGame() {
    sound.stop();
    game.showGameOver(true, score);
  }

  
  /**
   * Putting the cursor at cell 0 with cursorErased set means drawBoard has no old cursor to wipe.
   */
  private static void resetCursor() {
    cursorCol=0;
    cursorRow=0;
    cursorErased=true;
    lastCell=0;
  }
  
  /**
   * Erases the old cursor cross, by redrawing background and tiles along its row or column, when
   * the cursor moved or when a cross is still drawn outside phase 1. Then, in phase 1 only, draws
   * the blinking cross.
   */
  private static void drawBoard(Graphics g) {
    int row, col;
    
    short cell = board.cellIndex(cursorRow, cursorCol); // calculate cell index from cursor position
    if (lastCell!=cell || (phase!=1 && !cursorErased)) {
      // refresh the row or column of the previous cursor position
      row = lastCell / 8;
      col = lastCell-row*8;
      // A row move erases the old row strip and a column move the old column strip; the same cell
      // means both lines of the cross are erased.
      if (row!=cursorRow) {
        g.setClip(gridX , gridY + row*cellHeight, cellWidth*8+1, cellHeight+1);
        Gfx.drawImage(g, background, boardX, boardY,0);
        // The grid reaches the time bar at boardY + 199, so the bar is redrawn over the
        // background.
        if ((gridY+cellHeight*8+1)>(boardY+199))
          drawTimeBar(g);
      } else
      if (col!=cursorCol) {
          g.setClip(gridX + col*cellWidth, gridY , cellWidth+1, cellHeight*8+1);
          Gfx.drawImage(g, background, boardX, boardY,0);
          if ((gridY+cellHeight*8+1)>(boardY+199))
            drawTimeBar(g);
      } else {
        g.setClip(gridX , gridY + row*cellHeight, cellWidth*8+1, cellHeight+1);
        Gfx.drawImage(g, background, boardX, boardY,0);
        g.setClip(gridX + col*cellWidth, gridY , cellWidth+1, cellHeight*8+1);
        Gfx.drawImage(g, background, boardX, boardY,0);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      tileMap.invalidate();
      tileMap.paint(g);
      lastCell = cell;
      cursorErased=true;
    }
    
    if (phase!=1) return;
    
    // Steps through gradientColors every 125 ms, so a full cycle of 10 colors takes 1.25 s.
    if (cursorBlinkTime<(System.currentTimeMillis())) {
	if (++gradientIndex >= gradientColors.length)
	  gradientIndex = 0;
	cursorBlinkTime = (System.currentTimeMillis()) + 125L;
    }
    
    if (showCursor) {
      Gfx.setColor(g, gradientColors[gradientIndex]);
      // The cursor is shown as a full column outline and a full row outline that cross at the
      // cursor cell.
      drawRect(g, cursorCol*cellWidth + gridX, gridY, cellWidth-1, cellHeight*8-1);
      drawRect(g, gridX, cursorRow*cellHeight + gridY, cellWidth*8-1, cellHeight-1);
      cursorErased=false;
    }
  }
  
  
  private static void drawRect(Graphics g, int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }
  
  /**
   * Moves the cursor one cell and wraps at the edges: column 7 moving right becomes 0, and row 0
   * moving up becomes 7.
   */
  private static void moveCursor() {
    if (moveDir == 2) // up
	cursorRow--;
      else if (moveDir == 3) // down
	cursorRow++;
      else if (moveDir == 4) // left
	cursorCol--;
      else if (moveDir == 5) // right
	cursorCol++;
    
      if (cursorCol > 7)
	cursorCol = 0;
      else if (cursorCol < 0)
	cursorCol = 7;

      if (cursorRow > 7)
	cursorRow = 0;
      else if (cursorRow < 0)
	cursorRow = 7;
  }

  /**
   * tryShift decides whether the slide is kept or played back; moveReady starts the slide on the
   * next phase-1 render.
   */
  private static void applyMove() {
    moveMatches = board.tryShift(selectedCell, moveDir);
    moveReady = true;
  }

  /**
   * Draws one frame of the line slide. Each call moves half a cell, and the slide ends when the
   * offset passes one cell. A matching move is then applied to the board; otherwise the slide
   * plays backwards once and the board is left unchanged.
   */
  private static void animateSlide(Graphics g) {
    short i;

    if (slideOffset == 0 && reverseSlide == false) {
      upOffset   = 0;
      downOffset  = 0;
      leftOffset  = 0;
      rightOffset = 0;
      switch (moveDir) {
        case 2:
          upOffset = -1;
          // Up and down move a column, so the base is the column number: cell 19 gives base 3 and
          // cells 3, 11, ..., 59.
          slideBase = (short)(selectedCell - (selectedCell / 8) * 8);
          for (i = 0; i < 8; i++) {
            slideCells[i] = (short)(slideBase + i * 8); 
          }
          slideLimit = cellHeight;
          slideStep = centerY;
          break;
        case 3:
          downOffset = 1;
          slideBase = (short)(selectedCell - (selectedCell / 8) * 8);
          for (i = 0; i < 8; i++) {
            slideCells[i] = (short)(slideBase + i * 8); 
          }
          slideLimit = cellHeight;
          slideStep = centerY;
          break;
        case 4:
          leftOffset = -1;
          // Left and right move a row, so the base is the row start: cell 19 gives base 16 and
          // cells 16 to 23.
          slideBase = (short)((selectedCell / 8) * 8);
          for (i = 0; i < 8; i++) {
            slideCells[i] = (short)(slideBase + i); 
          }
          slideLimit = cellWidth;
          slideStep = centerX;
          break;
        case 5:
          rightOffset = 1;
          slideBase = (short)((selectedCell / 8) * 8);
          for (i = 0; i < 8; i++) {
            slideCells[i] = (short)(slideBase + i); 
          }
          slideLimit = cellWidth;
          slideStep = centerX;
          break;
    }
  }

  if (selectedCell >= 0) {

    // The clip covers only the moving line, one cell wide and 8 cells long, so the redrawn
    // background and the sprites stay inside it.
    g.setClip(gridX + (slideCells[0] - (slideCells[0] / 8) * 8)
        * cellWidth,
        gridY + (slideCells[0] / 8) * cellHeight,
        cellWidth + Math.abs(leftOffset + rightOffset) * (cellWidth * 7),
        cellHeight + Math.abs(upOffset + downOffset) * (cellHeight * 7));
    
    if (background != null)
      Gfx.drawImage(g,background,boardX,boardY,0);
    
    for (i = 0; i < slideCells.length; i++) {
      sprite.setFrame(board.cellTiles[slideCells[i]] - 1);
      sprite.setPosition(gridX + (slideCells[i] - (slideCells[i] / 8) * 8)
                   * cellWidth
                   + (leftOffset + rightOffset) * slideOffset,
               gridY + (slideCells[i] / 8) * cellHeight
                   + (upOffset + downOffset) * slideOffset);
      sprite.paint(g);
    }
    
    // draw the tile that wraps around to the opposite edge
    switch (moveDir) {
    // Up: the first tile is drawn again one board height further down, so it shows entering at the
    // bottom edge.
    case 2:
      sprite.setFrame(board.cellTiles[slideCells[0]] - 1);
      sprite.setPosition(
               gridX + (slideCells[0] - (slideCells[0] / 8) * 8)
                   * cellWidth
                   + (leftOffset + rightOffset) * slideOffset,
               gridY + (slideCells[0] / 8) * cellHeight
                   + (upOffset + downOffset) * slideOffset + cellHeight * 8);
      sprite.paint(g);
      break;
    // Down: the last tile is drawn one cell above the first, so it shows entering at the top edge.
    case 3:
      sprite.setFrame(board.cellTiles[slideCells[7]] - 1);
      sprite.setPosition(
               gridX + (slideCells[0] - (slideCells[0] / 8) * 8)
                   * cellWidth
                   + (leftOffset + rightOffset) * slideOffset,
               gridY + (slideCells[0] / 8) * cellHeight
                   + (upOffset + downOffset) * slideOffset - cellHeight);
      sprite.paint(g);
      break;
    case 4:
      sprite.setFrame(board.cellTiles[slideCells[0]] - 1);
      sprite.setPosition(
               gridX + (slideCells[0] - (slideCells[0] / 8) * 8)
                   * cellWidth
                   + (leftOffset + rightOffset) * slideOffset + cellWidth * 8,
               gridY + (slideCells[0] / 8) * cellHeight
                   + (upOffset + downOffset) * slideOffset);
      sprite.paint(g);
      break;
    case 5:
      sprite.setFrame(board.cellTiles[slideCells[7]] - 1);
      sprite.setPosition(
               gridX + (slideCells[0] - (slideCells[0] / 8) * 8)
                   * cellWidth
                   + (leftOffset + rightOffset) * slideOffset - cellWidth,
               gridY + (slideCells[0] / 8) * cellHeight
                   + (upOffset + downOffset) * slideOffset);
      sprite.paint(g);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      slideOffset = (reverseSlide == true)
                  ? slideOffset - slideStep
                  : slideOffset + slideStep;
      // Half-cell steps can stop one pixel short when the cell size is odd. With slideLimit 15 and
      // a step of 7 the offsets are 7 then 14, and 14 is snapped to 15.
      if ((slideOffset - slideLimit) == -1)
        slideOffset = slideLimit;
    }

    // With 15-pixel cells and a step of 7, frames draw at 0, 7 and 15, and the offset 22 then ends
    // the slide. A reverse slide starts at 7, draws 7 and 0, and ends at -7.
    if (slideOffset > slideLimit
        || (reverseSlide && slideOffset < 0)) {
      if (moveMatches) {
        board.applyShift(slideBase, moveDir);
        selectedCell  = -1;
        slideDone     = true;
        moveMatches   = false;
        slideOffset   = 0;
        running       = true;
      } else if (reverseSlide == false) {
        // no match: slide the row back
        reverseSlide = true;
        slideOffset  = slideStep;
      } else {
        selectedCell  = -1;
        reverseSlide  = false;
        slideDone     = true;
        slideOffset   = 0;
        running       = true;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Draws one frame of the clear animation on every cleared cell. After clearFrames calls, it has
   * the board remove the cells and sets clearDone.
   */
  private static void animateClear(Graphics g) {
    int i = 0;
    int tile;
    
    // clearedCells holds groups separated by -1, none after the last: the 1-based tile, then the
    // indices of the cells to clear. For example 3,10,11,12,-1,5,20,28,36 clears cells 10 to 12,
    // showing tile 3, and cells 20, 28 and 36, showing tile 5.
    while (i < clearedCells.length) {
      if (clearedCells[i] == -1)
	i++;
      // The tile number is 1-based, so frame indices are one lower.
      tile = clearedCells[i] - 1;

      i++;
      while (clearedCells[i] != -1) {
	g.setClip(gridX
		  + (clearedCells[i]
		     - (clearedCells[i] / 8) * 8)
		  * cellWidth,
		  gridY + (clearedCells[i] / 8)
		  * cellHeight, cellWidth,
		  cellHeight);
        
        // clear area behind sprite
        Gfx.drawImage(g,background,boardX,boardY,0);

	sprite.setFrameSequence(new int[] { tile, tile + 9, tile + 18, 8 });
	// The 4-frame sequence plays twice over the 8 steps: steps 0 to 3, then steps 4 to 7 again as
	// 0 to 3.
	sprite.setFrame((clearStep < 4) ? clearStep : clearStep - 4);
	sprite.setPosition(gridX
		 + (clearedCells[i]
		    - (clearedCells[i] / 8) * 8)
		 * cellWidth,
		 gridY + (clearedCells[i] / 8)
		 * cellHeight);
	sprite.paint(g);

	i++;
	if (i >= clearedCells.length)
	  break;
      }
    }

    clearStep++;
    if (clearStep >= clearFrames) {
      
      board.removeCleared();
      
      clearStep = 0;
      clearDone = true;
      // Restores the default frame sequence so that setFrame(tile - 1) elsewhere indexes the whole
      // sheet again.
      sprite.setFrameSequence(null);
    }
  }

  /**
   * Draws one frame of the fall. Each tile moves down its own distance, clamped at fallCounts
   * rows. The frame with the longest drop ends it: 2 rows of 15 pixels give a limit of 30, reached
   * by offsets 1, 6, 15, 28 and 45 on the fifth call.
   */
  private static void animateFall(Graphics g) {
    int i;
    if (fallOffset == 0) {
      fallColumns = board.fallCounts;
      for (i = 0; i < fallColumns.length; i++) {
        if (fallColumns[i] > fallLimit)
          fallLimit = fallColumns[i];
      }
      fallLimit *= cellHeight;
    }
    
    fallOffset += fallSpeed;
    
    // Cells are visited from the highest index down, so lower tiles are drawn before the tiles
    // above them.
    for (int cell = fallColumns.length - 1; cell >= 0; cell--) {
      if (fallColumns[cell] != 0) {
	// The shared offset is clamped per cell and restored afterwards, so every cell starts from the
	// same frame offset.
	savedFall = fallOffset;
        
	  if (fallOffset > (fallColumns[cell] * cellHeight)) {
	    fallOffset = (fallColumns[cell] * cellHeight);
	  }
	  if (fallOffset <= (fallColumns[cell] * cellHeight)) { //clip out tile
	    int tile = cellTiles[cell] - 1;
	    g.setClip(gridX
		      + (cell - (cell / 8) * 8)
		      * cellWidth,
		      gridY + (cell / 8)
		      * cellHeight + fallOffset,
		      cellWidth, cellHeight);

	    // clear area behind sprite
	    Gfx.drawImage(g,background,boardX,boardY,0);

	    // When the cell above does not fall, or the tile is in the top row, a fallSpeed-high strip
	    // above the new position is cleared to remove the trail.
	    if ((cell >= 8? (fallColumns[cell-8] == 0) : (cell < 8))) {

	      g.setClip(gridX
			+ (cell - (cell / 8) * 8)
			* cellWidth,
			gridY + (cell / 8)
			* cellHeight + fallOffset
			- fallSpeed, cellWidth,
			fallSpeed);

	      // clear area behind sprite
	      Gfx.drawImage(g,background,boardX,boardY,0);
            }
            
	    g.setClip(gridX
		      + (cell - (cell / 8) * 8)
		      * cellWidth,
		      gridY + (cell / 8)
		      * cellHeight + fallOffset,
		      cellWidth, cellHeight);
	    sprite.setFrame(tile);
	    sprite.setPosition(gridX
		     + (cell - (cell / 8) * 8)
		     * cellWidth,
		     gridY + (cell / 8)
		     * cellHeight + fallOffset);
	    sprite.paint(g);
	  }
	fallOffset = savedFall;
      }
    }
    fallSpeed += 4;
   
    if (fallOffset >= fallLimit) {
      fallColumns = null;
      fallDone    = true;
      fallSpeed   = 1;
      fallOffset  = 0;
      fallLimit  = 1;
    }
  }
  
  /**
   * Draws one frame of tiles entering from above. Every listed cell starts riseLimit pixels above
   * its place and moves down; only tiles at or below hudY, the top of the grid, are drawn. In the
   * intro every cell is marked with its row + 1, so the whole board enters.
   */
  private static void animateRise(Graphics g) {
    int row;
    int col;
    int cell;

    if (riseOffset == 0) {
      riseColumns = board.riseCounts;
      if (levelIntro == true) {
	for (row = 0; row < 8; row++) {
	  for (col = 0; col < 8; col++) {
	    // This writes into board.riseCounts, since riseColumns holds the same array.
	    riseColumns[board.cellIndex(row, col)] = (short) (row + 1);
	  }
	}
      }
      for (cell = 0; cell < riseColumns.length; cell++) {
	if (riseColumns[cell] > riseLimit)
	  riseLimit = riseColumns[cell];
      }
      riseLimit *= cellHeight;
    }
    
    // The step grows before it is added: with a 120-pixel limit the offsets are 5, 14, 27, 44, 65,
    // 90 and 119, and 119 is snapped to 120 on the seventh call.
    riseOffset += (riseSpeed += 4);

    if ((riseOffset-riseLimit) == -1) riseOffset=riseLimit; 

    if (riseOffset >= riseLimit) {
      riseOffset = riseLimit;
    }

    for (cell = 0; cell < riseColumns.length; cell++) {
      if (riseColumns[cell] == 0) continue;
      int tile = cellTiles[cell] - 1;

      if (hudY <= ((cell / 8) * cellHeight
		      + gridY) + riseOffset
	       - riseLimit) {
	 
	// clip out tile
	g.setClip(gridX
		  + (cell - (cell / 8) * 8) * cellWidth,
		  gridY + (cell / 8) * cellHeight
		  + riseOffset - riseLimit, cellWidth,
		  cellHeight);

	// clear area behind sprite
	Gfx.drawImage(g,background,boardX,boardY,0);

	g.setClip(gridX, gridY, gridWidth, gridHeight);

	sprite.setFrame(tile);
	sprite.setPosition(gridX
		 + (cell - (cell / 8) * 8) * cellWidth,
		 gridY + (cell / 8) * cellHeight
		 + riseOffset - riseLimit);
	sprite.paint(g);
      }
    }

    if (riseOffset >= riseLimit) {
      repaintNeeded = true;
      riseDone = true;
      riseOffset = 0;
      riseSpeed = 1;
      riseLimit = 1;
    }
  }

  /**
   * Bonus by seconds played: under 240 gives 1000, under 480 gives 750, under 720 gives 500, under
   * 960 gives 250, and 960 or more gives 0.
   */
  private static int timeBonus(int secondsElapsed) {
    int bonus = 0;

    if (secondsElapsed < 240) {
      bonus = 1000;
    } else if (secondsElapsed < 480 && secondsElapsed >= 240) {
      bonus = 750;
    } else if (secondsElapsed < 720
	       && secondsElapsed >= 480) {
      bonus = 500;
    } else if (secondsElapsed < 960
	       && secondsElapsed >= 720) {
      bonus = 250;
    } else if (secondsElapsed < 960) {
      bonus = 0;
    }

    return bonus;
  }
  
  /**
   * Shortens the countdown interval by 500 ms per level, with a floor of 1000: level 3 gives 4500
   * ms, and level 10 or above gives 1000 ms.
   */
  private static void updateDelay() {
    levelDelay = 6000 - level * delayPerLevel;
    if (levelDelay <= 1000)
      levelDelay = 1000;
  }

  /**
   * The board owns the score; this adds to it unless i is 0 and then copies it back, so
   * addScore(0) only syncs.
   */
  private static void addScore(int i) {
      if (i!=0) {
	  board.score += i;
      }
      score     = board.score;
  }

  /**
   * Redraws the top HUD strip, with the score at the left and the level right-aligned to the
   * background's right edge, or to the screen edge when boardX is negative. If they would overlap
   * it falls back to the short level label, and then to the short score label too.
   */
  private static void drawScore(Graphics g) {
    int scorex, offsetx;
    
    // clear HUD frame from old message
    Gfx.setFont(g, font);
    Gfx.setColor(g, 0);
    int height = font.getHeight();
    if (boardY < 0) {
      g.setClip(boardX,0, background.getWidth(), height-1);
    } else
      g.setClip(boardX, boardY, background.getWidth(), height-1);

    // clear area behind sprite
    Gfx.drawImage(g,background,boardX,boardY,0);

    // create HUD messages
    scoreText = new StringBuffer().append
        (Strings.get("game_score")).append(" ")
        .append(score).toString();
    levelText = new StringBuffer().append
    (Strings.get("game_level")).append(" ")
    .append(level).toString();
    
    // calculate paint start positions of score and level in X
    scorex=(boardX>=0) ? boardX : 0;
    offsetx = 0;
   
    if (!scoreTooWide) {
      offsetx = (boardX>=0) ? boardX+background.getWidth() : screenWidth;
      offsetx = offsetx-Gfx.currentFont(g).stringWidth(levelText);
      // The font height is added as a minimum gap between the score and the level text.
      if ((Gfx.currentFont(g).stringWidth(scoreText) + height) > offsetx) {
        scoreTooWide = true;
      }
    }

    if (scoreTooWide) {
      // try abbreviation
    	levelText = new StringBuffer().append
          (Strings.get("game_level_s")).append(" ")
          .append(level).toString();
      offsetx = (boardX>=0) ? boardX + background.getWidth(): screenWidth;
      offsetx = offsetx - Gfx.currentFont(g).stringWidth(levelText);
      if((Gfx.currentFont(g).stringWidth(scoreText) + Gfx.currentFont(g).stringWidth(levelText)) >= screenWidth - 3) {
      	levelTooWide = true;
      }
    }

    if (levelTooWide) {
    	scoreText = new StringBuffer().append
          (Strings.get("game_score_s")).append(" ")
          .append(score).toString();
      levelText = new StringBuffer().append
          (Strings.get("game_level_s")).append(" ")
          .append(level).toString();
      offsetx = (boardX>=0) ? boardX + background.getWidth(): screenWidth;
      offsetx = offsetx - Gfx.currentFont(g).stringWidth(levelText);
    }
    // paint HUD
    Gfx.setColor(g, 14392129);
    Gfx.drawString(g, scoreText, scorex, 0, 0); 
    Gfx.drawString(g, levelText, offsetx, 0, 0); 
  }

  /**
   * Draws the move bar as a share of 65 pixels: 15 of 30 moves gives 32, since the division is
   * integer. A negative count draws no fill, and under 5 moves the fill takes the second color.
   */
  private static void drawTimeBar(Graphics g) {
	short barWidth = movesLeft == maxMoves ? 65 
	    	: (short) (65 * movesLeft / maxMoves);
	g.setClip(0, 0, screenWidth, screenHeight);
	Gfx.setColor(g, 13951993);
	Gfx.fillRect(g, boardX + 110, boardY + 199, 65, 11);
	Gfx.setColor(g, (movesLeft < 5) ? 16711680 : 255);
	if (barWidth >= 0)
		Gfx.fillRect(g, boardX + 110, boardY + 199, barWidth, 11);
	Gfx.drawImage(g,timeBarImage,boardX + 110, boardY + 199, 0);
  }

  /**
   * Returns the image at imageIndex as levelImage and advances the index, wrapping to 0.
   */
  private static void nextLevelImage() {
    levelImage = null;
    levelImage = levelImages[imageIndex];
    imageIndex++;
    if (imageIndex >= imageCount) imageIndex = 0;
  }

  /**
   * Shows one frame of a centred message over the grid. The first call loads the text; each call
   * draws a white copy one pixel up-left and the main text in a pulsing color. After pulseDuration
   * calls the grid is redrawn and popupDone is set, which the calling phase must clear.
   */
  private static void showMessage(Graphics g, String message) {
    if (messageState == 0) {
      messageState = 1; 
      textBox.clear();
      textBox.setText(message);
    }

    if (++pulseIndex >= pulseColors.length)
      pulseIndex = 0;

    // white shadow one pixel up-left
    Gfx.setColor(g, 16777215);
    // Text size follows the screen: small up to 100 pixels wide, large when both sides exceed 128,
    // and medium otherwise.
    if (screenWidth<=100) {
      textBox.setBounds(gridX-1,gridY-1,gridX+gridWidth-1,gridHeight+gridY-1,Font.SIZE_SMALL);
    } else if (screenHeight>128 && screenWidth>128) {
      if (screenHeight>230 && screenWidth>230) {
         textBox.setBounds(gridX-1,gridY-1,gridX+gridWidth-1,gridHeight+gridY-1, Font.SIZE_LARGE);
      } else {
        textBox.setBounds(gridX-1,gridY-1,gridX+gridWidth-1,gridHeight+gridY-1, Font.SIZE_LARGE);
      }
    } else {
      textBox.setBounds(gridX-1,gridY-1,gridX+gridWidth-1,gridHeight+gridY-1, Font.SIZE_MEDIUM);
    }
    textBox.paint(g, true,true);

    if (screenWidth<=100) {
      textBox.setBounds(gridX,gridY,gridX+gridWidth,gridHeight+gridY,Font.SIZE_SMALL);
    } else if (screenHeight>128 && screenWidth>128) {
      if (screenHeight>230 && screenWidth>230) {
        textBox.setBounds(gridX,gridY,gridX+gridWidth,gridHeight+gridY, Font.SIZE_LARGE);
      } else {
        textBox.setBounds(gridX,gridY,gridX+gridWidth,gridHeight+gridY, Font.SIZE_LARGE);
      }
    } else {
      textBox.setBounds(gridX,gridY,gridX+gridWidth,gridHeight+gridY, Font.SIZE_MEDIUM);
    }

    // pulseIndex advances twice per call, so the main text steps through every second entry of
    // pulseColors.
    if (++pulseIndex >= pulseColors.length)
      pulseIndex = 0;
    Gfx.setColor(g, pulseColors[pulseIndex] | 0xff0000);
    textBox.paint(g, true,true);

    repaintNeeded = true;
    pulseTimer++;

    if (pulseTimer >= pulseDuration) {
      messageState = 0;
      pulseIndex = 0;
      repaintNeeded = false;
      g.setClip(gridX, gridY, gridWidth, gridHeight);
      Gfx.drawImage(g,background,boardX,boardY,0);
      g.setClip(0, 0, screenWidth, screenHeight);
      pulseTimer = 0;
      
      popupDone   = true;
      tileMap.invalidate();
      tileMap.paint(g);
    }
  }

  
  /**
   * Integer division rounded up: 136 / 9 is 15 remainder 1, giving 16.
   */
  private static int divCeil(int i, int j) {
    int quotient = i / j;
    int remainder = i - quotient * j;
    return remainder == 0 ? quotient 
        : quotient + 1;
  }
    
    /**
     * Draws the title screen and always returns true. With no unlocked images it centres /g.jpg;
     * otherwise it shows the selected preview over a starfield, with left and right arrows when
     * more than one image is unlocked. menuDrawn keeps either picture from being drawn again until
     * handleKey or paintAll clears it.
     */
    public static boolean drawTitle(Graphics g, boolean paintAll) {
	int baseX;
	int baseY;
	int i;
	int arrowSize;
	
    if(paintAll) {
	menuDrawn = false;
	if (GameApp.getUnlockedImages()==0) 
		menuBackground = Gfx.loadImage("/g.jpg");
	screenWidth = GameApp.playWidth;
	screenHeight= GameApp.playHeight;
        
    g.setClip(0, 0, screenWidth, screenHeight);
    
    // paint black background
    Gfx.setColor(g, 0);
    Gfx.fillRect(g, 0, 0, screenWidth, screenHeight);      
    }


	if (GameApp.getUnlockedImages()==0) {
		if (!menuDrawn) {
			if (menuBackground != null) 
                            Gfx.drawImage(g, menuBackground, (screenWidth
                            - menuBackground.getWidth())/2,
            			(screenHeight
            			- menuBackground.getHeight())/2,0);
			
			menuDrawn= true;
		}
	} else if (!menuDrawn) {
		levelPreview = null;
		gcPause50();
		levelPreview = levelImages[imageSelect];
		drawStarfield(g);
		if (levelPreview != null)
                    Gfx.drawImage(g, levelPreview, (screenWidth
			      - levelPreview.getWidth())/2,
			      (screenHeight
			      - levelPreview.getHeight())/2, 0);

		menuDrawn= true;

		// arrowSize is 6, so each arrow is drawn with 4 gradient lines. No arrows appear when only one
		// image is unlocked.
		arrowSize = gradientColors.length-4;
		if (GameApp.getUnlockedImages() == 1) return true;
   		   
		// When the side margin cannot hold an arrow, the arrows go below the image if there is
		// room, or else a quarter of the way into the margin. Otherwise they sit centred in the
		// side margins.
		if (((screenWidth
		- levelPreview.getWidth())/2-arrowSize) < ((arrowSize)+2)) {
			if (((screenHeight
		           - levelPreview.getHeight())/2-arrowSize)
		              >= (arrowSize)) {
			baseX = screenWidth/2 - (2*arrowSize);
			baseY = screenHeight
			- (screenHeight
		           - levelPreview.getHeight())/4;
		      } else {
			      baseX = (screenWidth
			               - levelPreview.getWidth())/4
				- arrowSize/2;
			      baseY = screenHeight/2;
		      }

		} else { 
			baseX = (screenWidth
			         - levelPreview.getWidth() - 2*arrowSize)/4
				- arrowSize/2;
			baseY = screenHeight/2;
		}


		// paint gradient arrows
		for(i=0; i<(arrowSize/2+1); i++)
		{

			// Each pass draws a smaller nested triangle pointing left, with its tip at baseX and a
			// vertical back edge arrowSize - 2i above and below baseY; with arrowSize 6 the back
			// edge shrinks from 6 to 0.
			Gfx.setColor(g, gradientColors[i]);
			g.drawLine(baseX+i, baseY, 
				baseX+arrowSize-i, baseY - (arrowSize - (2*i)));
			g.drawLine(baseX+i, baseY, 
				baseX+arrowSize-i, baseY + (arrowSize - (2*i)));
			g.drawLine(baseX+arrowSize-i, baseY - (arrowSize - (2*i)), 
				baseX+arrowSize-i, baseY + (arrowSize - (2*i)));
		}

		// Mirrors the arrow position for the right arrow, which is drawn pointing right.
		baseX= (screenWidth-baseX);

		for(i=0; i<(arrowSize/2+1); i++)
		{

			Gfx.setColor(g, gradientColors[i]);
			g.drawLine(baseX-i, baseY, 
				baseX-arrowSize+i, baseY - (arrowSize - (2*i)));
			g.drawLine(baseX-i, baseY, 
				baseX-arrowSize+i, baseY + (arrowSize - (2*i)));
			g.drawLine(baseX-arrowSize+i, baseY - (arrowSize - (2*i)), 
				baseX-arrowSize+i, baseY + (arrowSize - (2*i)));
		}
		
	}
	return true;
  }
    
  /**
   * On the title screen, select or fire starts a game and releases the preview images. Left or 4
   * and right or 6 cycle imageSelect through the unlocked images with wraparound, and clearing
   * menuDrawn makes the next drawTitle show the new preview.
   */
  public static void handleKey(int keyCode) {

    if (Keys.isSelect(keyCode)||Keys.isFire(keyCode)) {    
        menuBackground = null;
        levelPreview = null;
        game.startFromTitle();
        return;
    } 
    
    if (GameApp.getUnlockedImages() > 1) {
    	if (Keys.isLeft(keyCode)
                || Canvas.KEY_NUM4 == keyCode) {
    		imageSelect--;
    		if (imageSelect< 0) imageSelect= GameApp.getUnlockedImages() -1;
    	} else if (Keys.isRight(keyCode)
                || Canvas.KEY_NUM6 == keyCode) {
    		imageSelect++;
    		if (imageSelect> GameApp.getUnlockedImages() -1) imageSelect= 0;
    	}

    	menuDrawn= false;
    }
  }
}
