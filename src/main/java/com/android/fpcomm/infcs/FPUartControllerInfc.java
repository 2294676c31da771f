/*
 * Declares the operations a connection controller must provide: open with a type, parameter string
 * and baud rate, send and receive byte buffers, cancel, close, and read or change each setting.
 */
package com.android.fpcomm.infcs;

public interface FPUartControllerInfc {
	int openConnect(int commType, String commParam, int baudRate);
	int send(byte[] sendByte, int length);
	int  receive(byte[] readByte, int startIndex, int length);
	boolean isConnect();
	int Cancel();
	int closeConnect();
	boolean setCommParam(String commParam);
	String getCommParam();
	boolean setBaudRate(int baudRate);
	int getBaudRate();
	boolean setCommType(int commType);
	int getCommType();
}
