/*
 * Collects a nick name, password and email, checks them, and starts a register-mode ServerSession
 * with a new Account that has no id. The new session replaces App.mainMenu.session, which
 * App.onEvent hands each network event to.
 */
package app.galratra;

import app.protocol.AppMain;
import res.Resources;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Registers a new profile on the server, then logs on with it.
 */
public class ProfileForm extends Form implements CommandListener
{
	TextField nickNameField, passwordField, emailField;
	private String errorMessage;

	public ProfileForm()
	{
		super("New Profile");
		nickNameField = new TextField("Nick Name:", "", 30, TextField.ANY);
		// Caps the password at 8 characters; together with validate's minimum, lengths 6 to 8 are
		// accepted.
		passwordField = new TextField("Password:", "", 8, TextField.ANY);
		emailField = new TextField("Email:", "", 60, TextField.EMAILADDR);

		append(nickNameField);
		append(passwordField);
		append(emailField);
		setCommandListener(this);
		addCommand(Resources.backCommand);
		addCommand(Resources.okCommand);
	}

	public void commandAction(Command command, Displayable d)
	{
		if (command == Resources.backCommand)
		{
			// Back returns to the main menu without creating a session.
			AppMain.show(App.mainMenu);
		}
		else if (command == Resources.okCommand)
		{
			if (validate())
			{
				Account account = new Account();
				account.nickName = nickNameField.getString();
				// Only the home slot's password is set here.
				account.passwords[Account.JUSTYAK] = passwordField.getString();
				account.email = emailField.getString();

				// With no id, the session registers first and then logs on.
				App.mainMenu.session = new ServerSession(App.mainMenu, ServerSession.MODE_REGISTER, account);
				App.mainMenu.session.connect();
			}
			else AppMain.showAlert("Error", errorMessage);
		}
	}

	/**
	 * The nick name must be non-empty and the password at least 6 characters long. The email is
	 * not checked.
	 */
	private boolean validate()
	{
		if (nickNameField.getString().length() == 0)
		{
			errorMessage = "Please enter your nick name";
			return false;
		} else if (passwordField.getString().length() < 6)
		{
			errorMessage = "Please key in your password, it must be over 6 characters";
			return false;
		}

		return true;
	}
}
