/*
 * Checks the first start and a pause followed by a resume of the running MIDlet.
 */
package BrabeNia;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startsUnregisteredWithSplashThenMainMenu() {
        home();
        // splash holds the first alert, which Phone.home captures only when it launches the
        // MIDlet.
        assertTrue(splash.contains("Unregistered Version"), splash);
        assertFalse(BrabeNia_2.registered);
        assertEquals(Arrays.asList("Register", "Dive Series", "Mixes", "Mix Tools", "Program Settings",
                "Dive Settings", "Help", "Exit BrabeNia"), Arrays.asList(commands()));
        assertTrue(text().contains("ZH-L16B/GF"));
    }

    @Test
    void resumeKeepsTheRunningInterfaceAndItsSeries() {
        Planner.standard();
        Planner.addDive(null, new String[][] {{"30", "20"}});
        BrabeNia_2 midlet = (BrabeNia_2) org.microemu.MIDletBridge.getCurrentMIDlet();
        // Pauses and resumes the same instance directly. After 1.5 s the series screen with its
        // dive must still be shown.
        midlet.pauseApp();
        midlet.startApp();
        sleep(1500);
        assertEquals("DIVE SERIES (OC)", current().getTitle());
        assertTrue(text().contains("Dive 1"), text());
    }
}
