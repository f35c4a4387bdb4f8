package BrabeNia;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextField;

public class UserInterface extends Thread implements CommandListener {
   private SettingsData sd;
   private GasData gd;
   private DiveData dd;
   private BrabeNia_2 JD;
   private TextField[] addEditDiveLevelsDepth;
   private TextField[] addEditDiveLevelsTime;
   private TextField[] addEditDiveLevelsPPO2;
   private ChoiceGroup[] addEditDiveLevelsGas;
   private TextField[] addEditDecoSwitchDepthGas;
   private TextField[] addStopTime;
   private TextField addEditSurfaceInterval;
   private TextField[] addEditDecoCCRDepth;
   private TextField[] addEditDecoCCRPPO2;
   private ChoiceGroup[] addEditDecoCCRGas;
   private boolean deepBailOutMixError;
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
   private TextField bestmixDepth;
   private TextField bestmixPPO2;
   private TextField bestmixmaxEND;
   private ChoiceGroup bestmixO2narcotic;
   private TextField[] mixOxygen;
   private TextField[] mixHelium;
   private TextField[] CylinderVolume;
   private ChoiceGroup[] editDecoMixFlag;
   private TextField registrationKeyEntered;

   private void addUpdateDive (String AddOrUpdateDive){
      int currentDive = 0;
      int currentLevel = 0;
      // Dive_Profile is a list of dives that ends with a row whose first depth is 9999. Each
      // dive's level list ends with 999. The scan needs that 9999 row to be present, or it runs
      // past the array.
      while (dd.Dive_Profile[currentDive][0][0] != 9999L) {
         currentDive++;
      }
      int write_dive;
      // "add" writes into the current 9999 slot. Any other value rewrites the last stored dive.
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
         levelGas = addEditDiveLevelsGas[i].getString(addEditDiveLevelsGas[i].getSelectedIndex());
         // If no mix name matches, toGas keeps the previous level's gas. Before any match it is 0.
         for (int l = 0; l < BrabeNia_2.MAX_MIXES; l++) {
            if (levelGas.equals(gd.Mix_Name[l])) {
               toGas = l;
               break;
            }
         }
         // The gas lookup runs before this check. Skipped rows take no level slot, so the stored
         // levels stay packed from index 0.
         if(addEditDiveLevelsDepth[i].size() == 0 || addEditDiveLevelsTime[i].size() == 0 ) continue;
         levelDepth = Long.parseLong("" + levelDepthText);
         levelTime = Long.parseLong("" + levelTimeText);
         // A level is dropped without notice when its depth is not above 0, is beyond
         // MAX_DIVE_DEPTH, or its time is not above 0.
         if (((levelDepth > 0) && (levelDepth <= BrabeNia_2.MAX_DIVE_DEPTH)) && (levelTime > 0)) {
            dd.Dive_Profile[write_dive][currentLevel][0] = levelDepth;
            dd.Dive_Profile[write_dive][currentLevel][1] = levelTime;
            dd.Dive_Profile[write_dive][currentLevel][2] = toGas;
            currentLevel++;
         }
      }
      long surfaceTime;
      // If every level was dropped, this 999 sits at slot 0.
      dd.Dive_Profile[write_dive][currentLevel][0] = 999;  // End of dive
      
