/*
 * Confirmation screen for deleting one contact: it shows the contact's description and name.
 * Remove runs execute on an ActionThread, which sends packet 66 with code 8 carrying the contact's
 * UTF-8 id. It then shows an alert that returns to the contact list. Cancel goes straight back to
 * the list.
 */
package app.galratra;

import app.protocol.AppMain;
import app.protocol.ByteCodec;
import res.Resources;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class RemoveGalratraForm extends Form implements CommandListener, Action
{
	private Galratra galratra;

	public RemoveGalratraForm(Galratra galratra)
	{
		super("Remove Galratra");

		this.galratra = galratra;
		try
		{
			buildForm();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void buildForm() throws Exception
	{
		append("Remove Galratra");
		append(galratra.describe());
		append("<" + galratra.name + ">");
		append("Remove?");

		addCommand(Resources.cancelCommand);
		addCommand(Resources.removeCommand);
		setCommandListener(this);
	}


	public void commandAction(Command command, Displayable d)
	{
		if (command == Resources.cancelCommand)
			AppMain.show(ServerSession.yakers);
		else if (command == Resources.removeCommand)
		{
			// Code 1 is passed on, but execute does not read it.
			new ActionThread(this, 1).start();
		}
	}

	public void execute(int actionType) throws Exception
	{
		byte[] buf = new byte[250];
		int offset = 0;

		try
		{
			offset += ByteCodec.writeStringWithEncoding(galratra.id, buf, offset, "UTF-8");
			AppMain.client.sendPacket(66, 8, buf, 0, offset, 0);
			AppMain.showAlertFor("Information", "Remove Galratra submitted", ServerSession.yakers, true);
		} catch(Exception e)
		{
			// Any exception thrown here ends in ActionThread, which shows it in an alert.
			throw new Exception("RemoveContact.send: " + e);
		}
	}
}
