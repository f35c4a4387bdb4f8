package BrabeNia;

/**
 * Holds one slot per gas mix in parallel arrays; entry k of every array describes the same mix.
 */
public class GasData {


    // Data Storage Arrays
    // Array for the gas mix names
    public String Mix_Name[];

    // Array for the fractions of oxygen
    //    written in Integers
    public long Fraction_Oxygen[];

    // Array for the fractions of helium
    //    written in Integers
    public long Fraction_Helium[];

    // Array for the fractions of nitrogen
    //    written in Integers
    public long Fraction_Nitrogen[];

    // Cylinder volume
    public long Cylinder_Volume[];

    // Array for the decompression mix flags
    public int DecoMix_Flag[];

    /**
     * Kept only to read the MAX_MIXES limit when the arrays are sized.
     */
    private BrabeNia_2 JD;
	
    public GasData(BrabeNia_2 JD) {

        // reference
        this.JD = JD;
		
        // Gas Data Storage Arrays
        Mix_Name = new String[this.JD.MAX_MIXES];
        // One slot longer than the other arrays, so slot 0 can carry the marker set below.
        Fraction_Oxygen = new long[this.JD.MAX_MIXES+1];
        Fraction_Helium = new long[this.JD.MAX_MIXES];
        Fraction_Nitrogen = new long[this.JD.MAX_MIXES];
        Cylinder_Volume = new long[this.JD.MAX_MIXES]; 
        DecoMix_Flag = new int[this.JD.MAX_MIXES];

        // Marker value in the first slot
        Fraction_Oxygen[0] = 9999;
    }
}
