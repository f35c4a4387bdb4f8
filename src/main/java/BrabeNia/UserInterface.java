/*
 * Runs every screen of a dive decompression planner for a MIDP phone. One object is both the
 * listener for all forms and a thread that polls background calculations. commandAction reads the
 * visible form into the shared sd, gd and dd objects, writes them to record stores, and starts a
 * CalculateDiveSeries, CalculateDiveSeriesVPMB or GasMixing thread with this object passed in. run
 * checks those threads every 500 ms and shows the result screen or computationError. Dive, level
 * and mix lists end at marker values: 9999 closes the dive and mix lists, and 999 closes a dive's
 * levels and its deco settings.
 */
package BrabeNia;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run is the body of the polling thread. Every form built here registers this object as its
 * listener, so one commandAction receives every command. The public fields are shared with the
 * calculation threads, which get this object in their constructors. run reads the result fields
 * once calculationReady turns true, and commandAction clears computationError before each start.
 */
public class UserInterface extends Thread implements CommandListener {

	/**
	 * Display time in milliseconds of the splash alert that unregistered users see before the
	 * start form.
	 */
	private static int AlertTimeSplashNonRegistered = 1000;
	/**
	 * Display time in milliseconds of the alert that reports the outcome of a registration
	 * attempt.
	 */
	private static int AlertTimeSplashRegistration = 1000;

	/**
	 * Labels for the dive series form. The command fields below are built from these strings
	 * during construction, in declaration order, so changing a string later does not relabel a
	 * command.
	 */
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

	/**
	 * Loop flag for run. It is volatile because stopIt is called on another thread and the polling
	 * loop must see the change.
	 */
	private volatile boolean running;
	/**
	 * Set by run when a dive calculation thread reports calculationReady. It is cleared again in
	 * the same pass, once the result screen or error alert is built.
	 */
	private boolean calcReady = false;

	// bailout
	public boolean bailoutFlag = false;
	/**
	 * Mix index of the gas taken as lost in an open-circuit bailout plan. buildDiveDataForm reads
	 * it to leave that gas's loss command off the result screen while bailoutFlag is set.
	 */
	public int bailoutGasLoss;
	/**
	 * Set only by the Bailout Plan command. buildDiveDataFormCCR then marks open-circuit stops as
	 * OC, shows the plan under Bailout Profile and offers no re-plan commands. commandAction
	 * clears it at the start of every command.
	 */
	public boolean bailoutCCRFlag = false;
	
	// instance for calculations
	private SettingsData sd;
	/**
	 * Mix list shared with the calculation threads. Dive profiles store indices into its arrays,
	 * so the position of a mix matters as much as its contents.
	 */
	private GasData gd;
	/**
	 * Dive series data. Dive_Profile[dive][level] holds depth, time, mix index and, for CCR, a
	 * fixed-point setpoint. Deco_Settings[dive][n] holds switch depth, mix index and extra stop
	 * time. CCR_Deco_Settings[dive][n] holds depth, diluent index and setpoint.
	 */
	private DiveData dd;
	/**
	 * At most one of these two is set during a dive calculation, because commandAction clears both
	 * before it starts one. run checks the VPM-B reference first.
	 */
	private CalculateDiveSeries calcDS;
	private CalculateDiveSeriesVPMB calcDSVPMB;
	/**
	 * Gas mixing or topping thread. run copies PMixData or PTopData out of it before stopping it
	 * and dropping the reference.
	 */
	private GasMixing calcGasMixing;
	private Display display;
	private BrabeNia_2 JD;

	// data for calculation
	private long[][][] Dive_Profile;
	private long[][][] Deco_Settings;
	private long[] Surface_Interval;

	private Alert alertScreen;
	/**
	 * One reference per screen. commandAction sets them all to null before handling a command, so
	 * only the screen about to be built stays referenced here.
	 */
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

	/**
	 * Commands are compared by identity in commandAction. Each is therefore a single instance, and
	 * every form that offers that action adds the same object.
	 */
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
	/**
	 * The Calculate and Back commands of the three tools share labels but are separate objects, so
	 * commandAction can tell which tool form sent them.
	 */
	private Command calcMixCommand = new Command("Calculate",Command.SCREEN, 1);
	private Command backMixCommand = new Command("Back",Command.SCREEN, 1);
	private Command calcToppingCommand = new Command("Calculate",Command.SCREEN, 1);
	private Command backToppingCommand = new Command("Back",Command.SCREEN, 1);
	private Command calcBestmixCommand = new Command("Calculate",Command.SCREEN, 1);
	private Command backBestmixCommand = new Command("Back",Command.SCREEN, 1);
	/**
	 * Recreated by each dive series form, with labels taken from sd.VPMBalgorithm.
	 * calculateCommand runs the selected algorithm; calculateCommand2 switches to the other
	 * algorithm and then runs it.
	 */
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

	/**
	 * Re-plan commands created by the dive data forms, with the current step in their label. With
	 * Change_Time 5 the first two read "+5 min" and "-5 min".
	 */
	private Command calcPlusXmin;
	private Command calcMinusXmin;
	private Command calcPlusXmeter;
	private Command calcMinusXmeter;

	// bailout commands
	private Command calcCCRBailout = new Command("Bailout Plan", 
			Command.SCREEN, 1);

	/**
	 * One loss-of-gas command per deco mix slot, filled by buildDiveDataForm. MAX_DECO_MIXES is a
	 * static field (it is also read as BrabeNia_2.MAX_DECO_MIXES), so reading it through JD while
	 * JD is still null during field setup is allowed.
	 */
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
	/**
	 * CCR setpoint per level, typed in tenths of a bar.
	 */
	private TextField[] addEditDiveLevelsPPO2;
	/**
	 * Per-level popup that offers only mixes with flag 0 or 2. The chosen name is mapped back to a
	 * mix index by searching Mix_Name.
	 */
	private ChoiceGroup[] addEditDiveLevelsGas;
	/**
	 * One switch depth field per mix with flag 1 or 2, in mix list order. Each label is the mix
	 * name plus " (m)", and the save code strips that suffix to find the mix again.
	 */
	private TextField[] addEditDecoSwitchDepthGas;
	/**
	 * Extra stop time fields. addStopTime[k] belongs to addEditDecoSwitchDepthGas[k].
	 */
	private TextField[] addStopTime;
	/**
	 * Surface interval before the dive, entered in hours. It exists only when the dive being
	 * entered is not the first of the series; otherwise it stays null.
	 */
	private TextField addEditSurfaceInterval;
	/**
	 * Closed-circuit deco rows: depth, setpoint in tenths, and diluent, one set per
	 * MAX_CCR_DECO_SETTINGS row.
	 */
	private TextField[] addEditDecoCCRDepth;
	private TextField[] addEditDecoCCRPPO2;
	private ChoiceGroup[] addEditDecoCCRGas;
	/**
	 * Set by addUpdateDiveCCR when bailout depths were entered but none is at or below the last
	 * stored level. It is reset before each save and is reported through an alert.
	 */
	private boolean deepBailOutMixError = false;
	/**
	 * Set while building the open-circuit series form when a PPO2 limit is exceeded, and cleared
	 * by the CCR series form. The save and cancel handlers read it after rebuilding the series
	 * form to decide whether to add an alert.
	 */
	private boolean OCPPO2Error = false;

	// def remaining data for dive serie
	private ChoiceGroup startViewChoice;
	/**
	 * Number of level rows the add/edit forms show.
	 */
	private TextField editNumberLevels;
	/**
	 * OC/CCR choice. commandAction compares its label text, so renaming an entry changes the
	 * mapping.
	 */
	private ChoiceGroup OCSCRCCRChoice;
	/**
	 * Stop times, run times or both. The label text is mapped to Stop_Times_Flag in commandAction.
	 */
	private ChoiceGroup stopOrRunTimeChoice;

	// def remaining text fields for settings form
	private TextField editAltitude_of_Dive, editGradient_Factor_Lo, editGradient_Factor_Hi;
	private TextField editRMV_During_Dive, editRMV_During_Deco;
	private TextField  editRate_Initial_Descent, editRate_During_Dive, editRate_During_Deco;
	private TextField editRate_Last_Deco_Stop, editDeco_Stop_Step_Size, editLast_Deco_Stop_Depth;
	private TextField editMax_PO2_Dive, editMax_PO2_Deco;
	/**
	 * Algorithm choice. Only the label "VPM-B" turns sd.VPMBalgorithm on.
	 */
	private ChoiceGroup algorithmChoice;

	/**
	 * VPM-B options. The conservativity choice lists entries in the same order as
	 * sd.Conservativity_Levels, so the selected position indexes that array.
	 */
	private ChoiceGroup editCriticalVolume;
	private ChoiceGroup editConservativity;
	/**
	 * Step sizes for the re-plan commands, in minutes and metres.
	 */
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
	/**
	 * MULTIPLE choice group with one entry, used as a check box for filling O2 before He.
	 */
	private ChoiceGroup mixFillO2First;

	/**
	 * Last entered tool values. -1 means nothing has been entered yet, and the tool forms then
	 * show defaults. The mix and topping tools share the start mix, end pressure, temperature and
	 * volume values, so each tool prefills the other.
	 */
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

	/**
	 * Fill order chosen in the mix tool. It decides the order of the lines in the result text
	 * built by run.
	 */
	public boolean mixO2First = false;
	/**
	 * True when the last finished GasMixing run was a mix rather than a topping. It chooses which
	 * result text and which form run shows.
	 */
	private boolean doMix;
	/**
	 * Fill pressures from the last mix run. Going by the text run builds, index 0 is He, 1 is O2
	 * and 2 is air.
	 */
	public long[] PMixData = { 0, 0, 0 };
	/**
	 * Result of the last topping run. Index 0 is shown as He percent and index 1 as O2 percent.
	 */
	public long[] PTopData = { 0, 0 };

	/**
	 * Alert text for the last gas mixing result, rebuilt each time a result arrives.
	 */
	private String resultTextMix;

	/**
	 * Best mix fields. They are created empty each time the form is built.
	 */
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
	/**
	 * Runtime at each stop, shown when the table style includes run times.
	 */
	public long[] Run_Time_Last_Dive;
	/**
	 * Needed gas per mix index, ended by 9999. Entries of 1 or less are not listed.
	 */
	public long[] Needed_Gas_Last_Dive;
	public long[] Running_Gas_Volume;
	/**
	 * Total runtime of the last dive in minutes, shown as is.
	 */
	public long Complete_Runtime;
	/**
	 * Fixed-point runtime at the end of the initial descent. It is rounded to whole minutes for
	 * the first profile line and shown as 1 when it rounds to 0.
	 */
	public long RunTimeInitialDescent;
	/**
	 * Null when the last calculation succeeded. Otherwise run shows this text in an alert and
	 * returns to the series or tool form.
	 */
	public String computationError = null;
	/**
	 * Makes run title the alert "Result" instead of "ERROR". run clears it after use.
	 */
	public boolean directAscentMessage = false;
	/**
	 * Fixed-point toxicity values. The result forms show diveCNS and diveseriesOTU as whole
	 * numbers.
	 */
	public long diveCNS;
	public long diveOTU;
	public long diveseriesOTU;

	// RMS
	private RecordStore settingsStore, gasdataStore, divedataStore;

	/**
	 * Stores the display and owner and builds the data objects. Nothing is shown until run is
	 * started.
	 */
	public UserInterface(Display display, BrabeNia_2 JD) {

		// garbage collector
		System.gc();

		this.display = display;
		this.JD = JD;

		// initialize creates sd, gd and dd with their starting values. run overwrites them from
		// the record stores for registered users.
		initialize();
	}

