package app.galratra;

import app.core.BaseMidlet;
import app.core.EventManager;
import app.protocol.AppMain;
import app.protocol.TraceLogger;

/**
 * The MIDlet: shows the splash, then the main menu, and hands each network event to the session.
 */
public class App extends BaseMidlet
{
  static MainMenu mainMenu;

  public void startApp()
  {
    // startApp runs again after a pause; the menu and its session are kept.
    if (mainMenu == null)
    {
      AppMain.traceLogger = new TraceLogger();
      mainMenu = new MainMenu();
      AppMain.show(new SpinnerCanvas(mainMenu));
    }
  }

  public void onEvent(int sourceSlot, int eventType, int dataLen, byte[] eventData)
  {
    if (eventType == EventManager.EVENT_GIVE_UP)
      mainMenu.session.showError("Unable to reach the server, please try again later");
    else
      mainMenu.session.dispatch(eventType, eventData, dataLen);
  }
}
