package app.protocol;

import app.core.BaseMidlet;
import app.core.EventManager;
import app.core.SessionThread;
import app.transport.PacketProtocol;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as a central repository for various global resources.
 */
public class AppMain
{

    public static final String LANGUAGE = "en";
    public static final String ENCODING = "UTF-8";
    public static final int DEFAULT_MODE = 0;
    public static final boolean SHOW_DEBUG = false;
    public static final boolean USE_RECORD_STORE = true;
    public static final boolean ALLOW_RECONNECT = false;
    public static final boolean SHOW_ANIMATIONS = true;
    public static final boolean ENABLE_NETWORK = true;
    public static final int SCREEN_MODE = 1;
    public static final boolean AUTO_LOGIN = true;
    public static final int CONNECT_TIMEOUT = 10000;
    public static final String USER_RECORD_NAME = "IMUSERS";
    public static final String[] MENU_ICON_PATHS = {"/res/img/menu.png", "/res/img/offline.png", "/res/img/online.png", "/res/img/justyaklogo.png"};
    public static TraceLogger traceLogger = null;
    public static Image[] images;
    public static SessionThread session;
    public static PacketProtocol client;
    public static String host = "gateway.example";
    public static int screenWidth;
    public static int screenHeight;
    public static boolean isColor;
    public static int numColors;
    public static BaseMidlet midlet;
    public static Display display;
    public static EventManager eventManager = null;
    public static Displayable savedScreen = null;
    /**
     * The screen that the alert on display goes on to.
     */
    private static Displayable afterAlert = null;
    public static RecordStore store = null;
    /**
     * showTypedAlert takes its sticky branch only when this is at least 1, and then sets it back
     * to 1.
     */
    public static int alertState = 0;
    public static String phoneModel;
    public static String appVersion;
    public static String distributorCode;

    /**
     * Initializes global JVM-level resources. Invoked during MIDlet construction.
     */
    public static boolean initialize(BaseMidlet midlet)
    {
        AppMain.midlet = midlet;
        AppMain.display = Display.getDisplay(midlet);

        AppMain.isColor = display.isColor();
        AppMain.numColors = display.numColors();
        // Determine screen size
        class ScreenProbe extends Canvas {
            public void paint(Graphics g) {} }
        Canvas screenProbe = new ScreenProbe();
        AppMain.screenWidth = screenProbe.getWidth();
        AppMain.screenHeight = screenProbe.getHeight();

        images = new Image[MENU_ICON_PATHS.length];
        // Images keep the order of MENU_ICON_PATHS, and a path that fails to load leaves a null
        // entry, so readers must check for null.
        for (int i = 0; i < images.length; ++i)
        {
            try
            {
                images[i] = Image.createImage(MENU_ICON_PATHS[i]);
            }
            catch (Exception e)
            {
                // Not fatal; the image stays null.
                System.out.println("Can't load " + MENU_ICON_PATHS[i]);
            }
        }
        // Get version number
        appVersion = AppMain.midlet.getAppProperty("MIDlet-Version");
        // Used when the application descriptor has no MIDlet-Version.
        if (appVersion == null)
            appVersion = "1.8";

        // Phone model
        phoneModel = AppMain.midlet.getAppProperty("phone-model");
        if (phoneModel == null)
            phoneModel = "Unknown";

        // Distributor code
        distributorCode = AppMain.midlet.getAppProperty("distributor-code");
        // Left as an empty string rather than null, so callers can append it without a check.
        if (distributorCode == null)
            distributorCode = "";

        // The main listener is set after construction. setListener also clears any events already
        // queued for that slot.
        eventManager = new EventManager();
        // Slot SOURCE_MAIN goes to the MIDlet, whose pollEvents reads that queue.
        eventManager.setListener(EventManager.SOURCE_MAIN, midlet);
        return true;
    }

