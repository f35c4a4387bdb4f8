package BrabeNia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Drives the screens of the MIDlet on its own thread. After building the first screen it polls
 * every 500 ms for finished dive or gas-mixing calculations and shows their results or errors.
 */
public class UserInterface extends Thread implements CommandListener {

	private static int AlertTimeSplashNonRegistered = 1000;
	private static int AlertTimeSplashRegistration = 1000;

	private String diveSerieTextFormTitle = "DIVE SERIES";
	private String diveSerieTextCommandAddDive = "Add Dive";
	private String diveSerieTextCommandDeleteSerie = "Delete Series";
	private String diveSerieTextCommandEditLastDive = "Edit Dive";
	private String diveSerieTextCommandDeleteLastDive = "Delete Dive";
	private String diveSerieTextCommandOptions = "Main Menu";
	private String diveSerieTextSurfaceInterval = "Surface Interval";
	private String diveSerieTextDive = "Dive";
	private String diveSerieTextNoDecoGases = "No Deco Gases";
	private String diveSerieTextNoDives = "No dives in series";
	private String diveSerieTextmaxPPO2 = "Max PPO2";
	private String diveSerieTextGasSwitches = "Gas Switches";

	private String startTextCommandExit = "Exit BrabeNia";
	private String startTextCommandDiveSerie = "Dive Series";
	private String startTextCommandMixes = "Mixes";
	private String startTextCommandSettings = "Program Settings";
	private String startTextCommandSettings2 = "Dive Settings";
	private String startTextCommandRegister = "Register";
	private String startTextCommandAbout = "Help";
	private String startText = "Dive decompression calculation based on Bühlmann ZH-L16B/GF with Erik Baker's Gradient Factors and the VPM-B algorithm.\n";
	private String disclaimerText = "By using BrabeNia you agree that you have read, understood, and agreed to " +
						"the disclaimer on www.divetool.example and that you use BrabeNia completely on "+
						"your own risk.";
	private String startTextCommandMixTool = "Mix Tools";

	private String settingsTextCommandOK = "Save";
	private String settingsTextCommandCancel = "Cancel";
	private String settingsTextFormTitle = "PROGRAM SETTINGS";
	private String settings2TextFormTitle = "DIVE SETTINGS";
	private String settingsTextAltitude = "Altitude";
	private String settingsTextGradientFactors = "Gradient Factors";
	private String settingsTextGFLow = "Low (%)";
	private String settingsTextGFHigh = "High (%)";
	private String settingsTextRMV = "Gas Usage";
	private String settingsTextInitialDescent = "Initial Descent";
	private String settingsTextRates = "Depth Change Rates";
	private String settingsTextLastStop = "Last Stop";
	private String settingsTextLastStopDepth = "Depth (m)";
	private String settingsTextLastStopRate = "Rate (m/min)";
	private String settingsTextStepSize = "Deco Step Size";
	private String settingsTextmaxDivePPO2 = "Max Dive PPO2";
	private String settingsTextmaxDecoPPO2 = "Max Deco PPO2";

	private String mixesTextCommandOK = "Save";
	private String mixesTextCommandCancel = "Cancel";
	private String mixesTextFormTitle = "GAS MIXES";
	private String mixesTextMix = "Mix";
	private String mixesTextO2 = "O2 (%)";
	private String mixesTextHe = "He (%)";

	private boolean running;
	private boolean calcReady = false;

	// bailout
	public boolean bailoutFlag = false;
	public int bailoutGasLoss;
	public boolean bailoutCCRFlag = false;
	
	// instance for calculations
	private SettingsData sd;
	private GasData gd;
	private DiveData dd;
	private CalculateDiveSeries calcDS;
	private CalculateDiveSeriesVPMB calcDSVPMB;
	private GasMixing calcGasMixing;
	private Display display;
	private BrabeNia_2 JD;

	// data for calculation
	private long[][][] Dive_Profile;
	private long[][][] Deco_Settings;
	private long[] Surface_Interval;

