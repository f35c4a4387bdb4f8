package BrabeNia;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class UserInterface extends Thread implements CommandListener{

	/**
	 * When true, the data form shows a bailout plan: OC marks on open circuit stops and only the
	 * OK command.
	 */
	public boolean bailoutCCRFlag=false;
	
	private SettingsData sd;
	private GasData gd;
	private DiveData dd;
	private BrabeNia_2 JD;

    private Command okDiveDataCommand = new Command("OK", Command.OK, 1);   
    private Command calcPlusXmin;
    private Command calcMinusXmin;
    private Command calcPlusXmeter;
    private Command calcMinusXmeter;
    private Command calcCCRBailout = new Command("Bailout Plan", Command.ITEM, 1);
	
    private Command okDiveAddCommand;
    private Command cancelDiveAddCommand;

    private Command okDiveEditCommand;
    private Command cancelDiveEditCommand;
    
    private TextField addEditDiveLevelsDepth[];
    private TextField addEditDiveLevelsTime[];
    private TextField addEditDiveLevelsPPO2[];
    private ChoiceGroup addEditDiveLevelsGas[];
    private TextField addEditDecoSwitchDepthGas[];
    private TextField addStopTime[];
    private TextField addEditSurfaceInterval;
	private TextField addEditDecoCCRDepth[];
	private TextField addEditDecoCCRPPO2[];
	private ChoiceGroup addEditDecoCCRGas[];
    
    /**
     * Complete_Runtime is plain minutes. RunTimeInitialDescent, diveCNS and diveseriesOTU are
     * MathFP fixed point values.
     */
    public long Complete_Runtime;
    public long RunTimeInitialDescent;
    public long diveCNS;
    public long diveseriesOTU;
		
	
	public Form buildDiveDataFormCCR(long Stop_Depth[], long Stop_Times[], long Stop_Times_Alt[], long Gas_Usage[], long Stop_Gas[], long stopPO2[], long stopMode[]) {	
		int e = 0; // set to 1 when any gas usage is shown
		int i = 0;
		int show = 0;
		long starttime_int;

		String	gasusage = "";
		String	decosettings = "";
		String	Gradient = "";
		String	EqCR = "";
		String	EqCO2 ="";
		String	str1 = "";
		
		GCeditFields();
		
		// count dives up to the 9999 end marker
        while (dd.Dive_Profile[i][0][0] != 9999) {
			i++;
		}
		
		String modelName;
		if (sd.VPMBalgorithm) {
			
			// Maps the conservativity percent to a name index. If no level matches, show stays 0
			// and the first name is used.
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
		// RunTimeInitialDescent is a MathFP value rounded to whole minutes. A descent under half a
		// minute would round to 0, so it is shown as 1 min.
		starttime_int = MathFP.toLong(MathFP.round(RunTimeInitialDescent, 0));
		
		if (starttime_int == 0) {
			starttime_int = 1;
		}

		// Uses the last dive (i - 1), so at least one dive must exist. Its first level's ppO2 is a
		// MathFP value cut to three characters, e.g. 1.3 shows as "1.3".
		str1 += "0 -> " + Long.toString(Stop_Depth[0]) + "m " + Long.toString(starttime_int) + "min " + MathFP.toString(MathFP.round(dd.Dive_Profile[i - 1][0][3], 1)).substring(0,3) + "\n";

		show = 0;
		
		while (Stop_Depth[show] != 9999) {
		
			// Flag 1 shows Stop_Times, 0 shows Stop_Times_Alt, and any other value shows both,
			// with the alternate in brackets.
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
		
		// The entry after the 9999 marker holds the final deco start depth, so Stop_Depth needs at
		// least two entries past the last stop.
		String finaldeco = Long.toString(Stop_Depth[show + 1]) + "m\n";
		
		show = 0;
		
		// Gas_Usage is indexed like the gd mixes and ends at 9999. Only usage above 1 is listed,
		// and e records that at least one line was added.
		while (Gas_Usage[show] != 9999) {
			if (Gas_Usage[show] > 1) {
				e = 1;
				
				// With a cylinder volume above 1, usage is listed in bar with the volume;
				// otherwise it is listed in litres.
				if(gd.Cylinder_Volume[show] > 1) {
					gasusage += gd.Mix_Name[show] + " " + Long.toString(Gas_Usage[show]) + "bar " + Long.toString(gd.Cylinder_Volume[show]) + "ltr\n";
				}
				
				else {
					gasusage += gd.Mix_Name[show] + " " + Long.toString(Gas_Usage[show]) + "ltr\n";
				}
			}
			
			show++;
		}

		
		// Complete_Runtime is already whole minutes, unlike the MathFP descent time.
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
		// diveCNS and diveseriesOTU are MathFP values, converted to whole numbers for display.
		BrabeNia_DataLastDive.append(new StringItem("O2 Toxicity\n",
            "CNS%: " + Long.toString(MathFP.toLong(diveCNS)) + "\n" + "OTU: " + Long.toString(MathFP.toLong(diveseriesOTU))));
		
		
		// Commands are created again on each build so their labels show the current Change_Time
		// and Change_Depth.
		calcPlusXmin = new Command("+" + Long.toString(sd.Change_Time) + " min", Command.ITEM, 1);
		calcMinusXmin = new Command("-" + Long.toString(sd.Change_Time) + " min", Command.ITEM, 1);
		calcPlusXmeter = new Command("+" + Long.toString(sd.Change_Depth) + " meter", Command.ITEM, 1);
		calcMinusXmeter = new Command("-" + Long.toString(sd.Change_Depth) + " meter", Command.ITEM, 1);
		
		BrabeNia_DataLastDive.addCommand(okDiveDataCommand);
		// A bailout plan shows only the OK command, with no time or depth changes and no nested
		// bailout.
		if (!bailoutCCRFlag) {
		  // a bailout plan is only offered when the last dive has deco mixes
		  show = 0;
		  // Deco_Settings rows end with a 999 marker, not 9999.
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
	 * addoredit is "add" or "edit". Any other value gets the edit title but no OK or cancel
	 * commands. Edit reads the last dive, so at least one dive must exist.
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
        
		
		// && binds tighter than ||, so a surface interval field appears only when a previous dive
		// exists: one dive for add, two for edit.
		if (i > 0 && addoredit.equals("add") || i > 1 && addoredit.equals("edit")) {
			
            String startsurfaceinterval;

            if (addoredit.equals("add")) {
            	startsurfaceinterval = null;
            }
            else {
            	// Surface_Interval is in minutes and is shown in hours with one decimal, e.g. 90
            	// min gives 1.5 and "1.5". It reads the interval before the last dive, so edit
            	// needs at least two dives.
            	startsurfaceinterval = MathFP.toString(MathFP.round(MathFP.div(MathFP.toFP(dd.Surface_Interval[i-2]), MathFP.toFP(60)),1)).substring(0,3);
            }
            
            
   		    BrabeNia_addDive.append(new StringItem("Surface Interval\n",""));
		    addEditSurfaceInterval = new TextField("(hr)", startsurfaceinterval, 3, TextField.NUMERIC);
		    BrabeNia_addDive.append(addEditSurfaceInterval);
		}
		
		int levels = 0;
	    String startdepth;
	    String starttime;
	    
	    if (addoredit.equals("edit")) {
	    	// Level rows of a dive end with a 999 marker; levels counts the stored ones.
	    	while (dd.Dive_Profile[i-1][levels][0] != 999) {
		        levels++;
	    	}
	    }
	    
		BrabeNia_addDive.append(new StringItem("Dive Levels\n",""));
		
		// Always builds sd.Number_Levels rows. Rows past the stored levels, and all rows when
		// adding, start empty.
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
            
		    for (int z = 0; z < j; z++) {
		    	if (gd.DecoMix_Flag[z] == 0 || gd.DecoMix_Flag[z] == 2) {
	            	addEditDiveLevelsGas[n].append(gd.Mix_Name[z], null);
	            }
		    }

		    if (addoredit.equals("add") || n >= levels) {
		    	// Needs at least one mix with DecoMix_Flag 0 or 2, or index 0 does not exist.
		    	addEditDiveLevelsGas[n].setSelectedIndex(0, true);
		    }
		    else {
		    	// The choice list skips deco-only mixes, so its indices differ from gd indices.
		    	// The stored gas is matched by name; if nothing matches, no explicit selection is
		    	// made.
		    	String gasName = gd.Mix_Name[(int) dd.Dive_Profile[i - 1][n][2]];
		    	int z;
		    	for (z = 0; z < addEditDiveLevelsGas[n].size(); z++) {
		    		// Mix names must be unique, or the first mix with the same name is selected.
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
	
			for (int g = 0; g < j; g++) {
			    // Mixes with flag 2 appear both here and in the bottom gas list.
			    if (gd.DecoMix_Flag[g] == 1 || gd.DecoMix_Flag[g] == 2) {
		        
					if (addoredit.equals("add")) {
				    	switchdepth = null;
				    }
				    else {
				    	switchdepth = null;
				    	for (int k = 0; k < decosettings; k++) {
				    		// Column 1 of a Deco_Settings row is the gd mix index and column 0 its
				    		// switch depth. A mix without a row gets an empty field.
				    		if (dd.Deco_Settings[i - 1][k][1] == g) {
						    	switchdepth = Long.toString(dd.Deco_Settings[i - 1][k][0]);
				            	break;
				            }
				        }
				    }
				
				    // slot counts deco-flagged mixes, so addEditDecoSwitchDepthGas and addStopTime
				    // must have room for all of them.
				    addEditDecoSwitchDepthGas[slot] = new TextField(gd.Mix_Name[g] + " (m)", switchdepth, 3, TextField.NUMERIC);
						    
				        // The header is appended once, just before the first deco mix field.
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
			
				for (int k = 0; k < slot; k++) {
			        // Stop times are prefilled only for mixes that have a switch depth. l counts
			        // only those fields, so the k-th filled field gets the l-th stored row; this
			        // lines up only if rows are stored in mix order.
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
		        // With no deco-flagged mixes, deco stays on the last bottom gas.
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
		    addEditSurfaceInterval = new TextField("(hr)", startsurfaceinterval, 3, TextField.NUMERIC);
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
		    	// Stored ppO2 is a MathFP value in bar. It is shown times ten and rounded, e.g.
		    	// 1.25 gives 13.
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
	    	// CCR deco rows end with 999. Column 0 is depth, 1 the diluent's gd index and 2 the
	    	// MathFP ppO2.
	    	while (dd.CCR_Deco_Settings[i-1][ccr_deco_settings][0] != 999) {
		        ccr_deco_settings++;
	    	}
	    }	    
		
		// Always builds MAX_CCR_DECO_SETTINGS rows, prefilled only up to the stored count.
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

		// Unlike the open circuit form, only switch depths are asked for here, with no extra stop
		// times.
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
		
	
}