	/**
	 * Shows the first screen, then loops until stopIt is called. Each pass sleeps 500 ms and
	 * checks the running calculation. Once it reports calculationReady, the thread is stopped, its
	 * reference dropped, and the dive data form or an error alert is shown. Results therefore
	 * appear up to half a second after they are ready.
	 */
	public void run() {

		running = true;

		// indicator for new dive (no data yet -> empty)
		dd.Dive_Profile[0][0][0] = 9999;

		// continue registered version if necessary
		if (JD.registered) {

			// load all data from rms
			loadSettingsData();
			// Gas data is loaded before dive data, because dive profiles refer to mixes by their
			// index in gd.
			loadGasData();
			loadDiveData();

			// set main form
			if (sd.startView == 0) {
				// startView 0 opens the main menu, 1 the dive series and 2 the mix tools. Any
				// other value sets no screen here.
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

			// Unregistered users see no stored data. The splash alert times out after
			// AlertTimeSplashNonRegistered ms, and the display then moves on to the start form.
			alertScreen = buildAlert(BrabeNia_2.NAME + " " + BrabeNia_2.VERSION, 
					"www.divetool.example\n\n" +
					"Unregistered Version",
					AlertType.INFO, AlertTimeSplashNonRegistered);
			display.setCurrent(alertScreen, startForm);
			alertScreen = null;
		}

		// poll for finished calculations
		while (running) {

			try {
				// Interruptions during the sleep are ignored; the loop simply checks again.
				Thread.sleep(500);
			} catch (Throwable t) {
			}

			// wait until calculation is ready and the form can be built
			if (calcDSVPMB != null){
				// The VPM-B thread is checked first. Only one of the two references is set at a
				// time, so the else branch covers the ZH-L16B case.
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

			// Shared by both dive algorithms, so the form and alert logic below runs once per
			// finished calculation.
			if (calcReady) {
				// set calculation ready angain false
				calcReady = false;
				// delete information calculating form
				infoCalculationForm = null;

				// no errors while computation?
				if (computationError == null) {

					// set dive data form
					if (sd.BrabeNia_Type == 0) {
						// The dive data form adds the re-plan and loss-of-gas commands, so the
						// user can start a new calculation from the result.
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
						// than a failure, so only the alert title differs. Alert.FOREVER keeps the
						// alert up until the user dismisses it.
						alertScreen = buildAlert("Result", computationError, AlertType.ERROR, Alert.FOREVER);
					} else {
						alertScreen = buildAlert("ERROR", computationError, AlertType.ERROR, Alert.FOREVER);
					}
					// Cleared together with computationError, so the next failure gets the plain
					// ERROR title unless a calculation sets the flag again.
					directAscentMessage = false;

					// The series form is rebuilt rather than reused, because commandAction dropped
					// the old form when the calculation was started.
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
				// The results are copied into this object's arrays before stopIt, and the thread
				// reference is then dropped.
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
							// With O2 first, the order is O2 then He; otherwise He then O2. A gas
							// with zero pressure gets no line, and the air line is always shown.
							// Example: PMixData {50, 80, 200} with He first gives "Fill He to:
							// 50bar", "Fill O2 to: 80bar", "Fill Air to: 200bar".
							resultTextMix = "";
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

							// The tool form is rebuilt from the stored mix* values, so the entries
							// are still filled in behind the alert.
							alertScreen = buildAlert("Gas Mixing",resultTextMix, AlertType.ERROR, Alert.FOREVER);
							mixToolForm = buildMixToolForm();
							display.setCurrent(alertScreen, mixToolForm);
						} else {
							// Topping result text, O2 first. PTopData {20, 18} gives "O2: 18%" and
							// "He: 20%".
							resultTextMix = "O2: " +Long.toString(PTopData[1])+ "%\n";
							resultTextMix = resultTextMix + "He: " +Long.toString(PTopData[0])+ "%\n";
							alertScreen = buildAlert("Mix Topping",resultTextMix, AlertType.ERROR, Alert.FOREVER);
							toppingToolForm = buildToppingToolForm();
							display.setCurrent(alertScreen, toppingToolForm);
						}
					} else {
						// alert and back on the mix tool form
						alertScreen = buildAlert("ERROR", computationError, AlertType.ERROR, Alert.FOREVER);
						// doMix was copied from the finished thread above, so the error returns
						// the user to the tool that started the run.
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
	 * Only clears the loop flag. run stops after finishing its current sleep and pass.
	 */
	public void stopIt() {
		running = false;
	}

	/**
	 * Creates fresh data objects and field arrays, then fills the mix list when it is empty. It is
	 * also called after a successful registration, which replaces sd, gd and dd with new objects.
	 */
	public void initialize() {

		// initialize data
		sd = new SettingsData();
		gd = new GasData(JD);
		dd = new DiveData(JD);
		// Marks the new dive series as empty before anything reads it.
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
		addStopTime = new TextField[JD.MAX_MIXES];
		mixOxygen = new TextField[JD.MAX_MIXES];
		mixHelium = new TextField[JD.MAX_MIXES];
		CylinderVolume = new TextField[JD.MAX_MIXES];
		editDecoMixFlag = new ChoiceGroup[JD.MAX_MIXES];
		// Result arrays hold MAX_SEGMENTS entries plus one.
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
				// DecoMix_Flag 0 offers the mix for dive levels, 1 for deco switches and 2 for
				// both, which is how the add/edit forms filter the mixes.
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

  /**
   * Handles every command of every form. It first drops all form and calculation thread
   * references, then resets both bailout flags. It then compares c by identity against each
   * command. The matching block reads the fields of the form that sent it, updates sd, gd or dd,
   * saves if needed and shows the next screen. The edit fields themselves are not cleared here, so
   * the handlers can still read them.
   */
  public void commandAction(Command c, Displayable d) {
    startForm = null;
    diveSerieForm = null;
    diveAddEditForm = null;
    mixesForm = null;
    settingsForm = null;
    settingsForm2 = null;
    diveDataForm = null;
    registrationForm = null;
    infoCalculationForm = null;
    toolsForm = null;
    mixToolForm = null;
    toppingToolForm = null;
    bestmixToolForm = null;
    // Once these references are dropped, run no longer polls a calculation that is still running.
    calcDS =null;
    calcDSVPMB =null;
    calcGasMixing = null;
    alertScreen = null;
    System.gc();
    // A bailout plan must be requested again each time; only the bailout handlers further down set
    // these flags.
    bailoutCCRFlag = false;
    bailoutFlag = false;
    if (c == exitCommand) {
      JD.endMIDlet();
    }
    if (c == diveSerieCommand) {
      if (sd.BrabeNia_Type == 0) {
        diveSerieForm = buildDiveSerieForm();
      } else {
        diveSerieForm = buildDiveSerieFormCCR();
      }
      display.setCurrent(diveSerieForm);
    }
    if (c == mixesCommand) {
      mixesForm = buildMixesForm();
      display.setCurrent(mixesForm);
    }
    if (c == settingsCommand) {
      settingsForm = buildSettingsForm();
      display.setCurrent(settingsForm);
    }
    if (c == settings2Command) {
      settingsForm2 = buildSettingsForm2();
      display.setCurrent(settingsForm2);
    }
    
    if (c == toolsCommand) {
      toolsForm = buildToolsForm();
      display.setCurrent(toolsForm);
    }
    
    if (c == aboutCommand) {
      // The help alert stays until it is dismissed, after which the start form is shown.
      alertScreen = buildAlert(BrabeNia_2.NAME + " " + BrabeNia_2.VERSION, "Please read the manual on www.divetool.example/manual.html\n", AlertType.INFO, Alert.FOREVER);
      startForm = buildStartForm();
      display.setCurrent(alertScreen, startForm);
      alertScreen = null;
    }
    if (c == registerCommand) {
      registrationForm = buildRegistrationForm();
      display.setCurrent(registrationForm);
    }
    if (c == toppingToolCommand) {
      toppingToolForm = buildToppingToolForm();
      display.setCurrent(toppingToolForm);
    }
    if (c == mixToolCommand) {
      mixToolForm = buildMixToolForm();
      display.setCurrent(mixToolForm);
    }
    if (c == bestmixToolCommand) {
      bestmixToolForm = buildBestmixToolForm();
      display.setCurrent(bestmixToolForm);
    }
    if (c == exitToolCommand) {
      startForm = buildStartForm();
      display.setCurrent(startForm);
    }
    // The three Back commands are separate objects, but all of them return to the tools menu.
    if (c == backMixCommand || c == backToppingCommand || c == backBestmixCommand) {
      toolsForm = buildToolsForm();
      display.setCurrent(toolsForm);
    }
    // Every field must be filled in. An error is flagged by a negative value, an end pressure or
    // volume that is not positive, a start pressure not below the end pressure, or O2 plus He
    // above 100 in either mix. Temperature only has to be present. Example: start 21/0 at 50 bar
    // and end 32/0 at 200 bar passes.
    if (c == calcMixCommand) {
      int isError = 0;
      if (mixO2EndText.size() != 0) {
        // Parsed values go into the public mix* fields, which the rebuilt tool forms use to
        // prefill their fields.
        mixO2End = Long.parseLong(mixO2EndText.getString());
        if (mixO2End < 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixHeEndText.size() != 0) {
        mixHeEnd = Long.parseLong(mixHeEndText.getString());
        if (mixHeEnd < 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixPEndText.size() != 0) {
        mixPEnd = Long.parseLong(mixPEndText.getString());
        if (mixPEnd <= 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixO2StartText.size() != 0) {
        mixO2Start = Long.parseLong(mixO2StartText.getString());
        if (mixO2Start < 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixHeStartText.size() != 0) {
        mixHeStart = Long.parseLong(mixHeStartText.getString());
        if (mixHeStart < 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixPStartText.size() != 0) {
        mixPStart = Long.parseLong(mixPStartText.getString());
        if (mixPStart < 0)
          isError = 1;
      } else {
        isError = 1;
      }
      // The single check box is entry 0 of the MULTIPLE choice group.
      if (mixFillO2First.isSelected(0) == true) {
        mixO2First = true;
      } else {
        mixO2First = false;
      }
      if (mixTText.size() != 0) {
        mixT = Long.parseLong(mixTText.getString());
      } else {
        isError = 1;
      }
      if (mixVText.size() != 0) {
        mixV = Long.parseLong(mixVText.getString());
        if (mixV <= 0)
          isError = 1;
      } else {
        isError = 1;
      }
      // The start pressure must be below the end pressure. For example, 50 and 200 pass, while 200
      // and 200 fail.
      if (mixPStart >= mixPEnd)
        isError = 1;
      if (mixO2Start + mixHeStart > 100)
        isError = 1;
      if (mixO2End + mixHeEnd > 100)
        isError = 1;
      if (isError == 1) {
        mixToolForm = buildMixToolForm();
        alertScreen = buildAlert("ERROR", "Please check the values!", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, mixToolForm);
      } else {
        // The GasMixing thread gets this object and the "mix" mode. run picks up the result once
        // calculationReady is set.
        computationError = null;
        calcGasMixing = new GasMixing(JD, this, "mix");
        calcGasMixing.start();
        infoCalculationForm = buildInfoCalculationForm();
        display.setCurrent(infoCalculationForm);
      }
    }
    // Same checks as the mix tool, with the topping mix taking the place of the desired mix.
    if (c == calcToppingCommand) {
      int isError = 0;
      if (mixO2TopText.size() != 0) {
        mixO2Top = Long.parseLong(mixO2TopText.getString());
        if (mixO2Top < 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixHeTopText.size() != 0) {
        mixHeTop = Long.parseLong(mixHeTopText.getString());
        if (mixHeTop < 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixPEndText.size() != 0) {
        mixPEnd = Long.parseLong(mixPEndText.getString());
        if (mixPEnd <= 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixO2StartText.size() != 0) {
        mixO2Start = Long.parseLong(mixO2StartText.getString());
        if (mixO2Start < 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixHeStartText.size() != 0) {
        mixHeStart = Long.parseLong(mixHeStartText.getString());
        if (mixHeStart < 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixPStartText.size() != 0) {
        mixPStart = Long.parseLong(mixPStartText.getString());
        if (mixPStart < 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixTText.size() != 0) {
        mixT = Long.parseLong(mixTText.getString());
      } else {
        isError = 1;
      }
      if (mixVText.size() != 0) {
        mixV = Long.parseLong(mixVText.getString());
        if (mixV <= 0)
          isError = 1;
      } else {
        isError = 1;
      }
      if (mixPStart >= mixPEnd)
        isError = 1;
      if (mixO2Start + mixHeStart > 100)
        isError = 1;
      if (mixO2Top + mixHeTop > 100)
        isError = 1;
      if (isError == 1) {
        toppingToolForm = buildToppingToolForm();
        alertScreen = buildAlert("ERROR", "Please check the values!", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, toppingToolForm);
      } else {
        computationError = null;
        // "top" mode. run chooses between the two result screens from the thread's doMix value.
        calcGasMixing = new GasMixing(JD, this, "top");
        calcGasMixing.start();
        infoCalculationForm = buildInfoCalculationForm();
        display.setCurrent(infoCalculationForm);
      }
    }
    // Computes the best mix in MathFP fixed point from depth, maximum PPO2 and maximum END. O2
    // comes from the PPO2 limit, N2 from the END limit, and helium fills the rest. With "O2
    // narcotic" set to Yes, O2 and N2 together are held to the END limit. A missing field only
    // produces a hint alert.
    if (c == calcBestmixCommand) {
      String bestmixAnswer;
      if ((bestmixDepth.size() != 0) && (bestmixPPO2.size() != 0) && (bestmixmaxEND.size() != 0)) {
        long depth = MathFP.toFP(bestmixDepth.getString());
        // PPO2 is typed in tenths, so dividing by 10 turns 14 into 1.4.
        long maxPPO2 = MathFP.div(MathFP.toFP(bestmixPPO2.getString()), MathFP.toFP(10));
        long mixEND = MathFP.toFP(bestmixmaxEND.getString());
        int o2narc = 0;
        if (bestmixO2narcotic.getString(bestmixO2narcotic.getSelectedIndex()).equals("Yes")) {
          o2narc = 1;
        }
        // Uses the pressure for the configured altitude, so the result depends on
        // sd.Altitude_of_Dive even though this form has no altitude field.
        long Patm = getBarometricPressure(sd.Altitude_of_Dive);
        // O2 percent is the largest whole value keeping PPO2 at or under the limit at depth:
        // floor(PPO2 * 100 * 10 / (depth + Patm)). Patm is added to a depth, so it must be in the
        // same unit. With Patm 10, PPO2 1.4 and depth 40 this gives floor(1400 / 50) = 28.
        long mixO2 = MathFP.floor(MathFP.div(MathFP.mul(MathFP.mul(maxPPO2, MathFP.toFP(100)), MathFP.toFP(10)), (depth + Patm)));
        long mixN2 = 0;
        long mixHe = 0;
        if (o2narc != 0) {
          // With O2 counted as narcotic, O2 and N2 together may not exceed the END share. With END
          // 30, depth 40, Patm 10 and 28 % O2 this gives floor(50 * 100 / 50... (40 + 10) * 100 /
          // 50 - 28) = 52 % N2.
          mixN2 = MathFP.floor(MathFP.div(MathFP.mul((mixEND + Patm), MathFP.toFP(100)), (depth + Patm)) - mixO2);
        } else {
          // Without O2 narcosis only N2 is limited, scaled to the 79 % of air. END 30, depth 40
          // and Patm 10 give floor(40 * 79 / 50) = floor(63.2) = 63 % N2.
          mixN2 = MathFP.floor(MathFP.div(MathFP.mul((mixEND + Patm), MathFP.toFP(79)), (depth + Patm)));
        }
        // Helium is the remainder: 100 - 52 - 28 = 20 in the narcotic example and 100 - 63 - 28 =
        // 9 in the other. When N2 and O2 already reach 100, N2 is cut to the rest and no helium is
        // used.
        if ((mixN2 + mixO2) < MathFP.toFP(100)) {
          mixHe = MathFP.toFP(100) - mixN2 - mixO2;
        } else {
          mixN2 = MathFP.toFP(100) - mixO2;
          mixHe = 0;
        }
        long mixEAD = 0;
        // The END shown is recomputed from the floored fractions. The narcotic case gives (52 +
        // 28) / 100 * 50 - 10 = 30 m. The other case gives 63 / 79 * 50 - 10 ≈ 29.9, which is
        // shown as 30.
        if (o2narc != 0) {
          mixEAD = MathFP.mul(MathFP.div((mixN2 + mixO2), MathFP.toFP(100)), (depth + Patm)) - Patm;
        } else {
          mixEAD = MathFP.mul(MathFP.div(mixN2, MathFP.toFP(79)), (depth + Patm)) - Patm;
        }
        // A negative END, from a shallow depth or a helium-rich mix, is shown as 0.
        if (mixEAD < 0)
          mixEAD = 0;
        bestmixAnswer = "Best mix for given data at current dive altitude is\n";
        bestmixAnswer = bestmixAnswer + "O2%: " + Long.toString(MathFP.toLong(MathFP.round(mixO2, 0))) + "\n";
        bestmixAnswer = bestmixAnswer + "He%: " + Long.toString(MathFP.toLong(MathFP.round(mixHe, 0))) + "\n";
        bestmixAnswer = bestmixAnswer + "END(m): " + Long.toString(MathFP.toLong(MathFP.round(mixEAD, 0)));
      } else {
        bestmixAnswer = "Please fill in all the fields!";
      }
      alertScreen = buildAlert("Best Mix", bestmixAnswer, AlertType.INFO, Alert.FOREVER);
      bestmixToolForm = buildBestmixToolForm();
      display.setCurrent(alertScreen, bestmixToolForm);
      alertScreen = null;
    }
    
    if (c == mainMenuCommand) {
      startForm = buildStartForm();
      display.setCurrent(startForm);
    }
    // Putting the end marker in slot 0 empties the series. The old rows stay in the arrays, but
    // saveDiveData stops at the first 9999, so they are not stored.
    if (c == deleteDiveSerieCommand) {
      // 9999 marks the end of the dive series
      dd.Dive_Profile[0][0][0] = 9999L;
      saveDiveData();
      if (sd.BrabeNia_Type == 0) {
        diveSerieForm = buildDiveSerieForm();
      } else {
        diveSerieForm = buildDiveSerieFormCCR();
      }
      display.setCurrent(diveSerieForm);
    }
    if (c == addDiveCommand) {
      if (sd.BrabeNia_Type == 0) {
        diveAddEditForm = buildDiveAddEditForm("add");
      } else {
        diveAddEditForm = buildDiveAddEditFormCCR("add");
      }
      display.setCurrent(diveAddEditForm);
    }
    if (c == editLastDiveCommand) {
      if (sd.BrabeNia_Type == 0) {
        diveAddEditForm = buildDiveAddEditForm("edit");
      } else {
        diveAddEditForm = buildDiveAddEditFormCCR("edit");
      }
      display.setCurrent(diveAddEditForm);
    }
    // Counts the dives up to the 9999 marker and moves the marker onto the last dive. With no
    // dives nothing changes, but the store is still rewritten.
    if (c == deleteLastDiveCommand) {
      int diveIndex = 0;
      while (dd.Dive_Profile[diveIndex][0][0] != 9999L) {
        diveIndex++;
      }
      if (diveIndex > 0) {
        dd.Dive_Profile[diveIndex - 1][0][0] = 9999L;
      }
      saveDiveData();
      if (sd.BrabeNia_Type == 0) {
        diveSerieForm = buildDiveSerieForm();
      } else {
        diveSerieForm = buildDiveSerieFormCCR();
      }
      display.setCurrent(diveSerieForm);
    }
    // The selected algorithm runs on its own thread while the wait screen is shown. run later
    // replaces that screen with the result or an error.
    if (c == calculateCommand) {
      computationError = null;
      if (sd.VPMBalgorithm) {
        calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
        calcDSVPMB.start();
      } else {
        calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
        calcDS.start();
      }
      infoCalculationForm = buildInfoCalculationForm();
      display.setCurrent(infoCalculationForm);
    }
    if (c == calculateCommand2) {
      // Flips the algorithm choice before calculating. The change stays in sd for the rest of the
      // run and is written at the next saveSettingsData.
      sd.VPMBalgorithm = !sd.VPMBalgorithm;
      computationError = null;
      if (sd.VPMBalgorithm) {
        calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
        calcDSVPMB.start();
      } else {
        calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
        calcDS.start();
      }
      infoCalculationForm = buildInfoCalculationForm();
      display.setCurrent(infoCalculationForm);
    }
    if (c == okDiveDataCommand) {
      if (sd.BrabeNia_Type == 0) {
        diveSerieForm = buildDiveSerieForm();
      } else {
        diveSerieForm = buildDiveSerieFormCCR();
      }
      display.setCurrent(diveSerieForm);
    }
    // Adds Change_Time minutes to the last level of the last dive, then recalculates. The first
    // loop counts the dives; the second finds the 999 after the last level, so decoIndex - 1 is
    // that level. Example: a 25 min last level with Change_Time 5 becomes 30. The change is made
    // in memory only; saveDiveData is not called here.
    if (c == calcPlusXmin) {
      int diveIndex = 0;
      while (dd.Dive_Profile[diveIndex][0][0] != 9999L) {
        diveIndex++;
      }
      // 999 marks the end of a single dive profile
      int decoIndex = 0;
      while (dd.Dive_Profile[diveIndex - 1][decoIndex][0] != 999L) {
        decoIndex++;
      }
      dd.Dive_Profile[diveIndex - 1][decoIndex - 1][1] = dd.Dive_Profile[diveIndex - 1][decoIndex - 1][1] + sd.Change_Time;
      computationError = null;
      if (sd.VPMBalgorithm) {
        calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
        calcDSVPMB.start();
      } else {
        calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
        calcDS.start();
      }
      infoCalculationForm = buildInfoCalculationForm();
      display.setCurrent(infoCalculationForm);
    }
    if (c == calcMinusXmin) {
      int diveIndex = 0;
      while (dd.Dive_Profile[diveIndex][0][0] != 9999L) {
        diveIndex++;
      }
      int decoIndex = 0;
      while (dd.Dive_Profile[diveIndex - 1][decoIndex][0] != 999L) {
        decoIndex++;
      }
      // the time is lowered only while it is above 5 and above the step. Otherwise nothing is
      // recalculated and the screen stays as it is.
      if (dd.Dive_Profile[diveIndex - 1][decoIndex - 1][1] > 5 && dd.Dive_Profile[diveIndex - 1][decoIndex - 1][1] > sd.Change_Time) {
        // Example: 8 min with Change_Time 5 becomes 3. A 5 min level stays as it is, and no new
        // calculation starts.
        dd.Dive_Profile[diveIndex - 1][decoIndex - 1][1] = dd.Dive_Profile[diveIndex - 1][decoIndex - 1][1] - sd.Change_Time;
        computationError = null;
        if (sd.VPMBalgorithm) {
          calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
          calcDSVPMB.start();
        } else {
          calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
          calcDS.start();
        }
        infoCalculationForm = buildInfoCalculationForm();
        display.setCurrent(infoCalculationForm);
      }
    }
    // Deepens the last level by Change_Depth (40 m becomes 45 m with a step of 5) and
    // recalculates. Like the time change, it is not saved here.
    if (c == calcPlusXmeter) {
      int diveIndex = 0;
      while (dd.Dive_Profile[diveIndex][0][0] != 9999L) {
        diveIndex++;
      }
      int decoIndex = 0;
      while (dd.Dive_Profile[diveIndex - 1][decoIndex][0] != 999L) {
        decoIndex++;
      }
      dd.Dive_Profile[diveIndex - 1][decoIndex - 1][0] = dd.Dive_Profile[diveIndex - 1][decoIndex - 1][0] + sd.Change_Depth;
      computationError = null;
      if (sd.VPMBalgorithm) {
        calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
        calcDSVPMB.start();
      } else {
        calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
        calcDS.start();
      }
      infoCalculationForm = buildInfoCalculationForm();
      display.setCurrent(infoCalculationForm);
    }
    if (c == calcMinusXmeter) {
      int diveIndex = 0;
      while (dd.Dive_Profile[diveIndex][0][0] != 9999L) {
        diveIndex++;
      }
      int decoIndex = 0;
      while (dd.Dive_Profile[diveIndex - 1][decoIndex][0] != 999L) {
        decoIndex++;
      }
      // Only levels deeper than 10 m are made shallower. With a step of 5, 12 m becomes 7 m, while
      // 10 m is left unchanged and nothing is recalculated.
      if (dd.Dive_Profile[diveIndex - 1][decoIndex - 1][0] > 10 ) {
        dd.Dive_Profile[diveIndex - 1][decoIndex - 1][0] = dd.Dive_Profile[diveIndex - 1][decoIndex - 1][0] - sd.Change_Depth;
        computationError = null;
        if (sd.VPMBalgorithm) {
          calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
          calcDSVPMB.start();
        } else {
          calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
          calcDS.start();
        }
        infoCalculationForm = buildInfoCalculationForm();
        display.setCurrent(infoCalculationForm);
      }
    }
    // Runs for every command. When the series holds a dive, c is checked against the loss-of-gas
    // commands for the last dive's deco settings. The matching slot i gives the lost mix index
    // from Deco_Settings[last][i][1], and the result form then leaves that mix out of its loss
    // commands.
    int diveIndex = 0;
    while (dd.Dive_Profile[diveIndex][0][0] != 9999L) {
      diveIndex++;
    }
    if (diveIndex > 0) {
      int decoIndex = 0;
      while (dd.Deco_Settings[diveIndex - 1][decoIndex][0] != 999L) {
        decoIndex++;
      }
      for (int i = 0; i < BrabeNia_2.MAX_DECO_MIXES; i++) {
        if (c == calcBailout[i]) {
          computationError = null;
          if (sd.VPMBalgorithm) {
            calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
            bailoutFlag = true;
            bailoutGasLoss = (int) dd.Deco_Settings[diveIndex - 1][i][1];
            calcDSVPMB.start();
          } else {
            calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
            bailoutFlag = true;
            bailoutGasLoss = (int) dd.Deco_Settings[diveIndex - 1][i][1];
            calcDS.start();
          }
          infoCalculationForm = buildInfoCalculationForm();
          display.setCurrent(infoCalculationForm);
          break;
        }
      }
    }
    // CCR bailout: the same calculation, started with bailoutCCRFlag set so that
    // buildDiveDataFormCCR shows the open-circuit stops.
    if (c == calcCCRBailout) {
      bailoutCCRFlag = true;
      computationError = null;
      if (sd.VPMBalgorithm) {
        calcDSVPMB = new CalculateDiveSeriesVPMB(JD, sd, gd, dd, this);
        calcDSVPMB.start();
      } else {
        calcDS = new CalculateDiveSeries(JD, sd, gd, dd, this);
        calcDS.start();
      }
      infoCalculationForm = buildInfoCalculationForm();
      display.setCurrent(infoCalculationForm);
    }
    if (c == cancelMixCommand) {
      startForm = buildStartForm();
      display.setCurrent(startForm);
    }
    // Reads up to MAX_MIXES rows into gd, packing accepted rows from index 0 and closing the list
    // with 9999. An empty He field means 0 % and an empty volume means 24 litres. A row is
    // accepted when He >= 0, volume > 0, 5 <= O2 <= 100 and O2 + He <= 100. Example: 18/45 gives
    // 37 % N2 and the name "18/45".
    if (c == okMixCommand) {
      boolean decoDefined = false;
      boolean isError = false;
      int oldMixesCount = 0;
      // Counts the mixes from before the edit, so that changed rows in formerly used slots can be
      // detected.
      while (gd.Fraction_Oxygen[oldMixesCount] != 9999L) {
        oldMixesCount++;
      }
      int mixIndex = 0;
      long mixO2;
      long mixHe;
      long mixN2;
      long mixVolume;
      int mixFlag;
      String mixName;
      int newMixesCount = 0;
      // rows are packed into gd in screen order, and newMixesCount is the write position. A row
      // with an empty O2 field is skipped, and so is a row that fails the checks below, so it
      // takes no slot.
      while ((mixIndex < BrabeNia_2.MAX_MIXES)) {
        if (mixOxygen[mixIndex].size() != 0) {
          mixO2 = Long.parseLong(mixOxygen[mixIndex].getString());
          if (mixHelium[mixIndex].size() != 0) {
            mixHe = Long.parseLong(mixHelium[mixIndex].getString());
          } else {
            mixHe = 0;
          }
          if (this.CylinderVolume[mixIndex].size() != 0) {
            mixVolume = Long.parseLong(this.CylinderVolume[mixIndex].getString());
          } else {
            mixVolume = 24;
          }
          // Type labels map to DecoMix_Flag: deco or bailout 1, bottom or diluent 0, the "Both"
          // entries 2. decoDefined is set for flags 0 and 2, and the save goes ahead only when it
          // is set.
          if (editDecoMixFlag[mixIndex].getString(editDecoMixFlag[mixIndex].getSelectedIndex()).equals("Deco Mix")
          || editDecoMixFlag[mixIndex].getString(editDecoMixFlag[mixIndex].getSelectedIndex()).equals("Bailout Mix")) {
            mixFlag = 1;
          } else if (editDecoMixFlag[mixIndex].getString(editDecoMixFlag[mixIndex].getSelectedIndex()).equals("Bottom Mix")
          || editDecoMixFlag[mixIndex].getString(editDecoMixFlag[mixIndex].getSelectedIndex()).equals("Diluent Mix")) {
            mixFlag = 0;
            decoDefined = true;
          } else {
            mixFlag = 2;
            decoDefined = true;
          }
          // Unregistered users are limited to MAX_O2 and MAX_HE. A row over the limit takes no
          // slot, and the limit alert replaces the save.
          if ((JD.registered == false) && (((mixO2 > BrabeNia_2.MAX_O2) || (mixHe > BrabeNia_2.MAX_HE)))) {
            // skip this mix but keep checking the remaining ones
            isError = true;
            mixIndex++;
            continue;
          }
          mixN2 = 100 - mixO2 - mixHe;
          if ((mixHe >= 0) && (mixVolume > 0) && (mixO2 <= 100) && (mixO2 >= 5) && ((mixO2 + mixHe) <= 100)) {
            // A changed O2 or He value in a slot that held a mix before clears the dive series,
            // because dive profiles refer to mixes only by index.
            if ((mixIndex < oldMixesCount) && ((mixO2 != gd.Fraction_Oxygen[newMixesCount]) || (mixHe != gd.Fraction_Helium[newMixesCount]))) {
              dd.Dive_Profile[0][0][0] = 9999L;
            }
            gd.Fraction_Oxygen[newMixesCount] = mixO2;
            gd.Fraction_Helium[newMixesCount] = mixHe;
            gd.Fraction_Nitrogen[newMixesCount] = mixN2;
            gd.Cylinder_Volume[newMixesCount] = mixVolume;
            gd.DecoMix_Flag[newMixesCount] = mixFlag;
            // Names follow the mix: 100 % O2 is "O2", 21/0 is "Air", helium-free mixes are "EAN"
            // plus the O2 percent (for example EAN32), and trimix is "O2/He".
            if (mixO2 == 100) {
              mixName = "O2";
            } else if (mixO2 == 21 && mixHe == 0) {
              mixName = "Air";
            } else if (mixHe == 0) {
              mixName = "EAN" + Long.toString(mixO2);
            } else {
              mixName = Long.toString(mixO2) + "/" + Long.toString(mixHe);
            }
            gd.Mix_Name[newMixesCount] = mixName;
            newMixesCount++;
          }
        }
        mixIndex++;
      }
      gd.Fraction_Oxygen[newMixesCount] = 9999L;
      // On this path gd already holds the packed rows in memory, but nothing is written to the
      // store.
      if (isError) {
        mixesForm = buildMixesForm();
        alertScreen = buildAlert("ERROR", "Unregistered Version: max. " + Long.toString(BrabeNia_2.MAX_O2) + "% O2 " + "and" + " "
        + Long.toString(BrabeNia_2.MAX_HE) + "% He!", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, mixesForm);
      } else if (decoDefined) {
        saveGasData();
        if (dd.Dive_Profile[0][0][0] == 9999L) {
          saveDiveData();
        }
        startForm = buildStartForm();
        display.setCurrent(startForm);
      } else {
        mixesForm = buildMixesForm();
        alertScreen = buildAlert("ERROR", "Please define at least one bottom or diluent mix!", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, mixesForm);
      }
    }
    if (c == cancelSettingsCommand || c == cancelSettings2Command) {
      startForm = buildStartForm();
      display.setCurrent(startForm);
    }
    // Values are copied into sd as each field is checked. On error sd may already hold some of the
    // new values, but they are not written to the store.
    if (c == okSettingsCommand) {
      boolean isError = false;
      boolean typeChanged = false;
      int newType = 0;
      sd.startView = startViewChoice.getSelectedIndex();
      if (editNumberLevels.size() != 0) {
        // Number of level rows in the add/edit forms, from 1 to MAX_LEVELS.
        int numberLevels = Integer.parseInt(editNumberLevels.getString());
        if ((numberLevels < 1) || (numberLevels > BrabeNia_2.MAX_LEVELS)) {
          isError = true;
        } else {
          sd.Number_Levels = numberLevels;
        }
      } else {
        isError = true;
      }
      // "OC" maps to 0 and "CCR" to 1, matched by label text.
      if (OCSCRCCRChoice.getString(OCSCRCCRChoice.getSelectedIndex()).equals("OC")) {
        newType = 0;
      } else if (OCSCRCCRChoice.getString(OCSCRCCRChoice.getSelectedIndex()).equals("CCR")) {
        newType = 1;
      }
      // Changing between OC and CCR empties the series on save. CCR levels carry a setpoint that
      // the open-circuit entry path does not set.
      if (newType != sd.BrabeNia_Type) {
        sd.BrabeNia_Type = newType;
        typeChanged = true;
      }
      if (algorithmChoice.getString(algorithmChoice.getSelectedIndex()).equals("VPM-B")) {
        sd.VPMBalgorithm = true;
      } else {
        sd.VPMBalgorithm = false;
      }
      // "Stop Times" maps to 1, "Run Times" to 0 and "Both" to 2, which are the values
      // buildDiveDataForm switches on.
      if (stopOrRunTimeChoice.getString(stopOrRunTimeChoice.getSelectedIndex()).equals("Stop Times")) {
        sd.Stop_Times_Flag = 1;
      } else if (stopOrRunTimeChoice.getString(stopOrRunTimeChoice.getSelectedIndex()).equals("Run Times")) {
        sd.Stop_Times_Flag = 0;
      } else {
        sd.Stop_Times_Flag = 2;
      }
      
      if (editCustomChangeTime.size() != 0) {
        long newChangeTime = Long.parseLong(editCustomChangeTime.getString());
        if (newChangeTime > 0) {
          sd.Change_Time = newChangeTime;
        } else {
          isError = true;
        }
      } else {
        isError = true;
      }
      if (editCustomChangeDepth.size() != 0) {
        long newChangeDepth = Long.parseLong(editCustomChangeDepth.getString());
        if (newChangeDepth > 0) {
          sd.Change_Depth = newChangeDepth;
        } else {
          isError = true;
        }
      } else {
        isError = true;
      }
      
      if (isError == true) {
        settingsForm = buildSettingsForm();
        alertScreen = buildAlert("ERROR", "Check settings again, some values were not reasonable!", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, settingsForm);
      } else {
        // Dive data is saved in every success case, so a series emptied by a type change is also
        // emptied in the store.
        if (typeChanged) {
          dd.Dive_Profile[0][0][0] = 9999L;
        }
        saveSettingsData();
        saveDiveData();
        startForm = buildStartForm();
        display.setCurrent(startForm);
      }
    }
    // Checks each dive setting and copies it into sd. Any invalid field reopens the settings form
    // with an alert and saves nothing.
    if (c == okSettings2Command) {
      boolean isError = false;
      boolean changeAltitude = false;
      if (editAltitude_of_Dive.size() != 0) {
        long newAltitude = Long.parseLong(editAltitude_of_Dive.getString());
        if ((newAltitude < 0) || (newAltitude > BrabeNia_2.MAX_ALTITUDE)) {
          isError = true;
        } else {
          // Only an altitude that actually changed clears the series.
          if (newAltitude != sd.Altitude_of_Dive) {
            changeAltitude = true;
          }
          sd.Altitude_of_Dive = newAltitude;
        }
      } else {
        isError = true;
      }
      if ((editGradient_Factor_Lo.size() != 0) && (editGradient_Factor_Hi.size() != 0)) {
        long newGF_Lo = Long.parseLong(editGradient_Factor_Lo.getString());
        long newGF_Hi = Long.parseLong(editGradient_Factor_Hi.getString());
        // Gradient factors must satisfy MIN <= Lo < Hi <= MAX. For example, 30/85 passes, while
        // 85/85 fails because Lo must be below Hi.
        if ((newGF_Lo < BrabeNia_2.MIN_GRADIENTFACTOR) || (newGF_Lo >= newGF_Hi)|| (newGF_Hi > BrabeNia_2.MAX_GRADIENTFACTOR)) {
          isError = true;
        } else {
          sd.Gradient_Factor_Lo = newGF_Lo;
          sd.Gradient_Factor_Hi = newGF_Hi;
        }
      } else {
        isError = true;
      }
      if (editRMV_During_Dive.size() != 0) {
        long newRMV = Long.parseLong(editRMV_During_Dive.getString());
        if (newRMV > 0) {
          sd.RMV_During_Dive = newRMV;
        } else {
          isError = true;
        }
      } else {
        isError = true;
      }
      if (editRMV_During_Deco.size() != 0) {
        long newRMV = Long.parseLong(editRMV_During_Deco.getString());
        if (newRMV > 0) {
          sd.RMV_During_Deco = newRMV;
        } else {
          isError = true;
        }
      } else {
        isError = true;
      }
      if (editRate_Initial_Descent.size() != 0) {
        long newRate = Long.parseLong(editRate_Initial_Descent.getString());
        if (newRate > 0) {
          sd.Rate_Initial_Descent = newRate;
        } else {
          isError = true;
        }
      } else {
        isError = true;
      }
      if (editRate_During_Dive.size() != 0) {
        long newRate = Long.parseLong(editRate_During_Dive.getString());
        if (newRate > 0) {
          sd.Rate_During_Dive = newRate;
          // The descent and ascent rates are kept equal to the dive and deco rates, as
          // loadSettingsData also does.
          sd.Rate_Descent = newRate;
        } else {
          isError = true;
        }
      } else {
        isError = true;
      }
      if (editRate_During_Deco.size() != 0) {
        long newRate = Long.parseLong(editRate_During_Deco.getString());
        if (newRate > 0) {
          sd.Rate_During_Deco = newRate;
          sd.Rate_Ascent = newRate;
        } else {
          isError = true;
        }
      } else {
        isError = true;
      }
      if (editRate_Last_Deco_Stop.size() != 0) {
        long newRate = Long.parseLong(editRate_Last_Deco_Stop.getString());
        if (newRate > 0) {
          sd.Rate_Last_Deco_Stop = newRate;
        } else {
          isError = true;
        }
      } else {
        isError = true;
      }
      if (editDeco_Stop_Step_Size.size() != 0) {
        long newStep = Long.parseLong(editDeco_Stop_Step_Size.getString());
        if (newStep > 0) {
          sd.Deco_Stop_Step_Size = newStep;
        } else {
          isError = true;
        }
      } else {
        isError = true;
      }
      if (editLast_Deco_Stop_Depth.size() != 0) {
        long newStop = Long.parseLong(editLast_Deco_Stop_Depth.getString());
        if (newStop > 0) {
          sd.Last_Deco_Stop_Depth = newStop;
        } else {
          isError = true;
        }
      } else {
        isError = true;
      }
      if (editMax_PO2_Dive.size() != 0) {
        // PPO2 is typed in tenths: 14 gives 1.4 bar, which must be above 0 and at most MAX_PO2.
        long newPO2 = MathFP.div(MathFP.toFP(editMax_PO2_Dive.getString()), MathFP.toFP(10));
        if ((newPO2 <= MathFP.toFP(0)) || (newPO2 > MathFP.toFP(BrabeNia_2.MAX_PO2))) {
          isError = true;
        } else {
          // 0.01 is added on storing, so 14 is kept as 1.41. buildSettingsForm2 shows round(1.41 *
          // 10) = 14 again.
          sd.Max_PO2_Dive = newPO2 + MathFP.toFP("0.01");
        }
      } else {
        isError = true;
      }
      if (editMax_PO2_Deco.size() != 0) {
        long newPO2 = MathFP.div(MathFP.toFP(editMax_PO2_Deco.getString()), MathFP.toFP(10));
        if ((newPO2 <= MathFP.toFP(0)) || (newPO2 > MathFP.toFP(BrabeNia_2.MAX_PO2))) {
          isError = true;
        } else {
          sd.Max_PO2_Deco = newPO2 + MathFP.toFP("0.01");
        }
      } else {
        isError = true;
      }
      if (editCriticalVolume.getString(editCriticalVolume.getSelectedIndex()).equals("On")) {
        sd.Critical_Volume_Algorithm = true;
      } else {
        sd.Critical_Volume_Algorithm = false;
      }
      // The selected position indexes Conservativity_Levels, the same order in which the form
      // lists Conservativity_Names.
      sd.Conservativity_Percent = sd.Conservativity_Levels[editConservativity.getSelectedIndex()];
      if (isError == true) {
        settingsForm2 = buildSettingsForm2();
        alertScreen = buildAlert("ERROR", "Check settings again, some values were not reasonable!", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, settingsForm2);
      } else {
        if (changeAltitude) {
          dd.Dive_Profile[0][0][0] = 9999L;
        }
        saveSettingsData();
        saveDiveData();
        startForm = buildStartForm();
        display.setCurrent(startForm);
      }
    }
    // OCPPO2Error has just been recomputed by the series form built above, so the alert reflects
    // the stored series.
    if (c == cancelDiveAddCommand) {
      if (sd.BrabeNia_Type == 0) {
        diveSerieForm = buildDiveSerieForm();
      } else {
        diveSerieForm = buildDiveSerieFormCCR();
      }
      if (OCPPO2Error == true) {
        alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, diveSerieForm);
      } else {
        display.setCurrent(diveSerieForm);
      }
    }
    // addUpdateDive must run before the series form is built, because building that form clears
    // the edit fields through GCeditFields.
    if (c == okDiveAddCommand) {
      deepBailOutMixError = false;
      if (sd.BrabeNia_Type == 0) {
        addUpdateDive("add");
      } else {
        addUpdateDiveCCR("add");
      }
      saveDiveData();
      if (sd.BrabeNia_Type == 0) {
        diveSerieForm = buildDiveSerieForm();
      } else {
        diveSerieForm = buildDiveSerieFormCCR();
      }
      // A bailout depth error takes precedence over a PPO2 error, so only one alert is shown.
      if (deepBailOutMixError == true) {
        alertScreen = buildAlert("ERROR", "Bailout mixes violate max deco PPO2 during initial ascent.", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, diveSerieForm);
      } else if (OCPPO2Error == true) {
        alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, diveSerieForm);
      } else {
        display.setCurrent(diveSerieForm);
      }
    }
    if (c == cancelDiveEditCommand) {
      if (sd.BrabeNia_Type == 0) {
        diveSerieForm = buildDiveSerieForm();
      } else {
        diveSerieForm = buildDiveSerieFormCCR();
      }
      if (OCPPO2Error == true) {
        alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, diveSerieForm);
      } else {
        display.setCurrent(diveSerieForm);
      }
    }
    // Same order as adding: the fields are read into the last dive before the series form clears
    // them.
    if (c == okDiveEditCommand) {
      deepBailOutMixError = false;
      if (sd.BrabeNia_Type == 0) {
        addUpdateDive("update");
      } else {
        addUpdateDiveCCR("update");
      }
      saveDiveData();
      if (sd.BrabeNia_Type == 0) {
        diveSerieForm = buildDiveSerieForm();
      } else {
        diveSerieForm = buildDiveSerieFormCCR();
      }
      if (deepBailOutMixError == true) {
        alertScreen = buildAlert("ERROR", "Bailout mixes violate max deco PPO2 during initial ascent.", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, diveSerieForm);
      } else if (OCPPO2Error == true) {
        alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, diveSerieForm);
      } else {
        display.setCurrent(diveSerieForm);
      }
    }
    if (c == cancelRegisterCommand) {
      startForm = buildStartForm();
      display.setCurrent(startForm);
    }
    // The typed key must equal BrabeNia_2.registrationKey. On success the program is marked
    // registered and initialize rebuilds the data objects. An empty field leaves everything as it
    // was, and the alert then simply follows JD.registered.
    if (c == okRegisterCommand) {
      if (registrationKeyEntered.size() != 0) {
        long newKey = Long.parseLong(registrationKeyEntered.getString());
        if (newKey == BrabeNia_2.registrationKey) {
          JD.registerProgram();
          JD.registered = true;
          JD.setRegisteredValues();
          // initialize creates fresh sd, gd and dd objects and fills in the three-mix list.
          initialize();
        }
      }
      startForm = buildStartForm();
      if (JD.registered) {
        alertScreen = buildAlert("BrabeNia Registration", "Thanks for registering BrabeNia!", AlertType.INFO, AlertTimeSplashRegistration);
      } else {
        alertScreen = buildAlert("BrabeNia Registration", "Wrong registration key!", AlertType.INFO, AlertTimeSplashRegistration);
      }
      display.setCurrent(alertScreen, startForm);
    }
  }

    /************************************
     *   Begin Methods 
     */
   
	
	private void loadSettingsData()
	{
		// Initialize the RecordStores
		
		settingsStore = null;
		gasdataStore = null;
		divedataStore = null;
		// Try opening the Setting data files Set32a
		boolean foundStore = true;
		// Reads the settings store written by saveSettingsData: 22 records, one value each as
		// text, in a fixed order starting at record ID 1. If the store is missing, the current sd
		// values stay. A failure while reading stops there and keeps what was read so far.
		try
		{
			settingsStore = RecordStore.openRecordStore (BrabeNia_2.settingsStoreName, false);
		}
		catch (Exception error)
		{
			foundStore = false;	
		}
		if (foundStore)
		{
			try
			{
				
				// Load the settings RecordStore 
								
				int recordID = 1;
				
				// Read saved Settings data from starup where foundStore was true

				String inSettings = new String (settingsStore.getRecord (recordID++));
				// The record order must match saveSettingsData exactly. A new setting has to be
				// added at the same position in both methods.
				sd.startView = Integer.parseInt (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Number_Levels = Integer.parseInt (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.BrabeNia_Type = Integer.parseInt (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Stop_Times_Flag = Integer.parseInt (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Altitude_of_Dive = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.RMV_During_Dive = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.RMV_During_Deco = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Rate_Initial_Descent = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Rate_During_Dive = Long.parseLong (inSettings);
				// Descent and ascent rates are not stored; they are taken from the dive and deco
				// rates.
				sd.Rate_Descent = sd.Rate_During_Dive;
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Rate_During_Deco = Long.parseLong (inSettings);
				sd.Rate_Ascent = sd.Rate_During_Deco;
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Rate_Last_Deco_Stop = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Deco_Stop_Step_Size = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Last_Deco_Stop_Depth = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				// PPO2 limits are stored as decimal text such as 1.41 and parsed back to fixed
				// point.
				sd.Max_PO2_Dive = MathFP.toFP (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Max_PO2_Deco = MathFP.toFP (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Gradient_Factor_Lo = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Gradient_Factor_Hi = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				// Booleans are stored as "1" or "0"; any other text reads as false.
				if (inSettings.equals ("1")) sd.VPMBalgorithm = true;
				else sd.VPMBalgorithm = false;
				inSettings = new String (settingsStore.getRecord (recordID++));
				if (inSettings.equals ("1")) sd.Critical_Volume_Algorithm = true;
				else sd.Critical_Volume_Algorithm = false;
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Conservativity_Percent = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Change_Time = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Change_Depth = Long.parseLong (inSettings);
											
			}
			catch (Exception error){}
		}
		// Closing is attempted even when opening failed; the resulting exception is swallowed.
		try { settingsStore.closeRecordStore (); }
		catch (Exception error) {}
	}
	
	/*****************************************/
	
	private void saveSettingsData()
	{
		// Initialize the RecordStores
		
		settingsStore = null;
		gasdataStore = null;
		divedataStore = null;
        
        // Delete the old settings data if it exists
		try 
		{ 
			// The store is deleted and recreated so the records get IDs 1, 2, 3 again, matching
			// the fixed order loadSettingsData reads. Adding to an old store would shift every ID.
			RecordStore.deleteRecordStore (BrabeNia_2.settingsStoreName);
		}
		catch (Exception error) {}
        
        // Open the BrabeNia setting data files Set32a
        try 
        { 
			settingsStore = RecordStore.openRecordStore (BrabeNia_2.settingsStoreName, true); 
		}
        catch (Exception error) {}
        
		// Write the settingsStore RecordStore
        
        try
        {
        	byte[] outSettings;
			String outSettingsText;
			outSettingsText = Integer.toString (sd.startView);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Integer.toString (sd.Number_Levels);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Integer.toString (sd.BrabeNia_Type);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Integer.toString (sd.Stop_Times_Flag);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Altitude_of_Dive);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.RMV_During_Dive);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.RMV_During_Deco);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Rate_Initial_Descent);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Rate_During_Dive);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Rate_During_Deco);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Rate_Last_Deco_Stop);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Deco_Stop_Step_Size);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Last_Deco_Stop_Depth);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			// Only the first four characters of the fixed-point text are written, for example
			// 1.41.
			outSettingsText = MathFP.toString (sd.Max_PO2_Dive).substring (0, 4);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = MathFP.toString (sd.Max_PO2_Deco).substring (0, 4);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Gradient_Factor_Lo);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Gradient_Factor_Hi);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			if (sd.VPMBalgorithm) outSettingsText = "1";
			else outSettingsText = "0";
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			if (sd.Critical_Volume_Algorithm) outSettingsText = "1";
			else outSettingsText = "0";
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Conservativity_Percent);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Change_Time);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
			outSettingsText = Long.toString (sd.Change_Depth);
			outSettings = outSettingsText.getBytes();
			settingsStore.addRecord (outSettings, 0, outSettings.length);
        }
        catch (Exception error) {}
		
		try { settingsStore.closeRecordStore (); }
		catch (Exception error) {}
	}
	
	/***************************************/
	
	private void loadGasData()
	{
		// Initialize the RecordStores
		
		settingsStore = null;
		gasdataStore = null;
		divedataStore = null;
		
		// Try opening the gas data file Gas32a
		boolean foundStore = true;
		// Six records per mix, in the order O2, He, N2, cylinder volume, flag, name. The loop
		// reads groups until the record count is used up, then closes the list with 9999.
		try
		{
	        gasdataStore = RecordStore.openRecordStore (BrabeNia_2.gasdataStoreName, false);
	    }
		catch (Exception error)
		{
			foundStore = false;	
		}
		if (foundStore)
		{
			try
			{
	
				//	Load the gasdata RecordStore      
				
				int recordID = 1;
				int i = 0;

				// Read saved gas data at starup where foundStore was true
						
				while (recordID <= gasdataStore.getNumRecords ())
				{
					String inGas = new String (gasdataStore.getRecord (recordID++));
					gd.Fraction_Oxygen[i] = Long.parseLong (inGas);
					inGas = new String (gasdataStore.getRecord (recordID++));
					gd.Fraction_Helium[i] = Long.parseLong (inGas);
					inGas = new String (gasdataStore.getRecord (recordID++));
					gd.Fraction_Nitrogen[i] = Long.parseLong (inGas);
					inGas = new String (gasdataStore.getRecord (recordID++));
					gd.Cylinder_Volume[i] = Long.parseLong (inGas);
					inGas = new String (gasdataStore.getRecord (recordID++));
					gd.DecoMix_Flag[i] = Integer.parseInt (inGas);
					inGas = new String (gasdataStore.getRecord (recordID++));
					gd.Mix_Name[i] = inGas;
					i++;
				}
				gd.Fraction_Oxygen[i] = 9999;
			}
			catch (Exception error) {}
		}
		try { gasdataStore.closeRecordStore (); }
		catch (Exception error) {}
	}
	
	private void saveGasData()
	{
		// Initialize the RecordStores
		
		settingsStore = null;
		gasdataStore = null;
		divedataStore = null;

		// Delete the gasdata RecordStore data file if it exists
		try
		{
			// The store is deleted first, so the six-record groups start again at ID 1.
			RecordStore.deleteRecordStore (BrabeNia_2.gasdataStoreName);
		}
		catch (RecordStoreException Error) { }
		
		// Open the gasdata RecordStore     
		try
		{
			gasdataStore = RecordStore.openRecordStore (BrabeNia_2.gasdataStoreName, true);
		}
		catch (RecordStoreException Error) { }
		
		// Write the gasdata RecordStore
		try
		{
			int i = 0;
			// Writes the mixes up to the 9999 marker. The marker itself is not stored; loadGasData
			// adds it back.
			while (gd.Fraction_Oxygen[i] != 9999)
			{
				String outGasText = Long.toString (gd.Fraction_Oxygen[i]);
				byte[] outGas = outGasText.getBytes ();
				gasdataStore.addRecord (outGas, 0, outGas.length);
				outGasText = Long.toString (gd.Fraction_Helium[i]);
				outGas = outGasText.getBytes ();
				gasdataStore.addRecord (outGas, 0, outGas.length);
				outGasText = Long.toString (gd.Fraction_Nitrogen[i]);
				outGas = outGasText.getBytes ();
				gasdataStore.addRecord (outGas, 0, outGas.length);
				outGasText = Long.toString (gd.Cylinder_Volume[i]);
				outGas = outGasText.getBytes ();
				gasdataStore.addRecord (outGas, 0, outGas.length);
				outGasText = Integer.toString (gd.DecoMix_Flag[i]);
				outGas = outGasText.getBytes ();
				gasdataStore.addRecord (outGas, 0, outGas.length);
				outGasText = gd.Mix_Name[i];
				outGas = outGasText.getBytes ();
				gasdataStore.addRecord (outGas, 0, outGas.length);
				i++;
			}
		}
		catch (RecordStoreException Error) { }
		
		// Close the gasdata RecordStore
		try { gasdataStore.closeRecordStore (); }
		catch (RecordStoreException Error) { }
	}
	
	/***************************************/
	
	private void loadDiveData()
	{
		// Initialize the RecordStores
		
		settingsStore = null;
		gasdataStore = null;
		divedataStore = null;
		
		// Try opening the dive data files Dive32a
		boolean foundStore = true;
		// Layout: record 1 is the dive count N. Then, per dive, its level count followed by four
		// records per level. Then, per dive, the deco setting count with three records each, then
		// the same for the CCR deco settings, and finally N - 1 surface intervals. Example: two
		// one-level dives without deco settings take 1 + 2 * 5 + 2 + 2 + 1 = 16 records.
		try
		{
			// Open the dive data files Dive32a
	
			divedataStore = RecordStore.openRecordStore (BrabeNia_2.divedataStoreName, false);
			
		}
		catch (Exception error) 
		{ 
			foundStore = false;	
		}
		if (foundStore)
		{
			try
			{       
				// Load the divedata RecordStore
							
				int recordID = 1;
				
				// read saved dive data on startup where foundDiveStore is true
				
				int numProfs = Integer.parseInt (new String (divedataStore.getRecord (recordID++)));
				int j,k;
				for (k = 0; k < numProfs; k++)
				{
					j = Integer.parseInt (new String (divedataStore.getRecord (recordID++)));
					for (int i = 0; i < j; i++)
					{
						String inLevel = new String (divedataStore.getRecord (recordID++));
						dd.Dive_Profile[k][i][0] = Long.parseLong (inLevel);
						inLevel = new String (divedataStore.getRecord (recordID++));
						dd.Dive_Profile[k][i][1] = Long.parseLong (inLevel);
						inLevel = new String (divedataStore.getRecord (recordID++));
						dd.Dive_Profile[k][i][2] = Long.parseLong (inLevel);
						inLevel = new String (divedataStore.getRecord (recordID++));
						dd.Dive_Profile[k][i][3] = Long.parseLong(inLevel);
					}
					// End markers are not stored. They are restored after each dive's levels and
					// after the last dive.
					dd.Dive_Profile[k][j][0] = 999;
				}
				dd.Dive_Profile[k][0][0] = 9999;
		
				for (k = 0; k < numProfs; k++)
				{
					j = Integer.parseInt (new String (divedataStore.getRecord (recordID++)));
					for (int i = 0; i < j; i++)
					{
						String inLevel = new String (divedataStore.getRecord (recordID++));
						dd.Deco_Settings[k][i][0] = Long.parseLong (inLevel);
						inLevel = new String (divedataStore.getRecord (recordID++));
						dd.Deco_Settings[k][i][1] = Long.parseLong (inLevel);
						inLevel = new String (divedataStore.getRecord (recordID++));
						dd.Deco_Settings[k][i][2] = Long.parseLong (inLevel);
					}
					dd.Deco_Settings[k][j][0] = 999;
				}
				
				for (k = 0; k < numProfs; k++)
				{
					j = Integer.parseInt (new String (divedataStore.getRecord (recordID++)));
					for (int i = 0; i < j; i++)
					{
						String inLevel = new String (divedataStore.getRecord (recordID++));
						dd.CCR_Deco_Settings[k][i][0] = Long.parseLong (inLevel);
						inLevel = new String (divedataStore.getRecord (recordID++));
						dd.CCR_Deco_Settings[k][i][1] = Long.parseLong (inLevel);
						inLevel = new String (divedataStore.getRecord (recordID++));
						dd.CCR_Deco_Settings[k][i][2] = Long.parseLong (inLevel);
					}
					dd.CCR_Deco_Settings[k][j][0] = 999;
				}
				
				// The interval before dive k + 1 is stored at index k, so N dives have N - 1
				// intervals.
				for (int i = 0; i < numProfs-1; i++) 
					{
						String interval = new String (divedataStore.getRecord (recordID++));
						dd.Surface_Interval[i] = Long.parseLong (interval);
					}
			}
			catch (Exception error) {}
		}
		try { divedataStore.closeRecordStore (); }
		catch (Exception error) {}
	}
	
	private void saveDiveData()
	{
		// Initialize the RecordStores
		
		settingsStore = null;
		gasdataStore = null;
		divedataStore = null;
		
		// Delete the dive data files Dive32a for a fresh open in write mode
		try
		{
			// Recreated on every save, so record IDs restart at 1 in the order loadDiveData reads.
			RecordStore.deleteRecordStore (BrabeNia_2.divedataStoreName);
		}
		catch (RecordStoreException Error) { }
		
		// Open the dive data files Dive32a in write mode     
		try
		{
			divedataStore = RecordStore.openRecordStore (BrabeNia_2.divedataStoreName, true);
		}
		catch (RecordStoreException Error) { }
		
		// Write the divedata RecordStore
		
		try
		{
			int numProfs = 0;
			// Counting stops at the end markers, so only dives before the first 9999 and levels
			// before each 999 are written.
			while (dd.Dive_Profile[numProfs][0][0] != 9999) { numProfs++; }
			byte[] outDiveText;
			outDiveText = (Integer.toString (numProfs)).getBytes ();
			divedataStore.addRecord (outDiveText, 0, outDiveText.length);
			int j;
			for (int k = 0; k < numProfs; k++)
			{
				j = 0;
				while (dd.Dive_Profile[k][j][0] != 999) { j++; }
				outDiveText = (Integer.toString (j)).getBytes ();
				divedataStore.addRecord (outDiveText, 0, outDiveText.length);
				for (int i = 0; i < j; i++)
				{
					outDiveText = (Long.toString (dd.Dive_Profile[k][i][0])).getBytes ();
					divedataStore.addRecord (outDiveText, 0, outDiveText.length);
					outDiveText = (Long.toString (dd.Dive_Profile[k][i][1])).getBytes ();
					divedataStore.addRecord (outDiveText, 0, outDiveText.length);
					outDiveText = (Long.toString (dd.Dive_Profile[k][i][2])).getBytes ();
					divedataStore.addRecord (outDiveText, 0, outDiveText.length);
					outDiveText = (Long.toString (dd.Dive_Profile[k][i][3])).getBytes ();
					divedataStore.addRecord (outDiveText, 0, outDiveText.length);
				}
			}
			for (int k = 0; k < numProfs; k++)
			{
				j = 0;
				while (dd.Deco_Settings[k][j][0] != 999) { j++; }
				outDiveText = (Integer.toString (j)).getBytes ();
				divedataStore.addRecord (outDiveText, 0, outDiveText.length);
				for (int i = 0; i < j; i++)
				{
					outDiveText = (Long.toString (dd.Deco_Settings[k][i][0])).getBytes ();
					divedataStore.addRecord (outDiveText, 0, outDiveText.length);
					outDiveText = (Long.toString (dd.Deco_Settings[k][i][1])).getBytes ();
					divedataStore.addRecord (outDiveText, 0, outDiveText.length);
					outDiveText = (Long.toString (dd.Deco_Settings[k][i][2])).getBytes ();
					divedataStore.addRecord (outDiveText, 0, outDiveText.length);
				}
			}
			for (int k = 0; k < numProfs; k++)
			{
				j = 0;
				while (dd.CCR_Deco_Settings[k][j][0] != 999) { j++; }
				outDiveText = (Integer.toString (j)).getBytes ();
				divedataStore.addRecord(outDiveText, 0, outDiveText.length);
				for (int i = 0; i < j; i++)
				{
					outDiveText = (Long.toString (dd.CCR_Deco_Settings[k][i][0])).getBytes ();
					divedataStore.addRecord (outDiveText, 0, outDiveText.length);
					outDiveText = (Long.toString (dd.CCR_Deco_Settings[k][i][1])).getBytes ();
					divedataStore.addRecord (outDiveText, 0, outDiveText.length);
					outDiveText = (Long.toString (dd.CCR_Deco_Settings[k][i][2])).getBytes ();
					divedataStore.addRecord (outDiveText, 0, outDiveText.length);
				}
			}
			for (int i = 0; i < numProfs-1; i++) 
				{
					outDiveText = (Long.toString (dd.Surface_Interval[i])).getBytes ();
					divedataStore.addRecord (outDiveText, 0, outDiveText.length);
				}
		}
		catch (RecordStoreException Error) { }
		
		// Close the divedata RecordStore
		
		try { divedataStore.closeRecordStore (); }
		catch (RecordStoreException Error) { }
	}
	
	/********************************************/
	
	private Alert buildAlert (String head, String body, AlertType type, int timer)
	{
		// No image is used. The timer is in milliseconds, or Alert.FOREVER to wait until the user
		// dismisses the alert.
		Alert newAlert = new Alert (head, body, null, type);
		newAlert.setTimeout (timer);
		return newAlert;
	}
	/*****************************************
	 * Tool Form building
	 */
	
	public Form buildToolsForm()
	{
		// Clears old edit fields first; the tools form itself has only a text and commands.
		GCeditFields ();
		Form form = new Form ("Gas Mixing Tools");
        form.append (new StringItem ("", "Van der Waals gas mixing and topping tools. Best mix calculation."));
        form.addCommand (exitToolCommand);
        form.addCommand (bestmixToolCommand);
        form.addCommand (mixToolCommand);
        form.addCommand (toppingToolCommand);
        form.addCommand (exitCommand);
        form.setCommandListener (this);
        return form;
	}
	
	/*****************************************/
	
	public Form buildMixToolForm ()
	{
		// Each field shows the last entered value, or a default while the stored value is still
		// -1: 21 % O2, 0 % He, 0 bar, 20 °C and 24 litres.
		Form form = new Form ("VdW Gas Mixing");
        
        form.append (new StringItem ("Old Mix", null));
        if (mixO2Start < 0) mixO2StartText = new TextField ("O2(%)", "21", 2, TextField.NUMERIC);
        else mixO2StartText = new TextField ("O2(%)", Long.toString (mixO2Start), 2, TextField.NUMERIC);
        if (mixHeStart < 0) mixHeStartText = new TextField ("He(%)", "0", 2, TextField.NUMERIC);
        else mixHeStartText = new TextField ("He(%)", Long.toString (mixHeStart), 2, TextField.NUMERIC);
        if (mixPStart < 0) mixPStartText = new TextField ("Pressure(bar)", "0", 3, TextField.NUMERIC);
        else mixPStartText = new TextField ("Pressure(bar)", Long.toString (mixPStart), 3, TextField.NUMERIC);
        form.append (mixO2StartText);
        form.append (mixHeStartText);
        form.append (mixPStartText);
        
        form.append (new StringItem (" ", null));
        
        form.append (new StringItem ("Desired Mix", null));
        if (mixO2End < 0) mixO2EndText = new TextField ("O2(%)", "21", 2, TextField.NUMERIC);
        else mixO2EndText = new TextField ("O2(%)", Long.toString (mixO2End), 2, TextField.NUMERIC);
        if (mixHeEnd < 0) mixHeEndText = new TextField ("He(%)", "0", 2, TextField.NUMERIC);
        else mixHeEndText = new TextField ("He(%)", Long.toString (mixHeEnd), 2, TextField.NUMERIC);
        if (mixPEnd < 0) mixPEndText = new TextField ("Pressure(bar)", "0", 3, TextField.NUMERIC);
        else mixPEndText = new TextField ("Pressure(bar)", Long.toString (mixPEnd), 3, TextField.NUMERIC);
        form.append (mixO2EndText);
        form.append (mixHeEndText);
        form.append (mixPEndText);
    
        form.append (new StringItem (" ", null));
        
        form.append (new StringItem ("Other Data", null));

        // commandAction reads entry 0 of this group as the on/off state.
        mixFillO2First = new ChoiceGroup ("Fill Order", Choice.MULTIPLE);
        mixFillO2First.append ("O2 First", null);
        if (mixO2First) mixFillO2First.setSelectedIndex (0, true);
        else mixFillO2First.setSelectedIndex (0, false);
        form.append (mixFillO2First);
        if (mixT < 0) mixTText = new TextField ("Temp(°C)", "20", 2, TextField.NUMERIC);
        else mixTText = new TextField ("Temp(°C)", Long.toString (mixT), 2, TextField.NUMERIC);
        if (mixV < 0) mixVText = new TextField ("Volume(Liter)", "24", 2, TextField.NUMERIC);
        else mixVText = new TextField ("Volume(Liter)", Long.toString (mixV), 2, TextField.NUMERIC);
        form.append (mixTText);
        form.append (mixVText);
        form.addCommand (calcMixCommand);
        form.addCommand (backMixCommand);
        form.setCommandListener (this);
        
        return form;
		
	}

	public Form buildToppingToolForm() {
		// Uses the same start mix, end pressure, temperature and volume fields as the mix tool, so
		// each form fills in the other's last values. Only the topping mix is its own.
		Form form = new Form("VdW Mix Topping");
	    
	    //build Start Mix
	    form.append(new StringItem("Old Mix", null));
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
		// Fields start empty on every build. commandAction requires all three fields and reads the
		// choice by its label "Yes".
		Form form = new Form("Best Mix");
		form.append(new StringItem("", "Enter the needed data to compute the best mix"));
		
		this.bestmixDepth = new TextField("Depth(m)", null, 3, TextField.NUMERIC);
		this.bestmixPPO2 = new TextField("PPO2(10*bar)", null, 3, TextField.NUMERIC);
		this.bestmixmaxEND = new TextField("max END(m)", null, 2, TextField.NUMERIC);
		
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
		// Clears old edit fields first. If the image cannot be loaded it is skipped, and the form
		// still opens.
		GCeditFields();
		// Front form

		// define form
		Form form = new Form(BrabeNia_2.NAME + " " + BrabeNia_2.VERSION);
		// add text about BrabeNia
		form.append(new StringItem("", startText));
		// add image
		try {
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
		// The same command objects are added on each build; commandAction tells them apart by
		// identity.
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

	public Form buildInfoCalculationForm() {
		// Has no commands and no listener, so the user cannot act until run replaces it with a
		// result or an alert.
		Form form = new Form(BrabeNia_2.NAME + " " + BrabeNia_2.VERSION);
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
		// Shows registrationNumber plus 500 as the number on the form.
		form.append(new StringItem(null, new StringBuffer().append(
				Long.toString(BrabeNia_2.registrationNumber + 500L)).append("\n")
				.toString()));
		form
				.append(new StringItem(
						null,
						"Please visit www.dive-planner.example to obtain your registration key, which you enter below and press 'Register'.\n"));
		// The key field accepts up to five digits; commandAction parses it as a long.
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
	 * Lists the dives newest first. Each dive shows its levels, highest bottom PPO2, deco switches
	 * and highest deco PPO2, followed by the surface interval before it. It also sets OCPPO2Error
	 * when a limit is exceeded, and chooses the commands from the number of dives.
	 */
	public Form buildDiveSerieForm() {
		GCeditFields();
		// define form

		// find number of dives
		long decoGases;
		int nDives = 0;
		int i = 0;
		int j = 0;
		// Counts the dives up to the 9999 marker; j stays 0 during this loop.
		while (dd.Dive_Profile[i][j][0] != 9999L) {
			i++;
		}
		nDives = i;

		Form form = new Form(diveSerieTextFormTitle + " (OC)");
		if (nDives == 0) {
			// no dives
			form.append(new StringItem(diveSerieTextNoDives + "\n", ""));
		} else {
			// uses bottom pressure for PPO2 calculation
			long calcPressure = getBarometricPressure(sd.Altitude_of_Dive);
			j = 0;
			StringItem[] stringitemsDiveSummary = new StringItem[BrabeNia_2.MAX_DIVES];
			StringItem[] stringitemsSurface = new StringItem[BrabeNia_2.MAX_DIVES];
			// Counts down, so the newest dive appears at the top of the form.
			for (i = nDives - 1; i >= 0; i--) {
				j = 0;
				long bottomMaxPPO2;
				long bottomPPO2;
				String Line1;
				String lineDiveSummary = "";
				bottomMaxPPO2 = MathFP.toFP(0);
				bottomPPO2 = MathFP.toFP(0);
				// print Dive i+1
				while (dd.Dive_Profile[i][j][0] != 999L) {
					// calculate PPO2
					
					bottomPPO2 = MathFP.toFP(dd.Dive_Profile[i][j][0]);
					// PPO2 = (depth + surface pressure) / 10 * FO2 / 100, rounded to two decimals.
					// For example, 30 m on EAN32 with a surface value of 10 gives 40 / 10 * 32 /
					// 100 = 1.28.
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
				maxpo2str = maxpo2str.substring(0, 4);
				lineDiveSummary = lineDiveSummary.concat(maxpo2str);
				lineDiveSummary = lineDiveSummary.concat("\n");
				OCPPO2Error = false;
				// Max_PO2_Dive already includes the 0.01 added when saving, so with a 1.4 limit
				// the warning appears above 1.42.
				if (bottomMaxPPO2 > sd.Max_PO2_Dive + MathFP.toFP("0.01")) {
					lineDiveSummary = lineDiveSummary.concat("BOTTOM PPO2 TO HIGH!\n");
					OCPPO2Error = true;
				}
				// print deco mixes

				j = 0;
				// Counts this dive's deco switches up to the 999 marker.
				while (dd.Deco_Settings[i][j][0] != 999L) {
					j++;
				}
				decoGases = j;
				if (decoGases == 0) {
					// no deco gases
					lineDiveSummary = lineDiveSummary.concat(diveSerieTextNoDecoGases);
				} else {
					// Gas Switches
					lineDiveSummary = lineDiveSummary.concat(diveSerieTextGasSwitches + "\n");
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

						lineDiveSummary = lineDiveSummary.concat(liLine);
						bottomPPO2 = MathFP.toFP(depthInt);
						// calculate PPO2
						bottomPPO2 = MathFP.add(bottomPPO2, calcPressure);
						bottomPPO2 = MathFP.div(bottomPPO2, MathFP.toFP(10));
						bottomPPO2 = MathFP.mul(FO2, bottomPPO2);
						// Deco PPO2 is floored at the percent stage before dividing. 21 m on EAN50
						// with a surface value of 10 gives 31 / 10 * 50 = 155, shown as 1.55.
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
					// Deco switches get a 0.02 margin over the stored limit, which itself already
					// includes 0.01.
					if (maxPPO2Deco > sd.Max_PO2_Deco + MathFP.toFP("0.02")) {
						lineDiveSummary = lineDiveSummary.concat("DECO PPO2 TO HIGH!");
						OCPPO2Error = true;
					}

				}
				// print dive summary
				stringitemsDiveSummary[i] = new StringItem(
						diveSerieTextDive + " " + Integer.toString(i + 1) + "\n", lineDiveSummary);
				form.append(stringitemsDiveSummary[i]);
				
				// The interval before dive i + 1 is Surface_Interval[i - 1]. It is stored in
				// minutes and shown in hours to one decimal, so 90 min becomes 1.5hr.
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
							diveSerieTextSurfaceInterval + "\n", lineDiveSummary);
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

		// An empty series offers only Add and Main Menu. A full series (MAX_DIVES) offers
		// everything except Add.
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

	/**
	 * Same layout as the open-circuit list, but each level shows its stored setpoint, followed by
	 * the closed-circuit deco settings and the bailout mixes with their open-circuit PPO2.
	 */
	public Form buildDiveSerieFormCCR() {
		// This form never sets OCPPO2Error, so clearing it here stops the add/edit handlers from
		// showing an open-circuit alert in CCR mode.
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

		Form form = new Form(diveSerieTextFormTitle + " (CCR)");
		if (nDives == 0) {
			// no dives
			form.append(new StringItem(diveSerieTextNoDives + "\n", ""));
		} else {
			j = 0;
			StringItem[] stringitemsDiveSummary = new StringItem[BrabeNia_2.MAX_DIVES];
			StringItem[] stringitemsSurface = new StringItem[BrabeNia_2.MAX_DIVES];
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
					
					// Dive_Profile[..][3] is already a fixed-point PPO2 in bar. Rounding to one
					// decimal and keeping three characters shows, for example, 1.3.
					bottomPPO2 = dd.Dive_Profile[i][j][3];
					//round PPO2 before print
					str1 = MathFP.toString(MathFP.round(bottomPPO2, 1)).substring(0, 3);
					Line1 = Line1.concat(str1);
					Line1 = Line1.concat("\n");
					TMP_GAS = dd.Dive_Profile[i][j][2];
					TMP_PPO2 = bottomPPO2;

					lineDiveSummary = lineDiveSummary.concat(Line1);
					// check if maximum
					if (bottomPPO2 > maxBottomPPO2) {
						maxBottomPPO2 = bottomPPO2;
					}
					j++;
				}
				// The CCR list only adds a warning line and does not set OCPPO2Error.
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
				// With no deco settings, the last bottom setpoint counts as the deco setpoint and
				// is also checked against Max_PO2_Deco.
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
				while (dd.Deco_Settings[i][j][0] != 999L) {
					j++;
				}
				decoGases = j;
				if (decoGases == 0) {
					// no bailout gases

					lineDiveSummary = lineDiveSummary.concat("No Bailout Mixes");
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
					// The bailout check uses a 0.01 margin over the stored deco limit.
					if (maxPPO2 > sd.Max_PO2_Deco + MathFP.toFP("0.01")) {
						str1 = "Bailout PPO2 TO HIGH!";
						lineDiveSummary = lineDiveSummary.concat(str1);
					}

				}
				// print dive summary
				stringitemsDiveSummary[i] = new StringItem(
						diveSerieTextDive + " " + Integer.toString(i + 1) + "\n", lineDiveSummary);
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
							diveSerieTextSurfaceInterval + "\n", lineDiveSummary);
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

    /**
     * Shows MAX_MIXES blocks, filled from gd for existing mixes and empty after them.
     * commandAction reads the blocks back in the same order.
     */
    public Form buildMixesForm()
    {
        int i = 0;

        Form formGasMixes = new Form(mixesTextFormTitle);

        // count the defined mixes (list ends with 9999)
        while (gd.Fraction_Oxygen[i] != 9999)
        {
            i = i + 1;
        }

        int counter;
        String Label1;
        String Value1;
        String Value2 ;
        String Value3;
        int FlagValue;
        
        
        for (counter=0;counter < JD.MAX_MIXES;counter++)
        {
            if (counter < i) // build editable mixes
            {
            	Value1 = Long.toString( gd.Fraction_Oxygen[counter]);
              	Value2 = Long.toString(gd.Fraction_Helium[counter]);
              	Value3 = Long.toString(gd.Cylinder_Volume[counter]);
                
              	FlagValue = gd.DecoMix_Flag[counter];
            }
            else // build empty mixes
            {
            	Value1 = null;
               	Value2 = null;
               	Value3 = null;
                
               	FlagValue = 0;

            }
            Label1 = mixesTextMix + " " + Integer.toString(counter + 1) ;

            formGasMixes.append(new StringItem(Label1, null));
            // Fields are created per block here. GCeditFields clears them from index 1 upward when
            // another form is built.
            CylinderVolume[counter] = new TextField("Vol (ltr)", Value3, 2,
            		TextField.NUMERIC);
            formGasMixes.append(CylinderVolume[counter]);
            mixOxygen[counter] = new TextField(mixesTextO2 + " ",
            		Value1, 3, TextField.NUMERIC);
            formGasMixes.append(mixOxygen[counter]);
            mixHelium[counter] = new TextField(mixesTextHe + " ",
            		Value2, 2, TextField.NUMERIC);
            formGasMixes.append(mixHelium[counter]);
            editDecoMixFlag[counter] = new ChoiceGroup("Type of Mix",Choice.EXCLUSIVE);
            // The labels depend only on BrabeNia_Type: 0 gives the open-circuit names and any other
            // value gives the rebreather names. The three positions mean the same in both cases.
            if (sd.BrabeNia_Type==0)
            {
            	editDecoMixFlag[counter].append("Bottom Mix", null);
            	editDecoMixFlag[counter].append("Both (Travel Mix)", null);
            	editDecoMixFlag[counter].append("Deco Mix", null);
            }
            else
            {
            	editDecoMixFlag[counter].append("Diluent Mix", null);
            	editDecoMixFlag[counter].append("Both", null);
            	editDecoMixFlag[counter].append("Bailout Mix", null);
            }
            // Flag 0 selects the first entry, 2 the second and 1 the third; commandAction maps the
            // labels back to the same flags. Empty blocks start as a bottom or diluent mix.
            if (FlagValue == 1) // decoflag
            {
                editDecoMixFlag[counter].setSelectedIndex(2, true);
            }
            else if (FlagValue == 0) // bottomflag
            {
                editDecoMixFlag[counter].setSelectedIndex(0, true);
            }
            else if (FlagValue == 2) // travelflag
            {
                editDecoMixFlag[counter].setSelectedIndex(1, true);
            }

            formGasMixes.append(editDecoMixFlag[counter]);
            formGasMixes.append(new StringItem(" ", null));
           
        }

        formGasMixes.addCommand(okMixCommand);
        formGasMixes.addCommand(cancelMixCommand);

        formGasMixes.setCommandListener(this);

        return formGasMixes;
    }

    //**********************************************************************
    //*** Form for settings ***
    //**********************************************************************

    public Form buildSettingsForm() {
        // Program settings: start screen, level count, OC/CCR, algorithm, table style and the
        // re-plan steps, each preset from sd.
        Form formProgramSettings =
            new Form(settingsTextFormTitle);

        startViewChoice =
        	  new ChoiceGroup("Start Screen",Choice.EXCLUSIVE);
        startViewChoice.append("Main Menu", null);
        startViewChoice.append("Dive Series", null);
        startViewChoice.append("Mix Tools", null);
        if (sd.startView == 0){
            startViewChoice.setSelectedIndex(0, true);
        }
        else if (sd.startView == 1)
        {
            startViewChoice.setSelectedIndex(1, true);
        }
        else if (sd.startView == 2)
        {
            startViewChoice.setSelectedIndex(2, true);
        }
        formProgramSettings.append(startViewChoice);
        
        //Number Levels
        formProgramSettings.append(new StringItem("Number Levels\n","")); 
        // Only one digit can be typed, so 1 to 9 levels; commandAction also checks the value
        // against MAX_LEVELS.
        editNumberLevels =
            new TextField("(1-"+ Integer.toString(JD.MAX_LEVELS)+")",
                          Integer.toString(sd.Number_Levels),
                          1,TextField.NUMERIC);
        formProgramSettings.append(editNumberLevels);
        
        //OC CCR
        OCSCRCCRChoice =
  	  new ChoiceGroup("System",Choice.EXCLUSIVE);
        OCSCRCCRChoice.append("OC", null);
        OCSCRCCRChoice.append("CCR", null);
        if (sd.BrabeNia_Type == 0){
            OCSCRCCRChoice.setSelectedIndex(0, true);
        }
        else if (sd.BrabeNia_Type == 1)
        {
            OCSCRCCRChoice.setSelectedIndex(1, true);
        }
        formProgramSettings.append(OCSCRCCRChoice);
        
        //Algorithm
        algorithmChoice =
        	  new ChoiceGroup("Algorithm",Choice.EXCLUSIVE);
        algorithmChoice.append("ZH-L16B/GF", null);
        algorithmChoice.append("VPM-B", null);
        if (sd.VPMBalgorithm)
        {
            algorithmChoice.setSelectedIndex(1, true);
        }
        else
        {
        	algorithmChoice.setSelectedIndex(0, true);
        }
        formProgramSettings.append(algorithmChoice);
        
        //stopTime or runTime
        stopOrRunTimeChoice =
        	  new ChoiceGroup("Deco Table",Choice.EXCLUSIVE);
        stopOrRunTimeChoice.append("Stop Times", null);
        stopOrRunTimeChoice.append("Run Times", null);
        stopOrRunTimeChoice.append("Both", null);
        if (sd.Stop_Times_Flag == 1){
        	stopOrRunTimeChoice.setSelectedIndex(0, true);
        }
        else if (sd.Stop_Times_Flag == 0)
        {
        	stopOrRunTimeChoice.setSelectedIndex(1, true);
        }else
        {
        	stopOrRunTimeChoice.setSelectedIndex(2, true);
        }
        formProgramSettings.append(stopOrRunTimeChoice);
        
        formProgramSettings.append(new StringItem("Alternative Plan\n","")); 
        // Single-digit fields for the time and depth steps of the re-plan commands. commandAction
        // rejects 0.
        editCustomChangeTime =
            new TextField("(\u00b1 min)",
            		Long.toString(sd.Change_Time),
                          1,TextField.NUMERIC);

        editCustomChangeDepth =
            new TextField("(\u00b1 m)",
            		Long.toString(sd.Change_Depth),
                          1,TextField.NUMERIC);
        formProgramSettings.append(editCustomChangeTime);
        formProgramSettings.append(editCustomChangeDepth);

        formProgramSettings.append(new StringItem(" ", null));

        formProgramSettings.addCommand(okSettingsCommand);
        formProgramSettings.addCommand(cancelSettingsCommand);

        formProgramSettings.setCommandListener(this);

        return formProgramSettings;
    }

    //*************************************************
    //*** Form for settings - relevant for
    //*** dive calculation only
    //*************************************************

    public Form buildSettingsForm2() {
        // Dive settings preset from sd. The PPO2 limits are shown in tenths, matching how
        // commandAction parses them.
        Form formDiveSettings = new Form(settings2TextFormTitle);

        formDiveSettings.append(new StringItem(settingsTextAltitude + "\n", ""));
        editAltitude_of_Dive =
            new TextField("(meter)",
            		Long.toString(sd.Altitude_of_Dive),
                          4,
                          TextField.NUMERIC);
        formDiveSettings.append(editAltitude_of_Dive);
        
        //Depth change Rates
        formDiveSettings.append(new StringItem(settingsTextRates + "\n", ""));
        
        editRate_During_Dive =
            new TextField("Dive (m/min) ",
            		Long.toString(sd.Rate_During_Dive),
                          2, TextField.NUMERIC);

        editRate_During_Deco =
            new TextField("Deco (m/min) ",
            		Long.toString(sd.Rate_During_Deco),
              2, TextField.NUMERIC);

        formDiveSettings.append(editRate_During_Dive);
        formDiveSettings.append(editRate_During_Deco);
        
        //Decostep Size
        formDiveSettings.append(new StringItem(settingsTextStepSize + "\n", ""));
        editDeco_Stop_Step_Size =
            new TextField("(m)",
            		Long.toString(sd.Deco_Stop_Step_Size),
                          1, TextField.NUMERIC);
        formDiveSettings.append(editDeco_Stop_Step_Size);

        //Last stop

        formDiveSettings.append(new StringItem(settingsTextLastStop + "\n", ""));
        
        editLast_Deco_Stop_Depth =
            new TextField(settingsTextLastStopDepth + " ",
            		Long.toString(sd.Last_Deco_Stop_Depth),
                          1, TextField.NUMERIC);

        editRate_Last_Deco_Stop =
            new TextField(settingsTextLastStopRate + " ",
            		Long.toString(sd.Rate_Last_Deco_Stop),
              2, TextField.NUMERIC);
        
        formDiveSettings.append(editLast_Deco_Stop_Depth);
        formDiveSettings.append(editRate_Last_Deco_Stop);
        
        //RMV
        formDiveSettings.append(new StringItem(settingsTextRMV + "\n", ""));

        editRMV_During_Dive =
            new TextField("Dive (ltr/min) ",
            		Long.toString(sd.RMV_During_Dive),
                          2, TextField.NUMERIC);

        editRMV_During_Deco =
            new TextField("Deco (ltr/min) ",
            		Long.toString(sd.RMV_During_Deco),
              2, TextField.NUMERIC);

        formDiveSettings.append(editRMV_During_Dive);
        formDiveSettings.append(editRMV_During_Deco);
        
        //MaxpO2
        formDiveSettings.append(new StringItem(settingsTextmaxDivePPO2 + "\n", ""));
        // Max_PO2_Dive times 10, rounded, so a stored 1.41 shows as 14.
        String MaxpO2 = Long.toString(MathFP.toLong(MathFP.round ( MathFP.mul(sd.Max_PO2_Dive, MathFP.toFP(10)),0)));
        editMax_PO2_Dive =
            new TextField("(10*bar)",MaxpO2 ,
                          3, TextField.NUMERIC);
        formDiveSettings.append(editMax_PO2_Dive);
        
        formDiveSettings.append(new StringItem(settingsTextmaxDecoPPO2 + "\n", ""));
        String MaxDecopO2 = Long.toString(MathFP.toLong(MathFP.round ( MathFP.mul(sd.Max_PO2_Deco, MathFP.toFP(10)),0)));
        editMax_PO2_Deco =
            new TextField("(10*bar)",MaxDecopO2 ,
                          3, TextField.NUMERIC);
        formDiveSettings.append(editMax_PO2_Deco);
        
        // Buhlmann Settings
        formDiveSettings.append(new StringItem(" ", null));
        formDiveSettings.append(new StringItem("B\u00fchlmann Settings\n", "")); 
        //Rate Initial Descent
        formDiveSettings.append(new StringItem(settingsTextInitialDescent + "\n",
                                       "")); 
        editRate_Initial_Descent =
            new TextField("(m/min)",
            		Long.toString(sd.Rate_Initial_Descent),
                          3,
                          TextField.NUMERIC);

        formDiveSettings.append(editRate_Initial_Descent);
        
        //gradient factors
        formDiveSettings.append(new StringItem(settingsTextGradientFactors + "\n", ""));

        editGradient_Factor_Lo =
            new TextField(settingsTextGFLow + " ",
            		Long.toString(sd.Gradient_Factor_Lo),
              2, TextField.NUMERIC);

        editGradient_Factor_Hi =
            new TextField(settingsTextGFHigh + " ",
            		Long.toString(sd.Gradient_Factor_Hi),
              4, TextField.NUMERIC);

        formDiveSettings.append(editGradient_Factor_Lo);
        formDiveSettings.append(editGradient_Factor_Hi);
        
           //VPM-B Parameter
        formDiveSettings.append(new StringItem(" ", null));
        formDiveSettings.append(new StringItem("VPM-B Settings\n", "")); 
        //Critical Volume
        editCriticalVolume =
      	  new ChoiceGroup("Crit Vol Algorithm",Choice.EXCLUSIVE);
        editCriticalVolume.append("On", null);
        editCriticalVolume.append("Off", null);
        if (sd.Critical_Volume_Algorithm){
            editCriticalVolume.setSelectedIndex(0, true);
        }
        else
        {
            editCriticalVolume.setSelectedIndex(1, true);
        }
        formDiveSettings.append(editCriticalVolume);
        
        //Conservativity
        
        editConservativity =
        	  new ChoiceGroup("Conservativity",Choice.EXCLUSIVE);
        // Six conservativity entries. The one whose level equals Conservativity_Percent is
        // selected; if none matches, none is set here.
        editConservativity.append(sd.Conservativity_Names[0], null);
        editConservativity.append(sd.Conservativity_Names[1], null);
        editConservativity.append(sd.Conservativity_Names[2], null);
        editConservativity.append(sd.Conservativity_Names[3], null);
        editConservativity.append(sd.Conservativity_Names[4], null);
        editConservativity.append(sd.Conservativity_Names[5], null);
        if (sd.Conservativity_Percent == sd.Conservativity_Levels[0]){
            editConservativity.setSelectedIndex(0, true);
        }
        else if (sd.Conservativity_Percent == sd.Conservativity_Levels[1])
        {
            editConservativity.setSelectedIndex(1, true);
        }else if (sd.Conservativity_Percent == sd.Conservativity_Levels[2])
        {
            editConservativity.setSelectedIndex(2, true);
        } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[3])
        {
            editConservativity.setSelectedIndex(3, true);
        }else if (sd.Conservativity_Percent == sd.Conservativity_Levels[4])
        {
            editConservativity.setSelectedIndex(4, true);
        }else if (sd.Conservativity_Percent == sd.Conservativity_Levels[5])
        {
            editConservativity.setSelectedIndex(5, true);
        }
        formDiveSettings.append(editConservativity);
        
        formDiveSettings.addCommand(okSettings2Command);
        formDiveSettings.addCommand(cancelSettings2Command);

        formDiveSettings.setCommandListener(this);

        return formDiveSettings;
    }

    /**
     * Builds the open-circuit result screen from the arrays filled by the last calculation. It
     * shows a descent line, one line per stop until 9999, the entry after that marker as the final
     * deco start, gas usage per mix, runtime and oxygen toxicity. It also adds the re-plan and
     * loss-of-gas commands.
     */
    public Form buildDiveDataForm (long[] calculatedProfile,
            long[] calculatedStops,
            long[] calculatedRunTimes,
            long[] usedGas,
            long[] gasMixes,
            long[] IntermediateStops) {



        GCeditFields();

        String algorithmInfo = "";
        String modus = "";
        String diveArrivalGas = "";
        String diveRate = "";

        String decoStart = "";
        if (sd.VPMBalgorithm == true){
        	int conservativitySetting = 0;
        	 // Finds the position of the active conservativity level so its name can be shown;
        	 // index 0 is used when none matches.
        	 if (sd.Conservativity_Percent == sd.Conservativity_Levels[0]){
                 conservativitySetting = 0;
             }
             else if (sd.Conservativity_Percent == sd.Conservativity_Levels[1])
             {
            	 conservativitySetting = 1;
             }else if (sd.Conservativity_Percent == sd.Conservativity_Levels[2])
             {
            	 conservativitySetting = 2;
             } else if (sd.Conservativity_Percent == sd.Conservativity_Levels[3])
             {
            	 conservativitySetting = 3;
             }else if (sd.Conservativity_Percent == sd.Conservativity_Levels[4])
             {
            	 conservativitySetting = 4;
             }else if (sd.Conservativity_Percent == sd.Conservativity_Levels[5])
             {
            	 conservativitySetting = 5;
             }
            algorithmInfo = "VPM-B ("
            			  + sd.Conservativity_Names[conservativitySetting] + ")";
        }
        else
        {
        	algorithmInfo = "ZH-L16B ("
        		+ Long.toString(sd.Gradient_Factor_Lo)+"/"
                  + Long.toString(sd.Gradient_Factor_Hi)
            + ")";
        }

        // The first line shows the time to reach the first depth, never less than 1 min.
        long bottomTime = MathFP.toLong(MathFP.round(RunTimeInitialDescent,0));
        if (bottomTime == 0)
        {
          bottomTime = 1;	
        }
        
        int i=0;
        String diveProfile = diveArrivalGas +
            "0 -> " +
            Long.toString(calculatedProfile[0]) + "m " +
            Long.toString(bottomTime) + "min" +
            "\n";
        while (calculatedProfile[i] != 9999)
        {
        	// Stop_Times_Flag 1 shows stop times, 0 shows run times, and any other value shows
        	// both as "stop (run)". Example: a 6 m stop of 4 min ending at runtime 52 on O2 shows
        	// "6m  4 (52) O2".
        	if (sd.Stop_Times_Flag == 1) // stop times only
        	{
        		diveProfile = diveProfile +
                   Long.toString(calculatedProfile[i]) + "m " +
                   " " +
                   Long.toString(calculatedStops[i]) + "min " +
                   " " + gd.Mix_Name[(int)gasMixes[i]] + "\n";
        	}
        	else if (sd.Stop_Times_Flag == 0) // run times only
        	{
                diveProfile = diveProfile +
                    Long.toString(calculatedProfile[i]) + "m " +
                    " " +
                    Long.toString(calculatedRunTimes[i]) + "min " +
                    " " + gd.Mix_Name[(int)gasMixes[i]] + "\n";
        	}
        	else // stop time and run time
        	{
                diveProfile = diveProfile +
                    Long.toString(calculatedProfile[i]) + "m " +
                    " " +
                    Long.toString(calculatedStops[i]) +
                    " (" + Long.toString(calculatedRunTimes[i]) + ") " +
                    gd.Mix_Name[(int)gasMixes[i]] + "\n";
        	}

            i++;
        }
        // The final deco start is read one position past the 9999 that ends the stops.
        decoStart = Long.toString(calculatedProfile[i+1]) + "m" + "\n";
        i=0;

        while (usedGas[i] != 9999)
        {
        	// Only mixes with more than 1 used are listed. When the cylinder volume is above 1,
        	// the amount is labelled bar and the cylinder size is added.
        	if (usedGas[i] > 1){
        	if (gd.Cylinder_Volume[i] > 1){
        	diveRate = diveRate + gd.Mix_Name[i] +  " " + Long.toString(usedGas[i])+"bar " +
        	Long.toString(gd.Cylinder_Volume[i]) + "ltr" + "\n";
        	}else
        	{
            diveRate = diveRate + gd.Mix_Name[i] +  " " + Long.toString(usedGas[i])+"ltr" +
        	 "\n";	
        	}
        	}
            i++;
        }

        String divetime = Long.toString(this.Complete_Runtime) + "min";
        
        Form resultsDive = new Form("DATA LAST DIVE");
  
        resultsDive.append(
        		new StringItem("Dive Profile\n", diveProfile)
        );
        resultsDive.append(
        		new StringItem("Final Deco Start\n", decoStart)
        );
        resultsDive.append(
        		new StringItem("Deco Settings\n", algorithmInfo
                		+ "\n" + modus
                		)
        );
        resultsDive.append(
        		new StringItem("Gas Usage\n", diveRate)
        );
        resultsDive.append(
        		new StringItem("Total Runtime\n", divetime)
        );
        resultsDive.append(
        		new StringItem("O2 Toxicity\n", "CNS%: " + Long.toString(MathFP.toLong(diveCNS)) + "\n" +
        				"OTU: " + Long.toString(MathFP.toLong(diveseriesOTU)))
        );
        

        calcPlusXmin =
            new Command ("+" + Long.toString(sd.Change_Time) + " min",Command.ITEM,1);
        calcMinusXmin =
            new Command ("-" + Long.toString(sd.Change_Time) + " min",Command.ITEM,1);
        calcPlusXmeter =
            new Command ("+" + Long.toString(sd.Change_Depth) + " meter",Command.ITEM,1);
        calcMinusXmeter =
            new Command ("-" + Long.toString(sd.Change_Depth) + " meter",Command.ITEM,1);
        
        resultsDive.addCommand(okDiveDataCommand);
        resultsDive.addCommand(calcPlusXmin);
        resultsDive.addCommand(calcMinusXmin);
        resultsDive.addCommand(calcPlusXmeter);
        resultsDive.addCommand(calcMinusXmeter);
        // Finds the last dive and counts its deco settings; the loss commands are built for those
        // settings.
        i=0;
        while (dd.Dive_Profile[i][0][0] != 9999)
        { 
        	i++;	
        }
        int y = 0;
        while (dd.Deco_Settings[i-1][y][0] != 999)
        { 
        	y++;	
        }
        // one bailout command per gas of the last level, except the gas already lost
        for (int x = 0; x < y; x++)
        {
          calcBailout[x] =
              new Command ("Loss of " + gd.Mix_Name[(int)dd.Deco_Settings[i-1][x][1]],Command.ITEM,1);
          // In a bailout result the lost gas is left out, so a further loss can only be chosen
          // among the remaining mixes.
          if (bailoutFlag == false){
              resultsDive.addCommand(calcBailout[x]);
          }
          else
          {
        	  if (bailoutGasLoss != (int)dd.Deco_Settings[i-1][x][1])
        	  {
                  resultsDive.addCommand(calcBailout[x]);
        	  }	  
          }
        }
        
        resultsDive.setCommandListener(this);

        return resultsDive;
    }

	/**
	 * Closed-circuit result screen: a descent line with the first level's setpoint, stop lines
	 * with setpoint (or OC in a bailout plan), final deco start, optional gas usage, runtime and
	 * toxicity. In a bailout plan only OK is offered.
	 */
	public Form buildDiveDataFormCCR(long Stop_Depth[], long Stop_Times[], long Stop_Times_Alt[], long Gas_Usage[], long Stop_Gas[], long stopPO2[], long stopMode[]) {	
		int e = 0; // set to 1 when any gas usage is shown
		int i = 0;
		int show = 0;
		long starttime_int;

		String	gasusage = "";
		String	decosettings = "";
		String	str1 = "";
		
		GCeditFields();
		
		// count dives up to the 9999 end marker
        while (dd.Dive_Profile[i][0][0] != 9999) {
			i++;
		}
		
		String modelName;
		if (sd.VPMBalgorithm) {
			
			// Position of the active conservativity level, used for the model name; 0 when none
			// matches.
			if (sd.Conservativity_Percent == sd.Conservativity_Levels[0]) {
				show = 0;
			}
			
			else if (sd.Conservativity_Percent == sd.Conservativity_Levels[1]) {
				show = 1;
			}
			
			else if (sd.Conservativity_Percent == sd.Conservativity_Levels[2]) {
				show = 2;
			}
			
			else if (sd.Conservativity_Percent == sd.Conservativity_Levels[3]) {
				show = 3;
			}
			
			else if (sd.Conservativity_Percent == sd.Conservativity_Levels[4]) {
				show = 4;
			}
			
			else if (sd.Conservativity_Percent == sd.Conservativity_Levels[5]) {
				show = 5;
			}
			
			modelName = "VPM-B" + " (" + sd.Conservativity_Names[show] + ")";
		}
		else {
			
			modelName = "ZH-L16B" + " (" + Long.toString(sd.Gradient_Factor_Lo) + "/" + Long.toString(sd.Gradient_Factor_Hi) + ")";
		}
		starttime_int = MathFP.toLong(MathFP.round(RunTimeInitialDescent, 0));
		
		if (starttime_int == 0) {
			starttime_int = 1;
		}

		// The descent line uses the setpoint of the first level of the last dive; i holds the dive
		// count here.
		str1 += "0 -> " + Long.toString(Stop_Depth[0]) + "m " + Long.toString(starttime_int) + "min " + MathFP.toString(MathFP.round(dd.Dive_Profile[i - 1][0][3], 1)).substring(0,3) + "\n";

		show = 0;
		
		while (Stop_Depth[show] != 9999) {
		
			if (sd.Stop_Times_Flag == 1)
		    	  {  str1 += Long.toString(Stop_Depth[show]) + "m " + Long.toString(Stop_Times[show]) + "min " + gd.Mix_Name[(int) Stop_Gas[show]];
		      }
		      else if (sd.Stop_Times_Flag == 0)
		    	  {  str1 += Long.toString(Stop_Depth[show]) + "m " + Long.toString(Stop_Times_Alt[show]) + "min " + gd.Mix_Name[(int) Stop_Gas[show]];
		      }
		      else
		    	  {  str1 += Long.toString(Stop_Depth[show]) + "m " + Long.toString(Stop_Times[show]) + "(" + Long.toString(Stop_Times_Alt[show]) + ")" + gd.Mix_Name[(int) Stop_Gas[show]];
		      }
			// open circuit stops of a bailout plan show "OC" instead of the ppO2
			if (bailoutCCRFlag) {
				if (stopMode[show] != 0) {
					str1 += " OC\n";
				} else {
					str1 += " " + MathFP.toString(MathFP.round(stopPO2[show], 1)).substring(0,3) + "\n";
				}
			} else {
				str1 += " " + MathFP.toString(MathFP.round(stopPO2[show], 1)).substring(0,3) + "\n";
			}
			show++;
		}
		
		// As in the open-circuit screen, the final deco start is the entry after the 9999 that
		// ends the stops.
		String finaldeco = Long.toString(Stop_Depth[show + 1]) + "m\n";
		
		show = 0;
		
		// e records whether any mix used more than 1, so the gas usage block is shown only then.
		while (Gas_Usage[show] != 9999) {
			if (Gas_Usage[show] > 1) {
				e = 1;
				
				if(gd.Cylinder_Volume[show] > 1) {
					gasusage += gd.Mix_Name[show] + " " + Long.toString(Gas_Usage[show]) + "bar " + Long.toString(gd.Cylinder_Volume[show]) + "ltr\n";
				}
				
				else {
					gasusage += gd.Mix_Name[show] + " " + Long.toString(Gas_Usage[show]) + "ltr\n";
				}
			}
			
			show++;
		}

		
		String runtime = Long.toString(Complete_Runtime) + "min";
		
		Form BrabeNia_DataLastDive = new Form("DATA LAST DIVE");
		BrabeNia_DataLastDive.append(new StringItem("Dive Profile\n", str1));
		BrabeNia_DataLastDive.append(new StringItem("Final Deco Start\n", finaldeco));
		
		if (!bailoutCCRFlag) {
		  BrabeNia_DataLastDive.append(new StringItem("Deco Settings\n", modelName + "\n" + decosettings));
		}
		else {
			BrabeNia_DataLastDive.append(new StringItem("Bailout Profile\n", modelName + "\n" + decosettings));
		}
		if (e == 1) {
			BrabeNia_DataLastDive.append(new StringItem("Gas Usage\n", gasusage));
		}
		
		BrabeNia_DataLastDive.append(new StringItem("Total Runtime\n", runtime));
		BrabeNia_DataLastDive.append(new StringItem("O2 Toxicity\n",
            "CNS%: " + Long.toString(MathFP.toLong(diveCNS)) + "\n" + "OTU: " + Long.toString(MathFP.toLong(diveseriesOTU))));
		
		
		calcPlusXmin = new Command("+" + Long.toString(sd.Change_Time) + " min", Command.ITEM, 1);
		calcMinusXmin = new Command("-" + Long.toString(sd.Change_Time) + " min", Command.ITEM, 1);
		calcPlusXmeter = new Command("+" + Long.toString(sd.Change_Depth) + " meter", Command.ITEM, 1);
		calcMinusXmeter = new Command("-" + Long.toString(sd.Change_Depth) + " meter", Command.ITEM, 1);
		
		BrabeNia_DataLastDive.addCommand(okDiveDataCommand);
		// Outside a bailout plan, the Bailout Plan command is offered only when the last dive has
		// bailout mixes, followed by the four re-plan commands.
		if (!bailoutCCRFlag) {
		  // a bailout plan is only offered when the last dive has deco mixes
		  show = 0;
		  while (dd.Deco_Settings[i - 1][show][0] != 999) {
			show++;
		  }
		
		if (show != 0) {	
    		BrabeNia_DataLastDive.addCommand(calcCCRBailout);
		}
		
		BrabeNia_DataLastDive.addCommand(calcPlusXmin);
		BrabeNia_DataLastDive.addCommand(calcMinusXmin);
		BrabeNia_DataLastDive.addCommand(calcPlusXmeter);
		BrabeNia_DataLastDive.addCommand(calcMinusXmeter);
		}

		BrabeNia_DataLastDive.setCommandListener(this); 
		
		return BrabeNia_DataLastDive; 
	}
	
	
	/**
	 * Entry form for an open-circuit dive. "add" gives empty fields for a new dive; "edit" fills
	 * them from the last dive. addUpdateDive reads these fields back by position and by label, so
	 * the two methods must change together.
	 */
	public Form buildDiveAddEditForm(String addoredit) {	
		int i = 0; //counts divecount
		int j = 0; //counts all gases incl oxygen
		
		while (dd.Dive_Profile[i][0][0] != 9999) {
		    i++;      
		}
		
		while (gd.Fraction_Oxygen[j] != 9999) {
		    j++; 
		}
	    
        
	    String formheader;
	    
        if (addoredit.equals("add")) {
        	formheader = "ADD NEW DIVE";
        }
        else {
        	formheader = "EDIT LAST DIVE";
        }
	    
		Form BrabeNia_addDive = new Form(formheader);
        
		
		// A surface interval is asked for when the new dive is not the first, or when the edited
		// last dive is not the first. && binds before ||.
		if (i > 0 && addoredit.equals("add") || i > 1 && addoredit.equals("edit")) {
			
            String startsurfaceinterval;

            if (addoredit.equals("add")) {
            	startsurfaceinterval = null;
            }
            else {
            	// When editing, the interval before the last dive, Surface_Interval[i - 2], is
            	// shown in hours, so 120 min shows as 2.0.
            	startsurfaceinterval = MathFP.toString(MathFP.round(MathFP.div(MathFP.toFP(dd.Surface_Interval[i-2]), MathFP.toFP(60)),1)).substring(0,3);
            }
            
            
   		    BrabeNia_addDive.append(new StringItem("Surface Interval\n",""));
		    addEditSurfaceInterval = new TextField("(hr)", startsurfaceinterval, 3, TextField.DECIMAL);
		    BrabeNia_addDive.append(addEditSurfaceInterval);
		}
		
		int levels = 0;
	    String startdepth;
	    String starttime;
	    
	    if (addoredit.equals("edit")) {
	    	while (dd.Dive_Profile[i-1][levels][0] != 999) {
		        levels++;
	    	}
	    }
	    
		BrabeNia_addDive.append(new StringItem("Dive Levels\n",""));
		
		// Rows beyond the stored levels of an edited dive start empty.
		for (int n = 0; n < sd.Number_Levels; n++) {
	    
	        if (addoredit.equals("add") || n >= levels) {
		    	startdepth = null;
		    }
		    else {
		    	startdepth = Long.toString(dd.Dive_Profile[i - 1][n][0]);
		    }
	       
	        addEditDiveLevelsDepth[n] = new TextField("Depth (m)", startdepth, 3, TextField.NUMERIC);

	        if (addoredit.equals("add") || n >= levels) {
 		    	starttime = null;
 		    }
 		    else {
 		    	starttime = Long.toString(dd.Dive_Profile[i - 1][n][1]);
 		    }
        
	        addEditDiveLevelsTime[n] = new TextField("Time (min)", starttime, 2, TextField.NUMERIC);

            addEditDiveLevelsGas[n] = new ChoiceGroup(null, Choice.POPUP);
            
		    // Only mixes with flag 0 or 2 can be chosen for a level.
		    for (int z = 0; z < j; z++) {
		    	if (gd.DecoMix_Flag[z] == 0 || gd.DecoMix_Flag[z] == 2) {
	            	addEditDiveLevelsGas[n].append(gd.Mix_Name[z], null);
	            }
		    }

		    if (addoredit.equals("add") || n >= levels) {
		    	addEditDiveLevelsGas[n].setSelectedIndex(0, true);
		    }
		    else {
		    	// The stored mix index is turned into its name and matched against the popup
		    	// entries. The first entry with an equal name is selected.
		    	String gasName = gd.Mix_Name[(int) dd.Dive_Profile[i - 1][n][2]];
		    	int z;
		    	for (z = 0; z < addEditDiveLevelsGas[n].size(); z++) {
		    		if (gasName.equals(addEditDiveLevelsGas[n].getString(z))) {
		    			addEditDiveLevelsGas[n].setSelectedIndex(z, true);
		    			break;
		    		}
		    	}
		   	}
		    
		    BrabeNia_addDive.append(addEditDiveLevelsDepth[n]);
		    BrabeNia_addDive.append(addEditDiveLevelsTime[n]);
	        BrabeNia_addDive.append(addEditDiveLevelsGas[n]);
	 
		} // end dive levels
		
		int decosettings = 0;
	    String switchdepth;
	    String stoptime;

	    int slot;
	    int flag = 0;
	    
	    if (addoredit.equals("edit")) {
	    	while (dd.Deco_Settings[i-1][decosettings][0] != 999) {
		        decosettings++;
	    	}
	    }

		if (BrabeNia_2.MAX_DECO_MIXES > 0) {
			slot = 0;
	
			// One switch depth field per mix with flag 1 or 2, in mix list order. When editing,
			// the field gets the depth of the stored setting that uses that mix index.
			for (int g = 0; g < j; g++) {
			    if (gd.DecoMix_Flag[g] == 1 || gd.DecoMix_Flag[g] == 2) {
		        
					if (addoredit.equals("add")) {
				    	switchdepth = null;
				    }
				    else {
				    	switchdepth = null;
				    	for (int k = 0; k < decosettings; k++) {
				    		if (dd.Deco_Settings[i - 1][k][1] == g) {
						    	switchdepth = Long.toString(dd.Deco_Settings[i - 1][k][0]);
				            	break;
				            }
				        }
				    }
				
				    // The " (m)" suffix is exactly four characters. addUpdateDive and the stop
				    // time label both cut it off to recover the mix name.
				    addEditDecoSwitchDepthGas[slot] = new TextField(gd.Mix_Name[g] + " (m)", switchdepth, 3, TextField.NUMERIC);
						    
				        if (flag == 0) {
				        	BrabeNia_addDive.append(new StringItem("Deco Mix Depths", null));    	
				            flag = 1;
				        }
				    
		            BrabeNia_addDive.append(addEditDecoSwitchDepthGas[slot]);
		      
					slot++;
				}
			}

			if (slot > 0) {
				BrabeNia_addDive.append(new StringItem("Extra Stop Times", null));      	
			    int l = 0;
			
				// Stop time fields pair with the switch fields. When editing, l walks the stored
				// settings in order, one step for each filled switch field.
				for (int k = 0; k < slot; k++) {
			        if (addoredit.equals("add") || addEditDecoSwitchDepthGas[k].size() < 1) {
				    	stoptime = "";
				    }
				    else {
				    	stoptime = Long.toString(dd.Deco_Settings[i-1][l][2]);
				    	l++;
				    }
			
				    // label is the mix name with the trailing " (m)" removed
				    addStopTime[k] = new TextField(addEditDecoSwitchDepthGas[k].getLabel().substring(0,addEditDecoSwitchDepthGas[k].getLabel().length()-4) + " (min)", stoptime, 2, TextField.NUMERIC);
			        BrabeNia_addDive.append(addStopTime[k]);
				}
		
			}
			else {
		        BrabeNia_addDive.append(new StringItem("Deco Mix:", "Last Bottom Gas"));
		    }
		}
		else {
		    BrabeNia_addDive.append(new StringItem("Deco Mix:", "Last Bottom Gas"));
		}
		
		if (addoredit.equals("add")) {
    		BrabeNia_addDive.addCommand(okDiveAddCommand);
    		BrabeNia_addDive.addCommand(cancelDiveAddCommand);
    	}
		else {
			if (addoredit.equals("edit")) {
				BrabeNia_addDive.addCommand(okDiveEditCommand);
	    		BrabeNia_addDive.addCommand(cancelDiveEditCommand);
			}
		}
		
		BrabeNia_addDive.setCommandListener(this);
		
		return BrabeNia_addDive;
	}
	
	// Form for entering or editing a CCR dive
	public Form buildDiveAddEditFormCCR(String addoredit) {	
		// Like the open-circuit form, with a setpoint per level, MAX_CCR_DECO_SETTINGS
		// closed-circuit deco rows, and one depth field per bailout mix. There are no extra stop
		// time fields.
		int i = 0; //counts divecount
		int j = 0; //counts all gases incl oxygen
		
		while (dd.Dive_Profile[i][0][0] != 9999) {
		    i++;      
		}
		
		while (gd.Fraction_Oxygen[j] != 9999) {
		    j++; 
		}
	    
        
	    String formheader;
	    
        if (addoredit.equals("add")) {
        	formheader = "ADD NEW DIVE";
        }
        else {
        	formheader = "EDIT LAST DIVE";
        }
	    
		Form BrabeNia_addDive = new Form(formheader);
        
		// Surface interval
		if (i > 0 && addoredit.equals("add") || i > 1 && addoredit.equals("edit")) {
			
            String startsurfaceinterval;

            if (addoredit.equals("add")) {
            	startsurfaceinterval = null;
            }
            else {
            	startsurfaceinterval = MathFP.toString(MathFP.round(MathFP.div(MathFP.toFP(dd.Surface_Interval[i-2]), MathFP.toFP(60)),1)).substring(0,3);
            }
            
            
   		    BrabeNia_addDive.append(new StringItem("Surface Interval\n",""));
		    addEditSurfaceInterval = new TextField("(hr)", startsurfaceinterval, 3, TextField.DECIMAL);
		    BrabeNia_addDive.append(addEditSurfaceInterval);
		}
		
		// Main dive profile (depth, time, ppO2, diluent gas)
		int levels = 0;
	    String startdepth;
	    String starttime;
	    String startPO2;
	    
	    if (addoredit.equals("edit")) {
	    	while (dd.Dive_Profile[i-1][levels][0] != 999) {
		        levels++;
	    	}
	    }
	    
		BrabeNia_addDive.append(new StringItem("Dive Levels\n",""));
		
		for (int n = 0; n < sd.Number_Levels; n++) {
	    
	        if (addoredit.equals("add") || n >= levels) {
		    	startdepth = null;
		    }
		    else {
		    	startdepth = Long.toString(dd.Dive_Profile[i - 1][n][0]);
		    }
	       
	        addEditDiveLevelsDepth[n] = new TextField("Depth (m)", startdepth, 3, TextField.NUMERIC);

	        if (addoredit.equals("add") || n >= levels) {
 		    	starttime = null;
 		    }
 		    else {
 		    	starttime = Long.toString(dd.Dive_Profile[i - 1][n][1]);
 		    }
        
	        addEditDiveLevelsTime[n] = new TextField("Time (min)", starttime, 2, TextField.NUMERIC);

	        if (addoredit.equals("add") || n >= levels) {
		    	startPO2 = null;
		    }
		    else {
		    	// The stored setpoint is shown in tenths, so 1.3 bar shows as 13.
		    	startPO2 = Long.toString(MathFP.toLong(MathFP.round(MathFP.mul(dd.Dive_Profile[i - 1][n][3], MathFP.toFP(10)),0)));
              }

        addEditDiveLevelsPPO2[n] = new TextField("PPO2 (10*bar)", startPO2, 3, TextField.NUMERIC);    // ppO2 is shown times 10 (1.4 bar shows as 14)

        // ************ Gas list								           
        addEditDiveLevelsGas[n] = new ChoiceGroup("Diluent", Choice.POPUP);            
		    for (int z = 0; z < j; z++) {
		    	if (gd.DecoMix_Flag[z] == 0 || gd.DecoMix_Flag[z] == 2) {
	            	addEditDiveLevelsGas[n].append(gd.Mix_Name[z], null);
	            }
		    }

        // ************ Gas selection
		    if (addoredit.equals("add") || n >= levels) {
		    	addEditDiveLevelsGas[n].setSelectedIndex(0, true);
		    }
		    else {
		    	String gasName = gd.Mix_Name[(int) dd.Dive_Profile[i - 1][n][2]];
		    	int z;
		    	for (z = 0; z < addEditDiveLevelsGas[n].size(); z++) {
		    		if (gasName.equals(addEditDiveLevelsGas[n].getString(z))) {
		    			addEditDiveLevelsGas[n].setSelectedIndex(z, true);
		    			break;
		    		}
		    	}
		   	}
		    
		    BrabeNia_addDive.append(addEditDiveLevelsDepth[n]);
		    BrabeNia_addDive.append(addEditDiveLevelsTime[n]);
	        BrabeNia_addDive.append(addEditDiveLevelsPPO2[n]);
	        BrabeNia_addDive.append(addEditDiveLevelsGas[n]);  // Gases for each dive level
	 
		} // end dive levels
				
		// Begin CCR Deco Settings
		BrabeNia_addDive.append(new StringItem("\nDeco Settings", null));
		
		int ccr_deco_settings = 0;
	    String startdepth2;
	    String startPO2_2;
	    
	    if (addoredit.equals("edit")) {
	    	while (dd.CCR_Deco_Settings[i-1][ccr_deco_settings][0] != 999) {
		        ccr_deco_settings++;
	    	}
	    }	    
		
		// All deco rows are shown. When editing, rows past the stored count start empty. A row is
		// stored only if both depth and setpoint are filled in.
		for (int d = 0; d < BrabeNia_2.MAX_CCR_DECO_SETTINGS; d++) {
		
	        if (addoredit.equals("add") || d >= ccr_deco_settings) {
		    	startdepth2 = null;
		    }
		    else {
		    	startdepth2 = Long.toString(dd.CCR_Deco_Settings[i - 1][d][0]);
		    }
	       
	        addEditDecoCCRDepth[d] = new TextField("Depth (m)", startdepth2, 3, TextField.NUMERIC);

	        if (addoredit.equals("add") || d >= ccr_deco_settings) {
		    	startPO2_2 = null;
		    }
		    else {
		    	startPO2_2 = Long.toString(MathFP.toLong(MathFP.round(MathFP.mul(dd.CCR_Deco_Settings[i - 1][d][2], MathFP.toFP(10)),0)));
              }

        addEditDecoCCRPPO2[d] = new TextField("PPO2 (10*bar)", startPO2_2, 3, TextField.NUMERIC);   // ppO2 is shown times 10 (1.4 bar shows as 14)

        // Gas selection
        addEditDecoCCRGas[d] = new ChoiceGroup("Diluent", Choice.POPUP);           
		    for (int z = 0; z < j; z++) {
		    	if (gd.DecoMix_Flag[z] == 0 || gd.DecoMix_Flag[z] == 2) {
	            	addEditDecoCCRGas[d].append(gd.Mix_Name[z], null);
	            }
		    }

		    if (addoredit.equals("add") || d >= ccr_deco_settings) {
		    	addEditDecoCCRGas[d].setSelectedIndex(0, true);
		    }
		    else {
		    	String gasName = gd.Mix_Name[(int) dd.CCR_Deco_Settings[i - 1][d][1]];
		    	int z;
		    	for (z = 0; z < addEditDecoCCRGas[d].size(); z++) {
		    		if (gasName.equals(addEditDecoCCRGas[d].getString(z))) {
		    			addEditDecoCCRGas[d].setSelectedIndex(z, true);
		    			break;
		    		}
		    	}
		   	}
		    
		    BrabeNia_addDive.append(addEditDecoCCRDepth[d]);
	        BrabeNia_addDive.append(addEditDecoCCRPPO2[d]);
	        BrabeNia_addDive.append(addEditDecoCCRGas[d]);
	 
		} // end ccr deco settings

		BrabeNia_addDive.append(new StringItem(" ", null));	        		
		// Begin Bailout mixes settings
		int decosettings = 0;
	    String switchdepth;

	    int slot;
	    int flag = 0;
	    
	    if (addoredit.equals("edit")) {
	    	while (dd.Deco_Settings[i-1][decosettings][0] != 999) {
		        decosettings++;
	    	}
	    }

		if (BrabeNia_2.MAX_DECO_MIXES > 0) {
			slot = 0;
	
			for (int g = 0; g < j; g++) {
			    if (gd.DecoMix_Flag[g] == 1 || gd.DecoMix_Flag[g] == 2) {
		        
					if (addoredit.equals("add")) {
				    	switchdepth = null;
				    }
				    else {
				    	switchdepth = null;
				    	for (int k = 0; k < decosettings; k++) {
				    		if (dd.Deco_Settings[i - 1][k][1] == g) {
						    	switchdepth = Long.toString(dd.Deco_Settings[i - 1][k][0]);
				            	break;
				            }
				        }
				    }
				
				    // Same label scheme as the open-circuit form, which addUpdateDiveCCR relies on
				    // to find the mix.
				    addEditDecoSwitchDepthGas[slot] = new TextField(gd.Mix_Name[g] + " (m)", switchdepth, 3, TextField.NUMERIC);
						    
				        if (flag == 0) {
				    	BrabeNia_addDive.append(new StringItem("Bailout Mix Depths", null));
				            flag = 1;
				        }
				    
		            BrabeNia_addDive.append(addEditDecoSwitchDepthGas[slot]);
		      
					slot++;
				}
			}
		}
		else {
		    BrabeNia_addDive.append(new StringItem("\nBailout Mixes", "No bailout mixes present"));
		}
				
		if (addoredit.equals("add")) {
    		BrabeNia_addDive.addCommand(okDiveAddCommand);
    		BrabeNia_addDive.addCommand(cancelDiveAddCommand);
    	}
		else {
			if (addoredit.equals("edit")) {
				BrabeNia_addDive.addCommand(okDiveEditCommand);
	    		BrabeNia_addDive.addCommand(cancelDiveEditCommand);
			}
		}
		
		BrabeNia_addDive.setCommandListener(this);
		
		return BrabeNia_addDive;
	}

   /**
    * Writes the open-circuit form into dd. The target is the slot after the last dive for "add"
    * and the last dive otherwise. Valid level rows are packed from index 0; rows with an empty
    * field or an out-of-range depth or time are skipped.
    */
   private void addUpdateDive (String AddOrUpdateDive){
      int currentDive = 0;
      int currentLevel = 0;
      while (dd.Dive_Profile[currentDive][0][0] != 9999L) {
         currentDive++;
      }
      int write_dive;
      if (AddOrUpdateDive.equals("add")) {
         write_dive = currentDive;
      } else {
         write_dive = currentDive - 1;
      }

      long levelDepth, levelTime;
      String levelDepthText, levelTimeText, levelGas;
      int toGas = 0;
      for (int i = 0; i < sd.Number_Levels; i++) {
         levelDepthText = addEditDiveLevelsDepth[i].getString();
         levelTimeText = addEditDiveLevelsTime[i].getString();
         // The popup name is turned into a mix index by searching Mix_Name. The first equal name
         // wins, and toGas keeps its earlier value if nothing matches.
         levelGas = addEditDiveLevelsGas[i].getString(addEditDiveLevelsGas[i].getSelectedIndex());
         for (int l = 0; l < BrabeNia_2.MAX_MIXES; l++) {
            if (levelGas.equals(gd.Mix_Name[l])) {
               toGas = l;
               break;
            }
         }
         if(addEditDiveLevelsDepth[i].size() == 0 || addEditDiveLevelsTime[i].size() == 0 ) continue;
         levelDepth = Long.parseLong(levelDepthText);
         levelTime = Long.parseLong(levelTimeText);
         // Depth must be 1 to MAX_DIVE_DEPTH and time at least 1. For example, 45 m for 20 min is
         // stored, while 0 m is dropped.
         if (((levelDepth > 0) && (levelDepth <= BrabeNia_2.MAX_DIVE_DEPTH)) && (levelTime > 0)) {
            dd.Dive_Profile[write_dive][currentLevel][0] = levelDepth;
            dd.Dive_Profile[write_dive][currentLevel][1] = levelTime;
            dd.Dive_Profile[write_dive][currentLevel][2] = toGas;
            currentLevel++;
         }
      }
      long surfaceTime;
      dd.Dive_Profile[write_dive][currentLevel][0] = 999;  // End of dive
      
      // only dives after the first one have a surface interval
      if (write_dive > 0) {
         if (addEditSurfaceInterval.size() != 0) {
            // Entered in hours. Values above 100 are capped, then converted to minutes, so 1.5
            // becomes 90.
            surfaceTime = MathFP.toFP(addEditSurfaceInterval.getString());
            if (surfaceTime > MathFP.toFP(100)) {
               surfaceTime = MathFP.toFP(100);
            }
            surfaceTime = MathFP.toLong(MathFP.mul(surfaceTime, MathFP.toFP(60)));
            if (addEditSurfaceInterval.size() == 0) {
              dd.Surface_Interval [write_dive - 1] = 0;
            } else {
              dd.Surface_Interval [write_dive - 1] = surfaceTime;
            }
         } else {
            // no surface interval entered: the dive is not stored
            currentLevel = 0;
         }
      }

      // Mark the end of the dive list
      if (currentLevel == 0) {
            // With no stored level, or a missing surface interval, this slot becomes the end
            // marker and the dive is discarded. Otherwise the next slot closes the list.
            dd.Dive_Profile[write_dive][0][0] = 9999;
      } else {
         dd.Dive_Profile[write_dive + 1][0][0] = 9999;
      }
      // Count the deco mixes
      int numberOfDecoMixes = 0;
      // The number of switch fields equals the number of mixes with flag 1 or 2, as the form built
      // them.
      int i = 0;
      while (gd.Fraction_Oxygen[i] != 9999L) {
         if (gd.DecoMix_Flag[i] == 1 || gd.DecoMix_Flag[i] == 2) {
            numberOfDecoMixes++;
         }
        i++;
      }
      // Decomix screen
      // store the decomixes
      currentLevel = 0;
      for (int x = 0; x < numberOfDecoMixes; x++) {
         if (addEditDecoSwitchDepthGas[x].size() > 0) {
           long defaultDepth = Long.parseLong(addEditDecoSwitchDepthGas[x].getString());
           // Cuts the " (m)" suffix from the label to get the mix name, so "EAN50 (m)" gives
           // "EAN50".
           String defaultGas = addEditDecoSwitchDepthGas[x].getLabel().substring(0, addEditDecoSwitchDepthGas[x].getLabel().length() - 4);
           for (int l = 0; l < BrabeNia_2.MAX_MIXES; l++) {
              if (defaultGas.equals(gd.Mix_Name[l])) {
                 toGas = l;
                 break;
              }
           }
           dd.Deco_Settings[write_dive][currentLevel][0] = defaultDepth;
           dd.Deco_Settings[write_dive][currentLevel][1] = toGas;
           // An empty stop time is stored as 0.
           if (addStopTime[x].getString().length() == 0) {
             dd.Deco_Settings[write_dive][currentLevel][2] = 0;
           } else {
             dd.Deco_Settings[write_dive][currentLevel][2] = Long.parseLong(addStopTime[x].getString());
           }
           currentLevel++;
         }
         // At most MAX_DECO_MIXES deco settings are stored.
         if (currentLevel == BrabeNia_2.MAX_DECO_MIXES) {
            break;
         }
      }
      // Mark the end of the deco settings
      dd.Deco_Settings[write_dive][currentLevel][0] = 999;
      // Null any old values from ccr deco settings
      dd.CCR_Deco_Settings[write_dive][0][0] = 999;
   }

   /**
    * Writes the CCR form into dd. Each level also needs a setpoint, typed in tenths and stored in
    * fixed point: 13 becomes 1.3, which must be above 0 and at most MAX_PO2.
    */
   private void addUpdateDiveCCR (String AddOrUpdateDive){
      int currentDive = 0;
      int currentLevel = 0;
      while (dd.Dive_Profile[currentDive][0][0] != 9999L) {
        currentDive++;
       }
       int write_dive;
       if (AddOrUpdateDive.equals("add")) {
          write_dive = currentDive;
       } else {
          write_dive = currentDive - 1;
       } 
       long levelDepth, levelTime, levelPPO2;
       String levelDepthText, levelTimeText, levelPPO2Text, levelGas;
       int toGas = 0;
       long lastLevelDepth = 0;

       for (int i = 0; i < sd.Number_Levels; i++) {
          levelDepthText = addEditDiveLevelsDepth[i].getString();
          levelTimeText = addEditDiveLevelsTime[i].getString();
          levelPPO2Text = addEditDiveLevelsPPO2[i].getString();
          levelGas = addEditDiveLevelsGas[i].getString(addEditDiveLevelsGas[i].getSelectedIndex());
          for (int l = 0; l < BrabeNia_2.MAX_MIXES; l++) {
             if (levelGas.equals(gd.Mix_Name[l])) {
                toGas = l;
                break;
             }
          }
          // store depth time and gas in memory
          if(addEditDiveLevelsDepth[i].size() == 0 || addEditDiveLevelsTime[i].size() == 0 || addEditDiveLevelsPPO2[i].size() == 0) continue;
          levelDepth = Long.parseLong(levelDepthText);
          levelTime = Long.parseLong(levelTimeText);
          levelPPO2 = MathFP.toFP(levelPPO2Text);
          levelPPO2 = MathFP.div(levelPPO2, MathFP.toFP(10));
          if (((levelDepth > 0) && (levelDepth <= BrabeNia_2.MAX_DIVE_DEPTH)) 
                && (levelTime > 0) && levelPPO2 > 0 && levelPPO2 <= MathFP.toFP(BrabeNia_2.MAX_PO2)) {
            dd.Dive_Profile[write_dive][currentLevel][0] = levelDepth;
            dd.Dive_Profile[write_dive][currentLevel][1] = levelTime;
            dd.Dive_Profile[write_dive][currentLevel][2] = toGas;
            dd.Dive_Profile[write_dive][currentLevel][3] = levelPPO2;
            // Bailout depths are checked against the depth of the last stored level.
            lastLevelDepth = levelDepth;
                       
            // Increment level number
            currentLevel++;
          }
       }
       dd.Dive_Profile[write_dive][currentLevel][0] = 999;  // End of dive

       long surfaceTime;
         
       // only dives after the first one have a surface interval
       if (write_dive > 0) {
          if (addEditSurfaceInterval.size() != 0) {
             surfaceTime = MathFP.toFP(addEditSurfaceInterval.getString());
             if (surfaceTime > MathFP.toFP(100)) {
                surfaceTime = MathFP.toFP(100);
             }
             surfaceTime = MathFP.toLong(MathFP.mul(surfaceTime, MathFP.toFP(60)));
             if (addEditSurfaceInterval.size() == 0) {
                dd.Surface_Interval [write_dive - 1] = 0;
             } else {
                dd.Surface_Interval [write_dive - 1] = surfaceTime;
             }
          } else {
             // no surface interval entered: the dive is not stored
             currentLevel = 0;
          }
       }

       // Mark the end of the dive list
       if (currentLevel == 0) {
            dd.Dive_Profile[write_dive][0][0] = 9999;
       } else {
          dd.Dive_Profile[write_dive + 1][0][0] = 9999;
       }
       // Count the deco mixes
       int numberOfDecoMixes = 0;
       boolean deepDecoMix = false;
       boolean optimalDecoGas = false;
       int i = 0;
       while (gd.Fraction_Oxygen[i] != 9999L) {
          if (gd.DecoMix_Flag[i] == 1 
                || gd.DecoMix_Flag[i] == 2) {
             numberOfDecoMixes++;
          }
          i++;
       }
         
       // store the bailout mixes; one of them must be usable from the last level depth
       currentLevel = 0;
       for (int x = 0; x < numberOfDecoMixes; x++) {
          if (addEditDecoSwitchDepthGas[x].size() > 0) {
             optimalDecoGas = true;
             long defaultDepth = Long.parseLong(addEditDecoSwitchDepthGas[x].getString());
             String defaultGas = addEditDecoSwitchDepthGas[x].getLabel().substring(0, addEditDecoSwitchDepthGas[x].getLabel().length() - 4);
             for (int l = 0; l < BrabeNia_2.MAX_MIXES; l++) {
                if (defaultGas.equals(gd.Mix_Name[l])) {
                   toGas = l;
                   break;
                }
             }
          
             // A bailout mix counts as deep when its switch depth is at or below the last level.
             // With a 40 m last level, a mix set to 40 m qualifies and one set to 21 m does not.
             if (defaultDepth >= lastLevelDepth) {
                deepDecoMix = true;
             }
             dd.Deco_Settings[write_dive][currentLevel][0] = defaultDepth;
             dd.Deco_Settings[write_dive][currentLevel][1] = toGas;
             dd.Deco_Settings[write_dive][currentLevel][2] = 0; 
             currentLevel++;
          }
          if (currentLevel == BrabeNia_2.MAX_DECO_MIXES) {
             break;
          }
       }
       dd.Deco_Settings[write_dive][currentLevel][0] = 999;
       // If no bailout mix reaches the last level, all bailout settings are dropped. When any were
       // entered, deepBailOutMixError makes the save handler show an alert.
       if (!deepDecoMix) {
            dd.Deco_Settings[write_dive][0][0] = 999;
            if (optimalDecoGas) {
               deepBailOutMixError = true;
            }
         }
       currentLevel = 0;
       // Closed-circuit deco rows need both depth and setpoint. The setpoint is range-checked like
       // the level setpoints; the depth is stored as typed.
       for (int x = 0; x < BrabeNia_2.MAX_CCR_DECO_SETTINGS; x++) {
          String depthText = addEditDecoCCRDepth[x].getString();
          String ppo2Text = addEditDecoCCRPPO2[x].getString();
          String decoGas = addEditDecoCCRGas [x].getString(addEditDecoCCRGas[x].getSelectedIndex());
          if (addEditDecoCCRDepth[x].size() != 0 && addEditDecoCCRPPO2[x].size() != 0) {

             // Get deco depth and deco mix num to convert to memory format before storing
             long depth = Long.parseLong(depthText);
             long ppo2 = MathFP.toFP(ppo2Text);
             ppo2 = MathFP.div(ppo2, MathFP.toFP(10));
             for (int l = 0; l < BrabeNia_2.MAX_MIXES; l++) {
                if (decoGas.equals(gd.Mix_Name[l])) {
                   toGas = l;
                   break;
                }
             }
             if (ppo2 > 0 && ppo2 <= MathFP.toFP(BrabeNia_2.MAX_PO2)) {
                dd.CCR_Deco_Settings[write_dive][currentLevel][0] = depth;
                dd.CCR_Deco_Settings[write_dive][currentLevel][1] = toGas;
                dd.CCR_Deco_Settings[write_dive][currentLevel][2] = ppo2;
                currentLevel++;
             } 
          } 
       }
       // Mark the end of the CCR deco settings
       dd.CCR_Deco_Settings[write_dive][currentLevel][0] = 999;
   }
   
   // Null a bunch of fields that may have been created when creating a new dive
   // Set to null incase we use them when you create another dive
    private void GCeditFields() {
       // Called by most form builders. Clears the per-row field arrays from index 1 upward and
       // every single edit field, so the next form builds its own. Input must therefore be read
       // before any of those builders runs.
       for (int i = 1; i < BrabeNia_2.MAX_LEVELS; i++) {
          addEditDiveLevelsDepth[i] = null;
          addEditDiveLevelsTime[i] = null;
          addEditDiveLevelsPPO2[i] = null;
          addEditDiveLevelsGas[i] = null;
       }
       for (int i = 1; i < BrabeNia_2.MAX_CCR_DECO_SETTINGS; i++) {
          addEditDecoCCRDepth [i] = null;
          addEditDecoCCRPPO2[i] = null;
          addEditDecoCCRGas[i] = null;
       }
       for (int i = 1; i < BrabeNia_2.MAX_DECO_MIXES; i++) {
          addStopTime[i] = null;
       }
       for (int i = 1; i < BrabeNia_2.MAX_MIXES; i++) {
          mixOxygen[i] = null;
          mixHelium[i] = null;
          CylinderVolume[i] = null;
          editDecoMixFlag[i] = null;
          addEditDecoSwitchDepthGas[i] = null;
       }
       addEditSurfaceInterval = null;
       startViewChoice = null;
       editNumberLevels = null;
        OCSCRCCRChoice = null;
        stopOrRunTimeChoice = null;
        editAltitude_of_Dive = null;
        editGradient_Factor_Lo = null;
        editGradient_Factor_Hi = null;
        editRMV_During_Dive = null;
        editRMV_During_Deco = null;
        editRate_Initial_Descent = null;
        editRate_During_Dive = null;
        editRate_During_Deco = null;
        editRate_Last_Deco_Stop = null;
        editDeco_Stop_Step_Size = null;
        editLast_Deco_Stop_Depth = null;
        editMax_PO2_Dive = null;
        editMax_PO2_Deco = null;
        mixO2TopText = null;
        mixHeTopText = null;
        mixO2EndText = null;
        mixHeEndText = null;
        mixPEndText = null;
        mixO2StartText = null;
        mixHeStartText = null;
        mixPStartText = null;
        mixTText = null;
        mixVText = null;
        mixFillO2First = null;
        registrationKeyEntered = null;
        bestmixmaxEND = null;
        bestmixDepth = null;
        bestmixPPO2 = null;
        bestmixO2narcotic = null;
        algorithmChoice = null;
        editCriticalVolume = null;
        editConservativity = null;
        editCustomChangeTime = null;
        editCustomChangeDepth = null;
    }
    
/* getBarometricPressure
 * Surface pressure at the dive altitude, rescaled when the VPM-B algorithm is used
*/
    private long getBarometricPressure(long altitude) {
       // Reads sd.Altitude_of_Dive, which is the value every caller passes. For VPM-B the result
       // is divided by 10.1325 and multiplied by 10, so 10.1325 becomes 10.
       long atp = sd.calcBarometricPressure(sd.Altitude_of_Dive);
       if (sd.VPMBalgorithm) {
          atp = MathFP.mul(MathFP.div(atp, MathFP.toFP("10.1325")), MathFP.toFP(10));
       }
       return atp;
    }

    public static void disp(long m){
        // Prints a plain long to standard output.
        System.out.println(Long.toString(m));
    }

    public static void dispFP(long m){
        // Prints a MathFP value as decimal text to standard output.
        System.out.println(MathFP.toString(m));
    }

    public static void disp(int m){
        System.out.println(Integer.toString(m));
    }
    
    public static void disp(String s){
        System.out.println(s);
    }

}
