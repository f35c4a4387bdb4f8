package BrabeNia;

public class CalculateDiveSeries extends Thread{
	protected boolean printText = false; // true to have results written in the console window
	private volatile boolean running = true;
	public volatile boolean calculationReady = false;	
	private boolean doCCRbailoutFlag = false;
	public long Water_Vapor_Pressure = MathFP.toFP("0.567");
	// Pressure of the other gases (O2, CO2) in the tissues; ZH-L16B leaves it out, VPM-B sets it
	public long Constant_Pressure_Other_Gases = 0;
	// ZH-L16B Values
	public long[] AHE = {MathFP.toFP("16.189"), MathFP.toFP("13.830"), MathFP.toFP("11.919"), MathFP.toFP("10.458"), MathFP.toFP("9.220"), MathFP.toFP("8.205"), MathFP.toFP("7.305"), MathFP.toFP("6.502"), MathFP.toFP("5.950"), MathFP.toFP("5.545"), MathFP.toFP("5.333"), MathFP.toFP("5.189"), MathFP.toFP("5.181"), MathFP.toFP("5.176"), MathFP.toFP("5.172"), MathFP.toFP("5.119")};
	public long[] BHE = {MathFP.toFP("0.4770"), MathFP.toFP("0.5747"), MathFP.toFP("0.6527"), MathFP.toFP("0.7223"), MathFP.toFP("0.7582"), MathFP.toFP("0.7957"), MathFP.toFP("0.8279"), MathFP.toFP("0.8553"), MathFP.toFP("0.8757"), MathFP.toFP("0.8903"), MathFP.toFP("0.8997"), MathFP.toFP("0.9073"), MathFP.toFP("0.9122"), MathFP.toFP("0.9171"), MathFP.toFP("0.9217"), MathFP.toFP("0.9267")};
	public long[] AN2 = {MathFP.toFP("11.696"), MathFP.toFP("10.000"), MathFP.toFP("8.618"), MathFP.toFP("7.562"), MathFP.toFP("6.667"), MathFP.toFP("5.600"), MathFP.toFP("4.947"), MathFP.toFP("4.500"), MathFP.toFP("4.187"), MathFP.toFP("3.798"), MathFP.toFP("3.497"), MathFP.toFP("3.223"), MathFP.toFP("2.850"), MathFP.toFP("2.737"), MathFP.toFP("2.523"), MathFP.toFP("2.327")};
	public long[] BN2 = {MathFP.toFP("0.5578"), MathFP.toFP("0.6514"), MathFP.toFP("0.7222"), MathFP.toFP("0.7825"), MathFP.toFP("0.8126"), MathFP.toFP("0.8434"), MathFP.toFP("0.8693"), MathFP.toFP("0.8910"), MathFP.toFP("0.9092"), MathFP.toFP("0.9222"), MathFP.toFP("0.9319"), MathFP.toFP("0.9403"), MathFP.toFP("0.9477"), MathFP.toFP("0.9544"), MathFP.toFP("0.9602"), MathFP.toFP("0.9653")};
	public long[] Nitrogen_Time_Constant = {MathFP.toFP("0.138629436"), MathFP.toFP("0.086643398"), MathFP.toFP("0.055451774"), MathFP.toFP("0.037467415"), MathFP.toFP("0.025672118"), MathFP.toFP("0.018097838"), MathFP.toFP("0.012765141"), MathFP.toFP("0.009001911"), MathFP.toFP("0.006359148"), MathFP.toFP("0.004747583"), MathFP.toFP("0.003706669"), MathFP.toFP("0.002900197"), MathFP.toFP("0.002272614"), MathFP.toFP("0.001777300"), MathFP.toFP("0.001391862"), MathFP.toFP("0.001091570")};
	public long[] Helium_Time_Constant = {MathFP.toFP("0.368695309"), MathFP.toFP("0.229518934"), MathFP.toFP("0.146853216"), MathFP.toFP("0.099162687"), MathFP.toFP("0.067889048"), MathFP.toFP("0.047869280"), MathFP.toFP("0.033762649"), MathFP.toFP("0.023811308"), MathFP.toFP("0.016823961"), MathFP.toFP("0.012559289"), MathFP.toFP("0.009805449"), MathFP.toFP("0.007672650"), MathFP.toFP("0.006012206"), MathFP.toFP("0.004701853"), MathFP.toFP("0.003682252"), MathFP.toFP("0.002887752")};
	// Calculation coefficients for CNS and OTU 
	private long[] PPO2axis = {MathFP.toFP("0.510"),MathFP.toFP("0.550"),MathFP.toFP("0.600"),MathFP.toFP("0.650"),MathFP.toFP("0.700"),MathFP.toFP("0.750"),
			MathFP.toFP("0.800"),MathFP.toFP("0.850"),MathFP.toFP("0.900"),MathFP.toFP("0.950"),MathFP.toFP("1.000"),MathFP.toFP("1.050"),MathFP.toFP("1.100"),
			MathFP.toFP("1.150"),MathFP.toFP("1.200"),MathFP.toFP("1.250"),MathFP.toFP("1.300"),MathFP.toFP("1.350"),MathFP.toFP("1.400"),MathFP.toFP("1.450"),
			MathFP.toFP("1.500"),MathFP.toFP("1.550"),MathFP.toFP("1.600"),MathFP.toFP("1.650"),MathFP.toFP("1.700")};

	private long[] CNSvalues = {MathFP.toFP("0.112"),MathFP.toFP("0.122"),MathFP.toFP("0.137"),MathFP.toFP("0.153"),MathFP.toFP("0.172"),MathFP.toFP("0.193"),
			MathFP.toFP("0.218"),MathFP.toFP("0.242"),MathFP.toFP("0.272"),MathFP.toFP("0.298"),MathFP.toFP("0.327"),MathFP.toFP("0.362"),MathFP.toFP("0.405"),
			MathFP.toFP("0.438"),MathFP.toFP("0.468"),MathFP.toFP("0.503"),MathFP.toFP("0.543"),MathFP.toFP("0.591"),MathFP.toFP("0.660"),MathFP.toFP("0.717"),
			MathFP.toFP("0.820"),MathFP.toFP("1.056"),MathFP.toFP("2.050"),MathFP.toFP("3.035"),MathFP.toFP("6.415")};

	private long[] OTUvalues = {MathFP.toFP("0.023"),MathFP.toFP("0.135"),MathFP.toFP("0.250"),MathFP.toFP("0.354"),MathFP.toFP("0.453"),MathFP.toFP("0.548"),
			MathFP.toFP("0.639"),MathFP.toFP("0.728"),MathFP.toFP("0.815"),MathFP.toFP("0.900"),MathFP.toFP("0.983"),MathFP.toFP("1.065"),MathFP.toFP("1.146"),
			MathFP.toFP("1.226"),MathFP.toFP("1.304"),MathFP.toFP("1.382"),MathFP.toFP("1.459"),MathFP.toFP("1.535"),MathFP.toFP("1.610"),MathFP.toFP("1.684"),
			MathFP.toFP("1.758"),MathFP.toFP("1.832"),MathFP.toFP("1.904"),MathFP.toFP("1.976"),MathFP.toFP("2.048")};
	// Calc lokal variables
	public long Barometric_Pressure; // -- Barometric pressure at altitude of planned dive
	private BrabeNia_2 jd; // Reference to BrabeNia
	protected SettingsData sd; // SetData object
	private GasData gd; // GasData object
	private DiveData dd; // DiveData object
	private UserInterface ui; // UserInterface object
	protected long[] Helium_Pressure = new long[16]; // Helium gas loading in each of compartments 1 -16
	protected long[] Nitrogen_Pressure = new long[16]; // Nitrogen gas loading in each of compartments 1 -16
	private long[] Fraction_Oxygen;
	private long[] Fraction_Helium;
	private long[] Fraction_Nitrogen;
	private long[] Cylinder_Volume;
	protected long[] Running_Gas_Volume;
	private long Gradient_Factor_Lo;
	private long Gradient_Factor_Hi;
	private long deepestStop;
	protected long diveCNS;
	protected long diveOTU;
	private long diveseriesOTU;
	String text; // Used for generate output text
	int index_result; // Index for Segment Depth array
	int Number_Mixes; // -- Set Number of gas mixtures selected for dive
	int Row_Dive_Data; // -- Used to step through arrays containing dive information
	int Dive_Number; // -- Used to step through arrays containing dive information
	int Mix_Number; // -- Used to set the gas mix number for a segment
	int Number_of_Dives; // -- Set the number of dives in the dive series
	long Run_Time; // -- Runtime
	long Depth_Last_Segment; // -- Previous segment vertical depth
	long Depth_Segment; // -- Parsed segment vertical distance
	long Time_Segment; // -- Total segment time
	long Time_Depth_Change; // -- Time of depth change
	long Rate;
	long Time_Depth_Constant;
	long Gradient_Factor;
	long Starting_Depth; // -- Start depth
	long Step_Size; // -- Deco stop step size, adjusted at the last stop
	long Depth_Start_of_Deco_Zone;
	long Deepest_Possible_Stop_Depth; // -- the deepest possible stop depth
	long Deco_Ceiling_Depth; // -- this is a gauge pressure
	long Deco_Stop_Depth;
	long Factor_Slope;
	long test_max;
	long test;
	long Gradient_Factor_Current_Stop;
	long Next_Stop;
	long Segment_Time_Start;
	long Segment_Time;
	long Deco_Stop_Time;
	long Surface_Interval_Time;
	boolean addExtraDecoSwitchTime; // -- flag to add the gas switch time at a deco stop
	long PPO2Set_Segment = 0;
	int used_deco_gas_index; // -- Index value, shows which selected gas we are using currently
	long PPO2_Corrected = 0; // -- Correct PPO2 value (for end values)
	boolean lastAscentFlag = false;

