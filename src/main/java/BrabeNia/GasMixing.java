package BrabeNia;

/*
 * Gas mixing calculator
 */
public class GasMixing extends Thread {

    // Variables
    private volatile boolean running = true;
    /**
     * Polled by other threads; it is set true both on success and when an error message has been
     * written to ui.computationError.
     */
    public volatile boolean calculationReady = false;

    // Virial Coeffs
    private long aasqrt[][] = {
        {MathFP.toFP("0.03460000"),
        MathFP.toFP("0.21772000"),
        MathFP.toFP("0.21867144"),
        MathFP.toFP("0.21791856")},
        {MathFP.toFP("0.21772000"),
        MathFP.toFP("1.37000000"),
        MathFP.toFP("1.37598692"),
        MathFP.toFP("1.37124943")},
        {MathFP.toFP("0.21867144"),
        MathFP.toFP("1.37598692"),
        MathFP.toFP("1.38200000"),
        MathFP.toFP("1.37724181")},
        {MathFP.toFP("0.21791856"),
        MathFP.toFP("1.37124943"),
        MathFP.toFP("1.37724181"),
        MathFP.toFP("1.37250000")}
    };

    /**
     * Symmetric 4x4 tables in the same gas order as aasqrt: 0 = He, 1 = N2, 2 = O2, 3 = the fourth
     * gas.
     */
    private long bbsqrt[][] = {
        {MathFP.toFP("0.02380000"),
        MathFP.toFP("0.03034897"),
        MathFP.toFP("0.02751073"),
        MathFP.toFP("0.02975500")},
        {MathFP.toFP("0.03034897"),
        MathFP.toFP("0.03870000"),
        MathFP.toFP("0.03508076"),
        MathFP.toFP("0.03794259")},
        {MathFP.toFP("0.02751073"),
        MathFP.toFP("0.03508076"),
        MathFP.toFP("0.03180000"),
        MathFP.toFP("0.03439419")},
        {MathFP.toFP("0.02975500"),
        MathFP.toFP("0.03794259"),
        MathFP.toFP("0.03439419"),
        MathFP.toFP("0.03720000")}
    };

    // Universal gas constant
    private long R = MathFP.toFP("0.08314472");

    // Number of gases
    private int numberGases = 4;

    // Reference
    private BrabeNia_2 jd;
    private UserInterface ui;

    // Input parameters topping
    private long O2Top;
    private long HeTop;
    
    // Input parameters mixing
    private long O2End;
    private long HeEnd;
    private long PEnd;
    
    // Same input parameters
    private long O2Start;
    private long HeStart;
    private long PStart;
    private long T;
    private long V;
    private boolean O2First;

    // Variables
    private long a_global;
    private long b_global;
    private long n_global[] = {0, 0, 0, 0};
    private long PFill[] = {0, 0, 0, 0};
    private long FFill[] = {0, 0, 0, 0};

    // Preset
    public boolean doMix;

    // Output parameters mixing
    public long PMixData[] = {0, 0, 0};
    public long PTopData[] = {0, 0};

    // Constructor
    public GasMixing(BrabeNia_2 jd, UserInterface ui, String Method) {

        this.jd = jd;
        this.ui = ui;

        // Preset flag
        if (Method.equals("mix")) {
            doMix = true;
        } else {
            doMix = false;
        }

        // Read data from the user interface
        O2Start = MathFP.toFP(this.ui.mixO2Start);
        HeStart = MathFP.toFP(this.ui.mixHeStart);
        PStart = MathFP.toFP(this.ui.mixPStart);
        PEnd = MathFP.toFP(this.ui.mixPEnd);
        O2First = this.ui.mixO2First;
        // Celsius to Kelvin in whole degrees, e.g. 20 C becomes 293 K.
        T = MathFP.toFP(this.ui.mixT + 273); // Kelvin
        V = MathFP.toFP(this.ui.mixV);

        // Only the inputs for the chosen method are read; the other pair stays 0.
        if (doMix) {
            O2End = MathFP.toFP(this.ui.mixO2End);
            HeEnd = MathFP.toFP(this.ui.mixHeEnd);
        } else {
            O2Top = MathFP.toFP(this.ui.mixO2Top);
            HeTop = MathFP.toFP(this.ui.mixHeTop);
        }


    } // end GasMixing

    // Start a new calculation thread
    public void run() {

        // Initialize
        this.running = true;

        // do the calculation
        doCalc();

        // After the result is ready the thread idles until stopIt clears running, so callers can
        // still read the output fields.
        while (running) {

            try {
                sleep(100);
            } catch (Throwable ex) {
            }
        }

    }

