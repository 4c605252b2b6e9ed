/*
 * Checks the first screens after a fresh start. After the splash, the main menu shows four rows
 * and About shows an alert with the version. Help opens a topics list; its Messages topic opens a
 * page, and Back leads to the topics and then to the menu.
 */
package app.galratra;

import app.protocol.AppMain;
import org.junit.BeforeClass;
import org.junit.Test;
import res.Resources;

import javax.microedition.lcdui.List;

import static app.galratra.Harness.*;
import static org.junit.Assert.*;

public class StartTest
{
  @BeforeClass
  public static void startApp() throws Exception
  {
    start();
  }

  @Test
  public void startsAtTheMainMenuAndOpensHelpAndAbout()
  {
    skipSplash();
    MainMenu menu = App.mainMenu;
    assertEquals(4, menu.size());
    String[] rows = {"New profile", "Logon", "Help", "About"};
    for (int i = 0; i < rows.length; i++)
      assertEquals(rows[i], menu.getString(i));

    menu.setSelectedIndex(3, true);
    act(menu, List.SELECT_COMMAND);
    assertTrue(alert("About").getString().indexOf("V1.8") >= 0);

    show(menu);
    menu.setSelectedIndex(2, true);
    act(menu, List.SELECT_COMMAND);
    HelpList topics = (HelpList) waitFor(HelpList.class);
    assertEquals("Messages", topics.getString(2));
    topics.setSelectedIndex(2, true);
    act(topics, List.SELECT_COMMAND);
    // The page is another HelpList, so waitFor(HelpList) would match the topics list; this wait is
    // for any other screen.
    until("the Messages page", () -> AppMain.display.getCurrent() != topics);
    HelpList page = (HelpList) AppMain.display.getCurrent();
    assertTrue(page.getString(0).indexOf("Send") >= 0);

    act(page, Resources.backCommand);
    until("the topics", () -> AppMain.display.getCurrent() == topics);
    act(topics, Resources.backCommand);
    until("the main menu", () -> AppMain.display.getCurrent() == menu);
  }
}
