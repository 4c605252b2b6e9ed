/*
 * Logon screen that collects a ChatLink id and password and checks them with validate. On OK it
 * builds an Account holding only those credentials and starts a new ServerSession in MODE_REGISTER
 * on the main menu, then connects it. Back returns to the main menu.
 */
package app.galratra;

import app.protocol.AppMain;
import res.Resources;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class LogonForm extends Form implements CommandListener
{
	TextField userIdField, passwordField;
	private String errorMessage;
	
	public LogonForm()
	{
		super("Logon");
		// Ids are up to 10 digits and passwords up to 8 characters.
		userIdField = new TextField("ChatLink ID:", "", 10, TextField.NUMERIC);
		passwordField = new TextField("Password:", "", 8, TextField.ANY);
		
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
		append(userIdField);
		append(passwordField);
		
		setCommandListener(this);
		addCommand(Resources.backCommand);
		addCommand(Resources.okCommand);
	}
	
	
	public void commandAction(Command command, Displayable d)
	{
		if (command == Resources.backCommand)
		{
			AppMain.show(App.mainMenu);
		}
		else if (command == Resources.okCommand)
		{
			if (validate())
			{
				//log on
				Account account = new Account();
				// Only the JUSTYAK slot is filled; every other protocol stays empty.
				account.ids[Account.JUSTYAK] = userIdField.getString();
				account.passwords[Account.JUSTYAK] = passwordField.getString();
				
				App.mainMenu.session = new ServerSession(App.mainMenu, ServerSession.MODE_REGISTER, account);
				App.mainMenu.session.connect();
			}
			else AppMain.showAlert("Error", errorMessage);
		}		
	}
	
	private boolean validate()
	{
		if (userIdField.getString().length() == 0)
		{
			errorMessage = "Please enter your user id";
			return false;
		} else if (passwordField.getString().length() < 6)
		{
			// Passwords of six to eight characters pass, the upper bound coming from the field
			// size.
			errorMessage = "Please key in your password, it must be over 6 characters";
			return false;
		}
		
		return true;
	}
}
