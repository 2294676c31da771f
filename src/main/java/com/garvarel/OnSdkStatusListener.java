/*
 * Declares a listener callback that takes a GUI state and progress value and returns nothing.
 */
package com.garvarel;

public interface OnSdkStatusListener {
    void OnHALCallback(int dwGuiState, int byProgress);
}
