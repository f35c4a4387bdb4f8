package BrabeNia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the settings, gas and dive data and saves each set in its own RecordStore, one value per
 * record as text, in a fixed order shared by the matching load and save methods.
 */
public class UserInterface
extends Thread
implements CommandListener
{

	/***********************
	 * Composite Types
	 */
	private SettingsData sd;
	private GasData gd;
	private DiveData dd;
	private BrabeNia_2 JD;
	
	/*
	 *  User Interface Command Buttons
	 */
    private Command exitCommand = new Command(startTextCommandExit, Command.ITEM, 1);
    private Command bestmixToolCommand = new Command("Best Mix", Command.ITEM, 1);
    private Command toppingToolCommand = new Command("VdW Mix Topping", Command.ITEM, 1);
    private Command mixToolCommand = new Command("VdW Gas Mixing", Command.ITEM, 1);
    private Command exitToolCommand = new Command("Main Menu", Command.ITEM, 1);
    private Command calcMixCommand = new Command("Calculate", Command.ITEM, 1);
    private Command backMixCommand = new Command("Back", Command.ITEM, 1);
    
    // Mix Tool fill input data
    private TextField mixO2EndText;
    private TextField mixHeEndText;
    private TextField mixPEndText;
    private TextField mixO2StartText;
    private TextField mixHeStartText;
    private TextField mixPStartText;
    private TextField mixTText;
    private TextField mixVText;
    private ChoiceGroup mixFillO2First;
    
    /**
     * These mirror the mix form fields. A negative value stands for "not set", and
     * buildMixToolForm then shows its default.
     */
    public long mixO2End;
    public long mixHeEnd;
    public long mixPEnd;
    public long mixO2Start;
    public long mixHeStart;
    public long mixPStart;
    public long mixT;
    public long mixV;
    public boolean mixO2First;
    
    // RecordStore objects for loading and saving the users data
    private RecordStore settingsStore;
    private RecordStore gasdataStore;
    private RecordStore divedataStore;
	
    /************************************
     *   Begin Methods 
     */
   
	
	private void loadSettingsData()
	{
		// Initialize the RecordStores
		
		settingsStore = null;
		gasdataStore = null;
		divedataStore = null;
		BrabeNia_2 t5 = JD;
		// Try opening the Setting data files Set32a
		boolean foundStore = true;
		try
		{
			settingsStore = RecordStore.openRecordStore ("Set32a", false);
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
				// Records are read back by position, so this sequence must match the write order
				// in saveSettingsData exactly; inserting a field in one method and not the other
				// shifts every later value.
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
				// Rate_Descent and Rate_Ascent are not stored; they are always derived here from
				// the during-dive and during-deco rates.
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
				sd.Max_PO2_Dive = MathFP.toFP (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Max_PO2_Deco = MathFP.toFP (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Gradient_Factor_Lo = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				sd.Gradient_Factor_Hi = Long.parseLong (inSettings);
				inSettings = new String (settingsStore.getRecord (recordID++));
				// Flags are stored as "1" or "0"; any other text loads as false.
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
		// The close is wrapped because settingsStore is still null when the open failed.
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
			BrabeNia_2 t5 = JD;
			// The old store is deleted first because addRecord only appends. Without this, new
			// records would follow the old ones, and loading, which starts at record ID 1, would
			// read stale values.
			RecordStore.deleteRecordStore ("Set32a");
		}
		catch (Exception error) {}
        
        // Open the BrabeNia setting data files Set32a
        try 
        { 
			BrabeNia_2 t5 = JD;
			settingsStore = RecordStore.openRecordStore ("Set32a", true); 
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
			// Only the first four characters of the fixed-point text are stored, for example
			// "1.6000" becomes "1.60", which MathFP.toFP parses on load.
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
		try
		{
			BrabeNia_2 t5 = JD;
	        gasdataStore = RecordStore.openRecordStore ("Gas32a", false);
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
					// Each gas takes six consecutive records: O2, He, N2, cylinder volume, deco
					// flag, then name. The loop assumes the record count is a multiple of six.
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
				// 9999 in Fraction_Oxygen marks the end of the gas list, and saveGasData stops
				// there, so the array needs one slot beyond the last gas. For example, 12 records
				// load gases 0 and 1, and slot 2 gets the marker.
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
			BrabeNia_2 t5 = JD;
			RecordStore.deleteRecordStore ("Gas32a");
		}
		catch (RecordStoreException Error) { }
		
		// Open the gasdata RecordStore     
		try
		{
			BrabeNia_2 t5 = JD;
			// A failed open leaves gasdataStore null, so the writes below cannot reach a store.
			gasdataStore = RecordStore.openRecordStore ("Gas32a", true);
		}
		catch (RecordStoreException Error) { }
		
		// Write the gasdata RecordStore
		try
		{
			int i = 0;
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
				// The record length here is the character count of the name, not the byte count of
				// outGas.
				gasdataStore.addRecord (outGas, 0, outGasText.length ());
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
		try
		{
			// Open the dive data files Dive32a
	
			BrabeNia_2 t5 = JD;
			divedataStore = RecordStore.openRecordStore ("Dive32a", false);
			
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
					// 999 in column 0 ends each profile's rows, and saveDiveData counts levels up
					// to it. Every profile array therefore needs a row spare past its last level.
					dd.Dive_Profile[k][j][0] = 999;
				}
				// 9999 ends the profile list, and saveDiveData counts profiles by scanning for it.
				// Only Dive_Profile gets this marker; the settings tables are bounded by the same
				// count.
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
				
				// Surface intervals lie between consecutive dives, so there is one fewer than the
				// number of profiles and none for a single dive.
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
			BrabeNia_2 t5 = JD;
			// Deleting first makes a fresh store whose record IDs restart at 1, which loadDiveData
			// relies on.
			RecordStore.deleteRecordStore ("Dive32a");
		}
		catch (RecordStoreException Error) { }
		
		// Open the dive data files Dive32a in write mode     
		try
		{
			BrabeNia_2 t5 = JD;
			divedataStore = RecordStore.openRecordStore ("Dive32a", true);
		}
		catch (RecordStoreException Error) { }
		
		// Write the divedata RecordStore
		
		try
		{
			int numProfs = 0;
			// The profile count comes from the 9999 marker, so the profile array must contain it
			// or this scan runs past the data.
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
		// The alert is built without an image. The timer is passed straight to setTimeout, so it
		// is in milliseconds or Alert.FOREVER.
		Alert newAlert = new Alert (head, body, null, type);
		newAlert.setTimeout (timer);
		return newAlert;
	}
	/*****************************************
	 * Tool Form building
	 */
	
	public Form buildToolsForm()
	{
		GCeditFields ();
		// The menu form sends all its commands to this object, including the one leading back to
		// the main menu.
		Form j = new Form ("Gas Mixing Tools");
        j.append (new StringItem ("", "Van der Waals gas mixing and topping tools. Best mix calculation."));
        j.addCommand (exitToolCommand);
        j.addCommand (bestmixToolCommand);
        j.addCommand (mixToolCommand);
        j.addCommand (toppingToolCommand);
        j.addCommand (exitCommand);
        j.setCommandListener (this);
        return j;
	}
	
	/*****************************************/
	
	public Form buildMixToolForm ()
	{
		Form m = new Form ("VdW Gas Mixing");
        
        m.append (new StringItem ("Old Mix", null));
        // A negative value means the field was never entered, so a default is shown instead. The
        // value must fit the field size: 100 in a two-character field makes the TextField
        // constructor throw IllegalArgumentException.
        if (mixO2Start < 0) mixO2StartText = new TextField ("O2(%)", "21", 2, TextField.NUMERIC);
        else mixO2StartText = new TextField ("O2(%)", Long.toString (mixO2Start), 2, TextField.NUMERIC);
        if (mixHeStart < 0) mixHeStartText = new TextField ("He(%)", "0", 2, TextField.NUMERIC);
        else mixHeStartText = new TextField ("He(%)", Long.toString (mixHeStart), 2, TextField.NUMERIC);
        // Pressure allows three digits, so values from 0 to 999 bar.
        if (mixPStart < 0) mixPStartText = new TextField ("Pressure(bar)", "0", 3, TextField.NUMERIC);
        else mixPStartText = new TextField ("Pressure(bar)", Long.toString (mixPStart), 3, TextField.NUMERIC);
        m.append (mixO2StartText);
        m.append (mixHeStartText);
        m.append (mixPStartText);
        
        m.append (new StringItem (" ", null));
        
        m.append (new StringItem ("Desired Mix", null));
        if (mixO2End < 0) mixO2EndText = new TextField ("O2(%)", "21", 2, TextField.NUMERIC);
        else mixO2EndText = new TextField ("O2(%)", Long.toString (mixO2End), 2, TextField.NUMERIC);
        if (mixHeEnd < 0) mixHeEndText = new TextField ("He(%)", "0", 2, TextField.NUMERIC);
        else mixHeEndText = new TextField ("He(%)", Long.toString (mixHeEnd), 2, TextField.NUMERIC);
        if (mixPEnd < 0) mixPEndText = new TextField ("Pressure(bar)", "0", 3, TextField.NUMERIC);
        else mixPEndText = new TextField ("Pressure(bar)", Long.toString (mixPEnd), 3, TextField.NUMERIC);
        m.append (mixO2EndText);
        m.append (mixHeEndText);
        m.append (mixPEndText);
    
        m.append (new StringItem (" ", null));
        
        m.append (new StringItem ("Other Data", null));

        // MULTIPLE with a single entry acts as a checkbox that can be cleared; an EXCLUSIVE group
        // would always keep one entry selected.
        mixFillO2First = new ChoiceGroup ("Fill Order", Choice.MULTIPLE);
        mixFillO2First.append ("O2 First", null);
        if (mixO2First) mixFillO2First.setSelectedIndex (0, true);
        else mixFillO2First.setSelectedIndex (0, false);
        m.append (mixFillO2First);
        // Defaults of 20 °C and a 24 litre cylinder are used until values are stored. Volume fits
        // only two digits, so at most 99 litres.
        if (mixT < 0) mixTText = new TextField ("Temp(°C)", "20", 2, TextField.NUMERIC);
        else mixTText = new TextField ("Temp(°C)", Long.toString (mixT), 2, TextField.NUMERIC);
        if (mixV < 0) mixVText = new TextField ("Volume(Liter)", "24", 2, TextField.NUMERIC);
        else mixVText = new TextField ("Volume(Liter)", Long.toString (mixV), 2, TextField.NUMERIC);
        m.append (mixTText);
        m.append (mixVText);
        // Calculate and Back are routed to this object's command handler like the tool menu
        // commands.
        m.addCommand (calcMixCommand);
        m.addCommand (backMixCommand);
        m.setCommandListener (this);
        
        return m;
		
	}
	
}
