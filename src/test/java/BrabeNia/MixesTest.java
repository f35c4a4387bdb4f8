/*
 * Checks the gas mix form. Rows are given as "volume/O2/He/type", each save is checked against the
 * gas record store, and the form is read back after saving. standard() resets the settings, mixes
 * and series before each test.
 */
package BrabeNia;

import static BrabeNia.Planner.*;
import static javax.microedition.lcdui.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MixesTest {

    @BeforeEach
    void setUp() {
        standard();
    }

    private static void openMixes() {
        home();
        go("Mixes", "GAS MIXES");
    }

    @Test
    void savePacksNamesAndStoresTheKeptRows() throws Exception {
        // The empty second slot is dropped and later rows move up. Each kept row is stored as O2,
        // He, N2, volume, type index and name, e.g. 21/0 gives N2 79 and "Air", and 32/0 gives 68
        // and "EAN32". The 3% row does not appear in the expected records.
        mixes("12/21/0/Bottom Mix", "", "/32//Both (Travel Mix)", "10/3/0/Deco Mix", "7/40/0/Deco Mix");
        assertArrayEquals(new String[] {"21", "0", "79", "12", "0", "Air", "32", "0", "68", "24", "2", "EAN32", "40", "0", "60", "7", "1", "EAN40"},
                Records.read(BrabeNia_2.gasdataStoreName));
        openMixes();
        // The packed rows return to the form, so slot 1 holds the travel mix and slot 3 stays
        // empty.
        assertEquals("32", field("O2 (%) ", 1).getString());
        assertEquals("Both (Travel Mix)", chosen("Type of Mix", 1));
        assertEquals("", field("O2 (%) ", 3).getString());
        go("Cancel", MAIN);
    }

    @Test
    void unregisteredLimitsAndTheBottomMixAreChecked() throws Exception {
        // The first set has a 50% O2 mix and the second has 10% He. Both break the unregistered
        // limits.
        String[][] refused = {{"24/21/0/Bottom Mix", "7/50/0/Deco Mix"}, {"24/18/10/Bottom Mix"}};
        for (int i = 0; i < refused.length; i++) {
            openMixes();
            fillMixes(refused[i]);
            fire("Save");
            assertEquals("Unregistered Version: max. 40% O2 and 0% He!", alert("ERROR"));
            waitFor("GAS MIXES");
        }
        // fillMixes writes every slot, so the fields left from the last attempt are emptied and
        // only a deco mix remains.
        fillMixes("11/40/0/Deco Mix");
        fire("Save");
        assertEquals("Please define at least one bottom or diluent mix!", alert("ERROR"));
        waitFor("GAS MIXES");
        go("Cancel", MAIN);
        // Refused saves leave the store as standard() wrote it, and field 5 is the first row's
        // name.
        assertEquals("Air", Records.read(BrabeNia_2.gasdataStoreName)[5]);
    }

    @Test
    void changingTheGasOfAMixEmptiesTheSeries() {
        addDive(null, new String[][] {{"30", "20"}}, "");
        // Stores the series with a second deco mix, then changes that mix's O2 from 32 to 36.
        mixes("24/21/0/Bottom Mix", "11/40/0/Deco Mix", "11/32/0/Deco Mix");
        home();
        fire("Dive Series");
        waitForSeries();
        assertTrue(text().contains("Dive 1"), text());
        mixes("24/21/0/Bottom Mix", "11/36/0/Deco Mix");
        home();
        fire("Dive Series");
        waitForSeries();
        assertTrue(text().contains("No dives in series"), text());
    }
}
