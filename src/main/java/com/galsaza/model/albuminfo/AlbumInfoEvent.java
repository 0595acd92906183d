/*
 * Carries only which kind of change happened; observers read the new data from the device.
 */
package com.galsaza.model.albuminfo;

public class AlbumInfoEvent {
    public enum Type { TYPE_UPDATE_COVER, TYPE_UPDATE_PLAYSTATUS, TYPE_NEW_TRACK }

    private final Type type;

    public AlbumInfoEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
