/*
 * Stand-in for the module's serial side: two linked pseudo-terminals from socat. The host end's
 * path is what a test gives to PTOpen over UART; this class opens the other end and carries its
 * bytes into a FingerModule and the module's answers back.
 */
package fpmodule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class ModuleSerialLine {
	private final Process socat;
	private final FileInputStream fromHost;
	private final FileOutputStream toHost;
	private volatile boolean open = true;
	public final String hostPath;

	public ModuleSerialLine(FingerModule module) throws IOException, InterruptedException {
		File dir = Files.createTempDirectory("fpmodule").toFile();
		File hostEnd = new File(dir, "host");
		File moduleEnd = new File(dir, "module");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + hostEnd, "pty,raw,echo=0,link=" + moduleEnd)
				.redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
		for (int i = 0; i < 100 && !(hostEnd.exists() && moduleEnd.exists()); i++) {
			Thread.sleep(50);
		}
		hostPath = hostEnd.getPath();
		fromHost = new FileInputStream(moduleEnd);
		toHost = new FileOutputStream(moduleEnd);
		startCarrier(() -> {
			byte[] buf = new byte[512];
			int n = fromHost.read(buf);
			if (n < 0) {
				open = false;
			} else {
				module.write(buf, 0, n);
			}
		});
		startCarrier(() -> {
			byte[] buf = new byte[512];
			int n = module.read(buf, 0, buf.length, 100);
			toHost.write(buf, 0, n);
		});
	}

	private interface Carrier {
		void carry() throws Exception;
	}

	private void startCarrier(Carrier carrier) {
		Thread thread = new Thread(() -> {
			try {
				while (open) {
					carrier.carry();
				}
			} catch (Exception e) {
				open = false;
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		open = false;
		socat.destroy();
	}
}
