/*
 * Checks closed-circuit planning end to end through the Planner helpers, which drive the phone
 * screens by field labels and command names. Each test starts from standard settings switched to
 * three levels, CCR, ZH-L16B/GF and stop times, with two mixes, one of type Both and one Bailout
 * Mix. The tests add a CCR dive through the add form, then check the series text, the calculated
 * table, the bailout plan, the edit form and the commands offered.
 */
package BrabeNia;

import static BrabeNia.Planner.*;
import static javax.microedition.lcdui.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CcrTest {

    @BeforeEach
    void setUp() {
        // Standard settings must come first, since the program settings and mixes set next
        // override them.
        standard();
        programSettings("3", "CCR", "ZH-L16B/GF", "Stop Times");
        mixes("24/21/0/Both", "11/32/0/Bailout Mix");
    }

    /** A CCR dive at 45 m for 30 min on setpoint 1.3 with air diluent and the given bailout depths. */
    private String addCcrDive(String airDepth, String ean32Depth) {
        // Fills only row 0 of the add form; the bailout depth fields are labelled by mix name.
        openAdd();
        type("Depth (m)", 0, "45");
        type("Time (min)", 0, "30");
        // The setpoint is typed in tenths of a bar and shows as 1.3 in the series and the table.
        type("PPO2 (10*bar)", 0, "13");
        choose("Diluent", 0, "Air");
        type("Air (m)", 0, airDepth);
        type("EAN32 (m)", 0, ean32Depth);
        // Returns what save returns: null when the dive is accepted, otherwise the warning text,
        // which the bailout test compares.
        return save("Save");
    }

    @Test
    void plansACcrDiveAndItsBailout() {
        assertNull(addCcrDive("45", "30"));
        String series = text();
        // The series text lists the level with diluent and setpoint, the deco settings and each
        // bailout mix at its depth.
        assertTrue(series.contains("45m 30min Air 1.3\nDECO SETTINGS\nDeco PPO2: 1.3\nBailout Mixes\n45m  Air\n30m  EAN32\nMax Bailout PPO2"), series);
        String result = calculate("Calc ZHL16B");
        assertTrue(result.contains("0 -> 45m 2min 1.3\n45m 30min Air 1.3\n"), result);
        // The stop time is matched with any digits, so only the 3 m stop on the diluent at the
        // setpoint is pinned.
        assertTrue(result.matches("(?s).*\n3m \\d+min Air 1.3\n.*"), result);
        assertTrue(Arrays.asList(commands()).contains("Bailout Plan"));
        // Kept before the bailout plan runs, because the open-circuit bailout must take at least
        // as long as the CCR plan.
        int ccrRuntime = runtime();
        result = calculate("Bailout Plan");
        assertTrue(result.contains("Bailout Profile"), result);
        assertTrue(result.matches("(?s).*\n3m \\d+min EAN32 OC\n.*"), result);
        assertTrue(result.contains("Gas Usage"), result);
        assertTrue(runtime() >= ccrRuntime, result);
        // After a bailout plan OK is the only command left.
        assertEquals(Arrays.asList("OK"), Arrays.asList(commands()));
    }

    @Test
    void mixesAreDiluentsAndBailoutMixes() {
        home();
        go("Mixes", "GAS MIXES");
        assertEquals("Both", chosen("Type of Mix", 0));
        assertEquals("Bailout Mix", chosen("Type of Mix", 1));
        // A third mix row shows Diluent Mix, beyond the two mixes set in setUp.
        assertEquals("Diluent Mix", chosen("Type of Mix", 2));
    }

    @Test
    void bailoutMixesMustServeFromTheLastLevelDepth() {
        // With no air depth no bailout mix covers 45 m; the dive is still stored, as the next
        // lines show.
        assertEquals("Bailout mixes violate max deco PPO2 during initial ascent.", addCcrDive("", "30"));
        assertTrue(text().contains("No Bailout Mixes"), text());
        assertTrue(calculate("Calc ZHL16B").length() > 0);
        assertFalse(Arrays.asList(commands()).contains("Bailout Plan"));
    }

    @Test
    void editShowsSetpointsAndDecoSettings() {
        addCcrDive("45", "30");
        go("Edit Dive", "EDIT LAST DIVE");
        assertEquals("13", field("PPO2 (10*bar)", 0).getString());
        // Row 3 of the form is a deco setting row: 6 m at setpoint 16 shows as 1.6.
        type("Depth (m)", 3, "6");
        type("PPO2 (10*bar)", 3, "16");
        save("Save Changes");
        String series = text();
        assertTrue(series.contains("DECO SETTINGS\n6m Air 1.6\n"), series);
        String result = calculate("Calc ZHL16B");
        assertTrue(result.matches("(?s).*\n6m \\d+min Air 1.6\n.*"), result);
    }

    @Test
    void aFullSeriesIsShownWithoutAddDive() {
        addCcrDive("45", "30");
        // Fills the series to its limit; once full, Add Dive is no longer offered.
        for (int n = 2; n <= BrabeNia_2.MAX_DIVES; n++) {
            openAdd();
            // The hour field holds the surface interval, shown as 3.0hr.
            type("(hr)", 0, "3");
            type("Depth (m)", 0, "20");
            type("Time (min)", 0, "20");
            type("PPO2 (10*bar)", 0, "13");
            save("Save");
        }
        assertTrue(text().contains("Dive 10\n") && text().contains("Surface Interval\n 3.0hr"), text());
        assertFalse(has("Add Dive"));
    }

    @Test
    void bailoutPlanWithVpmb() {
        addCcrDive("45", "30");
        String result = calculate("Calc VPM-B");
        // The VPM-B result names the algorithm with its conservatism level.
        assertTrue(result.contains("VPM-B (+0)"), result);
        result = calculate("Bailout Plan");
        assertTrue(result.contains("Bailout Profile\n VPM-B (+0)") && result.contains("EAN32 OC"), result);
    }
}
