/*
 * Runs the game as a MIDlet with one full-screen canvas and a background thread. startApp creates
 * the canvas and its off-screen buffer, then starts the thread, whose run method loads texts,
 * graphics, sound, high scores and saved progress, builds the menus and then loops over frames.
 * The state field is read and written by both that thread and the event callbacks (key presses,
 * commandAction). A level start requested from the menu is passed through startType and picked up
 * by the loop. Game over, the high-score name entry and the score table use Forms in place of the
 * canvas, and backing out of them returns to the title.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: loading, title, menu, the game's frame loop, pause, game over and high scores.
 */
public final class GameApp extends MIDlet implements CommandListener, Runnable  {

  /**
   * These statics are set in run before the title shows; until then they are null or zero.
   */
  public static HighScoreTable highScores;
  public static SoundPlayer soundPlayer;
  public static Strings strings;
  public static Gfx gfx;
  public static TextBox textBox;
  public static int playWidth;
  public static int playHeight;
  public static Font bannerFont;
  public static String bannerText;
  public static int bannerTextWidth;
  public static int bannerMargin;
  public static int bannerHeight;
  public static int bannerX;
  public static int bannerY;

  // The right soft key, under the banner that names it.
  public static final int PAUSE_KEY = -7;
  /**
   * Name of the record store whose single record holds one byte, unlockedImages.
   */
  private static final String PROGRESS = "progress";
  /**
   * Screen.paint draws nothing new in OVER, since a Form is on screen then.
   */
  private static final int LOADING = 0;
  private static final int TITLE = 1;
  private static final int GAME = 2;
  private static final int OVER = 3;

  private static byte unlockedImages;
  private int state = LOADING;
  /**
   * True makes the next title or game paint redraw everything; each such paint clears it, and
   * showNotify, toTitle and a level start set it again.
   */
  private boolean paintAlways = true;
  private boolean paused;
  private boolean started;
  private boolean quit;
  /**
   * -1 means no level start is pending; otherwise a menu index 0 to 2, consumed by the frame loop.
   */
  private int startType = -1;
  private int progress;
  private String progressText = "";
  private int finalScore;
  private Display display;
  private Screen canvas;
  private Image buffer;
  private List menu;
  private List pauseMenu;
  private Form nameForm;
  private TextField nameField;
  private Form scoreForm;
  private Command okCommand;
  private Command backCommand;

  /** The one full-screen canvas: each state is painted into an off-screen image. */
  final class Screen extends Canvas  {

    Screen() {
      setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
      // Each state paints into the persistent buffer, which is then copied whole to the screen, so
      // states that draw nothing show the last frame.
      Graphics b = buffer.getGraphics();
      if (state == LOADING) {
        paintProgress(b);
      } else if (state == TITLE) {
        GameScreen.drawTitle(b, paintAlways);
        paintAlways = false;
      } else if (state == GAME) {
        GameScreen.render(b, paintAlways);
        paintAlways = false;
      }
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
      // The held-key bit is set before dispatch, so handlers already see the key in Keys.state.
      Keys.state |= Keys.bit(keyCode);
      if (state == TITLE) {
        GameScreen.handleKey(keyCode);
        repaint();
      } else if (state == GAME) {
        if (keyCode == PAUSE_KEY) pause();
        else GameScreen.updateGame(keyCode);
      }
    }

    protected void keyReleased(int keyCode) {
      Keys.state &= ~Keys.bit(keyCode);
    }

    protected void showNotify() {
      paintAlways = true;
    }

    protected void hideNotify() {
      // Showing pauseMenu from pause also hides the canvas and calls this again; the paused flag
      // makes that second call return early.
      pause();
    }
  }