	private Alert alertScreen;
	private Form startForm;
	private Form diveSerieForm;
	private Form diveAddEditForm;
	private Form mixesForm;
	private Form settingsForm;
	private Form settingsForm2;
	private Form diveDataForm;
	private Form registrationForm;
	private Form infoCalculationForm;
	private Form toolsForm;
	private Form mixToolForm;
	private Form toppingToolForm;
	private Form bestmixToolForm;

	private Command exitCommand = new Command(startTextCommandExit,
			Command.SCREEN, 1);
	private Command diveSerieCommand = new Command(startTextCommandDiveSerie,
			Command.SCREEN, 1);
	private Command mixesCommand = new Command(startTextCommandMixes,
			Command.SCREEN, 1);
	private Command settingsCommand = new Command(startTextCommandSettings,
			Command.SCREEN, 1);
	private Command settings2Command = new Command(startTextCommandSettings2,
			Command.SCREEN, 1);
	private Command registerCommand = new Command(startTextCommandRegister,
			Command.SCREEN, 1);
	private Command aboutCommand = new Command(startTextCommandAbout,
			Command.SCREEN, 1);
	private Command toolsCommand = new Command(startTextCommandMixTool,
			Command.SCREEN, 1);
	private Command bestmixToolCommand = new Command("Best Mix", 
			Command.SCREEN, 1);
	private Command toppingToolCommand = new Command("VdW Mix Topping",
			Command.SCREEN, 1);
	private Command mixToolCommand = new Command("VdW Gas Mixing",
			Command.SCREEN, 1);
	private Command exitToolCommand = new Command("Main Menu",
			Command.SCREEN, 1);
	private Command calcMixCommand = new Command("Calculate",Command.SCREEN, 1);
	private Command backMixCommand = new Command("Back",Command.SCREEN, 1);
	private Command calcToppingCommand = new Command("Calculate",Command.SCREEN, 1);
	private Command backToppingCommand = new Command("Back",Command.SCREEN, 1);
	private Command calcBestmixCommand = new Command("Calculate",Command.SCREEN, 1);
	private Command backBestmixCommand = new Command("Back",Command.SCREEN, 1);
	private Command calculateCommand2;
	private Command calculateCommand;

	private Command addDiveCommand = new Command(diveSerieTextCommandAddDive,
			Command.SCREEN, 1);
	private Command editLastDiveCommand = new Command(
			diveSerieTextCommandEditLastDive, Command.SCREEN, 1);
	private Command deleteLastDiveCommand = new Command(
			diveSerieTextCommandDeleteLastDive, Command.SCREEN, 1);
	private Command deleteDiveSerieCommand = new Command(
			diveSerieTextCommandDeleteSerie, Command.SCREEN, 1);
	private Command mainMenuCommand = new Command(diveSerieTextCommandOptions,
			Command.SCREEN, 1);
	private Command okMixCommand = new Command(mixesTextCommandOK, Command.OK,
			1);
	private Command cancelMixCommand = new Command(mixesTextCommandCancel,
			Command.CANCEL, 1);
	private Command okSettingsCommand = new Command(settingsTextCommandOK,
			Command.OK, 1);
	private Command cancelSettingsCommand = new Command(
			settingsTextCommandCancel, Command.CANCEL, 1);
	private Command okSettings2Command = new Command(settingsTextCommandOK,
			Command.OK, 1);
	private Command cancelSettings2Command = new Command(
			settingsTextCommandCancel, Command.CANCEL, 1);

	private Command okDiveDataCommand = new Command("OK", Command.OK, 1);

	private Command calcPlusXmin;
	private Command calcMinusXmin;
	private Command calcPlusXmeter;
	private Command calcMinusXmeter;

	// bailout commands
	private Command calcCCRBailout = new Command("Bailout Plan", 
			Command.SCREEN, 1);

	private Command[] calcBailout = new Command[JD.MAX_DECO_MIXES];

	// buttons for add dive
	private Command okDiveAddCommand = new Command("Save", Command.OK,
			1);
	private Command cancelDiveAddCommand = new Command("Cancel", Command.CANCEL, 1);
	
	// buttons for edit dive
	private Command okDiveEditCommand = new Command("Save Changes", Command.OK, 1);
	private Command cancelDiveEditCommand = new Command("Cancel", Command.CANCEL, 1);

