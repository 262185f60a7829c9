import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It owns the canvas and the screens and knows which one is shown.
 */
public class MainApp extends MIDlet
{
  public static MainApp instance;
  /**
   * The last failure that was caught and kept instead of thrown.
   */
  public static String error;

  public FlagBattleGame gameScreen;
  public MenuScreen menuScreen;
  public Screen currentScreen;
  private GameCanvas canvas;

  protected void startApp()
  {
    // startApp runs again after every pauseApp; only the first call builds the program.
    if (canvas != null)
    {
      return;
    }
    instance = this;
    canvas = new GameCanvas();
    final SoundManager sound = new SoundManager();
    gameScreen = new FlagBattleGame();
    gameScreen.sound = sound;
    menuScreen = new MenuScreen();
    menuScreen.sound = sound;
    gameScreen.registerTunes();
    gameScreen.setDisplay(canvas);
    menuScreen.setDisplay(canvas);
    for (int i=0; i<menuScreen.items.children.size(); i++)
    {
      gameScreen.setContinueCommand((MenuItem)menuScreen.items.children.elementAt(i));
    }
    // The game screen starts in state 10, the splash, and hands over to the menu itself.
    currentScreen = gameScreen;
    Display.getDisplay(this).setCurrent(canvas);
    canvas.start();
  }

  protected void pauseApp()
  {
    gameScreen.pauseGame();
  }

  protected void destroyApp(final boolean unconditional)
  {
    canvas.stop();
  }
}
