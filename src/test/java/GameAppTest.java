import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game, played by key presses through GameApp and GameScreen on MicroEmulator's headless device. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameAppTest {

  static GameApp app;
  static Display display;

  /** Starts the phone with the game once for all test classes. */
  @BeforeClass
  public static void startPhone() {
    if (app != null) return;
    Headless.main(new String[] { "--appclassloader", "system", "GameApp" });
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameApp);
    app = (GameApp) MIDletBridge.getCurrentMIDlet();
    display = Display.getDisplay(app);
    waitFor(() -> pixel(88, 110) == colour("/g.jpg"));
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try { Thread.sleep(20); } catch (InterruptedException e) {}
    }
  }

  /** Runs on the phone's event thread, as keys and paints do, and waits for it. */
  static void onPhone(Runnable r) {
    boolean[] done = new boolean[1];
    display.callSerially(() -> { r.run(); done[0] = true; });
    waitFor(() -> done[0]);
  }

  static void key(int... codes) {
    for (int code : codes) onPhone(() -> {
      GameApp.Screen screen = (GameApp.Screen) Keys.canvas;
      screen.keyPressed(code);
      screen.keyReleased(code);
    });
  }

  /** The screen's colour at x, y, as the canvas paints it. */
  static int pixel(int x, int y) {
    Image image = Image.createImage(GameApp.playWidth, GameApp.playHeight);
    int[] rgb = new int[1];
    onPhone(() -> ((GameApp.Screen) Keys.canvas).paint(image.getGraphics()));
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /** The colour at the centre of a picture resource. */
  static int colour(String name) {
    int[] rgb = new int[1];
    Image image = Gfx.loadImage(name);
    image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /**
   * Picks entry i of the list on screen, or the one command of the form on screen, and waits for
   * the next screen: the phone shows a new screen after the event that asks for it.
   */
  static void choose(int i) {
    waitFor(() -> display.getCurrent() != Keys.canvas);
    Displayable d = display.getCurrent();
    onPhone(() -> {
      if (d instanceof List) {
        ((List) d).setSelectedIndex(i, true);
        app.commandAction(List.SELECT_COMMAND, d);
      } else {
        app.commandAction(new Command("", Command.OK, 1), d);
      }
    });
    waitFor(() -> display.getCurrent() != d);
  }

  static Object get(String name) {
    try {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static Board board() {
    return (Board) get("board");
  }

  static int phase() {
    return ((Short) get("phase")).intValue();
  }

  /** From the title, Fire, then game type t from the menu, until the player can move. */
  static void startGame(int t) {
    key(-5);
    choose(t);
    waitFor(() -> display.getCurrent() == Keys.canvas && GameScreen.running && phase() == 1);
  }

  /** Pause, then back to the title. */
  static void quitGame() {
    key(GameApp.PAUSE_KEY);
    choose(1);
  }

  /** Leaves the game over and high score screens for the title. */
  static void leaveForms() {
    while (display.getCurrent() instanceof Form) choose(0);
  }

  /** Sets the board to p(r, c) = 3 + (r + 2c) % 4, which has no line, with the given changes. */
  static short[] setBoard(int... cellValues) {
    short[] tiles = new short[64];
    for (int i = 0; i < 64; i++) tiles[i] = (short) (3 + (i / 8 + 2 * (i % 8)) % 4);
    for (int i = 0; i < cellValues.length; i += 2) tiles[cellValues[i]] = (short) cellValues[i + 1];
    onPhone(() -> System.arraycopy(tiles, 0, board().cellTiles, 0, 64));
    return tiles;
  }

  static void pause(long ms) {
    try { Thread.sleep(ms); } catch (InterruptedException e) {}
  }

  @Test
  public void startShowsTitleAndSeedsScores() {
    assertEquals(colour("/g.jpg"), pixel(88, 110));
    assertEquals(10, GameApp.highScores.count);
  }

  @Test
  public void titleBrowsesUnlockedPicturesWithWrapAround() {
    GameApp.setUnlockedImages((byte) 3);
    key(54);
    assertEquals(colour("/img1"), pixel(88, 110));
    key(-3, -3);
    assertEquals(colour("/img2"), pixel(88, 110));
    key(-4);
    assertEquals(colour("/img0"), pixel(88, 110));
    GameApp.setUnlockedImages((byte) 0);
  }

  @Test
  public void menuStartsEachGameTypeAndShowsScores() {
    int[] sheet = new int[1];
    for (int t = 0; t < 3; t++) {
      startGame(t);
      assertTrue(GameScreen.running);
      // The top left tile shows its frame of the tile sheet.
      Gfx.loadImage("/i.png").getRGB(sheet, 0, 1, (board().cellTiles[0] - 1) * 16 + 8, 8, 1, 1);
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      assertEquals(sheet[0] & 0xffffff, pixel(32, font.getHeight() + 8));
      quitGame();
    }
    key(-5);
    choose(3);
    assertEquals(10, ((Form) display.getCurrent()).size());
    leaveForms();
  }

  @Test
  public void shiftThatMakesALineIsKeptOtherSlidesBack() {
    startGame(2);
    // Cell 0 moved up makes 1 1 1 in the bottom row; row 0 moved right makes nothing.
    short[] tiles = setBoard(0, 1, 57, 1, 58, 1);
    key(-5, -4);
    pause(1000);
    assertArrayEquals(tiles, board().cellTiles);
    assertEquals(0, board().score);
    key(-3, -5, -1);
    waitFor(() -> board().score >= 30 && phase() == 1);
    for (int i = 0; i < 64; i++) assertTrue(board().cellTiles[i] > 0);
    quitGame();
  }

  @Test
  public void moveThatFillsFiveUnitsIsPerfect() {
    startGame(2);
    // Column 2 moved down makes 1 1 1 1 1 in the bottom row: 50 points and 5 units, 750 more.
    setBoard(50, 1, 56, 1, 57, 1, 58, 2, 59, 1, 60, 1);
    key(-4, -4, -5, -2);
    waitFor(() -> board().score >= 800 && phase() == 1);
    quitGame();
  }

  @Test
  public void fullBarWinsTheLevelAndUnlocksItsPicture() {
    GameApp.setUnlockedImages((byte) 0);
    startGame(0);
    onPhone(() -> board().movesLeft = GameScreen.maxMoves);
    waitFor(() -> phase() == 10 && GameApp.getUnlockedImages() == 1);
    assertEquals(1000, board().score);
    assertEquals(1, GameApp.readRecord("progress")[0]);
    waitFor(() -> {
      if (GameScreen.running) key(-5);
      return phase() != 10;
    });
    waitFor(() -> phase() == 1);
    assertEquals(2, ((Integer) get("level")).intValue());
    assertEquals(0, board().movesLeft);
    quitGame();
    GameApp.setUnlockedImages((byte) 0);
  }

  @Test
  public void timedGameDrainsTheBarUntilTimeOut() {
    startGame(1);
    // The clock starts with the first key of the level.
    key(-2);
    waitFor(() -> board().movesLeft < 0);
    waitFor(() -> display.getCurrent() instanceof Form);
    leaveForms();
  }

  @Test
  public void deadEndDealsAgainOrEndsTheGame() {
    startGame(2);
    onPhone(() -> board().noMovesLeft = true);
    waitFor(() -> phase() == 9);
    waitFor(() -> phase() == 1);
    assertFalse(board().noMovesLeft);
    quitGame();
    startGame(0);
    onPhone(() -> board().noMovesLeft = true);
    waitFor(() -> display.getCurrent() instanceof Form);
    leaveForms();
  }

  @Test
  public void gameOverEntersTheScoreAndSavesIt() {
    onPhone(() -> app.showGameOver(true, 99999));
    waitFor(() -> display.getCurrent() instanceof Form);
    ((TextField) ((Form) display.getCurrent()).get(0)).setString("Tester");
    choose(0);
    assertEquals("Tester", GameApp.highScores.names[0]);
    HighScoreTable stored = new HighScoreTable();
    assertTrue(stored.load());
    assertEquals("Tester", stored.names[0]);
    assertEquals(99999, stored.scores[0]);
    leaveForms();
  }

  @Test
  public void pauseStopsTheGameAndResumes() {
    startGame(2);
    key(GameApp.PAUSE_KEY);
    waitFor(() -> display.getCurrent() instanceof List);
    assertFalse(GameScreen.running);
    assertEquals(0, GameScreen.musicState);
    choose(0);
    assertTrue(GameScreen.running);
    assertEquals(1, GameScreen.musicState);
    onPhone(() -> app.pauseApp());
    assertFalse(GameScreen.running);
    choose(1);
    assertEquals(colour("/g.jpg"), pixel(88, 110));
  }

  @Test
  public void secretKeysFillTheBarAndUnlockAllPictures() {
    startGame(2);
    key(48, 48, 48, 51, 51, 51, 54, 51, 54);
    assertEquals(5, GameApp.getUnlockedImages());
    assertEquals(5, GameApp.readRecord("progress")[0]);
    waitFor(() -> phase() == 10);
    quitGame();
    GameApp.setUnlockedImages((byte) 0);
  }

  @Test
  public void bannerSlidesAwayAfterSevenSeconds() {
    startGame(2);
    int x = GameApp.bannerX + 2;
    int y = GameApp.bannerY + GameApp.bannerHeight / 2;
    assertEquals(0xff0000, pixel(x, y));
    pause(2000);
    assertEquals(0xff0000, pixel(x, y));
    waitFor(() -> pixel(x, y) != 0xff0000);
    quitGame();
  }
}
