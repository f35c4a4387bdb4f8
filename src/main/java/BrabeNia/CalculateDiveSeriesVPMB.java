package BrabeNia;

/*
 * VPM-B calculation of a dive series (varying permeability model with Boyle's law
 * compensation). The dive segments, gas switches, CCR setpoints, stops, gas usage, CNS and OTU
 * are those of CalculateDiveSeries; this class changes what VPM-B does differently: the
 * allowable gradients from the crushed and regenerated bubble nuclei, the ceiling from these
 * gradients, Boyle's law at the stops, the critical volume iteration and the repetitive dives.
 * Pressures are in msw, radii in micrometre, times in minutes.
 */
public class CalculateDiveSeriesVPMB extends CalculateDiveSeries {
	// VPM-B constants
	private long Surface_Tension_Gamma = MathFP.toFP("0.0179"); // N/m
	private long Skin_Compression_GammaC = MathFP.toFP("0.257"); // N/m
	/**
	 * 8.2 * 10.1325 = 83.09 msw.
	 */
	private long Gradient_Onset_of_Imperm = MathFP.mul(MathFP.toFP("8.2"), MathFP.toFP("10.1325")); // 8.2 atm
	private long Regeneration_Time_Constant = MathFP.toFP(20160); // min
	/**
	 * 7500 * 10.1325 / 33 = 2302.8 msw min.
	 */
	private long Crit_Volume_Parameter_Lambda = MathFP.div(MathFP.mul(MathFP.toFP(7500), MathFP.toFP("10.1325")), MathFP.toFP(33)); // 7500 fsw min
	// 1 N/m over 1 micrometre is 1 MPa, that is 100 msw: the tension terms 2 gamma and 2 (gammaC - gamma) in msw micrometre
	private long Surface_Tension = MathFP.mul(MathFP.mul(MathFP.toFP(2), Surface_Tension_Gamma), MathFP.toFP(100));
	/**
	 * 2 * (0.257 - 0.0179) * 100 = 47.82 msw micrometre; Surface_Tension above is 2 * 0.0179 * 100
	 * = 3.58.
	 */
	private long Skin_Tension = MathFP.mul(MathFP.mul(MathFP.toFP(2), Skin_Compression_GammaC - Surface_Tension_Gamma), MathFP.toFP(100));
	private long Initial_Critical_Radius_He;
	private long Initial_Critical_Radius_N2;
	// Compartment values
	private long[] Adjusted_Critical_Radius_He = new long[16];
	private long[] Adjusted_Critical_Radius_N2 = new long[16];
	private long[] Max_Crushing_Pressure_He = new long[16];
	private long[] Max_Crushing_Pressure_N2 = new long[16];
	private long[] Adjusted_Crushing_Pressure_He = new long[16];
	private long[] Adjusted_Crushing_Pressure_N2 = new long[16];
	private long[] Initial_Allowable_Gradient_He = new long[16];
	private long[] Initial_Allowable_Gradient_N2 = new long[16];
	private long[] Allowable_Gradient_He = new long[16];
	private long[] Allowable_Gradient_N2 = new long[16];
	private long[] Deco_Gradient_He = new long[16];
	private long[] Deco_Gradient_N2 = new long[16];
	private long[] Max_Actual_Gradient = new long[16];
	private long[] Amb_Press_Onset_of_Imperm = new long[16];
	private long[] Gas_Tension_Onset_of_Imperm = new long[16];
	private long First_Stop_Depth;

	public CalculateDiveSeriesVPMB(BrabeNia_2 jd, SettingsData sd, GasData gd, DiveData dd, UserInterface ui){
		super(jd, sd, gd, dd, ui);
		// VPM-B takes the standard surface pressure as 10 msw, as the forms show it
		Barometric_Pressure = MathFP.mul(MathFP.div(Barometric_Pressure, MathFP.toFP("10.1325")), MathFP.toFP(10));
		Water_Vapor_Pressure = MathFP.toFP("0.493");
		// 102 mmHg
		Constant_Pressure_Other_Gases = MathFP.div(MathFP.mul(MathFP.toFP(102), MathFP.toFP("10.1325")), MathFP.toFP(760));
		// Conservatism enlarges the critical radii by the given percent
		long conservatism = MathFP.add(MathFP.toFP(1), MathFP.div(MathFP.toFP(sd.Conservativity_Percent), MathFP.toFP(100)));
		// With Conservativity_Percent 12 the factor is 1.12, giving 0.616 micrometre for N2 and
		// 0.504 for He.
		Initial_Critical_Radius_N2 = MathFP.mul(MathFP.toFP("0.55"), conservatism);
		Initial_Critical_Radius_He = MathFP.mul(MathFP.toFP("0.45"), conservatism);
		for(int i = 0; i < 16; i++){
			Adjusted_Critical_Radius_N2[i] = Initial_Critical_Radius_N2;
			Adjusted_Critical_Radius_He[i] = Initial_Critical_Radius_He;
		}
		// No crushing yet: with zero crushing pressure the crushed radius equals the critical
		// radius, so the initial gradients come from the unchanged radii.
		CALC_ALLOWABLE_GRADIENTS(0);
	}