	public CalculateDiveSeries(BrabeNia_2 jd, SettingsData sd, GasData gd, DiveData dd, UserInterface ui){
		this.jd = jd;
		this.sd = sd;
		this.gd = gd;
		this.dd = dd;
		this.ui = ui;
		Fraction_Oxygen = new long[BrabeNia_2.MAX_MIXES];
		Fraction_Helium = new long[BrabeNia_2.MAX_MIXES];
		Fraction_Nitrogen = new long[BrabeNia_2.MAX_MIXES];
		Cylinder_Volume = new long[BrabeNia_2.MAX_MIXES];
		Running_Gas_Volume = new long[BrabeNia_2.MAX_MIXES];
		// Calculate Barometric pressure at altitude of dive
		Barometric_Pressure = sd.calcBarometricPressure(sd.Altitude_of_Dive);
		// Get number of selected gas mixtures and convert the mixtures to fraction values
		int i = 0, k;
		// The mix table ends at the first oxygen entry of 9999. Only the mixes before it are
		// converted, and the remaining slots stay zero.
		while(gd.Fraction_Oxygen[i] != 9999)
			i++;
		for(k= 0; k < i; k++){
			// Convert percentage values to fraction values
			Fraction_Oxygen[k] = MathFP.div(MathFP.toFP(gd.Fraction_Oxygen[k]), MathFP.toFP(100));
			Fraction_Helium[k] = MathFP.div(MathFP.toFP(gd.Fraction_Helium[k]), MathFP.toFP(100));
			Fraction_Nitrogen[k] = MathFP.div(MathFP.toFP(gd.Fraction_Nitrogen[k]), MathFP.toFP(100));
			// Convert int values to FP
			Cylinder_Volume[k] = MathFP.toFP(gd.Cylinder_Volume[k]);
		}
		// Convert percentage values to fraction values
		Gradient_Factor_Lo = MathFP.div(MathFP.toFP(sd.Gradient_Factor_Lo), MathFP.toFP(100));
		Gradient_Factor_Hi = MathFP.div(MathFP.toFP(sd.Gradient_Factor_Hi), MathFP.toFP(100));
	}

	/**
	 * The thread computes once and then idles until stopIt() clears running. calculationReady, not
	 * thread end, tells callers the result is available.
	 */
	public void run(){
		running = true;
		doCalc();
		while(running){
			try{
				sleep(1000);
			}catch(Throwable t){
			}
		}
	}
	// If this method is called the thread is killed.
	public void stopIt(){
		// Dropping the references lets the arrays and data objects be collected. Any call into the
		// calculation after this point hits null arrays.
		AHE = null;
		BHE = null;
		AN2 = null;
		BN2 = null;
		Nitrogen_Time_Constant = null;
		Helium_Time_Constant = null;
		jd = null;
		sd = null;
		gd = null;
		dd = null;
		ui = null;
		Helium_Pressure = null;
		Nitrogen_Pressure = null;
		Fraction_Oxygen = null;
		Fraction_Helium = null;
		Fraction_Nitrogen = null;
		Cylinder_Volume = null;
		Running_Gas_Volume = null;
		running = false;
	}


