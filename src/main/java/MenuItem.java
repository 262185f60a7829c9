/**
 * A menu entry. id tells the screens which command it is; an item with choices shows the one at
 * selection. mode 0 shows the item and any other value hides it.
 */
public class MenuItem extends Child
{
  public int id;
  public int selection = 0;
  public boolean checked = false;
  public int mode = 0;
  public String[] choices;

  public MenuItem(final int id, final String label, final String[] choices)
  {
    this.id = id;
    this.label = label;
    this.choices = choices;
  }
}
