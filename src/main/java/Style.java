import javax.microedition.lcdui.Font;

/**
 * What a Group is drawn with.
 */
public class Style
{
  public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public int color = 0x000000;
  public int background = 0xFFFFFF;
  public int highlight = 0x3060C0;
}
