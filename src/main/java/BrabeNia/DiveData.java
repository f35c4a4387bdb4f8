package BrabeNia;

/*
 * Recordstore definitions
 */
public class DiveData {

    // References
    private BrabeNia_2 JD; 

    // Array for the dive profile:
    // Data record 0 is interpreted as follows:
    //    [0][0][0] = Profile marker flag
    //    [0][0][1] = 0
    //    [0][0][2] = 0
    //    [0][0][3] = 0
    // Records 1..#Dive are interpreted as follows:
    //    [Dive][0][0] = Number of levels
    //    [Dive][0][1] = Air Mix
    //    [Dive][0][2] = Deco Tables Set
    //    [Dive][0][3] = Surface Interval [min]
    // Records 1..#Dive, step 1..MAX_LEVELS are interpreted as follows:
    //    [Dive][step][0] = Depth [m]
    //    [Dive][step][1] = Bottom Time [min]
    //    [Dive][step][2] = Mix to use Flag
    //    [Dive][step][3] = 0
    public long Dive_Profile[][][];

    // Array for dive profile surface interval data
    public long Surface_Interval[];

    // Array for additional decompression settings
    //    [Dive][0][0] = Altitude [m]
    //    [Dive][0][1] = Deco Mix
    //    [Dive][0][2] = Gradient Factor [%]
    public long Deco_Settings[][][];

    // Array for CCR additional decompression settings
    //    [dive][Setting][0] = PPO2 setpoints / Bailout Gas Mix
    //    [dive][Setting][1] = BO Switch Type (0 = Altitude, !0 = depth)
    //    [dive][Setting][2] = BO Switch Altitude [m]
    public long CCR_Deco_Settings[][][];
	
    /**
     * Requires the MAX_* limits to be set first, so this object can only be built after startApp
     * has chosen the registered or unregistered values.
     */
    public DiveData (BrabeNia_2 JD) {

        // reference
        this.JD = JD;
		
        // Data Storage Arrays
        Dive_Profile = new long[this.JD.MAX_DIVES + 1][this.JD.MAX_LEVELS + 1][4];
        // Dive_Profile is indexed from 1 but this array and the two below from 0, so index ranges
        // differ between them.
        Surface_Interval = new long[this.JD.MAX_DIVES - 1];

        // Each dive holds MAX_DECO_MIXES + 1 setting rows, so with MAX_DECO_MIXES = 5 the valid
        // rows are 0..5.
        Deco_Settings = new long[this.JD.MAX_DIVES][this.JD.MAX_DECO_MIXES + 1][3];
        CCR_Deco_Settings = new long[this.JD.MAX_DIVES][this.JD.MAX_CCR_DECO_SETTINGS + 1][3];

        // Marker value in the first slot
        Dive_Profile[0][0][0] = 9999;
    }
}
