/*
 * Stand-in for the module's Bluetooth side: a Robolectric shadow of android.bluetooth.BluetoothSocket
 * whose connect, isConnected and close work and whose streams lead into a FingerModule. Unlike
 * piped streams, they serve any thread, as BtComm reads and writes on a new thread each time.
 * Given to a test with @Config(shadows = ShadowModuleSocket.class).
 */
package fpmodule;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowModuleSocket {
	/** The module at the other end of every socket. */
	public static FingerModule module;

	private volatile boolean connected;

	@Implementation
	protected void connect() throws IOException {
		if (module == null) {
			throw new IOException("no module in reach");
		}
		connected = true;
	}

	@Implementation
	protected boolean isConnected() {
		return connected;
	}

	@Implementation
	protected void close() {
		connected = false;
	}

	@Implementation
	protected InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
			}

			/** Like a real socket's, it waits until data comes or the socket closes, whatever interrupts. */
			@Override
			public int read(byte[] buf, int offset, int len) {
				while (connected) {
					try {
						int n = module.read(buf, offset, len, 100);
						if (n > 0) {
							return n;
						}
					} catch (InterruptedException e) {
						// a blocked socket read does not end on Thread.interrupt
					}
				}
				return -1;
			}

			@Override
			public int available() throws IOException {
				if (!connected) {
					throw new IOException("socket closed");
				}
				return module.available();
			}
		};
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] buf, int offset, int len) throws IOException {
				if (!connected) {
					throw new IOException("socket closed");
				}
				module.write(buf, offset, len);
			}
		};
	}
}
