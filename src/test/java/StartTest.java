import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
  @Test
  public void splashThenMenuThenNewGameLaysOutTheBoard()
  {
    final MainApp app = Play.app();
    final FlagBattleGame game = app.gameScreen;
    if (game.state == 10)
    {
      assertSame(game, app.currentScreen);
    }
    Play.newGame(true);
    assertSame(game, app.currentScreen);
    assertEquals(2, game.state);
    final byte[][] board = (byte[][])Play.get(game, "board");
    assertEquals(6, board.length);
    assertEquals(4, board[0][0]);
    assertEquals(0, board[0][2]);
    assertEquals(2, board[0][5]);
    assertEquals(1, ((Integer)Play.get(game, "placementStage")).intValue());
    assertNull(MainApp.error);
  }
}
