/*
 * Asks the user to accept or reject a request from another user, titled with that user's display
 * name and showing the request text. A command starts an ActionThread with op 100 for accept, or
 * 101 for anything else. execute sends that op together with the ID and the name as message 11,
 * and on acceptance it adds the sender to the shared contact list.
 */
package app.galratra;

import app.protocol.AppMain;
import app.protocol.ByteCodec;
import res.Resources;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SubscriptionDialog
        extends Form
        implements CommandListener, Action {

    private String galratraId;
    private String displayName;
    private String bodyText;
    private Displayable previous;

    public SubscriptionDialog(String fromGalratra, String displayName,
                              String body, Displayable previous) {
        super(displayName);
        this.galratraId = fromGalratra;
        this.displayName = displayName;
        this.bodyText = body;
        this.previous = previous;
        try {
            buildForm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildForm()
            throws Exception {
        append(bodyText);
        setCommandListener(this);
        addCommand(Resources.acceptCommand);
        addCommand(Resources.rejectCommand);
    }

    /**
     * Commands from other screens are ignored. The previous screen is shown at once while the
     * reply is sent on the other thread, and any command other than accept counts as a reject.
     */
    public void commandAction(Command c, Displayable s) {
        if (s == this) {
            new ActionThread(this, c == Resources.acceptCommand
                    ? 100 : 101).start();
            AppMain.show(previous);
        }
    }

    /**
     * Send subscription accept/reject message
     */
    public void execute(int opcode) throws Exception {
        byte[] buffer = new byte[400];
        int cnt = 0;
        try {
            // The op code is also the first packet byte (100 for accept, 101 for reject), followed
            // by the length-prefixed ID and display name.
            buffer[cnt++] = (byte) opcode;
            cnt += ByteCodec.writeStringWithEncoding(galratraId, buffer, cnt,
                    "UTF-8");
            cnt += ByteCodec.writeStringWithEncoding(displayName, buffer, cnt,
                    "UTF-8");
            AppMain.client.sendPacket(66, 11,
                    buffer, 0, cnt, 0);
        } catch (Exception e) {
            throw new Exception("SubscriptionDialog.send: " + e);
        }
        // The contact is added locally only when accepted, the send did not throw, and it is not
        // already listed.
        Galratra c = ServerSession.yakers.findGalratra(galratraId);
        if (null == c && opcode == 100) {
            ServerSession.yakers.addGalratra(displayName, galratraId);
        }
    }
}
