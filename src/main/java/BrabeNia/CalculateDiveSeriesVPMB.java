package BrabeNia;
public class CalculateDiveSeriesVPMB extends Thread {
	public boolean calculationReady = false;
	public CalculateDiveSeriesVPMB(BrabeNia_2 jd, SettingsData sd, GasData gd, DiveData dd, UserInterface ui){}
	public void stopIt(){}
}
