/*
 * Shows one galratra's status note, or "No note" when statusText is null. Back returns to the
 * shared ServerSession.yakers list.
 */
package app.galratra;

import app.protocol.AppMain;
import res.Resources;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows the note that came with the galratra's last status change.
 */
public class GalratraNoteForm extends Form implements CommandListener
{
  public GalratraNoteForm(Galratra galratra)
  {
    super("Note - " + galratra.name);

    // An empty but non-null statusText gives an empty form, not the placeholder.
    append(galratra.statusText == null ? "No note" : galratra.statusText);
    addCommand(Resources.backCommand);
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d)
  {
    AppMain.show(ServerSession.yakers);
  }
}
