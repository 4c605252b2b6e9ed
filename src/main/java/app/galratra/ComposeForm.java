/*
 * Form for writing a message and sending it to one or more contacts. Its three constructors cover
 * forwarding text with no fixed recipient, one contact, or a list whose first element is fixed.
 * buildForm shows the extra recipients pre-selected and every other known contact unselected,
 * adding each to recipients. Send runs validate, then execute on an ActionThread with code 6.
 * execute sends one packet per recipient and records the sent ones in ServerSession.messageLog.
 */
package app.galratra;

import app.protocol.AppMain;
import app.protocol.ByteCodec;
import res.Resources;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ComposeForm extends Form implements CommandListener, Action
{
	public final static int MAX_MESSAGE_LENGTH = 250;
	
	private Displayable returnTo;
	TextField messageField;
	ChoiceGroup recipientChoice;
	private String errorMessage;
	/**
	 * Element 0 may be a fixed recipient outside the choice group; the rest line up with the
	 * choice entries.
	 */
	private Vector recipients;
	
	/**
	 * Forwarding starts with no recipients, so every contact appears in the choice group and
	 * choice i matches recipients[i].
	 */
	public ComposeForm(Displayable returnTo, String message)
	{
		super("Forward To ");

		this.returnTo = returnTo;
		recipients = new Vector();
		
		try
		{
			buildForm();
			messageField.setString(message);
		} catch(Exception e)
		{
		}
	}

	public ComposeForm(Displayable returnTo, Galratra galratra)
	{
		super("Send To " + " " + galratra.name);

		this.returnTo = returnTo;
		recipients = new Vector();
		recipients.addElement(galratra);
		
		try
		{
			buildForm();
		} catch(Exception e)
		{
		}
	}

	/**
	 * Keeps the caller's Vector itself; buildForm appends the remaining contacts to it.
	 */
	public ComposeForm(Displayable returnTo, Vector recipients)
	{
		// recipients must hold at least one Galratra.
		super("Send To " + " " + 
				((Galratra) recipients.elementAt(0)).name);
						
		this.returnTo = returnTo;
		this.recipients = recipients;
		
		try
		{
			buildForm();
		} catch(Exception e)
		{
		}

	}


	private void buildForm() throws Exception
	{
		messageField = new TextField("Message:", 
				null, MAX_MESSAGE_LENGTH, TextField.ANY);
		append(messageField);
		
		recipientChoice = new ChoiceGroup("Also To:", Choice.MULTIPLE);
		// Starts at 1 because element 0 is named in the title and always sent to, so recipient i
		// becomes choice i - 1, pre-selected.
		for (int i = 1; i < recipients.size(); i++)
		{
			recipientChoice.append(((Galratra)recipients.elementAt(i)).name, null);
			recipientChoice.setSelectedIndex(i - 1, true);
		}
					
		if (ServerSession.yakers != null)
		{
			//append every contact that is not already a recipient
			for (int i = 0; i < ServerSession.yakers.yakers.size(); i++)
			{
				Galratra galratra = (Galratra) ServerSession.yakers.yakers.elementAt(i);
				if (!recipients.contains(galratra))
				{
					recipientChoice.append(galratra.name, null);
					recipients.addElement(galratra);
				}
			}
		}
		// With no choices at all the group is left off the form.
		if (recipientChoice.size() > 0) append(recipientChoice);
		
		addCommand(Resources.okCommand);
		addCommand(Resources.backCommand);
		setCommandListener(this);
	}


	public void commandAction(Command command, Displayable d)
	{
		if (command == Resources.okCommand)
		{
			if (validate())
				new ActionThread(this, 6).start();
			else
				AppMain.showAlert("", errorMessage);
		} else if (command == Resources.backCommand)
		{
			AppMain.show(returnTo);
		}
	}

	// ****
	//
	// UI data validation
	//
	// ****

	private boolean validate()
	{
		// execute clears readyToSend while a send is under way, so a second send is refused until
		// it finishes.
		if (!ServerSession.readyToSend)
		{
			errorMessage = "Last sent action in process";
			return false;
		}

		if (messageField.size() < 1)
		{
			errorMessage = "Please enter message.";
			return false;
		} else if (ByteCodec.isLongerThanEncoded(messageField.getString(), 255, "UTF-8"))
		{
			errorMessage = "Please reduce message length.";
			return false;
		}

		// Equal sizes mean there is no fixed recipient, so at least one choice must be ticked;
		// otherwise recipients[0] alone is enough.
		if (recipientChoice.size() == recipients.size())
		{
			//check at least one recipient is selected
			boolean selFlags[] = new boolean[recipientChoice.size()];
			recipientChoice.getSelectedFlags(selFlags);
			int i;
			for (i = 0; i < selFlags.length; i++)
			{
				if (selFlags[i])
					break;
			}

			if (i == selFlags.length)
			{
				errorMessage = "Please select Galratra.";
				return false;
			}
		}

		return true;
	}
	
	public void execute(int actionType) throws Exception
	{
		int offset, endOffset;
		
		byte[] buffer;
		byte[] message;
		int messageLength;
		
		if (actionType == 6)
		{
			//build up the message to send
			buffer = new byte[270];
			offset = 0;
			
			// The message is encoded once, then copied after each recipient's id.
			messageLength = ByteCodec.writeStringWithEncoding(messageField.getString(),
						buffer, offset, "UTF-8");
			message = buffer;			
							
			//send a message to each selected recipient
			boolean selFlags[] = new boolean[recipientChoice.size()];
			recipientChoice.getSelectedFlags(selFlags);
			
			offset = 0;
			buffer = new byte[400];
			boolean wait = false;
			StringBuffer errorList = new StringBuffer();
			// readyToSend stays false until the finally block, however the loop ends.
			ServerSession.readyToSend = false;
			ServerSession.notified = false;
			
			//build up the message record
			MessageBatch messageBatch = new MessageBatch(null,
					messageField.getString(), false);
			
			try
			{
				// i = -1 stands for the fixed recipient. With three choices and four recipients, i
				// = -1 sends to recipients[0] and a ticked choice i sends to recipients[i + 1].
				for (int i = -1; i < selFlags.length; i++)					
				if (i < 0 || selFlags[i])
				{
					//get the group/contact
					Galratra galratra;
					if (selFlags.length < recipients.size())
					{
						//the first recipient is not part of the choice group
						galratra = (Galratra) recipients.elementAt(i + 1);					}
					else
					{
							// With no fixed recipient the -1 pass is skipped and choice i is
							// recipients[i].
							if (i < 0) continue;
							galratra = (Galratra) recipients.elementAt(i);
					}
					
					// Waits 1.5 seconds before every send except the first.
					if (wait) Thread.sleep(1500);
					else wait = true;		            			
					
					//write TO:
					endOffset = offset + ByteCodec.writeStringWithEncoding(
						galratra.id, buffer, offset, "UTF-8");
					
					//write the message
					System.arraycopy(message, 0,
						buffer, endOffset, messageLength);
					// Each packet is the encoded id followed by the message bytes, built from
					// offset 0.
					endOffset += messageLength;
					
					//send the message
					AppMain.client.sendPacket(66,
						actionType, buffer, 0, endOffset, 0);						

					// Added only after its packet is sent, so the batch lists just the recipients
					// already sent to.
					messageBatch.add(galratra.name, galratra.id);
				}
				
				AppMain.showAlertFor("Information", "Message submitted", ServerSession.messageLog, true);
			} catch (Exception e)
			{
				throw new Exception ("Compose.send(): " + e);
			} finally
			{
				ServerSession.readyToSend = true;
				
				// A failed send still logs the recipients sent before it; an empty batch is not
				// logged.
				if (messageBatch.entries.size() > 0)
				{
					ServerSession.messageLog.record(messageBatch);
				}
				messageBatch = null;
			}
		}		
	}
}
