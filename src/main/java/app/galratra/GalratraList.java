/*
 * Shows the contacts as an implicit LCDUI list with online contacts first. It keeps every contact
 * in yakers and the displayed rows in visibleYakers. addGalratra, removeGalratra and setStatus
 * change yakers and then queue run through callSerially, so the rows are rebuilt on the display
 * event thread. getSelected maps the highlighted row to an entry of visibleYakers, which relies on
 * run rebuilding the rows and that vector together in the same order. The commands open forms and
 * alerts, and refresh hands this object to an ActionThread.
 */
package app.galratra;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import app.protocol.AppMain;
import res.Resources;

public class GalratraList extends List 
                          implements CommandListener, Runnable, Action 
{
  /**
   * Every contact, in the order it was added.
   */
  Vector yakers = new Vector();
  /**
   * The contacts behind the rows now on screen, position for position. getSelected reads it by row
   * index.
   */
  Vector visibleYakers = new Vector();

  public GalratraList() 
  {
    super("Yakers", Choice.IMPLICIT);

    // Failures while adding commands are ignored, so the list still appears but may carry fewer
    // commands.
    try 
    {
      buildCommands(); 
    } 
    catch (Exception e) {}
  }
  
  private void buildCommands() throws Exception
  {
    setCommandListener(this);           
    addCommand(Resources.openCommand);    
    addCommand(Resources.messageLogCommand);
    addCommand(Resources.addGalratraCommand);
    addCommand(Resources.infoCommand);
    addCommand(Resources.noteCommand);
    addCommand(Resources.detailCommand);
    addCommand(Resources.refreshCommand);       
    addCommand(Resources.chatCommand);
    addCommand(Resources.emailCommand);
    addCommand(Resources.notifyCommand);
    // My Account 
    addCommand(Resources.profileSettingsCommand);
    addCommand(Resources.generalSettingsCommand);
    addCommand(Resources.myDetailsCommand);
    addCommand(Resources.statusCommand);    
  }
  
  public void addGalratra(String name, String id)
  {
    // addToList only stores the galratra; the list is redrawn here.
    addToList(name, id);
    AppMain.display.callSerially(this);
  }
  
  /**
   * Stores the contact as OFFLINE without touching the screen; the rows change only when run next
   * executes. Duplicate ids are not checked, and findGalratra then returns the earliest one.
   */
  public void addToList(String name, String id)
  {
    Galratra y = new Galratra(name, id, Galratra.OFFLINE);
    y.index = yakers.size();
    yakers.addElement(y);
  }

  public void removeGalratra(String id)
  {
    // The lookup strips any resource from the id. The list is redrawn only if an element was
    // really removed.
    Galratra galratra = findGalratra(id);
    if (galratra != null)
    {
      if (yakers.removeElement(galratra))        
        AppMain.display.callSerially(this);
    }
  }
  
  // Runnable
  public void run() 
  {
    // Deletes rows from the end until the list is empty.
    int count = size();
    
    while (count > 0)
    {
      delete(count - 1);
      count = size();
    }
    
    // Cleared together with the rows, so that row i and visibleYakers element i always refer to
    // the same contact.
    visibleYakers.removeAllElements();

    // Two passes: first the online contacts with images[2], then every other status with
    // images[1], each pass in yakers order. For example, yakers [A offline, B online, C busy]
    // gives rows B, A, C.
    for (int i = 0; i < yakers.size(); i++) 
    {      
      Galratra galratraObj = (Galratra)yakers.elementAt(i);
      
      if (galratraObj.status == Galratra.ONLINE)
      {
        append(galratraObj.name, AppMain.images[2]);
        visibleYakers.addElement(galratraObj);
      }      
    }

    for (int i = 0; i < yakers.size(); i++) 
    {
      Galratra galratraObj = (Galratra)yakers.elementAt(i);
      
      if (galratraObj.status != Galratra.ONLINE)
      {
        append(galratraObj.name, AppMain.images[1]);
        visibleYakers.addElement(galratraObj);
      }
    }
  }

  /**
   * Cuts the address at the first "/", so "bob@host/phone" becomes "bob@host". An address with no
   * slash is returned unchanged.
   */
  private String stripResource(String address)
  {
    int start = address.indexOf("/");
    
    if (start == -1)
      return address;
    else
      return address.substring(0, start);
  }

  public Galratra findGalratra(String galratraId)
  {
    Galratra galratra = null;
    // Only the lookup id is stripped; stored ids are compared as they were added.
    String id = stripResource(galratraId);
    int galratraCount = yakers.size();
    
    for (int i = 0; i < galratraCount; i++) 
    {
      galratra = (Galratra)yakers.elementAt(i);
      // Case-sensitive and exact after stripping, unlike Galratra.equals. The first match wins.
      if (galratra.id.compareTo(id) == 0)
        return galratra;
    }

    return null;
  }
  
  /**
   * Falls back to the address exactly as given, resource included, when no contact matches.
   */
  public String displayName(String address)
  {
    String name = address;
    
    Galratra galratra = findGalratra(address);
    if (galratra != null)
      name = galratra.name;
    
    return name;
  }
  
  public boolean setStatus(String galratraId, int status, String message)
  {
    boolean changed = false;
    // For an unknown id nothing is stored and false is returned.
    Galratra galratra = findGalratra(galratraId);
    if (galratra != null)
    {
      // The message is stored on every call for a known contact. A redraw and a true result happen
      // only when the status value actually differs.
      galratra.statusText = message;
      if (galratra.status != status)
      {
        galratra.status = status;
        changed = true;
        AppMain.display.callSerially(this);
      }      
    }

    return changed;
  }
  
  // CommandListener
  public void commandAction(Command c, Displayable d) 
  {
    // These commands use App.mainMenu.session, so they assume a session has been created.
    if (c == Resources.statusCommand)    
      App.mainMenu.session.showMessage(null, false);
    else if (c == Resources.messageLogCommand) 
      AppMain.show(ServerSession.messageLog);          
    else if (c == Resources.openCommand || c == List.SELECT_COMMAND) 
    {
      // Open and the implicit select both lead to the action form for the highlighted contact.
      // With nothing selected they do nothing.
      Galratra selected = getSelected();     
      if (selected != null)
        AppMain.show(new GalratraActionForm(this, selected));
    } 
    else if (c == Resources.addGalratraCommand)
      AppMain.show(new AddGalratraList());                           
    // Show note about this galratra
    else if (c == Resources.noteCommand)
    {
      Galratra selected = getSelected();      
      if (selected != null)
        AppMain.show(new GalratraNoteForm(selected));
    }
    else if (c == Resources.infoCommand)
    {
      Galratra selected = getSelected();      
      if (selected != null)
        AppMain.showAlert("Information", selected.toString());
    }
    else if (c == Resources.detailCommand)
    {
      Galratra selected = getSelected();      
      if (selected != null)
        AppMain.show(new GalratraDetailForm(selected));
    }
    else if (c == Resources.refreshCommand) 
    {
      new ActionThread(this, 1).start();
    }
    else if (c == Resources.chatCommand)
    {
      AppMain.show(new MessageForm(1, App.mainMenu.session.user));      
    }
    else if (c == Resources.emailCommand)
    {
      AppMain.show(new MessageForm(2, App.mainMenu.session.user));
    }
    else if (c == Resources.notifyCommand)
    {
      AppMain.show(new MessageForm(3, App.mainMenu.session.user));
    }
    else if (c == Resources.profileSettingsCommand)
    {
      AppMain.show(new SettingsList(0));
    }
    else if (c == Resources.generalSettingsCommand)
    {
      AppMain.show(new SettingsList(1));
    }
    else if (c == Resources.myDetailsCommand)
    {
      AppMain.showAlertBefore("My Details", 
        App.mainMenu.session.user.describe(false), ServerSession.yakers);
    }
  }
  
  public Galratra getSelected()
  {
    Galratra selected = null;    
    // getSelectedIndex returns -1 when the list is empty, which yields null.
    int itemNum = getSelectedIndex();
    
    if (itemNum >= 0)
    {
      selected = (Galratra)visibleYakers.elementAt(itemNum);
    }
    
    return selected;
  }
  
  // Action
  public void execute(int i) throws Exception 
  {
    // Any failure in sending or alerting is rethrown as a new Exception whose message carries the
    // original's text. The alert appears only after sendPacket returns.
    try
    {
      AppMain.client.sendPacket(66, 14, null, 0, 0, 0);
      AppMain.showAlertFor("Infomation", "Check points submitted", ServerSession.yakers, true);
	}
	catch (Exception e) {
      throw new Exception ("ContactList.send: Check points - " + e);
    }
  }
}
