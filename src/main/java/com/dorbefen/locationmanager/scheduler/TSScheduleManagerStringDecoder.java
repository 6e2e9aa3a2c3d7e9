package com.dorbefen.locationmanager.scheduler;

/**
 * Stand-in for a decoder of the hidden strings that the scheduler reads, which is not rebuilt:
 * it hands its input back unchanged.
 */
class TSScheduleManagerStringDecoder {
    static String decode(String text) {
        return text;
    }
}
