package app.transport;

import java.io.IOException;

/**
 * Implemented by PlainHttpStream and TimeoutHttpStream, where one open carries one request: a
 * single write, then reads of the response. close is needed before the next open.
 */
public interface StreamConnection {

    void open(String aURL) throws IOException;

    void openMode(String aURL, int aType) throws IOException;

    void openWithTimeouts(String aURL, int aType, boolean aErrorMode) throws IOException;

    void close() throws IOException;

    int readByte() throws IOException;

    int readBytes(byte aData[]) throws IOException;

    int readBytesRange(byte aData[], int aStart, int aCount) throws IOException;

    void writeBytes(byte aData[]) throws IOException;

    void writeBytesRange(byte aData[], int aStart, int aCount) throws IOException;

    void writeByte(int aByte) throws IOException;

    void flush() throws IOException;

    boolean isDataAvailable() throws IOException;
}
