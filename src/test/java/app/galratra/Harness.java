/*
 * Drives the app for the tests. start brings up a ChatGateway on a free local port, points the
 * emulator's HTTP proxy at it and launches the MIDlet in headless MicroEmulator. The other methods
 * act as the user by calling screens' command listeners directly, then polling AppMain.display
 * until the expected screen shows. Every wait polls every 50 ms for up to 20 seconds and ends in a
 * JUnit failure that names what was shown instead. The static port is shared with Peer, which
 * posts to the same gateway without the proxy. start must run before the other methods, since they
 * read AppMain.display.
 */
package app.galratra;

import app.protocol.AppMain;
import gateway.ChatGateway;
import org.microemu.app.Headless;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import res.Resources;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import static org.junit.Assert.fail;

/**
 * Starts the gateway stand-in and the MIDlet in headless MicroEmulator, and acts as the user.
 */
class Harness
{
  static ChatGateway gateway;
  static int port;

  static void start() throws Exception
  {
    // Binding port 0 lets the OS pick a free port. The socket is closed at once so the gateway can
    // bind that number itself.
    ServerSocket free = new ServerSocket(0);
    port = free.getLocalPort();
    free.close();
    gateway = new ChatGateway();
    gateway.start(port);
    // The client's gateway.example:8080 reaches the stand-in through the proxy setting.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", Integer.toString(port));
    // The memory record store gives each launch no stored profile. The system class loader lets
    // the tests read the same static fields the MIDlet uses, such as App.mainMenu.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.galratra.App"});
  }

  static void skipSplash()
  {
    SpinnerCanvas splash = (SpinnerCanvas) waitFor(SpinnerCanvas.class);
    // Game actions are turned into this device's key codes, so the canvas gets them as it would
    // from the keypad. MainMenu appearing afterwards shows the sequence was taken.
    int[] keys = {Canvas.UP, Canvas.UP, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE};
    for (int i = 0; i < keys.length; i++)
      splash.keyPressed(splash.getKeyCode(keys[i]));
    waitFor(MainMenu.class);
  }

  /**
   * Registers a new profile from the main menu and waits for the contact list.
   */
  static void newProfile(String nick)
  {
    MainMenu menu = (MainMenu) waitFor(MainMenu.class);
    // Four rows means no stored profile yet, so row 0 is New profile. With a stored profile the
    // menu has three rows.
    until("no stored profile", () -> menu.size() == 4);
    menu.setSelectedIndex(0, true);
    act(menu, List.SELECT_COMMAND);
    ProfileForm form = (ProfileForm) waitFor(ProfileForm.class);
    form.nickNameField.setString(nick);
    // Seven characters, above the six that ChatGateway requires when it registers an account.
    form.passwordField.setString("secret1");
    form.emailField.setString(nick + "@mail.example");
    act(form, Resources.okCommand);
    waitFor(GalratraList.class);
  }

  /**
   * Does not wait for the gateway's answer. Callers wait for the alert that reports the contact
   * added.
   */
  static void add(String id, String nick)
  {
    // Acts on the session's contact list whatever screen is current.
    act(ServerSession.yakers, Resources.addGalratraCommand);
    AddGalratraList networks = (AddGalratraList) waitFor(AddGalratraList.class);
    networks.setSelectedIndex(Account.JUSTYAK, true);
    act(networks, List.SELECT_COMMAND);
    AddContactForm form = (AddContactForm) waitFor(AddContactForm.class);
    form.idField.setString(id);
    form.nickNameField.setString(nick);
    act(form, Resources.sendCommand);
  }

  static void logout()
  {
    act(ServerSession.yakers, Resources.statusCommand);
    waitFor(MainMenu.class);
  }

  static void storedLogon()
  {
    MainMenu menu = (MainMenu) waitFor(MainMenu.class);
    // Row 0 of the three-row menu is the stored profile's logon, which uses the saved ID and
    // password.
    until("a stored profile", () -> menu.size() == 3);
    menu.setSelectedIndex(0, true);
    act(menu, List.SELECT_COMMAND);
    waitFor(GalratraList.class);
  }

  static Displayable waitFor(Class type)
  {
    long until = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < until)
    {
      Displayable d = AppMain.display.getCurrent();
      // isInstance also matches subclasses. The return after fail is never reached, because fail
      // throws.
      if (type.isInstance(d))
        return d;
      sleep(50);
    }
    fail("no " + type.getName() + " shown, but " + AppMain.display.getCurrent());
    return null;
  }

  /**
   * Waits for an alert whose title or text contains the given words, then dismisses it.
   */
  static Alert alert(String words)
  {
    long until = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < until)
    {
      Displayable d = AppMain.display.getCurrent();
      // Title and text are joined with a space, so the words may come from either one. The alert
      // is returned still showing; callers pass it to dismiss when they need the screen behind it.
      if (d instanceof Alert && ((((Alert) d).getTitle() + " " + ((Alert) d).getString()).indexOf(words) >= 0))
        return (Alert) d;
      sleep(50);
    }
    fail("no alert with '" + words + "', but " + describe(AppMain.display.getCurrent()));
    return null;
  }

  /**
   * Dismisses an alert as its Done key would, and waits for the screen set to follow it.
   */
  static void dismiss(Alert alert) throws Exception
  {
    // The emulator's Alert keeps its handler in a private static field named defaultListener.
    // getDeclaredField throws if no such field exists.
    Field listener = Alert.class.getDeclaredField("defaultListener");
    listener.setAccessible(true);
    ((CommandListener) listener.get(null)).commandAction(Alert.DISMISS_COMMAND, alert);
    until("the screen after the alert", () -> AppMain.display.getCurrent() != alert);
  }

  static String describe(Displayable d)
  {
    // String.valueOf turns an empty display into "null" instead of throwing.
    return d instanceof Alert ? "alert " + d.getTitle() + ": " + ((Alert) d).getString() : String.valueOf(d);
  }

  static void act(Displayable screen, Command c)
  {
    ((CommandListener) screen).commandAction(c, screen);
  }

  static void show(Displayable d)
  {
    AppMain.show(d);
    // Waits for any screen of d's class, so another instance of the same class also ends the wait.
    waitFor(d.getClass());
  }

  static void until(String what, Check check)
  {
    long until = System.currentTimeMillis() + 20000;
    // The check runs before each deadline test, so a result that turns true late still passes. A
    // check that throws counts as false.
    while (!ok(check))
    {
      if (System.currentTimeMillis() > until)
        fail("timed out waiting for " + what);
      sleep(50);
    }
  }

  interface Check
  {
    boolean ok();
  }

  /**
   * A screen rebuilt on the event thread meanwhile, such as a list between its delete and its
   * append, is not ready yet.
   */
  static boolean ok(Check check)
  {
    try
    {
      // Only RuntimeException is caught, so an AssertionError raised inside the check still fails
      // the test.
      return check.ok();
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }

  static void sleep(long ms)
  {
    try
    {
      // An interrupt ends this sleep early and is swallowed, so the calling poll simply runs
      // again.
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
    }
  }
}
