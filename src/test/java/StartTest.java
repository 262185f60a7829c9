/*
 * Drives the app through the Play helpers and checks the results. The first test checks that
 * starting a new game makes the game screen current, in state 2, with a six-row board and
 * placement stage 1. The second test moves the menu cursor to slot 2. It then checks that RIGHT
 * there swaps the side indices and that LEFT sets the starting side to 1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{
  @Test
  public void splashThenMenuThenNewGameLaysOutTheBoard()
  {
    final MainApp app = Play.app();
    final FlagBattleGame game = app.gameScreen;
    // The game screen is expected to be current before a new game only when the game is already in
    // state 10.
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

  @Test
  public void colourRedGivesThePlayerTheRedSide()
  {
    final MenuScreen menu = Play.app().menuScreen;
    Play.newGame(true);
    Play.press(-7);
    // Steps down until the menu cursor lands on slot 2. The loop only ends when it does.
    while (menu.items.slot != 2)
    {
      Play.key(Canvas.DOWN);
    }
    Play.key(Canvas.RIGHT);
    final FlagBattleGame game = Play.newGame(true);
    assertEquals(2, Play.side(game, 1).index);
    assertEquals(1, Play.side(game, 2).index);
    Play.press(-7);
    while (menu.items.slot != 2)
    {
      Play.key(Canvas.DOWN);
    }
    Play.key(Canvas.LEFT);
    // The test reads the game object kept from the earlier newGame call, so it sees the change
    // LEFT made without starting another game.
    assertEquals(1, game.startingSide);
  }
}
