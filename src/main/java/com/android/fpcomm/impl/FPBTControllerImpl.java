/*
 * Implements the serial controller interface over Bluetooth by passing each connect, read, write,
 * cancel and close call to the BtComm singleton for the stored Context. The object is itself a
 * lazily made singleton. It keeps the last transport type, connection string and baud rate in
 * fields for the getters.
 */
package com.android.fpcomm.impl;

import android.content.Context;

import norneria.BtComm;

import com.android.fpcomm.FPHWInfoData;
import com.android.fpcomm.FPLogUtil;
import com.android.fpcomm.infcs.FPUartControllerInfc;

public class FPBTControllerImpl implements FPUartControllerInfc {
	private final String TAG = FPBTControllerImpl.class.getSimpleName();
	/**
	 * Default connection string, replaced by openConnect or setCommParam.
	 */
	private String mCommParam = "02:00:00:00:00:01";
	private int iBaudRate = 57600;
	private int mCommType = FPHWInfoData.COMM_BLUETOOTH;

	private static FPBTControllerImpl mController = null;
	private Context mContext = null;
	private FPBTControllerImpl(Context context) {
		FPLogUtil.d(TAG, "UartController....");
		mContext = context;
	}

	/**
	 * The first call fixes the Context; later calls return that same instance and ignore their
	 * argument.
	 */
	public static FPBTControllerImpl getInstance(Context context) {
		if (mController != null) {
			return mController;
		}
		mController = new FPBTControllerImpl(context);
		return mController;
	}

	@Override
	public int openConnect(int mCommType, String mCommParam, int iBaudRate) {
		this.mCommType = mCommType;
		this.mCommParam = mCommParam;
		this.iBaudRate = iBaudRate;
		return BtComm.getInstance(mContext).btCommConnect(mCommParam);
	}

	@Override
	public int send(byte[] writeBuf, int writeBufSize) {
		// The result is whatever BtComm returns; this method adds no checks.
		return BtComm.getInstance(mContext).btCommWrite(writeBuf, writeBufSize);
	}

	@Override
	public int receive(byte[] readBuf, int offset, int readBufSize) {
		return BtComm.getInstance(mContext).btCommRead(readBuf, offset, readBufSize);
	}

	@Override
	public boolean isConnect() {
		return BtComm.getInstance(mContext).btIsConnect();
	}

	@Override
	public int Cancel() {
		return BtComm.getInstance(mContext).btCancel();
	}

	@Override
	public int closeConnect() {
		return BtComm.getInstance(mContext).btclose();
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
