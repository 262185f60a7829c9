/*
 * Tests play through keys sent to the running program: placing the flag, trap and queen,
 * shuffling, a move and the computer's answer, fight outcomes and the timed battle steps, ties,
 * queen dialogs, turn timing, pausing and the end of a game. Each test starts a new game through
 * the menu with Play.newGame or Play.startGame and reads private state by reflection. Several
 * tests put pieces straight onto cells with Play.put. Some cut timers short by zeroing their
 * fields instead of waiting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The jobs of play, driven with the keys through the started program.
 */
public class GameTest
{
  /**
   * Reads through Number, so the field may be an int or a long; Play.passTurn writes turnTimeLeft
   * as a Long.
   */
  private static int intField(Object owner, String name)
  {
    return ((Number)Play.get(owner, name)).intValue();
  }

  private static boolean flag(Object owner, String name)
  {
    return ((Boolean)Play.get(owner, name)).booleanValue();
  }

  /**
   * Sums the moves counters of all the computer's pieces, so a total of 1 after one exchange shows
   * a single computer move.
   */
  private static int computerMoves(FlagBattleGame game)
  {
    int moves = 0;
    final Side computer = Play.side(game, 2);
    for (int i=0; i<computer.pieces.size(); i++)
    {
      moves += ((Piece)computer.pieces.elementAt(i)).moves;
    }
    return moves;
  }

  @Test
  public void setUpPlacesFlagTrapQueenOnOwnFreePawnsOnly()
  {
    final FlagBattleGame game = Play.newGame(true);
    final Side me = Play.side(game, 1);
    for (int i=0; i<4; i++)
    {
      Play.key(Canvas.LEFT);
    }
    // After four LEFT presses the cursor must be in column 0; the cursorTo calls below start from
    // there.
    assertEquals(0, intField(game, "cursorX"));
    // An empty cell is no pawn of the player's.
    Play.cursorTo(game, 3, 3);
    Play.key(Canvas.FIRE);
    assertEquals(1, intField(game, "placementStage"));
    Play.cursorTo(game, 3, 4);
    // The pawn at (3,4) takes the flag, and stage 2 then waits for the trap.
    Play.key(Canvas.FIRE);
    assertEquals(2, intField(game, "placementStage"));
    // The flag's pawn cannot take the trap too.
    Play.key(Canvas.FIRE);
    assertEquals(2, intField(game, "placementStage"));
    // The trap goes on (4,4) and the queen on (5,4); after the queen the stage reads -1.
    Play.key(Canvas.RIGHT);
    Play.key(Canvas.FIRE);
    Play.key(Canvas.RIGHT);
    Play.key(Canvas.FIRE);
    assertEquals(-1, intField(game, "placementStage"));
    // The roles sit on list indices 6, 8 and 10, the pawns at (3,4), (4,4) and (5,4), and the
    // other nine pawns split three per plain type.
    assertEquals(8, ((Piece)me.pieces.elementAt(6)).type);
    assertEquals(10, ((Piece)me.pieces.elementAt(8)).type);
    assertEquals(12, ((Piece)me.pieces.elementAt(10)).type);
    assertEquals(3, Play.count(me, 1));
    assertEquals(3, Play.count(me, 2));
    assertEquals(3, Play.count(me, 3));
  }

