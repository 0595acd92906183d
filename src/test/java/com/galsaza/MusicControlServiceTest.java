/*
 * Drives the app as a launch would. Each test writes a local Speaker's address, lets the launcher
 * activity start MusicControlService, then reads and taps the posted notification through
 * Robolectric shadows. Replies come back on PlayController's thread and reach the device only when
 * the main looper is idled, so checks go through await. The speaker field, AlbumInfoObservable's
 * observers and MusicControlService.notificationHidden outlive a test and are reset after each
 * one.
 */
package com.galsaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.WiFiControl.R;
import com.galsaza.app.SplashActivity;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.albuminfo.AlbumInfoEvent;
import com.galsaza.model.albuminfo.AlbumInfoObservable;
import com.galsaza.service.MusicControlService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import speaker.Speaker;

@RunWith(RobolectricTestRunner.class)
public class MusicControlServiceTest {
    /**
     * A's cover is an app resource, which the tests see shown as a bitmap; B's cover points at a
     * file that does not exist.
     */
    private static final String[] A = {"Song A", "Artist A", "android.resource://com.galsaza.WiFiControl/drawable/icon"};
    private static final String[] B = {"Song B", "Artist B", "file:///no/cover.png"};
    private Speaker speaker;

    /** The host's part: points device_address at the speaker, starts the launcher activity and the service it asks for. */
    static ServiceController<MusicControlService> start(Speaker speaker) throws Exception {
        // commit writes synchronously, so the activity created next reads the address.
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit().putString("device_address", speaker.address()).commit();
        Intent launcher = getApplication().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        // The launcher is taken from the manifest, so the test follows whichever activity the app
        // declares.
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).create();
        Intent started = shadowOf(getApplication()).getNextStartedService();
        // Null when the activity started no service, as when the notification is hidden.
        if (started == null) return null;
        ServiceController<MusicControlService> service = Robolectric.buildService(MusicControlService.class, started).create().startCommand(0, 1);
        // Waits up to 250 rounds, about 5 s, for the first status reply to be applied. On timeout
        // it returns anyway, as when the speaker is stopped and albumInfo stays null.
        await(() -> device().albumInfo != null, 250);
        return service;
    }

    /** Runs what other threads post to the main looper until done, at most rounds of 20 ms. */
    static void await(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(20);
            // Runs posted work, such as PlayController.apply, on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            // Returns silently when the rounds run out, and callers assert afterwards; await(() ->
            // false, n) is a plain wait of n × 20 ms.
            if (done.getAsBoolean()) return;
        }
    }

    /**
     * The notification posted under id 1001, or null when none is.
     */
    static Notification notification() {
        return shadowOf(getApplication().getSystemService(NotificationManager.class)).getNotification(1001);
    }

    static View shown(boolean large) {
        // Inflates into a new parent on each call, so the views reflect the notification currently
        // posted.
        return (large ? notification().bigContentView : notification().contentView).apply(getApplication(), new FrameLayout(getApplication()));
    }

    static String text(int id) {
        return ((TextView) shown(false).findViewById(id)).getText().toString();
    }

    /** The drawable resource that an image view shows, -1 for a bitmap. */
    static int picture(boolean large, int id) {
        return shadowOf(((ImageView) shown(large).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the view in a freshly inflated small layout, firing the click action the notification
     * set on it.
     */
    private static void tap(int id) {
        shown(false).findViewById(id).performClick();
    }

    private static DeviceInfoExt device() {
        // Read through currentDevice each time, since each launch replaces the DeviceItem.
        return WAApplication.instance.currentDevice.devInfoExt;
    }

    private ServiceController<MusicControlService> play(String source, int skiplimit, String[]... tracks) throws Exception {
        speaker = new Speaker("Kitchen", source, source.equals("Deezer") ? "STATION-NETWORK" : "SONGLIST-NETWORK", skiplimit, tracks);
        return start(speaker);
    }

    /** Waits until the speaker has the value and the app has taken the speaker's state. */
    private void awaitSpeaker(String key, String value) throws InterruptedException {
        // Example: after next on A, B, this waits until the speaker reports Song B and the
        // device's title and status match the speaker's. Only the speaker's value is asserted.
        await(() -> speaker.state().optString(key).equals(value) && device().albumInfo.title.equals(speaker.state().optString("title"))
                && device().getDlnaPlayStatus().equals(speaker.state().optString("status")), 250);
        assertEquals(value, speaker.state().optString(key));
    }

    @After
    public void stopSpeaker() {
        if (speaker != null) speaker.stop();
        AlbumInfoObservable.getInstance().deleteObservers();
        MusicControlService.notificationHidden = false;
    }

    /**
     * The speaker starts STOPPED, so the play icon shows; the big view's cover is awaited until it
     * is a bitmap.
     */
    @Test
    public void showsTheSpeakersTrack() throws Exception {
        play("Spotify", 0, A);
        await(() -> picture(true, R.id.iv_img_album) == -1, 250);
        assertEquals("WiFi Control", notification().extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Kitchen", notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        assertEquals("Song A", text(R.id.tv_song_title));
        assertEquals("Artist A", text(R.id.tv_song_singer));
        assertEquals(R.drawable.ic_notification_play, picture(false, R.id.iv_play_pause));
        assertEquals(-1, picture(false, R.id.iv_img_album));
    }

    /**
     * Previous from A wraps to C, at index (0 + 3 − 1) % 3 = 2. A second tap inside the window
     * sends nothing, since the speaker stays on C for about 200 ms. idleFor then moves
     * Robolectric's clock, which SystemClock.elapsedRealtime follows, past 1000 ms, so the third
     * tap reaches B.
     */
    @Test
    public void previousIsSentOnceInsideTheTimersWindow() throws Exception {
        play("Spotify", 0, A, B, new String[]{"Song C", "Artist C", ""});
        tap(R.id.iv_previous);
        awaitSpeaker("title", "Song C");
        tap(R.id.iv_previous);
        await(() -> false, 10);
        assertEquals("Song C", speaker.state().optString("title"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(R.id.iv_previous);
        awaitSpeaker("title", "Song B");
        assertEquals("Song B", text(R.id.tv_song_title));
    }

    /**
     * The first tap takes the speaker from STOPPED to PLAYING with the pause icon; the second
     * takes it to PAUSED_PLAYBACK with the play icon.
     */
    @Test
    public void playPauseSendsAfterTheStatusAndSetsItAtOnce() throws Exception {
        play("Spotify", 0, A);
        tap(R.id.iv_play_pause);
        awaitSpeaker("status", "PLAYING");
        assertEquals(R.drawable.ic_notification_pause, picture(false, R.id.iv_play_pause));
        tap(R.id.iv_play_pause);
        awaitSpeaker("status", "PAUSED_PLAYBACK");
        assertEquals(R.drawable.ic_notification_play, picture(false, R.id.iv_play_pause));
    }

    /**
     * The local status is set before the observer is added, so its own event is not recorded. The
     * list asserts exactly two events after the tap: one seeing PAUSED_PLAYBACK, then one seeing
     * PLAYING.
     */
    @Test
    public void playOnPrimeKeepsPausedUntilTheSpeakerReports() throws Exception {
        play("Prime", 0, A);
        device().setDlnaPlayStatusByLocal("PAUSED_PLAYBACK");
        List<String> statuses = new ArrayList<>();
        AlbumInfoObservable.getInstance().addObserver((observable, event) -> statuses.add(device().getDlnaPlayStatus()));
        tap(R.id.iv_play_pause);
        awaitSpeaker("status", "PLAYING");
        assertEquals(List.of("PAUSED_PLAYBACK", "PLAYING"), statuses);
    }

    /**
     * B's cover cannot load, so the small and big layouts show different placeholder resources
     * instead of a bitmap.
     */
    @Test
    public void nextShowsTheNextTrackWithPlaceholdersForACoverThatCannotLoad() throws Exception {
        play("Spotify", 0, A, B);
        tap(R.id.iv_next);
        awaitSpeaker("title", "Song B");
        await(() -> picture(false, R.id.iv_img_album) != -1, 250);
        assertEquals("Song B", text(R.id.tv_song_title));
        assertEquals(R.drawable.ic_notification_album_cover_s, picture(false, R.id.iv_img_album));
        assertEquals(R.drawable.ic_notification_album_cover, picture(true, R.id.iv_img_album));
    }

    /**
     * With skiplimit 1 the speaker stays on A after about 200 ms; a new speaker with skiplimit 0
     * moves to B.
     */
    @Test
    public void nextOnADeezerStationOnlyWithoutSkipsLeft() throws Exception {
        play("Deezer", 1, A, B);
        tap(R.id.iv_next);
        await(() -> false, 10);
        assertEquals("Song A", speaker.state().optString("title"));
        speaker.stop();
        play("Deezer", 0, A, B);
        tap(R.id.iv_next);
        awaitSpeaker("title", "Song B");
    }

    /**
     * The cover URL points at a bound socket that never answers. After hide, the service stops
     * itself and no notification returns within about 0.5 s. The flag stays set, and a new launch
     * starts no service.
     */
    @Test
    public void hideStopsTheServiceAndTheStartDoesNotShowItAgain() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        ServiceController<MusicControlService> service = play("Spotify", 0, new String[]{"Song C", "Artist C", "http://127.0.0.1:" + silent.getLocalPort()});
        tap(R.id.tv_hide);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        silent.close();
        await(() -> notification() != null, 25);
        assertNull(notification());
        assertTrue(MusicControlService.notificationHidden);
        assertNull(start(speaker));
    }

    /**
     * Sending the notification's content intent must start SplashActivity.
     */
    @Test
    public void tapOnTheNotificationOpensTheApp() throws Exception {
        play("Spotify", 0, A);
        notification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * The title is edited in place and a bare event is posted, with no request to the speaker.
     * About 100 ms later the notification must show the edited title.
     */
    @Test
    public void followsEveryAlbumInfoEvent() throws Exception {
        play("Spotify", 0, A);
        device().albumInfo.title = "Song Z";
        AlbumInfoObservable.getInstance().post(new AlbumInfoEvent(AlbumInfoEvent.Type.TYPE_NEW_TRACK));
        await(() -> false, 5);
        assertEquals("Song Z", text(R.id.tv_song_title));
    }

    /**
     * Next is broadcast once without a token and once with a wrong one; the speaker must stay on
     * A.
     */
    @Test
    public void broadcastWithoutTheServicesTokenIsIgnored() throws Exception {
        play("Spotify", 0, A, B, B);
        Intent next = new Intent("action next").setPackage(getApplication().getPackageName());
        getApplication().sendBroadcast(next);
        getApplication().sendBroadcast(next.putExtra("action_token", "an earlier service's token"));
        await(() -> false, 10);
        assertEquals("Song A", speaker.state().optString("title"));
    }

    /**
     * Built before any launch sets a device, the service stops itself. A speaker with no tracks
     * shows the placeholder title. After the speaker stops, a failed next leaves Song A and
     * STOPPED in place. Relaunching gives a fresh device whose albumInfo stays null.
     */
    @Test
    public void missingDeviceTrackOrSpeaker() throws Exception {
        MusicControlService service = Robolectric.buildService(MusicControlService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        play("Spotify", 0);
        assertEquals("No playing information", text(R.id.tv_song_title));
        speaker.stop();
        play("Spotify", 0, A);
        speaker.stop();
        tap(R.id.iv_next);
        await(() -> false, 10);
        assertEquals("Song A", device().albumInfo.title);
        assertEquals("STOPPED", device().getDlnaPlayStatus());
        start(speaker);
        assertNull(device().albumInfo);
        assertEquals("No playing information", text(R.id.tv_song_title));
    }

    /**
     * Without device_address nothing is set or started.
     */
    @Test
    public void startWithoutAnAddressStartsNothing() {
        Robolectric.buildActivity(SplashActivity.class).create();
        assertNull(WAApplication.instance.currentDevice);
        assertNull(shadowOf(getApplication()).getNextStartedService());
    }
}
