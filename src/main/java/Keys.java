import javax.microedition.lcdui.Canvas;

/**
 * Key state and key tests. The game canvas keeps state up to date in keyPressed and keyReleased,
 * and its game actions tell the arrows and fire apart.
 */
public final class Keys  {

  // One bit per held key: the digits 0 to 9 are bits 8 to 17, so 0, 3 and 6 give 256, 2048 and
  // 16384. The soft keys and the keys with a game action (negative codes -1 to -7) are bits 1 to 7.
  public static int state;
  public static Canvas canvas;

  public static int bit(int keyCode) {
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) return 1 << (keyCode - 40);
    if (keyCode < 0 && keyCode >= -7) return 1 << -keyCode;
    return 0;
  }

  private static int action(int keyCode) {
    return canvas.getGameAction(keyCode);
  }

  public static boolean isUp(int keyCode) {
    return action(keyCode) == Canvas.UP;
  }

  public static boolean isDown(int keyCode) {
    return action(keyCode) == Canvas.DOWN;
  }

  public static boolean isLeft(int keyCode) {
    return action(keyCode) == Canvas.LEFT;
  }

  public static boolean isRight(int keyCode) {
    return action(keyCode) == Canvas.RIGHT;
  }

  public static boolean isFire(int keyCode) {
    return action(keyCode) == Canvas.FIRE;
  }

  // The left soft key selects.
  public static boolean isSelect(int keyCode) {
    return keyCode == -6;
  }
}