	private void doCalc(){
		// Every early return after an error sets calculationReady to true. A caller waiting on the
		// flag therefore also stops on failure, and must check ui.computationError.
		calculationReady = false;
		//		Set the intial inert gas loadings for each compartment at the beginning of the
		//		dive series. In general will not set the Helium_Pressure[i] and Nitrogen_Pressure[i]
		//		loading to zero, rather it will set it to the alveolar inert gas pressure

		for (int i = 0;i < 16; i++){
			Helium_Pressure[i] = MathFP.toFP(0);
			// Compartments start saturated with air at surface pressure: (Barometric_Pressure -
			// water vapour) * 0.79 nitrogen and no helium. Starting them at zero would understate
			// the loading of the first dive.
			Nitrogen_Pressure[i] = MathFP.mul(MathFP.sub(Barometric_Pressure, Water_Vapor_Pressure), MathFP.toFP("0.79"));
		}
		// Get number of dives by search for the end point
		Number_of_Dives = 0;
		// The dive list ends at the first dive whose first row starts with 9999; every pass starts
		// from the loaded surface state set above.
		while(dd.Dive_Profile[Number_of_Dives][0][0] != 9999)
			Number_of_Dives++;
		// Get number of selected gas mixtures
		Number_Mixes = 0;
		while(gd.Fraction_Oxygen[Number_Mixes] != 9999)
			Number_Mixes++;
		if(printText){
			disp("PROGRAM GFDECO");
			disp("MODEL: Model: ZH-L16B/GF");
			text = "Altitude: ";
			text = text.concat(Long.toString(sd.Altitude_of_Dive));
			text = text.concat(" meter");
			disp(text);
			text = "Barometric Pressure: ";
			text = text.concat(MathFP.toString(Barometric_Pressure));
			text = text.concat(" msw");
			disp(text);
		}
		
		// Begin with dive calculation
		diveseriesOTU = 0;
		// CNS carries across dives and only decays in the surface interval. OTU is reset per dive
		// and summed into diveseriesOTU.
		diveCNS = 0;
		doCCRbailoutFlag = false;
		for(Dive_Number = 0; Dive_Number < Number_of_Dives; Dive_Number++){
			Run_Time = 0;
			diveOTU = 0;
			// Zero out gas volume for each mix
			for(int i = 0; i <Number_Mixes; i++){
				Running_Gas_Volume[i] = 0;
			}
			Depth_Last_Segment = 0;
			if(printText){
				text = "Dive Number: ";
				text = text.concat(Integer.toString(Dive_Number+1));
				disp(text);
			}
			Row_Dive_Data = 0;
			// Begin with dive segment calculation according to the defined segments in DiveSettings grid.
			// If no more segment avaible cancel this dive calculation and go to ascent calculation.
			while(dd.Dive_Profile[Dive_Number][Row_Dive_Data][0] != 999){
				// Get segment settings depth, time, mix, ppo2 and convert to fixed point integer
				Depth_Segment = MathFP.toFP(dd.Dive_Profile[Dive_Number][Row_Dive_Data][0]);
				Time_Segment = MathFP.toFP(dd.Dive_Profile[Dive_Number][Row_Dive_Data][1]);
				Mix_Number = (int)dd.Dive_Profile[Dive_Number][Row_Dive_Data][2];
				// The set point is multiplied by 10 so it is in the same metres-of-water units as
				// depth and pressure. Display and CNS/OTU code divide it by 10 again.
				PPO2Set_Segment = MathFP.mul(dd.Dive_Profile[Dive_Number][Row_Dive_Data][3],MathFP.toFP(10));
				Time_Depth_Change = MathFP.toFP(0);
				// Calculate the rate of depth change during ascent or descent
				if(Depth_Last_Segment == 0)
					// Dive initial ascent or descent 
					Rate = MathFP.toFP(sd.Rate_Initial_Descent); // RATE is in meters/minute
				else {
					// During all other ascents and descent
					Rate = MathFP.toFP(sd.Rate_During_Dive);
					// A shallower target means an ascent, so the rate is made negative. Both the
					// Schreiner equation and the time divisions depend on this sign.
					if(MathFP.sub(Depth_Segment , Depth_Last_Segment) < MathFP.toFP(0))
						// It is a ascent segment
						Rate = -Rate;
						
				}
				// Check to see if decompression is required by calculating the deco ceiling depth
				Deco_Ceiling_Depth = CALC_DECO_CEILING(Gradient_Factor_Lo, Helium_Pressure, Nitrogen_Pressure);
				// If the tissues already need a ceiling deeper than the next segment depth, the
				// diver must decompress on the way up. That part of the ascent is simulated as
				// stops.
				if(Deco_Ceiling_Depth > Depth_Segment){
					// Decompression dive
					// Determine the time to ascend to the deco ceiling
					// This value will be subtracted from segment time to determine how much time is left for dive
					// Store the mix number and ppo2 because those value will be changed by DO_DECOMPRESSION
					int savedMix = Mix_Number;
					long savedPpo2 = PPO2Set_Segment;
					long decoDepth = DO_DECOMPRESSION(Depth_Last_Segment, Depth_Segment);
					if(calculationReady)
						return;
					
					// Only the remaining travel from the last stop depth to the segment depth is
					// timed and loaded here, and it is taken out of the segment time below.
					Time_Depth_Change = MathFP.abs(MathFP.div((decoDepth - Depth_Segment), Rate));
					GAS_LOADINGS_ASCENT_DESCENT(decoDepth, Depth_Segment, Mix_Number, Rate, Time_Depth_Change, PPO2Set_Segment);

					DIVEDATA_GAS_VOLUME_OTU_CNS(decoDepth, Depth_Segment, 
							Time_Depth_Change, MathFP.toFP(sd.RMV_During_Deco), Mix_Number, PPO2Set_Segment);
					Time_Depth_Constant = Time_Segment - Time_Depth_Change;
					Mix_Number = savedMix;
					PPO2Set_Segment = savedPpo2;
				}else{
					// Calculate Gas Loadings during ascent or descent
					Time_Depth_Change = MathFP.abs(MathFP.div(MathFP.sub(Depth_Segment, Depth_Last_Segment), Rate));
					// Store runtime value to get dive segment gas capacity for forcast information
					if(Row_Dive_Data == 0)
						ui.RunTimeInitialDescent = Time_Depth_Change;
					GAS_LOADINGS_ASCENT_DESCENT(Depth_Last_Segment, Depth_Segment, Mix_Number, Rate, Time_Depth_Change, PPO2Set_Segment);
					// get gas volume, otu and cns
					DIVEDATA_GAS_VOLUME_OTU_CNS(Depth_Last_Segment, Depth_Segment, Time_Depth_Change, 
							MathFP.toFP(sd.RMV_During_Dive), Mix_Number, PPO2Set_Segment);
					Time_Depth_Constant = MathFP.sub(Time_Segment, Time_Depth_Change);
					// The travel time consumed the whole segment, so no time is left at depth. The
					// calculation aborts instead of running a negative constant-depth phase.
					if (Time_Depth_Constant <= 0){
						// might cause an error with the rate variable
						ui.computationError = "Rate for depth change to small. Check the settings!";
						calculationReady = true;
						return;
					}
				}
				// Correct the PPO2 value when using closed circuit
				if (sd.BrabeNia_Type == 1){
					// In closed circuit the inspired ppO2 can never fall below what the diluent
					// itself gives at depth. CORRECT_PPO2 returns the larger of the two.
					PPO2_Corrected = CORRECT_PPO2(Depth_Segment, Mix_Number, PPO2Set_Segment);
				}else{
					PPO2_Corrected = PPO2Set_Segment;
				}
				// Calculate Gas Loadings at the segment depth
				GAS_LOADINGS_CONSTANT_DEPTH(Depth_Segment, Mix_Number, Time_Depth_Constant, PPO2_Corrected);
				// get gas volume, otu and cns
				DIVEDATA_GAS_VOLUME_OTU_CNS(Depth_Segment, Depth_Segment, Time_Depth_Constant, 
						MathFP.toFP(sd.RMV_During_Dive), Mix_Number, PPO2_Corrected);
				// Increase the total dive runtime by the time to complete this segment
				Run_Time = MathFP.add(Run_Time, Time_Segment);
				if(printText){
					text = MathFP.toString(Depth_Last_Segment);
					text = text.concat(" -> ");
					text = text.concat(MathFP.toString(Depth_Segment));
					text = text.concat(" meter, ");
					text = text.concat(MathFP.toString(Rate));
					text = text.concat(" meter/min, RT end: ");
					text = text.concat(MathFP.toString(Run_Time));
					text = text.concat(" min, Mix: ");
					text = text.concat(Integer.toString(Mix_Number));
					text = text.concat(", PPO2: ");
					text = text.concat(MathFP.toString(MathFP.round(MathFP.div(PPO2_Corrected, MathFP.toFP(10)),1)).substring(0, 3));
					disp(text);
				}
				// Add the last line of a dive for visualisation
				if(Dive_Number == (Number_of_Dives-1)){
					ui.Segment_Depth_Last_Dive[index_result] = MathFP.toLong(Depth_Segment);
					ui.Segment_Time_Last_Dive[index_result] = MathFP.toLong(Time_Segment);
					ui.Segment_Mix_Last_Dive[index_result] = Mix_Number;
					ui.Segment_PPO2_Last_Dive[index_result] = MathFP.div(PPO2_Corrected, MathFP.toFP(10));
					ui.Segment_DECOFlag_Last_Dive[index_result] = 0;
					ui.Run_Time_Last_Dive[index_result] = MathFP.toLong(Run_Time);
					index_result++;
				}
				Depth_Last_Segment = Depth_Segment;
				// Increase row value to read next segment
				Row_Dive_Data++;
			}//end while dd.Dive_Profile[Dive_Number][Row_Dive_Data][0] ~= 999
			// From here on, stops written to the table are flagged as deco stops of the final
			// ascent.
			lastAscentFlag = true;
			// check if the calculation for last ascent should be made in mode OC or CCR
			if(sd.BrabeNia_Type == 1 && ui.bailoutCCRFlag && Dive_Number == Number_of_Dives-1)
				doCCRbailoutFlag = true;
			
			if(sd.BrabeNia_Type == 1){
				// Closed Cricuit Mouth piece deco periode calculation
				// Will be used only if not in bailout - otherwise the deco gas settings will be used
				if(!doCCRbailoutFlag){
					// Find the CCR deco setting for the current depth
					int k = 0;
					// The deco setting used is the one whose depth matches the current depth
					// within 0.1 m. Otherwise it is the shallowest listed depth still deeper than
					// the current one, the closest negative test. If no entry qualifies, the
					// previous mix is kept.
					test_max = -MathFP.toFP(1000);
					while(dd.CCR_Deco_Settings[Dive_Number][k][0] != 999){
						test = MathFP.sub(Depth_Segment, MathFP.toFP(dd.CCR_Deco_Settings[Dive_Number][k][0]));
						if(MathFP.abs(test) < MathFP.toFP("0.1")){
							Mix_Number = (int)dd.CCR_Deco_Settings[Dive_Number][k][1];
							PPO2Set_Segment = MathFP.mul(dd.CCR_Deco_Settings[Dive_Number][k][2], MathFP.toFP(10));
							break;
						}
						if((test < MathFP.toFP(0))&&(test > test_max)){
							test_max = test;
							Mix_Number = (int)dd.CCR_Deco_Settings[Dive_Number][k][1];
							PPO2Set_Segment = MathFP.mul(dd.CCR_Deco_Settings[Dive_Number][k][2], MathFP.toFP(10));
						}
						k++;
					}
				}else{
					// The deco gas setting will be used
					int k = 0;
					test_max = -MathFP.toFP(1000);
					while(dd.Deco_Settings[Dive_Number][k][0] != 999){
						test = MathFP.sub(Depth_Segment, MathFP.toFP(dd.Deco_Settings[Dive_Number][k][0]));
						if(MathFP.abs(test) < MathFP.toFP("0.1")){
							Mix_Number = (int)dd.Deco_Settings[Dive_Number][k][1];
							PPO2Set_Segment = 0;
							break;
						}
						if((test < MathFP.toFP(0))&&(test > test_max)){
							test_max = test;
							Mix_Number = (int)dd.Deco_Settings[Dive_Number][k][1];
							PPO2Set_Segment = 0;
						}
						k++;
					}
				}
			}
			// Now compute deco settings and show on screen
			DO_DECOMPRESSION(Depth_Segment, MathFP.toFP(0));
			if(calculationReady)
				return;
			// Rate here is what DO_DECOMPRESSION left behind. After the last stop it equals minus
			// that stop depth, so this leg usually takes 1 minute.
			Segment_Time = MathFP.abs(MathFP.div(MathFP.toFP(sd.Last_Deco_Stop_Depth), Rate));
			DIVEDATA_GAS_VOLUME_OTU_CNS(MathFP.toFP(sd.Last_Deco_Stop_Depth), 
					MathFP.toFP(0), Segment_Time, MathFP.toFP(sd.RMV_During_Deco), Mix_Number, PPO2Set_Segment);
			// Store the final runtime to the userinterface
			ui.Complete_Runtime = MathFP.toLong(MathFP.add(Run_Time, Segment_Time));
			// Compute DIVEDATA_DIVE_INFORMATION to get required tank pressure
			for(int i = 0; i < Number_Mixes; i++){
				// The minimum pressure per cylinder is the surface gas volume divided by the
				// cylinder volume, for example 2400 L / 12 L = 200 bar, rounded up. 16777216 is
				// the fixed-point one, so this is 1/Cylinder_Volume.
				ui.Needed_Gas_Last_Dive[i] = MathFP.toLong(MathFP.ceil(
						MathFP.mul(Running_Gas_Volume[i], MathFP.div(16777216, Cylinder_Volume[i]))));
			}
			// set end pointer
			ui.Needed_Gas_Last_Dive[Number_Mixes] = 9999;
			if(printText){
				for(int i = 0; i < Number_Mixes; i++){
					if(Running_Gas_Volume[i] != MathFP.toFP(0)){
						text = "Mix: ";
						text = text.concat(Integer.toString(i));
						text = text.concat(", Tank Volume: ");
						text = text.concat(MathFP.toString(Cylinder_Volume[i]));
						text = text.concat(" liter, Min required pressure: ");
						text = text .concat(MathFP.toString(MathFP.ceil(MathFP.mul(Running_Gas_Volume[i], 
								MathFP.div(16777216, Cylinder_Volume[i])))));
						text = text.concat(" bar");
						disp(text);
					}
				}
			}
			diveseriesOTU = diveseriesOTU + diveOTU;
			// Calculate Gas Loadings and Complete_CNS during surface interval
			if(Dive_Number < (Number_of_Dives-1)){
				Surface_Interval_Time = MathFP.toFP(dd.Surface_Interval[Dive_Number]);
				GAS_LOADINGS_CNS_SURFACE_INTERVAL(Surface_Interval_Time);
				if(printText){
					text = "Surface Interval: ";
					text = text.concat(MathFP.toString(Surface_Interval_Time));
					text = text.concat(" min");
					disp(text);
				}
			}
		}// end for Dive_Number = 0; Dive_Number < Number_of_Dives; Dive_Number++
		//Set flag for end of last dive for visualisation
		ui.Segment_Depth_Last_Dive[index_result] = 9999;
		ui.Segment_Time_Last_Dive[index_result] = 0;
		ui.Segment_Mix_Last_Dive[index_result] = 0;
		ui.Segment_PPO2_Last_Dive[index_result] = 0;
		ui.Run_Time_Last_Dive[index_result] = 0;
		ui.Segment_DECOFlag_Last_Dive[index_result] = 0;
		index_result++;
		// Add the deepest stop position as a value at the end of the table
		deepestStop = MathFP.toLong(Deepest_Possible_Stop_Depth);
		// A negative deepest stop, meaning no deco zone, is shown as 0.
		if(deepestStop < 0)
			deepestStop = 0;
		ui.Segment_Depth_Last_Dive[index_result] = deepestStop;
		ui.Segment_Time_Last_Dive[index_result] = 0;
		ui.Segment_Mix_Last_Dive[index_result] = 0;
		ui.Segment_PPO2_Last_Dive[index_result] = 0;
		ui.Run_Time_Last_Dive[index_result] = 0;
		ui.Segment_DECOFlag_Last_Dive[index_result] = 0;		

		// Get and set cns value for top level class
		ui.diveCNS = MathFP.ceil(diveCNS);
		ui.diveOTU = MathFP.ceil(diveOTU);
		ui.diveseriesOTU = MathFP.ceil(diveseriesOTU);
		calculationReady = true;
	}//end dotCalc

