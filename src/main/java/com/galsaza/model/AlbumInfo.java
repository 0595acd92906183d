/*
 * Track fields filled from the speaker's reply; missing keys become empty strings.
 */
package com.galsaza.model;

public class AlbumInfo {
    public String title;
    public String artist;
    public String albumArtURI;
}
