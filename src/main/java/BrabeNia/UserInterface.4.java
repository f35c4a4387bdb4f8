package BrabeNia;

import java.io.IOException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Builds the application's forms and sets itself as the command listener on every form that
 * carries commands.
 */
public class UserInterface extends Thread implements CommandListener {

	// Strings for the user interface
	private String diveSerieTextFormTitle = "DIVE SERIES";
	private String diveSerieTextSurfaceInterval = "Surface Interval";
	private String diveSerieTextDive = "Dive";
	private String diveSerieTextNoDecoGases = "No Deco Gases";
	private String diveSerieTextNoDives = "No dives in series";
	private String diveSerieTextmaxPPO2 = "Max PPO2";
	private String diveSerieTextGasSwitches = "Gas Switches";
	private String startText = "Dive decompression calculation based on B\u00fchlmann "
			+ "ZH-L16B/GF with Erik Baker's Gradient Factors and the VPM-B "
			+ "algorithm.\n";
	private String disclaimerText = "By using BrabeNia you agree that you have read, "
			+ "understood, and agreed to the disclaimer on www.dive-planner.example and that "
			+ "you use BrabeNia completely on your own risk.";
	private String settingsTextmaxDecoPPO2 = "Max Deco PPO2";

	private SettingsData sd;
	private GasData gd;
	private DiveData dd;
	private BrabeNia_2 JD;

	// Define the commands
	private Command exitCommand = new Command(startTextCommandExit,
			Command.ITEM, 1);
	private Command diveSerieCommand = new Command(startTextCommandDiveSerie,
			Command.ITEM, 1);
	private Command mixesCommand = new Command(startTextCommandMixes,
			Command.ITEM, 1);
	private Command settingsCommand = new Command(startTextCommandSettings,
			Command.ITEM, 1);
	private Command settings2Command = new Command(startTextCommandSettings2,
			Command.ITEM, 1);
	private Command registerCommand = new Command(startTextCommandRegister,
			Command.ITEM, 1);
	private Command aboutCommand = new Command(startTextCommandAbout,
			Command.ITEM, 1);
	private Command toolsCommand = new Command(startTextCommandMixTool,
			Command.ITEM, 1);
	private Command calcToppingCommand = new Command("Calculate", Command.ITEM, 1);
	private Command backToppingCommand = new Command("Back", Command.ITEM, 1);
	private Command calcBestmixCommand = new Command("Calculate", Command.ITEM, 1);
	private Command backBestmixCommand = new Command("Back", Command.ITEM, 1);
	private Command calculateCommand;
	private Command calculateCommand2;
	private Command addDiveCommand = new Command(diveSerieTextCommandAddDive,
			Command.ITEM, 1);
	private Command editLastDiveCommand = new Command(
			diveSerieTextCommandEditLastDive, Command.ITEM, 1);
	private Command deleteLastDiveCommand = new Command(
			diveSerieTextCommandDeleteLastDive, Command.ITEM, 1);
	private Command deleteDiveSerieCommand = new Command(
			diveSerieTextCommandDeleteSerie, Command.ITEM, 1);
	private Command mainMenuCommand = new Command(diveSerieTextCommandOptions,
			Command.ITEM, 1);
	private Command okRegisterCommand;
	private Command cancelRegisterCommand;

	private boolean OCPPO2Error;

	private TextField mixO2TopText;
	private TextField mixHeTopText;
	private TextField mixPEndText;

	private TextField mixO2StartText;
	private TextField mixHeStartText;
	private TextField mixPStartText;

	private TextField mixTText;
	private TextField mixVText;
	
	public long mixO2Top;
	public long mixHeTop;
	public long mixPEnd;
	
	public long mixO2Start;
	public long mixHeStart;
	public long mixPStart;
	
	public long mixT;
	public long mixV;

	private TextField bestmixDepth;
	private TextField bestmixPPO2;
	private TextField bestmixmaxEND;
	private ChoiceGroup bestmixO2narcotic;
	
	private TextField registrationKeyEntered;
	