    public void stopIt() {
        // Dropping the tables means no calculation can run after a stop.
        aasqrt = null;
        bbsqrt = null;
        this.running = false;
    }

    private void doCalc() {

        calculationReady = false;

        if (doMix) {
            calcMix();
            // Output in whole bar, rounded down: helium fill pressure, oxygen fill pressure, then
            // the end pressure.
            PMixData[0] = MathFP.toLong(MathFP.floor(PFill[0]));
            PMixData[1] = MathFP.toLong(MathFP.floor(PFill[2]));
            PMixData[2] = MathFP.toLong(PEnd);
        } else {
            calcTop();
            // Fraction to whole percent, rounded down, e.g. 0.325 gives 32.
            PTopData[0] = MathFP.toLong(MathFP.floor(MathFP.mul(FFill[0], MathFP.toFP(100))));
            // Subtracting 0.01 before ceil keeps an exact value from rising one step through fixed
            // point noise, e.g. 21.0 stays 21 while 21.3 gives 22.
            PTopData[1] = MathFP.toLong(MathFP.ceil(MathFP.mul(FFill[2], MathFP.toFP(100)) - MathFP.toFP("0.01")));
        }

        calculationReady = true;
    }

    // Calculation Gas mixing
    private void calcMix() {

        // Define arrays of substances
        // 0 = He, 1 = N2, 2 = O2, 3 = Argon (not used...)
        long startN[] = {0, 0, 0, 0};
        long endN[] = {0, 0, 0, 0};
        long deltaN[] = {0, 0, 0, 0};
        long n[] = {0, 0, 0, 0};
        long fn[] = {0, 0, 0, 0};
        long fStart[] = {0, 0, 0, 0};
        long fEnd[] = {0, 0, 0, 0};

        // Get mole numbers and factors for the starting situation
        fStart[0] = MathFP.div(HeStart, MathFP.toFP(100));
        // Nitrogen is the remainder of 100%, e.g. 30% He and 21% O2 give 0.49.
        fStart[1] = MathFP.div(MathFP.toFP(100) - HeStart - O2Start, MathFP.toFP(100));
        fStart[2] = MathFP.div(O2Start, MathFP.toFP(100));
        fStart[3] = 0;

        fEnd[0] = MathFP.div(HeEnd, MathFP.toFP(100));
        fEnd[1] = MathFP.div(MathFP.toFP(100) - HeEnd - O2End, MathFP.toFP(100));
        fEnd[2] = MathFP.div(O2End, MathFP.toFP(100));
        fEnd[3] = 0;

        // Starting stage
        getAB(fStart);
        long aStart = a_global;
        long bStart = b_global;
        // Fills n_global with the moles per gas for the start pressure; aStart and bStart come
        // from getAB just above.
        getN(fStart, PStart, aStart, bStart);
        // Convert N2 to Air
        convertN2Air(n_global);
        // Save the results
        startN[0] = n_global[0];
        startN[1] = n_global[1];
        startN[2] = n_global[2];
        startN[3] = n_global[3];

        // Deep end
        getAB(fEnd);
        long aEnd = a_global;
        long bEnd = b_global;
        getN(fEnd, PEnd, aEnd, bEnd);
        // Convert N2 to Air
        convertN2Air(n_global);
        // Save the results
        endN[0] = n_global[0];
        endN[1] = n_global[1];
        endN[2] = n_global[2];
        endN[3] = n_global[3];

        // Compute difference between start and end 
        for (int k = 0; k < numberGases; k++) {
            // A negative delta means gas would have to be removed; the error is flagged but the
            // loop and the fill below still run.
            deltaN[k] = endN[k] - startN[k];
            if (deltaN[k] < 0) {
                ui.computationError = "Not possible. Please try lower start pressure!";
                calculationReady = true;
            }
        }

        // Grow the substances starting from the starting mix
        for (int k = 0; k < numberGases; k++) {
            n[k] = startN[k];
        }

        // Now we grow the substances one by one until deltaN is reached
        // Optionally oxygen is filled first and helium third
        int jj;
        // The fill order matters because each step's pressure is computed from the cumulative
        // mixture, not from that gas alone.
        for (int k = 0; k < numberGases; k++) {
            // Apply order of fill if wanted
            if (O2First) {
                // Swaps slots 0 and 2 only, so the order becomes O2, N2 (air), He, then slot 3.
                if (k == 0) {
                    // Begin with oxygen
                    jj = 2;
                } else if (k == 2) {
                    // Then helium
                    jj = 0;
                } else {
                    // others are as seen in the k loop
                    jj = k;
                }
            } else {
                jj = k;
            }

            // Add nothing if no deltaN arises
            if (deltaN[jj] != 0) {
                // Add molecules which are to be added to our concerning substance
                n[jj] += deltaN[jj];
                // Look for the New total number of molecules after this addition
                long ntot = n[0] + n[1] + n[2] + n[3];
                // Get the current molfractions
                fn[0] = MathFP.div(n[0], ntot);
                fn[1] = MathFP.div(n[1], ntot);
                fn[2] = MathFP.div(n[2], ntot);
                fn[3] = MathFP.div(n[3], ntot);
                // Get A and b from the gas composition
                getAB(fn);
                long a = a_global;
                long b = b_global;

                // Finally feed in the equation to add the actual needed pressure
                PFill[jj] = MathFP.div(MathFP.mul(ntot, MathFP.mul(R, T)), (V - MathFP.mul(ntot, b))) - MathFP.mul(a, MathFP.mul(MathFP.div(ntot, V), MathFP.div(ntot, V)));
            } else {
                // Do nothing... no addition of molecules
                PFill[jj] = 0;
            }
        }

    } // end calcMix

