import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTableTest {

  @Test
  public void keepsTheTenBestHighestFirst() {
    HighScoreTable table = new HighScoreTable();
    for (int i = 1; i <= 11; i++) table.add("p" + i, i * 100);
    table.add("late", 500);
    assertEquals(10, table.count);
    assertArrayEquals(new int[] { 1100, 1000, 900, 800, 700, 600, 500, 500, 400, 300 }, table.scores);
    // An equal score goes below the one already there; 200 and 100 dropped out.
    assertEquals("p5", table.names[6]);
    assertEquals("late", table.names[7]);
  }
}
