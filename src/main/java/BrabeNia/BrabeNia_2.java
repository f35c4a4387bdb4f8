package BrabeNia;

import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 *
 * Main class and application object for the BrabeNia
 * decompression program.
 * 
 */
public class BrabeNia_2 extends MIDlet {

    /*
     * Data Variables
     */
    // Application name.
    public static final String NAME = "BrabeNia";
    // Version number.
    public static final String VERSION = "4.0 - Metric";
    // RecordStore names.
    public static final String registrationStoreName = "Reg32a";
    /**
     * Store names fix the on-device data layout; changing them leaves earlier stored data unread.
     */
    public static final String settingsStoreName = "Set32a";
    public static final String gasdataStoreName = "Gas32a";
    public static final String divedataStoreName = "Dive32a";
    //
    // Application definitions and override variables.
    public static long MAX_O2;
    public static long MAX_HE;
    public static int MAX_DIVES;
    public static int MAX_MIXES;
    public static int MAX_LEVELS;
    public static int MAX_DECO_MIXES;
    // Metric units
    public static long MAX_DIVE_DEPTH;
    // VPM
    public static int MAX_SEGMENTS = 60;
    /**
     * Static limits are shared by every object that sizes arrays from them.
     */
    public static int MAX_CCR_DECO_SETTINGS = 2;
    // GF
    public static long MAX_ALTITUDE = 5000;
    public static long MAX_GRADIENTFACTOR = 120;
    public static long MIN_GRADIENTFACTOR = 0;
    public static String MAX_PO2 = "2.0";
    // Registration
    public static boolean registered;
    public static long registrationNumber;
    public static long registrationKey;
    // Registration record store object.
    public static RecordStore registrationStore;
    private UserInterface ui;
    private Display display;

    /*
     * Creates a new application object.
     */
    public BrabeNia_2() {
        /*
         * Nothing to do here, just allowing default constructor.
         */
    }

    /*
     * Called by the jme when the application is started.
     */
    public void startApp() {
        // On a resume the running interface is kept, with its screen and data.
        if (ui != null) {
            return;
        }
        /*
         * Initialize application. First we check if the program is registered,
         * then we set all the program limits that are dependant on the
         * registration status, finally we initialize the user interface object.
         */
        checkRegistration();
        // The limits must be set before UserInterface is built, as the data arrays are sized from
        // them.
        if (registered) {
            setRegisteredValues();
        } else {
            setUnRegisteredValues();
        }
        /*
         * Get a reference to the system Display object and our UserInterface
         * class
         */
        display = Display.getDisplay(this);
        ui = new UserInterface(display, this);
		// The interface runs on its own thread; destroyApp stops it through ui.stopIt.
		ui.start();
    }

    /*
     * Called by jme when this application has been paused.
     */
    public void pauseApp() {
        /*
         * Not yet implemented.
         */
    }

    /*
     * Called by jme when this application is destroyed.
     */
    public void destroyApp(boolean unconditional) {
        /*
         * Stop the user interface; unconditional is ignored.
         */
 		ui.stopIt();
    }

    /*
     * Causes a normal shutdown of the application.  Invokes the destroyApp()
     * method and then invokes the notifyDestroyed() method to shutdown the jme.
     */
    public void endMIDlet() {
        /*
         * Stop the user interface.
         */
        destroyApp(false);
        /*
         * Stop the jme.
         */
        notifyDestroyed();
    }

    /*
     * Program limits for the registered version.
     */
    public void setRegisteredValues() {
        /*
         * Values for registered application.
         */
        MAX_DIVES = 10;
        // Both variants share these limits; only the gas percentage limits below differ.
        MAX_MIXES = 10;
        MAX_LEVELS = 5;
        MAX_DECO_MIXES = 5;
        // Metric units
        MAX_DIVE_DEPTH = 150;
        /*
         * Oxygen and helium percent in mix.
         */
        MAX_O2 = 100;
        MAX_HE = 100;
    }

