/*
 * Declares only the two mode constants; any behavior lives with the code that reads them.
 */
package com.ixtelix.khadiii.androapp2020;

/**
 * How remote tracks are played: streamed from their URL, or downloaded first.
 */
public enum PlaybackMode {
    STREAM, DOWNLOAD
}
