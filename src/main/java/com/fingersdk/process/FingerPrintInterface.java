/*
 * An interface with no members; implementing it adds no methods.
 */
package com.fingersdk.process;

public interface FingerPrintInterface {
}
