/*
 * A confirmation form that shows the stored profile's nickname (when set) and its JUSTYAK id, then
 * asks whether to remove it.
 */
package app.galratra;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.protocol.AppMain;
import res.Resources;

public class RemoveProfileForm extends Form implements CommandListener
{
  private Account profile = null;
  
  public RemoveProfileForm(Account profile)
  {
    super("Remove Profile");
    this.profile = profile;
    try
    {
      populate();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private void populate() throws Exception
  {
    // The name row is skipped for a null or empty nickname; the ID row is always shown.
    if (profile.nickName != null && profile.nickName.length() > 0)
      append("My Name: " + profile.nickName);
    
    append(" ID: " + profile.ids[Account.JUSTYAK]);      
    append("Remove?");
    addCommand(Resources.yesCommand);
    addCommand(Resources.noCommand);    
    setCommandListener(this);
  }

  // Yes deletes the stored profile and ends the session; No returns to the screen that pushed this.
  public void commandAction(Command c, Displayable d)
  {
    if (c == Resources.yesCommand)
    {
      // Index 0 is the only stored record. The main menu redraws itself through its record
      // listener. showMessage is then called on App.mainMenu.session, so a session must already
      // exist.
      App.mainMenu.deleteUser(0);
      App.mainMenu.session.showMessage(null, false);
    }
    else
      AppMain.popScreen();
  }
}
