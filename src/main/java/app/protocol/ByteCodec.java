/*
 * Big-endian encoding helpers for event and packet buffers: ints and shorts are written most
 * significant byte first, and strings as a one-byte length followed by at most 255 encoded bytes.
 * Reads mirror the writes, and an unsupported encoding falls back to the platform default.
 */
package app.protocol;

public class ByteCodec
{
    public static void writeInt(int value, byte[] buffer, int offset)
    {
        // For example, 0x01020304 at offset 0 gives bytes 01 02 03 04.
        buffer[offset] = (byte) ((value >> 24) & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 16) & 0xFF);
        buffer[offset + 2] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 3] = (byte) ((value) & 0xFF);
    }

    public static void writeShort(short value, byte[] buffer, int offset)
    {
        buffer[offset] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 1] = (byte) ((value) & 0xFF);
    }

    public static int readInt(byte[] buffer, int offset)
    {
        // Masking with 0xFF stops sign extension; without it, a byte such as 0x80 would set all
        // the higher bits.
        return ((buffer[offset] & 0xFF) << 24)
                | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8)
                | (buffer[offset + 3] & 0xFF);
    }

    public static short readShort(byte[] buffer, int offset)
    {
        // The cast back to short restores the sign, so bytes FF FE read as -2.
        return (short) (((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF));
    }

    public static int writeStringWithEncoding(String str, byte[] buffer, int offset, String encoding) {
        int counts = 0;
        byte[] strBytes;

        try {
            strBytes = str.getBytes(encoding);
        } catch (Exception ex) {
            strBytes = str.getBytes();
        }
        // Longer strings are cut at byte 255 regardless of character boundaries; a 300-byte string
        // writes 255 bytes and returns 256.
        counts = strBytes.length > 255 ? 255 : strBytes.length;
        buffer[offset] = (byte) counts;
        System.arraycopy(strBytes, 0, buffer, offset + 1, counts);

        // Returns the bytes written, including the length byte, so callers can advance their
        // offset by it.
        return counts + 1;
    }

    public static int writeString(String str, byte buffer[], int offset) {
        return writeStringWithEncoding(str, buffer, offset, "ASCII");
    }

    /**
     * Reads a given byte range and consumes no length prefix; the caller passes the offset and
     * length itself.
     */
    public static String readString(byte[] buffer, int offset, int length) {
        return readStringWithEncoding(buffer, offset, length, "ASCII");
    }

    public static String readStringWithEncoding(byte[] buffer, int offset, int length, String encoding) {
        String res = "";

        try {
            res = new String(buffer, offset, length, encoding);
        } catch (Exception ex) {
            res = new String(buffer, offset, length);
        }
        // trim drops leading and trailing characters up to the space character, including zero
        // padding.
        return res.trim();
    }

    public static void skipBytes(byte[] buffer, int offset, int length) {

    }

    // Returns true if the encoded string is longer than limitLength.
    public static boolean isLongerThanEncoded(String str, int limitLength, String encoding) {
        byte[] strBytes;

        try {
            strBytes = str.getBytes(encoding);
        } catch (Exception ex) {
            strBytes = str.getBytes();
        }

        // Compares the encoded byte length, not the character count; an equal length returns
        // false.
        if (limitLength < strBytes.length) {
            return true;
        }

        return false;
    }

    public static boolean isLongerThan(String str, int limitLength) {
        return isLongerThanEncoded(str, limitLength, "ASCII");
    }
}
