/*
 * Playback state of one device: the status, source and medium last reported, and the current
 * AlbumInfo, which is null until the first reply. It also keeps two DelayedTimers, each with its
 * own 1000 ms window.
 */
package com.galsaza.model;

import com.galsaza.model.albuminfo.AlbumInfoEvent;
import com.galsaza.model.albuminfo.AlbumInfoObservable;

public class DeviceInfoExt {
    /**
     * Status held before any reply arrives.
     */
    private String dlnaPlayStatus = "NO_MEDIA_PRESENT";
    private String dlnaTrackSource = "";
    private String dlnaPlayMedium = "";
    public AlbumInfo albumInfo;
    public final DelayedTimer mPausePlayDelayedTimer = new DelayedTimer();
    public final DelayedTimer mPreviousDelayedTimer = new DelayedTimer();

    public String getDlnaPlayStatus() {
        return dlnaPlayStatus;
    }

    public String getDlnaTrackSource() {
        return dlnaTrackSource;
    }

    public String getDlnaPlayMedium() {
        return dlnaPlayMedium;
    }

    /** Takes the state that the speaker reported. */
    public void setDlnaState(String playStatus, String trackSource, String playMedium) {
        dlnaPlayStatus = playStatus;
        dlnaTrackSource = trackSource;
        dlnaPlayMedium = playMedium;
    }

    /**
     * Sets the status without waiting for the speaker and notifies observers at once; setDlnaState
     * posts no event itself.
     */
    public void setDlnaPlayStatusByLocal(String playStatus) {
        dlnaPlayStatus = playStatus;
        AlbumInfoObservable.getInstance().post(new AlbumInfoEvent(AlbumInfoEvent.Type.TYPE_UPDATE_PLAYSTATUS));
    }
}
