/*
 * AlbumInfo plus the skiplimit a Deezer reply carries, or 0 when absent.
 */
package com.galsaza.model.deezer;

import com.galsaza.model.AlbumInfo;

public class DeezerAlbumInfo extends AlbumInfo {
    public int skiplimit;
}
