package app.galratra;

import java.util.Vector;

/**
 * One logged message: its recipients when sent, or its sender when received.
 */
public class MessageBatch
{
  String title;
  String body;
  boolean incoming;
  /**
   * The people of the batch, each a {name, id} pair.
   */
  Vector entries = new Vector();

  public MessageBatch(String title, String body, boolean incoming)
  {
    this.title = title;
    this.body = body;
    this.incoming = incoming;
  }

  public void add(String name, String id)
  {
    entries.addElement(new String[] {name, id});
  }

  public String names()
  {
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < entries.size(); i++)
    {
      if (i > 0)
        buf.append(", ");
      buf.append(((String[])entries.elementAt(i))[0]);
    }
    return buf.toString();
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();

    // A batch with nobody, such as a server notice, shows only its text.
    if (entries.size() > 0)
      buf.append(incoming ? "From " : "To ").append(names()).append(": ");
    if (title != null)
      buf.append("[" + title + "]");
    buf.append(body);
    return buf.toString();
  }
}
