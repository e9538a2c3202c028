/*
 * A check that yields one boolean result when asked through getResult.
 */
package org.quarorex.util;

public interface CheckRunnable {
    boolean getResult();
}
