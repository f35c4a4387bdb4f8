/*
 * Plans the 45 m, 30 minute dive with VPM-B. Most tests compare total runtimes from plan(), which
 * applies dive settings, empties the series, adds the dive and calculates.
 */
package BrabeNia;

import static BrabeNia.Planner.*;
import static javax.microedition.lcdui.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VpmbTest {

    static final String[][] DIVE_45_30 = {{"45", "30"}};

    @BeforeEach
    void setUp() {
        standard();
        // Switches the algorithm after standard(), so the calculate command is "Calc VPM-B".
        programSettings("3", "OC", "VPM-B", "Stop Times");
    }

    /** Runtime of the 45 m / 30 min dive with the given VPM-B settings. */
    private int plan(String criticalVolume, String conservatism) {
        diveSettings("0", "30", "85", criticalVolume, conservatism);
        // Clearing the series makes each plan a lone first dive, so runtimes can be compared.
        clearSeries();
        addDive(null, DIVE_45_30, "21");
        calculate("Calc VPM-B");
        return runtime();
    }

    @Test
    void plansADecoDiveWithVpmb() {
        addDive(null, DIVE_45_30, "21");
        String result = calculate("Calc VPM-B");
        assertTrue(result.contains("VPM-B (+0)"), result);
        // Only the part before "Final Deco Start" is checked as the profile.
        String profile = result.substring(0, result.indexOf("Final Deco Start"));
        // (?s) lets .* span lines. One stop between 20 and 29 m must be on Air, and the 3 m stop
        // must be on EAN40 after the switch at 21 m.
        assertTrue(profile.matches("(?s).*\n2\\dm  \\d+min  Air\n.*"), result);
        assertTrue(profile.contains("21m  ") && profile.matches("(?s).*\n3m  \\d+min  EAN40\n.*"), result);
        assertTrue(result.contains("Air ") && result.contains("EAN40 "), result);
        assertTrue(runtime() > 60, result);
        assertTrue(result.contains("CNS%: ") && result.contains("OTU: "), result);
    }

    @Test
    void moreConservatismMeansALongerPlan() {
        assertTrue(plan("On", "+4") > plan("On", "+0"));
    }

    @Test
    void criticalVolumeOffMeansALongerPlan() {
        assertTrue(plan("Off", "+0") > plan("On", "+0"));
    }

    @Test
    void repetitiveDiveNeedsMoreDeco() {
        int alone = plan("On", "+0");
        home();
        // The series still holds the lone dive from plan(), so this adds a second dive after a one
        // hour surface interval.
        addDive("1", DIVE_45_30, "21");
        calculate("Calc VPM-B");
        assertTrue(runtime() > alone, text());
    }

    @Test
    void alternativePlansAndLossOfAMixRecalculateWithVpmb() {
        int base = plan("On", "+0");
        // Shows the alternative plan with 3 more minutes, still under VPM-B (+0) and longer than
        // the base plan.
        calculate("+3 min");
        assertTrue(text().contains("VPM-B (+0)") && runtime() > base, text());
        // Without EAN40 the profile must not use it, and its command is no longer offered.
        String result = calculate("Loss of EAN40");
        assertFalse(result.substring(0, result.indexOf("Final Deco Start")).contains("EAN40"), result);
        assertFalse(Arrays.asList(commands()).contains("Loss of EAN40"));
    }
}
