import java.util.Random;

/**
 * The grid of tiles. A move shifts a whole row or column by one cell with wrap-around; lines of
 * three or more equal tiles in a row or column are cleared, the tiles above fall and new ones drop
 * in from the top.
 */
public final class Board {

  public short[] cellTiles;
  public int score;
  public int movesLeft;
  public boolean noMovesLeft;
  public int gameMode;
  public short[] fallCounts;
  public short[] riseCounts;
  public short[] clearedCells;

  private int cols;
  private int rows;
  // scratch list of the lines found, in the clearedCells layout
  private short[] found;
  private Random random = new Random();

  public Board(int cols, int rows, GameScreen screen) {
    this.cols = cols;
    this.rows = rows;
    cellTiles  = new short[cols * rows];
    fallCounts = new short[cols * rows];
    riseCounts = new short[cols * rows];
    found      = new short[cols * rows * 4];
  }

  public void newGame() {
    initLevel(0, 0);
  }

  public void initLevel(int score, int moves) {
    this.score = score;
    movesLeft = moves;
    noMovesLeft = false;
    // A fresh board has no line yet but at least one move that makes one.
    do {
      for (int i = 0; i < cellTiles.length; i++)
        cellTiles[i] = randomTile();
    } while (findLines() > 0 || !canMove());
  }

  public short cellIndex(int row, int col) {
    return (short) (row * cols + col);
  }

  /**
   * Tells whether the shift of the cell's column (2 up, 3 down) or row (4 left, 5 right) makes a
   * line. The board is left unchanged.
   */
  public boolean tryShift(int cell, int dir) {
    int base = dir < 4 ? cell % cols : cell - cell % cols;
    applyShift(base, dir);
    boolean line = findLines() > 0;
    // dir ^ 1 is the opposite direction: 2 and 3, 4 and 5
    applyShift(base, dir ^ 1);
    return line;
  }

  /**
   * Shifts by one cell with wrap-around. base is the column index for 2 and 3, the first cell of
   * the row for 4 and 5.
   */
  public void applyShift(int base, int dir) {
    int step = dir < 4 ? cols : 1;
    int last = base + ((dir < 4 ? rows : cols) - 1) * step;
    int i;
    short t;
    if (dir == 2 || dir == 4) {
      t = cellTiles[base];
      for (i = base; i != last; i += step)
        cellTiles[i] = cellTiles[i + step];
      cellTiles[last] = t;
    } else {
      t = cellTiles[last];
      for (i = last; i != base; i -= step)
        cellTiles[i] = cellTiles[i - step];
      cellTiles[base] = t;
    }
  }

  /**
   * Lists the lines in clearedCells: per line the tile number, then its cells, lines separated by
   * -1 with none after the last.
   */
  public boolean hasMatches() {
    int n = findLines();
    if (n == 0)
      return false;
    clearedCells = new short[n];
    System.arraycopy(found, 0, clearedCells, 0, n);
    return true;
  }

  /**
   * Empties the listed cells. Each cell gives 10 points and one move, once even if it stands in two
   * lines.
   */
  public void removeCleared() {
    boolean head = true;
    for (int i = 0; i < clearedCells.length; i++) {
      short v = clearedCells[i];
      if (v == -1) {
        head = true;
      } else if (head) {
        head = false;
      } else if (cellTiles[v] != 0) {
        cellTiles[v] = 0;
        score += 10;
        movesLeft++;
      }
    }
  }

  /** fallCounts gets the number of empty cells below each tile. */
  public void prepareFall() {
    for (int col = 0; col < cols; col++) {
      int empty = 0;
      for (int i = col + (rows - 1) * cols; i >= 0; i -= cols) {
        if (cellTiles[i] == 0)
          empty++;
        fallCounts[i] = cellTiles[i] == 0 ? 0 : (short) empty;
      }
    }
  }

  /** Drops the tiles of each column to the bottom, keeping their order. */
  public void compact() {
    for (int col = 0; col < cols; col++) {
      int to = col + (rows - 1) * cols;
      for (int i = to; i >= 0; i -= cols) {
        short t = cellTiles[i];
        if (t != 0) {
          cellTiles[i] = 0;
          cellTiles[to] = t;
          to -= cols;
        }
      }
    }
  }

  /**
   * Fills the empty cells. riseCounts gets the column's number of empty cells for each new tile.
   * noMovesLeft is set when no line is pending and no move makes one.
   */
  public void refill() {
    for (int col = 0; col < cols; col++) {
      int empty = 0;
      int i;
      for (i = col; i < cellTiles.length; i += cols)
        if (cellTiles[i] == 0)
          empty++;
      for (i = col; i < cellTiles.length; i += cols) {
        riseCounts[i] = 0;
        if (cellTiles[i] == 0) {
          cellTiles[i] = randomTile();
          riseCounts[i] = (short) empty;
        }
      }
    }
    noMovesLeft = findLines() == 0 && !canMove();
  }

  private short randomTile() {
    return (short) (random.nextInt(GameScreen.tileKinds) + 1);
  }

  /** Tells whether any shift of a row or column makes a line. */
  private boolean canMove() {
    int i;
    for (i = 0; i < cols; i++)
      if (tryShift(i, 2) || tryShift(i, 3))
        return true;
    for (i = 0; i < rows; i++)
      if (tryShift(i * cols, 4) || tryShift(i * cols, 5))
        return true;
    return false;
  }

  /** Lists all lines, rows first, in found and returns the length used (0 for no line). */
  private int findLines() {
    int n = 0;
    int i;
    for (i = 0; i < rows; i++)
      n = findRuns(n, i * cols, 1, cols);
    for (i = 0; i < cols; i++)
      n = findRuns(n, i, cols, rows);
    return n;
  }

  /** Adds the runs of three or more in one row or column to found from n on; returns the end. */
  private int findRuns(int n, int start, int step, int len) {
    int i = 0;
    while (i < len) {
      short t = cellTiles[start + i * step];
      int j = i + 1;
      while (j < len && cellTiles[start + j * step] == t)
        j++;
      if (t != 0 && j - i >= 3) {
        if (n > 0)
          found[n++] = -1;
        found[n++] = t;
        for (; i < j; i++)
          found[n++] = (short) (start + i * step);
      }
      i = j;
    }
    return n;
  }
}