  @Test
  public void shuffleKeepsRolesAndStartSetsUpTheComputer()
  {
    final FlagBattleGame game = Play.newGame(false);
    // Seven columns, since Play.put indexes the board as board[col][row].
    assertEquals(7, ((byte[][])Play.get(game, "board")).length);
    // With the queen off, FIRE places the flag, RIGHT then FIRE places the trap, and no queen
    // stage follows.
    Play.key(Canvas.FIRE);
    Play.key(Canvas.RIGHT);
    Play.key(Canvas.FIRE);
    final Side me = Play.side(game, 1);
    // Each further FIRE before Start must leave the flag on index 6, the trap on index 8 and four
    // pawns of each plain type.
    for (int i=0; i<5; i++)
    {
      Play.key(Canvas.FIRE);
      assertEquals(8, ((Piece)me.pieces.elementAt(6)).type);
      assertEquals(10, ((Piece)me.pieces.elementAt(8)).type);
      assertEquals(4, Play.count(me, 1));
      assertEquals(4, Play.count(me, 2));
      assertEquals(4, Play.count(me, 3));
    }
    // RIGHT then FIRE is the Start press, the same step Play.startGame ends with.
    Play.key(Canvas.RIGHT);
    Play.key(Canvas.FIRE);
    final Side computer = Play.side(game, 2);
    // Start sets up the computer: one flag on its row 0, one trap, no queen in a game without
    // queens, and four of each plain type; the player moves first with 15 on the clock.
    assertTrue(flag(game, "opponentPlaced"));
    assertEquals(1, intField(game, "turnSide"));
    assertEquals(15, intField(game, "turnTimeLeft"));
    assertEquals(1, Play.count(computer, 8));
    assertEquals(1, Play.count(computer, 10));
    assertEquals(0, Play.count(computer, 12));
    assertEquals(4, Play.count(computer, 1));
    assertEquals(4, Play.count(computer, 2));
    assertEquals(4, Play.count(computer, 3));
    for (int i=0; i<computer.pieces.size(); i++)
    {
      final Piece piece = (Piece)computer.pieces.elementAt(i);
      if (piece.type == 8)
      {
        assertEquals(0, piece.row);
      }
    }
  }

  @Test
  public void aMoveIsAnsweredByTheComputer()
  {
    final FlagBattleGame game = Play.startGame(true);
    // The player's piece 0 becomes a hidden rock at (0,4) and steps onto (0,3).
    final Piece mine = Play.put(game, 1, 0, 0, 4, 1, false);
    Play.move(game, 0, 4, 0, 3);
    final byte[][] board = (byte[][])Play.get(game, "board");
    assertEquals(3, mine.row);
    assertEquals(1, mine.moves);
    // The target cell now holds 2 and the source cell 0, so the board moved along with the piece.
    assertEquals(2, board[0][3]);
    assertEquals(0, board[0][4]);
    assertEquals(1, computerMoves(game));
    assertEquals(1, intField(game, "turnSide"));
    // The player's cursor stays where the player left it, not on the computer's target.
    assertEquals(0, intField(game, "cursorX"));
    assertEquals(3, intField(game, "cursorY"));
  }

  /**
   * The player's piece at (0,4) attacks the computer's piece put at (0,3).
   */
  private static Piece[] attack(int myType, boolean revealed, int theirType)
  {
    // Each call starts a fresh game, so nothing from an earlier call in the same test carries
    // over.
    final FlagBattleGame game = Play.startGame(true);
    final Piece mine = Play.put(game, 1, 0, 0, 4, myType, revealed);
    final Piece theirs = Play.put(game, 2, 1, 0, 3, theirType, false);
    Play.move(game, 0, 4, 0, 3);
    return new Piece[] {mine, theirs};
  }

  @Test
  public void fightOutcomesFollowTheRules()
  {
    // rock beats scissors, paper beats rock, scissors beat paper; rock loses to paper; a trap
    // kills its attacker
    final int[][] cases = {{1, 3, 1}, {2, 1, 1}, {3, 2, 1}, {1, 2, 2}, {3, 10, 2}};
    // Each case is {player's type, computer's type, expected winner}, where winner 1 is the player
    // and 2 the computer; {1, 3, 1} is rock on scissors, so only the player's piece stays alive.
    for (int i=0; i<cases.length; i++)
    {
      final Piece[] fighters = attack(cases[i][0], false, cases[i][1]);
      final FlagBattleGame game = Play.app().gameScreen;
      assertTrue(flag(game, "battleActive"));
      assertEquals(cases[i][2], intField(game, "battleWinner"));
      // The loser's alive flag is already false while battleActive is still true.
      assertEquals(cases[i][2] == 1, fighters[0].alive);
      assertEquals(cases[i][2] == 2, fighters[1].alive);
    }
  }