	/**
	 * Returns the depth of the last stop reached, or -1 after an error that has set
	 * calculationReady. GF runs linearly from GF Lo at the first stop to GF Hi at the surface.
	 */
	protected long DO_DECOMPRESSION(long startDepth, long finalDepth){
		Gradient_Factor = Gradient_Factor_Lo;
		Rate = -MathFP.toFP(sd.Rate_During_Deco); // meters/minute
		Starting_Depth = startDepth;
		Step_Size = MathFP.toFP(sd.Deco_Stop_Step_Size);
		// Find the depth where the leading compartment enters the decompression zone using a
		// root search
		Depth_Start_of_Deco_Zone = CALC_START_OF_DECO_ZONE(Starting_Depth, Rate, Mix_Number, PPO2Set_Segment);
		// Send a error message if necessary then terminate program
		if(Depth_Start_of_Deco_Zone == 99999){
			// No deco because the no stop ceiling is at a depth greater than the current depth
			Depth_Start_of_Deco_Zone = startDepth;
		}
		if(Depth_Start_of_Deco_Zone == 99998){
			ui.computationError = "Root search exceeded maximum iterations.";
			calculationReady = true;
			return -1;
		}
		// Determine the deepest possible decompression stop (multiple of step_size)
		Deepest_Possible_Stop_Depth = MathFP.mul(MathFP.floor(MathFP.div(Depth_Start_of_Deco_Zone, Step_Size)), Step_Size);
		if(printText){
			text = "Decompression profile dive number ";
			text = text.concat(Integer.toString(Dive_Number+1));
			disp(text);
			text = "Leading compartment enters the decompression zone at ";
			text = text.concat(MathFP.toString(Depth_Start_of_Deco_Zone));
			text = text.concat(" meter");
			disp(text);
			text = "Deepest possible decompression stop is at ";
			text = text.concat(MathFP.toString(Deepest_Possible_Stop_Depth));
			text = text.concat(" meter");
			disp(text);
		}
		// Calculate the initial decompression ceiling depth
		Deco_Ceiling_Depth = CALC_DECO_CEILING(Gradient_Factor, Helium_Pressure , Nitrogen_Pressure);
		// if direct ascent selected, instruct to ascent to the surface
		if(Deco_Ceiling_Depth < MathFP.toFP(0)){
			if(Dive_Number == (Number_of_Dives-1)){
				ui.computationError = "Ascent directly to surface!";
				ui.directAscentMessage = true;
				calculationReady = true;
				return -1;
			}
			Deco_Stop_Depth = MathFP.toFP(0);
		}else{
			// Round up to the nearest stop depth
			Deco_Stop_Depth = MathFP.mul(MathFP.ceil(MathFP.div(Deco_Ceiling_Depth, Step_Size)), Step_Size);
		}
		// Determine the rate of change of the gradient factor
		// Calculate the needed slope (m) so that the GFCurrent will equal GFHi at the surface
		// m =((GFHi-GFLo)/(0 - StartDepth))
		if(Deco_Stop_Depth > finalDepth)
			Factor_Slope = MathFP.div(MathFP.sub(Gradient_Factor_Hi, Gradient_Factor_Lo), (MathFP.sub(MathFP.toFP(0), Deco_Stop_Depth)));
		// Loop until the entire decompression is finished
		while (Deco_Stop_Depth > finalDepth){
			// First ascend to the next stop depth - assumes rate is the ascent rate!
			// Input the bottom value and finish with the top
			Time_Depth_Change = MathFP.abs(MathFP.div(MathFP.sub(Deco_Stop_Depth, Starting_Depth), Rate));
			GAS_LOADINGS_ASCENT_DESCENT(Starting_Depth, Deco_Stop_Depth,
					Mix_Number, Rate, Time_Depth_Change, PPO2Set_Segment);
			DIVEDATA_GAS_VOLUME_OTU_CNS(Starting_Depth, Deco_Stop_Depth, Time_Depth_Change, 
					MathFP.toFP(sd.RMV_During_Deco), Mix_Number, PPO2Set_Segment);
			Run_Time = MathFP.add(Run_Time, Time_Depth_Change);
			// Ascent to the next stop depth completed - check if it is a last stop depth,
			// then reduce the Rate to accommodate the remaining small distance to the first stop
			if(Deco_Stop_Depth <= MathFP.toFP(sd.Last_Deco_Stop_Depth)){
				// At the last stop, Step_Size becomes the stop depth so the next stop is 0, the
				// surface. Rate becomes minus that depth, which makes the final leg exactly one
				// minute.
				Step_Size = Deco_Stop_Depth;
				Rate = -Deco_Stop_Depth;
			}
			// Calculate the gas loadings during the deco stop
			if((sd.BrabeNia_Type != 0) && (!doCCRbailoutFlag)){
				// Find the correct Mix_Number and PPO2 to breathe at this stop
				int k = 0;
				test_max = -MathFP.toFP(1000);
				while (dd.CCR_Deco_Settings[Dive_Number][k][0] != 999){
					test = MathFP.sub(Deco_Stop_Depth, MathFP.toFP(dd.CCR_Deco_Settings[Dive_Number][k][0]));
					if(MathFP.abs(test) < MathFP.toFP("0.1")){
						Mix_Number = (int)dd.CCR_Deco_Settings[Dive_Number][k][1];
						PPO2Set_Segment = MathFP.mul(dd.CCR_Deco_Settings[Dive_Number][k][2], MathFP.toFP(10));
						used_deco_gas_index = k;
						break;
					}
					if((test < MathFP.toFP(0)) && (test > test_max)){
						test_max = test;
						Mix_Number = (int)dd.CCR_Deco_Settings[Dive_Number][k][1];
						used_deco_gas_index = k;
						PPO2Set_Segment = MathFP.mul(dd.CCR_Deco_Settings[Dive_Number][k][2], MathFP.toFP(10));
					}
					k++;
				}
			}else{
				// Find the correct Mix_Number to breathe at this stop
				int k = 0;
				test_max = -MathFP.toFP(1000);
				// previousMix is used to detect a gas switch, which costs the switch time from the
				// deco settings' third column.
				int previousMix = Mix_Number;
				while(dd.Deco_Settings[Dive_Number][k][0] != 999){
					test = MathFP.sub(Deco_Stop_Depth, MathFP.toFP(dd.Deco_Settings[Dive_Number][k][0]));
					if(MathFP.abs(test) < MathFP.toFP("0.1")){
						Mix_Number = (int)dd.Deco_Settings[Dive_Number][k][1];
						used_deco_gas_index = k;
						break;
					}
					if((test < MathFP.toFP(0)) && (test > test_max)){
						test_max = test;
						used_deco_gas_index = k;
						Mix_Number = (int)dd.Deco_Settings[Dive_Number][k][1];
					}
					k++;
				}
				// If in bailout mode on the last dive and the newly selected mix is the lost gas,
				// do not breathe that mix and continue with the previous mix
				if( sd.BrabeNia_Type == 0 ){
					// A lost bailout gas is skipped: the diver stays on the previous mix.
					// used_deco_gas_index still points at the lost gas's entry.
					if ((ui.bailoutFlag) && (Dive_Number == (Number_of_Dives-1)) && (!(previousMix == Mix_Number)) && (Mix_Number == ui.bailoutGasLoss)){
						// Need to re-set the mix_Number to the previous value but keep the actual used_deco_gas_index
						Mix_Number = previousMix;
						}
					addExtraDecoSwitchTime = false;
					if (!(previousMix == Mix_Number)){
						addExtraDecoSwitchTime = true;
					}
				}else{
					PPO2Set_Segment = 0;
				}
			}
			Gradient_Factor_Current_Stop = Gradient_Factor;
			Next_Stop = MathFP.sub(Deco_Stop_Depth , Step_Size);
			// The line below is used to adjust the gradient factor linearly from GFLo to GFHi
			Gradient_Factor = MathFP.add(MathFP.mul(Next_Stop, Factor_Slope), Gradient_Factor_Hi);
			// Round the run time up to the next multiple of the minimum stop time to 'make up lost deco time' during ascent.
			Segment_Time_Start = MathFP.sub(MathFP.mul((MathFP.ceil(MathFP.div(Run_Time, MathFP.toFP(sd.Minimum_Deco_Stop_Time))) ),
					MathFP.toFP(sd.Minimum_Deco_Stop_Time)), Run_Time);			
			if(sd.BrabeNia_Type == 1){
				PPO2_Corrected = CORRECT_PPO2(Deco_Stop_Depth, Mix_Number, PPO2Set_Segment);
			}else{
				PPO2_Corrected = PPO2Set_Segment;
			}
			Segment_Time = DECOMPRESSION_STOP(Deco_Stop_Depth, Step_Size, Segment_Time_Start, Mix_Number, Gradient_Factor, PPO2_Corrected);
			// 99999 from DECOMPRESSION_STOP means the stop exceeded 2000 minutes.
			if(Segment_Time == 99999){
				ui.computationError = "Decompression Time to long!";
				calculationReady = true;
				return -1;
			}
			// Need to calculate the additional gas loadings for the mix just switched to for the deco stop and runtime for the mix switch time
			// Add it to the decompression time and runtime already accounted for and continue deco
			if((sd.BrabeNia_Type == 0) && (addExtraDecoSwitchTime)){ 
				// The switch time adds on-gassing on the new mix and lengthens the stop. It is not
				// checked against the ceiling again.
				GAS_LOADINGS_CONSTANT_DEPTH(Deco_Stop_Depth, Mix_Number, MathFP.toFP(dd.Deco_Settings[Dive_Number][used_deco_gas_index][2]), PPO2_Corrected);
				Segment_Time = Segment_Time + MathFP.toFP(dd.Deco_Settings[Dive_Number][used_deco_gas_index][2]);
			}
			// get gas volume and otu
			DIVEDATA_GAS_VOLUME_OTU_CNS(Deco_Stop_Depth, Deco_Stop_Depth, Segment_Time, 
					MathFP.toFP(sd.RMV_During_Deco), Mix_Number, PPO2_Corrected);

			Run_Time = MathFP.add(Run_Time, Segment_Time);
			// The displayed stop time is rounded up to the minimum stop time, but Run_Time keeps
			// the unrounded value.
			Deco_Stop_Time = MathFP.mul(MathFP.ceil(MathFP.div(Segment_Time, MathFP.toFP(sd.Minimum_Deco_Stop_Time))), MathFP.toFP(sd.Minimum_Deco_Stop_Time));
			if(Dive_Number == (Number_of_Dives-1)){
				ui.Segment_Depth_Last_Dive[index_result] = MathFP.toLong(Deco_Stop_Depth);
				ui.Segment_Time_Last_Dive[index_result] = MathFP.toLong(Deco_Stop_Time);
				ui.Segment_Mix_Last_Dive[index_result] = Mix_Number;
				ui.Segment_PPO2_Last_Dive[index_result] = MathFP.div(PPO2_Corrected, MathFP.toFP(10));
				if(lastAscentFlag)
					ui.Segment_DECOFlag_Last_Dive[index_result] = 1;
				else
					ui.Segment_DECOFlag_Last_Dive[index_result] = 0;
				ui.Run_Time_Last_Dive[index_result] = MathFP.toLong(Run_Time);
				index_result++;
			}
			if(printText){
				text = MathFP.toString(Deco_Stop_Depth);
				text = text.concat(" meter, ");
				text = text.concat(MathFP.toString(Deco_Stop_Time));
				text = text.concat(" min, RT end: ");
				text = text.concat(MathFP.toString(Run_Time));
				text = text.concat(" min, Mix: ");
				text = text.concat(Integer.toString(Mix_Number));
				text = text.concat(", GF: ");
				text = text.concat(MathFP.toString(Gradient_Factor_Current_Stop));
				text = text.concat(", PPO2: ");
				text = text.concat(MathFP.toString(MathFP.round(MathFP.div(PPO2_Corrected, MathFP.toFP(10)),1)).substring(0, 3));

				disp(text);
			}
			Starting_Depth = Deco_Stop_Depth;
			Deco_Stop_Depth = Next_Stop;
		}
		return Starting_Depth;
	}//end doDecompression
	