    /*
     * Program limits for the un-registered version.
     */
    public void setUnRegisteredValues() {
        /*
         * Values for un-registered application.
         */
        MAX_DIVES = 10;
        MAX_MIXES = 10;
        MAX_LEVELS = 5;
        MAX_DECO_MIXES = 5;
        // Metric units
        MAX_DIVE_DEPTH = 150;
        /*
         * Oxygen and helium percent in mix.
         */
        MAX_O2 = 40;
        // Unregistered use allows no helium and at most 40% oxygen.
        MAX_HE = 0;
    }

    /*
     * If the data store doesn't exist, create a user number and user key for this
     * instance of the program. Otherwise read the stored registration status.
     */
    private void checkRegistration() {
        boolean returnValue;
        returnValue = true;
        // Check if the registration store exists.
        registrationStore = null;
        try {
            // Opening without create fails if the store is missing, which marks a first run.
            registrationStore = RecordStore.openRecordStore(registrationStoreName, false);
        } catch (Exception e) {
            returnValue = false;
        }
        if (!returnValue) {
            // The registration store doesn't exist, so create a user number and user
            // key.
            String currentTimeMillis;
            String shrinkedStr;
            currentTimeMillis = Long.toString((new Date()).getTime());
            // Keeps the last 5 digits of the millisecond clock as the user number.
            currentTimeMillis = currentTimeMillis.substring(currentTimeMillis.length() - 5, currentTimeMillis.length());
            registrationNumber = Long.parseLong(currentTimeMillis);
            shrinkedStr = Long.toString(16354 * Long.parseLong(currentTimeMillis.substring(2, 3)) + 98763 * Long.parseLong(currentTimeMillis.substring(4, 5)) + 73643 * Long.parseLong(currentTimeMillis.substring(0, 1)) + 23483 * Long.parseLong(currentTimeMillis.substring(1, 2)) + 13646 * Long.parseLong(currentTimeMillis.substring(3, 4)));
            // The key is the first 5 digits of a weighted sum of the number's digits; a shorter
            // sum would make this substring throw.
            registrationKey = Long.parseLong(shrinkedStr.substring(0, 5));
            try {
                registrationStore = RecordStore.openRecordStore(registrationStoreName, true);
                String stringToStore;
                stringToStore = "false";
                // Records get ids 1, 2 and 3 in this order; the read branch below depends on it.
                registrationStore.addRecord(stringToStore.getBytes(), 0, stringToStore.length());
                stringToStore = Long.toString(registrationNumber);
                registrationStore.addRecord(stringToStore.getBytes(), 0, stringToStore.length());
                stringToStore = Long.toString(registrationKey);
                registrationStore.addRecord(stringToStore.getBytes(), 0, stringToStore.length());
                registrationStore.closeRecordStore();
            } catch (Exception e) {
            }
            // A failed write is ignored, so the next start may repeat first-run setup with a new
            // number.
            registered = false;
        } else {
            // The registration data exists, read the information.
            String registeredString;
            registeredString = "false";
            try {
                // If any read fails the string stays "false", so the program runs unregistered.
                registeredString = new String(registrationStore.getRecord(1));
                registrationNumber = Long.parseLong(new String(registrationStore.getRecord(2)));
                registrationKey = Long.parseLong(new String(registrationStore.getRecord(3)));
        
                registrationStore.closeRecordStore();
            } catch (Exception e) {
            }
            // Any stored value other than "false" counts as registered.
            if (registeredString.trim().equals("false")) {
                registered = false;
            } else {
                registered = true;
            }
        }
    }

    /*
     * Register the program.
     */
    public void registerProgram() {
        try {
            // The store is rebuilt so the flag is again record 1 ahead of the number and key;
            // deleting throws if the store is missing, skipping the rewrite.
            RecordStore.deleteRecordStore(registrationStoreName);
            registrationStore = RecordStore.openRecordStore(registrationStoreName, true);
            String stringToStore;
            stringToStore = "true";
            // Registration takes effect on the next start, since the limits are only chosen in
            // startApp.
            registrationStore.addRecord(stringToStore.getBytes(), 0, stringToStore.length());
            stringToStore = Long.toString(registrationNumber);
            registrationStore.addRecord(stringToStore.getBytes(), 0, stringToStore.length());
            stringToStore = Long.toString(registrationKey);
            registrationStore.addRecord(stringToStore.getBytes(), 0, stringToStore.length());
            registrationStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