  @Test
  public void battleShowsThreeStepsThenTheWinnerMovesIn()
  {
    final Piece[] fighters = attack(1, false, 3);
    final FlagBattleGame game = Play.app().gameScreen;
    final byte[][] board = (byte[][])Play.get(game, "board");
    // Step 2 runs from 3 s to 4.5 s after the attack; look in its middle.
    Play.sleep(3700);
    assertEquals(2, intField(game, "battleStep"));
    assertSame(game.battleWinTune, Play.tune());
    // During the battle the fought-over cell holds 4; once the battle is over it holds 2 again,
    // with the winner moved in.
    assertEquals(4, board[0][3]);
    // The steps end by 4.5 s, so 3 s more after the 3.7 s wait leaves margin, and the extra 100 ms
    // lets at least one 50 ms tick pass.
    Play.waitUntil(() -> !flag(game, "battleActive"), 3000);
    Play.sleep(100);
    assertEquals(2, board[0][3]);
    assertEquals(3, fighters[0].row);
    assertFalse(Play.side(game, 2).pieces.contains(fighters[1]));
    assertTrue(fighters[0].revealed);
  }

  @Test
  public void aTieAsksForAChoiceAndPicksOneAfterFiveSeconds()
  {
    final Piece[] fighters = attack(1, false, 1);
    final FlagBattleGame game = Play.app().gameScreen;
    // Rock on rock ties and sets selectionMode to 2; RIGHT then FIRE picks paper, the choice after
    // rock.
    assertTrue(flag(game, "tieOngoing"));
    assertEquals(2, intField(game, "selectionMode"));
    Play.key(Canvas.RIGHT);
    Play.key(Canvas.FIRE);
    // The player's piece fights again as paper; the computer's rolls anew, so it may tie again.
    assertEquals(2, fighters[0].type);
    assertTrue(flag(game, "battleActive") || flag(game, "tieOngoing"));

    // A second tie, paper on paper, gets no answer; the fight timer is zeroed while holding the
    // game's lock, as Play.put does.
    attack(2, false, 2);
    synchronized (game)
    {
      Play.set(game, "fightTimeLeft", Long.valueOf(0L));
      Play.set(game, "fightTimerStart", Long.valueOf(0L));
    }
    // Passes once the timer has run out: either a battle started or a new tie reset fightTimeLeft
    // to 5.
    Play.waitUntil(() -> flag(game, "battleActive") || intField(game, "fightTimeLeft") == 5, 2000);
  }

  @Test
  public void queenFightsAskThePlayerAndLetTheComputerCounter()
  {
    // the player's queen: the dialog's choice, paper, beats the rock
    Piece[] fighters = attack(12, false, 1);
    final FlagBattleGame game = Play.app().gameScreen;
    // A hidden queen's attack opens a dialog before any fight; RIGHT then FIRE chooses paper.
    assertTrue(flag(game, "fightPending"));
    Play.key(Canvas.RIGHT);
    Play.key(Canvas.FIRE);
    assertFalse(fighters[1].alive);
    assertEquals(12, fighters[0].type);

    // the computer's queen counters a revealed rock with paper
    fighters = attack(1, true, 12);
    // finishBattle keeps zeroing battleStepStart until battleActive drops, so the checks below see
    // the settled result.
    Play.finishBattle(game);
    assertFalse(fighters[0].alive);
    assertEquals(12, fighters[1].type);
    assertSame(game.battleLoseTune, Play.tune());
  }

  @Test
  public void aDialogTheComputersAttackOpensTakesTheShownChoice()
  {
    // the computer's hidden scissors at (5,3) attack the player's hidden queen at (5,4), its only
    // best move, while the player's cursor is in column 5
    final FlagBattleGame game = Play.startGame(true);
    // The computer's piece 1 becomes hidden scissors right above the queen Play.startGame placed
    // at (5,4).
    final Piece scissors = Play.put(game, 2, 1, 5, 3, 3, false);
    Play.cursorTo(game, 5, 4);
    Play.passTurn(game);
    assertTrue(flag(game, "fightPending"));
    // While the dialog is open cursorX reads 0, and FIRE takes rock, the choice shown.
    assertEquals(0, intField(game, "cursorX"));
    // Rock, the choice shown, beats the scissors.
    Play.key(Canvas.FIRE);
    assertFalse(flag(game, "fightPending"));
    assertFalse(scissors.alive);
    Play.finishBattle(game);
    // After the battle the turn returns to the player with a fresh 15.
    assertEquals(1, intField(game, "turnSide"));
    assertEquals(15, intField(game, "turnTimeLeft"));
  }

  @Test
  public void theTurnPassesAfterFifteenSeconds()
  {
    final FlagBattleGame game = Play.startGame(true);
    // With no player move, running the clock out gives the computer exactly one move and hands the
    // turn back.
    Play.passTurn(game);
    assertEquals(1, computerMoves(game));
    assertEquals(1, intField(game, "turnSide"));
  }

