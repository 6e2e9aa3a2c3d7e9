package com.dorbefen.locationmanager.data.database;

/**
 * Stand-in for a decoder of the hidden strings that DatabaseHelper reads, which is not rebuilt:
 * it hands its input back unchanged.
 */
class StringParts {
    static String firstPart(String text) {
        return text;
    }
}