	// Crushing pressure of the nuclei on every descent, and the gradients that follow from it
	protected void GAS_LOADINGS_ASCENT_DESCENT(long StartingDepth, long EndingDepth, int Mix_Number,
			long Rate, long Time_Depth_Change, long ppO2_at_STP){
		// Tensions before the segment, needed for the starting gradient and to restart each
		// bisection step from the segment start.
		long[] startHe = copy(Helium_Pressure);
		long[] startN2 = copy(Nitrogen_Pressure);
		super.GAS_LOADINGS_ASCENT_DESCENT(StartingDepth, EndingDepth, Mix_Number, Rate, Time_Depth_Change, ppO2_at_STP);
		// Only descents crush nuclei; ascents leave the crushing pressures as they are.
		if(EndingDepth > StartingDepth){
			long Starting_Ambient_Pressure = MathFP.add(StartingDepth, Barometric_Pressure);
			long Ending_Ambient_Pressure = MathFP.add(EndingDepth, Barometric_Pressure);
			for(int i = 0; i < 16; i++){
				long Starting_Gas_Tension = startHe[i] + startN2[i] + Constant_Pressure_Other_Gases;
				long Starting_Gradient = Starting_Ambient_Pressure - Starting_Gas_Tension;
				long Ending_Gas_Tension = Helium_Pressure[i] + Nitrogen_Pressure[i] + Constant_Pressure_Other_Gases;
				long Ending_Gradient = Ending_Ambient_Pressure - Ending_Gas_Tension;
				// A nucleus already impermeable keeps the onset values of the earlier descent
				if(Ending_Gradient > Gradient_Onset_of_Imperm && Starting_Gradient <= Gradient_Onset_of_Imperm){
					// Bisection for the time in the descent where the gradient reaches the onset of impermeability
					long Low_Bound = 0;
					long High_Bound = Time_Depth_Change;
					// The super calls below overwrite the loadings; the end state of the whole
					// segment is kept here and restored after the search.
					long[] endHe = copy(Helium_Pressure);
					long[] endN2 = copy(Nitrogen_Pressure);
					// Stops once the time bracket is 0.001 min wide.
					while(High_Bound - Low_Bound > MathFP.toFP("0.001")){
						long Time = MathFP.div(Low_Bound + High_Bound, MathFP.toFP(2));
						System.arraycopy(startHe, 0, Helium_Pressure, 0, 16);
						System.arraycopy(startN2, 0, Nitrogen_Pressure, 0, 16);
						super.GAS_LOADINGS_ASCENT_DESCENT(StartingDepth, EndingDepth, Mix_Number, Rate, Time, ppO2_at_STP);
						// Rate times the elapsed time gives the ambient pressure reached, so Rate
						// is in msw per minute.
						Amb_Press_Onset_of_Imperm[i] = Starting_Ambient_Pressure + MathFP.mul(Rate, Time);
						Gas_Tension_Onset_of_Imperm[i] = Helium_Pressure[i] + Nitrogen_Pressure[i] + Constant_Pressure_Other_Gases;
						// Still below the onset at this time, so the crossing lies later.
						if(Amb_Press_Onset_of_Imperm[i] - Gas_Tension_Onset_of_Imperm[i] < Gradient_Onset_of_Imperm)
							Low_Bound = Time;
						else
							High_Bound = Time;
					}
					Helium_Pressure = endHe;
					Nitrogen_Pressure = endN2;
				}
				// The largest crushing over all descents is kept; it is reset only after a surface
				// interval.
				Max_Crushing_Pressure_He[i] = Math.max(Max_Crushing_Pressure_He[i], CALC_CRUSHING_PRESSURE(Adjusted_Critical_Radius_He[i],
						Ending_Ambient_Pressure, Ending_Gas_Tension, Amb_Press_Onset_of_Imperm[i], Gas_Tension_Onset_of_Imperm[i]));
				Max_Crushing_Pressure_N2[i] = Math.max(Max_Crushing_Pressure_N2[i], CALC_CRUSHING_PRESSURE(Adjusted_Critical_Radius_N2[i],
						Ending_Ambient_Pressure, Ending_Gas_Tension, Amb_Press_Onset_of_Imperm[i], Gas_Tension_Onset_of_Imperm[i]));
			}
			// Regeneration uses the current Run_Time, and the working gradients go back to the
			// initial ones.
			CALC_ALLOWABLE_GRADIENTS(Run_Time);
		}
	}

