/*
 * A one-request HTTP POST stream like PlainHttpStream, with the same headers and write rules,
 * whose reads are limited in time. readByte and readBytesRange each schedule a TimeoutTask that
 * calls close after TIMEOUT_MS and cancel it when the read ends, so close is where the timer
 * thread and the reading thread meet, and opened tells later calls whether the stream is still
 * usable.
 */
package app.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class TimeoutHttpStream implements StreamConnection {
    private static final String NOT_OPEN_MESSAGE = "Connection doesn't exist";
    private static final String WRITE_CLOSED_MESSAGE = "Http write session is over";
    protected HttpConnection connection;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected boolean opened = false;
    protected String sessionKey;
    /**
     * Applies per read call, not per response: a reply read in many calls may take longer than 35
     * s overall, as long as no single read blocks that long.
     */
    public static final long TIMEOUT_MS = 35000;

    public TimeoutHttpStream(String key) {
        sessionKey = key;
    }

    /**
     * opened is set only after the headers and the output stream are ready, so a failed step
     * leaves it false.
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
     * Does nothing while already open. Call close before reopening.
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
     * aTimeoutMode is the timeouts flag of Connector.open, separate from the 35 s timer that
     * guards reads.
     */
    public void openWithTimeouts(String aUrl, int aAccessMode, boolean aTimeoutMode) throws IOException {
        if (!opened) {
            connection = (HttpConnection) Connector.open(aUrl, aAccessMode, aTimeoutMode);
            openRequest();
        }
    }

    /**
     * May run on the timer thread through TimeoutTask while another thread is still in read. Each
     * close has its own try so one failure does not stop the rest, and a call on a closed stream
     * throws NOT_OPEN_MESSAGE.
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
     * False until a read or write has opened the input stream; no timer is involved here.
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

    public int readByte() throws IOException {
        if (opened) {
            if (inputStream == null) {
                inputStream = ((InputConnection) connection).openInputStream();
            }
            // Every read starts a new Timer with its own background thread. If the read is still
            // blocked after 35 s, TimeoutTask runs close to end the wait.
            Timer timer = new Timer();
            timer.schedule(new TimeoutTask(this), TIMEOUT_MS);
            // Stops the timer thread once the read returns or throws. If the timeout already fired,
            // opened is now false, and every later call throws NOT_OPEN_MESSAGE.
            try {
                return inputStream.read();
            } finally {
                timer.cancel();
            }
        } else {
            throw new IOException(NOT_OPEN_MESSAGE);
        }
    }

    public int readBytes(byte[] aData) throws IOException {
        return readBytesRange(aData, 0, aData.length);
    }

    public int readBytesRange(byte[] aData, int aOffset, int aLength) throws IOException {
        if (opened) {
            if (inputStream == null) {
                inputStream = ((InputConnection) connection).openInputStream();
            }
            // Same guard as readByte: the task is cancelled in finally, so a read that finishes
            // within 35 s never triggers close.
            Timer timer = new Timer();
            timer.schedule(new TimeoutTask(this), TIMEOUT_MS);
            try {
                return inputStream.read(aData, aOffset, aLength);
            } finally {
                timer.cancel();
            }
        } else {
            throw new IOException(NOT_OPEN_MESSAGE);
        }
    }


    /**
     * Writes are not timed. A write is allowed only before the input stream exists, and the input
     * stream is opened right after it, so the one byte written here is the whole body.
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
     * One call carries the whole body; a second call throws WRITE_CLOSED_MESSAGE, or
     * NOT_OPEN_MESSAGE if a read timeout has already closed the stream.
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

    // Closes the stream when a read blocks longer than TIMEOUT_MS
    private static class TimeoutTask extends TimerTask {
        /**
         * The stream to close; there is one task per read call, so each task holds the stream only
         * until its timer is cancelled or fires.
         */
        private final TimeoutHttpStream owner;

        private TimeoutTask(TimeoutHttpStream aOwner) {
            owner = aOwner;
        }

        /**
         * close throws when the stream is already closed, for example by a normal close that ran
         * first. That exception is ignored here.
         */
        public void run() {
            try {
                owner.close();
            } catch (IOException e) {
            }
        }
    }
}
