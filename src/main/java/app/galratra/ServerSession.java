/*
 * Runs one client session with the server: it connects, logs on or registers, and turns each
 * incoming message into changes to the shared contact list, message log, account record and
 * screens. connect shows the status screen and starts a session thread when none exists. The
 * server hello then triggers the logon, and a successful logon reply rebuilds the static yakers
 * list and starts a sync request. Outgoing requests run on ActionThreads started with an op code
 * that execute switches on, while dispatch routes each received message ID to one private handler.
 * Handlers read length-prefixed UTF-8 fields at a running offset, so their read order must match
 * the server's layout.
 */
package app.galratra;

import app.core.EventManager;
import app.core.SessionThread;
import app.protocol.AppMain;
import app.protocol.ByteCodec;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

public class ServerSession
        implements Action {

    /**
     * This is the screen shown again when the session ends or when a status message is displayed.
     */
    private Displayable parentDisplay;
    /**
     * True once the account is stored in the main menu; while it is false, the first successful
     * logon adds the account.
     */
    private boolean saved;
    /**
     * Separates the first successful logon from later reconnects, which add a "You reconnected"
     * entry to the log.
     */
    private boolean firstLogon;
    /**
     * Static so that EditGalratraForm and SubscriptionDialog reach the current contact list; it is
     * replaced on construction and again on each successful logon.
     */
    static GalratraList yakers;
    static MessageLog messageLog;
    /**
     * Created in connect; the logon and register handlers write to it, so connect must run before
     * any reply arrives.
     */
    static StatusScreen statusScreen;
    static boolean readyToSend;
    static boolean notified;

    public static final int MODE_LOGON = 1;
    public static final int MODE_REGISTER = 2;
    public static final int MODE_ADD = 3;

    Account user;
    /**
     * These values wait for a user info reply. They are copied into user only when the server
     * confirms with status 101, and they are cleared on failure.
     */
    String pendingPassword;
    String pendingEmail;

    /**
     * Constructor for a new session
     */
    public ServerSession(Displayable parent,
                         int mode,
                         Account userRecord) {
        parentDisplay = parent;
        user = userRecord;
        yakers = new GalratraList();
        messageLog = new MessageLog();
        pendingPassword = null;
        pendingEmail = null;
        readyToSend = true;
        notified = true;
        firstLogon = true;
        // Only logon mode starts with saved set to true, because that account is already stored;
        // in register and add modes the first successful logon adds the account to the main menu.
        saved = (mode == MODE_LOGON);
    }

    public void showError(String message) {
        displayMessage(message, true);
    }

    /**
     * If the session thread is running, it is ended before anything is shown: a session-end event
     * is sent, the thread is joined, it is removed as a network listener, and AppMain.session is
     * cleared. A null message skips the alert and returns straight to the parent screen.
     */
    private void displayMessage(String message, boolean error) {
        // clean up session thread
        if (AppMain.session != null && AppMain.session.isAlive()) {
            AppMain.eventManager.send(
                    EventManager.SOURCE_NETWORK, EventManager.SOURCE_MAIN, EventManager.EVENT_SESSION_END, null);
            try {
                // join blocks until the session thread finishes; its exception is dropped so that
                // the cleanup below still runs.
                AppMain.session.join(); // wait session thread terminate
            } catch (Exception e) {
            }
            AppMain.eventManager.removeListener(EventManager.SOURCE_NETWORK, AppMain.session);
            // Clearing the reference makes the next connect start a new SessionThread instead of
            // sending a logon over the ended one.
            AppMain.session = null;
        }
        // show message
        if (null != message) {
            AppMain.showAlertBefore("Status",
                    message, parentDisplay);
        } else {
            AppMain.show(parentDisplay);
        }
    }

    public void showMessage(String msg, boolean log) {
        displayMessage(msg, log);
    }

    /**
     * Ops come from the helpers below. Op 1 sends a logon or a registration. Op 3 sends an empty
     * message 16 after a successful logon. Op 4 sends an empty message 21 when the link list
     * arrives for an account without a nick name. Any other op does nothing.
     */
    public void execute(int op)
            throws Exception {
        switch (op) {
            case 1:
                sendLogon();
                break;
            case 3:
                AppMain.client.sendPacket(66, 16, null, 0, 0,
                        0);
                break;
            case 4:
                AppMain.client.sendPacket(66, 21, null, 0, 0,
                        0);
                break;
        }
    }

    public void startLogon() {
        new ActionThread(this, 1).start();
    }

    private void startSync() {
        new ActionThread(this, 3).start();
    }

    private void startLinks() {
        new ActionThread(this, 4).start();
    }

    /**
     * An account with no ID in the JUSTYAK slot is registered (message 12) instead of logged on
     * (message 1). A successful registration reply stores that ID, so the next call takes the
     * logon branch.
     */
    private void sendLogon()
            throws Exception {
        byte[] buffer = new byte[350];
        int cnt;
        int msgid;
        if (null == user.ids[Account.JUSTYAK]
                || 0 == user.ids[Account.JUSTYAK].length()) {
            statusScreen.setStatus("Sending register request");
            cnt = buildRegisterPacket(buffer);
            msgid = 12;
        } else {
            statusScreen.setStatus("Sending logon information");
            cnt = buildLogonPacket(buffer);
            msgid = 1;
        }
        AppMain.client.sendPacket(66, msgid,
                buffer, 0, cnt, 0);
        // Set only after a successful send. If send throws, state keeps its earlier value.
        AppMain.client.state = 2;
    }

    /**
     * The status screen is created first because sendLogon and the reply handlers write to it.
     * Without a session thread, a new one is started and the logon waits for the server hello.
     * With an existing thread, the logon is sent at once.
     */
    public void connect() {
        statusScreen = new StatusScreen();
        AppMain.show(statusScreen);
        if (null == AppMain.session) {
            statusScreen.setStatus("Connecting to ...");
            AppMain.session = new SessionThread();
            AppMain.session.start();
        } else {
            startLogon();
        }
    }

    /**
     * Layout is the protocol version 100 as a short, then the JUSTYAK ID and password as
     * length-prefixed UTF-8, then four bytes of 100 covering link slots 1 to 4, the same slots
     * handleLinkList fills.
     */
    private int buildLogonPacket(byte[] buffer) {
        int cnt = 0;
        // logon protocol version
        ByteCodec.writeShort((short) 100, buffer, cnt);
        // writeShort's return value is not used, so the offset is advanced by the short's two
        // bytes by hand.
        cnt += 2;
        // ID
        cnt += ByteCodec.writeStringWithEncoding(user.ids[Account.JUSTYAK], buffer, cnt, "UTF-8");
        // Password
        cnt += ByteCodec.writeStringWithEncoding(user.passwords[Account.JUSTYAK], buffer, cnt, "UTF-8");
        // one marker byte per additional link slot
        for (int i = 1; i < 5;i++) {
            buffer[cnt++] = 100;
        }
        return cnt;
    }

    /**
     * Registration sends the nick name, the JUSTYAK password and the email, in that order and with
     * no version field; the account's ID comes back in handleRegisterReply.
     */
    private int buildRegisterPacket(byte[] buffer) {
        int cnt = 0;
        // Nick name
        cnt += ByteCodec.writeStringWithEncoding(user.nickName, buffer, cnt, "UTF-8");
        // Password
        cnt += ByteCodec.writeStringWithEncoding(user.passwords[Account.JUSTYAK], buffer, cnt, "UTF-8");
        // Email address
        cnt += ByteCodec.writeStringWithEncoding(user.email, buffer, cnt, "UTF-8");

        return cnt;
    }

    /**
     * Called with the body of one received message. Unknown IDs are ignored. Any exception from a
     * handler, such as an index past the end of a short buffer, is dropped here, so the caller
     * never sees it.
     */
    public void dispatch(int msgid, byte[] buffer, int cnt) {
        try {
            switch (msgid) {
                case 101: // logon reply
                    handleLogonReply(buffer, cnt);
                    break;
                case 103: // add galratra reply
                    handleAddGalratraReply(buffer, cnt);
                    break;
                case 122: // edit Galratra reply
                    handleEditGalratraReply(buffer, cnt);
                    break;
                case 105: // status change
                    handleStatusChange(buffer, cnt);
                    break;
                case 110: // notification
                    handleMessage(buffer, cnt);
                    break;
                case 111: // open chat
                    handleOpenChat(buffer, cnt);
                    break;
                case 112: // register reply
                    handleRegisterReply(buffer, cnt);
                    break;
                case 113: // user info reply
                	handleUserInfoReply(buffer, cnt);
                	break;
                case 106: // ack from server
                	handleAck(buffer, cnt);
                	break;
                case 108: // remove galratra reply
                	handleRemoveGalratra(buffer, cnt);
                    break;
				case 116: // link list
					handleLinkList(buffer, cnt);
					break;
				case 117: // add link reply
					handleAddLinkReply(buffer, cnt);
					break;
				case 118: // remove link reply
					handleRemoveLinkReply(buffer, cnt);
					break;
                case 188: // server hello
                    handleServerHello(buffer, cnt);
                    break;
                case 121: // user info
                    handleUserInfo(buffer, cnt);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reply layout is a status byte, then either a length-prefixed error text for 100, or for 101
     * a count byte and that many pairs of length-prefixed name and ID. Lengths are masked with
     * 0xff, so a byte of 0xC8 counts as 200 rather than -56.
     */
    private void handleLogonReply(byte[] buffer, int cnt)
            throws Exception {
        int offset = 0;

        statusScreen.clear();
        switch (buffer[offset++]) {
            case 100: // logon failed
                statusScreen.setStatus("Logon failed");
                int errLen = buffer[offset++] & 0xff;
                // showError ends the session thread and then shows the text in front of
                // parentDisplay.
                showError(ByteCodec.readStringWithEncoding(buffer, offset, errLen, "UTF-8"));
                break;
            case 101: // logon ok
                statusScreen.setStatus("Logon successfully");
                // saved is set only if addUser does not throw, so a failed add is tried again on
                // the next successful logon.
                if (!saved) {
                    try {
                        App.mainMenu.addUser(user);
                        saved = true;
                    } catch (Exception ex) {
                    }
                }
                // The sync request runs on its own thread and is started before the list is
                // rebuilt.
                startSync();
                // build Galratra list
                yakers = new GalratraList();
                if (firstLogon) {
                    firstLogon = false;
                } else {
                    messageLog.add(null,
                            "You reconnected", true);
                }
                // read in Yakers
                int n = buffer[offset++] & 0xff;
                for (int i = 0; i < n; i++) {
                    int len = buffer[offset++] & 0xff;
                    String name = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
                    offset += len;
                    len = buffer[offset++] & 0xff;
                    String id = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
                    offset += len;
                    // Entries with an empty ID are skipped, and so are "/registered" IDs.
                    // handleStatusChange treats those as the user's own login state, not as
                    // contacts.
                    if (-1 == id.indexOf("/registered")
                            && id.length() > 0) {
                        yakers.addToList(name, id);
                    }
                }
                // show Galratra list
                AppMain.display.callSerially(yakers);
                AppMain.show(yakers);
                break;
            default: // error
                // Any other status is an error; the thrown exception ends in dispatch, which drops
                // it.
                ByteCodec.skipBytes(buffer, 0, cnt);
                throw new Exception("Login reply status " + buffer[offset]);
        }
    }

    /**
     * Status 101 carries the name and then the ID; status 100 carries only the contact text used
     * in the failure alert. A contact already in the list is not added twice, but the success
     * alert is still shown.
     */
    private void handleAddGalratraReply(byte[] buffer, int cnt)
            throws Exception {
        int offset = 0;
        String id;

        switch (buffer[offset++]) {
            case 101:
                // read in ID and Galratra name
                int len = buffer[offset++] & 0xff;
                String name =
                        ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
                offset += len;
                len = buffer[offset++] & 0xff;
                id =
                        ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
                offset += len;
                // add Galratra to Galratra list if needed
                if (null == yakers.findGalratra(id)) {
                    yakers.addGalratra(name, id);
                }
                AppMain.showAlert("Add Galratra Ok",
                        name + " has been added into your Galratra list.");
                break;
            case 100:
                len = buffer[offset++] & 0xff;
                String galratra =
                        ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
                AppMain.showAlert("Add Galratra Failed",
                        "Unable to add " + galratra + " into your Galratra list.");
                break;
            default:
                ByteCodec.skipBytes(buffer, 0, cnt);
                throw new Exception("Add Galratra reply status " + buffer[offset - 1]);
        }
    }

    /**
     * Field order here is ID then name, the reverse of the add reply. An empty name, or an ID that
     * is not in the list, changes nothing and shows no alert.
     */
    private void handleEditGalratraReply(byte[] buffer, int cnt)
            throws Exception {
        int offset = 0;
        String id;

        switch (buffer[offset++]) {
            case 101:
                // read in ID and Galratra name
                int len = buffer[offset++] & 0xff;
                id = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
                offset += len;
                len = buffer[offset++] & 0xff;
                String name = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
                offset += len;
                // edit Galratra in Galratra list if needed
                if (name.length() > 0) {
                    Galratra galratra = yakers.findGalratra(id);
                    if (galratra != null) {
                        String old = galratra.name;
                        galratra.name = name;
                        AppMain.display.callSerially(yakers);
                        AppMain.showAlert("Edit Galratra Ok",
                                old + " has been changed to " + name);
                    }
                }
                break;
            case 100:
                len = buffer[offset++] & 0xff;
                name = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
                AppMain.showAlert("Edit Galratra Failed", name);
                break;
            default:
                ByteCodec.skipBytes(buffer, 0, cnt);
                throw new Exception("Edit Contact reply status " + buffer[offset - 1]);
        }
    }

    /**
     * Layout is a length-prefixed ID, a status byte, a length-prefixed label and a final flag
     * byte. Status 101 means online or logged on; any other value means offline or logged off.
     */
    private void handleStatusChange(byte[] buffer, int cnt)
            throws Exception {
        int offset = 0;
        int len = buffer[offset++] & 0xff;
        String id = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
        offset += len;
        int status = buffer[offset++] & 0xff;
        len = buffer[offset++] & 0xff;
        String label = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
        offset += len;
        int statusFlag = buffer[offset++] & 0xff;
        String word = null;
        String description = null;
        if (-1 != id.indexOf("/registered")) { // own login state on a linked service
            // The service name is the part of the ID before its first dot, so "abc.def/registered"
            // gives "abc", shown as "ABC". An ID without a dot makes substring throw, and dispatch
            // drops that exception.
            String loginTo = id.substring(0, id.indexOf("."));
            if (status == 101) {
                description = "You logon ";
                // The alert is shown only when setLoggedIn returns true.
                if (user.setLoggedIn(loginTo, true)) {
                    AppMain.showTypedAlert("Status Change",
                            description + loginTo.toUpperCase(),
                            true, 3,
                            Class.forName("javax.microedition.lcdui.List"),
                            true);
                }
            } else {
                description = "You logoff ";
                if (user.setLoggedIn(loginTo, false)) {
                    AppMain.showTypedAlert("Status Change",
                            description + loginTo.toUpperCase(),
                            true, 3,
                            Class.forName("javax.microedition.lcdui.List"),
                            true);
                }
            }
        } else { // status of a Galratra in the list
            // set is 1 for online and 0 otherwise. An alert is raised only when the list's
            // setStatus returns true, and the online case is worded "is available".
            int set = 0;
            if (status == 101) {
                word = "online";
                set = 1;
            } else {
                word = "offline";
            }
            if (yakers.setStatus(id, set, label)) {
                switch (set) {
                    case 1:
                        description = yakers.displayName(id)
                                + " is available";
                        break;
                    default:
                        description = yakers.displayName(id)
                                + " is " + word;
                        break;
                }
                AppMain.showTypedAlert("Status Change",
                        description, (set == 1),
                        1, Class.forName("javax.microedition.lcdui.List"),
                        true);
            }
        }
    }

    private void handleAck(byte[] buffer, int cnt) {
    	if (!notified) {
    		notified = true;
    	}
    }

    /**
     * Layout is a status byte, then a length-prefixed contact string that is passed to
     * removeGalratra as given. Here the status stays a signed byte, which still matches 100 and
     * 101 because both are below 128.
     */
    private void handleRemoveGalratra(byte[] buffer, int cnt) throws Exception {
    	int offset = 0;
    	byte status = buffer[offset++];
    	int len = buffer[offset++] & 0xff;
    	String galratra = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
    	switch (status) {
    	case 101:
    		ServerSession.yakers.removeGalratra(galratra);
    		AppMain.display.callSerially(ServerSession.yakers);
    		AppMain.showAlert("Information", "Galratra " + galratra + " removed");
    		break;
    	case 100:
    		AppMain.showAlert("Warning", "Can't remove Galratra " + galratra);
    		break;
    	default:
    		ByteCodec.skipBytes(buffer, 0, cnt);
    		throw new Exception();
    	}
    }

    /**
     * The message has three length-prefixed fields: proxy ID, title and body. A zero length leaves
     * the proxy or the title null. A null proxy selects the "Information" branch below; otherwise
     * the log entry and the alert carry the contact's display name.
     */
    private void handleMessage(byte[] buffer, int cnt) throws Exception {
    	int offset = 0;
        String proxyID = null;
        // proxy Galratra
        int len = buffer[offset++]
                & 0xff;
        if (len > 0) {
            proxyID = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
        }
        offset += len;
        // title
        len = buffer[offset++]
                & 0xff;
        String title = null;
        if (len > 0) {
            title = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
        }
        offset += len;
        // message body
        len = buffer[offset++]
                & 0xff;
        String body = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
        offset += len;

        // A title is shown in brackets before the body, so title "News" and body "Hi" give
        // "[News]Hi"; the log still receives the title and body separately.
        String msg = null;
        if (null != title) {
            msg = "["
                    + title + "]"
                    + body;
        } else {
            msg = body;
        }

        if (null != proxyID) {
        	String name = yakers.displayName(proxyID);
            messageLog.add(name,
                    proxyID,
                    title, body, true);
            AppMain.showTypedAlert(name, msg, true, 2,
                    Class.forName("javax.microedition.lcdui.List"), false);
        } else {
            messageLog.add(title, body, true);
            AppMain.showTypedAlert("Information",
                    msg, true, 2,
                    Class.forName("javax.microedition.lcdui.List"), false);
        }
    }

    /**
     * Unlike the other replies, the nick name comes before the status byte. On 101, a non-empty
     * nick name replaces the account's, the ID is stored in the JUSTYAK slot, and startLogon sends
     * a logon because sendLogon now finds an ID. On 100, the session thread is ended and the
     * reason is shown.
     */
    private void handleRegisterReply(byte[] buffer, int cnt) throws Exception {
        int offset = 0;
        String nickName;

        // read in nick name
        int n = buffer[offset++] & 0xff;
        nickName = ByteCodec.readStringWithEncoding(buffer, offset, n, "UTF-8");
        offset += n;

        switch (buffer[offset++]) {
            case 101: // registration ok
                statusScreen.setStatus("Registration succeeded");
                if (nickName.length() > 0) {
                    user.nickName = nickName;
                }
                // get ID
                n = buffer[offset++] & 0xff;
                user.ids[Account.JUSTYAK] = ByteCodec.readStringWithEncoding(buffer, offset, n, "UTF-8");
                startLogon();
                break;
            case 100: // registration failed
                statusScreen.setStatus("Registration failed");
                n = buffer[offset++] & 0xff;
                showMessage(nickName + " register failed:\n"
                        + ByteCodec.readStringWithEncoding(buffer, offset, n, "UTF-8"), false);
                break;
            default: // error
                ByteCodec.skipBytes(buffer, 0, cnt);
                throw new Exception();
        }
    }

    /**
     * Only status 100 is handled. It carries the requesting ID, a nick name and a body, and opens
     * a SubscriptionDialog to accept or reject.
     */
    private void handleOpenChat(byte[] buffer, int cnt) throws Exception {
        int offset = 0;

        switch (buffer[offset++]) {
            case 100:
                // read in ID
                int len = buffer[offset++]
                        & 0xff;
                String id = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
                offset += len;

                // read in nickname
                int n = buffer[offset++]
                        & 0xff;
                String nickName;
                nickName = ByteCodec.readStringWithEncoding(buffer, offset, n, "UTF-8");
                offset += n;

                // read in body
                n = buffer[offset++]
                        & 0xff;
                String body = ByteCodec.readStringWithEncoding(buffer, offset, n, "UTF-8");
                offset += n;

                // display
                Displayable d = AppMain.display.getCurrent();
                // A dialog opened over an alert returns to the contact list instead of to that
                // alert.
                if (d instanceof Alert) {
                    d = yakers;
                }
                if (null != yakers) {
                    Galratra target;
                    // A contact already in the list is shown under its stored name rather than the
                    // nick name that was sent.
                    if (null != (target = yakers.findGalratra(id))) {
                        nickName = target.name;
                    }
                }
                AppMain.show(new SubscriptionDialog(id,
                        nickName, body, d));
                break;
            default:
                ByteCodec.skipBytes(buffer, 0, cnt);
                throw new Exception();
        }
    }

    /**
     * The pending email and password are copied into the account and saved through updateUser only
     * on status 101. Both are cleared on failure, so a later reply cannot apply them.
     */
    private void handleUserInfoReply(byte[] buffer, int cnt) throws Exception {
    	int offset = 0;
        int n;

        switch (buffer[offset++]) {
        case 101:
        	if (null != pendingEmail) {
        		user.email = pendingEmail;
        		pendingEmail = null;
        	}
        	if (null != pendingPassword) {
        		user.passwords[Account.JUSTYAK] = pendingPassword;
        		pendingPassword = null;
        	}
        	App.mainMenu.updateUser(user);
        	AppMain.showAlert("Information", "User info changed");
        	break;
        case 100:
            // read in error message
            n = buffer[offset++] & 0xff;
            String msg = ByteCodec.readStringWithEncoding(buffer, offset, n, "UTF-8");
            pendingEmail = null;
            pendingPassword = null;
        	AppMain.showAlert("Error", msg);
        	break;
        default:
            ByteCodec.skipBytes(buffer, 0, cnt);
            throw new Exception();
        }
    }

    /**
     * The body has one entry for each link slot from 1 to 4, and each entry starts with a status
     * byte: 101 is followed by a length-prefixed ID for that slot, and 100 empties the slot. An
     * account without a nick name also gets op 4 started before parsing.
     */
    private void handleLinkList(byte[] buffer, int cnt) throws Exception {
    	int offset = 0;

    	if (null == user.nickName
    			|| 0 == user.nickName.length()) {
    		startLinks();
    	}
    	for (int i = 1; i < 5; i++) {
    		int n;

    		switch (buffer[offset++]) {
    		case 101:
    			n = buffer[offset++] & 0xff;
    			user.ids[i] =
                        ByteCodec.readStringWithEncoding(buffer, offset, n, "UTF-8");
    			offset += n;
    			break;
    		case 100:
    			user.ids[i] = null;
    			break;
    		default:
    			ByteCodec.skipBytes(buffer, 0, cnt);
    			throw new Exception();
    		}
    	}
    }

    private void handleAddLinkReply(byte[] buffer, int cnt) throws Exception {
    	int offset = 0;
    	int type;

    	// The first byte is the link type plus 100, so 102 selects slot 2 of user.ids.
    	type = (buffer[offset++] & 0xff) - 100;

    	switch (buffer[offset++]) {
    	case 101:
    		// The success alert appears only if the slot already holds an ID; a failure reply
    		// clears the slot.
    		if (null != user.ids[type]) {
    			AppMain.showAlert("Information",
    					"Add link ok:\n" + user.ids[type]);
    		}
    		break;
    	case 100:
    		user.ids[type] = null;
    		// read in error message
    		int n = buffer[offset++] & 0xff;
    		AppMain.showAlert("Error",
    				"Add link failed:\n" + ByteCodec.readStringWithEncoding(buffer, offset, n, "UTF-8"));
    		break;
    	default:
    		ByteCodec.skipBytes(buffer, 0, cnt);
    		throw new Exception("Type = " + type);
    	}
    }

    /**
     * Uses the same type byte as the add reply. On success the slot's ID is shown and then
     * cleared; on failure the slot is kept and only the error text is shown.
     */
    private void handleRemoveLinkReply(byte[] buffer, int cnt)
    throws Exception {
    	int offset = 0;
    	int type;

    	type = (buffer[offset++] & 0xff) - 100;

    	switch (buffer[offset++]) {
    	case 101:
    		if (null != user.ids[type]) {
    			AppMain.showAlert("Information",
    					"Remove link ok:\n" + user.ids[type]);
    		}
    		user.ids[type] = null;
    		break;
    	case 100:
    		// read in error message
    		int n = buffer[offset++] & 0xff;
    		AppMain.showAlert("Error",
    				ByteCodec.readStringWithEncoding(buffer, offset, n, "UTF-8"));
    		break;
    	default:
    		ByteCodec.skipBytes(buffer, 0, cnt);
    		throw new Exception("Type = " + type);
    	}
    }

    private void handleServerHello(byte[] buffer, int cnt)
            throws Exception {
        int offset = 0;
        // server name
        int len = buffer[offset++] & 0xff;
        // Stores the length-prefixed server name as the session key. The hello is what starts the
        // logon for a new session thread.
        AppMain.client.sessionKey =
                ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
        // State 1 marks the hello as received; sendLogon raises it to 2 once the logon packet is
        // sent.
        AppMain.client.state = 1;
        startLogon();
    }

    /**
     * Layout is the email and then the nick name, both length-prefixed. Both overwrite the account
     * fields before the main menu's stored record is updated.
     */
    private void handleUserInfo(byte[] buffer, int cnt)
            throws Exception {
        int offset = 0;
        int len = buffer[offset++] & 0xff;
        // email
        user.email = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
        offset += len;
        len = buffer[offset++] & 0xff;
        user.nickName = ByteCodec.readStringWithEncoding(buffer, offset, len, "UTF-8");
        App.mainMenu.updateUser(user);
    }
}