	// Crushing pressure of a nucleus: the gradient while it is permeable, Boyle's law once it is not
	private long CALC_CRUSHING_PRESSURE(long Critical_Radius, long Ending_Ambient_Pressure, long Ending_Gas_Tension,
			long Amb_Press_Onset_of_Imperm, long Gas_Tension_Onset_of_Imperm){
		long Ending_Gradient = Ending_Ambient_Pressure - Ending_Gas_Tension;
		if(Ending_Gradient <= Gradient_Onset_of_Imperm)
			return Ending_Gradient;
		// Radius at the onset; e.g. N2 radius 0.55: 1 / (83.09 / 47.82 + 1 / 0.55) = 0.281
		// micrometre.
		long Radius_Onset_of_Imperm = MathFP.div(MathFP.toFP(1), MathFP.div(Gradient_Onset_of_Imperm, Skin_Tension)
				+ MathFP.div(MathFP.toFP(1), Critical_Radius));
		long A = Ending_Ambient_Pressure - Amb_Press_Onset_of_Imperm + Gas_Tension_Onset_of_Imperm
				+ MathFP.div(Skin_Tension, Radius_Onset_of_Imperm);
		long Radius_Onset_Cubed = cube(Radius_Onset_of_Imperm);
		long C = MathFP.mul(Gas_Tension_Onset_of_Imperm, Radius_Onset_Cubed);
		// The nucleus only shrinks once impermeable, so the root lies between zero and the onset
		// radius.
		long Ending_Radius = RADIUS_ROOT_FINDER(A, Skin_Tension, C, 0, Radius_Onset_of_Imperm);
		return Gradient_Onset_of_Imperm + Ending_Ambient_Pressure - Amb_Press_Onset_of_Imperm
				+ MathFP.mul(Gas_Tension_Onset_of_Imperm, MathFP.toFP(1) - MathFP.div(Radius_Onset_Cubed, cube(Ending_Radius)));
	}

	// Bisection for the radius r between Low_Bound and High_Bound with A r^3 - B r^2 - C = 0
	private long RADIUS_ROOT_FINDER(long A, long B, long C, long Low_Bound, long High_Bound){
		// Runs until the bounds are one raw fixed-point unit apart, the resolution of MathFP
		// values.
		while(High_Bound - Low_Bound > 1){
			long Radius = (Low_Bound + High_Bound) / 2;
			// Assumes the polynomial is negative below the root and not negative above it.
			if(MathFP.mul(A, cube(Radius)) - MathFP.mul(B, MathFP.mul(Radius, Radius)) - C < 0)
				Low_Bound = Radius;
			else
				High_Bound = Radius;
		}
		return High_Bound;
	}