  protected void startApp() {
    // startApp runs again after pauseApp; this guard keeps it from making a second canvas and
    // thread.
    if (started) return;
    started = true;
    display = Display.getDisplay(this);
    canvas = new Screen();
    Keys.canvas = canvas;
    display.setCurrent(canvas);
    playWidth = canvas.getWidth();
    playHeight = canvas.getHeight();
    // The buffer is sized after full-screen mode was set in the Screen constructor, so it covers
    // the whole display.
    buffer = Image.createImage(playWidth, playHeight);
    // Loading runs on the new thread so startApp returns and the canvas can show the progress bar.
    new Thread(this).start();
  }

  protected void pauseApp() {
    pause();
  }

  protected void destroyApp(boolean unconditional) {
    quit = true;
    if (soundPlayer != null) soundPlayer.stop();
  }

  public void run() {
    // Must come first: every later Strings.get reads this table and would otherwise return the key
    // itself.
    strings = new Strings("/strings.txt");
    showProgress(0, Strings.get("loading"));
    gfx = new Gfx();
    textBox = new TextBox();
    soundPlayer = new SoundPlayer();
    highScores = new HighScoreTable();
    if (!highScores.load()) GameScreen.loadHighScores();
    byte[] saved = readRecord(PROGRESS);
    // Without a stored record, unlockedImages keeps its default of 0.
    if (saved != null) unlockedImages = saved[0];
    bannerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    bannerText = Strings.get("banner");
    bannerTextWidth = bannerFont.stringWidth(bannerText);
    bannerMargin = 8;
    bannerHeight = bannerFont.getHeight() + 4;
    // The banner is right-aligned with an 8-pixel margin at the bottom edge; for example, a
    // 176-pixel-wide screen and text 40 pixels wide give bannerX 128.
    bannerX = playWidth - bannerTextWidth - bannerMargin;
    bannerY = playHeight - bannerHeight;
    okCommand = new Command(Strings.get("ok"), Command.OK, 1);
    backCommand = new Command(Strings.get("back"), Command.BACK, 1);
    menu = new List(Strings.get("menu"), List.IMPLICIT);
    // commandAction relies on this order: entries 0 to 2 start games, 3 shows scores and 4 exits.
    for (int i = 0; i < 3; i++)
      menu.append(Strings.get(new StringBuffer().append("menu_game").append(i).toString()), null);
    menu.append(Strings.get("menu_scores"), null);
    menu.append(Strings.get("menu_exit"), null);
    menu.setCommandListener(this);
    pauseMenu = new List(Strings.get("paused"), List.IMPLICIT);
    pauseMenu.append(Strings.get("resume"), null);
    pauseMenu.append(Strings.get("title"), null);
    pauseMenu.setCommandListener(this);
    showProgress(50, Strings.get("loading"));
    new GameScreen(this, playWidth, playHeight).loadResources();
    showProgress(100, Strings.get("loading"));
    toTitle();

    // The frame loop, about 20 frames a second.
    while (!quit) {
      long frameStart = System.currentTimeMillis();
      // The level starts on this thread rather than in commandAction; until then the canvas shows
      // the progress screen with the game's name.
      if (startType >= 0) {
        GameScreen.startLevel(startType);
        startType = -1;
        paintAlways = true;
        state = GAME;
      }
      if (state == GAME && !paused) GameScreen.updateTimer();
      canvas.repaint();
      // serviceRepaints waits for the paint to finish, so the frame time measured below includes
      // drawing.
      canvas.serviceRepaints();
      // Aims at 50 ms per frame with at least a 5 ms sleep: a 30 ms frame sleeps 20, while a 48 ms
      // or 70 ms frame sleeps 5.
      long wait = 50 - (System.currentTimeMillis() - frameStart);
      try { Thread.sleep(wait > 5 ? wait : 5); } catch(Exception e) {}
    }
  }

  public void showProgress(int percent, String text) {
    progress = percent;
    progressText = text;
    // Painting at once lets the bar appear before the next loading step blocks this thread.
    canvas.repaint();
    canvas.serviceRepaints();
  }