    // Calculation Air topping
    private void calcTop() {

        // Define arrays of substances
        // 0 = He, 1 = N2, 2 = O2, 3 = Argon (not used...)
        long startN[] = {0, 0, 0, 0};
        long topN[] = {0, 0, 0, 0};
        long fStart[] = {0, 0, 0, 0};
        long fTop[] = {0, 0, 0, 0};
        long a, b;		// virial parameters for correction of n

        // Get mole numbers and factors for the starting situation
        fStart[0] = MathFP.div(HeStart, MathFP.toFP(100));
        fStart[1] = MathFP.div(MathFP.toFP(100) - HeStart - O2Start, MathFP.toFP(100));
        fStart[2] = MathFP.div(O2Start, MathFP.toFP(100));
        fStart[3] = 0;

        fTop[0] = MathFP.div(HeTop, MathFP.toFP(100));
        fTop[1] = MathFP.div(MathFP.toFP(100) - HeTop - O2Top, MathFP.toFP(100));
        fTop[2] = MathFP.div(O2Top, MathFP.toFP(100));
        fTop[3] = 0;

        // Starting stage
        getAB(fStart);
        a = a_global;
        b = b_global;
        // No air conversion here, unlike calcMix; startN keeps plain N2 and O2 moles.
        getN(fStart, PStart, a, b);

        // Save the results
        startN[0] = n_global[0];
        startN[1] = n_global[1];
        startN[2] = n_global[2];
        startN[3] = n_global[3];

        // Initialize interval for n
        long nMin = 0;
        long nMax = 0;
        long nNow;
        // Expand interval until the pressure reaches PEnd (search from low)
        for (long Pxp = getPx(startN, fTop, nMax); Pxp < PEnd; Pxp = getPx(startN, fTop, nMax)) {
            nMin = nMax;
            nMax += MathFP.toFP(50);
        }
        getPx(startN, fTop, nMin);
        // Initialize average
        long nAvg = MathFP.div((nMax + nMin), MathFP.toFP(2));
        // Start bisection search in the new interval
        long Pxp = getPx(startN, fTop, nAvg);
        // Bisection to within 0.001 bar; it relies on pressure rising with added moles.
        while (MathFP.abs(Pxp - PEnd) > MathFP.toFP("0.001")) {
            if (Pxp > PEnd) {
                // Found average is too high, new upper limit
                nMax = nAvg;
            } else {
                // Found average is too low, new lower limit
                nMin = nAvg;
            }
            // define new average
            nAvg = MathFP.div((nMax + nMin), MathFP.toFP(2));
            // redefine comparitive pressure
            Pxp = getPx(startN, fTop, nAvg);
        }

        // Remember the final nAvg
        nNow = nAvg;

        for (int i = 0; i < numberGases; i++) {
            // The topping gas is split by its own fractions, e.g. 10 mol of 21% O2 adds 2.1 mol
            // O2.
            topN[i] = startN[i] + MathFP.mul(nNow, fTop[i]);
        }

        // Save the resulting fractions
        FFill[0] = MathFP.div(topN[0], topN[0] + topN[1] + topN[2] + topN[3]);
        FFill[1] = MathFP.div(topN[1], topN[0] + topN[1] + topN[2] + topN[3]);
        FFill[2] = MathFP.div(topN[2], topN[0] + topN[1] + topN[2] + topN[3]);
        FFill[3] = MathFP.div(topN[3], topN[0] + topN[1] + topN[2] + topN[3]);


    } // end calcTop