	// Nuclear regeneration over the dive time, then the initial allowable gradients from the regenerated radii
	private void CALC_ALLOWABLE_GRADIENTS(long Dive_Time){
		// e.g. 60 min: exp(-60 / 20160) = 0.99703, so there is almost no regeneration within a
		// dive.
		long Regeneration = MathFP.exp(-MathFP.div(Dive_Time, Regeneration_Time_Constant));
		CALC_NUCLEAR_REGENERATION(Adjusted_Critical_Radius_He, Max_Crushing_Pressure_He, Adjusted_Crushing_Pressure_He, Initial_Allowable_Gradient_He, Regeneration);
		CALC_NUCLEAR_REGENERATION(Adjusted_Critical_Radius_N2, Max_Crushing_Pressure_N2, Adjusted_Crushing_Pressure_N2, Initial_Allowable_Gradient_N2, Regeneration);
		for(int i = 0; i < 16; i++){
			// Overwrites any critical volume relaxation, so this must run before CRITICAL_VOLUME,
			// not after it.
			Allowable_Gradient_He[i] = Initial_Allowable_Gradient_He[i];
			Allowable_Gradient_N2[i] = Initial_Allowable_Gradient_N2[i];
			Deco_Gradient_He[i] = Allowable_Gradient_He[i];
			Deco_Gradient_N2[i] = Allowable_Gradient_N2[i];
		}
	}

	// Regenerated radius of the crushed nuclei of one gas: the crushing pressure adjusted to it and the initial allowable gradient
	private void CALC_NUCLEAR_REGENERATION(long[] Critical_Radius, long[] Crushing_Pressure, long[] Adjusted_Crushing_Pressure,
			long[] Initial_Allowable_Gradient, long Regeneration){
		for(int i = 0; i < 16; i++){
			long Ending_Radius = MathFP.div(MathFP.toFP(1), MathFP.div(Crushing_Pressure[i], Skin_Tension) + MathFP.div(MathFP.toFP(1), Critical_Radius[i]));
			// Regeneration 1 keeps the crushed radius; 0 restores the critical radius.
			long Regenerated_Radius = Critical_Radius[i] + MathFP.mul(Ending_Radius - Critical_Radius[i], Regeneration);
			Adjusted_Crushing_Pressure[i] = 0;
			// Without crushing, the crushed and critical radii are equal and the ratio would be 0
			// / 0.
			if(Crushing_Pressure[i] > 0){
				long Crush_Pressure_Adjust_Ratio = MathFP.div(MathFP.mul(Ending_Radius, Critical_Radius[i] - Regenerated_Radius),
						MathFP.mul(Regenerated_Radius, Critical_Radius[i] - Ending_Radius));
				Adjusted_Crushing_Pressure[i] = MathFP.mul(Crushing_Pressure[i], Crush_Pressure_Adjust_Ratio);
			}
			Initial_Allowable_Gradient[i] = RADIUS_GRADIENT(Regenerated_Radius);
		}
	}

	// Allowable gradient of a nucleus of the given radius, or the radius of a nucleus with the given gradient
	private long RADIUS_GRADIENT(long x){
		// 2 gamma (gammaC - gamma) / (gammaC x); e.g. N2 radius 0.55 gives 3.58 * 0.2391 / (0.257
		// * 0.55) = 6.06 msw, and He radius 0.45 gives 7.40 msw.
		return MathFP.div(MathFP.mul(Surface_Tension, Skin_Compression_GammaC - Surface_Tension_Gamma), MathFP.mul(x, Skin_Compression_GammaC));
	}

	// Ceiling from the deco gradients weighted by the helium and nitrogen loading; the gradient factor is not used
	protected long CALC_DECO_CEILING(long GFactor, long[] HePressure, long[] N2Pressure){
		// Starting at -Barometric_Pressure means a ceiling at zero ambient pressure when no
		// compartment demands more.
		long decoCeilDepth = -Barometric_Pressure;
		for(int i = 0; i < 16; i++){
			long Gas_Loading = MathFP.add(HePressure[i], N2Pressure[i]);
			long Weighted_Gradient;
			// Guards the division when a compartment holds neither gas; the smaller gradient then
			// gives the deeper ceiling.
			if(Gas_Loading > 0)
				Weighted_Gradient = MathFP.div(MathFP.mul(Deco_Gradient_He[i], HePressure[i]) + MathFP.mul(Deco_Gradient_N2[i], N2Pressure[i]), Gas_Loading);
			else
				Weighted_Gradient = Math.min(Deco_Gradient_He[i], Deco_Gradient_N2[i]);
			// Tolerated pressure never drops below zero, so no compartment's ceiling is shallower
			// than -Barometric_Pressure.
			long Tolerated_Ambient_Pressure = Math.max(0, Gas_Loading + Constant_Pressure_Other_Gases - Weighted_Gradient);
			// A negative depth means the compartment tolerates surfacing.
			decoCeilDepth = Math.max(decoCeilDepth, MathFP.sub(Tolerated_Ambient_Pressure, Barometric_Pressure));
		}
		return decoCeilDepth;
	}

