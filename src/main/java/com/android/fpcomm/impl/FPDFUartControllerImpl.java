/*
 * Implements the serial controller interface over a UART by passing each connect, read, write,
 * cancel and close call to the DFUartComm singleton for the stored Context. The object is itself a
 * lazily made singleton. It keeps the last transport type, port string and baud rate in fields for
 * the getters.
 */
package com.android.fpcomm.impl;

import android.content.Context;

import android_serialport_api.DFUartComm;

import com.android.fpcomm.FPHWInfoData;
import com.android.fpcomm.FPLogUtil;
import com.android.fpcomm.infcs.FPUartControllerInfc;

public class FPDFUartControllerImpl implements FPUartControllerInfc {
	private final String TAG = FPDFUartControllerImpl.class.getSimpleName();
	/**
	 * Defaults, used by the getters until openConnect or a setter replaces them.
	 */
	private String mCommParam = "02:00:00:00:00:01";
	private int iBaudRate = 57600;
	private int mCommType = FPHWInfoData.COMM_UART;

	private static FPDFUartControllerImpl mController = null;
	private Context mContext = null;
	private FPDFUartControllerImpl(Context context) {
		FPLogUtil.d(TAG, "UartController....");
		mContext = context;
	}

	/**
	 * The first call fixes the Context; later calls return that same instance and ignore their
	 * argument.
	 */
	public static FPDFUartControllerImpl getInstance(Context context) {
		if (mController != null) {
			return mController;
		}
		mController = new FPDFUartControllerImpl(context);
		return mController;
	}

	@Override
	public int openConnect(int mCommType, String mCommParam, int iBaudRate) {
		this.mCommType = mCommType;
		this.mCommParam = mCommParam;
		this.iBaudRate = iBaudRate;
		return DFUartComm.getInstance(mContext).DFUartCommConnect(mCommParam, iBaudRate);
	}

	@Override
	public int send(byte[] writeBuf, int writeBufSize) {
		return DFUartComm.getInstance(mContext).DFUartCommWrite(writeBuf, writeBufSize);
	}

	@Override
	public int receive(byte[] readBuf, int offset, int readBufSize) {
		// Reads up to readBufSize bytes into readBuf starting at offset; the count or error code
		// comes straight from DFUartComm.
		return DFUartComm.getInstance(mContext).DFUartCommRead(readBuf, offset, readBufSize);
	}

	@Override
	public boolean isConnect() {
		return DFUartComm.getInstance(mContext).DFUartIsConnect();
	}

	@Override
	public int Cancel() {
		return DFUartComm.getInstance(mContext).DFUartCancel();
	}

	@Override
	public int closeConnect() {
		return DFUartComm.getInstance(mContext).DFUartclose();
	}

	@Override
	public boolean setCommParam(String mCommParam) {
		this.mCommParam = mCommParam;
		return true;
	}

	@Override
	public String getCommParam() {
		return mCommParam;
	}

	@Override
	public boolean setCommType(int mType) {
		this.mCommType = mType;
		return false;
	}

	@Override
	public int getCommType() {
		return mCommType;
	}

	@Override
	public boolean setBaudRate(int iBaud) {
		this.iBaudRate = iBaud;
		return true;
	}

	@Override
	public int getBaudRate() {
		return iBaudRate;
	}
}
