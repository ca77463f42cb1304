import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The ten best scores, highest first, kept in a record store.
 */
public final class HighScoreTable  {

  public static final int SIZE = 10;
  private static final String STORE = "scores";

  public String[] names = new String[SIZE];
  public int[] scores = new int[SIZE];
  public int count;

  /** Reads the stored table. Returns false when none is stored yet. */
  public boolean load() {
    byte[] data = GameApp.readRecord(STORE);
    if (data == null) return false;
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      count = in.readInt();
      for (int i = 0; i < count; i++) {
        names[i] = in.readUTF();
        scores[i] = in.readInt();
      }
    } catch(Exception e) {
      return false;
    }
    return true;
  }

  /** True when the score would enter the table. */
  public boolean qualifies(int score) {
    return count < SIZE || score > scores[SIZE - 1];
  }

  /** An equal score goes below the ones already there; the eleventh drops out. */
  public void add(String name, int score) {
    if (!qualifies(score)) return;
    int i = count < SIZE ? count++ : SIZE - 1;
    for (; i > 0 && scores[i - 1] < score; i--) {
      names[i] = names[i - 1];
      scores[i] = scores[i - 1];
    }
    names[i] = name;
    scores[i] = score;
  }

  public void save() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(count);
      for (int i = 0; i < count; i++) {
        out.writeUTF(names[i]);
        out.writeInt(scores[i]);
      }
      GameApp.writeRecord(STORE, bytes.toByteArray());
    } catch(Exception e) {}
  }
}
