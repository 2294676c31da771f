/*
 * Calls BluetoothDevice's setPin(byte[]) and createBond() by reflection through the given class
 * and returns their Boolean results; a missing method or a failing call throws out of the helper.
 */
package norneria;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

public class ClsUtils {

	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
		Method setPinMethod = btClass.getMethod("setPin", byte[].class);
		return (Boolean) setPinMethod.invoke(btDevice, str.getBytes());
	}

	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		return (Boolean) createBondMethod.invoke(btDevice);
	}
}