	/**
	 * Builds the topping form, prefilling each field from the matching public value unless that
	 * value is negative.
	 */
	public Form buildToppingToolForm() {
		Form form = new Form("VdW Mix Topping");
	    
	    //build Start Mix
	    form.append(new StringItem("Old Mix", null));
	    // A negative stored value selects the default. The defaults are 21% O2, 0% He and 0 bar
	    // here, then 21%/0% for the topping mix, 0 bar end pressure, 20 °C and 24 L.
	    if (mixO2Start < 0) {
	        this.mixO2StartText = new TextField("O2(%)", "21", 2, TextField.NUMERIC);
	    } else {
	        this.mixO2StartText = new TextField("O2(%)", Long.toString(mixO2Start), 2, TextField.NUMERIC);
	    }
	    if (mixHeStart < 0) {
	        this.mixHeStartText = new TextField("He(%)", "0", 2, TextField.NUMERIC);
	    } else {
	        this.mixHeStartText = new TextField("He(%)", Long.toString(mixHeStart), 2, TextField.NUMERIC);
	    }
        if (mixPStart < 0) {
            this.mixPStartText = new TextField("Pressure(bar)", "0", 3, TextField.NUMERIC);
        } else {
            this.mixPStartText = new TextField("Pressure(bar)", Long.toString(mixPStart), 3, TextField.NUMERIC);
        }
        
        form.append(mixO2StartText);
        form.append(mixHeStartText);
        form.append(mixPStartText);

        form.append(new StringItem(" ", null));
        
        //build Top Mix
        form.append(new StringItem("Topping Mix", null));
        if (mixO2Top < 0) {
            this.mixO2TopText = new TextField("O2(%)", "21", 2, TextField.NUMERIC);
        } else {
            this.mixO2TopText = new TextField("O2(%)", Long.toString(mixO2Top), 2, TextField.NUMERIC);
        }
        if (mixHeTop < 0) {
            this.mixHeTopText = new TextField("He(%)", "0", 2, TextField.NUMERIC);
        } else {
            this.mixHeTopText = new TextField("He(%)", Long.toString(mixHeTop), 2, TextField.NUMERIC);
        }
        
        form.append(mixO2TopText);
        form.append(mixHeTopText);
        
        form.append(new StringItem(" ", null));

        //pressure to top to
        form.append(new StringItem("Top to Pressure", null));
        if (mixPEnd < 0) {
            this.mixPEndText = new TextField("Pressure(bar)", "0", 3, TextField.NUMERIC);
        } else {
            this.mixPEndText = new TextField("Pressure(bar)", Long.toString(mixPEnd), 3, TextField.NUMERIC);
        }
        
        form.append(mixPEndText);
        
        form.append(new StringItem(" ", null));

        //temperature and cylinder volume
        form.append(new StringItem("Other Data", null));
        if (mixT < 0) {
            this.mixTText = new TextField("Temp(°C)", "20", 2, TextField.NUMERIC);
        } else {
            this.mixTText = new TextField("Temp(°C)", Long.toString(mixT), 2, TextField.NUMERIC);
        }
        if (mixV < 0) {
            this.mixVText = new TextField("Volume(Liter)", "24", 2, TextField.NUMERIC);
        } else {
            this.mixVText = new TextField("Volume(Liter)", Long.toString(mixV), 2, TextField.NUMERIC);
        }

        form.append(mixTText);
        form.append(mixVText);
        
		form.addCommand(calcToppingCommand);
		form.addCommand(backToppingCommand);
		form.setCommandListener(this);
		return form;
	}
	
	public Form buildBestmixToolForm() {
		Form form = new Form("Best Mix");
		form.append(new StringItem("", "Enter the needed data to compute the best mix"));
		
		this.bestmixDepth = new TextField("Depth(m)", null, 3, TextField.NUMERIC);
		// PPO2 is entered in tenths of a bar, so 14 means 1.4 bar.
		this.bestmixPPO2 = new TextField("PPO2(10*bar)", null, 3, TextField.NUMERIC);
		this.bestmixmaxEND = new TextField("max END(m)", null, 2, TextField.NUMERIC);
		
		// Exclusive choice: index 0 is "Yes" and index 1 is "No".
		this.bestmixO2narcotic = new ChoiceGroup("O2 narcotic", ChoiceGroup.EXCLUSIVE);
		this.bestmixO2narcotic.append("Yes", null);
		this.bestmixO2narcotic.append("No", null);
		
		form.append(bestmixDepth);
		form.append(bestmixPPO2);
		form.append(bestmixmaxEND);
		form.append(bestmixO2narcotic);
		
		form.addCommand(calcBestmixCommand);
		form.addCommand(backBestmixCommand);
		
		form.setCommandListener(this);
		return form;
	}