  @Test
  public void theComputerTakesARevealedPawnItBeatsAndAvoidsARevealedTrap()
  {
    FlagBattleGame game = Play.startGame(true);
    // A revealed scissors sits next to a hidden computer rock, and the cursor is parked at (4,5)
    // to check that it is kept.
    final Piece scissors = Play.put(game, 1, 0, 0, 4, 3, true);
    Play.put(game, 2, 1, 0, 3, 1, false);
    Play.cursorTo(game, 4, 5);
    Play.passTurn(game);
    assertTrue(flag(game, "battleActive"));
    assertFalse(scissors.alive);
    // The turn comes back to the player, with the player's cursor, only once the battle is over.
    assertEquals(2, intField(game, "turnSide"));
    Play.finishBattle(game);
    assertEquals(1, intField(game, "turnSide"));
    assertEquals(4, intField(game, "cursorX"));
    assertEquals(5, intField(game, "cursorY"));

    game = Play.startGame(true);
    // A revealed trap in the same place: the computer's rock must not attack it, so no battle
    // starts and both pieces live.
    final Piece trap = Play.put(game, 1, 0, 0, 4, 10, true);
    final Piece rock = Play.put(game, 2, 1, 0, 3, 1, false);
    Play.passTurn(game);
    assertFalse(flag(game, "battleActive"));
    assertTrue(rock.alive);
    assertTrue(trap.alive);
  }

  @Test
  public void pauseAndContinueLeaveThePausedTimeOut()
  {
    final FlagBattleGame game = Play.startGame(true);
    final MenuScreen menu = Play.app().menuScreen;
    // -7 has no game action, so the canvas passes it on as a raw key code; it pauses the game into
    // state 3, shows the menu and makes Continue visible with mode 0.
    Play.press(-7);
    assertEquals(3, game.state);
    assertSame(menu, Play.app().currentScreen);
    assertEquals(0, menu.continueItem.mode);
    // Were the turn clock running in the menu, at most 15 - 2.5 = 12.5 s would be left, so the
    // check for at least 14 shows paused time does not count.
    Play.sleep(2500);
    while (menu.items.slot != 0)
    {
      Play.key(Canvas.UP);
    }
    Play.key(Canvas.FIRE);
    assertEquals(2, game.state);
    assertSame(game, Play.app().currentScreen);
    assertTrue(intField(game, "turnTimeLeft") >= 14);
  }

  @Test
  public void takingAFlagEndsTheGameAndTheMenuFollows()
  {
    FlagBattleGame game = Play.startGame(true);
    // The computer's piece 0 becomes its flag at (0,3), the cell the player's piece at (0,4) moves
    // onto.
    Play.put(game, 2, 0, 0, 3, 8, false);
    Play.move(game, 0, 4, 0, 3);
    // Taking the flag ends the game in state 5 with the win tune; within 2 s the menu shows, the
    // game is in state 4 and Continue is hidden again.
    assertEquals(5, game.state);
    assertTrue(Play.side(game, 1).holdsFlag);
    assertFalse(Play.side(game, 2).holdsFlag);
    assertSame(game.gameWinTune, Play.tune());
    Play.waitUntil(() -> Play.app().currentScreen == Play.app().menuScreen, 2000);
    assertEquals(4, game.state);
    assertEquals(1, Play.app().menuScreen.continueItem.mode);

    // the computer takes the player's flag at (3,4)
    game = Play.startGame(true);
    // The computer's piece 1 becomes a rock on (3,3), right next to the player's flag.
    Play.put(game, 2, 1, 3, 3, 1, false);
    Play.passTurn(game);
    assertEquals(5, game.state);
    assertFalse(Play.side(game, 1).holdsFlag);
    assertSame(game.gameLoseTune, Play.tune());

    // A new game after a finished one starts over: set-up at stage 1, the player holding a flag
    // again, and 12 pieces on the computer's side.
    game = Play.newGame(true);
    assertEquals(2, game.state);
    assertEquals(1, intField(game, "placementStage"));
    assertTrue(Play.side(game, 1).holdsFlag);
    assertEquals(12, Play.side(game, 2).pieces.size());
  }
}