	protected void GAS_LOADINGS_ASCENT_DESCENT(long StartingDepth, long EndingDepth, int Mix_Number,
			long Rate, long Time_Depth_Change, long ppO2_at_STP){
		long Starting_Ambient_Pressure;
		long Fraction_Inert_Gas;
		long Inspired_He_Pressure;
		long Inspired_N2_Pressure;
		long Rate_He;
		long Rate_N2;
		
		// The inspired pressure is taken at the start depth. Rate_He and Rate_N2 carry its linear
		// change per minute for the Schreiner equation.
		Starting_Ambient_Pressure = MathFP.add(StartingDepth, Barometric_Pressure);
		Fraction_Inert_Gas = Fraction_Nitrogen[Mix_Number] + Fraction_Helium[Mix_Number];
		// In closed circuit the set point is removed from ambient pressure and the rest is split
		// between helium and nitrogen in the diluent's ratio. A diluent with no inert gas would
		// divide by zero.
		if((sd.BrabeNia_Type != 0) && (!doCCRbailoutFlag)){
			// Fraction_Helium is the same as Fraction_Helium(Mix_Number)
			Inspired_He_Pressure = MathFP.mul((Starting_Ambient_Pressure - Water_Vapor_Pressure - 
					ppO2_at_STP), MathFP.div(Fraction_Helium[Mix_Number], Fraction_Inert_Gas));
			Inspired_N2_Pressure = MathFP.mul((Starting_Ambient_Pressure - Water_Vapor_Pressure - 
					ppO2_at_STP), MathFP.div(Fraction_Nitrogen[Mix_Number], Fraction_Inert_Gas));
			Rate_He = MathFP.mul(Rate, MathFP.div(Fraction_Helium[Mix_Number], Fraction_Inert_Gas));
			Rate_N2 = MathFP.mul(Rate, MathFP.div(Fraction_Nitrogen[Mix_Number], Fraction_Inert_Gas));
		}else{
			// Fraction_Helium is the same as Fraction_Helium(Mix_Number)
			Inspired_He_Pressure = MathFP.mul(MathFP.sub(Starting_Ambient_Pressure, Water_Vapor_Pressure), Fraction_Helium[Mix_Number]);
			Inspired_N2_Pressure = MathFP.mul(MathFP.sub(Starting_Ambient_Pressure, Water_Vapor_Pressure), Fraction_Nitrogen[Mix_Number]);
			Rate_He = MathFP.mul(Rate, Fraction_Helium[Mix_Number]);
			Rate_N2 = MathFP.mul(Rate, Fraction_Nitrogen[Mix_Number]);
		}
		// Assumes a linear ascent or descent at rate R
		for (int i = 0; i < 16; i++){
			// Calculate new tissue helium and nitrogen pressures using Schreiner equation
			Helium_Pressure [i] = SCHREINER_EQUATION(Inspired_He_Pressure , Rate_He, Time_Depth_Change,
					Helium_Time_Constant [i], Helium_Pressure [i]);
			Nitrogen_Pressure [i] = SCHREINER_EQUATION(Inspired_N2_Pressure , Rate_N2 , Time_Depth_Change,
					Nitrogen_Time_Constant [i] , Nitrogen_Pressure [i]);
		}
	}// end GAS_LOADINGS_ASCENT_DESCENT
	
