/*
 * Drives the contact screens end to end. The user amy registers once, Peer objects send and expect
 * packets, and the Harness helpers act on screens and wait for alerts. The methods run in name
 * order and share the static list and session. Pat is added in a and renamed in c, and both Pattys
 * are removed in d, which leaves quinn as the first entry for e and f.
 */
package app.galratra;

import app.protocol.AppMain;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import res.Resources;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import static app.galratra.Harness.*;
import static org.junit.Assert.*;

/**
 * The letter prefixes a to g fix the order that the shared state depends on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest
{
  static Peer pat;
  static GalratraList list;

  @BeforeClass
  public static void startApp() throws Exception
  {
    start();
    skipSplash();
    pat = new Peer("pat");
    newProfile("amy");
    list = ServerSession.yakers;
  }

  static String amyId()
  {
    // This is the same full id form that MessageForm builds for a ChatLink recipient.
    return App.mainMenu.session.user.ids[Account.JUSTYAK] + "@im.chatlink.example";
  }

  static void open(String name, javax.microedition.lcdui.Command command)
  {
    show(list);
    // The loop does not stop at the first match, so when names repeat, the last matching row ends
    // up selected.
    for (int i = 0; i < list.size(); i++)
      if (list.getString(i).equals(name))
        list.setSelectedIndex(i, true);
    act(list, command);
  }

  @Test
  public void a_addAcceptedAndUnknown() throws Exception
  {
    add(pat.id, "Pat");
    dismiss(alert("Pat has been added"));
    until("pat online", () -> list.findGalratra(pat.fullId()) != null
        && list.findGalratra(pat.fullId()).status == Galratra.ONLINE);
    // Peer.strings of the packet pat expects must give amy's full id and then her nick.
    String[] request = Peer.strings(pat.expect(111), 1);
    assertEquals(amyId(), request[0]);
    assertEquals("amy", request[1]);

    show(list);
    add("9999", "Nobody");
    dismiss(alert("Add Galratra Failed"));
    assertNull(list.findGalratra("9999@im.chatlink.example"));

    show(list);
    add(pat.id, "Pat again");
    alert("User id already exists");
    // An ICQ add with an id but no nick must raise the nick name error.
    AddContactForm form = new AddContactForm(Account.ICQ);
    form.idField.setString("12345");
    act(form, Resources.sendCommand);
    alert("Please enter your nick name");
  }

  @Test
  public void b_subscriptionAcceptedThenPresenceChanges() throws Exception
  {
    Peer uma = new Peer("uma");
    uma.send(3, 100, App.mainMenu.session.user.ids[Account.JUSTYAK], "Amy");
    uma.expect(103);
    Displayable request = waitFor(SubscriptionDialog.class);
    act(request, Resources.rejectCommand);
    // Waits for the dialog to leave the screen, so the next waitFor finds quinn's dialog rather
    // than uma's.
    until("the screen before the request", () -> AppMain.display.getCurrent() != request);
    Peer quinn = new Peer("quinn");
    quinn.send(3, 100, App.mainMenu.session.user.ids[Account.JUSTYAK], "Amy");
    quinn.expect(103);
    SubscriptionDialog dialog = (SubscriptionDialog) waitFor(SubscriptionDialog.class);
    act(dialog, Resources.acceptCommand);
    // The gateway tells amy that quinn is online once it lists quinn for amy.
    until("quinn listed online", () -> list.findGalratra(quinn.fullId()) != null
        && list.findGalratra(quinn.fullId()).status == Galratra.ONLINE);
    // The rejected request, sent before quinn's accept, adds no contact.
    assertNull(list.findGalratra(uma.fullId()));
    show(list);

    quinn.send(99);
    dismiss(alert("quinn is offline"));
    assertEquals(Galratra.OFFLINE, list.findGalratra(quinn.fullId()).status);
    show(list);
    // The key is cleared before the 88 send and then set to the first string of the 188 reply,
    // before logon.
    quinn.key = "";
    quinn.send(88, "peer", 1, 2, 3, 4, "1.8", "en", "");
    quinn.key = Peer.strings(quinn.expect(188), 0)[0];
    quinn.logon();
    dismiss(alert("quinn is available"));
    assertEquals(Galratra.ONLINE, list.findGalratra(quinn.fullId()).status);
  }

  @Test
  public void c_editRenamesTheRow() throws Exception
  {
    open("Pat", Resources.openCommand);
    GalratraActionForm actions = (GalratraActionForm) waitFor(GalratraActionForm.class);
    act(actions, Resources.editCommand);
    EditGalratraForm edit = (EditGalratraForm) waitFor(EditGalratraForm.class);
    ((TextField) edit.get(1)).setString("Patty");
    act(edit, Resources.submitCommand);
    dismiss(alert("Pat has been changed to Patty"));
    Galratra patty = list.findGalratra(pat.fullId());
    assertEquals("Patty", patty.name);
    // The row text is checked at the position that visibleYakers gives for the renamed entry.
    until("the renamed row", () -> "Patty".equals(list.getString(list.visibleYakers.indexOf(patty))));
  }

  @Test
  public void d_removeDropsTheRow() throws Exception
  {
    // A second Patty with another id is removed; the first stays.
    Peer rex = new Peer("rex");
    add(rex.id, "Patty");
    dismiss(alert("Patty has been added"));
    Galratra second = list.findGalratra(rex.fullId());
    show(list);
    // The matching sizes make the visibleYakers index a real row. Selection goes by index because
    // two rows now read Patty.
    until("the second Patty's row", () -> list.size() == list.visibleYakers.size() && list.visibleYakers.indexOf(second) >= 0);
    list.setSelectedIndex(list.visibleYakers.indexOf(second), true);
    act(list, Resources.openCommand);
    act(waitFor(GalratraActionForm.class), Resources.removeCommand);
    act(waitFor(RemoveGalratraForm.class), Resources.removeCommand);
    dismiss(alert("removed"));
    assertNull(list.findGalratra(rex.fullId()));
    assertNotNull(list.findGalratra(pat.fullId()));

    open("Patty", Resources.openCommand);
    act(waitFor(GalratraActionForm.class), Resources.removeCommand);
    act(waitFor(RemoveGalratraForm.class), Resources.removeCommand);
    dismiss(alert("removed"));
    assertNull(list.findGalratra(pat.fullId()));
    for (int i = 0; i < list.size(); i++)
      assertNotEquals("Patty", list.getString(i));
  }

  @Test
  public void e_refreshUpdatesStatuses()
  {
    // After d, quinn is the first entry in yakers.
    Galratra quinn = (Galratra) list.yakers.elementAt(0);
    // Marks quinn offline locally, so only the Refresh reply can bring the status back.
    list.setStatus(quinn.id, Galratra.OFFLINE, "");
    show(list);
    act(list, Resources.refreshCommand);
    until("quinn online again", () -> quinn.status == Galratra.ONLINE);
  }

  static String text(Form form)
  {
    StringBuffer text = new StringBuffer(form.getTitle());
    // Each item is cast to StringItem, which holds for forms that appended only strings.
    for (int i = 0; i < form.size(); i++)
      text.append(' ').append(((StringItem) form.get(i)).getText());
    return text.toString();
  }

  @Test
  public void f_infoNoteAndDetailShowTheContact() throws Exception
  {
    Galratra quinn = (Galratra) list.yakers.elementAt(0);
    String userPart = Account.userPart(quinn.id);
    open(quinn.name, Resources.infoCommand);
    Alert info = alert("Information");
    assertEquals("Galratra: quinn\nChatLink user:\n" + userPart + "\nOnline", info.getString());
    dismiss(info);

    open(quinn.name, Resources.noteCommand);
    assertEquals("Note - quinn Online", text((Form) waitFor(GalratraNoteForm.class)));

    open(quinn.name, Resources.detailCommand);
    // Traced from GalratraDetailForm: the title, then the Name, ID, describe() and Status items,
    // joined by the spaces that text adds.
    assertEquals("Detail - quinn Name: quinn\n ID: " + quinn.id + "\n ChatLink user:\n" + userPart
        + "\n Status: Online", text((Form) waitFor(GalratraDetailForm.class)));
  }

  @Test
  public void g_alertShownOverAnAlertGoesOnToTheList() throws Exception
  {
    // As an add does: "Request sent" for a second, and the reply's alert while it is current.
    show(list);
    // A timed alert is replaced, while still current, by a second alert. Dismissing the second
    // must land on the list, and the list must still be current after 1.5 seconds.
    AppMain.showAlertFor("Information", "Request sent", list, true);
    alert("Request sent");
    AppMain.showAlert("Add Galratra Ok", "Zed has been added");
    dismiss(alert("Zed has been added"));
    assertSame(list, AppMain.display.getCurrent());
    sleep(1500);
    assertSame(list, AppMain.display.getCurrent());
  }
}
