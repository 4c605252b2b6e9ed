/*
 * Keeps an IMPLICIT list of message summaries alongside a Vector of MessageBatch objects; record
 * inserts into both at index 0, so row i describes element i. Open shows the full text. Reply
 * composes to whichever of the batch's people are in the Galratra list. Forward composes with the
 * body.
 */
package app.galratra;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import app.protocol.AppMain;
import res.Resources;

/**
 * The messages sent and received in this session, newest first.
 */
public class MessageLog extends List implements CommandListener
{
  /**
   * Matches the rows one to one.
   */
  Vector batches = new Vector();

  public MessageLog()
  {
    super("Message Log", Choice.IMPLICIT);
    addCommand(Resources.openCommand);
    addCommand(Resources.replyCommand);
    addCommand(Resources.forwardCommand);
    addCommand(Resources.backCommand);
    setCommandListener(this);
  }

  public void add(String title, String body, boolean incoming)
  {
    record(new MessageBatch(title, body, incoming));
  }

  public void add(String name, String id, String title, String body, boolean incoming)
  {
    MessageBatch batch = new MessageBatch(title, body, incoming);
    batch.add(name, id);
    record(batch);
  }

  public void record(MessageBatch batch)
  {
    // The two inserts must stay paired at the same index. Adding rows any other way breaks the
    // row-to-batch lookup in commandAction.
    batches.insertElementAt(batch, 0);
    insert(0, batch.toString(), null);
  }

  public void commandAction(Command c, Displayable d)
  {
    // Back is handled before the selection check so that it works on an empty log.
    if (c == Resources.backCommand)
    {
      AppMain.show(ServerSession.yakers);
      return;
    }

    int selected = getSelectedIndex();
    if (selected < 0)
      return;
    MessageBatch batch = (MessageBatch)batches.elementAt(selected);

    if (c == List.SELECT_COMMAND || c == Resources.openCommand)
    {
      AppMain.showAlertBefore("Message", batch.toString(), this);
    }
    else if (c == Resources.replyCommand)
    {
      Vector people = new Vector();
      for (int i = 0; i < batch.entries.size(); i++)
      {
        // Element 1 of each entry is the full id. People not in the list are skipped, so a reply
        // can reach fewer people than the batch names.
        Galratra galratra = ServerSession.yakers.findGalratra(((String[])batch.entries.elementAt(i))[1]);
        if (galratra != null)
          people.addElement(galratra);
      }

      if (people.size() > 0)
        AppMain.show(new ComposeForm(this, people));
      else
        AppMain.showAlertBefore("Error", "Nobody of this message is in your Galratra list", this);
    }
    else if (c == Resources.forwardCommand)
    {
      AppMain.show(new ComposeForm(this, batch.body));
    }
  }
}
