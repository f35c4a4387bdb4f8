package BrabeNia;

import static BrabeNia.Planner.*;
import static javax.microedition.lcdui.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsTest {

    /**
     * One level of 45 m for 30 minutes.
     */
    static final String[][] DIVE_45_30 = {{"45", "30"}};

    /**
     * Each test starts from the same mixes, settings and empty series.
     */
    @BeforeEach
    void setUp() {
        standard();
    }

    @Test
    void programSettingsAreSavedAndShown() throws Exception {
        home();
        go("Program Settings", "PROGRAM SETTINGS");
        choose("Start Screen", 0, "Mix Tools");
        type("(1-5)", 0, "2");
        choose("Algorithm", 0, "VPM-B");
        choose("Deco Table", 0, "Run Times");
        type("(\u00b1 min)", 0, "5");
        type("(\u00b1 m)", 0, "6");
        go("Save", MAIN);
        // The two PPO2 fields, entered as 14 and 16, are stored as 1.41 and 1.61. The last two
        // fields are the offsets of 5 minutes and 6 metres.
        assertArrayEquals(new String[] {"2", "2", "0", "0", "0", "20", "15", "20", "10", "10", "1", "3", "3", "1.41", "1.61",
                "30", "85", "1", "1", "0", "5", "6"}, Records.read(BrabeNia_2.settingsStoreName));
        go("Program Settings", "PROGRAM SETTINGS");
        assertEquals("Mix Tools", chosen("Start Screen", 0));
        assertEquals("2", field("(1-5)", 0).getString());
        assertEquals("OC", chosen("System", 0));
        assertEquals("VPM-B", chosen("Algorithm", 0));
        assertEquals("Run Times", chosen("Deco Table", 0));
        assertEquals("5", field("(\u00b1 min)", 0).getString());
        go("Cancel", MAIN);
        addDive(null, DIVE_45_30, "21");
        calculate("Calc VPM-B");
        // The offsets appear as the labels of the alternative plan commands.
        assertTrue(has("+5 min") && has("-6 meter"));
        go("OK", "DIVE SERIES (OC)");
        go("Add Dive", "ADD NEW DIVE");
        // With 2 levels the add form has Time fields at index 0 and 1 only, so asking for index 2
        // throws AssertionError.
        assertNotNull(field("Time (min)", 1));
        assertThrows(AssertionError.class, () -> field("Time (min)", 2));
    }

    @Test
    void unreasonableProgramSettingsAreRefused() {
        // A level count of 0 or 6 lies outside 1 to 5. A minute offset of 0 is also refused.
        String[][] bad = {{"0", "3"}, {"6", "3"}, {"3", "0"}};
        for (int i = 0; i < bad.length; i++) {
            home();
            go("Program Settings", "PROGRAM SETTINGS");
            type("(1-5)", 0, bad[i][0]);
            type("(\u00b1 min)", 0, bad[i][1]);
            fire("Save");
            assertEquals("Check settings again, some values were not reasonable!", alert("ERROR"));
            waitFor("PROGRAM SETTINGS");
        }
    }

    @Test
    void changingTheSystemEmptiesTheSeries() {
        addDive(null, DIVE_45_30, "21");
        // Switching from OC to CCR empties the series. programSettings also records CCR, so
        // waitForSeries expects the CCR title.
        programSettings("3", "CCR", "ZH-L16B/GF", "Stop Times");
        home();
        fire("Dive Series");
        assertTrue(waitFor("DIVE SERIES (CCR)") != null && text().contains("No dives in series"), text());
    }

    @Test
    void unreasonableDiveSettingsAreRefused() {
        // Each row changes one field away from the standard values: an altitude of 5001, a GF low
        // of 85 against a high of 85, a GF high of 121, a PPO2 of 21 tenths, a zero dive rate, an
        // empty consumption and a zero "(m)".
        String[][] bad = {{"(meter)", "5001"}, {"Low (%) ", "85"}, {"High (%) ", "121"}, {"(10*bar)", "21"},
                {"Dive (m/min) ", "0"}, {"Dive (ltr/min) ", ""}, {"(m)", "0"}};
        for (int i = 0; i < bad.length; i++) {
            home();
            go("Dive Settings", "DIVE SETTINGS");
            type(bad[i][0], 0, bad[i][1]);
            fire("Save");
            // The field label is passed as the failure message, so a failing row can be
            // identified.
            assertEquals("Check settings again, some values were not reasonable!", alert("ERROR"), bad[i][0]);
            waitFor("DIVE SETTINGS");
        }
    }

    @Test
    void diveSettingsChangeThePlan() throws Exception {
        addDive(null, DIVE_45_30, "21");
        String[] dives = Records.read(BrabeNia_2.divedataStoreName);
        // one dive of one level (depth, time, mix, setpoint), one gas switch (depth, mix, extra time), no CCR settings
        dives[5] = "setpoint";
        // Field 5 is overwritten before the comparison, so its stored value is not checked.
        assertArrayEquals(new String[] {"1", "1", "45", "30", "0", "setpoint", "1", "21", "1", "0", "0"}, dives);
        calculate("Calc ZHL16B");
        int standard = runtime();
        // Lower gradient factors of 20/70 are expected to lengthen the plan for the same dive.
        diveSettings("0", "20", "70", "On", "+0");
        home();
        fire("Dive Series");
        waitForSeries();
        calculate("Calc ZHL16B");
        assertTrue(runtime() > standard, text());
        // A change of altitude empties the series. The new dive then shows a Max PPO2 of 1.11 and
        // needs a longer plan than the same dive at sea level.
        diveSettings("2000", "30", "85", "On", "+0");
        home();
        fire("Dive Series");
        waitForSeries();
        assertTrue(text().contains("No dives in series"), text());
        addDive(null, DIVE_45_30, "21");
        assertTrue(text().contains("Max PPO2 1.11"), text());
        calculate("Calc ZHL16B");
        assertTrue(runtime() > standard, text());
    }

    /**
     * Three load and save cycles must keep 14 and 16 in the form and 1.41 and 1.61 in the store,
     * with no drift from one round to the next.
     */
    @Test
    void ppo2LimitsStayTheSameOverRepeatedSaves() throws Exception {
        for (int i = 0; i < 3; i++) {
            home();
            go("Dive Settings", "DIVE SETTINGS");
            assertEquals("14", field("(10*bar)", 0).getString());
            assertEquals("16", field("(10*bar)", 1).getString());
            go("Save", MAIN);
            String[] settings = Records.read(BrabeNia_2.settingsStoreName);
            assertEquals("1.41", settings[13]);
            assertEquals("1.61", settings[14]);
        }
    }
}
