import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the screens the canvas shows. The canvas calls tick about every 50 ms on the current
 * screen, paint with its Graphics and setPendingKey with each key.
 */
public class Screen
{
  public int state;
  public boolean active = false;
  public boolean visible = false;
  public int width;
  public int height;
  public GameCanvas canvas;
  public SoundManager sound;
  /**
   * Pictures the help text places with <img>N.x.w</img>, N being the index here.
   */
  public Vector helpImages = new Vector();
  public String helpText = "";
  public int backgroundColor = 0xFFFFFF;
  /**
   * The menu's Continue item.
   */
  public MenuItem continueCommand;

  public void setDisplay(GameCanvas display)
  {
    canvas = display;
    width = display.getWidth();
    height = display.getHeight();
  }

  /**
   * Reads a resource pack: an int count, then per entry a 20-byte name (padded, trimmed on use),
   * an int length and that many bytes of PNG. Keeps only the entry called name unless name is
   * empty.
   */
  public Hashtable loadResources(Object owner, String file, String name)
  {
    Hashtable images = new Hashtable();
    try
    {
      DataInputStream dis = new DataInputStream(owner.getClass().getResourceAsStream(file));
      final byte[] nameArray = new byte[20];
      final int count = dis.readInt();
      for (int i=0; i<count; i++)
      {
        dis.readFully(nameArray);
        final byte[] data = new byte[dis.readInt()];
        dis.readFully(data);
        final String entry = new String(nameArray).trim();
        if (name.length() == 0 || name.equals(entry))
        {
          images.put(entry, Image.createImage(data, 0, data.length));
        }
      }
      dis.close();
    }
    catch (Exception e)
    {
      MainApp.error = "loadResources:" + e.toString();
    }
    return images;
  }

  /**
   * The commands every screen shares: Continue (0) resumes the paused game, Help (4) opens this
   * screen's help page and Exit (5) ends the MIDlet.
   */
  public void handleCommand(MenuItem command, boolean confirmed)
  {
    switch (command.id)
    {
      case 0:
        MainApp.instance.gameScreen.resumeGame();
        break;
      case 4:
        MainApp.instance.menuScreen.openHelp(this);
        break;
      case 5:
        MainApp.instance.destroyApp(true);
        MainApp.instance.notifyDestroyed();
        break;
    }
  }

  public void tick()
  {
  }

  public void paint(Graphics graphics)
  {
  }

  public void setPendingKey(int key)
  {
  }
}