  private void paintProgress(Graphics g) {
    int y = playHeight / 2;
    g.setColor(0);
    g.fillRect(0, 0, playWidth, playHeight);
    g.setColor(16777215);
    g.drawString(progressText, playWidth / 2, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
    g.drawRect(10, y, playWidth - 21, 10);
    // The fill sits 2 pixels inside the outline; multiplying before dividing keeps precision, so
    // 50% on a 176-pixel screen fills 76 pixels.
    g.fillRect(12, y + 2, (playWidth - 24) * progress / 100, 7);
  }

  public void startFromTitle() {
    display.setCurrent(menu);
  }

  private void toTitle() {
    paintAlways = true;
    state = TITLE;
    display.setCurrent(canvas);
  }

  private void pause() {
    // Only a running, unpaused game is paused.
    if (state != GAME || paused) return;
    paused = true;
    GameScreen.pauseGame();
    display.setCurrent(pauseMenu);
  }

  /**
   * Ends the game's frames. After a game, a score that enters the table is entered under the
   * name the player types; then the table shows.
   */
  public void showGameOver(boolean gameOver, int score) {
    // Leaving GAME stops the loop's timer updates and game painting.
    state = OVER;
    finalScore = score;
    // gameOver is false when the scores are opened from the menu, which skips name entry;
    // qualifies is true whenever the table has fewer than ten entries.
    if (gameOver && highScores.qualifies(score)) {
      nameForm = new Form(Strings.get("game_over"));
      // The typed name is limited to 10 characters.
      nameField = new TextField(Strings.get("name"), "", 10, TextField.ANY);
      nameForm.append(nameField);
      nameForm.addCommand(okCommand);
      nameForm.setCommandListener(this);
      display.setCurrent(nameForm);
    } else {
      showScores();
    }
  }

  private void showScores() {
    scoreForm = new Form(Strings.get("menu_scores"));
    for (int i = 0; i < highScores.count; i++)
      scoreForm.append(new StringBuffer().append(i + 1).append(". ")
                       .append(highScores.names[i]).append("  ")
                       .append(highScores.scores[i]).append('\n').toString());
    scoreForm.addCommand(backCommand);
    scoreForm.setCommandListener(this);
    display.setCurrent(scoreForm);
  }

  public void commandAction(Command c, Displayable d) {
    if (d == menu) {
      int i = menu.getSelectedIndex();
      if (i < 3) {
        progressText = menu.getString(i);
        state = LOADING;
        display.setCurrent(canvas);
        // startType is set last, after state is LOADING; otherwise the loop could switch to GAME
        // first and this method would then overwrite it with LOADING.
        startType = i;
      } else if (i == 3) {
        showGameOver(false, 0);
      } else {
        destroyApp(true);
        notifyDestroyed();
      }
    } else if (d == pauseMenu) {
      // Cleared for both choices, so a later game can be paused again.
      paused = false;
      if (pauseMenu.getSelectedIndex() == 0) {
        display.setCurrent(canvas);
        GameScreen.resumeGame();
      } else {
        toTitle();
      }
    } else if (d == nameForm) {
      // add checks qualifies again, so an entry that no longer fits is dropped without error.
      highScores.add(nameField.getString(), finalScore);
      highScores.save();
      showScores();
    } else {
      // Only the score Form is left, and its back command leads to the title.
      toTitle();
    }
  }

  public static int getUnlockedImages() {
    return unlockedImages;
  }

  /**
   * Changes memory only; saveProgress writes the value to the record store.
   */
  public static void setUnlockedImages(byte count) {
    unlockedImages = count;
  }

  public static void saveProgress() {
    writeRecord(PROGRESS, new byte[] { unlockedImages });
  }

  /** The first record of a record store, or null when there is none. */
  static byte[] readRecord(String name) {
    try {
      // false keeps a missing store from being created; it throws, and the catch returns null.
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
    } catch(Exception e) {
      return null;
    }
  }

  static void writeRecord(String name, byte[] data) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      // The first write adds the record, which becomes record 1 in a new store; later writes
      // overwrite record 1, and any failure is ignored.
      if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
      else store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    } catch(Exception e) {}
  }
}
