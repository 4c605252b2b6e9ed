/*
 * Builds a read-only form from a galratra's fields. Its only command, Back, shows the shared
 * ServerSession.yakers list.
 */
package app.galratra;

import app.protocol.AppMain;
import res.Resources;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows a galratra's name, full id, network and status.
 */
public class GalratraDetailForm extends Form implements CommandListener
{
  public GalratraDetailForm(Galratra galratra)
  {
    super("Detail - " + galratra.name);

    append("Name: " + galratra.name + "\n");
    append("ID: " + galratra.id + "\n");
    append(galratra.describe() + "\n");
    // statusNames is indexed by the status code, so status must lie inside that array.
    append("Status: " + Galratra.statusNames[galratra.status]);
    addCommand(Resources.backCommand);
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d)
  {
    // Back is the only command added, so any command lands here.
    AppMain.show(ServerSession.yakers);
  }
}
