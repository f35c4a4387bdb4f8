/*
 * Drives the main menu of the emulated program through the Phone helper, which fires commands by
 * label and waits for screens and alerts by title. The tests cover refused registration keys, the
 * help alert and exiting.
 */
package BrabeNia;

import static BrabeNia.Planner.*;
import static javax.microedition.lcdui.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MenuTest {

    @Test
    void wrongOrEmptyKeyLeavesTheProgramUnregistered() {
        // Each of these keys is expected to be refused: a single digit, a short number and the
        // empty string.
        String[] keys = {"0", "123", ""};
        for (int i = 0; i < keys.length; i++) {
            // home() runs each round, so every attempt starts from the main menu.
            home();
            go("Register", "REGISTER BrabeNia");
            // The registration form shows registrationNumber plus 500; for a number of 1000 it
            // would show 1500.
            assertTrue(text().contains(Long.toString(BrabeNia_2.registrationNumber + 500)), text());
            type(null, 0, keys[i]);
            fire("Register");
            assertEquals("Wrong registration key!", alert("BrabeNia Registration"));
            // A refusal leads back to the main menu, leaves registered false and keeps the
            // Register command offered.
            waitFor(MAIN);
            assertFalse(BrabeNia_2.registered);
            assertTrue(Arrays.asList(commands()).contains("Register"));
        }
        // Opening the form once more and cancelling it leaves the main menu for later tests.
        go("Register", "REGISTER BrabeNia");
        go("Cancel", MAIN);
    }

    @Test
    void helpShowsTheManualThenTheMainMenu() {
        home();
        fire("Help");
        assertTrue(alert("BrabeNia 4.0 - Metric").contains("manual"));
        waitFor(MAIN);
        assertTrue(has("Dive Series"));
    }

    @Test
    void exitEndsTheMidlet() {
        home();
        fire("Exit BrabeNia");
        // Polls for at most 20 times 100 ms, two seconds, for the interface threads to end.
        for (int i = 0; i < 20 && interfaceRunning(); i++) {
            sleep(100);
        }
        assertFalse(interfaceRunning());
        // After exit the emulator's current MIDlet is no longer a BrabeNia_2, so the next home()
        // starts a new one.
        assertNotSame(BrabeNia_2.class, org.microemu.MIDletBridge.getCurrentMIDlet().getClass());
    }

    /**
     * True while any live thread in the JVM is a UserInterface.
     */
    private static boolean interfaceRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof UserInterface && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
