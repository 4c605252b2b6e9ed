package app.protocol;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Simple logging facility that stores log messages to a persistent record store.
 */
public class TraceLogger implements CommandListener
{
    /**
     * The record store name is shared by every instance, so all loggers write to one store.
     */
    private static final String RECORD_STORE_NAME = "J2meTrace";

    /**
     * Static, so the store is opened once and reused by every later TraceLogger.
     */
    private static RecordStore store = null;

    private Displayable backScreen = null;

    private TraceForm traceForm;

    public TraceLogger()
    {
        setupUi();
    }

    /**
     * If opening the store throws, the error is swallowed and store stays null.
     */
    private void setupUi()
    {
        traceForm = new TraceForm(this);

        traceForm.addCommand(new Command("Back", Command.BACK, 1));
        traceForm.addCommand(new Command("Clear", Command.SCREEN, 2));
        traceForm.setCommandListener(this);

        try
        {
            if (store == null)
                store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
        }
        catch (RecordStoreException e)
        {
        }
    }

    /**
     * Logs a message.
     */
    public void log(String logEntryStr)
    {
        Calendar now = Calendar.getInstance();
        // Calendar.HOUR is the 12-hour field (0 to 11), and no field is zero-padded, so 3:05:09 PM
        // is written as "3:5:9".
        String timestamp = Integer.toString(now.get(Calendar.HOUR))
                           + ":"
                           + Integer.toString(now.get(Calendar.MINUTE))
                           + ":"
                           + Integer.toString(now.get(Calendar.SECOND));
        logEntryStr = timestamp + " " + logEntryStr;

        try
        {
            // Convert to a byte array
            byte[] logEntry = logEntryStr.getBytes();

            // Add the entry to the RMS
            store.addRecord(logEntry, 0, logEntry.length);

            // Lines reach the form only while it is on screen; entries logged while it is hidden
            // go only to the record store.
            if (traceForm == AppMain.display.getCurrent())
            {
                traceForm.addLine(logEntryStr);

                // Cause a repaint to occur so the new log entries become visible.
                AppMain.display.callSerially(traceForm);
            }

            // Keep at most 50 entries by deleting the oldest record.
            if (store.getNumRecords() > 50)
            {
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                // With no filter or comparator, the order of the enumeration is left to the
                // implementation, so the oldest is the lowest record id.
                int oldestRecordId = re.nextRecordId();
                while (re.hasNextElement())
                    oldestRecordId = Math.min(oldestRecordId, re.nextRecordId());

                store.deleteRecord(oldestRecordId);
                re.destroy();
            }
        }
        catch (RecordStoreException e)
        {
        }
    }


    /**
     * Fills the form with the stored entries, newest on top, and shows it. Back returns to
     * prevScreen.
     */
    public void onShow(Displayable prevScreen)
    {
        backScreen = prevScreen;
        traceForm.deleteAll();
        try
        {
            // Record ids grow with each entry, so counting them down lists the newest first.
            int left = store.getNumRecords();
            for (int id = store.getNextRecordID() - 1; left > 0; id--)
            {
                try
                {
                    traceForm.append(new StringItem(null, new String(store.getRecord(id))));
                    left--;
                }
                catch (InvalidRecordIDException e)
                {
                }
            }
        }
        catch (RecordStoreException e)
        {
        }
        AppMain.show(traceForm);
    }

    /**
     * Handles events from the log form.
     */
    public void commandAction(Command cmd, Displayable disp)
    {

        // Commands are told apart by type alone, so any SCREEN command clears and any BACK command
        // goes back.
        if (cmd.getCommandType() == Command.SCREEN)
        {
            clearLog();

        }
        else if (cmd.getCommandType() == Command.BACK)
        {
            AppMain.show(backScreen);
        }
    }

    public void close()
    {
        try
        {
            store.closeRecordStore();
            store = null;
        }
        catch (RecordStoreException e)
        {
        }
    }

    /**
     * Deletes the stored entries and the lines on the form.
     */
    public void clearLog()
    {
        try
        {
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement())
                store.deleteRecord(re.nextRecordId());
            re.destroy();
        }
        catch (RecordStoreException e)
        {
        }
        traceForm.deleteAll();
    }

    /**
     * Lines may be queued from any thread under lock, and run() moves them into the form when it
     * is passed to callSerially.
     */
    private static class TraceForm extends Form implements Runnable
    {
        private Vector pendingLines;
        private Object lock;
        private final TraceLogger logger;

        public TraceForm(TraceLogger logger)
        {
            super("Trace Logs");
            this.logger = logger;
            pendingLines = new Vector();
            lock = new Object();
        }

        public void addLine(String line)
        {
            synchronized (lock)
            {
                pendingLines.addElement(line);
            }
        }

        public void run()
        {
            synchronized (lock)
            {
                for (int i = 0; i < pendingLines.size(); ++i)
                {
                    // Each line is inserted at index 0, so the newest is on top and a batch
                    // appears in reverse order of arrival.
                    insert(0, new StringItem(null, (String) pendingLines.elementAt(i)));
                }
                pendingLines.removeAllElements();
            }
            // Drops the bottom (oldest) items until at most 50 remain, the same cap the record
            // store keeps.
            while (size() > 50)
            {
                delete(size() - 1);
            }
        }
    }
}
