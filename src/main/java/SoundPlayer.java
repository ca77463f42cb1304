import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through the phone's media API. A sound that cannot be loaded or played (a missing
 * resource, a phone with no sound device) stays silent and the game goes on.
 */
public final class SoundPlayer  {

  private Vector players = new Vector();
  private Player current;
  private int volume = 100;

  /** Returns the id that play takes. */
  public int load(String path) {
    Player p = null;
    try {
      p = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
      p.realize();
      p.prefetch();
    } catch(Exception e) {
      p = null;
    }
    players.addElement(p);
    return players.size() - 1;
  }

  public void setVolume(int level) {
    volume = level;
    applyVolume();
  }

  /** Plays from the start, count times, or on a loop until stop when count is 0. */
  public void play(int id, int count) {
    stop();
    current = (Player) players.elementAt(id);
    if (current == null) return;
    try {
      current.setMediaTime(0);
      current.setLoopCount(count == 0 ? -1 : count);
      applyVolume();
      current.start();
    } catch(Exception e) {}
  }

  public void stop() {
    if (current == null) return;
    try {
      current.stop();
    } catch(Exception e) {}
  }

  private void applyVolume() {
    if (current == null) return;
    VolumeControl control = (VolumeControl) current.getControl("VolumeControl");
    if (control != null) control.setLevel(volume);
  }
}
