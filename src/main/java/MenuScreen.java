import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main menu, shown after the splash, on pause and after a game ends. Commands go to the game
 * screen's handleCommand: LEFT/RIGHT change an item's choice unconfirmed, FIRE confirms. It also
 * shows the help page of a screen.
 */
public class MenuScreen extends Screen
{
  private static final int MARGIN = 4;

  /**
   * The items; slot is the highlighted one.
   */
  public Group items = new Group(0, "menu");
  public MenuItem continueItem = new MenuItem(0, "Continue", null);
  /**
   * The laid-out help page while it is shown, else null. Each line holds pairs of an Integer x and
   * the String or Image drawn there.
   */
  public Vector helpLines;
  public int helpTop;
  private int pendingKey = -1;

  public MenuScreen()
  {
    // Continue is hidden until a game is paused.
    continueItem.mode = 1;
    items.style = new Style();
    items.addChild(continueItem);
    items.addChild(new MenuItem(1, "New game", null));
    items.addChild(new MenuItem(2, "Colour", new String[] {"Blue", "Red"}));
    items.addChild(new MenuItem(3, "Queen", new String[] {"On", "Off"}));
    items.addChild(new MenuItem(4, "Help", null));
    items.addChild(new MenuItem(5, "Exit", null));
  }

  public void setPendingKey(int key)
  {
    pendingKey = key;
  }

  public void tick()
  {
    // The highlighted item may have been hidden while the menu was away (Continue after a game).
    if (item(items.slot).mode != 0)
    {
      moveSlot(1);
    }
    if (pendingKey != -1)
    {
      final int key = pendingKey;
      pendingKey = -1;
      handleKey(key);
    }
    canvas.repaint();
    canvas.serviceRepaints();
  }

  private MenuItem item(int index)
  {
    return (MenuItem)items.children.elementAt(index);
  }

  private void moveSlot(int step)
  {
    do
    {
      items.slot = (items.slot + step + items.childCount) % items.childCount;
    } while (item(items.slot).mode != 0);
  }

  private void handleKey(int key)
  {
    if (helpLines != null)
    {
      if (key == Canvas.UP && helpTop > 0)
      {
        helpTop--;
      }
      else if (key == Canvas.DOWN && helpHeight(helpTop) > height)
      {
        helpTop++;
      }
      else if (key == Canvas.FIRE || key == -7)
      {
        helpLines = null;
      }
      return;
    }
    final MenuItem selected = item(items.slot);
    switch (key)
    {
      case Canvas.UP:
        moveSlot(-1);
        break;
      case Canvas.DOWN:
        moveSlot(1);
        break;
      case Canvas.LEFT:
      case Canvas.RIGHT:
        if (selected.choices != null)
        {
          final int count = selected.choices.length;
          selected.selection = (selected.selection + (key == Canvas.RIGHT ? 1 : count - 1)) % count;
          MainApp.instance.gameScreen.handleCommand(selected, false);
        }
        break;
      case Canvas.FIRE:
        MainApp.instance.gameScreen.handleCommand(selected, true);
        break;
    }
  }

  /**
   * Lays out owner's helpText to the screen width: <br> and </p> end a line, <p> leaves a blank
   * line before a paragraph, and <img>N.x.w</img> places owner's helpImages element N, the line
   * going on w px further.
   */
  public void openHelp(Screen owner)
  {
    final Font font = items.style.font;
    final String text = owner.helpText;
    helpLines = new Vector();
    helpTop = 0;
    Vector line = new Vector();
    int x = MARGIN;
    int at = 0;
    while (at < text.length())
    {
      if (text.charAt(at) == '<')
      {
        final int close = text.indexOf('>', at);
        final String tag = text.substring(at + 1, close);
        at = close + 1;
        if (tag.equals("img"))
        {
          final int end = text.indexOf("</img>", at);
          final String spec = text.substring(at, end);
          at = end + 6;
          line.addElement(new Integer(x));
          line.addElement(owner.helpImages.elementAt(Integer.parseInt(spec.substring(0, spec.indexOf('.')))));
          x += Integer.parseInt(spec.substring(spec.lastIndexOf('.') + 1));
        }
        else if (tag.equals("p"))
        {
          if (!helpLines.isEmpty())
          {
            helpLines.addElement(new Vector());
          }
        }
        else if (!line.isEmpty())
        {
          helpLines.addElement(line);
          line = new Vector();
          x = MARGIN;
        }
      }
      else if (text.charAt(at) == ' ')
      {
        x += font.charWidth(' ');
        at++;
      }
      else
      {
        int end = at;
        while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '<')
        {
          end++;
        }
        final String word = text.substring(at, end);
        at = end;
        if (x + font.stringWidth(word) > width - MARGIN && !line.isEmpty())
        {
          helpLines.addElement(line);
          line = new Vector();
          x = MARGIN;
        }
        line.addElement(new Integer(x));
        line.addElement(word);
        x += font.stringWidth(word);
      }
    }
    if (!line.isEmpty())
    {
      helpLines.addElement(line);
    }
  }

  private int lineHeight(Vector line)
  {
    int lineHeight = items.style.font.getHeight();
    for (int i=1; i<line.size(); i+=2)
    {
      if (line.elementAt(i) instanceof Image)
      {
        lineHeight = Math.max(lineHeight, ((Image)line.elementAt(i)).getHeight());
      }
    }
    return lineHeight;
  }

  /**
   * The height of the help page from line first to its end.
   */
  private int helpHeight(int first)
  {
    int total = 0;
    for (int i=first; i<helpLines.size(); i++)
    {
      total += lineHeight((Vector)helpLines.elementAt(i));
    }
    return total;
  }

  public void paint(Graphics graphics)
  {
    final Style style = items.style;
    graphics.setColor(style.background);
    graphics.fillRect(0, 0, width, height);
    graphics.setFont(style.font);
    graphics.setColor(style.color);
    final Vector lines = helpLines;
    if (lines != null)
    {
      int y = 0;
      for (int i=helpTop; i<lines.size() && y < height; i++)
      {
        final Vector line = (Vector)lines.elementAt(i);
        final int lineHeight = lineHeight(line);
        for (int k=0; k<line.size(); k+=2)
        {
          final int x = ((Integer)line.elementAt(k)).intValue();
          if (line.elementAt(k + 1) instanceof Image)
          {
            graphics.drawImage((Image)line.elementAt(k + 1), x, y, Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            graphics.drawString((String)line.elementAt(k + 1), x, y + (lineHeight - style.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
          }
        }
        y += lineHeight;
      }
      return;
    }
    final int rowHeight = style.font.getHeight() + 6;
    int y = height / 4;
    for (int i=0; i<items.childCount; i++)
    {
      final MenuItem shown = item(i);
      if (shown.mode != 0)
      {
        continue;
      }
      final String text = shown.choices == null ? shown.label : shown.label + ": " + shown.choices[shown.selection];
      if (i == items.slot)
      {
        graphics.setColor(style.highlight);
        graphics.fillRect(MARGIN, y, width - 2 * MARGIN, rowHeight);
        graphics.setColor(style.background);
      }
      else
      {
        graphics.setColor(style.color);
      }
      graphics.drawString(text, width / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
      y += rowHeight;
    }
  }
}
