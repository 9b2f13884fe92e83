/*
 * Starts the game once per process. The first startApp builds the canvas, shows it and runs it on
 * its own thread, then runs a sound player on a second thread. It then creates the input and asset
 * objects and records the app version. All of this is kept in public static fields so other
 * classes can reach it. Later startApp calls only resume the canvas, and pauseApp hides it.
 */
package com.renrolia.sherlockholmes.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Assets;
import unnamed.Config;
import unnamed.InputHandler;
import unnamed.MissionCanvas;
import unnamed.SoundPlayer;

public class SherlockHolmesMidlet extends MIDlet 
{
	public static MIDlet				    ms_vMIDlet = null;
	public static MissionCanvas	ms_vMain = null;
	public static Display			ms_vDisplay = null;
	public static Thread      ms_vThread = null;
	public static Thread      ms_vSoundThread = null;
	public static Thread      ms_vHiperthread = null;
	public static InputHandler	ms_vInput = null;
	public static Assets			  ms_vResMan = null;
	public static boolean		ms_bStarted = false;
	public static SoundPlayer ms_vPlayer = null;
	public static boolean playMusicMyself = false;
	public static boolean executeThreadRun = true;
	public void startApp() 
	{
		// ms_bStarted is set last, so a resume after pauseApp takes the else branch instead of
		// building a second canvas and second threads.
		if ( !ms_bStarted ) {
			ms_vMIDlet = this;
			ms_vMain = new MissionCanvas();
			ms_vDisplay = Display.getDisplay(ms_vMIDlet);
			ms_vDisplay.setCurrent(ms_vMain);
			ms_vThread = new Thread( ms_vMain );
			ms_vThread.start();
			ms_vThread.setPriority( Thread.MIN_PRIORITY );
			
			if ( ms_vPlayer == null ) {ms_vPlayer = new SoundPlayer(); }
			if ( ms_vSoundThread == null ) { ms_vSoundThread = new Thread( ms_vPlayer ); }
			if ( ms_vSoundThread != null ) {ms_vSoundThread.start(); }
		
			if ( ms_vSoundThread != null ) { ms_vSoundThread.setPriority( Thread.MIN_PRIORITY ); }
			ms_vInput = new InputHandler();
			InputHandler.init();
			ms_vResMan = new Assets(); 
			// Config.appVersion receives the MIDlet-Version descriptor attribute. This is null if the
			// descriptor lacks it.
			Config.appVersion = ms_vMIDlet.getAppProperty("MIDlet-Version");
			ms_bStarted = true;	
		} else {
			ms_vMain.showNotify();
		}
	}

	public void exit()
	{
		System.gc();
		notifyDestroyed();
	}

	public void pauseApp() {		ms_vMain.hideNotify();	}

	public void destroyApp(boolean unconditional) {	exit(); }
}
