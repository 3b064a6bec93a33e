/*
 * Calls tweeter.run() twice on its own thread with a one-second pause between, so Tweeter
 * refreshes before and after the delay.
 */
package com.galnovio.freshface.ui.widgets.quicktweet;

import android.widget.TextView;

public class TimerThread extends Thread{
	private Tweeter tweeter;
	private TextView message;
	
	public TimerThread(Tweeter tweeter){
		this.tweeter = tweeter;
	}
	
	public synchronized void run(){
 		tweeter.run();
 		try{
 		Thread.sleep(1000);
 		}catch(InterruptedException e){
 			e.printStackTrace();
		}
 		tweeter.run();
 		
	}
}