    // Get Px for the topping mixing run
    private long getPx(long nExist[], long f[], long nFill) {
        // Local fTop holds the fractions of the combined mixture, not the topping gas passed in as
        // f.
        long nTop[] = new long[4];
        long fTop[] = new long[4];

        //First step: Find pressure for given addition of air
        //I.e. calculate molfractions
        for (int i = 0; i < numberGases; i++) {
            nTop[i] = nExist[i] + MathFP.mul(nFill, f[i]);
        }
        long nTopTot = nTop[0] + nTop[1] + nTop[2] + nTop[3];
        for (int i = 0; i < numberGases; i++) {
            fTop[i] = MathFP.div(nTop[i], nTopTot);
        }

        //Obtain A and b from the gas composition
        getAB(fTop);
        long atop = a_global;
        long btop = b_global;
        // Same equation of state as calcMix, evaluated for the total moles after adding nFill.
        long PFill = MathFP.div(MathFP.mul(nTopTot, MathFP.mul(R, (T))), V - MathFP.mul(nTopTot, btop)) -
                MathFP.mul(atop, MathFP.mul(MathFP.div(nTopTot, V), MathFP.div(nTopTot, V)));

        return PFill;

    }

    // Converts mols of N2 to air (79% N2, 21% O2)
    private void convertN2Air(long ntot[]) {
        long tmpHe = ntot[0];
        long tmpSN2 = ntot[1];
        long tmpSO2 = ntot[2];

        // Split the volume increment to "air"
        // We may note that the volume for N2 is the same as the volume needed for air multiplied
        // with the N2 percentage in air
        // A detailed caluclation would be convert the N2 into molar volumes by just multiply with
        // R*T/P, multiplying with 0.79 and then converting back to molecules by dividing through
        // (R*T/P)
        // So, as a good shortcut, we get for the increment to air and oxygen:
        long tmpAirN2 = MathFP.div(tmpSN2, MathFP.toFP("0.79"));
        // The new combined oxygen to be added to the input oxygen
        long tmpOAir = tmpSO2 - MathFP.mul(tmpAirN2, MathFP.toFP("0.21"));

        // Save results, oxygen reduced by the air-fraction...
        n_global[0] = tmpHe;
        // N2 is cleared and the air amount is stored in slot 3, so callers see air as a separate
        // substance.
        n_global[1] = 0;
        n_global[2] = tmpOAir;
        n_global[3] = tmpAirN2;

    }

    // Compute the virial parameters
    private void getAB(long f[]) {
        // Results go to a_global and b_global, so callers copy them before the next call
        // overwrites them.
        a_global = 0;
        b_global = 0;
        for (int i = 0; i < numberGases; i++) {
            for (int j = 0; j < numberGases; j++) {
                // This is roughly analoguous to the van-der-Waals parameters a and b
                a_global += MathFP.mul(MathFP.mul(f[i], f[j]), aasqrt[i][j]);
                // .. but we take additional factors for the composition
                b_global += MathFP.mul(MathFP.mul(f[i], f[j]), bbsqrt[i][j]);
            }
        }

    } // end getAB

    // Get number of molecules
    private void getN(long f[], long p, long a, long b) {

        // Initial guess for N
        long N = MathFP.toFP(1);

        // Iterate until it's OK
        long tmp;
        boolean found = false;
        long abortIterN = 100;  // to be sure no infinite loop happens
        // Newton iteration on (p + a (N/V)^2)(V - N b) - N R T = 0, starting from N = 1 mol and
        // capped at 100 steps.
        for (int j = 0; j < abortIterN; j++) {
            tmp = MathFP.mul(p + MathFP.mul(a, MathFP.mul(MathFP.div(N, V), MathFP.div(N, V))),
                    (V - MathFP.mul(N, b))) - MathFP.mul(MathFP.mul(N, R), T);
            N -= MathFP.div(tmp, -MathFP.mul(p, b) +
                    MathFP.mul(MathFP.toFP(2), MathFP.mul(a, MathFP.div(N, V))) -
                    MathFP.mul(MathFP.mul(MathFP.mul(MathFP.toFP(3), a), b),
                    MathFP.mul(MathFP.div(N, V), MathFP.div(N, V))) -
                    MathFP.mul(R, T));
            // Check if we met tolerance
            if (MathFP.abs(tmp) < MathFP.toFP("0.00001")) {
                found = true;
                break;
            }
        }
        if (!found) {
            ui.computationError = "Iteration failed!";
            calculationReady = true;
        } else {
            // return calculated values
            for (int i = 0; i < numberGases; i++) {
                // The total moles N are split by the given fractions into n_global.
                n_global[i] = MathFP.mul(N, f[i]);
            }
        }
    } // end getN
}
