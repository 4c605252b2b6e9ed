/*
 * Form for adding a contact on one network, chosen by index in Resources.protocolNames. Send first
 * runs validate, which builds the full id with buildUserId and rejects a duplicate in
 * ServerSession.yakers. On success it starts an ActionThread, and execute sends the add request as
 * packet 66 with code 3. fillFields does the reverse: it fills the fields from an existing full
 * id.
 */
package app.galratra;

import app.protocol.AppMain;
import app.protocol.ByteCodec;
import res.Resources;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AddContactForm extends Form implements CommandListener, Action
{
	TextField nickNameField, idField;
	ChoiceGroup networkChoice;
	private String errorMessage;
	private int networkIndex;
	/**
	 * Set by validate and read by execute, so execute relies on a successful validate having run
	 * first.
	 */
	private String userId;

	/**
	 * Exceptions from buildForm are swallowed: for an unsupported index the form keeps only the ID
	 * field and has no commands.
	 */
	public AddContactForm(int networkIndex)
	{
		super("Add Galratra - " + Resources.protocolNames[networkIndex]);
		
		this.networkIndex = networkIndex;
		try
		{
			buildForm();
		} catch(Exception e)
		{
		}
	}

	private void buildForm() throws Exception
	{
		//id field
		idField = new TextField(Resources.protocolNames[networkIndex] + " ID:",
				"", 30, TextField.ANY);
		nickNameField = new TextField("Nick Name:", "", 30, TextField.ANY); 
		
		append(idField);
		
		// JUSTYAK and ICQ ids are numeric only and need no network selector.
		if (networkIndex == Account.JUSTYAK || networkIndex == Account.ICQ)
		{
			idField.setConstraints(TextField.NUMERIC);
			networkChoice = null;
		}
		else if (networkIndex == Account.MSN)
		{
			// The MSN selector lists Resources.networkNames for MSN; its last entry means the
			// address was typed in full (see buildUserId).
			networkChoice = new ChoiceGroup(null, Choice.EXCLUSIVE,
					Resources.networkNames[networkIndex], null);
			append(networkChoice);
		}
		else if (networkIndex != Account.YAHOO && networkIndex != 4)
			throw new Exception();
					
		append(nickNameField);				

		addCommand(Resources.backCommand);
		addCommand(Resources.sendCommand);
		setCommandListener(this);
	}


	public void commandAction(Command command, Displayable d)
	{
		if (command == Resources.backCommand)
		{
			AppMain.show(ServerSession.yakers);
		}
		else if (command == Resources.sendCommand)
		{
			if (validate())
				new ActionThread(this, networkIndex).start();
			else
				AppMain.showAlert("Error", errorMessage);
		}
	}

	public void execute(int actionType) throws Exception
	{
		byte[] buf = new byte[250];
		int offset = 0;
		
		try
		{
			// The first byte is the network index plus 100; the user part of userId and then the
			// nickname follow.
			buf[offset++] = (byte) (networkIndex + 100);
			offset += ByteCodec.writeStringWithEncoding(Account.userPart(userId),
					buf, offset, "UTF-8");
			offset += ByteCodec.writeStringWithEncoding(nickNameField.getString(),
					buf, offset, "UTF-8");

			//send a request
			AppMain.client.sendPacket(66,
						3, buf, 0, offset, 0);
			AppMain.showAlertFor("Information", "Request sent",
					ServerSession.yakers, true);
		} catch (Exception e)
		{
			throw new Exception ("AddContactDetail.send: " + e);
		}
	}
	
	private String buildUserId()
	{
		//combine the user id and network to form full user id
		StringBuffer queryId = new StringBuffer(idField.getString().replace('@', '%'));

		switch(networkIndex)
		{
		case Account.JUSTYAK:
			queryId.append('@');
			queryId.append("im.chatlink.example");
			break;
		// Any MSN entry but the last is appended to the typed name before the suffix; the last
		// entry appends nothing.
		case Account.MSN:
			int index = networkChoice.getSelectedIndex();
			if (index != networkChoice.size() - 1)
				queryId.append(Resources.networkNames[networkIndex][index].replace('@', '%'));
			//falls through to add the network suffix
		case Account.ICQ:
		case Account.YAHOO:
			queryId.append('@');
			queryId.append(Resources.protocolNames[networkIndex].toLowerCase());
			queryId.append('.');
			queryId.append("im.chatlink.example");
			break;
		}
		
		return queryId.toString();		
	}
	
	public void fillFields(String id)
	{
		String userPart = Account.userPart(id);

		if (userPart == null) return;
		
		switch(networkIndex)
		{
		case Account.JUSTYAK:
		case Account.ICQ:
		case Account.YAHOO:
			idField.setString(userPart);
			break;
		// Only the first length - 1 entries are tested, since the last entry stands for a typed-in
		// full address.
		case Account.MSN:							
			System.out.println(userPart.toLowerCase());
			int i;
			for (i = 0; i < Resources.networkNames[networkIndex].length - 1; i++)
				{
					System.out.println(Resources.networkNames[networkIndex][i]);
					if (userPart.toLowerCase().endsWith(Resources.networkNames[networkIndex][i]))
					{
						// On a match the entry's text is cut off at its last '@' and that entry is
						// selected.
						idField.setString(Account.userPart(userPart));
						networkChoice.setSelectedIndex(i, true);
						return;
					}
				}

			// Nothing matched, so i now equals the last index: the last entry is selected and the
			// whole user part goes into the field.
			idField.setString(userPart);							
			networkChoice.setSelectedIndex(i, true);							
			
			break;
		}
	}
	
	// ****
	//
	// UI data validation
	//
	// ****

	private boolean validate()
	{
		// Checks run in order: empty id, then a duplicate of the built full id, then an empty
		// nickname; the first failure sets errorMessage.
		userId = idField.getString();
		if (userId.length() <= 0)
		{
			errorMessage = "Please enter your user id";
			return false;
		}
		
		userId = buildUserId();

		if (ServerSession.yakers.findGalratra(userId) != null)
		{
			errorMessage = "User id already exists";
			return false;
		}
		else if (nickNameField.getString().length() <= 0)
		{
			errorMessage = "Please enter your nick name";
			return false;
		}
		
		return true;
	}
}
