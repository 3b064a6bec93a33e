/*
 * A widget for typing a short message and handing it off to be posted. onFinishInflate finds the
 * go button, the profile button and the message field, and wires the profile button to open
 * QuickTweetSettings for this instance. The go button gets its click handler only when
 * setViewUsable runs, which happens after a BROADCAST_SETVIEWUSABLE broadcast arrives while the
 * view is attached. View updates go through run(): a caller first stores a keyword with
 * setToUpdate, and run posts the matching Runnable to mHandler. The click reads the username and
 * password from per-instance files named after mId, and onDestory deletes both files.
 */
package com.galnovio.freshface.ui.widgets.quicktweet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.api.LifeCycleSupport;
import com.galnovio.freshface.api.MultiInstanceSupport;

public class Tweeter extends RelativeLayout implements MultiInstanceSupport,
		LifeCycleSupport, Runnable {

	/**
	 * Extra key under which mId travels in the Intent that opens QuickTweetSettings.
	 */
	final static String BC_KEY_INSTANCE_ID = "instance_id";
	/**
	 * The receiver never reads an instance id from the Intent, so every attached Tweeter handles
	 * this action.
	 */
	public static final String BROADCAST_SETVIEWUSABLE = "com.galnovio.widgets.tweet.SETVIEWUSABLE";

	private int mId;
	private Button gobutton;
	private Button profilebutton;
	private TextView message;
	private TimerThread tt;
	private PasswordHandler ph;
	private PasswordHandler uh;
	private String username;
	private String password;

	private boolean successful;

	/**
	 * Tracks registration so onAttachedToWindow registers at most once and onDetachedFromWindow
	 * unregisters only what was registered.
	 */
	private boolean mBroadcastRegistered = false;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The keyword has to be stored before run() because run reads toUpdate to choose which
			// Runnable to post.
			if (intent.getAction().equals(BROADCAST_SETVIEWUSABLE)) {
				Log.v("Tweeter", "receive broadcast");
				setToUpdate("setViewUsable");
				Tweeter.this.run();
			}
		}
	};

	/**
	 * Makes the status check in onAttachedToWindow run only on the first attach.
	 */
	private boolean mDataLoaded = false;

	/**
	 * Keyword that run() dispatches on: "clear", "sent", "notsent", "sending" or "setViewUsable";
	 * any other value makes run post nothing.
	 */
	private String toUpdate = "clear";

	public Tweeter(Context context) {
		super(context);
		successful = false;
	}

	public Tweeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		successful = false;
	}

	// deletes the stored password and username files of this instance
	@Override
	public void onDestory() {
		// Each file is deleted in its own try block, so a failure on the password file still lets
		// the username file be deleted; for mId 3 the names are ".p3.tmp" and ".u3.tmp".
		try {
			String FILE_NAME = ".p" + String.valueOf(mId) + ".tmp";
			ph = new PasswordHandler(FILE_NAME);
			ph.getF().delete();
		} catch (Exception E) {
			E.printStackTrace();
		}
		try {
			String FILE_NAME = ".u" + String.valueOf(mId) + ".tmp";
			uh = new PasswordHandler(FILE_NAME);
			uh.getF().delete();
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	/**
	 * Makes the go button clickable again after updateSending turned clickability off.
	 */
	protected void updateFieldClear() {
		message.setText("");
		gobutton.setClickable(true);
	}

	protected void updateFieldSent() {
		message.setText("Sent!");
	}

	protected void updateFieldNotSent() {
		message.setText("Tweet not sent...");
	}

	/**
	 * Turns clickability off while the "Sending..." text is shown; updateFieldClear turns it back
	 * on.
	 */
	protected void updateSending() {
		gobutton.setClickable(false);
		message.setText("Sending...");
	}

	/**
	 * Until this runs, the go button has no click listener, so a press does nothing.
	 */
	protected void setViewUsable() {
		message.setFocusable(true);
		gobutton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundResource(R.drawable.qt_gobuttonover);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setBackgroundResource(R.drawable.qt_gobutton);
				}
				// Returning false does not consume the touch, so the click listener still fires
				// after the background swap.
				return false;
			}
		});

		gobutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// These are the same names onDestory deletes, so the file contents read here are
				// per instance.
				String FILE_NAME = ".p" + String.valueOf(mId) + ".tmp";
				String FILE_NAME2 = ".u" + String.valueOf(mId) + ".tmp";
				ph = new PasswordHandler(FILE_NAME);
				uh = new PasswordHandler(FILE_NAME2);
				setPassword(ph.getFullString());
				setUsername(uh.getFullString());
				setTheMessage(getMessage().getText().toString());
				// ThreadStarter receives the whole widget; the username, password and text set
				// just above are what its getters return at this point.
				new ThreadStarter(Tweeter.this);
				System.out.println("Sent to be posted");
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		gobutton = (Button) findViewById(R.id.gobutton);
		profilebutton = (Button) findViewById(R.id.profilebutton);
		message = (TextView) findViewById(R.id.message);
		getMessage().setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// A long press on the message field is forwarded as a long click on the whole
				// widget.
				Tweeter.this.performLongClick();
				return false;
			}
		});
		profilebutton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundResource(R.drawable.qt_profilebuttonover);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setBackgroundResource(R.drawable.qt_profilebutton);
				}
				return false;
			}
		});

		profilebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The settings screen gets mId, so whatever it configures belongs to this
				// instance.
				Intent i = new Intent(getContext(), QuickTweetSettings.class);
				i.putExtra(BC_KEY_INSTANCE_ID, mId);
				getContext().startActivity(i);
			}

		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mBroadcastRegistered) {
			IntentFilter filter = new IntentFilter(BROADCAST_SETVIEWUSABLE);
			getContext().registerReceiver(mBroadcastReceiver, filter);
			mBroadcastRegistered = true;
		}

		if (!mDataLoaded) {
			// start a timer thread while a status message is shown
			if (message.getText().toString().equals("Sent!")) {
				tt = new TimerThread(this);
				tt.start();
			} else if (message.getText().toString().equals("Tweet not sent...")) {
				tt = new TimerThread(this);
				tt.start();
			} else if (message.getText().toString().equals("Sending...")) {
				tt = new TimerThread(this);
				tt.start();
			}
			mDataLoaded = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {

		if (mBroadcastRegistered) {
			// Unregistering on detach pairs with the registration in onAttachedToWindow.
			getContext().unregisterReceiver(mBroadcastReceiver);
			mBroadcastRegistered = false;
		}

		super.onDetachedFromWindow();
	}

	@Override
	public void setInstanceId(int id) {
		mId = id;
	}

	public void setMessage(TextView m) {
		this.message = m;
	}

	public TextView getMessage() {
		return this.message;
	}

	/**
	 * Created when the view is constructed, so posted Runnables run on the looper of the
	 * constructing thread.
	 */
	final Handler mHandler = new Handler();

	// Create runnable for posting
	final Runnable clearField = new Runnable() {
		public void run() {
			updateFieldClear();
		}
	};
	// Create runnable for posting
	final Runnable sentField = new Runnable() {
		public void run() {
			updateFieldSent();
		}
	};
	final Runnable notSentField = new Runnable() {
		public void run() {
			updateFieldNotSent();
		}
	};
	final Runnable sendingField = new Runnable() {
		public void run() {
			updateSending();
		}
	};
	final Runnable setViewUsable = new Runnable() {
		public void run() {
			setViewUsable();
		}
	};

	/**
	 * Only posts work and returns at once; the matching update method runs later on mHandler's
	 * thread.
	 */
	@Override
	public void run() {
		// Look at String which to do, do the specific update
		System.out.println(getToUpdate());
		if (getToUpdate().equals("clear")) {
			mHandler.post(clearField);
		} else if (getToUpdate().equals("sent")) {
			mHandler.post(sentField);
		} else if (getToUpdate().equals("notsent")) {
			mHandler.post(notSentField);
		} else if (getToUpdate().equals("sending")) {
			mHandler.post(sendingField);
		} else if (getToUpdate().equals("setViewUsable")) {
			mHandler.post(setViewUsable);
		}
	}

	/**
	 * Returns the value it was given, so a caller can set the flag and test it in one expression.
	 */
	public boolean setSuccessful(boolean s) {
		this.successful = s;
		return s;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setUsername(String s) {
		this.username = s;
	}

	public String getUsername() {
		return this.username;
	}

	public void setPassword(String s) {
		this.password = s;
	}

	public String getPassword() {
		return this.password;
	}

	private String theMessage = "";

	// message text to be posted
	public void setTheMessage(String s) {
		this.theMessage = s;
	}

	public String getTheMessage() {
		return this.theMessage;
	}

	// Determines what to do on Tweeter.run()
	public void setToUpdate(String s) {
		this.toUpdate = s;
	}

	public String getToUpdate() {
		return this.toUpdate;
	}
}
