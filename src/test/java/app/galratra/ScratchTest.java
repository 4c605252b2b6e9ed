package app.galratra;
import org.junit.Test;
import static app.galratra.Harness.*;
public class ScratchTest {
  @Test public void run() throws Exception {
    start(); skipSplash();
    newProfile("zed");
    for (int k = 0; k < 2; k++) {
    act(ServerSession.yakers, res.Resources.refreshCommand);
    String last = "";
    for (int i = 0; i < 100; i++) { String d = describe(app.protocol.AppMain.display.getCurrent()); if (!d.equals(last)) System.out.println("DBG " + i + " " + d); last = d; Thread.sleep(20); }
    }
  }
}
