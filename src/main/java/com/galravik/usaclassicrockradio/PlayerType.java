/*
 * A single constant, STREAM, which preferences store and read back by its name.
 */
package com.galravik.usaclassicrockradio;

/**
 * How the app plays audio: streamed.
 */
public enum PlayerType {
    STREAM
}
