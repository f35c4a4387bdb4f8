package BrabeNia;

/*
 * Program and dive settings, with their defaults. Saved and loaded by UserInterface in the
 * settings record store.
 */
public class SettingsData {

    // Program settings
    public int startView = 0; // 0 main menu, 1 dive series, 2 mix tools
    public int Number_Levels = 3;
    public int BrabeNia_Type = 0; // 0 open circuit, 1 CCR
    public int Stop_Times_Flag = 1; // 1 stop times, 0 run times, 2 both
    public long Change_Time = 3; // alternative plan [min]
    public long Change_Depth = 3; // alternative plan [m]

    // Dive settings
    public long Altitude_of_Dive = 0; // [m]
    public long RMV_During_Dive = 20; // [l/min]
    public long RMV_During_Deco = 15; // [l/min]
    public long Rate_Initial_Descent = 20; // [m/min]
    public long Rate_During_Dive = 10;
    public long Rate_Descent = 10;
    public long Rate_During_Deco = 10;
    public long Rate_Ascent = 10;
    public long Rate_Last_Deco_Stop = 1;
    public long Deco_Stop_Step_Size = 3; // [m]
    public long Last_Deco_Stop_Depth = 3; // [m]
    public long Minimum_Deco_Stop_Time = 1; // [min]
    /**
     * Stored in MathFP fixed point, unlike the plain whole numbers around it.
     */
    public long Max_PO2_Dive = MathFP.toFP("1.4"); // [bar]
    public long Max_PO2_Deco = MathFP.toFP("1.6"); // [bar]

    // ZH-L16B gradient factors [%]
    public long Gradient_Factor_Lo = 30;
    public long Gradient_Factor_Hi = 85;

    // VPM-B
    public boolean VPMBalgorithm = false;
    public boolean Critical_Volume_Algorithm = true;
    // Conservatism levels: percent added to the critical radii
    public long[] Conservativity_Levels = {0, 5, 12, 22, 35, 50};
    public String[] Conservativity_Names = {"+0", "+1", "+2", "+3", "+4", "+5"};
    public long Conservativity_Percent = 0;

    /*
     * Surface pressure [msw] at the given altitude [m] after the standard atmosphere:
     * P = P0 * (T / T0)^(g M / R L), with T = T0 - L h.
     */
    public long calcBarometricPressure(long altitude) {
        // Sea level gives 10.1325 msw; 1000 m gives T = 281.65 K and 10.1325 * 0.97744^5.25588 =
        // 8.99 msw.
        long T0 = MathFP.toFP("288.15"); // [K]
        long T = MathFP.sub(T0, MathFP.mul(MathFP.toFP("0.0065"), MathFP.toFP(altitude)));
        long lnRatio = MathFP.log(MathFP.div(T, T0));
        return MathFP.mul(MathFP.toFP("10.1325"), MathFP.exp(MathFP.mul(MathFP.toFP("5.25588"), lnRatio)));
    }
}
