/*
 * Device-side playback state shared with the screens. There is one instance, the same object as
 * P2PNewDevProtocol.getInstance(); m_isPlaybackPauseByUser is set while the user holds remote
 * playback paused.
 */
package com.welteren.gcd10000.core.device;

public class P2PNewDev {

    public boolean m_isPlaybackPauseByUser = false;

    public static P2PNewDev getInstance() {
        return P2PNewDevProtocol.getInstance();
    }
}
