/*
 * Frames messages into checksummed packets on a send queue and parses packets taken from a receive
 * queue, while the PacketSender thread made by start moves packets between those queues and the
 * server. The worker reaches the queues only through pollPacket, enqueueReceived and queueAck, and
 * each queue has its own lock object. start must run with MODE_ASYNC before reset, restart or
 * isIdle, which use that worker.
 */
package app.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.protocol.AppMain;
import app.protocol.ByteCodec;

public class PacketProtocol {
    public static final int MODE_ASYNC = 1;
    public static final char START_BYTE = 'S';
    public static final char END_BYTE = 'E';
    /**
     * A version 1 frame has 8 header bytes and 3 trailer bytes ('E' and a 2-byte checksum), so it
     * is aSize + 11 long; headerLength counts the extra header byte of version 2.
     */
    private final int headerLength = 9;
    private final int trailerLength = 3;
    private static byte[] ACK_PACKET = new byte[1];

    static {
        ACK_PACKET[0] = 'A';
    }

    public String sessionKey;
    public int state;
    /**
     * Both sequences start at 256, which no byte value equals, so the first received packet is
     * never a duplicate and the first sent one is numbered 1.
     */
    private int sendSequence;
    private int receiveSequence;
    private String url;
    private int mode;
    private Vector receiveQueue;
    private Vector sendQueue;
    private Object receiveLock;
    private Object sendLock;
    private PacketSender worker;
    private long lastActivity;

    public PacketProtocol() {
        sendSequence = 256;
        receiveSequence = 256;
        mode = 0;
        receiveQueue = new Vector(5);
        sendQueue = new Vector(5);
        receiveLock = new Object();
        sendLock = new Object();
    }

    /**
     * Any mode other than MODE_ASYNC creates no worker and returns false. The send queue is not
     * cleared here; restart clears it through reset first.
     */
    public boolean start(int aMode, String aUrl) {
        mode = aMode;
        url = aUrl;
        receiveSequence = 256;
        sendSequence = 256;
        state = 0;
        sessionKey = "";
        lastActivity = System.currentTimeMillis();
        synchronized (receiveLock) {
            receiveQueue.removeAllElements();
        }
        int result = 1;
        switch (mode) {
            case MODE_ASYNC:
                worker = new PacketSender(this, url);
                worker.start();
                break;
            default:
                result = 0;
                break;
        }
        return result != 0;
    }

    public boolean restart() throws Exception {
        reset(true);
        return start(mode, url);
    }

