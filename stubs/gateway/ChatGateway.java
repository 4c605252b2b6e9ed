/*
 * Stand-in for the chat gateway server, which cannot be had here. A small working gateway that
 * follows ../shared/PROTOCOL.md: one HTTP POST carries one client frame (or the ack 'A'), and the
 * reply carries the frames queued for that session, then 'A'. Accounts, contact lists, links and
 * queued messages live in memory while it runs. Linked networks, email and SMS have no real
 * network behind them: messages to them are printed to standard output.
 *
 * Run: java stubs/gateway/ChatGateway.java [port]   (default 8080)
 */
package gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatGateway {
    static final String DOMAIN = "im.chatlink.example";
    static final String[] SERVICES = {null, "icq", "yahoo", "msn", null};
    static final int OK = 101, FAILED = 100;

    static class Account {
        String id, nick, password, email;
        Map<String, String> contacts = new LinkedHashMap<>(); // full id -> name
        String[] links = new String[5];
        List<byte[]> pending = new ArrayList<>(); // frame payloads (opcode first) kept until logon

        String fullId() {
            return id + "@" + DOMAIN;
        }
    }

    static class Session {
        final String key;
        Account account;
        int sequence;
        final List<byte[]> out = new ArrayList<>();

        Session(String key) {
            this.key = key;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextId = 1001;
    private int nextKey = 1;

    /**
     * Plain HTTP on a socket: the client's URL has no path, so the request line it sends through a
     * proxy has none either, which com.sun.net.httpserver answers with 404.
     */
    public void start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> handle(socket)).start();
                } catch (IOException e) {
                    // that connection failed; the next one is taken
                }
            }
        });
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new ChatGateway().start(port);
        System.out.println("Chat gateway stand-in listening on 127.0.0.1:" + port);
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String key = "";
            int length = 0;
            String line = readLine(in); // request line
            while (!(line = readLine(in)).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("SKEY")) key = value;
                if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
            }
            byte[] body = in.readNBytes(length);
            byte[] reply;
            try {
                reply = answer(key, body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new byte[] {'A'};
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                    + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(reply);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private byte[] answer(String key, byte[] body) {
        Session session;
        synchronized (this) {
            session = sessions.get(key);
            if (session == null && !key.isEmpty()) return new byte[] {'N'};
            if (body.length >= 11 && body[0] == 'S') {
                int opcode = body[4] & 0xFF;
                int size = ((body[6] & 0xFF) << 8) | (body[7] & 0xFF);
                Reader in = new Reader(body, 8, 8 + size);
                if (session == null) {
                    if (opcode != 88) return new byte[] {'A'};
                    session = new Session("k" + (nextKey++) + "x" + Long.toHexString(System.nanoTime()));
                    sessions.put(session.key, session);
                    queue(session, 188, new Writer().string(session.key));
                } else {
                    request(session, opcode, in);
                }
            } else if (session == null) {
                return new byte[] {'A'};
            }
            // An ack poll with nothing to deliver is held for a while, so the client sees its send
            // queue empty while a request is in flight.
            long until = System.currentTimeMillis() + 2000;
            while (session.out.isEmpty() && body.length < 11) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) break;
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (byte[] frame : session.out) reply.write(frame, 0, frame.length);
            session.out.clear();
            reply.write('A');
            return reply.toByteArray();
        }
    }

    // Requests

    private void request(Session s, int opcode, Reader in) {
        Account me = s.account;
        switch (opcode) {
            case 12: register(s, in); return;
            case 1: logon(s, in); return;
            case 99: logoff(s); return;
        }
        if (me == null) return;
        switch (opcode) {
            case 16: {
                Writer w = new Writer();
                for (int slot = 1; slot < 5; slot++) {
                    if (me.links[slot] != null) w.u8(OK).string(me.links[slot]);
                    else w.u8(FAILED);
                }
                queue(s, 116, w);
                break;
            }
            case 21:
                queue(s, 121, new Writer().string(nz(me.email)).string(nz(me.nick)));
                break;
            case 3: addContact(s, in); break;
            case 8: {
                String id = in.string();
                if (me.contacts.remove(id) == null) queue(s, 108, new Writer().u8(FAILED).string(id));
                else queue(s, 108, new Writer().u8(OK).string(id));
                break;
            }
            case 22: {
                String id = in.string(), nick = in.string();
                if (!me.contacts.containsKey(id)) {
                    queue(s, 122, new Writer().u8(FAILED).string(id + " is not in your list"));
                } else {
                    me.contacts.put(id, nick);
                    queue(s, 122, new Writer().u8(OK).string(id).string(nick));
                }
                break;
            }
            case 6: message(s, in); break;
            case 11: {
                int answer = in.u8();
                String requester = in.string(), name = in.string();
                if (answer == 100) {
                    me.contacts.put(requester, name);
                    if (online(requester)) queue(s, 105, status(requester, true));
                }
                break;
            }
            case 13: {
                String email = in.string(), password = in.string();
                if (password.length() < 6) {
                    queue(s, 113, new Writer().u8(FAILED).string("The password must have at least 6 characters"));
                } else {
                    me.email = email;
                    me.password = password;
                    queue(s, 113, new Writer().u8(OK));
                }
                break;
            }
            case 17: {
                int slot = in.u8() - 100;
                String id = in.string(), password = in.string();
                if (id.isEmpty() || password.isEmpty()) {
                    queue(s, 117, new Writer().u8(100 + slot).u8(FAILED).string("Please give an id and a password"));
                } else {
                    me.links[slot] = id;
                    queue(s, 117, new Writer().u8(100 + slot).u8(OK));
                    queue(s, 105, registered(slot, true));
                }
                break;
            }
            case 18: {
                int slot = in.u8() - 100;
                if (me.links[slot] == null) {
                    queue(s, 118, new Writer().u8(100 + slot).u8(FAILED).string("That network is not linked"));
                } else {
                    me.links[slot] = null;
                    queue(s, 118, new Writer().u8(100 + slot).u8(OK));
                    queue(s, 105, registered(slot, false));
                }
                break;
            }
            case 14:
                for (String id : me.contacts.keySet()) queue(s, 105, status(id, online(id)));
                break;
        }
    }

    private void register(Session s, Reader in) {
        String nick = in.string(), password = in.string(), email = in.string();
        if (nick.isEmpty() || password.length() < 6) {
            queue(s, 112, new Writer().string(nick).u8(FAILED)
                    .string("A nick name and a password of at least 6 characters are needed"));
            return;
        }
        Account a = new Account();
        a.id = Integer.toString(nextId++);
        a.nick = nick;
        a.password = password;
        a.email = email;
        accounts.put(a.id, a);
        queue(s, 112, new Writer().string(nick).u8(OK).string(a.id));
    }

    private void logon(Session s, Reader in) {
        in.u8();
        in.u8(); // logon protocol version
        String id = in.string(), password = in.string();
        Account a = accounts.get(id);
        if (a == null || !a.password.equals(password)) {
            queue(s, 101, new Writer().u8(FAILED).string("Wrong ID or password"));
            return;
        }
        // A new logon replaces any older session of the same account.
        for (Session other : sessions.values()) {
            if (other.account == a) other.account = null;
        }
        s.account = a;
        Writer w = new Writer().u8(OK).u8(a.contacts.size());
        for (Map.Entry<String, String> e : a.contacts.entrySet()) w.string(e.getValue()).string(e.getKey());
        queue(s, 101, w);
        for (String contact : a.contacts.keySet()) {
            if (online(contact)) queue(s, 105, status(contact, true));
        }
        for (int slot = 1; slot < 5; slot++) {
            if (a.links[slot] != null) queue(s, 105, registered(slot, true));
        }
        tellWatchers(a, true);
        for (byte[] frame : a.pending) queue(s, frame[0] & 0xFF, new Writer().bytes(frame, 1));
        a.pending.clear();
    }

    // The session stays known without its account, so the client's last polls are still held.
    private void logoff(Session s) {
        Account a = s.account;
        s.account = null;
        if (a != null) tellWatchers(a, false);
    }

    private void addContact(Session s, Reader in) {
        Account me = s.account;
        int network = in.u8() - 100;
        String user = in.string(), nick = in.string();
        String fullId = network == 0 ? user + "@" + DOMAIN
                : user.replace('@', '%') + "@" + SERVICES[network] + "." + DOMAIN;
        Account other = network == 0 ? accounts.get(user) : null;
        if (network == 0 && (other == null || other == me)) {
            queue(s, 103, new Writer().u8(FAILED).string(user));
            return;
        }
        me.contacts.put(fullId, nick);
        queue(s, 103, new Writer().u8(OK).string(nick).string(fullId));
        if (online(fullId)) queue(s, 105, status(fullId, true));
        if (other != null) {
            deliver(other, 111, new Writer().u8(100).string(me.fullId()).string(nz(me.nick))
                    .string("Please add me to your Galratra list"));
        }
    }

    private void message(Session s, Reader in) {
        String to = in.string(), text = in.string();
        queue(s, 106, new Writer());
        String service = to.substring(to.lastIndexOf('@') + 1);
        if (service.equals(DOMAIN)) {
            Account target = accounts.get(to.substring(0, to.lastIndexOf('@')));
            if (target == null) {
                queue(s, 110, new Writer().string("").string("Error")
                        .string("Your message to " + to + " was not delivered"));
            } else {
                deliver(target, 110, new Writer().string(s.account.fullId()).string("").string(text));
            }
        } else {
            System.out.println("Message from " + s.account.fullId() + " to " + to + ": " + text);
        }
    }

    // Sessions and presence

    private Session sessionOf(Account a) {
        for (Session s : sessions.values()) {
            if (s.account == a) return s;
        }
        return null;
    }

    private boolean online(String fullId) {
        if (!fullId.endsWith("@" + DOMAIN)) return false;
        Account a = accounts.get(fullId.substring(0, fullId.lastIndexOf('@')));
        return a != null && sessionOf(a) != null;
    }

    // Sends now if the account is online, else keeps it for its next logon.
    private void deliver(Account a, int opcode, Writer payload) {
        Session s = sessionOf(a);
        if (s != null) {
            queue(s, opcode, payload);
        } else {
            byte[] data = payload.out.toByteArray();
            byte[] frame = new byte[data.length + 1];
            frame[0] = (byte) opcode;
            System.arraycopy(data, 0, frame, 1, data.length);
            a.pending.add(frame);
        }
    }

    private void tellWatchers(Account a, boolean online) {
        for (Session s : sessions.values()) {
            if (s.account != null && s.account != a && s.account.contacts.containsKey(a.fullId())) {
                queue(s, 105, status(a.fullId(), online));
            }
        }
    }

    private static Writer status(String fullId, boolean online) {
        return new Writer().string(fullId).u8(online ? OK : FAILED).string(online ? "Online" : "Offline").u8(0);
    }

    private static Writer registered(int slot, boolean on) {
        return new Writer().string(SERVICES[slot] + "." + DOMAIN + "/registered").u8(on ? OK : FAILED)
                .string(on ? "Online" : "Offline").u8(0);
    }

    // Frames

    private void queue(Session s, int opcode, Writer payload) {
        byte[] data = payload.out.toByteArray();
        s.sequence = (s.sequence + 1) & 0xFF;
        byte[] frame = new byte[data.length + 11];
        frame[0] = 'S';
        frame[1] = 1;
        frame[2] = 0;
        frame[3] = 66;
        frame[4] = (byte) opcode;
        frame[5] = (byte) s.sequence;
        frame[6] = (byte) (data.length >> 8);
        frame[7] = (byte) data.length;
        System.arraycopy(data, 0, frame, 8, data.length);
        frame[8 + data.length] = 'E';
        int sum = 0;
        for (int i = 0; i < data.length + 9; i++) sum += frame[i] & 0xFF;
        frame[9 + data.length] = (byte) (sum >> 8);
        frame[10 + data.length] = (byte) sum;
        s.out.add(frame);
        notifyAll();
    }

    static class Writer {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writer u8(int b) {
            out.write(b);
            return this;
        }

        Writer string(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            int n = Math.min(b.length, 255);
            out.write(n);
            out.write(b, 0, n);
            return this;
        }

        Writer bytes(byte[] b, int from) {
            out.write(b, from, b.length - from);
            return this;
        }
    }

    static class Reader {
        final byte[] data;
        int pos;
        final int end;

        Reader(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = Math.min(end, data.length);
        }

        int u8() {
            return pos < end ? data[pos++] & 0xFF : 0;
        }

        String string() {
            int n = Math.min(u8(), end - pos);
            String s = new String(data, pos, n, StandardCharsets.UTF_8);
            pos += n;
            return s;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
