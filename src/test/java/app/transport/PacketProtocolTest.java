package app.transport;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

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
    assertArrayEquals(new byte[] {'S', 1, 0, 66, 6, 1, 0, 3, 'h', 'i', '!', 'E', 0x01, (byte) 0xD7}, frame);

    int[] header = new int[3];
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    protocol.enqueueReceived(new byte[] {'A'});
    protocol.enqueueReceived(frame);
    assertEquals(3, protocol.receivePacket(header, data));
    assertArrayEquals(new int[] {66, 6, 0}, header);
    assertEquals("hi!", data.toString());

    // The same sequence again is a duplicate.
    protocol.enqueueReceived(frame.clone());
    assertEquals(-5, protocol.receivePacket(header, new ByteArrayOutputStream()));

    byte[] badSum = frame.clone();
    badSum[5] = 2;
    assertEquals(-10, protocol.receivePacket(header, feed(protocol, badSum)));
    byte[] badLength = frame.clone();
    badLength[5] = 3;
    badLength[7] = 4;
    assertEquals(-7, protocol.receivePacket(header, feed(protocol, badLength)));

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
  }

  static ByteArrayOutputStream feed(PacketProtocol protocol, byte[] frame)
  {
    protocol.enqueueReceived(frame);
    return new ByteArrayOutputStream();
  }

  @Test
  public void acksGiveWayToDataAndAtMostOneWaits() throws Exception
  {
    PacketProtocol protocol = new PacketProtocol();
    protocol.queueAck();
    protocol.queueAck();
    protocol.sendPacket(66, 14, null, 0, 0, 0);
    assertEquals(11, protocol.pollPacket().length);
    assertNull(protocol.pollPacket());
    protocol.queueAck();
    assertArrayEquals(new byte[] {'A'}, protocol.pollPacket());
  }
}
