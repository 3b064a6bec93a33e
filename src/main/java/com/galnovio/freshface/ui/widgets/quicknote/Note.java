/*
 * A LinearLayout widget that shows one editable note for each instance id. Text is cached in a
 * static map shared by all instances and keyed by id, and it is also written to tmpNote<id>.txt
 * through FileHandler. On attach the text is loaded once, from the map first and otherwise from
 * the file, and placed in the TextView. On detach, while ready, the current text is saved to the
 * map and to the file. Losing focus forces a detach and attach cycle, so edits are saved and shown
 * again. ready is false from inflation until the first attach, so an early detach saves nothing.
 */
package com.galnovio.freshface.ui.widgets.quicknote;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.api.LifeCycleSupport;
import com.galnovio.freshface.api.MultiInstanceSupport;
import com.galnovio.freshface.utils.Utilities;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Note extends LinearLayout implements MultiInstanceSupport,
		LifeCycleSupport {
	final static String BC_KEY_INSTANCE_ID = "instance_id";
	private Note thisLayout;
	private boolean mBroadcastRegistered = false;
	private boolean mDataLoaded = false;
	private boolean ready = true;
	private TextView mNoteView;
	private int mId;
	/**
	 * Static, so it outlives single views for the life of the process; every Note with the same
	 * mId shares one entry.
	 */
	private static Map<Integer, String> coolMap = new HashMap<Integer, String>();
	private Context context;
	private FileHandler fh;
	private FileHandler fh2;
	private String theString = "";
	private ImageView content;
	private Drawable mBg;
	private boolean waitToAttach = true;
	SharedPreferences preferences;

	public Note(Context context) {
		super(context);
		setMyContext(context);
	}

	public Note(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMyContext(context);
	}

	@Override
	public void onDestory() {
		String FILE_NAME;
		try {
			File f = fh.getF();
			if (f != null) {
				fh.getF().delete();
				FILE_NAME = ".loop" + String.valueOf(mId) + ".tmp";
				// The reading constructor creates the file if it is missing, so it always exists
				// to be deleted next.
				fh2 = new FileHandler(FILE_NAME);
				fh2.getF().delete();
			}
		} catch (Exception e) {

		}

	}

	private void releaseThemeIcons() {
		if (mBg != null) {
			mBg.setCallback(null);
			mBg = null;
		}
	}

	private void updateThemeIcons() {
		Context context = getContext();

		// Clears the old drawable's callback so it no longer refers to this view before it is
		// replaced.
		releaseThemeIcons();

		// Loads a themed nine-patch by name and falls back to the bundled drawable.
		mBg = Utilities.loadThemeNinePatch(context, "widget_quick_note_bg", R.drawable.widget_quick_note_bg);

		setBackgroundDrawable(mBg);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setMNoteView((TextView) findViewById(R.id.onenote));
		content = (ImageView) findViewById(R.id.content);
		thisLayout = (Note) findViewById(R.id.onenoteouter);
		// Blocks onDetachedFromWindow from saving until the first onAttachedToWindow sets ready
		// again.
		ready = false;
		mNoteView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (!hasFocus) {
					// Clearing the flag makes the attach below reload, and it reads back the map
					// entry that the detach has just written.
					mDataLoaded = false;
					onDetachedFromWindow();

					setInstanceId(mId);

					onAttachedToWindow();
				}
			}
		});

		updateThemeIcons();

	}

	@Override
	protected synchronized void onAttachedToWindow() {

		super.onAttachedToWindow();
		ready = true;
		
		// The map or file is read only once per load cycle; later attaches just show theString
		// again.
		if (!mDataLoaded) {
			try {
				theString = "";
				// A cached entry in the map wins over the file, so text edited earlier in this
				// process is shown even if the file write failed.
				if(coolMap.get(mId)!=null){
					theString = coolMap.get(mId);
				}else if(theString.equals("")){
				String FILE_NAME = "tmpNote" + String.valueOf(mId) + ".txt";
				fh = new FileHandler(FILE_NAME);
				// A missing file is created empty by FileHandler, so a new instance starts with an
				// empty note.
				theString = fh.getFullString();
				} else if (theString.equals(null)) {
					String FILE_NAME = "tmpNote" + String.valueOf(mId) + ".txt";
					fh = new FileHandler(FILE_NAME);
					theString = fh.getFullString();
				}
				else {
					theString = coolMap.get(mId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			mDataLoaded = true;

		}
		try {
			mNoteView.setText(theString);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected synchronized void onDetachedFromWindow() {
		// When not ready, super.onDetachedFromWindow is skipped as well as the save.
		if (ready) {
			super.onDetachedFromWindow();
			if (isMBroadcastRegistered()) {
				setMBroadcastRegistered(false);
			}
			// Runs on every real detach, including the one forced by losing focus.
			sendInTheInfo();
		}

	}

	public void sendInTheInfo() {
		String theString = getMNoteView().getText().toString();
		// The map is updated before the file write, so the next attach finds the text even if
		// writing fails.
		getCoolMap().put(getMId(), theString);
		String FILE_NAME = "tmpNote" + String.valueOf(getMId()) + ".txt";
		// fh now points at this note's file, which onDestory later deletes.
		setFh(new FileHandler(FILE_NAME, theString));

	}

	public synchronized void setInstanceId(int id) {
		mId = id;
	}

	public boolean setReady(boolean ready) {
		return this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	public void setMId(int mId) {
		this.mId = mId;
	}

	public int getMId() {
		return mId;
	}

	public void setMDataLoaded(boolean mDataLoaded) {
		this.mDataLoaded = mDataLoaded;
	}

	public boolean isMDataLoaded() {
		return mDataLoaded;
	}

	public static void setCoolMap(Map<Integer, String> coolMap) {
		Note.coolMap = coolMap;
	}

	public static Map<Integer, String> getCoolMap() {
		return coolMap;
	}

	public void setMyContext(Context context) {
		this.context = context;
	}

	public Context getMyContext() {
		return context;
	}

	public void setMNoteView(TextView mNoteView) {
		this.mNoteView = mNoteView;
	}

	public TextView getMNoteView() {
		return mNoteView;
	}

	public void setFh(FileHandler fh) {
		this.fh = fh;
	}

	public FileHandler getFh() {
		return fh;
	}

	public void setTheString(String theString) {
		this.theString = theString;
	}

	public String getTheString() {
		return theString;
	}

	public void setMBroadcastRegistered(boolean mBroadcastRegistered) {
		this.mBroadcastRegistered = mBroadcastRegistered;
	}

	public boolean isMBroadcastRegistered() {
		return mBroadcastRegistered;
	}

	public void setWaitToAttach(boolean waitToAttach) {
		this.waitToAttach = waitToAttach;
	}

	public boolean isWaitToAttach() {
		return waitToAttach;
	}

}
