import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{
  @Test
  public void aRegisteredTuneGoesToTheToneDeviceAndStarts()
  {
    final FlagBattleGame game = Play.app().gameScreen;
    MainApp.error = null;
    game.sound.play("battleWin", false);
    assertSame(game.battleWinTune, Play.tune());
    // Started, the player plays the sequence through to its end.
    final Player player = (Player)Play.get(game.sound, "player");
    Play.waitUntil(() -> ((Integer)Play.get(player, "sequenceIndex")).intValue() == game.battleWinTune.length, 3000);
    assertNull(MainApp.error);
  }

  @Test
  public void lowNotesLieAnOctaveUnderTheirNames()
  {
    // gameWin opens on lowG: 67, the G above middle C, less 12
    assertEquals(55, Play.app().gameScreen.gameWinTune[4]);
  }
}