	// buttons for register program
	private Command okRegisterCommand = new Command("Register", Command.OK, 1);
	private Command cancelRegisterCommand = new Command("Cancel", Command.CANCEL, 1);

	// text fields for dive settings and dive series edit an add
	private TextField[] addEditDiveLevelsDepth;		// depth for all levels
	private TextField[] addEditDiveLevelsTime; 		// runtime for levels or stop time at depth level 
	private TextField[] addEditDiveLevelsPPO2;
	private ChoiceGroup[] addEditDiveLevelsGas;
	private TextField[] addEditDecoSwitchDepthGas;
	private TextField[] addStopTime;
	private TextField addEditSurfaceInterval;
	private TextField[] addEditDecoCCRDepth;
	private TextField[] addEditDecoCCRPPO2;
	private ChoiceGroup[] addEditDecoCCRGas;
	private boolean deepBailOutMixError = false;
	private boolean OCPPO2Error = false;

	// def remaining data for dive serie
	private ChoiceGroup startViewChoice;
	private TextField editNumberLevels;
	private ChoiceGroup OCSCRCCRChoice;
	private ChoiceGroup stopOrRunTimeChoice;

	// def remaining text fields for settings form
	private TextField editAltitude_of_Dive, editGradient_Factor_Lo, editGradient_Factor_Hi;
	private TextField editRMV_During_Dive, editRMV_During_Deco;
	private TextField  editRate_Initial_Descent, editRate_During_Dive, editRate_During_Deco;
	private TextField editRate_Last_Deco_Stop, editDeco_Stop_Step_Size, editLast_Deco_Stop_Depth;
	private TextField editMax_PO2_Dive, editMax_PO2_Deco;
	private ChoiceGroup algorithmChoice;

	private ChoiceGroup editCriticalVolume;
	private ChoiceGroup editConservativity;
	private TextField editCustomChangeTime;
	private TextField editCustomChangeDepth;

	// text fields for mix tools
	private TextField mixO2TopText;
	private TextField mixHeTopText;
	private TextField mixO2EndText;
	private TextField mixHeEndText;
	private TextField mixPEndText;
	private TextField mixO2StartText;
	private TextField mixHeStartText;
	private TextField mixPStartText;
	private TextField mixTText;
	private TextField mixVText;
	private ChoiceGroup mixFillO2First;

	public long mixO2Top = -1;
	public long mixHeTop = -1;

	public long mixO2End = -1;
	public long mixHeEnd = -1;
	public long mixPEnd = -1;

	public long mixO2Start = -1;
	public long mixHeStart = -1;
	public long mixPStart = -1;

	public long mixT = -1;
	public long mixV = -1;

	public boolean mixO2First = false;
	private boolean doMix;
	public long[] PMixData = { 0, 0, 0 };
	public long[] PTopData = { 0, 0 };

	private String resultTextMix;

	private TextField bestmixDepth;
	private TextField bestmixPPO2;
	private TextField bestmixmaxEND;
	private ChoiceGroup bestmixO2narcotic;

	// text fields for mixes and decos form
	private TextField[] mixOxygen;
	private TextField[] mixHelium;
	private TextField[] CylinderVolume;
	private ChoiceGroup[] editDecoMixFlag;

	// text fields for registration form
	private TextField registrationKeyEntered;

	// dive computation results
	public long[] Segment_Depth_Last_Dive;
	public long[] Segment_Time_Last_Dive;
	public long[] Segment_Mix_Last_Dive;
	public long[] Segment_PPO2_Last_Dive;
	public long[] Segment_DECOFlag_Last_Dive;
	public long[] Run_Time_Last_Dive;
	public long[] Needed_Gas_Last_Dive;
	public long[] Running_Gas_Volume;
	public long Complete_Runtime;
	public long RunTimeInitialDescent;
	public String computationError = null;
	public boolean directAscentMessage = false;
	public long diveCNS;
	public long diveOTU;
	public long diveseriesOTU;

	// RMS
	private RecordStore settingsStore, gasdataStore, divedataStore;

	public UserInterface(Display display, BrabeNia_2 JD) {

		// garbage collector
		System.gc();

		this.display = display;
		this.JD = JD;

		initialize();
	}

