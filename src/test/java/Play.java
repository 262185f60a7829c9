import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;
import org.microemu.midp.media.audio.PCToneControl;

/**
 * Starts the program once per JVM in MicroEmulator's headless host and drives it as a player:
 * keys go to the current screen as the canvas hands them, the canvas's own loop ticks.
 */
public class Play
{
  static
  {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainApp"});
    waitUntil(() -> MainApp.instance != null && MainApp.instance.menuScreen != null, 10000);
  }

  static MainApp app()
  {
    return MainApp.instance;
  }

  static void waitUntil(BooleanSupplier condition, long millis)
  {
    final long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out");
      }
      sleep(20);
    }
  }

  static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Presses the key of a game action, as the phone's canvas gets it.
   */
  static void key(int action)
  {
    press(app().gameScreen.canvas.getKeyCode(action));
  }

  /**
   * Presses a key code and waits until a tick has taken it.
   */
  static void press(int keyCode)
  {
    final Screen screen = app().currentScreen;
    app().gameScreen.canvas.keyPressed(keyCode);
    waitUntil(() -> ((Integer)get(screen, "pendingKey")).intValue() == -1, 2000);
    sleep(60);
  }

  static Object get(Object owner, String name)
  {
    try
    {
      return field(owner, name).get(owner);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
  }

  static void set(Object owner, String name, Object value)
  {
    try
    {
      field(owner, name).set(owner, value);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Object owner, String name)
  {
    for (Class type = owner.getClass(); type != null; type = type.getSuperclass())
    {
      try
      {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException e)
      {
      }
    }
    throw new RuntimeException("no field " + name);
  }

  /**
   * Pauses a running game, or waits for the splash or result screen, until the menu shows.
   */
  static void toMenu()
  {
    if (app().currentScreen == app().gameScreen && app().gameScreen.state == 2)
    {
      press(-7);
    }
    waitUntil(() -> app().currentScreen == app().menuScreen, 5000);
  }

  /**
   * Back to the menu, then New game with queen on or off.
   */
  static FlagBattleGame newGame(boolean queen)
  {
    toMenu();
    final Group items = app().menuScreen.items;
    while (items.slot != 3)
    {
      key(Canvas.DOWN);
    }
    if (((MenuItem)items.children.elementAt(3)).selection != (queen ? 0 : 1))
    {
      key(Canvas.RIGHT);
    }
    while (items.slot != 1)
    {
      key(Canvas.UP);
    }
    key(Canvas.FIRE);
    return app().gameScreen;
  }

  /**
   * A new game set up with the keys: flag at (3,4), trap at (4,4), queen at (5,4), then Start.
   */
  static FlagBattleGame startGame(boolean queen)
  {
    final FlagBattleGame game = newGame(queen);
    key(Canvas.FIRE);
    key(Canvas.RIGHT);
    key(Canvas.FIRE);
    if (queen)
    {
      key(Canvas.RIGHT);
      key(Canvas.FIRE);
    }
    key(Canvas.RIGHT);
    key(Canvas.FIRE);
    return game;
  }

  static Side side(FlagBattleGame game, int number)
  {
    return (Side)get(game, number == 1 ? "playerOne" : "playerTwo");
  }

  /**
   * Puts piece index of side number (1 the player) on a free cell with the given type.
   */
  static Piece put(FlagBattleGame game, int number, int index, int col, int row, int type, boolean revealed)
  {
    synchronized (game)
    {
      final Side side = side(game, number);
      final byte[][] board = (byte[][])get(game, "board");
      final Piece piece = (Piece)side.pieces.elementAt(index);
      board[piece.col][piece.row] = 0;
      board[col][row] = side.kind;
      piece.col = col;
      piece.row = row;
      piece.type = type;
      piece.revealed = revealed;
      return piece;
    }
  }

  /**
   * Moves the cursor to a board cell with the keys.
   */
  static void cursorTo(FlagBattleGame game, int col, int row)
  {
    while (((Integer)get(game, "cursorX")).intValue() != col)
    {
      key(((Integer)get(game, "cursorX")).intValue() < col ? Canvas.RIGHT : Canvas.LEFT);
    }
    while (((Integer)get(game, "cursorY")).intValue() != row)
    {
      key(((Integer)get(game, "cursorY")).intValue() < row ? Canvas.DOWN : Canvas.UP);
    }
  }

  /**
   * Selects the player's piece at from and fires at the cell to.
   */
  static void move(FlagBattleGame game, int fromCol, int fromRow, int toCol, int toRow)
  {
    cursorTo(game, fromCol, fromRow);
    key(Canvas.FIRE);
    cursorTo(game, toCol, toRow);
    key(Canvas.FIRE);
  }

  /**
   * Lets the turn run out now instead of in 15 s.
   */
  static void passTurn(FlagBattleGame game)
  {
    synchronized (game)
    {
      set(game, "turnTimeLeft", Long.valueOf(0L));
      set(game, "turnTimerStart", Long.valueOf(0L));
    }
    waitUntil(() -> ((Long)get(game, "turnTimeLeft")).longValue() == 15, 2000);
  }

  /**
   * Runs a battle's three steps at once instead of 1.5 s apart.
   */
  static void finishBattle(FlagBattleGame game)
  {
    while (((Boolean)get(game, "battleActive")).booleanValue())
    {
      set(game, "battleStepStart", Long.valueOf(0L));
      sleep(30);
    }
    sleep(60);
  }

  /**
   * The sequence the tone player was last given.
   */
  static byte[] tune()
  {
    return ((PCToneControl)get(app().gameScreen.sound, "toneControl")).getSequence();
  }

  static int count(Side side, int type)
  {
    int count = 0;
    for (int i=0; i<side.pieces.size(); i++)
    {
      if (((Piece)side.pieces.elementAt(i)).type == type)
      {
        count++;
      }
    }
    return count;
  }
}