	// The ascent from the start state; for the ascent to the surface repeated with the critical volume algorithm
	protected long DO_DECOMPRESSION(long startDepth, long finalDepth){
		// Fresh initial gradients for the first pass; later passes start from the relaxed ones set
		// by CRITICAL_VOLUME, because the restore block does not reset them.
		CALC_ALLOWABLE_GRADIENTS(Run_Time);
		// State at the start of the ascent; each pass restarts from it.
		long[] savedHe = copy(Helium_Pressure);
		long[] savedN2 = copy(Nitrogen_Pressure);
		long[] savedGas = copy(Running_Gas_Volume);
		long savedRunTime = Run_Time, savedCNS = diveCNS, savedOTU = diveOTU, savedPPO2 = PPO2Set_Segment;
		int savedMix = Mix_Number, savedIndex = index_result;
		// Zero means the first pass passes the convergence test only if its surface run time is at
		// most 1 min.
		long Last_Run_Time = 0;
		while(true){
			// Lets DECOMPRESSION_STOP record the first stop of this pass.
			First_Stop_Depth = -1;
			for(int i = 0; i < 16; i++)
				Max_Actual_Gradient[i] = 0;
			long lastStop = super.DO_DECOMPRESSION(startDepth, finalDepth);
			// Only a full ascent to the surface with the critical volume option on is iterated.
			if(calculationReady || finalDepth > 0 || !sd.Critical_Volume_Algorithm)
				return lastStop;
			// Run time at the surface after the last stop
			long Surface_Run_Time = Run_Time + MathFP.abs(MathFP.div(Starting_Depth, Rate));
			if(printText){
				text = "Critical volume iteration, runtime: ";
				text = text.concat(MathFP.toString(Surface_Run_Time));
				disp(text);
			}
			// Converged when the surface run time moves by at most 1 min between passes; the stops
			// of the last pass stand.
			if(MathFP.abs(Surface_Run_Time - Last_Run_Time) <= MathFP.toFP(1))
				return lastStop;
			Last_Run_Time = Surface_Run_Time;
			// Run time on reaching the deco zone, ascending from startDepth at the deco rate.
			long Run_Time_Start_of_Deco_Zone = savedRunTime + MathFP.abs(MathFP.div(Depth_Start_of_Deco_Zone - startDepth, MathFP.toFP(sd.Rate_During_Deco)));
			CRITICAL_VOLUME(Surface_Run_Time - Run_Time_Start_of_Deco_Zone);
			// Start the ascent again from the bottom
			Helium_Pressure = copy(savedHe);
			Nitrogen_Pressure = copy(savedN2);
			Running_Gas_Volume = copy(savedGas);
			Run_Time = savedRunTime;
			diveCNS = savedCNS;
			diveOTU = savedOTU;
			PPO2Set_Segment = savedPPO2;
			Mix_Number = savedMix;
			index_result = savedIndex;
		}
	}

	// Relaxes the allowable gradients by the critical volume equation
	private void CRITICAL_VOLUME(long Deco_Phase_Volume_Time){
		// e.g. with a surface pressure of 10 msw: (10 - 0.493) * 0.79 = 7.51 msw.
		long Surface_Inspired_N2_Pressure = MathFP.mul(MathFP.sub(Barometric_Pressure, Water_Vapor_Pressure), MathFP.toFP("0.79"));
		// 0.0179 / 0.257 = 0.0697.
		long Gamma_Ratio = MathFP.div(Surface_Tension_Gamma, Skin_Compression_GammaC);
		for(int i = 0; i < 16; i++){
			long Phase_Volume_Time = Deco_Phase_Volume_Time + CALC_SURFACE_PHASE_VOLUME_TIME(i, Surface_Inspired_N2_Pressure);
			// e.g. 2302.8 * 0.0697 / 100 min = 1.60 msw.
			long Lambda_Term = MathFP.div(MathFP.mul(Crit_Volume_Parameter_Lambda, Gamma_Ratio), Phase_Volume_Time);
			long Crushing_Factor = MathFP.mul(Gamma_Ratio, Lambda_Term);
			Allowable_Gradient_He[i] = CRITICAL_GRADIENT(Initial_Allowable_Gradient_He[i], Lambda_Term,
					MathFP.mul(Crushing_Factor, Adjusted_Crushing_Pressure_He[i]));
			Allowable_Gradient_N2[i] = CRITICAL_GRADIENT(Initial_Allowable_Gradient_N2[i], Lambda_Term,
					MathFP.mul(Crushing_Factor, Adjusted_Crushing_Pressure_N2[i]));
			Deco_Gradient_He[i] = Allowable_Gradient_He[i];
			Deco_Gradient_N2[i] = Allowable_Gradient_N2[i];
		}
	}

