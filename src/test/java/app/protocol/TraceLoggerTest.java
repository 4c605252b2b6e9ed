/*
 * Checks the trace log screen without a gateway. onShow lists logged lines newest first, Clear
 * empties the list, and Back returns to the screen that was passed to onShow. Only the latest 50
 * lines are kept.
 */
package app.protocol;

import org.junit.Test;
import org.microemu.app.Headless;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import static org.junit.Assert.*;

public class TraceLoggerTest
{
  static String line(Form form, int i)
  {
    String text = ((StringItem) form.get(i)).getText();
    // Drops everything up to the first space, so only the logged text is compared.
    return text.substring(text.indexOf(' ') + 1);
  }

  static void waitFor(Displayable d) throws InterruptedException
  {
    for (int i = 0; i < 200 && AppMain.display.getCurrent() != d; i++)
      Thread.sleep(50);
    assertSame(d, AppMain.display.getCurrent());
  }

  @Test
  public void showsNewestFirstClearsAndKeepsFifty() throws Exception
  {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.galratra.App"});
    TraceLogger logger = AppMain.traceLogger;
    Form previous = new Form("previous");
    AppMain.show(previous);
    waitFor(previous);

    logger.log("one");
    logger.log("two");
    logger.onShow(previous);
    for (int i = 0; i < 200 && AppMain.display.getCurrent() == previous; i++)
      Thread.sleep(50);
    Form form = (Form) AppMain.display.getCurrent();
    assertEquals(2, form.size());
    assertEquals("two", line(form, 0));
    assertEquals("one", line(form, 1));

    // A new Command with the same label and type is passed, so the logger must recognise commands
    // by these rather than by instance.
    logger.commandAction(new Command("Clear", Command.SCREEN, 2), form);
    assertEquals(0, form.size());
    logger.commandAction(new Command("Back", Command.BACK, 1), form);
    waitFor(previous);

    for (int i = 1; i <= 55; i++)
      logger.log("line " + i);
    logger.onShow(previous);
    assertEquals(50, form.size());
    assertEquals("line 55", line(form, 0));
    assertEquals("line 6", line(form, 49));
  }
}
