package BrabeNia;

import static javax.microedition.lcdui.Phone.*;

/** Test helper: sets mixes, settings and dives through the program's own forms. */
class Planner {

    static final String MAIN = "BrabeNia 4.0 - Metric";
    static final String RESULT = "DATA LAST DIVE";

    /** Mix rows as "volume/O2/He/type", type as the form names it; the other slots are emptied. */
    static void mixes(String... rows) {
        home();
        go("Mixes", "GAS MIXES");
        fillMixes(rows);
        go("Save", MAIN);
    }

    static void fillMixes(String... rows) {
        // Every slot up to MAX_MIXES is rewritten, so values left on the form from earlier are
        // cleared.
        for (int slot = 0; slot < BrabeNia_2.MAX_MIXES; slot++) {
            // The "///" and the limit -1 give at least four fields, e.g. "" gives four empty ones
            // and "/32//Both" gives "", "32", "", "Both".
            String[] row = ((slot < rows.length ? rows[slot] : "") + "///").split("/", -1);
            type("Vol (ltr)", slot, row[0]);
            type("O2 (%) ", slot, row[1]);
            type("He (%) ", slot, row[2]);
            // An empty type keeps the slot's current choice.
            if (row[3].length() > 0) {
                choose("Type of Mix", slot, row[3]);
            }
        }
    }

    /** Air as bottom mix and EAN40 in 11 litres as deco mix, OC, ZH-L16B 30/85, default dive settings. */
    static void standard() {
        programSettings("3", "OC", "ZH-L16B/GF", "Stop Times");
        mixes("24/21/0/Bottom Mix", "11/40/0/Deco Mix");
        diveSettings("0", "30", "85", "On", "+0");
        clearSeries();
    }

    /**
     * Kept so that waitForSeries expects the series title of the system last saved here; a system
     * changed another way leaves it stale.
     */
    private static String system = "OC";

    static void programSettings(String levels, String system, String algorithm, String table) {
        Planner.system = system;
        home();
        go("Program Settings", "PROGRAM SETTINGS");
        type("(1-5)", 0, levels);
        choose("System", 0, system);
        choose("Algorithm", 0, algorithm);
        choose("Deco Table", 0, table);
        // The alternatives are fixed at ±3 min and ±3 m, which the "+3 min" command in VpmbTest
        // relies on.
        type("(\u00b1 min)", 0, "3");
        type("(\u00b1 m)", 0, "3");
        go("Save", MAIN);
    }

    static void diveSettings(String altitude, String gfLow, String gfHigh, String criticalVolume, String conservatism) {
        home();
        go("Dive Settings", "DIVE SETTINGS");
        type("(meter)", 0, altitude);
        type("Dive (m/min) ", 0, "10");
        type("Deco (m/min) ", 0, "10");
        type("(m)", 0, "3");
        type("Depth (m) ", 0, "3");
        type("Rate (m/min) ", 0, "1");
        type("Dive (ltr/min) ", 0, "20");
        type("Deco (ltr/min) ", 0, "15");
        type("(10*bar)", 0, "14");
        type("(10*bar)", 1, "16");
        type("(m/min)", 0, "20");
        type("Low (%) ", 0, gfLow);
        type("High (%) ", 0, gfHigh);
        choose("Crit Vol Algorithm", 0, criticalVolume);
        choose("Conservativity", 0, conservatism);
        go("Save", MAIN);
    }

    static void clearSeries() {
        home();
        fire("Dive Series");
        waitForSeries();
        // Fired only when offered, since fire() throws for a missing command.
        if (has("Delete Series")) {
            fire("Delete Series");
        }
        home();
    }

    static void waitForSeries() {
        waitFor("CCR".equals(system) ? "DIVE SERIES (CCR)" : "DIVE SERIES (OC)");
    }

    /** Opens the series and its add form. */
    static void openAdd() {
        home();
        fire("Dive Series");
        waitForSeries();
        go("Add Dive", "ADD NEW DIVE");
    }

    /**
     * Adds an OC dive: levels as {depth, time}, the deco mix switch depths in the order of the form
     * ("" for none), and the surface interval in hours before it (null for the first dive).
     */
    static String addDive(String surfaceInterval, String[][] levels, String... decoDepths) {
        openAdd();
        if (surfaceInterval != null) {
            type("(hr)", 0, surfaceInterval);
        }
        for (int n = 0; n < levels.length; n++) {
            type("Depth (m)", n, levels[n][0]);
            type("Time (min)", n, levels[n][1]);
        }
        for (int d = 0; d < decoDepths.length; d++) {
            // The field is found by the label "EAN40 (m)", and field() throws when no field
            // carries it.
            type("EAN40 (m)", d, decoDepths[d]);
        }
        return save("Save");
    }

    /** Saves a dive form; returns the text of the alert shown before the series, or null. */
    static String save(String command) {
        javax.microedition.lcdui.Displayable form = current();
        fire(command);
        // Waits until the form is replaced, so an alert shown by the save is not missed and the
        // form is not read as the next screen.
        while (current() == form) {
            sleep(50);
        }
        String alert = null;
        // Only an alert shown right after the form is read and dismissed; otherwise null is
        // returned.
        if (current() instanceof javax.microedition.lcdui.Alert) {
            alert = ((javax.microedition.lcdui.Alert) current()).getString();
            dismiss();
        }
        waitForSeries();
        return alert;
    }

    /** Calculates with the given command and returns the result text. */
    static String calculate(String command) {
        fire(command);
        waitFor(RESULT);
        return text();
    }

    /** The total runtime of the result shown. */
    static int runtime() {
        String text = text();
        // Reads the number between "Total Runtime\n " and "min", e.g. "Total Runtime\n 63min"
        // gives 63.
        int start = text.indexOf("Total Runtime\n ") + "Total Runtime\n ".length();
        return Integer.parseInt(text.substring(start, text.indexOf("min", start)));
    }
}
