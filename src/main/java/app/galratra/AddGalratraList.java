/*
 * Lists every name in Resources.protocolNames so the user can pick a network for a new contact.
 * Selecting one opens an AddContactForm with that index; Return goes back to the contact list.
 */
package app.galratra;

import app.protocol.AppMain;
import res.Resources;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * 
 * 
 * Displays list of networks that a user can use to add a contact
 *  
 */
public class AddGalratraList extends List implements CommandListener
{
	public AddGalratraList()
	{
		super("Add Galratra", List.IMPLICIT);

		try
		{
			buildList();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void buildList() throws Exception
	{
		for (int i = 0; i < Resources.protocolNames.length; i++)
			append(Resources.protocolNames[i], AppMain.images[0]);

		addCommand(Resources.returnCommand);
		addCommand(Resources.selectCommand);
		setCommandListener(this);
	}

	//process command events
	public void commandAction(Command command, Displayable d)
	{
		if (command == Resources.returnCommand)
		{
			AppMain.show(ServerSession.yakers);
		} else if (command == Resources.selectCommand || command == List.SELECT_COMMAND)
		{
			int selIndex = getSelectedIndex();
			// Index 0, the JUSTYAK network, is always allowed. Any other network needs the session
			// user to be logged into it, checked at the same index in loggedIn.
			if (selIndex > 0 && !App.mainMenu.session.user.loggedIn[selIndex])
				AppMain.showAlertBefore("Error", "You haven't logged into " + Resources.protocolNames[selIndex], this);
			else
				AppMain.show(new AddContactForm(getSelectedIndex()));
		}
	}
}