	// Function to calculate Schreiner coefficients
	private long SCHREINER_EQUATION(long Palv, long r, long Time, long K, long Pressure){
		long pschreiner;
		// Schreiner: P = Palv + r(t - 1/k) - (Palv - P0 - r/k)e^(-kt). 16777216 is the fixed-point
		// value one. A rate of zero reduces this to the Haldane equation.
		pschreiner = MathFP.mul(16777216 - MathFP.exp(-MathFP.mul(K , Time)), (Palv - MathFP.div(r, K) - Pressure));
		pschreiner += MathFP.mul(r , Time) + Pressure;
		return pschreiner;
	}
	
	private void GAS_LOADINGS_CONSTANT_DEPTH(long Depth, int Mix_Number, long Time_Segment, long ppO2_at_STP){
		long Ambient_Pressure;
		long Inspired_He_Pressure;
		long Inspired_N2_Pressure;
		// Ambient_Pressure = Depth + Barometric_Pressure
		Ambient_Pressure = MathFP.add(Depth, Barometric_Pressure);
		// Determine fraction of inert gas components.
		// fraction_inert_gas = (1 - ppO2_at_STP/Ambient_pressure)
		// Inspired_He_Pressure = (Ambient_Pressure - Water_Vapor_Pressure) *
		//				fraction_inert_gas * (Fraction_helium(Mix_Number) / (Fraction_helium(Mix_Number) + Fraction_Nitrogen(Mix_Number))
		// Inspired_N2_Pressure = (Ambient_Pressure - Water_Vapor_Pressure) *
		//				fraction_inert_gas * (Fraction_Nitrogen(Mix_Number) / (Fraction_helium(Mix_Number) + Fraction_Nitrogen(Mix_Number))
		long Fraction_Helium_Corrected = Fraction_Helium[Mix_Number];
		long Fraction_Nitrogen_Corrected = Fraction_Nitrogen[Mix_Number];
		if((sd.BrabeNia_Type == 1)&&(!doCCRbailoutFlag)){
			// Fraction inspired He and N will be corrected
			long fraction_inert_gas = 16777216 - MathFP.div(ppO2_at_STP, Ambient_Pressure);
			Fraction_Helium_Corrected = MathFP.mul(fraction_inert_gas, (MathFP.div(Fraction_Helium[Mix_Number], (Fraction_Helium[Mix_Number] + Fraction_Nitrogen[Mix_Number]))));
			Fraction_Nitrogen_Corrected = MathFP.mul(fraction_inert_gas, (MathFP.div(Fraction_Nitrogen[Mix_Number], (Fraction_Helium[Mix_Number] + Fraction_Nitrogen[Mix_Number]))));
		}
		Inspired_He_Pressure = MathFP.mul(MathFP.sub(Ambient_Pressure, Water_Vapor_Pressure), Fraction_Helium_Corrected);
		Inspired_N2_Pressure = MathFP.mul(MathFP.sub(Ambient_Pressure, Water_Vapor_Pressure), Fraction_Nitrogen_Corrected);
		for (int i = 0; i < 16; i++){
			// Calculate new tissue helium and nitrogen pressures using the Haldane equation
			Helium_Pressure[i] = HALDANE_EQUATION(Helium_Pressure[i], Inspired_He_Pressure, Helium_Time_Constant[i], Time_Segment);
			Nitrogen_Pressure[i] = HALDANE_EQUATION(Nitrogen_Pressure [i], Inspired_N2_Pressure, Nitrogen_Time_Constant[i], Time_Segment);
		}
	}//end GAS_LOADINGS_CONSTANT_DEPTH
	

	private long HALDANE_EQUATION(long Initial_Inert_Gas_Pressure, long 
			Inspired_Inert_Gas_Pressure, long Inert_Gas_Time_Constant, long Time_Segment){
	    // Inputs: initial inert gas loading INITIAL_INERT_GAS_PRESSURE,
	    // the inspired partial pressure of inert gas, INSPIRED_INERT_GAS_PRESSURE,
	    // inert gas time constant for given compartment INERT_GAS_TIME_CONSTANT,
	    // and segment time TIME_SEGMENT.
		return Initial_Inert_Gas_Pressure + MathFP.mul((Inspired_Inert_Gas_Pressure - Initial_Inert_Gas_Pressure),
				(16777216 - MathFP.exp(-MathFP.mul(Inert_Gas_Time_Constant,Time_Segment))));
	}
	
	// Adds gas volume (open circuit), CNS and OTU for a segment
	private void DIVEDATA_GAS_VOLUME_OTU_CNS(long StartingDepth,long EndingDepth, 
			long Time, long Rate, int Mix_Number, long ppO2_at_STP){
		// Mean ambient pressure of the segment in bar
		long Ambient_Bar = MathFP.div(MathFP.add(MathFP.div(MathFP.add(StartingDepth, EndingDepth), MathFP.toFP(2)),Barometric_Pressure), MathFP.toFP(10));
		// Gas volume is RMV * time * bar. Only open circuit or bailout adds it to the running
		// volume.
		long temp = MathFP.mul(MathFP.mul(Rate, Time), Ambient_Bar);
		if((sd.BrabeNia_Type == 0) || (doCCRbailoutFlag)){
			Running_Gas_Volume[Mix_Number] = MathFP.add(Running_Gas_Volume[Mix_Number], temp);
		}
		long ppO2;
		// Closed circuit uses the set point, open circuit the oxygen fraction at mean depth
		if ((sd.BrabeNia_Type != 0) && (!doCCRbailoutFlag))
			ppO2 = MathFP.div(ppO2_at_STP, MathFP.toFP(10));
		else
			ppO2 = MathFP.mul(Fraction_Oxygen[Mix_Number], Ambient_Bar);
		if(ppO2 == PPO2axis[0]){
			// CNS table value in Min per unit
			diveCNS = diveCNS + MathFP.mul(CNSvalues[0], Time);
			// OTU table values
			diveOTU = diveOTU + MathFP.mul(OTUvalues[0], Time);
		}else if(ppO2 >= PPO2axis[PPO2axis.length-1]){
			// the higher values use the end values
			diveCNS = diveCNS + MathFP.mul(CNSvalues[PPO2axis.length-1], Time);
			diveOTU = diveOTU + MathFP.mul(OTUvalues[PPO2axis.length-1], Time);
		}else if((ppO2 > PPO2axis[0])&&(ppO2 < PPO2axis[PPO2axis.length-1])){
			// value is between table values, interpolate linearly
			for(int ij = 1; ij < PPO2axis.length; ij++){
				if(ppO2 <= PPO2axis[ij]){
					long linDefSteigung = MathFP.div(CNSvalues[ij]-CNSvalues[ij-1], PPO2axis[ij]-PPO2axis[ij-1]);
					long linDefYachsenabschnitt = CNSvalues[ij] - MathFP.mul(linDefSteigung, PPO2axis[ij]);
					long linDefSteigungOTU = MathFP.div(OTUvalues[ij]-OTUvalues[ij-1], PPO2axis[ij]-PPO2axis[ij-1]);
					long linDefYachsenabschnittOTU = OTUvalues[ij]-MathFP.mul(linDefSteigungOTU, PPO2axis[ij]);
					long temp1 = MathFP.mul(linDefSteigung, ppO2) + linDefYachsenabschnitt;
					long temp2 = MathFP.mul(linDefSteigungOTU, ppO2) + linDefYachsenabschnittOTU;
					diveCNS = diveCNS + MathFP.mul(temp1, Time);
					diveOTU = diveOTU + MathFP.mul(temp2, Time);
					return;
				}
			}
		}
	}
	
