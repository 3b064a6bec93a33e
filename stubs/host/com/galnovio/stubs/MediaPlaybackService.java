/*
 * Stand-in for the music app's playback service (com.android.music/.MediaPlaybackService): it
 * plays through a playlist a run or test sets, answers the binder calls the music widget makes,
 * follows the toggle-pause, next and previous commands, and sends the music app's broadcasts.
 */
package com.galnovio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.android.music.IMediaPlaybackService;

import org.robolectric.Robolectric;

public class MediaPlaybackService extends Service {
    private static final String COMMAND = "com.android.music.musicservicecommand.";

    /** The service the last start registered. */
    public static MediaPlaybackService current;

    /** Each track: title, artist, album. */
    private String[][] mPlaylist = new String[0][];
    private int mCurrent;
    private boolean mPlaying;

    private final IMediaPlaybackService.Stub mBinder = new IMediaPlaybackService.Stub() {
        public boolean isPlaying() {
            return mPlaying;
        }

        public String getTrackName() {
            return field(0);
        }

        public String getAlbumName() {
            return field(2);
        }

        public String getArtistName() {
            return field(1);
        }
    };

    private final BroadcastReceiver mCommands = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getAction().substring(COMMAND.length());
            if (command.equals("togglepause")) {
                // Only the flag flips and a broadcast goes out; no audio plays, unlike the music
                // app's service.
                mPlaying = !mPlaying;
                notifyChange("com.android.music.playstatechanged");
            } else if (mPlaylist.length > 0) {
                mCurrent = (mCurrent + (command.equals("next") ? 1 : mPlaylist.length - 1)) % mPlaylist.length;
                notifyChange("com.android.music.metachanged");
            }
        }
    };

    /** Starts the service for binds to the music app's service, and returns it. */
    public static MediaPlaybackService register(Context context) {
        // The instance is created when it is registered and handed to every bind, whereas Android
        // creates the service when it is first bound or started.
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        Intent intent = new Intent().setClassName("com.android.music", "com.android.music.MediaPlaybackService");
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.mBinder);
        current = service;
        return service;
    }

    public void setPlaylist(String[]... tracks) {
        mPlaylist = tracks;
        mCurrent = 0;
        notifyChange("com.android.music.metachanged");
    }

    private String field(int index) {
        return mPlaylist.length == 0 ? null : mPlaylist[mCurrent][index];
    }

    private void notifyChange(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("track", field(0));
        intent.putExtra("artist", field(1));
        intent.putExtra("album", field(2));
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        for (String command : new String[] { "togglepause", "next", "previous" }) {
            filter.addAction(COMMAND + command);
        }
        registerReceiver(mCommands, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
