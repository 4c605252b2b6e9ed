/*
 * Checks logging on with a typed ID, with a stored profile and with a new profile, against Peers
 * bob, carol and dave on a fresh ChatGateway. The tests share one app and run in name order: a_
 * stores bob's profile, b_ uses it and c_ replaces it.
 */
package app.galratra;

import app.protocol.AppMain;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import res.Resources;

import javax.microedition.lcdui.List;

import static app.galratra.Harness.*;
import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest
{
  static Peer bob, carol;

  @BeforeClass
  public static void startApp() throws Exception
  {
    start();
    skipSplash();
    // bob lists carol, who stays online, and dave, who is offline.
    bob = new Peer("bob");
    carol = new Peer("carol");
    Peer dave = new Peer("dave");
    // dave logs off at once, so he is listed but offline.
    dave.send(99);
  }

  static void assertContacts()
  {
    GalratraList list = ServerSession.yakers;
    until("carol online on top", () -> list.size() == 2 && list.findGalratra(carol.fullId()).status == Galratra.ONLINE);
    assertEquals("Carol", list.getString(0));
    assertEquals("Dave", list.getString(1));
  }

  @Test
  public void a_logonIsRefusedThenAcceptedAndStored() throws Exception
  {
    // ChatGateway numbers accounts from 1001 in order of registration, so carol and dave, made
    // second and third, are 1002 and 1003. The byte 100 selects the gateway's own network.
    bob.send(3, 100, "1002", "Carol");
    bob.expect(103);
    bob.send(3, 100, "1003", "Dave");
    bob.expect(103);

    MainMenu menu = App.mainMenu;
    // Row 1 of the four-row menu is Logon.
    menu.setSelectedIndex(1, true);
    act(menu, List.SELECT_COMMAND);
    LogonForm form = (LogonForm) waitFor(LogonForm.class);
    form.userIdField.setString(bob.id);
    form.passwordField.setString("wrong12");
    act(form, Resources.okCommand);
    dismiss(alert("Wrong ID or password"));
    waitFor(MainMenu.class);
    // A refused logon stores nothing, so the menu keeps its four rows.
    assertEquals(4, menu.size());

    // The same LogonForm is used again: its listener is called directly even though the main menu
    // is current.
    form.passwordField.setString("secret1");
    act(form, Resources.okCommand);
    waitFor(GalratraList.class);
    assertContacts();
    until("the stored profile", () -> "Logon - bob".equals(menu.getString(0)));
  }

  @Test
  public void b_logoutThenStoredProfileLogon() throws Exception
  {
    logout();
    assertNull(AppMain.session);
    storedLogon();
    assertContacts();

    act(ServerSession.yakers, Resources.myDetailsCommand);
    assertTrue(alert("My Details").getString().indexOf("ID: " + bob.id) >= 0);
    logout();
  }

  @Test
  public void c_newProfileRegistersAndLogsOn()
  {
    // Deleting the stored profile brings back the four-row menu that newProfile waits for.
    App.mainMenu.deleteUser(0);
    newProfile("erin");
    assertEquals(0, ServerSession.yakers.size());
    logout();
    until("the stored profile", () -> "Logon - erin".equals(App.mainMenu.getString(0)));
  }
}
