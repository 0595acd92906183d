/*
 * Builds a Speaker from the tracks system property and starts the app through
 * MusicControlServiceTest.start. It then writes the notification's fields to standard output and
 * stops the server.
 */
package com.galsaza;

import static com.galsaza.MusicControlServiceTest.notification;
import static com.galsaza.MusicControlServiceTest.picture;
import static com.galsaza.MusicControlServiceTest.text;

import android.app.Notification;

import com.galsaza.WiFiControl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import speaker.Speaker;

/** The start: the app under Robolectric against the speaker stand-in; prints what the notification shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Tracks are separated by ';', each written as 'title|artist|cover URI'. The split limit
        // of 3 keeps any further '|' inside the URI. The default gives two tracks, the second with
        // the cover 'none'.
        String tracks = System.getProperty("tracks",
                "Song A|Artist A|android.resource://com.galsaza.WiFiControl/drawable/icon;Song B|Artist B|none");
        // With tracks present the speaker starts STOPPED on the first one.
        Speaker speaker = new Speaker("Living room", "Spotify", "SONGLIST-NETWORK", 0,
                Arrays.stream(tracks.split(";")).map(track -> track.split("\\|", 3)).toArray(String[][]::new));
        MusicControlServiceTest.start(speaker);
        // 'play' means the small layout shows ic_notification_play, which the tests expect while
        // the speaker is not playing.
        System.out.println("title: " + notification().extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\nsub text: " + notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                + "\nsong: " + text(R.id.tv_song_title) + "\nartist: " + text(R.id.tv_song_singer)
                + "\npictured: " + (picture(false, R.id.iv_play_pause) == R.drawable.ic_notification_play ? "play" : "pause"));
        speaker.stop();
    }
}
