/*
 * Starts a SenderThread for the given Tweeter as soon as it is constructed.
 */
package com.galnovio.freshface.ui.widgets.quicktweet;

public class ThreadStarter {
	private Tweeter tweeter;
	
	public ThreadStarter(Tweeter tweeter){
		this.tweeter = tweeter;
		SenderThread st = new SenderThread(tweeter);
		st.start();
		
	}
	

}
