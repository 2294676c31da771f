/*
 * Declares one callback that takes a GUI state and progress value and returns an int.
 */
package com.garvarel;

public interface FPCommInterface {
    int thread_fingerprint_callback(int dwGuiState, int byProgress);
}