      // only dives after the first one have a surface interval
      if (write_dive > 0) {
         if (addEditSurfaceInterval.size() != 0) {
            // The surface interval is capped at 100 and then multiplied by 60. For example, "2.5"
            // is stored as 150.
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
            // When no level was kept, the 9999 end marker lands on write_dive itself, so the dive
            // drops out of the list. Otherwise it moves one row past the new dive.
            dd.Dive_Profile[write_dive][0][0] = 9999;
      } else {
         dd.Dive_Profile[write_dive + 1][0][0] = 9999;
      }
      // Count the deco mixes
      int numberOfDecoMixes = 0;
      int i = 0;
      // The mix list ends where Fraction_Oxygen is 9999. Flags 1 and 2 count as deco mixes. This
      // count indexes addEditDecoSwitchDepthGas, so that many fields must exist.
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
           long defaultDepth = Long.parseLong("" + addEditDecoSwitchDepthGas[x].getString());
           // The last four characters of the field label are cut off to recover the mix name.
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
             dd.Deco_Settings[write_dive][currentLevel][2] = Long.parseLong("" + addStopTime[x].getString());
           }
           currentLevel++;
         }
         // At most MAX_DECO_MIXES entries are kept. Deco_Settings needs one more row for the 999
         // terminator.
         if (currentLevel == BrabeNia_2.MAX_DECO_MIXES) {
            break;
         }
      }
      // Mark the end of the deco settings
      dd.Deco_Settings[write_dive][currentLevel][0] = 999;
      // Null any old values from ccr deco settings
      dd.CCR_Deco_Settings[write_dive][0][0] = 999;
   }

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
          levelDepth = Long.parseLong("" + levelDepthText);
          levelTime = Long.parseLong("" + levelTimeText);
          levelPPO2 = MathFP.toFP(levelPPO2Text);
          // PPO2 is typed in tenths. Entering "13" stores 1.3 in MathFP fixed point, which is then
          // checked against MAX_PO2.
          levelPPO2 = MathFP.div(levelPPO2, MathFP.toFP(10));
          if (((levelDepth > 0) && (levelDepth <= BrabeNia_2.MAX_DIVE_DEPTH)) 
                && (levelTime > 0) && levelPPO2 > 0 && levelPPO2 <= MathFP.toFP(BrabeNia_2.MAX_PO2)) {
            dd.Dive_Profile[write_dive][currentLevel][0] = levelDepth;
            dd.Dive_Profile[write_dive][currentLevel][1] = levelTime;
            dd.Dive_Profile[write_dive][currentLevel][2] = toGas;
            // Column 3 holds the level PPO2 as a MathFP value. Only CCR dives fill it.
            dd.Dive_Profile[write_dive][currentLevel][3] = levelPPO2;
            // This is the depth of the last accepted level. The bailout check below compares
            // switch depths against it.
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
             long defaultDepth = Long.parseLong("" + addEditDecoSwitchDepthGas[x].getString());
             String defaultGas = addEditDecoSwitchDepthGas[x].getLabel().substring(0, addEditDecoSwitchDepthGas[x].getLabel().length() - 4);
             for (int l = 0; l < BrabeNia_2.MAX_MIXES; l++) {
                if (defaultGas.equals(gd.Mix_Name[l])) {
                   toGas = l;
                   break;
                }
             }
          
             // A switch depth equal to the last level depth also counts as usable from that depth.
             if (defaultDepth >= lastLevelDepth) {
                deepDecoMix = true;
             }
             dd.Deco_Settings[write_dive][currentLevel][0] = defaultDepth;
             dd.Deco_Settings[write_dive][currentLevel][1] = toGas;
             // Bailout entries for CCR dives always get a stop time of 0.
             dd.Deco_Settings[write_dive][currentLevel][2] = 0; 
             currentLevel++;
          }
          if (currentLevel == BrabeNia_2.MAX_DECO_MIXES) {
             break;
          }
       }
       dd.Deco_Settings[write_dive][currentLevel][0] = 999;
       // Without a bailout mix usable at or below the last level depth, the bailout list is
       // emptied. The error flag is set only when at least one switch depth was entered.
       if (!deepDecoMix) {
            dd.Deco_Settings[write_dive][0][0] = 999;
            if (optimalDecoGas) {
               deepBailOutMixError = true;
            }
         }
       currentLevel = 0;
       // Every CCR deco row up to MAX_CCR_DECO_SETTINGS is read, so all those fields must be
       // non-null here.
       for (int x = 0; x < BrabeNia_2.MAX_CCR_DECO_SETTINGS; x++) {
          String depthText = addEditDecoCCRDepth[x].getString();
          String ppo2Text = addEditDecoCCRPPO2[x].getString();
          String decoGas = addEditDecoCCRGas [x].getString(addEditDecoCCRGas[x].getSelectedIndex());
          // A row is stored only when both depth and PPO2 are filled. Depth has no range check,
          // only PPO2 does.
          if (addEditDecoCCRDepth[x].size() != 0 && addEditDecoCCRPPO2[x].size() != 0) {

             // Get deco depth and deco mix num to convert to memory format before storing
             long depth = Long.parseLong("" + depthText);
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
       // Index 0 of each field array is kept. Entries from 1 up must be recreated before the next
       // form reads them.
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
          // This indexes addEditDecoSwitchDepthGas up to MAX_MIXES, so the array must be at least
          // that long.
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
        algorithmChoice = null;
        editCustomChangeTime = null;
        editCustomChangeDepth = null;
    }
    
/* getBarometricPressure
 * Surface pressure at the dive altitude, rescaled when the VPM-B algorithm is used
*/
    private long getBarometricPressure(long depth) {
       long atp = sd.calcBarometricPressure(sd.Altitude_of_Dive);
       if (sd.VPMBalgorithm) {
          // This rescales so that a standard atmosphere of 10.1325 becomes 10. For example,
          // 10.1325 maps to 10.0 and 5.06625 maps to 5.0.
          atp = MathFP.mul(MathFP.div(atp, MathFP.toFP("10.1325")), MathFP.toFP(10));
       }
       return atp;
    }

    public static void disp(long m){
        System.out.println(Long.toString(m));
    }

    public static void dispFP(long m){
        // Prints a MathFP value as its decimal form rather than the raw long.
        System.out.println(MathFP.toString(m));
    }

    public static void disp(int m){
        System.out.println(Integer.toString(m));
    }
    
    public static void disp(String s){
        System.out.println(s);
    }
}
