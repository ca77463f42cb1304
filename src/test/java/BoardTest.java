/*
 * Tests Board on an 8 by 8 grid. Most tests start from dead(), a board with no line and no move,
 * and plant tiles to make the case under test. setUp sets six tile kinds, so random tiles from
 * refill and newGame fall in 1 to 6.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BoardTest {

  @Before
  public void setUp() {
    GameScreen.tileKinds = 6;
  }

  // Tiles (col + 2*row) % 4 + 1: no line, and no shift makes one.
  private static Board dead() {
    Board b = new Board(8, 8, null);
    for (int i = 0; i < 64; i++)
      b.cellTiles[i] = (short) ((i % 8 + 2 * (i / 8)) % 4 + 1);
    return b;
  }

  @Test
  public void shiftsWrapAround() {
    // base, direction, then two cells and the tiles they get; tile n starts in cell n
    int[][] cases = { {3, 2, 3, 11, 59, 3}, {3, 3, 3, 59, 11, 3},
                      {16, 4, 16, 17, 23, 16}, {16, 5, 16, 23, 17, 16} };
    for (int[] c : cases) {
      Board b = new Board(8, 8, null);
      for (int i = 0; i < 64; i++)
        b.cellTiles[i] = (short) i;
      b.applyShift(c[0], c[1]);
      assertEquals(c[3], b.cellTiles[c[2]]);
      assertEquals(c[5], b.cellTiles[c[4]]);
    }
  }

  @Test
  public void tryShiftLeavesBoard() {
    Board b = dead();
    // Column 2 up moves cell 10 into cell 2, making 5 5 5 across the top row; down moves it to
    // cell 18 instead.
    b.cellTiles[0] = b.cellTiles[1] = b.cellTiles[10] = 5;
    short[] before = b.cellTiles.clone();
    assertTrue(b.tryShift(10, 2));
    assertArrayEquals(before, b.cellTiles);
    assertFalse(b.tryShift(10, 3));
    assertArrayEquals(before, b.cellTiles);
  }

  @Test
  public void matchesAndRemove() {
    Board b = dead();
    b.score = 100;
    b.movesLeft = 2;
    assertFalse(b.hasMatches());
    b.cellTiles[9] = b.cellTiles[10] = b.cellTiles[11] = b.cellTiles[12] = 6;
    // Cell 12 lies in both the row-1 run and the column-4 run of cells 4, 12 and 20; rows are
    // listed first.
    b.cellTiles[4] = b.cellTiles[20] = 6;
    assertTrue(b.hasMatches());
    assertArrayEquals(new short[] {6, 9, 10, 11, 12, -1, 6, 4, 12, 20}, b.clearedCells);
    b.removeCleared();
    // Six distinct cells give 60 points and 6 moves; cell 12 counts once because it is already
    // empty on its second listing.
    assertEquals(160, b.score);
    assertEquals(8, b.movesLeft);
    assertEquals(0, b.cellTiles[4] + b.cellTiles[9] + b.cellTiles[12] + b.cellTiles[20]);
  }

  @Test
  public void fallAndRefill() {
    Board b = dead();
    short[] t = b.cellTiles.clone();
    b.cellTiles[16] = b.cellTiles[40] = b.cellTiles[57] = 0;
    b.prepareFall();
    // Column 0 has empty cells 16 and 40 below cell 0, but only 40 below cell 24.
    assertEquals(2, b.fallCounts[0]);
    assertEquals(1, b.fallCounts[24]);
    assertEquals(0, b.fallCounts[16]);
    assertEquals(0, b.fallCounts[48]);
    assertEquals(1, b.fallCounts[49]);
    assertEquals(0, b.fallCounts[2]);
    b.compact();
    assertEquals(0, b.cellTiles[8]);
    assertEquals(t[0], b.cellTiles[16]);
    assertEquals(t[24], b.cellTiles[32]);
    assertEquals(t[56], b.cellTiles[56]);
    assertEquals(t[49], b.cellTiles[57]);
    short[] once = b.cellTiles.clone();
    b.compact();
    assertArrayEquals(once, b.cellTiles);
    // The 9s show that refill writes 0 for tiles it keeps.
    java.util.Arrays.fill(b.riseCounts, (short) 9);
    b.refill();
    for (int i = 0; i < 64; i++)
      assertTrue(b.cellTiles[i] >= 1 && b.cellTiles[i] <= 6);
    // Column 0 had two empty cells, so both new tiles get 2; column 1 had one.
    assertEquals(2, b.riseCounts[0]);
    assertEquals(2, b.riseCounts[8]);
    assertEquals(0, b.riseCounts[16]);
    assertEquals(1, b.riseCounts[1]);
    assertEquals(0, b.riseCounts[9]);
  }

  @Test
  public void deadEndSetsNoMoves() {
    Board b = dead();
    for (int i = 0; i < 64; i++)
      for (int d = 2; d <= 5; d++)
        assertFalse(b.tryShift(i, d));
    // A full board gets no new tiles; refill only recomputes noMovesLeft.
    b.refill();
    assertTrue(b.noMovesLeft);
    b.cellTiles[0] = b.cellTiles[1] = b.cellTiles[10] = 5;
    b.refill();
    assertFalse(b.noMovesLeft);
  }

  @Test
  public void newGameIsPlayable() {
    Board b = new Board(8, 8, null);
    // Repeated because each new game is random.
    for (int n = 0; n < 20; n++) {
      b.newGame();
      assertFalse(b.hasMatches());
      boolean move = false;
      for (int i = 0; i < 64; i++)
        for (int d = 2; d <= 5; d++)
          move |= b.tryShift(i, d);
      assertTrue(move);
    }
  }
}
