package BrabeNia;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Builds the mix, program-settings, dive-settings and dive-result forms from sd, gd and dd, and
 * registers itself as the command listener on each form it returns.
 */
public class UserInterface extends Thread implements CommandListener {

    private SettingsData sd;
    private GasData gd;
    private DiveData dd;
    private BrabeNia_2 JD;   
    
    private String settingsTextFormTitle = "PROGRAM SETTINGS" ;
    private String settings2TextFormTitle = "DIVE SETTINGS" ;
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
    private String mixesTextFormTitle = "GAS MIXES" ;
    private String mixesTextMix = "Mix" ;
    private String mixesTextO2 = "O2 (%)";
    private String mixesTextHe = "He (%)";
    
    //** Bailout Alert***
    public boolean bailoutFlag = false;
    /**
     * Mix index of the gas marked as lost. It is only read while bailoutFlag is true, to leave
     * that gas out of the bailout commands.
     */
    public int bailoutGasLoss;
    
    //*** Commands & choices ***
    private Command okMixCommand =
    		new Command(mixesTextCommandOK,Command.OK,1);
    private Command cancelMixCommand =
    		new Command(mixesTextCommandCancel,Command.BACK,1);
    private Command okSettingsCommand =
    		new Command(settingsTextCommandOK,Command.OK,1);
    private Command cancelSettingsCommand =
    		new Command(settingsTextCommandCancel,Command.BACK,1);
    private Command okSettings2Command =
    		new Command(settingsTextCommandOK,Command.OK,1);
    private Command cancelSettings2Command =
    		new Command(settingsTextCommandCancel,Command.BACK,1);
    private Command okDiveDataCommand =
            new Command ("OK",Command.OK,1);
    
    private Command calcPlusXmin;
    private Command calcMinusXmin;
    private Command calcPlusXmeter;
    private Command calcMinusXmeter;
    private Command[] calcBailout;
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
    private TextField editCustomChangeTime;
    private TextField editCustomChangeDepth;
    
    private TextField[] mixOxygen;
    private TextField[] mixHelium;
    private TextField[] CylinderVolume;

    private ChoiceGroup[] editDecoMixFlag;

    public long Complete_Runtime;
    public long RunTimeInitialDescent;
    public long diveCNS;
    public long diveseriesOTU;

    /**
     * Shows JD.MAX_MIXES mix slots. mixOxygen, mixHelium, CylinderVolume and editDecoMixFlag must
     * already hold at least that many entries, because every slot is written here.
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
            // Slots before the 9999 terminator show the stored mix. Later slots get null text,
            // which gives empty fields, and default to the bottom type.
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
            // With a max size of 2 the volume can be at most 99 litres. Helium is also capped at
            // 99. Oxygen gets 3 characters so that 100 can be entered.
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
            // Stored flag values are not in display order. Flag 0 selects index 0, flag 2 selects
            // index 1 and flag 1 selects index 2. Any other flag value sets no selection here.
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
        Form formProgramSettings =
            new Form(settingsTextFormTitle);

        startViewChoice =
        	  new ChoiceGroup("Start Screen",Choice.EXCLUSIVE);
        startViewChoice.append("Main Menu", null);
        startViewChoice.append("Dive Series", null);
        startViewChoice.append("Mix Tools", null);
        // Index i stands for startView i. A value outside 0..2 leaves the default selection.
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
        // A max size of 1 limits the entry to a single digit, so at most 9 levels can be entered
        // whatever JD.MAX_LEVELS is.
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
        // Flag 1 selects stop times and flag 0 selects run times. Every other value is shown as
        // "Both", and buildDiveDataForm treats that value the same way.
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
        // These are single-digit fields, so the alternative-plan step is 0..9 minutes and 0..9
        // metres. No sign is entered here; the result form offers both a plus and a minus command
        // for each value.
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
        Form formDiveSettings = new Form(settings2TextFormTitle);

        formDiveSettings.append(new StringItem(settingsTextAltitude + "\n", ""));
        // A max size of 4 allows altitudes up to 9999 m.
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
        // The step size and the last stop depth are single digits, so each is 0..9 m.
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
        // Max_PO2_Dive is a MathFP fixed-point value in bar. It is shown as a whole number of
        // tenths: 1.4 bar times 10 rounds to 14. A max size of 3 allows up to 99.9 bar.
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

        // GF low is limited to two digits (0..99 %), while GF high takes up to four digits.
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
        // Exactly six names are read, so Conservativity_Names and Conservativity_Levels must each
        // hold at least six entries. The selected entry is the first level equal to
        // Conservativity_Percent. If none is equal, the default selection stays.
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
     * Each calculated array ends with 9999. calculatedProfile also carries one more value after
     * that terminator, which is read as the final deco start depth.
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
        String PO2 = "";
        String diveArrivalGas = "";
        String diveRate = "";

        String decoStart = "";
        // If Conservativity_Percent matches no level, the index stays 0, so the first
        // conservativity name is shown.
        if (sd.VPMBalgorithm == true){
        	int conservativitySetting = 0;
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

        // Converts the fixed-point initial descent time to whole minutes. A result of 0 is shown
        // as 1, so a descent of 0.4 min appears as 1 min rather than 0 min.
        long bottomTime = MathFP.toLong(MathFP.round(RunTimeInitialDescent,0));
        if (bottomTime == 0)
        {
          bottomTime = 1;	
        }
        
        int i=0;
        // diveArrivalGas and modus stay empty, so they add nothing to the text.
        String diveProfile = diveArrivalGas +
            "0 -> " +
            Long.toString(calculatedProfile[0]) + "m " +
            Long.toString(bottomTime) + "min" +
            "\n";
        // gasMixes[i] indexes gd.Mix_Name, so every entry before the terminator must be a valid
        // mix index.
        while (calculatedProfile[i] != 9999)
        {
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
        // i now points at the 9999 terminator, and the deco start depth sits right after it.
        decoStart = Long.toString(calculatedProfile[i+1]) + "m" + "\n";
        i=0;

        // usedGas is indexed like gd.Mix_Name and gd.Cylinder_Volume. Amounts of 1 or less are not
        // listed.
        while (usedGas[i] != 9999)
        {
        	if (usedGas[i] > 1){
        	// With a cylinder volume over 1 the amount is labelled in bar and the volume is added.
        	// Otherwise it is labelled in litres.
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
        

        // The command labels are rebuilt on each call from the current Change_Time and
        // Change_Depth. A step of 3 gives "+3 min" and "-3 min".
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
        i=0;
        // This counts the levels up to the 9999 marker in Dive_Profile. i - 1 is then the last
        // level, so at least one level must come before the marker.
        while (dd.Dive_Profile[i][0][0] != 9999)
        { 
        	i++;	
        }
        int y = 0;
        // In Deco_Settings the end of the gas list is marked with 999, not 9999. Entry [x][1]
        // holds the mix index of gas x. calcBailout must hold at least y entries.
        while (dd.Deco_Settings[i-1][y][0] != 999)
        { 
        	y++;	
        }
        // one bailout command per gas of the last level, except the gas already lost
        for (int x = 0; x < y; x++)
        {
          // A command is created for every position, even one left off the form, so calcBailout[x]
          // always matches Deco_Settings entry x.
          calcBailout[x] =
              new Command ("Loss of " + gd.Mix_Name[(int)dd.Deco_Settings[i-1][x][1]],Command.ITEM,1);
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

    

}
