/*
 * Checks open-circuit dive series handling through the Planner helpers: adding, editing and
 * deleting dives, the warnings and surface intervals in the series text, and ZH-L16B and VPM-B
 * results. Every test starts from standard settings. Most tests add a dive with addDive, giving
 * the surface interval (null for the first dive), the level rows as depth and time pairs, and the
 * deco mix depth, then run a calculation and check the result text, the runtime or the commands.
 * Several tests compare runtimes between two calculations, so the order of the calls matters.
 */
package BrabeNia;

import static BrabeNia.Planner.*;
import static javax.microedition.lcdui.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiveSeriesTest {

    /**
     * One level of 45 m for 30 min, reused by most tests.
     */
    static final String[][] DIVE_45_30 = {{"45", "30"}};

    @BeforeEach
    void setUp() {
        standard();
    }

    @Test
    void plansADecoDiveWithZhl16b() {
        // The last argument is the depth for the deco mix; the series shows it as the EAN40
        // switch.
        addDive(null, DIVE_45_30, "21");
        String result = calculate("Calc ZHL16B");
        assertTrue(result.contains("ZH-L16B (30/85)"), result);
        assertTrue(result.contains("45m  30min  Air"), result);
        // stops from the low twenties up to 3 m, on EAN40 from 21 m
        assertTrue(result.contains("24m  1min  Air"), result);
        assertTrue(result.contains("21m  1min  EAN40"), result);
        assertTrue(result.matches("(?s).*\n3m  \\d+min  EAN40\n.*"), result);
        // The exact usage figures depend on the standard cylinder and breathing settings; changing
        // those breaks this check.
        assertTrue(result.contains("Air 143bar 24ltr") && result.contains("EAN40"), result);
        assertTrue(runtime() > 60, result);
        assertTrue(result.contains("CNS%: ") && result.contains("OTU: "), result);
        // The alternative plan commands carry the change steps of the program settings, and each
        // deco mix gets a loss command.
        assertTrue(Arrays.asList(commands()).containsAll(Arrays.asList("OK", "+3 min", "-3 min", "+3 meter", "-3 meter", "Loss of EAN40")));
        fire("OK");
        // OK goes back to the dive series screen.
        waitForSeries();
    }

    @Test
    void emptySeriesOffersOnlyAddAndMainMenu() {
        home();
        fire("Dive Series");
        waitFor("DIVE SERIES (OC)");
        assertTrue(text().contains("No dives in series"));
        assertEquals(Arrays.asList("Add Dive", "Main Menu"), Arrays.asList(commands()));
    }

    @Test
    void seriesShowsLevelsSwitchesWarningsAndSurfaceIntervals() {
        // A 60 m level on air exceeds the maximum PPO2; addDive returns the warning but the dive
        // is still stored.
        assertEquals("MAX PPO2 violation.", addDive(null, new String[][] {{"60", "10"}}, "33"));
        // the warning of dive 1 still stands
        assertEquals("MAX PPO2 violation.", addDive("2.5", new String[][] {{"30", "20"}, {"15", "10"}}, "21"));
        String series = text();
        assertTrue(series.contains("60m  10min  Air\nMax PPO2 1.47\nBOTTOM PPO2 TO HIGH!"), series);
        assertTrue(series.contains("33m  EAN40\nMax Deco PPO2 1.72\nDECO PPO2 TO HIGH!"), series);
        assertTrue(series.contains("30m  20min  Air\n15m  10min  Air\nMax PPO2 0.84\nGas Switches\n21m  EAN40\nMax Deco PPO2 1.24"), series);
        // No warning text may appear above the Dive 1 heading.
        assertFalse(series.substring(0, series.indexOf("Dive 1")).contains("TO HIGH"), series);
        assertTrue(series.contains("Surface Interval\n 2.5hr"), series);
        // The whole command list is compared in order, so adding or moving a command breaks it.
        assertEquals(Arrays.asList("Calc ZHL16B", "Edit Dive", "Add Dive", "Delete Dive", "Delete Series", "Calc VPM-B",
                "Main Menu", "Exit BrabeNia"), Arrays.asList(commands()));
    }

    @Test
    void addDiveDropsEmptyAndOutOfRangeRowsAndNeedsASurfaceInterval() {
        // The 200 m row is out of range and the 30 m row has zero time, so only the 25 m row is
        // kept; an empty deco depth gives No Deco Gases.
        addDive(null, new String[][] {{"200", "10"}, {"30", "0"}, {"25", "20"}}, "");
        String series = text();
        assertTrue(series.contains("Dive 1\n 25m  20min  Air\nMax PPO2"), series);
        assertTrue(series.contains("No Deco Gases"), series);
        // Without a surface interval a second dive is not added.
        addDive("", new String[][] {{"20", "30"}});
        assertFalse(text().contains("Dive 2"), text());
    }

    @Test
    void editLastDiveShowsStoredValuesAndSavesChanges() {
        addDive(null, DIVE_45_30, "21");
        addDive("2.5", new String[][] {{"30", "20"}}, "");
        go("Edit Dive", "EDIT LAST DIVE");
        // The edit form comes preloaded with the stored values of the last dive.
        assertEquals("2.5", field("(hr)", 0).getString());
        assertEquals("30", field("Depth (m)", 0).getString());
        // Cancel returns to the series without changes, so the second edit starts from the same
        // values.
        fire("Cancel");
        waitForSeries();
        go("Edit Dive", "EDIT LAST DIVE");
        type("(hr)", 0, "1.5");
        type("Time (min)", 0, "25");
        type("EAN40 (m)", 0, "21");
        save("Save Changes");
        String series = text();
        assertTrue(series.contains("Dive 2\n 30m  25min  Air\nMax PPO2 0.84\nGas Switches\n21m  EAN40"), series);
        assertTrue(series.contains("Surface Interval\n 1.5hr"), series);
    }

    @Test
    void deletesTheLastDiveAndTheSeries() {
        addDive(null, DIVE_45_30, "21");
        addDive("2", new String[][] {{"30", "20"}}, "");
        fire("Delete Dive");
        waitForSeries();
        assertTrue(text().contains("Dive 1") && !text().contains("Dive 2"), text());
        fire("Delete Series");
        waitForSeries();
        assertTrue(text().contains("No dives in series"), text());
    }

    @Test
    void decoTableShowsRunTimesOrBoth() {
        programSettings("3", "OC", "ZH-L16B/GF", "Both");
        addDive(null, DIVE_45_30, "21");
        // With Both, the stop time is followed by the run time in brackets.
        assertTrue(calculate("Calc ZHL16B").contains("21m  1 (34) EAN40"), text());
        programSettings("3", "OC", "ZH-L16B/GF", "Run Times");
        // The series is entered again from the main menu so that the new setting is used.
        home();
        fire("Dive Series");
        waitForSeries();
        assertTrue(calculate("Calc ZHL16B").contains("21m  34min  EAN40"), text());
    }

    @Test
    void otherAlgorithmCommandPlansWithVpmb() {
        addDive(null, DIVE_45_30, "21");
        String result = calculate("Calc VPM-B");
        assertTrue(result.contains("VPM-B (+0)"), result);
        fire("OK");
        waitForSeries();
        // the flipped algorithm stays for the next run
        assertEquals("Calc VPM-B", commands()[0]);
    }

    @Test
    void alternativePlansChangeTheLastLevel() {
        addDive(null, DIVE_45_30, "21");
        calculate("Calc ZHL16B");
        int base = runtime();
        // Adding and then removing 3 minutes must give back the same runtime.
        calculate("+3 min");
        assertTrue(text().contains("45m  33min  Air") && runtime() > base, text());
        calculate("-3 min");
        assertEquals(base, runtime());
        calculate("+3 meter");
        assertTrue(text().contains("48m  30min  Air") && runtime() > base, text());
        calculate("-3 meter");
        // Two steps down from 48 m give 42 m, below the first plan's depth.
        calculate("-3 meter");
        assertTrue(text().contains("42m  30min  Air") && runtime() < base, text());
    }

    @Test
    void minusStopsAtFiveMinutesAndTenMetres() {
        addDive(null, new String[][] {{"10", "5"}});
        fire("Calc ZHL16B");
        // This short shallow dive gives an alert titled Result instead of a table.
        alert("Result");
        waitForSeries();
        go("Edit Dive", "EDIT LAST DIVE");
        type("Depth (m)", 0, "40");
        save("Save Changes");
        calculate("Calc ZHL16B");
        fire("-3 min");
        // The wait shows that the command changed nothing: the result screen stays with the time
        // still at 5 minutes.
        sleep(1500);
        assertEquals(RESULT, current().getTitle());
        assertTrue(text().contains("40m  5min  Air"), text());
        // nor below the step itself
        home();
        go("Program Settings", "PROGRAM SETTINGS");
        // The time step for alternative plans is set to 9 minutes, more than the 7 minute level
        // below.
        type("(\u00b1 min)", 0, "9");
        go("Save", MAIN);
        fire("Dive Series");
        waitForSeries();
        go("Edit Dive", "EDIT LAST DIVE");
        type("Time (min)", 0, "7");
        save("Save Changes");
        calculate("Calc ZHL16B");
        fire("-9 min");
        sleep(1500);
        assertEquals(RESULT, current().getTitle());
        assertTrue(text().contains("40m  7min  Air"), text());
    }

    @Test
    void aFullSeriesIsShownWithoutAddDive() {
        addDive(null, new String[][] {{"20", "20"}});
        // Fills the series to its limit with 3 hour intervals.
        for (int n = 2; n <= BrabeNia_2.MAX_DIVES; n++) {
            addDive("3", new String[][] {{"20", "20"}});
        }
        assertTrue(text().contains("Dive 10\n") && text().contains("Surface Interval\n 3.0hr"), text());
        assertFalse(has("Add Dive"));
    }

    @Test
    void sixDecoMixesEachGetAField() {
        // One bottom mix and six deco mixes.
        mixes("24/21/0/Bottom Mix", "7/30/0/Deco Mix", "7/32/0/Deco Mix", "7/34/0/Deco Mix", "7/36/0/Deco Mix",
                "7/38/0/Deco Mix", "7/40/0/Deco Mix");
        openAdd();
        // The field for the last deco mix is there and starts empty.
        assertEquals("", field("EAN40 (min)", 0).getString());
    }

    @Test
    void lossOfADecoMixIsPlannedWithoutIt() {
        addDive(null, DIVE_45_30, "21");
        calculate("Calc ZHL16B");
        int base = runtime();
        String result = calculate("Loss of EAN40");
        // Only the profile before the final deco summary is searched, so the lost mix must be gone
        // from the stops.
        String profile = result.substring(0, result.indexOf("Final Deco Start"));
        assertFalse(profile.contains("EAN40"), result);
        assertTrue(runtime() > base, result);
        // The lost mix's command is no longer offered.
        assertFalse(Arrays.asList(commands()).contains("Loss of EAN40"));
    }

    @Test
    void repetitiveDiveNeedsMoreDecoThanTheSameDiveAlone() {
        addDive(null, DIVE_45_30, "21");
        calculate("Calc ZHL16B");
        int alone = runtime();
        home();
        // The same dive one hour after the first must need more deco.
        addDive("1", DIVE_45_30, "21");
        calculate("Calc ZHL16B");
        assertTrue(runtime() > alone, text());
        String result = text();
        // The CNS value is read between its label, six characters long, and the OTU line.
        int cns = Integer.parseInt(result.substring(result.indexOf("CNS%: ") + 6, result.indexOf("\nOTU")).trim());
        assertTrue(cns > 19, result);
    }

    @Test
    void messagesInsteadOfAPlanReturnToTheSeries() {
        addDive(null, new String[][] {{"12", "20"}});
        fire("Calc VPM-B");
        // VPM-B finds no stops for this shallow dive and alerts instead of showing a plan.
        assertEquals("Ascent directly to surface!", alert("Result"));
        waitFor("DIVE SERIES (OC)");
        go("Edit Dive", "EDIT LAST DIVE");
        type("Depth (m)", 0, "45");
        // 45 m in 2 minutes makes the descent rate too small, so ZH-L16B shows an error alert.
        type("Time (min)", 0, "2");
        save("Save Changes");
        fire("Calc ZHL16B");
        assertEquals("Rate for depth change to small. Check the settings!", alert("ERROR"));
        waitFor("DIVE SERIES (OC)");
    }
}