    /**
     * Returns 1 even when state is not 2 and nothing is queued; returns 0 only if sendPacket
     * throws.
     */
    public int sendDisconnect() {
        int result = 0;
        try {
            if (state == 2) { // отправить сигнал окончания сеанса
                sendPacket(66, 99, null, 0, 0, 0);
            }
            return 1;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Packs the phone model, the 4-byte int lang, the app version, "en" and the distributor code
     * into a 100-byte buffer with ByteCodec; only the pos bytes written are sent, as length field
     * 66 and opcode 88.
     */
    public int sendLogin() {
        int m,pos = 0;
        int result = 0;
        int lang = 1073741824;
        byte[] buffer = new byte[100];
        m = ByteCodec.writeStringWithEncoding(AppMain.phoneModel, buffer, pos, "UTF-8");
        pos += m;
        ByteCodec.writeInt(lang, buffer, pos);
        pos += 4;
        m = ByteCodec.writeStringWithEncoding(AppMain.appVersion, buffer, pos, "UTF-8");
        pos += m;
        m = ByteCodec.writeStringWithEncoding("en", buffer, pos, "UTF-8");
        pos += m;
        m = ByteCodec.writeStringWithEncoding(AppMain.distributorCode, buffer, pos, "UTF-8");
        pos += m;
        try {
            sendPacket(66, 88, buffer, 0, pos, 0);
            return 1;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Cancels the worker, closing its connection at once when aNow, and drops unsent packets;
     * received ones stay until the next start.
     */
    public void reset(boolean aNow) {
        worker.cancel(aNow);
        state = 0;
        sessionKey = "";
        synchronized (sendLock) {
            sendQueue.removeAllElements();
        }
    }

    /**
     * Returns the packet length aSize + 11, or -1 with nothing queued when aSize exceeds 10000.
     * With aData null the data area stays zero, as in the 11-byte packet from sendDisconnect.
     */
    public int sendPacket(int aLen, int aOpcode, byte[] aData, int aPos, int aSize, int aOptions) throws Exception {
        byte[] result;
        int pos, n;
        if (aSize <= 10000) {
            result = new byte[headerLength + aSize + trailerLength - 1];
        } else {
            return -1;
        }
        pos = 0;
        result[pos++] = START_BYTE;
        result[pos++] = 1; // версия протокола
        result[pos++] = (byte) ((aLen >> 8) & 0xFF);
        result[pos++] = (byte) (aLen & 0xFF);
        result[pos++] = (byte) (aOpcode & 0xFF);
        // The byte cast can make the stored value negative, but its low 8 bits run 1 to 255, then
        // 0, 1 again; e.g. 127 becomes -128 and is written as 0x80.
        sendSequence = (byte) (++sendSequence & 0xFF);
        result[pos++] = (byte) (sendSequence & 0xFF);
        result[pos++] = (byte) ((aSize >> 8) & 0xFF);
        result[pos++] = (byte) (aSize & 0xFF);
        if (aData != null) {
            System.arraycopy(aData, aPos, result, pos, aSize);
        }
        pos += aSize;
        result[pos++] = END_BYTE;
        n = checksum(result, 0, pos);
        result[pos++] = (byte) ((n >> 8) & 0xFF);
        result[pos++] = (byte) (n & 0xFF);
        // СФОРМИРОВАЛИ ПАКЕТ для ОТПРАВКИ, помещаем его в очередь отправки пакетов
        // PacketSender вытаскивает из очереди по 1-му элементу и отправляет на сервер
        synchronized (sendLock) { // сам в очередь, не разбираясь, что там уже лежит
            sendQueue.addElement(result);
        }
        return pos;
    }

    /**
     * Returns the data length after copying the data to aStream and filling aHeader[0] with the
     * length field, aHeader[1] with the opcode and aHeader[2] with 0 for an 'E' trailer or 1 for
     * 'M', so aHeader needs 3 slots. Otherwise returns -2 when nothing is queued, or -3 to -10 for
     * a rejected packet, which has already left the queue.
     */
    public int receivePacket(int[] aHeader, ByteArrayOutputStream aStream) throws Exception {
        int result = 0;
        int kk = -1, pos,len;
        int hlen = 100;

        boolean timeout;
        byte[] packet = null;
        int n = 0;
        while (packet == null) { // ждем пока не получим пакет
            synchronized (receiveLock) { // пытаемся забрать пакет из очереди PacketSender'а
                if (receiveQueue.size() > 0) { // есть пакет -> отдаем
                    packet = (byte[]) receiveQueue.elementAt(0);
                    receiveQueue.removeElementAt(0);
                }
            }
            timeout = true;
            long now = System.currentTimeMillis();
            // With an empty queue a call sleeps once for 0.5 s, then returns -2 or throws; the 120
            // s check uses the time read before the sleep.
            if (packet == null) { // не получили пакет -> спим 0.5 сек
                Thread.sleep(500);
                timeout = (now - lastActivity) > 120000;
                if (timeout) { // 2 минуты -> по таймауту исключение
                    lastActivity = now;
                    throw new IOException("Postman.recvPackage(): Receiving message time out");
                } else {
                    return -2; // пакета пока нет
                }
            }
            // Every packet taken refreshes lastActivity. Only these short replies loop again. They
            // are dropped, except 'N', which throws.
            lastActivity = now;
            if (packet.length < headerLength + 2) { // пришел пакет меньше 11, нулевой пакет/ответ 'N'
                if (packet[0] == 'N') {
                    throw new IOException("Postman.recvPackage(): Negative response");
                }
                packet = null;
            }
        }
        pos = 0;
        if (packet[pos++] != START_BYTE) { // начинаем с 'S' (START_BYTE)
            result = -3;
        } else {
            // Version 1 data starts at byte 8; version 2 has one more header byte, so its data
            // starts at byte 9. hlen keeps that offset for the length check and the copy.
            switch (packet[pos++] & 0xFF) { // версия протокола
                case 1:
                    kk = 1; // протокол v1
                    hlen = headerLength - 1;
                    break;
                case 2:
                    kk = 2; // протокол v2
                    hlen = headerLength;
                    break;
                default:
                    result = -4; // Garbage
                    kk = -1;
                    break;
            }
        }

        if (kk > 0) {
            aHeader[0] = ((packet[pos] & 0xFF) << 8) | (packet[pos + 1] & 0xFF);
            pos += 2;
            aHeader[1] = packet[pos++] & 0xFF; // 1-й байт после длины
            n = packet[pos++] & 0xFF;
            // The sequence is stored before the length, trailer and checksum checks, so it is kept
            // even for a packet those checks reject.
            if (n == receiveSequence) { // Duplicate packet
                result = -5;
            } else {
                receiveSequence = n;
            }
            if (kk == 2) { // в версии 2 есть дополнительный байт заголовка
                kk = packet[pos++] & 0xFF;
            } else {
                kk = 100; // dummy value
            }
            if (result >= 0) {
                switch (kk) {
                    case 100:
                        len = ((packet[pos] & 0xFF) << 8) | (packet[pos + 1] & 0xFF);
                        pos += 2;
                        // E.g. a version 1 packet with 5 data bytes must be exactly 5 + 8 + 3 = 16
                        // bytes long.
                        if (len + hlen + trailerLength != packet.length) {
                            result = -7; // Bad length
                        } else {
                            n = pos + len;
                            kk = packet[n];
                            switch (kk) {
                                case END_BYTE: // 'E'
                                    aHeader[2] = 0; // Normal packet
                                    break;
                                case 'M':
                                    aHeader[2] = 1;
                                    break;
                                default:
                                    result = -9; // Bad trailer symbol
                                    break;
                            }
                        }
                        if (result >= 0) {
                            n++;
                            kk = (packet[n] & 0xFF) << 8;
                            kk = kk | (packet[n + 1] & 0xFF);
                            if (kk != checksum(packet, 0, packet.length - 2)) {
                                result = -10; // Checksum error
                            }
                        }
                        if (result >= 0) {
                            aStream.write(packet, hlen, len);
                            result = len;
                        }
                        break;
                    default:
                        result = -6;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * A total of 70000 becomes 70000 & 0xFFFF = 4464.
     */
    public int checksum(byte[] data, int offset, int len) {
        int result = 0;
        for (int index = offset; index < offset + len; index++) {
            result += data[index] & 0xFF;
        }
        result &= 0xFFFF;
        return result;
    }

    public boolean isIdle() {
        synchronized (sendLock) {
            return sendQueue.size() == 0 || !worker.isAlive();
        }
    }

    /**
     * Returns null while two or more received packets are unread. Otherwise it drops leading nulls
     * and packets of 5 bytes or fewer, yet returns the last removed one when the queue empties:
     * [ack] yields the 1-byte ack, while [ack, login] drops the ack and returns the login packet.
     */
    byte[] pollPacket() {
        byte[] packet = null;
        synchronized (receiveLock) { // если непрочитанных пакетов больше 1 -> не отправляем, а ждем
            if(receiveQueue.size() > 1){
                return null;
            }
        }
        synchronized (sendLock) { // берем на отправку первый пакет длиннее 5 байт
            while (sendQueue.size() > 0) {
                packet = (byte[]) sendQueue.elementAt(0); // берем самый 1-й
                sendQueue.removeElementAt(0); // убираем самый 1-й
                if (packet != null) {
                    if (packet.length>5) {
                        break;
                    }
                }
            }
        }
        return packet;
    }

    int enqueueReceived(byte[] aPacket) {
        int n = 0;
        if (aPacket != null) {
            synchronized (receiveLock) {
                receiveQueue.addElement(aPacket);
                n = aPacket.length;
            }
        }
        return n;
    }

    /**
     * Only an empty queue gets the ack, so acks never stack up; a packet queued after it makes
     * pollPacket drop it.
     */
    void queueAck() {
        synchronized (sendLock) {
            if (sendQueue.size() == 0) {
                sendQueue.addElement(ACK_PACKET); // одиночный байт 'A'
            }
        }
    }
}