	// Root search for the depth where the leading compartment enters the decompression zone
	private long CALC_START_OF_DECO_ZONE(long Starting_Depth, long Rate,
			int Mix_Number, long ppO2_at_STP){
		long Ambient_Pressure;
		long Inspired_He_Pressure, Inspired_N2_Pressure, Fraction_Inert_Gas;
		long Rate_He, Rate_N2;
		long lo_depth = 0;
		
		Ambient_Pressure = MathFP.add(Starting_Depth, Barometric_Pressure);
		Fraction_Inert_Gas = Fraction_Nitrogen[Mix_Number] + Fraction_Helium[Mix_Number];
		if((sd.BrabeNia_Type != 0) && (!doCCRbailoutFlag)){
			Inspired_He_Pressure = MathFP.mul((Ambient_Pressure - Water_Vapor_Pressure - ppO2_at_STP),
					MathFP.div(Fraction_Helium[Mix_Number], Fraction_Inert_Gas));
			Inspired_N2_Pressure = MathFP.mul((Ambient_Pressure - Water_Vapor_Pressure - ppO2_at_STP),
					MathFP.div(Fraction_Nitrogen[Mix_Number], Fraction_Inert_Gas));
			Rate_He = MathFP.mul(Rate, MathFP.div(Fraction_Helium[Mix_Number], Fraction_Inert_Gas));
			Rate_N2 = MathFP.mul(Rate, MathFP.div(Fraction_Nitrogen[Mix_Number], Fraction_Inert_Gas));
		}else {
			Inspired_He_Pressure = MathFP.mul(MathFP.sub(Ambient_Pressure, Water_Vapor_Pressure), Fraction_Helium[Mix_Number]);
			Inspired_N2_Pressure = MathFP.mul(MathFP.sub(Ambient_Pressure, Water_Vapor_Pressure), Fraction_Nitrogen[Mix_Number]);
			Rate_He = MathFP.mul(Rate, Fraction_Helium[Mix_Number]);
			Rate_N2 = MathFP.mul(Rate, Fraction_Nitrogen[Mix_Number]);
		}
		// Search interval: from now until the time the ascent reaches zero ambient pressure
		long Low_Bound = 0;
		// This is the time until ambient pressure would reach zero at this rate. Rate must be
		// negative here, so the bound is positive.
		long High_Bound = -MathFP.div(Ambient_Pressure, Rate);

		// Solve for each compartment separately
		for(int j = 0; j < 16; j++){
			long Initial_He_Pressure = Helium_Pressure[j];
			long Initial_N2_Pressure = Nitrogen_Pressure[j];
			// The function is tissue loading minus ambient pressure. A root is where a compartment
			// first reaches ambient pressure during the ascent.
			long Function_Initial = MathFP.sub(MathFP.add(Initial_He_Pressure, Initial_N2_Pressure) + Constant_Pressure_Other_Gases, Ambient_Pressure);
			// No sign change in the interval, so the root can not be bracketed
			if(MathFP.mul(MathFP.add(SCHREINER_EQUATION(Inspired_He_Pressure, Rate_He, High_Bound, Helium_Time_Constant[j], Initial_He_Pressure),
					SCHREINER_EQUATION(Inspired_N2_Pressure, Rate_N2, High_Bound, Nitrogen_Time_Constant[j], Initial_N2_Pressure)) + Constant_Pressure_Other_Gases, Function_Initial) >= 0)
				return 99999;
			long Time_Root;
			long step_size;
			if(Function_Initial < MathFP.toFP(0)){
				Time_Root = Low_Bound;
				step_size = MathFP.sub(High_Bound, Low_Bound);
			}else{
				Time_Root = High_Bound;
				step_size = MathFP.sub(Low_Bound, High_Bound);
			}
			// Perform search using bisection method
			boolean root_found = false;
			// Bisection stops when the step falls below 0.001 minute. After 100 halvings without
			// that, 99998 is returned.
			for(int index = 1; index <= 100; index++){
				step_size = MathFP.div(step_size, MathFP.toFP(2));
				long d_guess = MathFP.add(Time_Root, step_size);
				long Function_at_Guess = MathFP.add(SCHREINER_EQUATION(Inspired_He_Pressure, Rate_He, d_guess, Helium_Time_Constant[j], Initial_He_Pressure),
						MathFP.sub(SCHREINER_EQUATION(Inspired_N2_Pressure, Rate_N2, d_guess, Nitrogen_Time_Constant[j], Initial_N2_Pressure) + Constant_Pressure_Other_Gases,
						MathFP.add(Ambient_Pressure, MathFP.mul(Rate, d_guess))));
				if(Function_at_Guess <= MathFP.toFP(0))
					Time_Root = d_guess;
				// if bisection interval < eps stop search
				if(MathFP.abs(step_size) < MathFP.toFP("0.001") || Function_at_Guess == MathFP.toFP(0)){
					root_found = true;
					break;
				}
			}
			// if search iterration did not finish return an error/warning state and exit calculation
			if(root_found == false)
				return 99998; // search did not finish
			long Compartment_Deco_Zone_Depth = MathFP.sub(MathFP.add(Ambient_Pressure, MathFP.mul(Rate, Time_Root)), Barometric_Pressure);
			// The deepest compartment root wins, because the leading compartment defines the deco
			// zone. Roots below 0 leave lo_depth at 0.
			if(lo_depth < Compartment_Deco_Zone_Depth)
				lo_depth = Compartment_Deco_Zone_Depth;
		}// end do i= 1, 16
		return lo_depth;
	}
	// Subroutine calculates deco ceiling depth
	protected long CALC_DECO_CEILING(long GFactor, long[] HePressure,
			long[] N2Pressure){
		long compartment_value;
		long a, b;
		long tolerated_ambient_pressure;
		// Initialize with the depth corresponding to zero ambient pressure
		long temp_ceiling_depth;
		// The starting value equals zero ambient pressure, so any real compartment ceiling
		// replaces it.
		long decoCeilDepth = -Barometric_Pressure;
		for(int i=0; i<16; i++){
			compartment_value = MathFP.add(HePressure[i], N2Pressure[i]);
			a = MathFP.div(MathFP.add(MathFP.mul(HePressure[i], AHE[i]), MathFP.mul(N2Pressure[i], AN2[i])),compartment_value);
			b = MathFP.div(MathFP.add(MathFP.mul(HePressure[i], BHE[i]), MathFP.mul(N2Pressure[i], BN2[i])),compartment_value);
			// Bühlmann with gradient factor: tolerated ambient = (P - a*GF) / (GF/b - GF + 1). a
			// and b are weighted by the helium and nitrogen share of the loading.
			tolerated_ambient_pressure = MathFP.div(MathFP.sub(compartment_value, MathFP.mul(a, GFactor)),
					MathFP.sub(MathFP.div(GFactor, b), MathFP.sub(GFactor, MathFP.toFP(1))));
			// Convert tolerated ambient to gauge pressure (needed to convert to depth)
			if(tolerated_ambient_pressure < MathFP.toFP(0))
				tolerated_ambient_pressure = MathFP.toFP(0);
			temp_ceiling_depth = MathFP.sub(tolerated_ambient_pressure, Barometric_Pressure);
			if(temp_ceiling_depth > decoCeilDepth)
				decoCeilDepth = temp_ceiling_depth;
		}
		return decoCeilDepth;
	}
	//	Subroutine calculates Projected ascent outside the decompression zone
	private long PROJECTED_ASCENT(long Starting_Depth,long Rate,
			long Deco_Stop_Depth,long Step_Size,
			int Mix_Number, long GFactor, long ppO2_at_STP){
		long[] HePressure = new long[16];
		long[] N2Pressure = new long[16];
		long[] compartment_value = new long[16];
		long[] tolerated = new long[16];
		long Ambient_Pressure, Ending_Ambient_Pressure, Inspired_He_Pressure,
		Inspired_N2_Pressure, Time_Depth_Change, Fraction_Inert_Gas,
		Rate_He, Rate_N2, startAmbientPressure;
		boolean exact_depth;
		// Calculate the ambient pressure at the stop depth
		Ambient_Pressure = MathFP.add(Deco_Stop_Depth, Barometric_Pressure);
		startAmbientPressure = MathFP.add(Starting_Depth, Barometric_Pressure);
		Fraction_Inert_Gas = Fraction_Nitrogen[Mix_Number] + Fraction_Helium[Mix_Number];
		if((sd.BrabeNia_Type != 0) && (!doCCRbailoutFlag)){
			Inspired_He_Pressure = MathFP.mul((startAmbientPressure - Water_Vapor_Pressure - ppO2_at_STP),
					MathFP.div(Fraction_Helium[Mix_Number], Fraction_Inert_Gas));
			Inspired_N2_Pressure = MathFP.mul((startAmbientPressure - Water_Vapor_Pressure - ppO2_at_STP), 
					MathFP.div(Fraction_Nitrogen[Mix_Number], Fraction_Inert_Gas));
			Rate_He = MathFP.mul(Rate, MathFP.div(Fraction_Helium[Mix_Number], Fraction_Inert_Gas));
			Rate_N2 = MathFP.mul(Rate, MathFP.div(Fraction_Nitrogen[Mix_Number], Fraction_Inert_Gas));
		}else{
			Inspired_He_Pressure = MathFP.mul(MathFP.sub(startAmbientPressure, Water_Vapor_Pressure), Fraction_Helium[Mix_Number]);
			Inspired_N2_Pressure = MathFP.mul(MathFP.sub(startAmbientPressure, Water_Vapor_Pressure), Fraction_Nitrogen[Mix_Number]);
			Rate_He = MathFP.mul(Rate, Fraction_Helium[Mix_Number]);
			Rate_N2 = MathFP.mul(Rate, Fraction_Nitrogen[Mix_Number]);
		}
		// Work on copies of the current gas loadings
		for(int index=0; index<16; index++){
			HePressure[index] = Helium_Pressure[index];
			N2Pressure[index] = Nitrogen_Pressure[index];
		}
		exact_depth = false;
		while(!exact_depth){
			exact_depth = true;
			Ending_Ambient_Pressure = Ambient_Pressure;
			Time_Depth_Change = MathFP.div(MathFP.sub(Ending_Ambient_Pressure, startAmbientPressure), Rate);
			for (int i =0; i<16; i++){
				// Calculate new compartment values according to the Schreiner equation
				long He = SCHREINER_EQUATION(Inspired_He_Pressure, Rate_He, 
						Time_Depth_Change, Helium_Time_Constant[i], HePressure[i]);
				long N2 = SCHREINER_EQUATION(Inspired_N2_Pressure, Rate_N2, 
						Time_Depth_Change, Nitrogen_Time_Constant[i], N2Pressure[i]);
				compartment_value[i] = MathFP.add(He, N2);
				// Determine tolerated gas loading at the ending ambient pressure
				long a = MathFP.div(MathFP.add(MathFP.mul(He, AHE[i]), MathFP.mul(N2, AN2[i])), MathFP.add(He, N2));
				long b = MathFP.div(MathFP.add(MathFP.mul(He, BHE[i]), MathFP.mul(N2, BN2[i])), MathFP.add(He, N2));
				tolerated[i] = MathFP.add(MathFP.mul(Ending_Ambient_Pressure,
						MathFP.sub(MathFP.div(GFactor, b), MathFP.sub(GFactor, MathFP.toFP(1)))), MathFP.mul(GFactor, a));
			}
			for (int i = 0; i<16; i++){
				if(compartment_value[i] > tolerated[i]){
					Ambient_Pressure = MathFP.add(Ending_Ambient_Pressure, Step_Size);
					Deco_Stop_Depth = MathFP.add(Deco_Stop_Depth, Step_Size);
					exact_depth = false;
				}
			}
		}
		return Deco_Stop_Depth;
	}
	
