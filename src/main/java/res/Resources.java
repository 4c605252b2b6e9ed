/*
 * Holds the Command objects, protocol and domain names, main menu labels and help pages that the
 * screens share. Screens add these commands and test them with == in commandAction, so each test
 * must name the same instance the screen added. networkNames has choices only at index 3, the
 * position of MSN in protocolNames. helpItems[0][0] names the topics and helpItems[1][i] holds the
 * page for topic i, so a new topic needs both entries at the same index.
 */
package res;

import javax.microedition.lcdui.Command;

/**
 * The commands, labels and help texts shared by the screens.
 */
public class Resources
{
  /**
   * In MIDP a lower priority number is more important, so Exit, at 9, sorts after the other
   * generic commands.
   */
  public static final Command exitCommand = new Command("Exit", Command.EXIT, 9);
  public static final Command okCommand = new Command("OK", Command.OK, 1);
  public static final Command backCommand = new Command("Back", Command.BACK, 2);
  /**
   * It has the same BACK type and priority as backCommand but is a separate object, so a screen
   * that adds it must test for it and not for backCommand.
   */
  public static final Command returnCommand = new Command("Return", Command.BACK, 2);
  public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
  public static final Command selectCommand = new Command("Select", Command.OK, 1);
  /**
   * Select, Send, Submit, Yes and Accept all have OK type and priority 1; the screens tell them
   * apart only by instance.
   */
  public static final Command sendCommand = new Command("Send", Command.OK, 1);
  public static final Command submitCommand = new Command("Submit", Command.OK, 1);
  public static final Command yesCommand = new Command("Yes", Command.OK, 1);
  public static final Command noCommand = new Command("No", Command.CANCEL, 2);
  public static final Command acceptCommand = new Command("Accept", Command.OK, 1);
  public static final Command rejectCommand = new Command("Reject", Command.CANCEL, 2);
  /**
   * The SCREEN priorities 2 and 3 place Edit and Reply ahead of Remove and Forward.
   */
  public static final Command removeCommand = new Command("Remove", Command.SCREEN, 3);
  public static final Command editCommand = new Command("Edit", Command.SCREEN, 2);
  public static final Command replyCommand = new Command("Reply", Command.SCREEN, 2);
  public static final Command forwardCommand = new Command("Forward", Command.SCREEN, 3);

  // Contact list
  public static final Command openCommand = new Command("Open", Command.ITEM, 1);
  /**
   * The contact list's menu commands take priorities that rise from 2 to 14, which fixes their
   * order in that menu.
   */
  public static final Command messageLogCommand = new Command("Message Log", Command.SCREEN, 2);
  public static final Command addGalratraCommand = new Command("Add", Command.SCREEN, 3);
  public static final Command infoCommand = new Command("Info", Command.SCREEN, 4);
  public static final Command noteCommand = new Command("Note", Command.SCREEN, 5);
  public static final Command detailCommand = new Command("Detail", Command.SCREEN, 6);
  public static final Command refreshCommand = new Command("Refresh", Command.SCREEN, 7);
  public static final Command chatCommand = new Command("Chat", Command.SCREEN, 8);
  public static final Command emailCommand = new Command("Email", Command.SCREEN, 9);
  public static final Command notifyCommand = new Command("Notify", Command.SCREEN, 10);
  public static final Command profileSettingsCommand = new Command("Profile Settings", Command.SCREEN, 11);
  public static final Command generalSettingsCommand = new Command("General Settings", Command.SCREEN, 12);
  public static final Command myDetailsCommand = new Command("My Details", Command.SCREEN, 13);
  /**
   * It is labelled Logout, but screens must match it through the field name statusCommand.
   */
  public static final Command statusCommand = new Command("Logout", Command.SCREEN, 14);

  /**
   * Indexed by the Account protocol constants.
   */
  public static final String[] protocolNames = {"ChatLink", "ICQ", "Yahoo", "MSN"};

  /**
   * Domain choices per protocol; the last entry adds no domain.
   */
  public static final String[][] networkNames =
  {
    null, null, null,
    {"@hotmail.com", "@msn.com", "@passport.com", "No domain"}
  };

  /**
   * Main menu rows, top to bottom. MainMenu counts them from the bottom.
   */
  public static final String[] menuItems = {"New profile", "Logon", "Help", "About"};

  /**
   * Level 0 lists the topics; level 1 holds one page of lines per topic.
   */
  public static final String[][][] helpItems =
  {
    {
      {"Logon", "Galratras", "Messages", "Settings"}
    },
    {
      {
        "New profile registers a nick name, password and email and logs you on.",
        "Logon takes your ChatLink ID and password.",
        "Once a profile is stored, Logon - <nick> logs on with it.",
        "Logout on the Galratra list ends the session."
      },
      {
        "Online Galratras are listed first.",
        "Add asks a Galratra on ChatLink, or on a linked network, to join your list.",
        "Open a Galratra to send a message, edit its nick or remove it.",
        "Info, Note and Detail describe the selected Galratra; Refresh updates their status."
      },
      {
        "Send writes to the Galratra you opened; tick others under Also To.",
        "Message Log keeps what you sent and received; Reply and Forward start from an entry.",
        "Chat, Email and Notify write to a ChatLink ID, an email address or a phone."
      },
      {
        "Profile Settings change your password and email, link ICQ, Yahoo or MSN, or remove the profile.",
        "General Settings turn sound alerts on or off."
      }
    }
  };
}
