/*
 * Shared settings for SteelZip implementations: the compression level, buffer size and CRC flag
 * that subclasses read back through the getters. Defaults are level 9, a 10,240-byte buffer and
 * CRC on, and only the level is range-checked when set.
 */
package com.evsatro.common.tools.zip;

/**
 * The <code>SteelZipAbstract</code> class.
 */
public abstract class SteelZipAbstract implements SteelZip {
    private int zipLevel = LEVEL_9;
    private int bufferSize = BUFFERED_SIZE;
    private boolean isCrc = true;

    private static final int BUFFERED_SIZE = 10 << 10;

    /**
     * No compression to no speed, the highest<br/>
     */
    private static final int LEVEL_0 = 0;

    /**
     * Maximum compression, the minimum speed, the best results<br/>
     */
    private static final int LEVEL_9 = 9;

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLevel() {
        return zipLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCrcZip() {
        return isCrc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBufferSize(int bufferSize) {
        // Any value is stored as given, unlike the level.
        this.bufferSize = bufferSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCrcZip() {
        // The no-argument form only switches CRC on; passing false to the other overload switches
        // it off.
        setCrcZip(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLevel(int level) {
        // Levels outside 0 to 9 throw and leave the previous level in place; e.g. 10 is rejected
        // while 0 and 9 are accepted.
        if (level < LEVEL_0 || level > LEVEL_9) {
            throw new UnsupportedOperationException(
                "Set zip level '" + level + "' failed. Set level scope "
                    + LEVEL_0 + " to " + LEVEL_9 + ".");
        }

        zipLevel = level;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCrcZip(boolean isCrc) {
        this.isCrc = isCrc;
    }
}
