/*
 * Runs the jobs over a serial line: ModuleSerialLine joins the module to a host path that PTOpen
 * opens as COMM_UART, and closeLine closes the line after each test.
 */
package com.garvarel;

import com.android.fpcomm.FPHWInfoData;

import org.junit.After;
import org.junit.Test;

import android_serialport_api.DFUartComm;
import fpmodule.ModuleSerialLine;

import static org.junit.Assert.assertEquals;

public class UartLinkTest extends ModuleTestBase {
	private ModuleSerialLine line;

	@After
	public void closeLine() {
		if (line != null) {
			line.close();
		}
	}

	@Test
	public void jobsRunOverUart() throws Exception {
		line = new ModuleSerialLine(module);
		assertEquals(0, manager.PTOpen(FPHWInfoData.COMM_UART, line.hostPath, 115200, null));
		enrollAndVerify(1);

		// a read that the module sends too few bytes for times out, and the next job gets its answer
		assertEquals(-1041, DFUartComm.getInstance(activity).DFUartCommRead(new byte[1], 0, 1));
		assertEquals(0, manager.PTCheckIDTemplate(1));
	}

	@Test
	public void badPathOrBaudRate() {
		// A path that doesn't exist gives -3; a baud rate of 1200 gives -1004.
		assertEquals(-3, manager.PTOpen(FPHWInfoData.COMM_UART, "/dev/no-such-port", 115200, null));
		assertEquals(-1004, manager.PTOpen(FPHWInfoData.COMM_UART, "/dev/ttyS0", 1200, null));
	}
}