    /**
     * Shuts down global JVM-level resources. Invoked during MIDlet destruction.
     */
    public static void shutdown()
    {
        // Nulling store after a successful close makes a repeated shutdown skip the close.
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
                store = null;
            }
            catch (Exception e)
            {
            }
        }

        if (eventManager != null)
            eventManager.flush();

        if (traceLogger != null)
            traceLogger.close();
    }

    /**
     * Set the next screen to be displayed.
     */
    public static void show(Displayable d)
    {
        display.setCurrent(d);
    }

    /**
     * Remembers the current screen and shows the given one.
     */
    public static void pushScreen(Displayable d)
    {
        // Only one screen is remembered, so a second push overwrites the first and popScreen
        // returns to the most recent one.
        savedScreen = display.getCurrent();
        display.setCurrent(d);
    }

    /**
     * Show previously pushed screen
     */
    public static void popScreen()
    {
        AppMain.display.setCurrent(savedScreen);
    }

    /**
     * Shows an alert with no type and no timeout.
     */
    public static void showAlert(String title, String message)
    {
        Alert alert = new Alert(title, message, null, null);
        alert.setTimeout(Alert.FOREVER);
        show(alert, AppMain.display.getCurrent());
    }

    /**
     * Shows an alert or plays a sound, depending on the options and the current screen.
     *
     * @param title        The title of the alert.
     * @param message      The message in the alert.
     * @param sticky       If set (and alertState is at least 1), a confirmation alert is shown on a matching screen, otherwise a sound is played.
     * @param priority     Selects the sound that is played: 1 confirmation, 2 error, anything else info.
     * @param onLastScreen The alert is only shown while the current screen is an instance of this class.
     * @param timed        If true, the alert times out after one second; otherwise it stays until dismissed.
     */
    public static void showTypedAlert(String title,
                                      String message,
                                      boolean sticky,
                                      int priority,
                                      Class onLastScreen,
                                      boolean timed)
    {
        Alert alert = null;

        // If sticky and alertState is at least 1, a matching screen gets a confirmation alert and
        // any other screen gets only a sound. If not sticky, a matching screen gets a plain alert
        // and any other screen gets nothing.
        if (sticky && alertState >= 1)
        {
            alertState = 1;

            // onLastScreen must not be null on either branch.
            if (onLastScreen.isInstance(AppMain.display.getCurrent()))
            {
                alert = new Alert(title, message, null, AlertType.CONFIRMATION);
            }
            else
            {
                switch (priority)
                {
                case 1:
                    AlertType.CONFIRMATION.playSound(AppMain.display);
                    break;
                case 2:
                    AlertType.ERROR.playSound(AppMain.display);
                    break;
                default:
                    AlertType.INFO.playSound(AppMain.display);
                }
            }
        }
        else
        {
            if (onLastScreen.isInstance(AppMain.display.getCurrent()))
            {
                alert = new Alert(title, message, null, null);
            }
        }

        if (alert != null)
        {
            if (timed)
            {
                // Alert timeouts are in milliseconds, so 1000 is one second.
                alert.setTimeout(1000);
            }
            else
            {
                alert.setTimeout(Alert.FOREVER);
            }

            show(alert, AppMain.display.getCurrent());
        }
    }

    /**
     * Show an alert before the specific screen.
     */
    public static void showAlertBefore(String title, String message, Displayable nextScreen)
    {
        showAlertFor(title, message, nextScreen, false);
    }

    /**
     * Show an alert before the specific screen; a timed one goes after one second.
     */
    public static void showAlertFor(String title, String message, Displayable nextScreen, boolean timed)
    {
        Alert alert = new Alert(title, message, null, null);
        if (!timed)
        {
            alert.setTimeout(Alert.FOREVER);
        }
        else
        {
            alert.setTimeout(1000);
        }
        show(alert, nextScreen);
    }

    /**
     * Shows the alert, then the next screen. Display.setCurrent(Alert, Displayable) rejects an
     * Alert as the next screen, so an alert shown over another alert goes on to the screen that
     * one goes to. With no screen yet, the alert is shown on its own.
     */
    private static void show(Alert alert, Displayable nextScreen)
    {
        if (!(nextScreen instanceof Alert))
            afterAlert = nextScreen;
        if (afterAlert == null)
            AppMain.display.setCurrent(alert);
        else
            AppMain.display.setCurrent(alert, afterAlert);
    }
}
