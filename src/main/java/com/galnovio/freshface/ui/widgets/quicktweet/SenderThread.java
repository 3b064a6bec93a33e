/*
 * Posts a tweet on a background thread. It reads the credentials and message from Tweeter when run
 * starts. It drives Tweeter's display by setting a state string and calling tweeter.run() at each
 * step: "sending", then "sent" or "notsent", then "clear" after one second.
 */
package com.galnovio.freshface.ui.widgets.quicktweet;

import winterwell.jtwitter.Twitter;

public class SenderThread extends Thread {
	private String username, password, theMessage;
	private boolean successful;
	private Tweeter tweeter;

	public SenderThread(Tweeter tweeter) {
		this.tweeter = tweeter;
	}

	public void run() {
		// run overwrites any values set earlier through the setters below.
		username = tweeter.getUsername();
		password = tweeter.getPassword();
		theMessage = tweeter.getTheMessage();
		Twitter twitter = null;
		try {
			// If construction throws, twitter stays null; setSource's exception is swallowed, and
			// updateStatus then throws, which leads to "notsent".
			twitter = new Twitter(username, password);
			System.out.println("username:");
		} catch (Exception e) {
			System.out.println("username:");
			e.printStackTrace();
		} 
		try{
		twitter.setSource("ahomequicktweet");
		}catch(Exception e){}
		try {
			tweeter.setToUpdate("sending");
			tweeter.run();
			// "sent" is reached only when updateStatus returns normally.
			twitter.updateStatus(theMessage);
			tweeter.setToUpdate("sent");
			tweeter.run();
			} catch (Exception e) {
			e.printStackTrace();
			tweeter.setToUpdate("notsent");
			tweeter.run();
			System.out.println("THIS DIDN'T work?");
			 
		}
		try{
			// The one-second pause keeps the result visible before it is cleared.
			sleep(1000);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		tweeter.setToUpdate("clear");
		tweeter.run();
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setTheMessage(String theMessage) {
		this.theMessage = theMessage;
	}

	public String getTheMessage() {
		return theMessage;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

}
