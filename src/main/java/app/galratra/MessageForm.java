/*
 * Collects a recipient and a message for one of three outside kinds, checks them, and then sends
 * them through ActionThread and logs the send. The kind picks the title, the recipient label and
 * the input constraint from three parallel arrays. It also picks how buildUserId turns the typed
 * recipient into a full id. An ActionThread starts only after validate passes. After a send that
 * does not throw, execute records an outgoing MessageBatch and returns to the shared list.
 */
package app.galratra;

import app.protocol.AppMain;
import app.protocol.ByteCodec;
import res.Resources;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Writes to someone outside the Galratra list: a ChatLink id (chat), an email address (email) or
 * a phone number (notify).
 */
public class MessageForm extends Form implements CommandListener, Action
{
	public static final int CHAT = 1;
	public static final int EMAIL = 2;

	/**
	 * These arrays are indexed by kind, so entry 0 is a placeholder. Kind 3 has no named constant
	 * and falls to buildUserId's default branch.
	 */
	private static final String[] TITLES = {null, "Chat", "Email", "Notify"};
	private static final String[] TO_LABELS = {null, "ChatLink ID:", "Email:", "Phone number:"};
	private static final int[] TO_CONSTRAINTS = {0, TextField.NUMERIC, TextField.EMAILADDR, TextField.PHONENUMBER};

	private int kind;
	TextField toField, messageField;
	private String errorMessage;

	public MessageForm(int kind, Account user)
	{
		super(TITLES[kind]);
		this.kind = kind;

		// A null or empty nick name falls back to the home ChatLink id.
		String from = user.nickName;
		if (from == null || from.length() == 0)
			from = user.ids[Account.JUSTYAK];
		append("From: " + from);

		toField = new TextField(TO_LABELS[kind], "", 60, TO_CONSTRAINTS[kind]);
		messageField = new TextField("Message:", null, ComposeForm.MAX_MESSAGE_LENGTH, TextField.ANY);
		append(toField);
		append(messageField);

		addCommand(Resources.backCommand);
		addCommand(Resources.sendCommand);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable d)
	{
		if (command == Resources.backCommand)
			AppMain.show(ServerSession.yakers);
		else if (command == Resources.sendCommand)
		{
			if (validate())
				new ActionThread(this, 6).start();
			else
				AppMain.showAlert("Error", errorMessage);
		}
	}

	// The recipient's full id, built the way AddContactForm.buildUserId does.
	private String buildUserId()
	{
		switch (kind)
		{
		case CHAT:
			return toField.getString() + "@im.chatlink.example";
		case EMAIL:
			return toField.getString().replace('@', '%') + "@email.im.chatlink.example";
		default:
			return toField.getString() + "@sms.im.chatlink.example";
		}
	}

	private boolean validate()
	{
		// The checks run in this order, so the alert shows only the first failure.
		if (toField.getString().length() == 0)
		{
			errorMessage = "Please enter " + TO_LABELS[kind];
			return false;
		}
		else if (messageField.size() < 1)
		{
			errorMessage = "Please enter message.";
			return false;
		}
		else if (ByteCodec.isLongerThanEncoded(messageField.getString(), 255, "UTF-8"))
		{
			errorMessage = "Please reduce message length.";
			return false;
		}
		return true;
	}

	/**
	 * Sends request 6 with the recipient id and the message, and logs it.
	 */
	public void execute(int actionType) throws Exception
	{
		byte[] buffer = new byte[400];
		String id = buildUserId();
		int offset = ByteCodec.writeStringWithEncoding(id, buffer, 0, "UTF-8");
		offset += ByteCodec.writeStringWithEncoding(messageField.getString(), buffer, offset, "UTF-8");

		try
		{
			AppMain.client.sendPacket(66, actionType, buffer, 0, offset, 0);
		} catch (Exception e)
		{
			throw new Exception("MessageForm.send: " + e);
		}

		// Reached only if sendPacket returned. The batch is outgoing and carries the full id,
		// which MessageLog's Reply looks up in the Galratra list.
		MessageBatch batch = new MessageBatch(null, messageField.getString(), false);
		batch.add(toField.getString(), id);
		ServerSession.messageLog.record(batch);
		AppMain.showAlertFor("Information", "Message submitted", ServerSession.yakers, true);
	}
}
