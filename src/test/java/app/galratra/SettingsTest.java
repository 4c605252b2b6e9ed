/*
 * Checks the profile and general settings screens on a profile named fay. openRow opens the
 * profile settings list and selects a row. input fills the fields of the form that row opens, in
 * order, and answers it through the settings list, which serves as that form's command listener.
 * Tests run in name order and rely on the state earlier ones leave: d_ removes fay's profile and
 * registers gus.
 */
package app.galratra;

import app.protocol.AppMain;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import res.Resources;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;

import static app.galratra.Harness.*;
import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest
{
  @BeforeClass
  public static void startApp() throws Exception
  {
    start();
    skipSplash();
    newProfile("fay");
  }

  static SettingsList openRow(int row)
  {
    show(ServerSession.yakers);
    act(ServerSession.yakers, Resources.profileSettingsCommand);
    SettingsList settings = (SettingsList) waitFor(SettingsList.class);
    settings.setSelectedIndex(row, true);
    act(settings, List.SELECT_COMMAND);
    return settings;
  }

  /**
   * Rows used here: 0 password, 1 email, Account.ICQ + 1 the ICQ link, 5 remove profile. With
   * values the form is answered with OK; with none it is a confirmation, answered with Yes.
   */
  static Form input(int row, String... values)
  {
    SettingsList settings = openRow(row);
    // Any Form ends the wait; the settings list is a List, so it does not match.
    until("the input form", () -> AppMain.display.getCurrent() instanceof Form);
    Form form = (Form) AppMain.display.getCurrent();
    for (int i = 0; i < values.length; i++)
      ((TextField) form.get(i)).setString(values[i]);
    settings.commandAction(values.length > 0 ? Resources.okCommand : Resources.yesCommand, form);
    return form;
  }

  static Account stored() throws Exception
  {
    // No filter and no order. With a single stored profile, the first record is that profile.
    RecordEnumeration re = AppMain.store.enumerateRecords(null, null, false);
    return new Account(re.nextRecord());
  }

  @Test
  public void a_emailChangeIsCommittedAndStored() throws Exception
  {
    input(1, "fay@new.example");
    dismiss(alert("User info changed"));
    assertEquals("fay@new.example", stored().email);
    // Rows built before the reply would show the old email: the list opens anew.
    assertSame(ServerSession.yakers, AppMain.display.getCurrent());
    act(ServerSession.yakers, Resources.profileSettingsCommand);
    // Row 1 is the email row.
    assertEquals("Email: fay@new.example", ((SettingsList) waitFor(SettingsList.class)).getString(1));
    act(ServerSession.yakers, Resources.myDetailsCommand);
    assertTrue(alert("My Details").getString().indexOf("Email: fay@new.example") >= 0);
  }

  @Test
  public void b_shortPasswordIsRefused() throws Exception
  {
    input(0, "abc");
    dismiss(alert("at least 6 characters"));
    // After the refusal, the old password stays in the account and no change is left pending.
    assertEquals("secret1", App.mainMenu.session.user.passwords[0]);
    assertNull(App.mainMenu.session.pendingPassword);
  }

  @Test
  public void c_linkThenUnlink() throws Exception
  {
    Account user = App.mainMenu.session.user;
    // The link row takes an id and a password. ChatGateway stores the link and sends the network's
    // registered status, which the client turns into loggedIn.
    input(Account.ICQ + 1, "55555", "icqpass");
    dismiss(alert("Add link ok"));
    until("logged on ICQ", () -> user.loggedIn[Account.ICQ]);

    show(ServerSession.yakers);
    act(ServerSession.yakers, Resources.addGalratraCommand);
    AddGalratraList networks = (AddGalratraList) waitFor(AddGalratraList.class);
    networks.setSelectedIndex(Account.ICQ, true);
    act(networks, List.SELECT_COMMAND);
    // While ICQ is linked, choosing it in the add list leads on to the contact form.
    waitFor(AddContactForm.class);

    // With no values, the row's form is the unlink confirmation, answered Yes.
    input(Account.ICQ + 1);
    dismiss(alert("Remove link ok"));
    until("logged off ICQ", () -> !user.loggedIn[Account.ICQ]);
    assertNull(user.ids[Account.ICQ]);
  }

  @Test
  public void d_removeProfileThenNewProfileStoresChanges() throws Exception
  {
    SettingsList settings = openRow(5);
    act(waitFor(RemoveProfileForm.class), Resources.noCommand);
    // No returns to the very same settings list instance.
    until("the settings", () -> AppMain.display.getCurrent() == settings);

    openRow(5);
    act(waitFor(RemoveProfileForm.class), Resources.yesCommand);
    waitFor(MainMenu.class);
    until("no stored profile", () -> App.mainMenu.size() == 4);
    assertNull(AppMain.session);

    newProfile("gus");
    input(1, "gus@new.example");
    dismiss(alert("User info changed"));
    // stored() reads the first record, so this passes only once the removed profile's record is
    // gone and gus's change is saved.
    assertEquals("gus@new.example", stored().email);
  }

  @Test
  public void e_generalSettingsTurnSoundAlertsOnAndOff()
  {
    show(ServerSession.yakers);
    act(ServerSession.yakers, Resources.generalSettingsCommand);
    SettingsList general = (SettingsList) waitFor(SettingsList.class);
    general.setSelectedIndex(0, true);
    act(general, List.SELECT_COMMAND);
    // The test expects the first select to give state 1 and the second to give 0, with the row's
    // label following each time.
    assertEquals(1, AppMain.alertState);
    assertEquals("Sound alerts: on", general.getString(0));
    act(general, List.SELECT_COMMAND);
    assertEquals(0, AppMain.alertState);
    assertEquals("Sound alerts: off", general.getString(0));
  }
}
