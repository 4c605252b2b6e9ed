/*
 * Wraps a platform HttpConnection as a StreamConnection that sends one chunked POST with the
 * session key in an SKEY header. The three open variants differ only in the Connector.open
 * overload they call and then share openRequest. The single write opens the input stream, after
 * which reads return the response body until -1; opened gates every method.
 */
package app.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * One HTTP POST per open. After the body is written, the same connection is used only for reading,
 * and any further write throws WRITE_CLOSED_MESSAGE until close and a new open.
 */
public class PlainHttpStream implements StreamConnection {
    private static final String NOT_OPEN_MESSAGE = "Connection doesn't exist";
    private static final String WRITE_CLOSED_MESSAGE = "Http write session is over";
    protected HttpConnection connection;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    /**
     * Set last by openRequest and cleared by close; while it is false, reads, writes, flush,
     * isDataAvailable and close throw NOT_OPEN_MESSAGE.
     */
    protected boolean opened = false;
    protected String sessionKey;

    public PlainHttpStream(String key) {
        sessionKey = key;
    }

    /**
     * opened is set only after every header and the output stream are in place, so an exception
     * from any step leaves it false.
     */
    private void openRequest() throws IOException {
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("SKEY", sessionKey);
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Transfer-Encoding", "chunked");
        outputStream = ((OutputConnection) connection).openOutputStream();
        opened = true;
    }

    /**
     * Does nothing while already open, so a different URL is ignored until close.
     */
    public final void open(String aUrl) throws IOException {
        if (!opened) {
            connection = (HttpConnection) Connector.open(aUrl);
            openRequest();
        }
    }

    public final void openMode(String aUrl, int aAccessMode) throws IOException {
        if (!opened) {
            connection = (HttpConnection) Connector.open(aUrl, aAccessMode);
            openRequest();
        }
    }

    /**
     * aTimeoutMode is passed as the timeouts flag of Connector.open; PacketSender passes false.
     */
    public void openWithTimeouts(String aUrl, int aAccessMode, boolean aTimeoutMode) throws IOException {
        if (!opened) {
            connection = (HttpConnection) Connector.open(aUrl, aAccessMode, aTimeoutMode);
            openRequest();
        }
    }

    /**
     * Each close has its own try so that one failure still lets the rest close. Calling this on a
     * closed stream throws, so a second close fails.
     */
    public void close() throws IOException {
        if (opened) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
            opened = false;
        } else {
            throw new IOException(NOT_OPEN_MESSAGE);
        }
    }

    /**
     * False until a read or write has opened the input stream.
     */
    public boolean isDataAvailable() throws IOException {
        if (opened) {
            if (inputStream != null) {
                return inputStream.available() > 0;
            } else {
                return false;
            }
        } else {
            throw new IOException(NOT_OPEN_MESSAGE);
        }
    }

    /**
     * The input stream opens on first use; opening it before any write makes every later write
     * throw WRITE_CLOSED_MESSAGE.
     */
    public int readByte() throws IOException {
        if (opened) {
            if (inputStream == null) {
                inputStream = ((InputConnection) connection).openInputStream();
            }
            return inputStream.read();
        } else {
            throw new IOException(NOT_OPEN_MESSAGE);
        }
    }

    public int readBytes(byte[] aData) throws IOException {
        return readBytesRange(aData, 0, aData.length);
    }

    /**
     * Returns the count from InputStream.read, or -1 at the end of the response, which is how
     * readResponse knows the reply is complete.
     */
    public int readBytesRange(byte[] aData, int aOffset, int aLength) throws IOException {
        if (opened) {
            if (inputStream == null) {
                inputStream = ((InputConnection) connection).openInputStream();
            }
            return inputStream.read(aData, aOffset, aLength);
        } else {
            throw new IOException(NOT_OPEN_MESSAGE);
        }
    }


    /**
     * A write is allowed only while the input stream is unopened, and the input stream is opened
     * right after it, so the one byte written here is the whole body.
     */
    public void writeByte(int aByte) throws IOException {
        if (opened) {
            if (inputStream == null) {
                outputStream.write(aByte);
                inputStream = ((InputConnection) connection).openInputStream();
            } else {
                throw new IOException(WRITE_CLOSED_MESSAGE);
            }
        } else {
            throw new IOException(NOT_OPEN_MESSAGE);
        }
    }

    public void writeBytes(byte[] aData) throws IOException {
        writeBytesRange(aData, 0, aData.length);
    }

    /**
     * Same rule as writeByte: one call carries the whole body, so PacketSender passes the complete
     * packet at once, and any second call throws.
     */
    public void writeBytesRange(byte[] aData, int aOffset, int aLength) throws IOException {
        if (opened) {
            if (inputStream == null) {
                outputStream.write(aData, aOffset, aLength);
                inputStream = ((InputConnection) connection).openInputStream();
            } else {
                throw new IOException(WRITE_CLOSED_MESSAGE);
            }
        } else {
            throw new IOException(NOT_OPEN_MESSAGE);
        }
    }

    public void flush() throws IOException {
        if (opened) {
            outputStream.flush();
        } else {
            throw new IOException(NOT_OPEN_MESSAGE);
        }
    }
}
