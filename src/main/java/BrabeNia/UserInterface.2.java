package BrabeNia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class UserInterface extends Thread implements CommandListener {
  /**
   * passed where Alert.FOREVER is passed elsewhere, and Alert timeouts are in milliseconds.
   */
  private static int AlertTimeSplashRegistration = 1000;
  public boolean bailoutFlag = false;
  public int bailoutGasLoss;
  public boolean bailoutCCRFlag = false;
  private SettingsData sd;
  private GasData gd;
  private DiveData dd;
  private CalculateDiveSeries calcDS;
  private CalculateDiveSeriesVPMB calcDSVPMB;
  private GasMixing calcGasMixing;
  private Display display;
  private BrabeNia_2 JD;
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
  private Command exitCommand = new Command(startTextCommandExit, Command.ITEM, 1);
  private Command diveSerieCommand = new Command(startTextCommandDiveSerie, Command.ITEM, 1);
  private Command mixesCommand = new Command(startTextCommandMixes, Command.ITEM, 1);
  private Command settingsCommand = new Command(startTextCommandSettings, Command.ITEM, 1);
  private Command settings2Command = new Command(startTextCommandSettings2, Command.ITEM, 1);
  private Command registerCommand = new Command(startTextCommandRegister, Command.ITEM, 1);
  private Command aboutCommand = new Command(startTextCommandAbout, Command.ITEM, 1);
  private Command toolsCommand = new Command(startTextCommandMixTool, Command.ITEM, 1);
  private Command bestmixToolCommand = new Command("Best Mix", Command.ITEM, 1);
  private Command toppingToolCommand = new Command("VdW Mix Topping", Command.ITEM, 1);
  private Command mixToolCommand = new Command("VdW Gas Mixing", Command.ITEM, 1);
  private Command exitToolCommand = new Command("Main Menu", Command.ITEM, 1);
  private Command calcMixCommand = new Command("Calculate", Command.ITEM, 1);
  private Command backMixCommand = new Command("Back", Command.ITEM, 1);
  private Command calcToppingCommand = new Command("Calculate", Command.ITEM, 1);
  private Command backToppingCommand = new Command("Back", Command.ITEM, 1);
  private Command calcBestmixCommand = new Command("Calculate", Command.ITEM, 1);
  private Command backBestmixCommand = new Command("Back", Command.ITEM, 1);
  private Command calculateCommand;
  private Command calculateCommand2;
  private Command addDiveCommand = new Command(diveSerieTextCommandAddDive, Command.ITEM, 1);
  private Command editLastDiveCommand = new Command(diveSerieTextCommandEditLastDive, Command.ITEM, 1);
  private Command deleteLastDiveCommand = new Command(diveSerieTextCommandDeleteLastDive, Command.ITEM, 1);
  private Command deleteDiveSerieCommand = new Command(diveSerieTextCommandDeleteSerie, Command.ITEM, 1);
  private Command mainMenuCommand = new Command(diveSerieTextCommandOptions, Command.ITEM, 1);
  private Command okMixCommand = new Command(mixesTextCommandOK, Command.OK, 1);
  private Command cancelMixCommand = new Command(mixesTextCommandCancel, Command.BACK, 1);
  private Command okSettingsCommand = new Command(settingsTextCommandOK, Command.OK, 1);
  private Command cancelSettingsCommand = new Command(settingsTextCommandCancel, Command.BACK, 1);
  private Command okSettings2Command = new Command(settingsTextCommandOK, Command.OK, 1);
  private Command cancelSettings2Command = new Command(settingsTextCommandCancel, Command.BACK, 1);
  private Command okDiveDataCommand = new Command("OK", Command.OK, 1);
  private Command calcPlusXmin;
  private Command calcMinusXmin;
  private Command calcPlusXmeter;
  private Command calcMinusXmeter;
  private Command calcCCRBailout = new Command("Bailout Plan", Command.ITEM, 1);
  private Command[] calcBailout;
  private Command okDiveAddCommand;
  private Command cancelDiveAddCommand;
  private Command okDiveEditCommand;
  private Command cancelDiveEditCommand;
  private Command okRegisterCommand;
  private Command cancelRegisterCommand;
  private boolean deepBailOutMixError;
  private boolean OCPPO2Error;
  private ChoiceGroup startViewChoice;
  private TextField editNumberLevels;
  private ChoiceGroup OCSCRCCRChoice;
  private ChoiceGroup stopOrRunTimeChoice;
  private TextField editAltitude_of_Dive;
  private TextField editGradient_Factor_Lo;
  private TextField editGradient_Factor_Hi;
  private TextField editRMV_During_Dive;
  private TextField editRMV_During_Deco;
  private TextField editRate_Initial_Descent;
  private TextField editRate_During_Dive;
  private TextField editRate_During_Deco;
  private TextField editRate_Last_Deco_Stop;
  private TextField editDeco_Stop_Step_Size;
  private TextField editLast_Deco_Stop_Depth;
  private TextField editMax_PO2_Dive;
  private TextField editMax_PO2_Deco;
  private ChoiceGroup algorithmChoice;
  private ChoiceGroup editCriticalVolume;
  private ChoiceGroup editConservativity;
  private TextField mixTText;
  
  /**
   * handles every command from every screen. Each block compares c with one Command object, and a
   * field still null never matches. Several blocks show an alert, then the next form, through
   * setCurrent(alert, form).
   */
  public void commandAction(Command c, Displayable d) {
    // all forms, calculators and the alert are dropped before the next screen is built, so only
    // the screen built below stays reachable. A calculation thread already started keeps running
    // even though its reference is cleared here.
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
    calcDS =null;
    calcDSVPMB =null;
    calcGasMixing = null;
    alertScreen = null;
    System.gc();
    // both bailout flags are cleared on every command, so only the bailout commands below leave
    // them set for the run they start.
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
      alertScreen = buildAlert("BrabeNia" + " " + "4.0 - Metric", "Please read the manual on www.divetool.example/manual.html\n", AlertType.INFO, Alert.FOREVER);
      startForm = buildStartForm();
      display.setCurrent(alertScreen, startForm);
      // the display now holds the alert, so the field is no longer needed.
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
    // all three tool screens go back to the tools menu.
    if (c == backMixCommand || c == backToppingCommand || c == backBestmixCommand) {
      toolsForm = buildToolsForm();
      display.setCurrent(toolsForm);
    }
    if (c == calcMixCommand) {
      int isError = 0;
      // every field is checked and errors are gathered in one flag, so the user gets a single
      // alert. mixT is required but has no range check.
      if (mixO2EndText.size() != 0) {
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
      // the start pressure must be strictly below the end pressure.
      if (mixPStart >= mixPEnd)
        isError = 1;
      // O2 + He above 100% cannot be a valid mix, for either the start or the end gas.
      if (mixO2Start + mixHeStart > 100)
        isError = 1;
      if (mixO2End + mixHeEnd > 100)
        isError = 1;
      if (isError == 1) {
        mixToolForm = buildMixToolForm();
        alertScreen = buildAlert("ERROR", "Please check the values!", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, mixToolForm);
      } else {
        // any error from an earlier run is cleared before the new thread starts. The wait form is
        // shown while the thread computes.
        computationError = null;
        calcGasMixing = new GasMixing(JD, this, "mix");
        calcGasMixing.start();
        infoCalculationForm = buildInfoCalculationForm();
        display.setCurrent(infoCalculationForm);
      }
    }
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
      // topping reuses the end pressure, start gas, temperature and volume fields of the mix tool,
      // and only the top gas fields are its own.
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
        calcGasMixing = new GasMixing(JD, this, "top");
        calcGasMixing.start();
        infoCalculationForm = buildInfoCalculationForm();
        display.setCurrent(infoCalculationForm);
      }
    }
    if (c == calcBestmixCommand) {
      String bestmixAnswer;
      if ((bestmixDepth.size() != 0) && (bestmixPPO2.size() != 0) && (bestmixmaxEND.size() != 0)) {
        long Deap = MathFP.toFP(bestmixDepth.getString());
        // PPO2 is typed in tenths of a bar, so "14" becomes 1.4.
        long maxPPO2 = MathFP.div(MathFP.toFP(bestmixPPO2.getString()), MathFP.toFP(10));
        long mixEND = MathFP.toFP(bestmixmaxEND.getString());
        int o2narc = 0;
        if (bestmixO2narcotic.getString(bestmixO2narcotic.getSelectedIndex()).equals("Yes")) {
          o2narc = 1;
        }
        long Patm = getBarometricPressure(sd.Altitude_of_Dive);
        // O2 percent is the largest whole value keeping PPO2 at or under the limit at depth:
        // floor(PPO2 * 100 * 10 / (Deap + Patm)). Patm is added to a depth, so it must be in the
        // same unit. With Patm 10, PPO2 1.4 and depth 40 this gives floor(1400 / 50) = 28.
        long mixO2 = MathFP.floor(MathFP.div(MathFP.mul(MathFP.mul(maxPPO2, MathFP.toFP(100)), MathFP.toFP(10)), (Deap + Patm)));
        long mixN2 = 0;
        long mixHe = 0;
        if (o2narc != 0) {
          // when O2 counts as narcotic, N2 + O2 together must not exceed the narcotic share of air
          // at END. With END 30, depth 40 and Patm 10: 40 * 100 / 50 = 80, minus O2 28 gives N2 52
          // and He 20.
          mixN2 = MathFP.floor(MathFP.div(MathFP.mul((mixEND + Patm), MathFP.toFP(100)), (Deap + Patm)) - mixO2);
        } else {
          // when O2 is not narcotic, only N2 is limited, to the 79% N2 of air at END. With END 30,
          // depth 40 and Patm 10: 40 * 79 / 50 = 63.2, floored to 63, leaving He 9 beside O2 28.
          mixN2 = MathFP.floor(MathFP.div(MathFP.mul((mixEND + Patm), MathFP.toFP(79)), (Deap + Patm)));
        }
        // if O2 and the allowed N2 already reach 100%, no helium is needed, and N2 is cut back so
        // the three parts still sum to 100.
        if ((mixN2 + mixO2) < MathFP.toFP(100)) {
          mixHe = MathFP.toFP(100) - mixN2 - mixO2;
        } else {
          mixN2 = MathFP.toFP(100) - mixO2;
          mixHe = 0;
        }
        long mixEAD = 0;
        if (o2narc != 0) {
          // END is worked back from the floored fractions, so it can differ slightly from the
          // requested value. Example: N2 63 gives 63 / 79 * 50 - 10 = 29.87, shown as 30.
          mixEAD = MathFP.mul(MathFP.div((mixN2 + mixO2), MathFP.toFP(100)), (Deap + Patm)) - Patm;
        } else {
          mixEAD = MathFP.mul(MathFP.div(mixN2, MathFP.toFP(79)), (Deap + Patm)) - Patm;
        }
        // shallow depths can give a negative equivalent depth, so it is clamped to the surface.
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
    if (c == deleteLastDiveCommand) {
      int diveIndex = 0;
      // diveIndex ends as the number of dives in the series.
      while (dd.Dive_Profile[diveIndex][0][0] != 9999L) {
        diveIndex++;
      }
      // with no dives there is nothing to remove, but the data is still saved.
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
      // the algorithm is flipped for this run, and the flipped choice stays in sd for later runs.
      // It is not saved here.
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
      // Change_Time is added to column 1 of the last segment of the last dive, found by the 9999
      // and 999 ends, and then the series is recalculated.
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
      // the time is lowered only while it is above 5. Otherwise nothing is recalculated and the
      // screen stays as it is.
      if (dd.Dive_Profile[diveIndex - 1][decoIndex - 1][1] > 5 ) {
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
    if (c == calcPlusXmeter) {
      int diveIndex = 0;
      while (dd.Dive_Profile[diveIndex][0][0] != 9999L) {
        diveIndex++;
      }
      int decoIndex = 0;
      while (dd.Dive_Profile[diveIndex - 1][decoIndex][0] != 999L) {
        decoIndex++;
      }
      // Change_Depth is added to column 0 of the last segment of the last dive.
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
      // the depth is lowered only while it is above 10. Otherwise nothing is recalculated and the
      // screen stays as it is.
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
    // this block runs after every command, not only bailout ones. It walks to the 9999 end of the
    // series, so that sentinel must always be present in Dive_Profile.
    int diveIndex = 0;
    while (dd.Dive_Profile[diveIndex][0][0] != 9999L) {
      diveIndex++;
    }
    if (diveIndex > 0) {
      int decoIndex = 0;
      while (dd.Deco_Settings[diveIndex - 1][decoIndex][0] != 999L) {
        decoIndex++;
      }
      // bailout command i belongs to deco slot i of the last dive. The lost gas is read from
      // column 1 of that slot, and bailoutFlag is set before start() so the new thread sees it.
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
    if (c == okMixCommand) {
      boolean decoDefined = false;
      boolean isError = false;
      int maxMixesCount = 0;
      while (gd.Fraction_Oxygen[maxMixesCount] != 9999L) {
        maxMixesCount++;
      }
      int mixIndex = 0;
      long mixO2;
      long mixHe;
      long mixN2;
      long mixVolume;
      int mixFlag;
      String mixName;
      int decoMixesCount = 0;
      // rows are packed into gd in screen order, and decoMixesCount is the write position. A row
      // with an empty O2 field is skipped, and so is a row that fails the checks below, so it
      // takes no slot.
      while ((mixIndex < BrabeNia_2.MAX_MIXES)) {
        if (mixOxygen[mixIndex].size() != 0) {
          mixO2 = Long.parseLong(mixOxygen[mixIndex].getString());
          if (mixHelium[mixIndex].size() != 0) {
            mixHe = Long.parseLong(mixHelium[mixIndex].getString());
          } else {
            // an empty He field means 0% He, and an empty volume field means 24.
            mixHe = 0;
          }
          if (this.CylinderVolume[mixIndex].size() != 0) {
            mixVolume = Long.parseLong(this.CylinderVolume[mixIndex].getString());
          } else {
            mixVolume = 24;
          }
          // Deco and Bailout map to flag 1, and Bottom and Diluent to 0. Any other label maps to
          // 2. Only flags 0 and 2 satisfy the need for a bottom or diluent mix.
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
          // for an unregistered copy, a mix over the O2 or He limit is not stored. The other rows
          // are still written into gd in memory, but nothing is saved because the error path is
          // taken.
          if ((JD.registered == false) && (((mixO2 > BrabeNia_2.MAX_O2) || (mixHe > BrabeNia_2.MAX_HE)))) {
            // skip this mix but keep checking the remaining ones
            isError = true;
            mixIndex++;
            continue;
          }
          mixN2 = 100 - mixO2 - mixHe;
          // a mix is kept only with O2 from 5 to 100, He of 0 or more, O2 + He of at most 100 and
          // a volume above 0. Any other row is dropped without an alert.
          if ((mixHe >= 0) && (mixVolume > 0) && (mixO2 <= 100) && (mixO2 >= 5) && ((mixO2 + mixHe) <= 100)) {
            // changing the gas of a row that existed before empties the dive series. The emptied
            // series reaches storage only through the saveDiveData call further down.
            if ((mixIndex < maxMixesCount) && ((mixO2 != gd.Fraction_Oxygen[decoMixesCount]) || (mixHe != gd.Fraction_Helium[decoMixesCount]))) {
              dd.Dive_Profile[0][0][0] = 9999L;
            }
            gd.Fraction_Oxygen[decoMixesCount] = mixO2;
            gd.Fraction_Helium[decoMixesCount] = mixHe;
            gd.Fraction_Nitrogen[decoMixesCount] = mixN2;
            gd.Cylinder_Volume[decoMixesCount] = mixVolume;
            gd.DecoMix_Flag[decoMixesCount] = mixFlag;
            // names follow the gas. 100% O2 is "O2", 21/0 is "Air", 32/0 is "EAN32" and 18/45 is
            // "18/45".
            if (mixO2 == 100) {
              mixName = "O2";
            } else if (mixO2 == 21 && mixHe == 0) {
              mixName = "Air";
            } else if (mixHe == 0) {
              mixName = "EAN" + Long.toString(mixO2);
            } else {
              mixName = Long.toString(mixO2) + "/" + Long.toString(mixHe);
            }
            gd.Mix_Name[decoMixesCount] = mixName;
            decoMixesCount++;
          }
        }
        mixIndex++;
      }
      // the list ends with a 9999 sentinel. The loop at the top of this block counts mixes up to
      // that sentinel.
      gd.Fraction_Oxygen[decoMixesCount] = 9999L;
      if (isError) {
        mixesForm = buildMixesForm();
        alertScreen = buildAlert("ERROR", "Unregistered Version: max. " + Long.toString(BrabeNia_2.MAX_O2) + "% O2 " + "and" + " "
        + Long.toString(BrabeNia_2.MAX_HE) + "% He!", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, mixesForm);
      } else if (decoDefined) {
        saveGasData();
        // dive data is written only when the series was emptied above, so storage matches the new
        // mixes.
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
    if (c == okSettingsCommand) {
      boolean isError = false;
      boolean typeChanged = false;
      int newType = 0;
      // fields that pass their check are written to sd at once, even when another field fails. On
      // error they stay changed in memory but are not saved.
      sd.startView = startViewChoice.getSelectedIndex();
      if (editNumberLevels.size() != 0) {
        long numberLevels = Integer.parseInt(editNumberLevels.getString());
        if ((numberLevels < 1) || (numberLevels > BrabeNia_2.MAX_LEVELS)) {
          isError = true;
        } else {
          sd.Number_Levels = (int) numberLevels;
        }
      } else {
        isError = true;
      }
      // a choice other than OC or CCR leaves newType at 0.
      if (OCSCRCCRChoice.getString(OCSCRCCRChoice.getSelectedIndex()).equals("OC")) {
        newType = 0;
      } else if (OCSCRCCRChoice.getString(OCSCRCCRChoice.getSelectedIndex()).equals("CCR")) {
        newType = 1;
      }
      if (newType != sd.BrabeNia_Type) {
        sd.BrabeNia_Type = newType;
        typeChanged = true;
      }
      if (algorithmChoice.getString(algorithmChoice.getSelectedIndex()).equals("VPM-B")) {
        sd.VPMBalgorithm = true;
      } else {
        sd.VPMBalgorithm = false;
      }
      // Stop Times maps to 1 and Run Times to 0. Any other choice maps to 2.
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
        // a change between OC and CCR empties the dive series before it is saved.
        if (typeChanged) {
          dd.Dive_Profile[0][0][0] = 9999L;
        }
        saveSettingsData();
        saveDiveData();
        startForm = buildStartForm();
        display.setCurrent(startForm);
      }
    }
    if (c == okSettings2Command) {
      boolean isError = false;
      boolean changeAltitude = false;
      if (editAltitude_of_Dive.size() != 0) {
        long newAltitude = Long.parseLong(editAltitude_of_Dive.getString());
        if ((newAltitude < 0) || (newAltitude > BrabeNia_2.MAX_ALTITUDE)) {
          isError = true;
        } else {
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
        // Lo must be at least MIN_GRADIENTFACTOR and strictly below Hi, and Hi at most
        // MAX_GRADIENTFACTOR. Neither value changes unless both pass.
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
          // the descent rate always follows the rate entered for the dive.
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
          // the ascent rate always follows the rate entered for deco.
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
        // PPO2 is typed in tenths, so "14" becomes 1.4. The 0.01 is added after the range check,
        // so 14 is stored as 1.41 and the stored value can exceed MAX_PO2 by 0.01.
        long newPO2 = MathFP.div(MathFP.toFP(editMax_PO2_Dive.getString()), MathFP.toFP(10));
        if ((newPO2 <= MathFP.toFP(0)) || (newPO2 > MathFP.toFP(BrabeNia_2.MAX_PO2))) {
          isError = true;
        } else {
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
      // the selected index picks the percent from Conservativity_Levels, so the choice order must
      // match that array.
      sd.Conservativity_Percent = sd.Conservativity_Levels[editConservativity.getSelectedIndex()];
      if (isError == true) {
        settingsForm2 = buildSettingsForm2();
        alertScreen = buildAlert("ERROR", "Check settings again, some values were not reasonable!", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, settingsForm2);
      } else {
        // a different altitude empties the dive series before it is saved.
        if (changeAltitude) {
          dd.Dive_Profile[0][0][0] = 9999L;
        }
        saveSettingsData();
        saveDiveData();
        startForm = buildStartForm();
        display.setCurrent(startForm);
      }
    }
    if (c == cancelDiveAddCommand) {
      if (sd.BrabeNia_Type == 0) {
        diveSerieForm = buildDiveSerieForm();
      } else {
        diveSerieForm = buildDiveSerieFormCCR();
      }
      // OCPPO2Error is not cleared in this method, so cancelling shows the alert whenever the flag
      // is still set.
      if (OCPPO2Error == true) {
        alertScreen = buildAlert("ERROR", "MAX PPO2 violation.", AlertType.ERROR, Alert.FOREVER);
        display.setCurrent(alertScreen, diveSerieForm);
      } else {
        display.setCurrent(diveSerieForm);
      }
    }
    if (c == okDiveAddCommand) {
      // cleared first so the alert reports only a value set during this add.
      deepBailOutMixError = false;
      if (sd.BrabeNia_Type == 0) {
        addUpdateDive("add");
      } else {
        addUpdateDiveCCR("add");
      }
      // the dive data is saved even when one of the error alerts follows. The deep bailout alert
      // takes priority over the PPO2 alert.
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
    if (c == okDiveEditCommand) {
      // cleared first so the alert reports only a value set during this update.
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
    if (c == okRegisterCommand) {
      if (registrationKeyEntered.size() != 0) {
        long newKey = Long.parseLong(registrationKeyEntered.getString());
        // only an exact match registers. The message below depends on JD.registered, so an already
        // registered copy is thanked even after a wrong key.
        if (newKey == BrabeNia_2.registrationKey) {
          JD.registerProgram();
          JD.registered = true;
          JD.setRegisteredValues();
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
  
}
