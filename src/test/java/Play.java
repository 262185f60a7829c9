import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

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
   * Presses a key and waits until a tick has taken it.
   */
  static void key(int key)
  {
    final Screen screen = app().currentScreen;
    screen.setPendingKey(key);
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
   * From the menu (after the splash if need be), New game with the given menu choices.
   */
  static FlagBattleGame newGame()
  {
    waitUntil(() -> app().currentScreen == app().menuScreen, 5000);
    while (app().menuScreen.items.slot != 1)
    {
      key(javax.microedition.lcdui.Canvas.UP);
    }
    key(javax.microedition.lcdui.Canvas.FIRE);
    return app().gameScreen;
  }
}