	public Form buildStartForm() {
		GCeditFields();
		// Front form

		// define form
		Form form = new Form(new StringBuffer().append("BrabeNia").append(" ")
				.append("4.0 - Metric").toString());
		// add text about BrabeNia
		form.append(new StringItem("", startText));
		// add image
		try {
			// If the image cannot be loaded, the form is shown without it.
			ImageItem imageItem = new ImageItem(null, Image
					.createImage("/BrabeNiaImage.png"),
					ImageItem.LAYOUT_CENTER, null);
			form.append(imageItem);
		} catch (IOException e) {
		}
		// add disclaimer text
		form.append(new StringItem("\n", disclaimerText));
		// add commands
		if (!BrabeNia_2.registered) {
			// The register command is offered only while BrabeNia_2.registered is false.
			form.addCommand(registerCommand);
		}
		form.addCommand(diveSerieCommand);
		form.addCommand(mixesCommand);
		form.addCommand(toolsCommand);
		form.addCommand(settingsCommand);
		form.addCommand(settings2Command);
		form.addCommand(aboutCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		return form;
	}

	/**
	 * Shown while a calculation runs. It adds no commands and sets no listener.
	 */
	public Form buildInfoCalculationForm() {
		Form form = new Form(new StringBuffer().append("BrabeNia").append(" ")
				.append("4.0 - " + "Metric").toString());
		form.append(new StringItem("", "Calculating ...\n"));
		try {
			ImageItem imageItem = new ImageItem(null, Image
					.createImage("/BrabeNiaImage.png"),
					ImageItem.LAYOUT_CENTER, null);
			form.append(imageItem);
		} catch (IOException e) {
		}
		form.append(new StringItem("\n", "... Please wait!"));
		return form;
	}

	public Form buildRegistrationForm() {
		Form form = new Form("REGISTER BrabeNia");
		form.append(new StringItem(null, "Registration Number\n"));
		// The number shown is registrationNumber plus 500, not the stored value itself.
		form.append(new StringItem(null, new StringBuffer().append(
				Long.toString(BrabeNia_2.registrationNumber + 500L)).append("\n")
				.toString()));
		form
				.append(new StringItem(
						null,
						"Please visit www.dive-planner.example to obtain your registration key, which you enter below and press 'Register'.\n"));
		// The key field accepts at most five digits.
		this.registrationKeyEntered = new TextField(null, null, 5,
				TextField.NUMERIC);
		form.append(registrationKeyEntered);
		form
				.append(new StringItem(
						null,
						"After registration the settings, mixes, and dive series data are persistently stored in the phone, and the software starts directly with the dive series form.\n"));
		form.addCommand(okRegisterCommand);
		form.addCommand(cancelRegisterCommand);
		form.setCommandListener(this);
		return form;
	}

	/**
	 * Open-circuit series form. For each dive it lists the segments, the maximum bottom PPO2, the
	 * gas switches and the maximum deco PPO2, adds limit warnings, then the surface intervals. The
	 * commands depend on the number of dives.
	 */
	public Form buildDiveSerieForm() {
		GCeditFields();
		// define form

		// find number of dives
		long decoGases;
		int nDives = 0;
		int i = 0;
		int j = 0;
		// The dive count is the index of the first dive slot whose first depth is the 9999 end
		// marker. The table must hold that marker, or the scan runs past the array.
		while (dd.Dive_Profile[i][j][0] != 9999L) {
			i++;
		}
		nDives = i;

		Form form = new Form(new StringBuffer().append(diveSerieTextFormTitle)
				.append(" (OC)").toString());
		if (nDives == 0) {
			// no dives
			form.append(new StringItem(new StringBuffer().append(
					diveSerieTextNoDives).append("\n").toString(), ""));
		} else {
			// uses bottom pressure for PPO2 calculation
			long calcPressure = getBarometricPressure(sd.Altitude_of_Dive);
			j = 0;
			// Indexed by dive number, so the entries fill from the top index down.
			StringItem[] stringitemsDiveSummary = new StringItem[BrabeNia_2.MAX_DIVES];
			StringItem[] stringitemsSurface = new StringItem[BrabeNia_2.MAX_DIVES - 1];
			// Dives are appended newest first, so the form lists the last dive at the top. Each
			// surface interval is printed below the dive it leads into.
			for (i = nDives - 1; i >= 0; i--) {
				j = 0;
				long bottomMaxPPO2;
				long bottomPPO2;
				String Line1;
				String lineDiveSummary = "";
				// Each dive's segment list ends at a row whose depth is 999. The maxima start at
				// zero, so only segments above zero can raise them.
				bottomMaxPPO2 = MathFP.toFP(0);
				bottomPPO2 = MathFP.toFP(0);
				// print Dive i+1
				while (dd.Dive_Profile[i][j][0] != 999L) {
					// calculate PPO2
					
					bottomPPO2 = MathFP.toFP(dd.Dive_Profile[i][j][0]);
					// Depth in metres plus the altitude pressure term, divided by 10, gives
					// absolute pressure in bar. Multiplying by the mix's O2 percentage (column 2
					// is the mix index) and dividing by 100 gives PPO2. Example: 40 m, a term of
					// 10 and 21% O2 give (40+10)/10 = 5 and 5 * 21 / 100 = 1.05.
					bottomPPO2 = MathFP.add(bottomPPO2, calcPressure);
					bottomPPO2 = MathFP.div(bottomPPO2, MathFP.toFP(10));
					bottomPPO2 = MathFP.mul(MathFP
							.toFP(gd.Fraction_Oxygen[(int) dd.Dive_Profile[i][j][2]]), bottomPPO2);
					bottomPPO2 = MathFP.div(bottomPPO2, MathFP.toFP(100));
					bottomPPO2 = MathFP.round(bottomPPO2, 2);
					// check if maximum
					if (bottomPPO2 > bottomMaxPPO2) {
						bottomMaxPPO2 = bottomPPO2;
					}
					// print Line1
					Line1 = "";
					Line1 = Line1
							.concat(Long.toString(dd.Dive_Profile[i][j][0]));
					Line1 = Line1.concat("m  ");
					Line1 = Line1
							.concat(Long.toString(dd.Dive_Profile[i][j][1]));
					Line1 = Line1.concat("min  ");
					Line1 = Line1
							.concat(gd.Mix_Name[(int) dd.Dive_Profile[i][j][2]]);
					Line1 = Line1.concat("\n");
					lineDiveSummary = lineDiveSummary.concat(Line1);
					j++;
				}
				lineDiveSummary = lineDiveSummary.concat(diveSerieTextmaxPPO2);
				lineDiveSummary = lineDiveSummary.concat(" ");
				String maxpo2str = MathFP.toString(bottomMaxPPO2);
				// Keeps the first four characters, such as "1.40". MathFP.toString must return at
				// least four characters, or substring throws.
				maxpo2str = maxpo2str.substring(0, 4);
				lineDiveSummary = lineDiveSummary.concat(maxpo2str);
				lineDiveSummary = lineDiveSummary.concat("\n");
				// Reset for every dive. Dives run from last to first, so the value left after the
				// loop is the one for dive 1.
				OCPPO2Error = false;
				// A dive is flagged only when it is more than 0.01 bar above the set limit.
				if (bottomMaxPPO2 > sd.Max_PO2_Dive + MathFP.toFP("0.01")) {
					String str = lineDiveSummary;
					lineDiveSummary = str.concat("BOTTOM PPO2 TO HIGH!\n");
					OCPPO2Error = true;
				}
				// print deco mixes

				j = 0;
				// Deco gas rows end at a depth of 999. Zero rows means the dive has no gas
				// switches.
				while (dd.Deco_Settings[i][j][0] != 999L) {
					j++;
				}
				decoGases = j;
				if (decoGases == 0) {
					// no deco gases
					lineDiveSummary = lineDiveSummary
							.concat(new StringBuffer().append(
									diveSerieTextNoDecoGases).toString());
				} else {
					// Gas Switches
					String str = lineDiveSummary;
					lineDiveSummary = str.concat(new StringBuffer().append(
							diveSerieTextGasSwitches).append("\n").toString());
					long maxPPO2Deco = 0;
					for (j = 0; j < decoGases; j++) {
						long depthInt = dd.Deco_Settings[i][j][0];
						
						long FO2 = MathFP.toFP(gd.Fraction_Oxygen[(int) dd.Deco_Settings[i][j][1]]);

						String depth = Long.toString(depthInt);
						String liLine = depth;
						liLine = liLine.concat("m  ");
						liLine = liLine
								.concat(gd.Mix_Name[(int) dd.Deco_Settings[i][j][1]]);
						liLine = liLine.concat("\n");

						str = lineDiveSummary;
						lineDiveSummary = str.concat(liLine);
						bottomPPO2 = MathFP.toFP(depthInt);
						// calculate PPO2
						bottomPPO2 = MathFP.add(bottomPPO2, calcPressure);
						bottomPPO2 = MathFP.div(bottomPPO2, MathFP.toFP(10));
						bottomPPO2 = MathFP.mul(FO2, bottomPPO2);
						// Unlike the bottom calculation, the percent-times-bar product is floored
						// before dividing by 100, so deco PPO2 is cut down to hundredths. Example:
						// 21.3 m with a pressure term of 10 and 50% O2 gives 3.13 * 50 = 156.5,
						// floored to 156, shown as 1.56.
						bottomPPO2 = MathFP.floor(bottomPPO2);
						bottomPPO2 = MathFP.div(bottomPPO2, MathFP.toFP(100));
						bottomPPO2 = MathFP.round(bottomPPO2, 2);
						if (bottomPPO2 > maxPPO2Deco) {
							maxPPO2Deco = bottomPPO2;
						}
					}

					lineDiveSummary = lineDiveSummary
							.concat(settingsTextmaxDecoPPO2);
					lineDiveSummary = lineDiveSummary.concat(" ");
					String maxPPO2Decostr = MathFP.toString(maxPPO2Deco);
					maxPPO2Decostr = maxPPO2Decostr.substring(0, 4);
					lineDiveSummary = lineDiveSummary.concat(maxPPO2Decostr);

					lineDiveSummary = lineDiveSummary.concat("\n");
					// The deco check allows 0.02 bar above the limit, twice the bottom allowance.
					if (maxPPO2Deco > sd.Max_PO2_Deco + MathFP.toFP("0.02")) {
						str = lineDiveSummary;
						lineDiveSummary = str.concat("DECO PPO2 TO HIGH!");
						OCPPO2Error = true;
					}

				}
				// print dive summary
				stringitemsDiveSummary[i] = new StringItem(
						new StringBuffer().append(diveSerieTextDive).append(" ")
								.append(Integer.toString(i + 1)).append("\n")
								.toString(), lineDiveSummary);
				form.append(stringitemsDiveSummary[i]);
				
				if (i > 0) {
					// print surface interval
					long surfaceInterval = dd.Surface_Interval[i - 1];
					// convert to hours
					surfaceInterval = MathFP.div(MathFP.toFP(surfaceInterval), MathFP.toFP(60));
					surfaceInterval = MathFP.round(surfaceInterval, 1);
					String surfaceIntervalStr = MathFP.toString(surfaceInterval);
					surfaceIntervalStr = surfaceIntervalStr.substring(0, 3);
					surfaceIntervalStr = surfaceIntervalStr.concat("hr");
					surfaceIntervalStr = surfaceIntervalStr.concat("\n");
					lineDiveSummary = surfaceIntervalStr;
					stringitemsSurface[i] = new StringItem(
							new StringBuffer().append(
									diveSerieTextSurfaceInterval).append("\n")
									.toString(), lineDiveSummary);
					form.append(stringitemsSurface[i]);
				}
			}

		}
		// add commands
		if (sd.VPMBalgorithm) {
			calculateCommand = new Command("Calc VPM-B", Command.ITEM, 1);
			calculateCommand2 = new Command("Calc ZHL16B", Command.ITEM, 1);
		} else {
			calculateCommand = new Command("Calc ZHL16B", Command.ITEM, 1);
			calculateCommand2 = new Command("Calc VPM-B", Command.ITEM, 1);
		}

		// An empty series offers only adding a dive and the options menu.
		if (nDives == 0) {
			form.addCommand(addDiveCommand);
			form.addCommand(mainMenuCommand);
		} else {
			// At the maximum number of dives, the add-dive command is left out.
			if (nDives == BrabeNia_2.MAX_DIVES) {
				form.addCommand(calculateCommand);
				form.addCommand(editLastDiveCommand);
				form.addCommand(deleteLastDiveCommand);
				form.addCommand(deleteDiveSerieCommand);
				form.addCommand(calculateCommand2);
				form.addCommand(mainMenuCommand);
				form.addCommand(exitCommand);
			} else {
				form.addCommand(calculateCommand);
				form.addCommand(editLastDiveCommand);
				form.addCommand(addDiveCommand);
				form.addCommand(deleteLastDiveCommand);
				form.addCommand(deleteDiveSerieCommand);
				form.addCommand(calculateCommand2);
				form.addCommand(mainMenuCommand);
				form.addCommand(exitCommand);
			}
		}
		form.setCommandListener(this);
		return form;
	}

	/**
	 * CCR series form. It lists the bottom setpoints from the profile, the CCR deco settings and
	 * the bailout mixes, each checked against its limit.
	 */
	public Form buildDiveSerieFormCCR() {
		OCPPO2Error = false;
		GCeditFields();
		// define form

		// find number of dives
		long decoGases;
		int nDives = 0;
		int i = 0;
		int j = 0;
		// last setpoint and gas, carried over to the deco settings
		long TMP_PPO2 = 0;
		long TMP_GAS = 0;
		
		while (dd.Dive_Profile[i][j][0] != 9999L) {
			i++;
		}
		nDives = i;

		Form form = new Form(new StringBuffer().append(diveSerieTextFormTitle)
				.append(" (CCR)").toString());
		if (nDives == 0) {
			// no dives
			form.append(new StringItem(new StringBuffer().append(
					diveSerieTextNoDives).append("\n").toString(), ""));
		} else {
			j = 0;
			StringItem[] stringitemsDiveSummary = new StringItem[BrabeNia_2.MAX_DIVES];
			StringItem[] stringitemsSurface = new StringItem[BrabeNia_2.MAX_DIVES - 1];
	        long barpressure;
	        barpressure = getBarometricPressure(sd.Altitude_of_Dive);
			for (i = nDives - 1; i >= 0; i--) {
				j = 0;
				// print Dive i+1
				long bottomPPO2;
				long maxBottomPPO2;
				long maxDecoPPO2;
				String Line1;
				String str1;
				String lineDiveSummary = "";
				maxBottomPPO2 = 0;
				maxDecoPPO2 = 0;
				while (dd.Dive_Profile[i][j][0] != 999L) {
					// print Line1
					Line1 = "";
					Line1 = Line1
							.concat(Long.toString(dd.Dive_Profile[i][j][0]));
					Line1 = Line1.concat("m ");
					Line1 = Line1
							.concat(Long.toString(dd.Dive_Profile[i][j][1]));
					Line1 = Line1.concat("min ");
					Line1 = Line1
							.concat(gd.Mix_Name[(int) dd.Dive_Profile[i][j][2]]);
					Line1 = Line1.concat(" ");
					
					// For CCR the fourth profile column already holds the setpoint, so bottom PPO2
					// is not derived from depth and mix.
					bottomPPO2 = dd.Dive_Profile[i][j][3];
					//round PPO2 before print
					str1 = MathFP.toString(MathFP.round(bottomPPO2, 1)).substring(0, 3);
					Line1 = Line1.concat(str1);
					Line1 = Line1.concat("\n");
					// The last bottom segment's diluent and setpoint carry over into the deco
					// settings below.
					TMP_GAS = dd.Dive_Profile[i][j][2];
					TMP_PPO2 = bottomPPO2;

					lineDiveSummary = lineDiveSummary.concat(Line1);
					// check if maximum
					if (bottomPPO2 > maxBottomPPO2) {
						maxBottomPPO2 = bottomPPO2;
					}
					j++;
				}
				// The CCR setpoint check allows 0.02 bar above the limit. The bailout check below
				// allows only 0.01.
				if (maxBottomPPO2 > sd.Max_PO2_Dive + MathFP.toFP("0.02")) {
				    lineDiveSummary = lineDiveSummary
							.concat("DIVE PPO2 TO HIGH!");
					lineDiveSummary = lineDiveSummary.concat("\n");
				}

				// print deco mixes
				lineDiveSummary = lineDiveSummary.concat("DECO SETTINGS");
				lineDiveSummary = lineDiveSummary.concat("\n");
				// how many deco gases

				j = 0;
				while (dd.CCR_Deco_Settings[i][j][0] != 999L) {
					j++;
				}
				decoGases = j;
				if (decoGases == 0) {
					str1 = "Deco PPO2";
					str1 = str1.concat(": ");

					// assume the last bottom setpoint as deco PPO2
					maxDecoPPO2 = TMP_PPO2;
					String str2 = MathFP.toString(MathFP.round(TMP_PPO2, 1)).substring(0, 3);
					str1 = str1.concat(str2);
					str1 = str1.concat("\n");

					lineDiveSummary = lineDiveSummary.concat(str1);
				} else {
					long depth;
					long gas;
					long ppo2;
					str1 = "";
					for (j = 0; j < decoGases; j++) {
						depth = dd.CCR_Deco_Settings[i][j][0];

						gas = dd.CCR_Deco_Settings[i][j][1];
						ppo2 = dd.CCR_Deco_Settings[i][j][2];
						// -1 keeps the previous diluent
						if (gas == -1) {
							gas = TMP_GAS;
						}
						str1 = "";
						str1 = str1.concat(Long.toString(depth));
						str1 = str1.concat("m ");
						str1 = str1.concat(gd.Mix_Name[(int) gas]);
						str1 = str1.concat(" ");
						String str = MathFP.toString(MathFP.round(ppo2, 1));
						str1 = str1.concat(str.substring(0, 3));
						str1 = str1.concat("\n");
						// Carried forward so that a later row with gas -1 reuses this row's
						// diluent, not the bottom one.
						TMP_GAS = gas;
						TMP_PPO2 = ppo2;
						if (TMP_PPO2 > maxDecoPPO2) {
							maxDecoPPO2 = TMP_PPO2;
						}
						lineDiveSummary = lineDiveSummary.concat(str1);
					}
				}
				if (maxDecoPPO2 > sd.Max_PO2_Deco + MathFP.toFP("0.02")) {
				    lineDiveSummary = lineDiveSummary
							.concat("DECO PPO2 TO HIGH!");
					lineDiveSummary = lineDiveSummary.concat("!\n");
				}
				// bailout gases 
				j = 0;
				// Bailout mixes are the open-circuit deco rows, read with the same 999 end marker.
				// Their PPO2 is checked against the deco limit.
				while (dd.Deco_Settings[i][j][0] != 999L) {
					j++;
				}
				decoGases = j;
				if (decoGases == 0) {
					// no bailout gases

					lineDiveSummary = lineDiveSummary
							.concat(new StringBuffer().append(
									"No Bailout Mixes").toString());
				} else {
					// print bailout mixes
					long maxPPO2 = 0;
					long depthInt;
					long FO2;
					String depth;
					str1 = "Bailout Mixes";
					str1 = str1.concat("\n");
					lineDiveSummary = lineDiveSummary.concat(str1);
					
					for (j = 0; j < decoGases; j++) {
						depthInt = dd.Deco_Settings[i][j][0];
						
						FO2 = MathFP.toFP(gd.Fraction_Oxygen[(int) dd.Deco_Settings[i][j][1]]);
						
						depth = Long.toString(depthInt);
						str1 = depth;
						str1 = str1.concat("m  ");
						str1 = str1
								.concat(gd.Mix_Name[(int) dd.Deco_Settings[i][j][1]]);
						str1 = str1.concat("\n");

						lineDiveSummary = lineDiveSummary.concat(str1);
						
						//for deco ppo2
						bottomPPO2 = MathFP.toFP(depthInt);
						// calculate PPO2
						bottomPPO2 = MathFP.add(bottomPPO2, barpressure);
						bottomPPO2 = MathFP.div(bottomPPO2, MathFP.toFP(10));
						bottomPPO2 = MathFP.mul(FO2, bottomPPO2);
						// The bailout PPO2 is floored the same way as the open-circuit deco check,
						// before dividing by 100.
						bottomPPO2 = MathFP.floor(bottomPPO2);
						bottomPPO2 = MathFP.div(bottomPPO2, MathFP.toFP(100));
						bottomPPO2 = MathFP.round(bottomPPO2, 2);
						
						if (bottomPPO2 > maxPPO2) {
							maxPPO2 = bottomPPO2;
						}
					}

					str1 = "Max Bailout PPO2";
					str1 = str1.concat(" ");
					String str2 = MathFP.toString(maxPPO2);
					str2 = str2.substring(0, 4);
					str1 = str1.concat(str2);
					str1 = str1.concat("\n");
					lineDiveSummary = lineDiveSummary.concat(str1);
					if (maxPPO2 > sd.Max_PO2_Deco + MathFP.toFP("0.01")) {
						str1 = "Bailout PPO2 TO HIGH!";
						lineDiveSummary = lineDiveSummary.concat(str1);
					}

				}
				// print dive summary
				stringitemsDiveSummary[i] = new StringItem(
						new StringBuffer().append(diveSerieTextDive).append(" ")
								.append(Integer.toString(i + 1)).append("\n")
								.toString(), lineDiveSummary);
				form.append(stringitemsDiveSummary[i]);
				if (i > 0) {
					// print surface interval
					long surfaceInterval = dd.Surface_Interval[i - 1];
					// convert to hours
					surfaceInterval = MathFP.div(MathFP.toFP(surfaceInterval), MathFP.toFP(60));
					surfaceInterval = MathFP.round(surfaceInterval, 1);
					String surfaceIntervalStr = MathFP.toString(surfaceInterval);
					surfaceIntervalStr = surfaceIntervalStr.substring(0, 3);
					surfaceIntervalStr = surfaceIntervalStr.concat("hr");
					surfaceIntervalStr = surfaceIntervalStr.concat("\n");
					lineDiveSummary = surfaceIntervalStr;
					stringitemsSurface[i] = new StringItem(
							new StringBuffer().append(
									diveSerieTextSurfaceInterval).append("\n")
									.toString(), lineDiveSummary);
					form.append(stringitemsSurface[i]);
				}
			}

		}

		// add commands
		if (sd.VPMBalgorithm) {
			calculateCommand = new Command("Calc VPM-B", Command.ITEM, 1);
			calculateCommand2 = new Command("Calc ZHL16B", Command.ITEM, 1);
		} else {
			calculateCommand = new Command("Calc ZHL16B", Command.ITEM, 1);
			calculateCommand2 = new Command("Calc VPM-B", Command.ITEM, 1);
		}

		if (nDives == 0) {
			form.addCommand(addDiveCommand);
			form.addCommand(mainMenuCommand);
		} else {
			if (nDives == BrabeNia_2.MAX_DIVES) {
				form.addCommand(calculateCommand);
				form.addCommand(editLastDiveCommand);
				form.addCommand(deleteLastDiveCommand);
				form.addCommand(deleteDiveSerieCommand);
				form.addCommand(calculateCommand2);
				form.addCommand(mainMenuCommand);
				form.addCommand(exitCommand);
			} else {
				form.addCommand(calculateCommand);
				form.addCommand(editLastDiveCommand);
				form.addCommand(addDiveCommand);
				form.addCommand(deleteLastDiveCommand);
				form.addCommand(deleteDiveSerieCommand);
				form.addCommand(calculateCommand2);
				form.addCommand(mainMenuCommand);
				form.addCommand(exitCommand);
			}
		}
		form.setCommandListener(this);
		return form;
	}	
}
