package app.galratra;

import app.protocol.AppMain;
import app.protocol.ByteCodec;
import res.Resources;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Profile settings (password, email, linked networks, remove profile) or general settings (sound
 * alerts). Each profile change is sent to the server. Its reply commits a password or email change;
 * add link writes the id first, and a failed reply clears it.
 */
public class SettingsList extends List implements CommandListener, Action
{
  public static final int PROFILE = 0;
  public static final int GENERAL = 1;

  // Profile rows: Password, Email, one per linkable network, then Remove profile.
  private static final int PASSWORD_ROW = 0;
  private static final int EMAIL_ROW = 1;
  private static final int REMOVE_ROW = Account.MSN + 2;

  private int type;
  private int row;
  private Form inputForm;
  private TextField idField, passwordField;

  public SettingsList(int type)
  {
    super(type == PROFILE ? "Profile Settings" : "General Settings", Choice.IMPLICIT);
    this.type = type;
    populate();
    addCommand(Resources.backCommand);
    setCommandListener(this);
  }

  private void populate()
  {
    deleteAll();
    if (type == PROFILE)
    {
      Account user = App.mainMenu.session.user;
      append("Password", null);
      append("Email: " + (user.email == null ? "" : user.email), null);
      for (int i = Account.ICQ; i <= Account.MSN; i++)
        append(Resources.protocolNames[i] + ": " + (user.ids[i] == null ? "not linked" : user.ids[i]), null);
      append("Remove profile", null);
    }
    else
      append(AppMain.alertState >= 1 ? "Sound alerts: on" : "Sound alerts: off", null);
  }

  public void commandAction(Command c, Displayable d)
  {
    if (d == this)
    {
      if (c == Resources.backCommand)
        AppMain.show(ServerSession.yakers);
      else if (c == List.SELECT_COMMAND && getSelectedIndex() >= 0)
        openRow(getSelectedIndex());
    }
    else if (c == Resources.okCommand || c == Resources.yesCommand)
      submit();
    else
    {
      populate();
      AppMain.show(this);
    }
  }

  private void openRow(int selected)
  {
    row = selected;
    if (type == GENERAL)
    {
      // showTypedAlert plays sounds only while alertState is 1 or more.
      AppMain.alertState = AppMain.alertState >= 1 ? 0 : 1;
      populate();
      return;
    }
    if (row == REMOVE_ROW)
    {
      // Its No command goes back here through popScreen.
      AppMain.pushScreen(new RemoveProfileForm(App.mainMenu.session.user));
      return;
    }

    Account user = App.mainMenu.session.user;
    if (row == PASSWORD_ROW || row == EMAIL_ROW)
    {
      inputForm = new Form(row == PASSWORD_ROW ? "Password" : "Email");
      // A password takes 8 characters, as at Logon.
      idField = new TextField(row == PASSWORD_ROW ? "New password:" : "Email:", "",
          row == PASSWORD_ROW ? 8 : 60, row == PASSWORD_ROW ? TextField.ANY : TextField.EMAILADDR);
      inputForm.append(idField);
      inputForm.addCommand(Resources.okCommand);
      inputForm.addCommand(Resources.backCommand);
    }
    else if (user.ids[row - 1] == null)
    {
      inputForm = new Form("Link " + Resources.protocolNames[row - 1]);
      idField = new TextField(Resources.protocolNames[row - 1] + " ID:", "", 60, TextField.ANY);
      passwordField = new TextField("Password:", "", 30, TextField.PASSWORD);
      inputForm.append(idField);
      inputForm.append(passwordField);
      inputForm.addCommand(Resources.okCommand);
      inputForm.addCommand(Resources.backCommand);
    }
    else
    {
      inputForm = new Form("Remove Link");
      inputForm.append("Remove link " + Resources.protocolNames[row - 1] + " " + user.ids[row - 1] + "?");
      inputForm.addCommand(Resources.yesCommand);
      inputForm.addCommand(Resources.noCommand);
    }
    inputForm.setCommandListener(this);
    AppMain.show(inputForm);
  }

  private void submit()
  {
    ServerSession session = App.mainMenu.session;
    int request;

    if (row == PASSWORD_ROW)
    {
      session.pendingPassword = idField.getString();
      request = 13;
    }
    else if (row == EMAIL_ROW)
    {
      session.pendingEmail = idField.getString();
      request = 13;
    }
    else if (session.user.ids[row - 1] == null)
    {
      session.user.ids[row - 1] = idField.getString();
      session.user.passwords[row - 1] = passwordField.getString();
      request = 17;
    }
    else
      request = 18;

    // Back to the Galratra list, as AddContactForm does: opened again after the reply, the rows
    // show what it changed.
    AppMain.show(ServerSession.yakers);
    new ActionThread(this, request).start();
  }

  /**
   * Sends user info change (13), add link (17) or remove link (18).
   */
  public void execute(int request) throws Exception
  {
    ServerSession session = App.mainMenu.session;
    Account user = session.user;
    byte[] buffer = new byte[400];
    int cnt = 0;

    if (request == 13)
    {
      // The change not asked for is sent as it stands.
      String email = session.pendingEmail != null ? session.pendingEmail : user.email;
      String password = session.pendingPassword != null ? session.pendingPassword : user.passwords[Account.JUSTYAK];
      cnt += ByteCodec.writeStringWithEncoding(email == null ? "" : email, buffer, cnt, "UTF-8");
      cnt += ByteCodec.writeStringWithEncoding(password, buffer, cnt, "UTF-8");
    }
    else
    {
      // Link slots go as one byte offset by 100, as the replies carry them.
      buffer[cnt++] = (byte) (row - 1 + 100);
      if (request == 17)
      {
        cnt += ByteCodec.writeStringWithEncoding(user.ids[row - 1], buffer, cnt, "UTF-8");
        cnt += ByteCodec.writeStringWithEncoding(user.passwords[row - 1], buffer, cnt, "UTF-8");
      }
    }

    try
    {
      AppMain.client.sendPacket(66, request, buffer, 0, cnt, 0);
    } catch (Exception e)
    {
      throw new Exception("Settings.send: " + e);
    }
  }
}
