import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's texts, read from a key=value resource file (UTF-8, one pair a line).
 */
public final class Strings  {

  private static Hashtable table = new Hashtable();

  public Strings(String name) {
    StringBuffer line = new StringBuffer();
    try {
      InputStream in = getClass().getResourceAsStream(name);
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      int c;
      do {
        c = reader.read();
        if (c == '\n' || c == -1) {
          String s = line.toString().trim();
          int eq = s.indexOf('=');
          if (eq > 0) table.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char) c);
        }
      } while (c != -1);
      reader.close();
    } catch(Exception e) {}
  }

  /** Returns the key itself when the file has no such text. */
  public static String get(String key) {
    String s = (String) table.get(key);
    return s == null ? key : s;
  }
}
