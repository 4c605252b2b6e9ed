package app.galratra;
import org.junit.Test;
import static app.galratra.Harness.*;
public class ScratchTest {
  @Test public void run() throws Exception {
    start(); skipSplash();
    try {
      app.transport.PlainHttpStream s = new app.transport.PlainHttpStream("");
      s.openWithTimeouts("http://gateway.example:8080", javax.microedition.io.Connector.READ_WRITE, false);
      s.writeBytes(new byte[]{'A'});
      System.out.println("DBG read " + s.readByte());
    } catch (Throwable t) { t.printStackTrace(System.out); }
  }
}
