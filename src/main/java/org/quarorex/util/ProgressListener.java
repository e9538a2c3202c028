package org.quarorex.util;

/**
 * Receives true when a long operation starts and false when it ends.
 */
public interface ProgressListener {
    /**
     * @param isOn Is progress running.
     */
    void onChangeProgressState(boolean isOn);
}
