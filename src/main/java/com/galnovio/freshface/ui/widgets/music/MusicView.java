/*
 * Shows the current track and artist from a media playback service, with play/pause, next and
 * previous buttons that send music command broadcasts. After inflation it reads AHome.sService
 * directly when it is set, or broadcasts a bind request when it is not. While the view is attached
 * to a window, a receiver refreshes the labels when the service-bound notice arrives or when
 * play-state, metadata or playback-complete broadcasts come in. updateView picks between track
 * text and a storage or empty-playlist message, then updatePlayPauseButton picks the icon from the
 * service's playing state. Themed drawables are loaded after the child views are found, since they
 * are applied to those views.
 */
package com.galnovio.freshface.ui.widgets.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.api.LifeCycleSupport;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.utils.Utilities;

public class MusicView extends RelativeLayout implements LifeCycleSupport{
    
    private TextView mTrackView;
    private TextView mArtistView;
    private ImageButton mPlayPauseButton;
    private ImageButton mPlayNextButton;
    private ImageButton mPlayPrevButton;
    private LinearLayout mAlbumView;
    
    private Drawable mPortraitMusicBg;
    private Drawable mLandscapeMusicBg;
    private Drawable mMusicInnerBg;
    private Drawable mPlayButtonImage;
    private Drawable mPlayNextButtonImage;
    private Drawable mPlayPrevButtonImage;
    private Drawable mPauseButtonImage;
    
    /**
     * The bound notice pulls fresh values from the service, while every other action uses the
     * artist, album and track extras as sent; a missing extra arrives as null, and a null track
     * leads updateView to show the empty-playlist message.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galnovio.freshface.broadcast.MEDIA_SERVICE_BINDED".equals(action)) {
                if (AHome.sService != null) {
                    try {
                        updateView(AHome.sService.getArtistName(),
                                AHome.sService.getAlbumName(),
                                AHome.sService.getTrackName());
                    } catch (RemoteException e) {
                        Log.d("FreshFace", "Unable to get media player info");
                    }
                }
            } else {
                String artist = intent.getStringExtra("artist");
                String album = intent.getStringExtra("album");
                String track = intent.getStringExtra("track");
                updateView(artist, album, track);
            }
        }
    };
    /**
     * Keeps attach and detach balanced, so a repeated attach does not register twice and a detach
     * never unregisters a receiver that is not registered.
     */
    private boolean mBroadcastRegistered = false;
    
    public MusicView(Context context) {
        this(context, null);
    }