	/**
	 * Shows the first screen, then loops until stopIt() is called. Each pass is one 500 ms sleep
	 * followed by a check of any pending calculation. initialize() must have run first, because
	 * the dive and settings data are used here.
	 */
	public void run() {

		running = true;

		// indicator for new dive (no data yet -> empty)
		dd.Dive_Profile[0][0][0] = 9999;

		// continue registered version if necessary
		if (JD.registered) {

			// load all data from rms
			loadSettingsData();
			loadGasData();
			loadDiveData();

			// set main form
			if (sd.startView == 0) {
				// startView picks the first screen: 0 is the main menu, 1 the dive series and 2
				// the mix tools. Any other value leaves the display unchanged.
				startForm = buildStartForm();
				display.setCurrent(startForm);
			} else if (sd.startView == 1) {
				// BrabeNia_Type 0 selects the open-circuit forms. Every other value selects the CCR
				// forms, and the same split is used after each calculation.
				if (sd.BrabeNia_Type == 0) {
					diveSerieForm = buildDiveSerieForm();
				} else {
					diveSerieForm = buildDiveSerieFormCCR();
				}
				display.setCurrent(diveSerieForm);
			} else if (sd.startView == 2) {
				toolsForm = buildToolsForm();
				display.setCurrent(toolsForm);
			}

		} else {

			// set main (start) form
			startForm = buildStartForm();

			// The splash alert closes after AlertTimeSplashNonRegistered ms (1000 ms, so one
			// second), then the display moves on to startForm.
			alertScreen = buildAlert("BrabeNia" + " " + "4.0 - Metric", 
					"www.divetool.example\n\n" +
					"Unregistered Version",
					AlertType.INFO, AlertTimeSplashNonRegistered);
			display.setCurrent(alertScreen, startForm);
			// The display already holds the alert, so the field can be dropped and reused for the
			// next alert.
			alertScreen = null;
		}

		// poll for finished calculations
		while (running) {

			try {
				// An interrupted sleep is ignored, so the loop only ends when running becomes
				// false.
				Thread.sleep(500);
			} catch (Throwable t) {
			}

			// wait until calculation is ready and the form can be built
			if (calcDSVPMB != null){
				// VPM-B is checked before Bühlmann, and with the else-if only one of them is
				// handled per pass. Clearing the reference makes each finished calculation set
				// calcReady exactly once.
				if(calcDSVPMB.calculationReady){
					// stop thread calculating VPM dive
					calcDSVPMB.stopIt();
					calcDSVPMB = null;
					// let calc ready be true, so the form with
					// the dive data can be build
					calcReady = true;
				}
			} else if (calcDS != null){
				if(calcDS.calculationReady){
					// stop thread calculating dive series
					calcDS.stopIt();
					calcDS = null;
					// let calc ready be true, so the form with
					// the dive data can be build
					calcReady = true;
				}
			}

			// calcReady is reset before the result form is built, so the result is shown only
			// once.
			if (calcReady) {
				// set calculation ready angain false
				calcReady = false;
				// delete information calculating form
				infoCalculationForm = null;

				// no errors while computation?
				if (computationError == null) {

					// set dive data form
					if (sd.BrabeNia_Type == 0) {
						diveDataForm = buildDiveDataForm(
								Segment_Depth_Last_Dive, Segment_Time_Last_Dive,
								Run_Time_Last_Dive, Needed_Gas_Last_Dive,
								Segment_Mix_Last_Dive, Segment_DECOFlag_Last_Dive);
					} else {
						diveDataForm = buildDiveDataFormCCR(
								Segment_Depth_Last_Dive, Segment_Time_Last_Dive,
								Run_Time_Last_Dive, Needed_Gas_Last_Dive,
								Segment_Mix_Last_Dive, Segment_PPO2_Last_Dive,
								Segment_DECOFlag_Last_Dive);
					}
					display.setCurrent(diveDataForm);

				} else {

					// alerts and dive serie back on main dive serie form
					if (directAscentMessage){
						// With directAscentMessage set, the text is an informational result rather
						// than a failure, so only the alert title differs. The timeout of -2 is
						// Alert.FOREVER, which keeps the alert up until the user dismisses it.
						alertScreen = buildAlert("Result", computationError, AlertType.ERROR, -2);
					} else {
						alertScreen = buildAlert("ERROR", computationError, AlertType.ERROR, -2);
					}
					// Both flags are cleared after the alert is built. Otherwise the next
					// successful calculation would be shown as this error.
					directAscentMessage = false;

					if (sd.BrabeNia_Type == 0) {
						diveSerieForm = buildDiveSerieForm();
					} else {
						diveSerieForm = buildDiveSerieFormCCR();
					}
					display.setCurrent(alertScreen, diveSerieForm);
					computationError = null;
				}

			}

			// wait until gas mixing is ready and the form can be built
			if (calcGasMixing!=null){
				// The result arrays are copied out before stopIt() and before the reference is
				// cleared, because the calculation object is no longer reachable afterwards.
				if(calcGasMixing.calculationReady){

					// set mix data arrays, doMix variable and stop thread
					if (calcGasMixing.doMix) {
						doMix = true;
						PMixData[0] = calcGasMixing.PMixData[0];
						PMixData[1] = calcGasMixing.PMixData[1];
						PMixData[2] = calcGasMixing.PMixData[2];
					} else {
						doMix = false;
						PTopData[0] = calcGasMixing.PTopData[0];
						PTopData[1] = calcGasMixing.PTopData[1];
					}
					calcGasMixing.stopIt();
					calcGasMixing = null;

					// delete information calculating form
					infoCalculationForm = null;

					// no errors while computation?
					if (computationError == null) {

						// no errors
						if (doMix) {
							resultTextMix = "";
							// The text lists the fill steps in filling order. PMixData[0] is the
							// helium target, [1] the oxygen target and [2] the air target, all in
							// bar. The O2 and He steps are skipped when their target is 0, while
							// the air step is always listed.
							if (mixO2First) {
								if (PMixData[1] > 0) {
									resultTextMix = resultTextMix + "Fill O2 to:" + " " + Long.toString(PMixData[1]) + "bar\n";
								}
								if (PMixData[0] > 0) {
									resultTextMix = resultTextMix + "Fill He to:" + " " + Long.toString(PMixData[0]) + "bar\n";
								}
								resultTextMix = resultTextMix + "Fill Air to:" + " " + Long.toString(PMixData[2]) + "bar\n";
							} else {
								if (PMixData[0] > 0) {
									resultTextMix = resultTextMix + "Fill He to:" + " " + Long.toString(PMixData[0]) + "bar\n";
								}
								if (PMixData[1] > 0) {
									resultTextMix = resultTextMix + "Fill O2 to:" + " " + Long.toString(PMixData[1]) + "bar\n";
								}
								resultTextMix = resultTextMix + "Fill Air to:" + " " + Long.toString(PMixData[2]) + "bar\n";
							}

							alertScreen = buildAlert("Gas Mixing",resultTextMix, AlertType.ERROR, -2);
							mixToolForm = buildMixToolForm();
							display.setCurrent(alertScreen, mixToolForm);
						} else {
							// For topping, PTopData[1] is the resulting O2 percentage and
							// PTopData[0] the He percentage.
							resultTextMix = "O2: " +Long.toString(PTopData[1])+ "%\n";
							resultTextMix = resultTextMix + "He: " +Long.toString(PTopData[0])+ "%\n";
							alertScreen = buildAlert("Mix Topping",resultTextMix, AlertType.ERROR, -2);
							toppingToolForm = buildToppingToolForm();
							display.setCurrent(alertScreen, toppingToolForm);
						}
					} else {
						// alert and back on the mix tool form
						alertScreen = buildAlert("ERROR", computationError, AlertType.ERROR, -2);
						// doMix was set from the finished calculation above, so the error returns
						// to the tool that started it.
						if (doMix) {
							mixToolForm = buildMixToolForm();
							display.setCurrent(alertScreen, mixToolForm);
						} else {
							toppingToolForm = buildToppingToolForm();
							display.setCurrent(alertScreen, toppingToolForm);
						}
						computationError = null;
					}
				}
			}
		}
	}