	// Larger root of G^2 - B G + C = 0 with B = initial gradient + lambda term
	private long CRITICAL_GRADIENT(long Initial_Allowable_Gradient, long Lambda_Term, long C){
		long B = Initial_Allowable_Gradient + Lambda_Term;
		// With no adjusted crushing, C is zero and the result is B: the initial gradient plus the
		// lambda term.
		return MathFP.div(B + MathFP.sqrt(MathFP.mul(B, B) - MathFP.mul(MathFP.toFP(4), C)), MathFP.toFP(2));
	}

	// Time integral of the supersaturation of a compartment after surfacing, divided by its start value
	private long CALC_SURFACE_PHASE_VOLUME_TIME(int i, long Surface_Inspired_N2_Pressure){
		long He = Helium_Pressure[i];
		long N2 = Nitrogen_Pressure[i];
		// The time constants act as rates here: the integral of P e^(-k t) over all time is P / k.
		if(N2 > Surface_Inspired_N2_Pressure)
			return MathFP.div(MathFP.div(He, Helium_Time_Constant[i]) + MathFP.div(N2 - Surface_Inspired_N2_Pressure, Nitrogen_Time_Constant[i]),
					He + N2 - Surface_Inspired_N2_Pressure);
		// Nitrogen is below the inspired pressure, so the total supersaturation reaches zero after
		// a finite time, which ends the integral.
		if(He > 0 && He + N2 >= Surface_Inspired_N2_Pressure){
			// Time t with He e^(-kHe t) = (inspired N2 - N2) e^(-kN2 t).
			long Decay_Time_to_Zero_Gradient = MathFP.div(MathFP.log(MathFP.div(Surface_Inspired_N2_Pressure - N2, He)),
					Nitrogen_Time_Constant[i] - Helium_Time_Constant[i]);
			long Integral_of_MV = MathFP.mul(MathFP.div(He, Helium_Time_Constant[i]),
					MathFP.toFP(1) - MathFP.exp(-MathFP.mul(Helium_Time_Constant[i], Decay_Time_to_Zero_Gradient)))
					+ MathFP.mul(MathFP.div(N2 - Surface_Inspired_N2_Pressure, Nitrogen_Time_Constant[i]),
					MathFP.toFP(1) - MathFP.exp(-MathFP.mul(Nitrogen_Time_Constant[i], Decay_Time_to_Zero_Gradient)));
			return MathFP.div(Integral_of_MV, He + N2 - Surface_Inspired_N2_Pressure);
		}
		// A compartment with no supersaturation at the surface adds no time.
		return 0;
	}

	// Each stop: the actual gradient on arrival, then the deco gradient after Boyle's law from the first stop
	protected long DECOMPRESSION_STOP(long Deco_Stop_Depth, long Step_Size, long TIME_START_of_deco_zone,
			int Mix_Number, long Gradient_Factor, long ppO2_at_STP){
		// Set by the first stop of each pass, since DO_DECOMPRESSION resets it to -1.
		if(First_Stop_Depth < 0)
			First_Stop_Depth = Deco_Stop_Depth;
		long Ambient_Pressure = MathFP.add(Deco_Stop_Depth, Barometric_Pressure);
		long Amb_Press_First_Stop = MathFP.add(First_Stop_Depth, Barometric_Pressure);
		long Amb_Press_Next_Stop = MathFP.add(Deco_Stop_Depth - Step_Size, Barometric_Pressure);
		for(int i = 0; i < 16; i++){
			// Gradient on arrival, before the stop time off-gasses the compartment.
			long Compartment_Gradient = Helium_Pressure[i] + Nitrogen_Pressure[i] + Constant_Pressure_Other_Gases - Ambient_Pressure;
			Max_Actual_Gradient[i] = Math.max(Max_Actual_Gradient[i], Compartment_Gradient);
			// Gradients for leaving this stop: the allowable gradient at the first stop, expanded
			// by Boyle's law to the next stop's pressure.
			Deco_Gradient_He[i] = BOYLES_LAW_COMPENSATION(Allowable_Gradient_He[i], Amb_Press_First_Stop, Amb_Press_Next_Stop);
			Deco_Gradient_N2[i] = BOYLES_LAW_COMPENSATION(Allowable_Gradient_N2[i], Amb_Press_First_Stop, Amb_Press_Next_Stop);
		}
		return super.DECOMPRESSION_STOP(Deco_Stop_Depth, Step_Size, TIME_START_of_deco_zone, Mix_Number, Gradient_Factor, ppO2_at_STP);
	}

