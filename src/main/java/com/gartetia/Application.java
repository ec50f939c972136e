/*
 * MIDlet entry point that creates one MainController in its constructor and passes the start,
 * pause and destroy lifecycle calls on to it.
 */
package com.gartetia;

import javax.microedition.midlet.MIDlet;

import unnamed.MainController;

public class Application extends MIDlet {

	private static MainController controller = null;

	public Application(){
		controller = new MainController(this);
	}

	public void startApp() {
		controller.startApplication();
	}

	public void destroyApp(boolean unconditional) {
		MainController.reportDestroyed();
	}

	public void pauseApp() {

		controller.reportPaused();
	}

	
}
