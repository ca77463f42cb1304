import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers over the phone's Graphics, and image loading from the resources.
 */
public final class Gfx  {

  public static Font getFont(int face, int style, int size) {
    return Font.getFont(face, style, size);
  }

  /** Returns null when the resource is missing or is no image. */
  public static Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch(Exception e) {
      return null;
    }
  }

  /** Counts the resources prefix0, prefix1, ... that are present, stopping at the first gap. */
  public static int countImages(String prefix) {
    int i = 0;
    InputStream in;
    while ((in = Gfx.class.getResourceAsStream(new StringBuffer().append(prefix).append(i)
                                               .toString())) != null) {
      try { in.close(); } catch(Exception e) {}
      i++;
    }
    return i;
  }

  /** Anchor 0 is top left, as on the phone. */
  public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
    if (image == null) return;
    g.drawImage(image, x, y, anchor);
  }

  public static void setColor(Graphics g, int rgb) {
    g.setColor(rgb);
  }

  public static void fillRect(Graphics g, int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  public static void setFont(Graphics g, Font f) {
    g.setFont(f);
  }

  public static Font currentFont(Graphics g) {
    return g.getFont();
  }

  public static void drawString(Graphics g, String s, int x, int y, int anchor) {
    g.drawString(s, x, y, anchor);
  }
}
