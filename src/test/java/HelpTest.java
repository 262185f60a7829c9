/*
 * Opens Help from the menu and checks the laid-out page: no tag text is left inside words, Rock
 * follows its picture, scrolling stops at the page's end and FIRE closes the page.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest
{
  @Test
  public void helpLaysOutTextBesideItsPicturesAndScrollsToItsEnd()
  {
    final MainApp app = Play.app();
    final MenuScreen menu = app.menuScreen;
    Play.toMenu();
    while (menu.items.slot != 4)
    {
      Play.key(Canvas.DOWN);
    }
    Play.key(Canvas.FIRE);
    final Vector lines = menu.helpLines;
    boolean rockBesideItsPicture = false;
    for (int i=0; i<lines.size(); i++)
    {
      final Vector line = (Vector)lines.elementAt(i);
      for (int k=1; k<line.size(); k+=2)
      {
        final Object item = line.elementAt(k);
        if (item instanceof String)
        {
          assertEquals(-1, ((String)item).indexOf('<'));
        }
        // Rock as a line's second pair means the first pair is help picture 0, with the word
        // placed at least 24 px to its right.
        if ("Rock".equals(item) && k == 3)
        {
          rockBesideItsPicture = line.elementAt(1) == app.gameScreen.helpImages.elementAt(0)
              && ((Integer)line.elementAt(2)).intValue() >= ((Integer)line.elementAt(0)).intValue() + 24;
        }
      }
    }
    assertTrue(rockBesideItsPicture);

    // More DOWN presses than there are lines reach the end of the page; one more press must leave
    // helpTop unchanged.
    for (int i=0; i<lines.size() + 5; i++)
    {
      Play.key(Canvas.DOWN);
    }
    final int end = menu.helpTop;
    assertTrue(end > 0 && end < lines.size());
    final Vector last = (Vector)lines.lastElement();
    assertEquals("Version:R_2.1.0", last.lastElement());
    Play.key(Canvas.DOWN);
    assertEquals(end, menu.helpTop);
    Play.key(Canvas.FIRE);
    assertNull(menu.helpLines);
  }
}
