package app.galratra;

import javax.microedition.lcdui.Form;

/**
 * Shows the progress of a connect, logon or register.
 */
public class StatusScreen extends Form
{
  public StatusScreen()
  {
    super("Status");
  }

  // Only the latest status is shown.
  public void setStatus(String status)
  {
    deleteAll();
    append(status);
  }

  public void clear()
  {
    deleteAll();
  }
}
