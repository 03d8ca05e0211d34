/*
 * Plain holder of four constructor values: the fields are private, there are no setters, and the
 * getters return them as stored.
 */
package com.dorlero.fernanfloo2;

/**
 * One sound card: its title, the favourite flag (2 for a favourite, 1 otherwise), the cara_N
 * drawable shown and the asset file name that is played.
 */
public class Album {
    private String name;
    private int numOfSongs;
    private int thumbnail;
    private String sonido;

    /**
     * Arguments are kept as given, with no check, so a null name or sonido comes back from its
     * getter.
     */
    public Album(String name, int numOfSongs, int thumbnail, String sonido) {
        this.name = name;
        this.numOfSongs = numOfSongs;
        this.thumbnail = thumbnail;
        this.sonido = sonido;
    }

    public String getName() {
        return name;
    }

    public int getNumOfSongs() {
        return numOfSongs;
    }

    public int getThumbnail() {
        return thumbnail;
    }

    public String getsonido() {
        return sonido;
    }
}
