/*
 * Acts as a second chat client for the tests. It speaks the frame protocol to ChatGateway over
 * plain HTTP POSTs sent straight to Harness.port, bypassing the proxy the emulator uses. The
 * constructor opens a session, registers and logs on, after which key and id identify the peer.
 * send builds and posts one frame. post splits each reply into frames and buffers them, and expect
 * claims the first buffered frame with a given opcode, polling with acks until one arrives. A Peer
 * must be created after Harness.start has set the port.
 */
package app.galratra;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;

/**
 * Another user of the gateway, speaking the wire protocol directly.
 */
class Peer
{
  /**
   * Empty until the 188 reply. ChatGateway takes an empty key only for the request that opens a
   * session.
   */
  String key = "";
  String id;
  String nick;
  private int sequence;
  /**
   * Frames received but not yet claimed. Frames of other opcodes wait here for a later expect.
   */
  private final List<byte[]> frames = new ArrayList<byte[]>();

  /**
   * Registers a new account and logs it on.
   */
  Peer(String nick) throws Exception
  {
    this.nick = nick;
    send(88, "peer", 1, 2, 3, 4, "1.8", "en", "");
    key = strings(expect(188), 0)[0];
    send(12, nick, "secret1", nick + "@mail.example");
    // The 112 reply reads as nick, the byte 101 for success, then the id, so strings gives the id
    // at index 2.
    id = strings(expect(112), 0)[2];
    logon();
  }

  String fullId()
  {
    return id + "@im.chatlink.example";
  }

  void logon() throws Exception
  {
    // ChatGateway reads and skips the first two bytes, then the id and password. The four trailing
    // bytes are not read.
    send(1, 0, 100, id, "secret1", 100, 100, 100, 100);
    expect(101);
  }

  /**
   * Sends one request; a String goes as a length byte and its UTF-8 bytes, an Integer as a byte.
   */
  void send(int opcode, Object... parts) throws Exception
  {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    for (Object part : parts)
    {
      if (part instanceof String)
      {
        byte[] b = ((String) part).getBytes(StandardCharsets.UTF_8);
        // write(int) keeps only the low eight bits, so a string of 256 bytes is sent with length
        // byte 0. The same applies to Integer parts above 255.
        payload.write(b.length);
        payload.write(b);
      }
      else
        payload.write((Integer) part);
    }
    byte[] data = payload.toByteArray();
    // Eight header bytes, then the payload, then 'E' and a two-byte checksum: 11 bytes of framing.
    // Byte 2 stays 0.
    byte[] frame = new byte[data.length + 11];
    frame[0] = 'S';
    frame[1] = 1;
    frame[3] = 66;
    frame[4] = (byte) opcode;
    // The byte cast makes the sequence wrap after 255.
    frame[5] = (byte) ++sequence;
    frame[6] = (byte) (data.length >> 8);
    frame[7] = (byte) data.length;
    System.arraycopy(data, 0, frame, 8, data.length);
    frame[8 + data.length] = 'E';
    int sum = 0;
    // The checksum is the sum of every byte up to and including 'E', big-endian. For "hi!" under
    // opcode 6 and sequence 1 it is 471, giving bytes 0x01 0xD7.
    for (int i = 0; i < data.length + 9; i++)
      sum += frame[i] & 0xFF;
    frame[9 + data.length] = (byte) (sum >> 8);
    frame[10 + data.length] = (byte) sum;
    post(frame);
  }

  /**
   * Polls until a frame with this opcode arrives and returns its payload.
   */
  byte[] expect(int opcode) throws Exception
  {
    // Each miss posts an ack, which ChatGateway holds for up to two seconds when nothing is
    // queued. Fifteen tries can therefore wait about thirty seconds.
    for (int tries = 0; tries < 15; tries++)
    {
      for (int i = 0; i < frames.size(); i++)
      {
        byte[] frame = frames.get(i);
        if ((frame[4] & 0xFF) == opcode)
        {
          // Removing the claimed frame lets a second expect for the same opcode get the next
          // frame.
          frames.remove(i);
          byte[] payload = new byte[frame.length - 11];
          System.arraycopy(frame, 8, payload, 0, payload.length);
          return payload;
        }
      }
      post(new byte[] {'A'});
    }
    fail(nick + " got no reply " + opcode);
    return null;
  }

  private void post(byte[] body) throws Exception
  {
    // NO_PROXY keeps the http.proxyHost set for the emulator from applying to these requests.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Harness.port + "/").openConnection(Proxy.NO_PROXY);
    c.setRequestMethod("POST");
    c.setRequestProperty("SKEY", key);
    c.setDoOutput(true);
    OutputStream out = c.getOutputStream();
    out.write(body);
    out.close();
    InputStream in = c.getInputStream();
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) >= 0)
      reply.write(b);
    in.close();
    byte[] r = reply.toByteArray();
    // A reply ends with 'A', or is just 'N' for an unknown key, and either byte stops the split. A
    // frame's length is bytes 6 and 7 plus the 11 framing bytes.
    for (int pos = 0; pos < r.length && r[pos] == 'S'; )
    {
      int length = (((r[pos + 6] & 0xFF) << 8) | (r[pos + 7] & 0xFF)) + 11;
      byte[] frame = new byte[length];
      System.arraycopy(r, pos, frame, 0, length);
      frames.add(frame);
      pos += length;
    }
  }

  /**
   * Reads the payload's strings after skipping some single bytes; a byte of 100 or more before a
   * string is also skipped.
   */
  static String[] strings(byte[] payload, int skip)
  {
    List<String> out = new ArrayList<String>();
    int pos = skip;
    while (pos < payload.length)
    {
      int n = payload[pos++] & 0xFF;
      // Bytes 100 and 101 are taken as result values and kept as "100" or "101"; any other byte is
      // read as a string length.
      if (n >= 100 && n <= 101)
      {
        out.add(Integer.toString(n));
        continue;
      }
      out.add(new String(payload, pos, n, StandardCharsets.UTF_8));
      pos += n;
    }
    return out.toArray(new String[0]);
  }
}
