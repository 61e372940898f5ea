/*
 * Callback of the stand-in file player (see FilePlayer). infoType 1 reports the duration in
 * seconds, 2 the current position in seconds, 3 the end of the file.
 */
package com.h264.FilePlay;

public interface FilePlaybackInterface {

    void FilePlaybackCallback(int handle, byte[] frameData, int width, int height, int infoType, int infoValue);
}