	// Gradient at the next stop of a bubble that had the allowable gradient at the first stop
	private long BOYLES_LAW_COMPENSATION(long Allowable_Gradient, long Amb_Press_First_Stop, long Amb_Press_Next_Stop){
		// Bubble radius from the gradient, r = 2 gamma / G.
		long Radius_First_Stop = MathFP.div(Surface_Tension, Allowable_Gradient);
		// By Boyle's law, bubble pressure times r cubed stays fixed.
		long C = MathFP.mul(Amb_Press_First_Stop + Allowable_Gradient, cube(Radius_First_Stop));
		// Solves P r^3 + 2 gamma r^2 = C; the bubble grows as the pressure drops, so the root lies
		// above the first-stop radius.
		long Radius_Next_Stop = RADIUS_ROOT_FINDER(Amb_Press_Next_Stop, -Surface_Tension, C, Radius_First_Stop,
				MathFP.div(MathFP.mul(Radius_First_Stop, Amb_Press_First_Stop), Amb_Press_Next_Stop));
		return MathFP.div(Surface_Tension, Radius_Next_Stop);
	}

	// Off-gassing at the surface, then the critical radii adjusted by the surface interval for the next dive
	protected void GAS_LOADINGS_CNS_SURFACE_INTERVAL(long Sur_Int_Time){
		super.GAS_LOADINGS_CNS_SURFACE_INTERVAL(Sur_Int_Time);
		// Regeneration over the surface interval, as exp(-t / 20160).
		long Regeneration = MathFP.exp(-MathFP.div(Sur_Int_Time, Regeneration_Time_Constant));
		for(int i = 0; i < 16; i++){
			// One maximum actual gradient per compartment serves both gases.
			Adjusted_Critical_Radius_He[i] = VPM_REPETITIVE_ALGORITHM(Initial_Critical_Radius_He, Initial_Allowable_Gradient_He[i], Max_Actual_Gradient[i], Regeneration);
			Adjusted_Critical_Radius_N2[i] = VPM_REPETITIVE_ALGORITHM(Initial_Critical_Radius_N2, Initial_Allowable_Gradient_N2[i], Max_Actual_Gradient[i], Regeneration);
			// Crushing on the next dive starts from zero.
			Max_Crushing_Pressure_He[i] = 0;
			Max_Crushing_Pressure_N2[i] = 0;
			Max_Actual_Gradient[i] = 0;
		}
		CALC_ALLOWABLE_GRADIENTS(0);
	}

	private long VPM_REPETITIVE_ALGORITHM(long Initial_Critical_Radius, long Initial_Allowable_Gradient,
			long Max_Actual_Gradient, long Regeneration){
		// A compartment whose gradient stayed within the allowable gradient keeps the initial
		// radius.
		if(Max_Actual_Gradient <= Initial_Allowable_Gradient)
			return Initial_Critical_Radius;
		long New_Critical_Radius = RADIUS_GRADIENT(Max_Actual_Gradient);
		// r0 + (r0 - r_new) * Regeneration; e.g. r0 0.55, r_new 0.5 and Regeneration 1 give 0.6.
		return Initial_Critical_Radius + MathFP.mul(Initial_Critical_Radius - New_Critical_Radius, Regeneration);
	}

	private static long cube(long x){
		return MathFP.mul(x, MathFP.mul(x, x));
	}

	/**
	 * New array, so later writes to either one do not reach the other.
	 */
	private static long[] copy(long[] values){
		long[] result = new long[values.length];
		System.arraycopy(values, 0, result, 0, values.length);
		return result;
	}
}
