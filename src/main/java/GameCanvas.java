import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas of the program. Its loop ticks the current screen; painting and keys go to the
 * current screen too.
 */
public class GameCanvas extends Canvas implements Runnable
{
  private volatile boolean running = false;

  public GameCanvas()
  {
    setFullScreenMode(true);
  }

  public void start()
  {
    running = true;
    new Thread(this).start();
  }

  public void stop()
  {
    running = false;
  }

  public void run()
  {
    while (running)
    {
      MainApp.instance.currentScreen.tick();
      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  protected void paint(Graphics graphics)
  {
    MainApp.instance.currentScreen.paint(graphics);
  }

  /**
   * Screens take game actions; a key with none, such as a soft key, goes on as its key code.
   */
  protected void keyPressed(int keyCode)
  {
    final int action = getGameAction(keyCode);
    MainApp.instance.currentScreen.setPendingKey(action != 0 ? action : keyCode);
  }
}
