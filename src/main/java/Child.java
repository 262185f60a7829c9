/**
 * An entry of a Group; label is the text drawn for it.
 */
public class Child
{
  public String label = "";
}
