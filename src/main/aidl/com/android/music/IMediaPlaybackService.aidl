// The music playback service's binder interface, as the music widget calls it.
package com.android.music;

interface IMediaPlaybackService {
    boolean isPlaying();
    String getTrackName();
    String getAlbumName();
    String getArtistName();
}