    public MusicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Forwards the listener to the children that take clicks themselves, so a long press works
     * over the title, artist, play button and album area; the next and previous buttons are left
     * out. Needs onFinishInflate to have run, or the child fields are still null.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        mTrackView.setOnLongClickListener(l);
        mArtistView.setOnLongClickListener(l);
        mPlayPauseButton.setOnLongClickListener(l);
        mAlbumView.setOnLongClickListener(l);
    }

    /**
     * Copies the tag onto the same children, so a handler that reads the tag of the clicked child
     * gets the widget's tag; also needs inflation to be finished.
     */
    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        mTrackView.setTag(tag);
        mArtistView.setTag(tag);
        mPlayPauseButton.setTag(tag);
        mAlbumView.setTag(tag);
    }
    
    @Override
    public void onDestory() {
        
    }
    
    /**
     * Returns false when no service is set or the remote call throws, so the button then shows the
     * play icon.
     */
    private boolean isPlaying() {
        boolean isPlaying = false;
        if (AHome.sService == null) {
            return false;
        }
        
        try {
            isPlaying = AHome.sService.isPlaying();
        } catch (RemoteException e) {
            Log.d("FreshFace", "Unable to get playing state");
        }
        return isPlaying;
    }
    
    /**
     * Checks run in order: shared or unmounted storage gives the busy title, removed storage gives
     * the missing title, and only then does a null track give the empty-playlist text. Example:
     * storage mounted and track "Song" gives no error, so the track view is shown with "Song" and
     * the artist label gets the artist.
     */
    private void updateView(String artist, String album, String track) {
        CharSequence errorState = null;
        Resources res = getContext().getResources();
        
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_SHARED)
                || status.equals(Environment.MEDIA_UNMOUNTED)) {
            errorState = res.getText(R.string.sdcard_busy_title);
        } else if (status.equals(Environment.MEDIA_REMOVED)) {
            errorState = res.getText(R.string.sdcard_missing_title);
        } else if (track == null) {
            errorState = res.getText(R.string.emptyplaylist);
        }
        
        if (errorState == null) {
            mTrackView.setVisibility(View.VISIBLE);
            mTrackView.setText(track);
            mArtistView.setText(artist);
        } else {
            // With the track view gone, the artist label carries the message alone.
            mTrackView.setVisibility(View.GONE);
            mArtistView.setText(errorState);
        }
        
        // Runs on every update, because play-state broadcasts reach the view only through this
        // method.
        updatePlayPauseButton();
    }
    
    private void updatePlayPauseButton() {
        boolean playing = isPlaying();
        if (playing) {
            mPlayPauseButton.setImageDrawable(mPauseButtonImage);
        } else {
            mPlayPauseButton.setImageDrawable(mPlayButtonImage);
        }
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // One shared listener opens the playback viewer activity from the title, the artist and
        // the album area.
        OnClickListener cl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.android.music.PLAYBACK_VIEWER");
                getContext().startActivity(intent);
            }
        };
        
        mTrackView = (TextView)findViewById(R.id.tv_title);
        mTrackView.setOnClickListener(cl);
        
        mArtistView = (TextView)findViewById(R.id.tv_artist);
        mArtistView.setOnClickListener(cl);
        
        mPlayPauseButton = (ImageButton)findViewById(R.id.btn_play);
        mPlayNextButton = (ImageButton)findViewById(R.id.btn_next);
        mPlayPrevButton = (ImageButton)findViewById(R.id.btn_prev);
        
        mAlbumView = (LinearLayout)findViewById(R.id.ll_album_appwidget);
        mAlbumView.setOnClickListener(cl);
        
        // The transport buttons do not call the service; each sends a command broadcast for the
        // music service to act on.
        mPlayPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent("com.android.music.musicservicecommand.togglepause");
                getContext().sendBroadcast(i);
            }
        });
        
        ImageButton ib = (ImageButton)findViewById(R.id.btn_next);
        ib.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent("com.android.music.musicservicecommand.next");
                getContext().sendBroadcast(i);
            }
        });
        
        ImageButton ib1 = (ImageButton)findViewById(R.id.btn_prev);
        ib1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent("com.android.music.musicservicecommand.previous");
                getContext().sendBroadcast(i);
            }
        });
        
        // Must follow the lookups above, because it sets drawables on the album view and on the
        // next, previous and play/pause buttons.
        updateThemeIcons();
        // With a service already set, the labels fill at once; otherwise the bind request's reply
        // comes back as MEDIA_SERVICE_BINDED, which the receiver handles only once the view is
        // attached.
        if (AHome.sService != null) {
            try {
                updateView(AHome.sService.getArtistName(),
                        AHome.sService.getAlbumName(),
                        AHome.sService.getTrackName());
            } catch (RemoteException e) {
                Log.d("FreshFace", "Unable to get music player info");
            }
        } else {
            Intent intent = new Intent("com.galnovio.freshface.broadcast.BIND_MEDIA_SERVICE");
            getContext().sendBroadcast(intent);
        }
    }
    

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mBroadcastRegistered) {
            // Three music actions drive label and icon updates, and the fourth tells the view that
            // AHome.sService can now be read.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.android.music.playstatechanged");
            filter.addAction("com.android.music.metachanged");
            filter.addAction("com.android.music.playbackcomplete");
            filter.addAction("com.galnovio.freshface.broadcast.MEDIA_SERVICE_BINDED");
            getContext().registerReceiver(mBroadcastReceiver, filter);
            mBroadcastRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before super so no broadcast reaches a detached view.
        if (mBroadcastRegistered) {
            getContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Clearing each callback unhooks a discarded drawable from the view it was drawn on, and
     * nulling the field lets a reload start from an empty set.
     */
    private void releaseThemeIcons() {
        if (mLandscapeMusicBg != null) {
            mLandscapeMusicBg.setCallback(null);
            mLandscapeMusicBg = null;
        }
        if (mPortraitMusicBg != null) {
            mPortraitMusicBg.setCallback(null);
            mPortraitMusicBg = null;
        }
        if (mMusicInnerBg != null) {
            mMusicInnerBg.setCallback(null);
            mMusicInnerBg = null;
        }
        if (mPlayButtonImage != null) {
            mPlayButtonImage.setCallback(null);
            mPlayButtonImage = null;
        }
        if (mPlayNextButtonImage != null) {
            mPlayNextButtonImage.setCallback(null);
            mPlayNextButtonImage = null;
        }
        if (mPlayPrevButtonImage != null) {
            mPlayPrevButtonImage.setCallback(null);
            mPlayPrevButtonImage = null;
        }
        if (mPauseButtonImage != null) {
            mPauseButtonImage.setCallback(null);
            mPauseButtonImage = null;
        }
    }
    
    /**
     * Drops the old drawables, then loads each themed resource by name with the bundled resource
     * id passed as the fallback. The two backgrounds differ only in the boolean argument, and the
     * one used is chosen from the orientation at load time.
     */
    private void updateThemeIcons() {
        Context context = getContext();
        releaseThemeIcons();
        
        mLandscapeMusicBg = Utilities.loadThemeNinePatch(context, "widget_music_bg", false, R.drawable.widget_music_bg);
        mPortraitMusicBg = Utilities.loadThemeNinePatch(context, "widget_music_bg", true, R.drawable.widget_music_bg);
        mMusicInnerBg = Utilities.loadThemeNinePatch(context, "widget_music_inner", R.drawable.widget_music_inner_dither);
        mPlayButtonImage = Utilities.loadTheme3StateDrawable(context, "btn_play", R.drawable.btn_play);
        mPlayNextButtonImage = Utilities.loadTheme3StateDrawable(context, "btn_play_next", R.drawable.btn_play_next);
        mPlayPrevButtonImage = Utilities.loadTheme3StateDrawable(context, "btn_play_prev", R.drawable.btn_play_prev);
        mPauseButtonImage = Utilities.loadTheme3StateDrawable(context, "btn_pause", R.drawable.btn_pause);
        
        if (Utilities.isPortrait(context)) {
            setBackgroundDrawable(mPortraitMusicBg);
        } else {
            setBackgroundDrawable(mLandscapeMusicBg);
        }
        
        mAlbumView.setBackgroundDrawable(mMusicInnerBg);
        mPlayNextButton.setImageDrawable(mPlayNextButtonImage);
        mPlayPrevButton.setImageDrawable(mPlayPrevButtonImage);
        
        // The play/pause icon depends on the playing state, so it is set by the same method that
        // updateView uses.
        updatePlayPauseButton();
    }
}
