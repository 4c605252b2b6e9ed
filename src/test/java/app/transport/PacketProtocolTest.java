/*
 * Tests PacketProtocol's framing, error codes and queueing without a gateway. Frames built by
 * sendPacket are read back with pollPacket and fed to receivePacket through enqueueReceived; one
 * test answers the HTTP exchange itself on a loopback socket. receivePacket returns the payload
 * length and fills header, or returns a negative code.
 */
package app.transport;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.*;

public class PacketProtocolTest
{
  @Test
  public void framesRoundTripAndBadFramesAreRefused() throws Exception
  {
    PacketProtocol protocol = new PacketProtocol();
    protocol.start(0, "http://gateway.example:8080");
    protocol.sendPacket(66, 6, new byte[] {'h', 'i', '!'}, 0, 3, 0);
    byte[] frame = protocol.pollPacket();
    // The bytes up to 'E' sum to 471, which is 0x01D7.
    assertArrayEquals(new byte[] {'S', 1, 0, 66, 6, 1, 0, 3, 'h', 'i', '!', 'E', 0x01, (byte) 0xD7}, frame);

    int[] header = new int[3];
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // The leading ack 'A' is skipped, and the frame after it is read.
    protocol.enqueueReceived(new byte[] {'A'});
    protocol.enqueueReceived(frame);
    assertEquals(3, protocol.receivePacket(header, data));
    assertArrayEquals(new int[] {66, 6, 0}, header);
    assertEquals("hi!", data.toString());

    // The same sequence again is a duplicate.
    protocol.enqueueReceived(frame.clone());
    assertEquals(-5, protocol.receivePacket(header, new ByteArrayOutputStream()));

    byte[] badSum = frame.clone();
    // Changing the sequence byte without fixing the checksum gives -10.
    badSum[5] = 2;
    assertEquals(-10, protocol.receivePacket(header, feed(protocol, badSum)));
    byte[] badLength = frame.clone();
    // Sequence 3 passes the duplicate check, but a stated length of 4 with only 3 payload bytes
    // gives -7.
    badLength[5] = 3;
    badLength[7] = 4;
    assertEquals(-7, protocol.receivePacket(header, feed(protocol, badLength)));

    // 'N' is what ChatGateway answers for an unknown session key, and here it makes receivePacket
    // throw. After that the queue is empty and -2 comes back.
    protocol.enqueueReceived(new byte[] {'N'});
    try
    {
      protocol.receivePacket(header, new ByteArrayOutputStream());
      fail("a negative reply must throw");
    }
    catch (IOException expected)
    {
    }
    assertEquals(-2, protocol.receivePacket(header, new ByteArrayOutputStream()));

    // Data packets keep the session alive: after two minutes of them, one empty poll is no timeout.
    Field lastActivity = PacketProtocol.class.getDeclaredField("lastActivity");
    lastActivity.setAccessible(true);
    // 121 seconds back, just past two minutes.
    lastActivity.setLong(protocol, System.currentTimeMillis() - 121000);
    protocol.sendPacket(66, 6, new byte[] {'o', 'k'}, 0, 2, 0);
    // The frame just sent is fed back in as received.
    assertEquals(2, protocol.receivePacket(header, feed(protocol, protocol.pollPacket())));
    assertEquals(-2, protocol.receivePacket(header, new ByteArrayOutputStream()));
  }

  /**
   * Queues a frame and returns a fresh buffer, so that a single expression can both feed and
   * receive.
   */
  static ByteArrayOutputStream feed(PacketProtocol protocol, byte[] frame)
  {
    protocol.enqueueReceived(frame);
    return new ByteArrayOutputStream();
  }

  /**
   * Reads one request and returns the last byte of its body.
   */
  static int lastByte(Socket socket) throws IOException
  {
    socket.setSoTimeout(10000);
    InputStream in = socket.getInputStream();
    StringBuilder head = new StringBuilder();
    // Headers are read one byte at a time up to the blank line. The body length comes from
    // Content-Length, matched in any case.
    for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; )
      head.append((char) c);
    String lower = head.toString().toLowerCase();
    int at = lower.indexOf("content-length:") + 15;
    int length = Integer.parseInt(lower.substring(at, lower.indexOf('\r', at)).trim());
    int b = -1;
    for (int i = 0; i < length; i++)
      b = in.read();
    // -1 when the body is empty.
    return b;
  }

  @Test
  public void aReplyCutShortEndsTheExchange() throws Exception
  {
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    server.setSoTimeout(10000);
    PacketProtocol protocol = new PacketProtocol();
    // Async mode sends on its own, so the test only answers on the socket. Opcode 14 with no
    // payload makes the first request.
    protocol.start(PacketProtocol.MODE_ASYNC, "http://127.0.0.1:" + server.getLocalPort() + "/");
    protocol.sendPacket(66, 14, null, 0, 0, 0);
    try
    {
      Socket first = server.accept();
      lastByte(first);
      // The chunk promises 16 bytes, and the connection closes after one.
      first.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\nS".getBytes("US-ASCII"));
      first.close();
      // The sender drops that reply and goes on to send its ACK.
      Socket second = server.accept();
      assertEquals('A', lastByte(second));
      second.close();
    }
    finally
    {
      // Runs even when an assertion fails, so the protocol is reset and the server socket closed.
      protocol.reset(true);
      server.close();
    }
  }

  @Test
  public void acksGiveWayToDataAndAtMostOneWaits() throws Exception
  {
    PacketProtocol protocol = new PacketProtocol();
    protocol.queueAck();
    protocol.queueAck();
    protocol.sendPacket(66, 14, null, 0, 0, 0);
    // 11 bytes is a frame with an empty payload. The two acks queued before it are not sent after
    // it.
    assertEquals(11, protocol.pollPacket().length);
    assertNull(protocol.pollPacket());
    protocol.queueAck();
    // An ack queued alone goes out as the single byte 'A'.
    assertArrayEquals(new byte[] {'A'}, protocol.pollPacket());
  }
}
