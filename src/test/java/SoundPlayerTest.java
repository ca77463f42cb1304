/*
 * Checks that SoundPlayer accepts a missing resource and a non-music text file, returning 0 then
 * 1, and plays and stops both without throwing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundPlayerTest {

  @Test
  public void missingOrUnplayableMusicStaysSilent() {
    SoundPlayer player = new SoundPlayer();
    assertEquals(0, player.load("/none.mid"));
    assertEquals(1, player.load("/strings.txt"));
    player.setVolume(40);
    player.play(0, 0);
    player.play(1, 0);
    player.stop();
  }
}