	/**
	 * The loop exits only after its current sleep, so it can stop up to 500 ms later.
	 */
	public void stopIt() {
		running = false;
	}

	/**
	 * Creates the data holders and the field arrays sized from the JD limits. It also seeds
	 * default gas mixes when none exist, which is marked by 9999 in Fraction_Oxygen[0].
	 */
	public void initialize() {

		// initialize data
		sd = new SettingsData();
		gd = new GasData(JD);
		dd = new DiveData(JD);
		// 9999 in the first profile entry marks a dive series with no dives yet. run() sets this
		// mark again before loading stored data, and the stored data may replace it.
		dd.Dive_Profile[0][0][0] = 9999;

		// initialize data and components
		addEditDiveLevelsDepth = new TextField[JD.MAX_LEVELS];
		addEditDiveLevelsTime = new TextField[JD.MAX_LEVELS];
		addEditDiveLevelsPPO2 = new TextField[JD.MAX_LEVELS];
		addEditDiveLevelsGas = new ChoiceGroup[JD.MAX_LEVELS];
		addEditDecoCCRDepth = new TextField[JD.MAX_CCR_DECO_SETTINGS];
		addEditDecoCCRPPO2 = new TextField[JD.MAX_CCR_DECO_SETTINGS];
		addEditDecoCCRGas = new ChoiceGroup[JD.MAX_CCR_DECO_SETTINGS];
		addEditDecoSwitchDepthGas = new TextField[JD.MAX_MIXES];
		addStopTime = new TextField[JD.MAX_DECO_MIXES];
		mixOxygen = new TextField[JD.MAX_MIXES];
		mixHelium = new TextField[JD.MAX_MIXES];
		CylinderVolume = new TextField[JD.MAX_MIXES];
		editDecoMixFlag = new ChoiceGroup[JD.MAX_MIXES];
		// The segment and run-time result arrays hold one element more than MAX_SEGMENTS. The gas
		// arrays hold one more than MAX_MIXES.
		Segment_Depth_Last_Dive = new long[JD.MAX_SEGMENTS+1];
		Segment_Time_Last_Dive = new long[JD.MAX_SEGMENTS+1];
		Segment_Mix_Last_Dive = new long[JD.MAX_SEGMENTS+1];
		Segment_DECOFlag_Last_Dive = new long[JD.MAX_SEGMENTS+1];
		Segment_PPO2_Last_Dive = new long[JD.MAX_SEGMENTS+1];
		Run_Time_Last_Dive = new long[JD.MAX_SEGMENTS+1];
		Needed_Gas_Last_Dive = new long[JD.MAX_MIXES+1];
		Running_Gas_Volume = new long[JD.MAX_MIXES+1];
		// predefined mixes
		if (gd.Fraction_Oxygen[0] == 9999) {

			if (JD.registered) {
				// Air
				gd.Fraction_Oxygen[0] = 21;
				gd.Fraction_Helium[0] = 0;
				gd.Fraction_Nitrogen[0] = 79;
				gd.Mix_Name[0] = "Air";
				gd.Cylinder_Volume[0] = 24;
				gd.DecoMix_Flag[0] = 0;
				// 100% O
				gd.Fraction_Oxygen[1] = 100;
				gd.Fraction_Helium[1] = 0;
				gd.Fraction_Nitrogen[1] = 0;
				gd.Mix_Name[1] = "O2";
				gd.Cylinder_Volume[1] = 7;
				gd.DecoMix_Flag[1] = 1;
				// Nitrox 50
				gd.Fraction_Oxygen[2] = 50;
				gd.Fraction_Helium[2] = 0;
				gd.Fraction_Nitrogen[2] = 50;
				gd.Mix_Name[2] = "EAN50";
				gd.Cylinder_Volume[2] = 7;
				gd.DecoMix_Flag[2] = 1;
				// define not used
				gd.Fraction_Oxygen[3] = 9999;

			} else {

				// Air
				gd.Fraction_Oxygen[0] = 21;
				gd.Fraction_Helium[0] = 0;
				gd.Fraction_Nitrogen[0] = 79;
				gd.Mix_Name[0] = "Air";
				gd.Cylinder_Volume[0] = 24;
				gd.DecoMix_Flag[0] = 0;
				// define not used
				gd.Fraction_Oxygen[1] = 9999;

			}
		}


	}

}
