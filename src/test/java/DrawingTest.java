/*
 * Checks TileMap and TextBox by drawing into a 176 by 220 image and reading pixels back with rgb,
 * which drops alpha. The phone is started once for the class through GameAppTest.startPhone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** TileMap and TextBox drawing into an Image of the headless phone. */
public class DrawingTest {

  @BeforeClass
  public static void startPhone() {
    GameAppTest.startPhone();
  }

  static int rgb(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  static void clear(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);
  }

  @Test
  public void tileMapPaintsChangedCellsAndAllAfterInvalidate() {
    Image sheet = Gfx.loadImage("/i.png");
    Image image = Image.createImage(176, 220);
    Graphics g = image.getGraphics();
    clear(g);
    short[] cells = new short[64];
    cells[0] = 1;
    cells[9] = 11;
    // first is 1, so cell value 1 shows frame 0 and value 11 shows frame 10.
    TileMap map = new TileMap(16, 16, 1, 27, 1);
    map.setImage(0, sheet);
    map.setCells(cells, 8, 8);
    map.setViewport(24, 20, 128, 128);
    map.paint(g);
    // Cell 9 (row 1, column 1) shows frame 10: the sheet's second row, second column.
    assertEquals(rgb(sheet, 8, 8), rgb(image, 32, 28));
    assertEquals(rgb(sheet, 24, 24), rgb(image, 48, 44));
    // Cell 2 is still empty, so its pixel stays black.
    assertEquals(0, rgb(image, 64, 28));
    clear(g);
    cells[2] = 2;
    map.paint(g);
    // Only cell 2 changed, so cell 0 is not redrawn after the clear.
    assertEquals(0, rgb(image, 32, 28));
    assertEquals(rgb(sheet, 24, 8), rgb(image, 64, 28));
    clear(g);
    // Invalidate makes every cell count as changed, so cells 0 and 2 are both drawn again.
    map.invalidate();
    map.paint(g);
    assertEquals(rgb(sheet, 8, 8), rgb(image, 32, 28));
    assertEquals(rgb(sheet, 24, 8), rgb(image, 64, 28));
  }

  @Test
  public void textBoxWrapsInsideItsBounds() {
    Image image = Image.createImage(176, 220);
    Graphics g = image.getGraphics();
    clear(g);
    TextBox box = new TextBox();
    box.setText("Words that are far too long for one line");
    box.setBounds(40, 40, 120, 180, Font.SIZE_SMALL);
    g.setColor(0xffffff);
    box.paint(g, true, true);
    int top = 220;
    int bottom = 0;
    // Every lit pixel must lie inside the 80-pixel-wide box.
    for (int y = 0; y < 220; y++)
      for (int x = 0; x < 176; x++)
        if (rgb(image, x, y) != 0) {
          assertTrue(x >= 40 && x < 120 && y >= 40 && y < 180);
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // A span over two line heights means the text wrapped onto at least three lines.
    assertTrue(bottom - top > 2 * font.getHeight());
  }
}
