/*
 * Checks messaging against two Peer accounts, ann and ben, which the app's profile cat adds as
 * contacts once for the whole class. The tests run in name order and depend on each other. a_
 * leaves one batch in the message log; c_ logs out and back on, after which the log holds only the
 * offline message. d_ replies to and forwards that entry, and e_ expects its new entry at the top.
 * Messages are checked at the receiving Peer as opcode-110 payloads, and messages to email and SMS
 * by what ChatGateway prints.
 */
package app.galratra;

import app.protocol.AppMain;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static app.galratra.Harness.*;
import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest
{
  static Peer ann, ben;

  @BeforeClass
  public static void startApp() throws Exception
  {
    start();
    skipSplash();
    ann = new Peer("ann");
    ben = new Peer("ben");
    newProfile("cat");
    add(ann.id, "Ann");
    dismiss(alert("Ann has been added"));
    add(ben.id, "Ben");
    dismiss(alert("Ben has been added"));
  }

  static String catId()
  {
    // Builds cat's full id the way ChatGateway forms senders' ids: the account id plus the gateway
    // domain.
    return App.mainMenu.session.user.ids[Account.JUSTYAK] + "@im.chatlink.example";
  }

  static ComposeForm composeToAnn()
  {
    GalratraList list = ServerSession.yakers;
    show(list);
    // The row index is taken from visibleYakers, the order in which rows are shown, so Ann's entry
    // is found wherever it sits.
    list.setSelectedIndex(list.visibleYakers.indexOf(list.findGalratra(ann.fullId())), true);
    act(list, Resources.openCommand);
    // Open leads to the contact's action form, whose send command opens a compose form addressed
    // to that contact.
    act(waitFor(GalratraActionForm.class), Resources.sendCommand);
    return (ComposeForm) waitFor(ComposeForm.class);
  }

  /**
   * Opens Chat, Email or Notify from the list, fills it in and sends it.
   */
  static MessageForm write(javax.microedition.lcdui.Command command, String to, String text)
  {
    show(ServerSession.yakers);
    act(ServerSession.yakers, command);
    MessageForm form = (MessageForm) waitFor(MessageForm.class);
    form.toField.setString(to);
    form.messageField.setString(text);
    act(form, Resources.sendCommand);
    // Returns the form so a caller can correct a field and send again after a refusal.
    return form;
  }

  @Test
  public void a_composeReachesBothRecipientsAndIsLogged() throws Exception
  {
    ComposeForm form = composeToAnn();
    // The choice lists the other contacts. With Ann as the addressee, Ben is row 0, and selecting
    // him adds a second recipient.
    assertEquals("Ben", form.recipientChoice.getString(0));
    form.recipientChoice.setSelectedIndex(0, true);
    form.messageField.setString("hello both");
    act(form, Resources.okCommand);

    for (Peer peer : new Peer[] {ann, ben})
      assertArrayEquals(new String[] {catId(), "", "hello both"}, Peer.strings(peer.expect(110), 0));
    until("the logged batch", () -> ServerSession.messageLog.size() == 1);
    // Both recipients share one log entry.
    assertEquals("To Ann, Ben: hello both", ServerSession.messageLog.getString(0));
  }

  @Test
  public void b_emptyAndLongMessagesAreRefused()
  {
    ComposeForm form = composeToAnn();
    act(form, Resources.okCommand);
    alert("Please enter message.");
    StringBuffer text = new StringBuffer();
    // 130 characters of U+00E9 make 260 bytes in UTF-8.
    for (int i = 0; i < 130; i++)
      text.append('\u00e9');
    form.messageField.setString(text.toString());
    act(form, Resources.okCommand);
    // Neither alert is dismissed; the next test acts on the contact list directly.
    alert("Please reduce message length.");
  }

  @Test
  public void c_offlineMessageArrivesAtNextLogon() throws Exception
  {
    logout();
    // Cat is logged out, so the gateway keeps the message for cat's next logon and answers Ann
    // with 106.
    ann.send(6, catId(), "while you were out");
    ann.expect(106);
    // With Ann and Ben off, no one-second status alert stands in front of the message's alert.
    ann.send(99);
    ben.send(99);
    storedLogon();
    alert("while you were out");
    // Waiting for exactly one entry relies on the log no longer holding the batch from the earlier
    // session.
    until("the logged message", () -> ServerSession.messageLog.size() == 1);
    assertEquals("From Ann: while you were out", ServerSession.messageLog.getString(0));
  }

  @Test
  public void d_replyAndForwardStartFromTheEntry()
  {
    MessageLog log = ServerSession.messageLog;
    show(log);
    log.setSelectedIndex(0, true);
    act(log, Resources.replyCommand);
    ComposeForm reply = (ComposeForm) waitFor(ComposeForm.class);
    // The title has two spaces between To and the name.
    assertEquals("Send To  Ann", reply.getTitle());

    show(log);
    act(log, Resources.forwardCommand);
    // waitFor(ComposeForm) would match the reply form that is still current, so this wait needs a
    // different instance.
    until("the forward form", () -> AppMain.display.getCurrent() instanceof ComposeForm
        && AppMain.display.getCurrent() != reply);
    ComposeForm forward = (ComposeForm) AppMain.display.getCurrent();
    assertEquals("while you were out", forward.messageField.getString());
  }

  @Test
  public void e_chatReachesAnIdOutsideTheList() throws Exception
  {
    Peer dan = new Peer("dan");
    // dan is not in cat's list, and his bare id is typed without the domain.
    write(Resources.chatCommand, dan.id, "hi dan");
    assertEquals("hi dan", Peer.strings(dan.expect(110), 0)[2]);
    // The newest entry is expected at index 0.
    until("the logged batch", () -> ServerSession.messageLog.getString(0).equals("To " + dan.id + ": hi dan"));
  }

  @Test
  public void f_emailAndNotifyReachTheirGateways() throws Exception
  {
    // The stand-in prints what it passes on to email and SMS.
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(printed, true));
    try
    {
      MessageForm email = write(Resources.emailCommand, "", "by email");
      // Sending email with an empty address brings an alert and leaves the form open for a second
      // try.
      dismiss(alert("Please enter Email:"));
      email.toField.setString("dan@mail.example");
      act(email, Resources.sendCommand);
      // The client sends the address with @ turned into % and the email service domain appended,
      // and ChatGateway prints it as received.
      until("the email", () -> printed.toString().indexOf(" to dan%mail.example@email.im.chatlink.example: by email") >= 0);

      write(Resources.notifyCommand, "5551234", "by sms");
      until("the sms", () -> printed.toString().indexOf(" to 5551234@sms.im.chatlink.example: by sms") >= 0);
    }
    finally
    {
      // Restored in finally, so that a timeout does not leave later output captured.
      System.setOut(out);
    }
  }
}