	// Subroutine calculates decompression time at given stop
	protected long DECOMPRESSION_STOP(long Deco_Stop_Depth ,
			long Step_Size,long TIME_START_of_deco_zone, int Mix_Number, 
			long Gradient_Factor, long ppO2_at_STP){
		long Ambient_Pressure;
		long Inspired_He_Pressure;
		long Inspired_N2_Pressure;
		long Gas_Time;
		long Next_Stop;
		long Ascent_Ceiling_Depth;
		boolean deco_obligation;
		Ambient_Pressure = MathFP.add(Deco_Stop_Depth, Barometric_Pressure);
		// Default is to use Fraction_Helium and Fraction_Nitrogen for the Mix_Number mix (inert gases) 
		long Fraction_Helium_Corrected_ = Fraction_Helium[Mix_Number];
		long Fraction_Nitrogen_Corrected_ = Fraction_Nitrogen[Mix_Number];
		if((sd.BrabeNia_Type == 1)&&(!doCCRbailoutFlag)){
			// Compute correct fraction inert gases at the actual depth and correct for oxygen gas
			// Fraction inspired He and N will be corrected
			long fraction_Inert_Gas = 16777216 - MathFP.div(ppO2_at_STP, Ambient_Pressure);
			Fraction_Helium_Corrected_ = MathFP.mul(fraction_Inert_Gas, MathFP.div((Fraction_Helium[Mix_Number]), (Fraction_Helium[Mix_Number] + Fraction_Nitrogen[Mix_Number])));
			Fraction_Nitrogen_Corrected_ = MathFP.mul(fraction_Inert_Gas, MathFP.div((Fraction_Nitrogen[Mix_Number]), (Fraction_Helium[Mix_Number] + Fraction_Nitrogen[Mix_Number])));
		}
		Inspired_He_Pressure = MathFP.mul(MathFP.sub(Ambient_Pressure, Water_Vapor_Pressure), Fraction_Helium_Corrected_);
		Inspired_N2_Pressure = MathFP.mul(MathFP.sub(Ambient_Pressure, Water_Vapor_Pressure), Fraction_Nitrogen_Corrected_);
		// Determine the time that will be needed to clear the leading compartment to next stop
		// i.e., what will be the tissue gas loadings when a safe ascent can be taken to
		// the next decompression stop
		Next_Stop = MathFP.sub(Deco_Stop_Depth, Step_Size);
		Gas_Time = TIME_START_of_deco_zone;
		deco_obligation = true;
		// The first pass loads the padded start time. Each further pass adds one minimum stop time
		// until the ceiling is at or above the next stop.
		while(deco_obligation){
			deco_obligation = false;
			for (int i = 0; i< 16;i++){
				// The tissue arrays are updated in place, so the stop's loading persists after
				// this method returns.
				Helium_Pressure[i] = HALDANE_EQUATION(Helium_Pressure[i], Inspired_He_Pressure, 
						Helium_Time_Constant[i], Gas_Time);
				Nitrogen_Pressure[i] = HALDANE_EQUATION(Nitrogen_Pressure[i], Inspired_N2_Pressure,
						Nitrogen_Time_Constant[i], Gas_Time);
			}
			// Determine decompression ceiling based on current gas loadings
			Ascent_Ceiling_Depth = CALC_DECO_CEILING(Gradient_Factor, Helium_Pressure, Nitrogen_Pressure);
			if(Ascent_Ceiling_Depth > Next_Stop){
				// Integer time required at each stop
				Gas_Time = MathFP.toFP(sd.Minimum_Deco_Stop_Time);
				TIME_START_of_deco_zone = MathFP.add(TIME_START_of_deco_zone, MathFP.toFP(sd.Minimum_Deco_Stop_Time));
				deco_obligation = true;
			}
			// error condition time to long to be true
			if(TIME_START_of_deco_zone > MathFP.toFP(2000)){
				return 99999;
			}
		}
		return TIME_START_of_deco_zone;
	}// end DECOMPRESSION
	
	//	Subroutine calculates the gas loadings and the CNS decay during the surface interval
	protected void GAS_LOADINGS_CNS_SURFACE_INTERVAL(long Sur_Int_Time){
		long Inspired_He_Pressure ;
		long Inspired_N2_Pressure ;
		// First off-gas all compartments using Haldane equation at surface pressure
		Inspired_He_Pressure = MathFP.toFP(0);
		// At the surface the diver breathes air: no helium and 0.79 nitrogen of the dry pressure.
		Inspired_N2_Pressure = MathFP.mul(MathFP.sub(Barometric_Pressure, Water_Vapor_Pressure), MathFP.toFP("0.79"));
		for (int i = 0; i < 16; i++){
			Helium_Pressure[i] = HALDANE_EQUATION(Helium_Pressure[i], Inspired_He_Pressure, 
					Helium_Time_Constant[i], Sur_Int_Time);
			Nitrogen_Pressure[i] = HALDANE_EQUATION(Nitrogen_Pressure[i], Inspired_N2_Pressure, 
					Nitrogen_Time_Constant[i], Sur_Int_Time);
		}
		// Next off-gas CNS
		long Lambda_CNS = MathFP.toFP("0.00770163");
		// CNS decays exponentially. 0.00770163 gives a half time of about 90 minutes.
		diveCNS = MathFP.mul(diveCNS, MathFP.exp(-MathFP.mul(Lambda_CNS, Sur_Int_Time)));
	}
	
	// Subroutine used to correct the PPO2 for changes depth on Bottom Gas
	// in closed circuit diving
	private long CORRECT_PPO2(long depth, long mix, long ppO2){
		long amb = depth + Barometric_Pressure;
		long fraction = Fraction_Oxygen[(int)mix];
		// This is the ppO2 the diluent alone would give at depth, which is a lower limit for the
		// loop.
		long diluentPPO2 = MathFP.mul((amb - Water_Vapor_Pressure), fraction);
		if (diluentPPO2 > ppO2)
			return diluentPPO2;
		else
			return ppO2;
	}
	// <<<<<<<<<Methods for checkups and debugging only. Will not used in release version>>>>>>>>>>>>
	public static void disp(long x) {
		System.out.println(Long.toString(x));
	}
	public static void dispFP(long x){
		System.out.println(MathFP.toString(x));
	}
	public static void disp(int x) {
		System.out.println(Integer.toString(x));
	}
	public static void disp(String x) {
		System.out.println(x);
	}
}
