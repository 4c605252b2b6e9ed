/*
 * Shows one galratra's summary under its name, and sends each of its four commands to a screen for
 * that same galratra. Back returns to the GalratraList this form was opened from.
 */
package app.galratra;

import app.protocol.AppMain;
import res.Resources;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * What can be done with one galratra: send it a message, edit or remove it.
 */
public class GalratraActionForm extends Form implements CommandListener
{
  /**
   * Kept so that Back returns to this exact list, not to the static ServerSession.yakers that the
   * detail and note forms go back to.
   */
  private GalratraList list;
  private Galratra galratra;

  public GalratraActionForm(GalratraList list, Galratra galratra)
  {
    super(galratra.name);
    this.list = list;
    this.galratra = galratra;

    append(galratra.toString());
    addCommand(Resources.sendCommand);
    addCommand(Resources.editCommand);
    addCommand(Resources.removeCommand);
    addCommand(Resources.backCommand);
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d)
  {
    // Commands are matched by identity against the shared Resources instances. ComposeForm is
    // given this form as well as the galratra.
    if (c == Resources.sendCommand)
      AppMain.show(new ComposeForm(this, galratra));
    else if (c == Resources.editCommand)
      AppMain.show(new EditGalratraForm(galratra));
    else if (c == Resources.removeCommand)
      AppMain.show(new RemoveGalratraForm(galratra));
    else if (c == Resources.backCommand)
      AppMain.show(list);
  }
}
