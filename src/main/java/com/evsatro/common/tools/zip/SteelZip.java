/*
 * Settings of a zip compressor: compression level (0 to 9), buffer size and whether a CRC is
 * written.
 */
package com.evsatro.common.tools.zip;

public interface SteelZip {

    /**
     * @return the buffer size in bytes
     */
    int getBufferSize();

    /**
     * @return the compression level, 0 to 9
     */
    int getLevel();

    /**
     * @return whether a CRC is written
     */
    boolean isCrcZip();

    void setBufferSize(int bufferSize);

    /**
     * Switches the CRC on.
     */
    void setCrcZip();

    void setCrcZip(boolean isCrc);

    void setLevel(int level);
}
