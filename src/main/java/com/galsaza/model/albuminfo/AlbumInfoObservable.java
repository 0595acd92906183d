/*
 * One shared java.util.Observable. post sets the changed flag first, since notifyObservers does
 * nothing without it.
 */
package com.galsaza.model.albuminfo;

import java.util.Observable;

public class AlbumInfoObservable extends Observable {
    private static final AlbumInfoObservable instance = new AlbumInfoObservable();

    public static AlbumInfoObservable getInstance() {
        return instance;
    }

    public void post(AlbumInfoEvent event) {
        setChanged();
        notifyObservers(event);
    }
}
