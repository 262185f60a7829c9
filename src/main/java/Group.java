/*
 * Holds a numbered, named group whose children vector grows through addChild, which keeps
 * childCount in step with it.
 */
import java.util.Vector;

public class Group
{

  public int id;
  public String name = "";
  public Vector children = new Vector();
  public int slot = 0;
  public Style style;
  public int childCount = 0; // Number of children in the group
  public int level;
  public int rank;

  public Group(final int id, final String name)
  {
    this.id = id;
    this.name = name;
  }

  public void addChild(final Child child)
  {
    children.addElement(child);
    // Read back from the vector size rather than incremented.
    childCount = children.size();
  }
}
