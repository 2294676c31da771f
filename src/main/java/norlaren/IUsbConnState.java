/*
 * Callbacks for a USB connection outcome: connected, permission denied, device not found.
 */
package norlaren;

public interface IUsbConnState {
    void onUsbConnected();
    void onUsbPermissionDenied();
    void onDeviceNotFound();
}
