package com.dorbefen.locationmanager.data.database;

/**
 * Stand-in for a decoder of the hidden strings that GeofenceDatabase reads, which is not rebuilt:
 * it hands its input back unchanged.
 */
class DecryptedText {
    static String first(String text) {
        return text;
    }
}
