/*
 * Checks the gas mixing tools. Each tool reports its result or error in an alert, read by title,
 * and its numbers are parsed from the alert text.
 */
package BrabeNia;

import static BrabeNia.Planner.*;
import static javax.microedition.lcdui.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ToolsTest {

    private static void openTool(String tool, String title) {
        home();
        go("Mix Tools", "Gas Mixing Tools");
        go(tool, title);
    }

    /** Old mix O2/He/bar, then the second gas O2/He and its pressure as the form asks for them. */
    private static void fill(String[] old, String[] wanted) {
        type("O2(%)", 0, old[0]);
        type("He(%)", 0, old[1]);
        type("Pressure(bar)", 0, old[2]);
        type("O2(%)", 1, wanted[0]);
        type("He(%)", 1, wanted[1]);
        type("Pressure(bar)", 1, wanted[2]);
        type("Temp(\u00b0C)", 0, "20");
        type("Volume(Liter)", 0, "24");
    }

    /**
     * Reads the integer between a step label and the next "bar"; for example, "Fill He to: 95 bar"
     * gives 95.
     */
    private static int bar(String text, String step) {
        int start = text.indexOf(step) + step.length();
        return Integer.parseInt(text.substring(start, text.indexOf("bar", start)).trim());
    }

    @Test
    void gasMixingGivesTheFillPressuresInFillOrder() {
        openTool("VdW Gas Mixing", "VdW Gas Mixing");
        // Starts from 50 bar of air and makes 200 bar of 21/21. Helium comes first, somewhere
        // between 85 and 105 bar, then O2 above that, then air up to 200.
        fill(new String[] {"21", "0", "50"}, new String[] {"21", "21", "200"});
        fire("Calculate");
        String fills = alert("Gas Mixing");
        int helium = bar(fills, "Fill He to:");
        int oxygen = bar(fills, "Fill O2 to:");
        assertTrue(helium > 85 && helium < 105, fills);
        assertTrue(oxygen > helium && oxygen < 200, fills);
        assertEquals(200, bar(fills, "Fill Air to:"));
        // With the default fill order, helium is listed before O2. Choosing "O2 First" reverses
        // the order.
        assertTrue(fills.indexOf("He") < fills.indexOf("O2"), fills);
        waitFor("VdW Gas Mixing");
        choose("Fill Order", 0, "O2 First");
        fire("Calculate");
        fills = alert("Gas Mixing");
        assertTrue(fills.startsWith("Fill O2 to:") && fills.indexOf("He") > fills.indexOf("O2"), fills);
    }

    @Test
    void gasMixingChecksItsValues() {
        // The bad inputs are an empty start pressure, a target whose O2 and He add up to 110%, and
        // a start pressure equal to the target pressure.
        String[][][] bad = {
            {{"21", "0", ""}, {"21", "21", "200"}},
            {{"21", "0", "50"}, {"50", "60", "200"}},
            {{"21", "0", "200"}, {"21", "21", "200"}},
        };
        for (int i = 0; i < bad.length; i++) {
            openTool("VdW Gas Mixing", "VdW Gas Mixing");
            fill(bad[i][0], bad[i][1]);
            fire("Calculate");
            assertEquals("Please check the values!", alert("ERROR"));
            waitFor("VdW Gas Mixing");
        }
        // Starting from 32% and aiming for 21% at a higher pressure is expected to be refused as
        // impossible.
        fill(new String[] {"32", "0", "150"}, new String[] {"21", "0", "200"});
        fire("Calculate");
        assertEquals("Not possible. Please try lower start pressure!", alert("ERROR"));
        waitFor("VdW Gas Mixing");
    }

    @Test
    void toppingGivesTheResultingMix() {
        openTool("VdW Mix Topping", "VdW Mix Topping");
        // Topping 100 bar of air with 32% up to 200 bar gives roughly the average of 21 and 32, so
        // 26 to 28% O2 is accepted.
        fill(new String[] {"21", "0", "100"}, new String[] {"32", "0", "200"});
        fire("Calculate");
        String mix = alert("Mix Topping");
        // The O2 value runs from after "O2: " up to the first "%" in the text.
        int oxygen = Integer.parseInt(mix.substring(mix.indexOf("O2: ") + 4, mix.indexOf("%")));
        assertTrue(oxygen >= 26 && oxygen <= 28, mix);
        assertTrue(mix.contains("He: 0%"), mix);
        waitFor("VdW Mix Topping");
        // A target pressure of 50 bar lies below the start pressure of 100 bar and is refused.
        type("Pressure(bar)", 1, "50");
        fire("Calculate");
        assertEquals("Please check the values!", alert("ERROR"));
        waitFor("VdW Mix Topping");
    }

    @Test
    void bestMixAndTheWayBack() {
        openTool("Best Mix", "Best Mix");
        type("Depth(m)", 0, "60");
        type("PPO2(10*bar)", 0, "14");
        type("max END(m)", 0, "30");
        choose("O2 narcotic", 0, "Yes");
        fire("Calculate");
        String mix = alert("Best Mix");
        // For 60 m, a PPO2 of 1.4 and an END of 30 m with O2 counted as narcotic, the expected mix
        // is 19% O2 and 43% He.
        assertTrue(mix.contains("O2%: 19\nHe%: 43\nEND(m): 30"), mix);
        waitFor("Best Mix");
        type("max END(m)", 0, "");
        fire("Calculate");
        assertEquals("Please fill in all the fields!", alert("Best Mix"));
        waitFor("Best Mix");
        go("Back", "Gas Mixing Tools");
        go("Main Menu", MAIN);
    }
}
