/*
 * Sends each player command as an HTTP GET of /<command> to the current device's address, on one
 * background thread, so commands go out one at a time in call order. The speaker's JSON state from
 * the reply is handed to the main thread. There, apply copies it into the device and posts one
 * AlbumInfoEvent for observers. A network or parse failure is only logged, and the device keeps
 * its last reported state.
 */
package com.galsaza.action;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.action.log.printer.LogPrinter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoEvent;
import com.galsaza.model.albuminfo.AlbumInfoObservable;
import com.galsaza.model.deezer.DeezerAlbumInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends commands to the current speaker over HTTP, off the main thread, and takes its state from the reply. */
public class PlayController {
    /**
     * A single thread runs each request to its end before the next one starts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void play() {
        send("play");
    }

    public void pause() {
        send("pause");
    }

    public void next() {
        send("next");
    }

    public void previous() {
        send("previous");
    }

    public void status() {
        send("status");
    }

    private void send(String command) {
        // The device is read at call time, so a reply updates the device it was sent to even if
        // currentDevice changes meanwhile.
        DeviceItem device = WAApplication.instance.currentDevice;
        executor.execute(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new URL("http://" + device.address + "/" + command).openStream(), StandardCharsets.UTF_8))) {
                // Only the first line of the reply is parsed.
                JSONObject state = new JSONObject(reader.readLine());
                mainHandler.post(() -> apply(device, state));
            } catch (IOException | JSONException e) {
                LogPrinter.log("PlayController", command + " failed: " + e);
            }
        });
    }

    private static void apply(DeviceItem device, JSONObject state) {
        DeviceInfoExt info = device.devInfoExt;
        AlbumInfo old = info.albumInfo;
        AlbumInfo album = new AlbumInfo();
        // optString yields an empty string and optInt yields 0 for missing keys, so a reply
        // without a source builds a plain AlbumInfo.
        if (state.optString("source").equals("Deezer")) {
            DeezerAlbumInfo deezerInfo = new DeezerAlbumInfo();
            deezerInfo.skiplimit = state.optInt("skiplimit");
            album = deezerInfo;
        }
        album.title = state.optString("title");
        album.artist = state.optString("artist");
        album.albumArtURI = state.optString("albumArtURI");
        // These flags must be taken before setDlnaState below overwrites the status they compare
        // with. A first reply, with old null, always counts as a new track.
        boolean sameSong = old != null && album.title.equals(old.title) && album.artist.equals(old.artist);
        boolean coverChanged = old == null || !album.albumArtURI.equals(old.albumArtURI);
        boolean statusChanged = !state.optString("status").equals(info.getDlnaPlayStatus());

        device.Name = state.optString("name");
        info.setDlnaState(state.optString("status"), state.optString("source"), state.optString("medium"));
        info.albumInfo = album;
        // One event tells what changed: only the play status, only the cover, or else the track.
        AlbumInfoEvent.Type type = !sameSong || coverChanged == statusChanged ? AlbumInfoEvent.Type.TYPE_NEW_TRACK
                : statusChanged ? AlbumInfoEvent.Type.TYPE_UPDATE_PLAYSTATUS : AlbumInfoEvent.Type.TYPE_UPDATE_COVER;
        // Example: same title, artist and cover, with status going from PAUSED_PLAYBACK to
        // PLAYING, gives TYPE_UPDATE_PLAYSTATUS; if nothing changed at all, TYPE_NEW_TRACK is
        // posted.
        AlbumInfoObservable.getInstance().post(new AlbumInfoEvent(type));
    }
}
