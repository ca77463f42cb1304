import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text word-wrapped inside a box, drawn in the Graphics' current colour.
 */
public final class TextBox  {

  private String text = "";
  private int left;
  private int top;
  private int right;
  private int bottom;
  private Font font = Font.getDefaultFont();

  public void clear() {
    text = "";
  }

  public void setText(String s) {
    text = s;
  }

  /** size is a Font size: 0 medium, 8 small, 16 large. */
  public void setBounds(int x1, int y1, int x2, int y2, int size) {
    left = x1;
    top = y1;
    right = x2;
    bottom = y2;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
  }

  public void paint(Graphics g, boolean centreX, boolean centreY) {
    Vector lines = wrap();
    int height = font.getHeight();
    int y = centreY ? top + (bottom - top - lines.size() * height) / 2 : top;
    g.setFont(font);
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      int x = centreX ? left + (right - left - font.stringWidth(line)) / 2 : left;
      g.drawString(line, x, y + i * height, Graphics.TOP | Graphics.LEFT);
    }
  }

  // Words go onto a line while it fits the box's width; a word wider than the box stands alone.
  private Vector wrap() {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf(' ', start);
      if (end < 0) end = text.length();
      String word = text.substring(start, end);
      if (line.length() > 0
          && font.stringWidth(new StringBuffer().append(line).append(' ')
                                          .append(word).toString()) > right - left) {
        lines.addElement(line.toString());
        line.setLength(0);
      }
      if (line.length() > 0) line.append(' ');
      line.append(word);
      start = end + 1;
    }
    if (line.length() > 0) lines.addElement(line.toString());
    return lines;
  }
}
