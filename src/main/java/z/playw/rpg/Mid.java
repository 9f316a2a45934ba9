/*
 * Runs the MIDlet lifecycle and holds static helpers for record-store saves and debug logging. The
 * first startApp starts a worker thread whose run() creates the GameScreen, makes it current and
 * blocks in its loop; when that loop returns, the MIDlet destroys itself. pauseApp and later
 * startApp calls forward hide and show notifications to the same screen. Each save store holds a
 * single record: saveStore replaces every record with one new record, and loadStream reads back
 * only the first record.
 */
package z.playw.rpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Mid extends MIDlet implements Runnable {
    private static Mid instance;
    private static Display display;
    private static Thread thread;
    public static GameScreen gameScreen;
    /**
     * When false, log and printError do nothing, so all diagnostic output turns off together.
     */
    private static boolean logEnabled = true;

    public static void printError(Exception ex) {
      if(logEnabled) {
          ex.printStackTrace();
      }
    }

    public static void log(String logText) {
        if(logEnabled) {
            System.out.println(logText);
        }
    }

    public void startApp() {
        // startApp runs again after every pause, so only the first call, while instance is null,
        // creates the display reference and the worker thread.
        if (instance == null) {
            instance = this;
            display = Display.getDisplay(this);
            thread = new Thread(this);
            thread.start();
        }
        // On the first start gameScreen is still null here because the worker thread creates it,
        // and run() makes it current itself. The screen stays current while paused, so it is shown
        // again directly: setting it current anew would queue a hideNotify after the showNotify.
        if (gameScreen != null) {
            gameScreen.showNotify();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The system may destroy the MIDlet before run() made the screen, or after it was released.
        if (gameScreen != null) {
            gameScreen.releaseLabels();
            gameScreen.unloadResources();
        }
        gameScreen = null;
        GameScreen.uiLabels = null;
        System.gc();
    }

    public void pauseApp() {
        if ((gameScreen != null) && (!gameScreen.loading)) {
            gameScreen.hideNotify();
        }
    }

    public void run() {
        if (gameScreen == null) {
            gameScreen = new GameScreen();

            display.setCurrent(gameScreen);
        }
        // Once runLoop returns, the MIDlet tears itself down from the worker thread:
        // destroyApp(true) frees the screen, and notifyDestroyed tells the system not to call
        // destroyApp again.
        gameScreen.runLoop();
        try {
            destroyApp(true);
            notifyDestroyed();
            System.gc();
        } catch (MIDletStateChangeException ignored) {
        }
        // Cleared last, so a later startApp on this class would start a fresh thread.
        instance = null;
    }

    /**
     * Delete store.
     *
     * @param name String
     */
    public static void deleteStore(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Records are removed one by one before the store itself is deleted.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            // the store must be closed before it can be deleted
            rs.closeRecordStore();
            rs = null;
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
            // On failure the store is only closed, so it may remain with some records already
            // deleted.
            Mid.log("delet data" + name + "failed:" + ex.toString());
            closeStore(rs);
        }
    }

    public static void saveStore(String name, ByteArrayOutputStream out) {
        byte[] data = out.toByteArray();
        RecordStore store = null;
        try {
            // Every existing record is deleted before the single add, so the store always holds
            // exactly the one record that loadStream reads.
            RecordEnumeration records = (store = RecordStore.openRecordStore(name, true)).enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            closeStore(store);
        }
        try {
            // The caller's stream is closed even when the save failed, so it must not be reused
            // afterwards.
            out.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean hasStore(String name) {
        try {
            RecordStore store;
            // With createIfNecessary false, a missing store makes openRecordStore throw, and the
            // catch turns that into false.
            if ((store = RecordStore.openRecordStore(name, false)) == null) {
                Mid.log(name + "not found ");
                return false;
            }
            Mid.log(name + "found ");
            store.closeRecordStore();
        } catch (Exception ex) {
            Mid.log(name + "not found ");
            return false;
        }
        return true;
    }

    public static DataInputStream loadStream(String name) {
        RecordStore store = null;
        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore(name, false)).enumerateRecords(null, null, false);
            // Only the first record is read. Its bytes are in memory, so the returned stream stays
            // readable after the store closes. An empty or missing store throws, and null is
            // returned.
            byte[] data = records.nextRecord();
            ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
            DataInputStream dataInput = new DataInputStream(byteInput);
            store.closeRecordStore();
            return dataInput;
        } catch (Exception ex) {
            closeStore(store);
        }
        return null;
    }

    /** Closes a store that a failed save, load or delete left open. */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Key to char.
     *
     * @param key int
     * @return char
     */
    public static char keyToChar(int key) {
        // Maps only the codes -1 to -8 to small control chars; any other key yields '\b'. For
        // example, -5 gives '\2' and -2 gives '\6'. ScrollList's key switch tests for several of
        // these same chars.
        switch (key) {
            case -6:
                return '\0';
            case -7:
                return '\1';
            case -5:
                return '\2';
            case -2:
                return '\6';
            case -1:
                return '\5';
            case -3:
                return '\3';
            case -4:
                return '\4';
            case -8:
                return '\t';
        }
        return '\b';
    }

}
