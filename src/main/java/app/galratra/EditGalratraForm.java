/*
 * Shows a form for renaming one contact in the Galratra list and sends the new nick name to the
 * server. The constructor builds the form. Back returns to the shared yakers list. Submit hands a
 * non-empty nick name to an ActionThread along with this form, and execute writes the contact's ID
 * and the new name into a message 22 packet. The server's reply is handled by ServerSession.
 */
package app.galratra;

import app.protocol.AppMain;
import app.protocol.ByteCodec;
import res.Resources;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class EditGalratraForm
        extends Form
        implements CommandListener, Action {

    private String errorMessage;
    private Galratra galratra;
    private TextField nickField;

    public EditGalratraForm(Galratra galratra) {
        super("Edit Galratra");
        this.galratra = galratra;
        try {
            buildForm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildForm()
            throws Exception {
        String name;
        append(galratra.describe());
        // Falls back to the user part of the ID when no name is set, or when the name is the very
        // same String object as the ID; an equal but separate String keeps the name.
        name =
                ((null == galratra.name || galratra.name == galratra.id)
                        ? Account.userPart(galratra.id)
                        : galratra.name);
        // The maximum size is the larger of 32 and the current name length, so a 40-character name
        // gives 40 and a 10-character name gives 32; the prefilled text therefore always fits.
        nickField = new TextField("Nick Name:",
                name, (name.length() > 32)
                        ? name.length() : 32,
                TextField.ANY);
        append(nickField);
        addCommand(Resources.backCommand);
        addCommand(Resources.submitCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == Resources.backCommand) {
            AppMain.show(ServerSession.yakers);
        } else if (c == Resources.submitCommand) {
            if (validate()) {
                new ActionThread(this, 1).start();
            } else {
                AppMain.showAlert("Error", errorMessage);
            }
        }
    }

    public void execute(int op) throws Exception {
        // Packet body is the length-prefixed UTF-8 ID followed by the new nick name, and each
        // write's return value advances cnt.
        byte[] buffer = new byte[400];
        int cnt = 0;

        try {
            cnt += ByteCodec.writeStringWithEncoding(galratra.id, buffer, cnt, "UTF-8");
            cnt += ByteCodec.writeStringWithEncoding(nickField.getString(), buffer, cnt, "UTF-8");
            AppMain.client.sendPacket(66, 22, buffer, 0, cnt,
                    0);
            AppMain.showAlertFor("Information", "Request submitted",
                    ServerSession.yakers, true);
        } catch (Exception e) {
            throw new Exception("EditContact.send: " + e);
        }
    }

    private boolean validate() {
        // Only emptiness is checked; errorMessage is set here so that commandAction can show it in
        // its alert.
        if (0 == nickField.getString().length()) {
            errorMessage = "Please enter your nick name";
            return false;
        }
        return true;

    }
}
