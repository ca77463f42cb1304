import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of cells drawn from a tile sheet. A cell value v (counting from first) shows frame
 * v-first of the sheet, frames running row by row; 0 is empty and draws nothing. Only the cells
 * whose value changed since the last paint are drawn, unless invalidate was called.
 */
public final class TileMap  {

  private int tileWidth;
  private int tileHeight;
  private int first;
  private Image[] images;
  private short[] cells;
  private short[] painted;
  private int columns;
  private int viewX;
  private int viewY;

  public TileMap(int tileWidth, int tileHeight, int imageCount, int frameCount, int first) {
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.first = first;
    images = new Image[imageCount];
  }

  public void setImage(int index, Image image) {
    images[index] = image;
  }

  /** The array is kept, not copied: changes made to it in place show on the next paint. */
  public void setCells(short[] cells, int columns, int rows) {
    this.cells = cells;
    this.columns = columns;
    painted = new short[columns * rows];
    invalidate();
  }

  public void setViewport(int x, int y, int width, int height) {
    viewX = x;
    viewY = y;
  }

  public void invalidate() {
    // -1 is no cell value, so every cell counts as changed.
    if (painted != null)
      for (int i = 0; i < painted.length; i++) painted[i] = -1;
  }

  public void paint(Graphics g) {
    Image sheet = images[0];
    int perRow = sheet.getWidth() / tileWidth;
    for (int i = 0; i < cells.length; i++) {
      if (cells[i] == painted[i]) continue;
      painted[i] = cells[i];
      if (cells[i] == 0) continue;
      int frame = cells[i] - first;
      g.drawRegion(sheet, (frame % perRow) * tileWidth, (frame / perRow) * tileHeight,
                   tileWidth, tileHeight, 0,
                   viewX + (i % columns) * tileWidth, viewY + (i / columns) * tileHeight,
                   Graphics.TOP | Graphics.LEFT);
    }
  }
}
