/*
 * A background thread that sends each queued packet as its own HTTP POST and feeds the reply back.
 * About once a second it takes a packet from PacketProtocol.pollPacket, writes it through a new
 * PlainHttpStream, reads the whole reply into responseData, and splits that reply with nextFrame
 * into frames for enqueueReceived. After every exchange, whether or not it worked, it queues an
 * ack and closes the connection.
 */
package app.transport;

import java.io.ByteArrayOutputStream;

import javax.microedition.io.Connector;

import app.protocol.ByteCodec;

class PacketSender extends Thread {
    private String url;
    private PacketProtocol protocol;
    /**
     * Checked between steps, so cancel(false) lets the read in progress finish before run stops.
     */
    private boolean cancelled = false;
    private StreamConnection connection;
    private int responsePos;
    private byte[] responseData;

    public PacketSender(PacketProtocol aProtocol, String aUrl) {
        protocol = aProtocol;
        url = aUrl;
        connection = null;
    }

    public void run() {
        byte[] request;
        int result;
        while (!cancelled) {
            // A packet whose send fails is dropped, not put back on the queue.
            if ((request = protocol.pollPacket()) != null) { // Нужно отправить пакет -> отправляем
                if (sendRequest(request) == 0) { // результат отправки пакета -> получаем ответ
                    if ((result = readResponse()) > 0) {
                        byte[] packet;
                        while ((packet = nextFrame()) != null) {
                            protocol.enqueueReceived(packet); // принятый пакет помещаем в очередь
                        }
                    }
                }
                responseData = null;
                protocol.queueAck(); // квиток помещается в очередь на отправку
                closeConnection(); // Отключились
            }
            // Вышли из процедуры отправки
            try {
                // Runs also when nothing was polled, so the queue is checked about once a second.
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        closeConnection(); // отключились
    }

    public void cancel(boolean aNow) {
        cancelled = true;
        if (aNow) {
            closeConnection();
        }
    }

    /**
     * connection keeps pointing at the last stream after closing, so later calls close it again;
     * that close throws, and the exception is ignored here.
     */
    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns 0 once the packet is written, and -1 when cancelled or on any exception. The session
     * key is taken from protocol.sessionKey each time.
     */
    private int sendRequest(byte[] aData) {
        try {
            if (cancelled) {
                return -1;
            } else {
                // A new stream per packet, so each request carries the sessionKey that is current
                // at that moment.
                connection = new PlainHttpStream(protocol.sessionKey);
                connection.openWithTimeouts(url, Connector.READ_WRITE, false);
                connection.writeBytesRange(aData, 0, aData.length);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Collects the reply in 100-byte reads until read returns -1. Returns the byte count, or 0 for
     * an empty reply, a failed read or after cancel. responsePos is reset for nextFrame.
     */
    private int readResponse() {
        int bytes;
        byte[] buffer = new byte[100];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2000);
        while (!cancelled) {
            try {
                if ((bytes = connection.readBytesRange(buffer, 0, 100)) >= 0) {
                    baos.write(buffer, 0, bytes);
                    continue;
                }
            } catch (Exception e) {
                return 0;
            }
            // end of stream reached
            if (baos.size() > 0) {
                responseData = baos.toByteArray();
                baos = null;
                responsePos = 0;
                return responseData.length;
            } else {
                baos = null;
                return 0;
            }
        }
        return 0;
    }


    /**
     * Returns the next frame from responseData at responsePos, or null once no whole frame is
     * left. A leading 'A', 'K' or 'N' comes back as a 1-byte chunk; any other byte that is not 'S'
     * starts a scan that skips ahead to the next 'S'.
     */
    private byte[] nextFrame() {
        byte[] chunk = null;
        int frameLength, start, dataLen;
        int type = -1;
        if (responseData != null) {
            if (responsePos < responseData.length) {
                start = responsePos;
                switch (responseData[responsePos++]) {
                    case PacketProtocol.START_BYTE: type = 1;
                        break;
                    case 'A': type = 2;
                        break;
                    case 'K': type = 2;
                        break;
                    case 'N': type = 2;
                        break;
                }
                if (type == 2) { // однобайтовый ответ
                    chunk = new byte[1];
                    System.arraycopy(responseData, start, chunk, 0, 1);
                    return chunk;
                } else if (type < 0) {
                    while (responsePos < responseData.length) {
                        if (responseData[responsePos++] == PacketProtocol.START_BYTE) { // sync find: test data
                            start = responsePos - 1;
                            type = 1;
                            break;
                        }
                    }
                    if (type < 0) {
                        return chunk;
                    }
                }
                // если длина превышена - значит это данные
                if (responseData.length > start + 10) { // *sync found*
                    switch (responseData[responsePos++]) {
                        case 1: // версия 1
                            dataLen = ByteCodec.readShort(responseData, start + 6);
                            frameLength = dataLen + 11;
                            break;
                        case 2: // версия 2
                            dataLen = ByteCodec.readShort(responseData, start + 7);
                            frameLength = dataLen + 12;
                            break;
                        default:
                            return chunk;
                    }
                    if (dataLen < 0) {
                        return chunk;
                    }
                    // A frame longer than the bytes left returns null, which ends the loop in run;
                    // run then clears responseData, discarding the rest of the reply.
                    if (responseData.length - start >= frameLength) { // *data found*
                        responsePos = start + frameLength;
                        chunk = new byte[frameLength];
                        System.arraycopy(responseData, start, chunk, 0, frameLength);
                    }
                }
            }
        }
        return chunk;
    }
}
