/*
 * Builds the start menu from the single user profile kept in the shared record store
 * AppMain.store, and sends each menu choice to the about alert, help, logon or profile screens.
 * reloadUsers reads every record into users and rebuilds the rows. The record listener callbacks
 * queue run on the display thread, so any change to the store refreshes the menu. addUser allows
 * only one stored profile, and updateUser and deleteUser work on that record.
 */
package app.galratra;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

import app.protocol.AppMain;
import res.Resources;

public class MainMenu extends List 
                       implements CommandListener, Runnable, RecordListener 
{
  private Vector users;
  ServerSession session = null;
  private int[] buffer;

  public MainMenu() 
  {
    super("JustYak Chat", Choice.IMPLICIT);
    users = new Vector();    
    try 
    {
      initStore();
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  } 
  
  /**
   * AppMain.store is opened once and shared; only the menu that opens it registers as listener. Open
   * errors are ignored because reloadUsers tries again.
   */
  private void initStore() throws Exception
  {
    if (AppMain.store == null)
    {
      try 
      {      
        AppMain.store = RecordStore.openRecordStore(AppMain.USER_RECORD_NAME, true);
        AppMain.store.addRecordListener(this);       
      }
      catch (Exception e) {}
    }

    reloadUsers();    
    setCommandListener(this);
    addCommand(Resources.exitCommand);
    addCommand(Resources.okCommand);
  }
  
  // Menu Handling 

  // CommandListener methods
  public void commandAction(Command c, Displayable d) 
  {
    if (c == List.SELECT_COMMAND || c == Resources.okCommand) 
    {
      // Rows are counted from the bottom: the last row is 1 (About), the one above it 2 (Help),
      // then 3 and 4. For example, in a four-row menu the top row gives 4.
      int mode = size() - getSelectedIndex();
           
      switch (mode)
      {
        // About menu item
        case 1:
          AppMain.showAlert(
            "About", 
            "JustYak (TM) Chat Client V"+ AppMain.appVersion + 
            "\n(C) Copyright 2003\nAcme Mobile Inc\nBuild 20030616\n"+
            AppMain.phoneModel); 
        break;

        case 2:
          AppMain.show(new HelpList(this, 0, 0));
        break;
        
      // Logon or profile
        case 3: case 4:          
        // Only one profile is allowed
          Form m = null;
          // A three-row menu is treated as the one built from a stored profile. Its logon row
          // connects a new session at once, using an Account built from the cached profile.
          if (size() == 3)
          {
            Account user = new Account((Account)users.elementAt(0));
            App.mainMenu.session = new ServerSession(App.mainMenu, ServerSession.MODE_LOGON, user);
            App.mainMenu.session.connect();          
          }
          else 
          {
            // Without a profile, the row third from the bottom opens LogonForm and the row above
            // it opens ProfileForm.
            if (size() - getSelectedIndex() == 3)
              m = new LogonForm();
            else
              m = new ProfileForm();
            
            AppMain.show(m);
          }
        break;      
      }
    } // end if SELECT or Ok
    else if (c == Resources.exitCommand) 
    {
      AppMain.midlet.quit();
    }    
  }  
  
  // Deletes the i-th stored user record
  void deleteUser (int i)
  {
    RecordEnumeration r = null;
    try
    {
      // The index must lie in [0, number of records); otherwise nothing is deleted. The loop
      // advances the enumeration i+1 times, so i=0 deletes the first record enumerated.
      if (i < AppMain.store.getNumRecords() && i >= 0)
      {
        r = AppMain.store.enumerateRecords(null, null, false);
        int id = -1;
        
        for (int j = 0; j <= i; j++)
          id = r.nextRecordId();

        AppMain.store.deleteRecord(id);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Runs in finally so the enumeration is released even when the delete throws.
      if (r != null)
        r.destroy();
    }
  }

  // RecordListener
  public void recordAdded(RecordStore rs, int recordId) 
  {
    // callSerially runs run, and so reloadUsers, on the display event thread after pending UI
    // events.
    AppMain.display.callSerially(this);
  }
  
  public void recordDeleted(RecordStore rs, int recordId) 
  {
    AppMain.display.callSerially(this);
  }
  
  public void recordChanged(RecordStore rs, int recordId) 
  {
    AppMain.display.callSerially(this);
  }
  
  private void reloadUsers()
  {
    int count = 0;

    users.removeAllElements();

    try
    {
      // The record count taken here decides which menu layout is built below.
      count = AppMain.store.getNumRecords();
      RecordEnumeration re = AppMain.store.enumerateRecords(null, null, false);
        
      while (re.hasNextElement()) 
        users.insertElementAt(new Account(re.nextRecord()), 0);
      re.destroy();
    }
    catch (Exception e)
    {
      // On a read failure the store is reopened and the listener registered again, and count 0
      // gives the menu without a profile. If reopening fails too, the existing rows are left
      // unchanged.
      try
      {        
        AppMain.store = RecordStore.openRecordStore(AppMain.USER_RECORD_NAME, true);        
        AppMain.store.addRecordListener(this);
        count = 0;
      }
      catch (Exception f)
      {
        return;
      }
    }

    while (size() > 0) 
      delete(0);

    if (count > 0)
    {      
      Account user = (Account)users.elementAt(0);

      // The logon row shows the nickname, or the JUSTYAK id when there is none. It stands in for
      // the first two menuItems entries, so the bottom rows keep the same positions that
      // commandAction counts on.
      if (user.nickName != null && user.nickName.length() > 0)
        append("Logon - " + user.nickName, AppMain.images[1]);
      else
        append("Logon - " + user.ids[Account.JUSTYAK], AppMain.images[1]);
              
      for (int i = 2; i < Resources.menuItems.length; i++)
        append(Resources.menuItems[i], AppMain.images[0]);
    }
    else 
    {      
      for (int i = 0; i < Resources.menuItems.length; i++)
        append(Resources.menuItems[i], AppMain.images[0]);
    }
  }

  // Runnable
  public void run()
  {
    reloadUsers();
  }
  
  // Add a new user
  public void addUser(Account newProfile) throws Exception
  {       
    // Refuses whenever the store already holds a record, so this method never adds a second
    // profile. A null toBytes result throws "User info empty".
    if (AppMain.store.getNumRecords() == 0)                      
    {
      byte[] bytes = newProfile.toBytes();

      if (bytes != null)
        AppMain.store.addRecord(bytes, 0, bytes.length);
      else 
        throw new Exception("User info empty");
    }
    else
      throw new Exception("Too many users");
  }

  public void updateUser(Account newProfile) throws Exception
  {
    // The cached entry changes before the write, so it keeps the new values even if setRecord
    // throws. The one stored profile is the first record enumerated.
    Account profile = (Account)users.elementAt(0);
    profile.email = newProfile.email;
    profile.nickName = newProfile.nickName;

    // Assumes users is not empty and the store holds a record; nextRecordId on an empty
    // enumeration throws.
    byte[] bytes = newProfile.toBytes();
    RecordEnumeration re = AppMain.store.enumerateRecords(null, null, false);
    int id = re.nextRecordId();
    re.destroy();
    if (bytes != null)
      AppMain.store.setRecord(id, bytes, 0, bytes.length);
    else
      throw new Exception("User info empty");    
  }
}
