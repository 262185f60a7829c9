import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu, shown after the splash, on pause and after a game ends. Commands go to the game
 * screen's handleCommand: LEFT/RIGHT change an item's choice unconfirmed, FIRE confirms.
 */
public class MenuScreen extends Screen
{
  private static final int MARGIN = 4;

  /**
   * The items; slot is the highlighted one.
   */
  public Group items = new Group(0, "menu");
  public MenuItem continueItem = new MenuItem(0, "Continue", null);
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
      handleKey(pendingKey);
      pendingKey = -1;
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

  public void paint(Graphics graphics)
  {
    final Style style = items.style;
    graphics.setColor(style.background);
    graphics.fillRect(0, 0, width, height);
    graphics.setFont(style.font);
    graphics.setColor(style.color);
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
