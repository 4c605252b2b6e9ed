/*
 * Shows one node of a help tree held in Resources.helpItems, addressed by level and index.
 * Choosing a row pushes a new HelpList for that row at the next level. The last level is shown as
 * plain text with no icons or OK command. Back returns to the parent screen given at construction,
 * so the chain of instances acts as the navigation stack.
 */
package app.galratra;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import app.protocol.AppMain;
import res.Resources;

public class HelpList extends List 
                                                      implements CommandListener 
{
  private Displayable parent;
  private int level, index;
  private boolean hasItems;

  public HelpList(Displayable parent, int level, int index) 
  {
    super("Help", Choice.IMPLICIT);
    this.parent = parent;
    this.level = level;
    this.index = index;
    hasItems = false;
    try
    {
      populateItems();
    }
    catch (Exception e) { }
  }
  
  private void populateItems() throws Exception
  {
    // helpItems[level][index] holds this screen's rows. The chosen row number becomes the next
    // index, so choosing row 2 at level 0 opens helpItems[1][2].
    for (int i = 0; i < Resources.helpItems[level][index].length; i++)
    {
      if (level == Resources.helpItems.length - 1)            
        append(Resources.helpItems[level][index][i], null);
      else
      {
        append(Resources.helpItems[level][index][i], AppMain.images[0]);
        hasItems = true;
      }
    }
    
    // hasItems is true only on a non-final level with at least one row, which is also the only
    // case where selecting a row drills down.
    if (hasItems)
      addCommand(Resources.okCommand);
    
    addCommand(Resources.backCommand);
    setCommandListener(this);
  }

  // CommandListener methods
  public void commandAction(Command c, Displayable d) 
  {
    if (c == Resources.backCommand) 
    {
      AppMain.show(parent);
    }
    else if (c == List.SELECT_COMMAND || c == Resources.okCommand)
    {
      int selectedItem = getSelectedIndex();
          
      if (hasItems && selectedItem >= 0)
        AppMain.show(new HelpList(this, level + 1, selectedItem));
    }
  }
}
