/*
 * Stand-in: a small working replacement for the unavailable Jimi image library (Sun, not served by any
 * registry). Only the members this project calls are here; the work is done with javax.imageio.
 */
package com.sun.jimi.core.options;

/**
 * JPEG writing options: the quality, 0 (smallest) to 100 (best).
 */
public class JPGOptions {

    private int m_nQuality = 75;

    public JPGOptions() {
    }

    public void setQuality(int nQuality) {
        m_nQuality = Math.max(0, Math.min(100, nQuality));
    }

    public int getQuality() {
        return m_nQuality;
    }
}
