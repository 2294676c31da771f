/*
 * Drives a fingerprint module through the shared DevComm connection for an Android Activity. It
 * opens and closes the port, manages templates stored by ID, and enrolls, verifies, matches and
 * grabs images. Most public PT methods first reset the static imgbn and m_bCancel flags, check
 * IsConnect and the argument bounds, then issue one or more DevComm Run_ commands and return the
 * device status code; extra results go into caller-supplied one-element arrays. The capture loops
 * clear m_bCancel and poll the sensor, so PTCancel or any other PT call that sets m_bCancel back
 * to true makes them exit. PTOpen must succeed first: it caches the port parameters for
 * InitializeComm to reopen with, and CallbackOpenMsg sets the sensor geometry that the image-copy
 * loops depend on.
 */
package com.garvarel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.android.fpcomm.DevComm;
import com.android.fpcomm.FPHWInfoData;
import com.android.fpcomm.FPLogUtil;
import com.android.fpcomm.FPutil;
import com.fingersdk.process.FingerPrintInterface;

/**
 * Single instance implementing both callback interfaces; device-side progress reaches
 * thread_fingerprint_callback, which funnels into the same fingerprint_callback the capture loops
 * use.
 */
public class FingerPrintManager implements FPCommInterface, FingerPrintInterface {

	private static final String TAG = FingerPrintManager.class.getSimpleName();
	private static final boolean D = false;
	/**
	 * Last status written by most PT methods before they return; PTInitialize and PTOpen declare a
	 * local of the same name, so their results never land here.
	 */
	private int status = 0;

	// 用于判定font end 是否是获取图像
	private static boolean imgbn = false;
	// 取消指令标志
	private static volatile boolean m_bCancel = true;
	// 指纹传感器类型
	private static int FPsensorType = FPHWInfoData.SENSOR_TYPE_YW176;
	/**
	 * Selects the row layout used when copying an uploaded image; CallbackOpenMsg switches it to
	 * VERSION_2_9 on a matching device info string, and without a match the previous value stays.
	 */
	private static int FPsensorTypeVersion = FPHWInfoData.VERSION_2_1;
	// 图像宽度
	private static int SENSOR_width = 0;
	// 图像高度
	private static int SENSOR_height = 0;
	// 图像像素大小(预留)
	private static int SENSOR_imgPixel = 0;
	// 图像长度
	private static int SENSOR_lenght = 0;
	/**
	 * When null, fingerprint_callback only logs and returns -1, so capture still runs but no
	 * progress is reported.
	 */
	private OnSdkStatusListener sdkStatusListener = null;
	private Activity mActivity = null;
	/**
	 * Created by the first getInstance call and never replaced afterwards.
	 */
	private static FingerPrintManager mFingerPrintManager = null;
	private Context mContext = null;
	/**
	 * Set by PTInitialize and cleared by CallbackCloseMsg on every close; elsewhere in this class
	 * it is only logged.
	 */
	private boolean isRoot = false;
	// 缓存初始化参数
	private static int mCommType = -1;
	/**
	 * Together with the fields around it, filled by PTOpen and replayed by InitializeComm; until a
	 * PTOpen passes its null and negative check they keep -1 and null, so a reopen then fails with
	 * -1004.
	 */
	private static String mCommPt = null;
	private static int mCommBaudrate = -1;
	private static String mKeyCode = null;

	/**
	 * Calling DevComm.getInstance here makes the shared DevComm exist before any PT call; every
	 * method fetches it again on use rather than keeping a reference.
	 */
	private FingerPrintManager(Activity mActivity) {
		this.mContext = mActivity;
		this.mActivity = mActivity;
		DevComm.getInstance(mActivity);
	}

	/**
	 * 获取指纹组件单例
	 * 
	 * @param mActivity
	 *            上下文参数
	 * @return 单例实例
	 */
	public static FingerPrintManager getInstance(Activity mActivity) {
		// Only the first caller's Activity is kept; later calls get the existing instance whatever
		// Activity they pass.
		if (mFingerPrintManager == null) {
			mFingerPrintManager = new FingerPrintManager(mActivity);
		}
		return mFingerPrintManager;
	}

	/**
	 * 设置指纹图像信息
	 */
	protected void setIMGinfo(int SensorType) {
		// Width, height and length come from FPHWInfoData for the given type; the image copy loops
		// write SENSOR_lenght bytes and start a new row every SENSOR_width bytes.
		FPsensorType = SensorType;
		SENSOR_width = FPHWInfoData.getSensorImgWidth(SensorType);
		SENSOR_height = FPHWInfoData.getSensorImgHeight(SensorType);
		SENSOR_lenght = FPHWInfoData.getSensorImgSize(SensorType);
		// SENSOR_imgPixel is assigned only here and not read anywhere else in this class.
		SENSOR_imgPixel = 508;
		FPLogUtil.d(TAG, "setIMGinfo SENSOR_width:" + SENSOR_width
				+ " SENSOR_height:" + SENSOR_height + " SENSOR_lenght:"
				+ SENSOR_lenght);
	}

	/**
	 * 设置指纹状态回调 <功能详述>
	 * 
	 * @param onSdkStatusListener
	 */
	public void setOnSdkStatusListener(OnSdkStatusListener onSdkStatusListener) {
		// Passing null turns off notifications; fingerprint_callback then returns -1 on every
		// state.
		sdkStatusListener = onSdkStatusListener;
	}

	/**
	 * 用缓存的参数重新打开设备 <功能详述>
	 */
	private int InitializeComm() {
		// Closing first also clears isRoot through CallbackCloseMsg; PTOpen then runs its own
		// argument checks and up to three serial attempts with the cached values.
		FPLogUtil.d("MyTag", "InitializeComm CommType:" + mCommType
				+ " CommPt:" + mCommPt + " CommBaudrate:" + mCommBaudrate);
		PTClose();
		return PTOpen(mCommType, mCommPt, mCommBaudrate, mKeyCode);
	}

	/**
	 * <功能详述> 设置是否root，并重置状态
	 */
	public int PTInitialize(boolean isRoot) {
		// Always returns 0 and touches no device; resetting m_bCancel to true also stops a capture
		// loop running on another thread.
		int status = 0;

		this.isRoot = isRoot;

		imgbn = false;
		m_bCancel = true;

		return status;
	}

	/**
	 * <功能详述> 1.设备端口打开 2.设备连接测试 3.获取相关设备参数
	 * 
	 * @param CommType
	 *            0为USB,其他为串口
	 * @param CommPt
	 *            端口
	 * @param CommBaudrate
	 *            串口波特率需在9600到921600之间
	 * @return
	 */
	public int PTOpen(int CommType, String CommPt, int CommBaudrate,
			String KeyCode) {
		// Flags are reset before validation, so even a rejected call ends any capture loop in
		// progress.
		imgbn = false;
		m_bCancel = true;
		// USB only needs a non-null port; the baud-rate range below is checked only on the serial
		// path.
		if (CommPt == null || CommType < 0) {
			return -1004;
		}
		FPLogUtil.d("MyTag", "PTOpen CommType:" + CommType + " CommPt:"
				+ CommPt + " CommBaudrate:" + CommBaudrate + " isRoot:"
				+ isRoot);

		// The cache is updated before the baud check, so a serial call later rejected for its baud
		// rate still replaces the values InitializeComm uses.
		mCommType = CommType;
		mCommPt = CommPt;
		mCommBaudrate = CommBaudrate;
		mKeyCode = KeyCode;

		int status = 0;

		// USB gets a single attempt; CallbackOpenMsg tests the link, reads device info and closes
		// the port again if either fails.
		if (CommType == FPHWInfoData.COMM_USB) {

			FPLogUtil.d(TAG, "PTOpen usb CommType:" + CommType + " CommPt:"
					+ CommPt);
			status = DevComm.getInstance(mActivity).OpenComm(CommType, CommPt,
					CommBaudrate);
			status = CallbackOpenMsg(status);
			return status;
		}

		// For example 115200 passes, while 4800 or 1000000 returns -1004 without touching the
		// port.
		if (CommBaudrate < 9600 || CommBaudrate > 921600) {
			return -1004;
		}

		FPLogUtil.d(TAG, "PTOpen uart CommType:" + CommType + " CommPt:"
				+ CommPt + " Baudrate:" + CommBaudrate);
		// Up to three attempts: countMAX goes 3, 2, 1, 0, and each failed attempt has already been
		// closed by CallbackOpenMsg; after three failures the last failing status is returned.
		int countMAX = 3;
		while (countMAX != 0) {
			status = DevComm.getInstance(mActivity).OpenComm(CommType, CommPt,
					CommBaudrate);
			status = CallbackOpenMsg(status);
			if (status == 0) {
				FPLogUtil.d(TAG, "uart OpenComm success:" + status
						+ " countMAX:" + countMAX);
				countMAX = 0;
				return status;

			} else {
				FPLogUtil.d(TAG, "uart OpenComm failed:" + status
						+ " countMAX:" + countMAX);
				countMAX--;
			}
		}

		return status;
	}

	/**
	 * <功能详述> 1.设备端口关闭
	 * 
	 * @return
	 */
	public int PTClose() {
		// Closing also cancels any capture loop; the close status goes through CallbackCloseMsg
		// unchanged.
		imgbn = false;
		m_bCancel = true;

		int status = 0;
		FPLogUtil.d(TAG, "PTClose" + " isRoot:" + isRoot);
		// A missing DevComm instance is reported as -1038, the same code the other methods use
		// when not connected.
		if (DevComm.getInstance(mActivity) == null) {
			FPLogUtil.d(TAG, "mAppInfc == null");
			return CallbackCloseMsg(-1038);
		}

		status = DevComm.getInstance(mActivity).CloseComm();

		return CallbackCloseMsg(status);
	}

	/**
	 * <功能详述> 指纹指令取消
	 * 
	 * @return
	 */
	public int PTCancel() {
		// m_bCancel is set before the connection check, so a capture loop on another thread ends
		// with -1080 on its next pass even when the device is gone; the device-side cancel is sent
		// only while connected.
		int status = 0;

		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		status = DevComm.getInstance(mActivity).cancel();
		return status;
	}

	/**
	 * <功能详述> 设备是否连接
	 * 
	 * @return
	 */
	public boolean PTIsConnect() {
		// Even a plain connection query sets m_bCancel, so polling it during a capture cancels
		// that capture.
		imgbn = false;
		m_bCancel = true;
		if (DevComm.getInstance(mActivity) == null) {
			FPLogUtil
					.d(TAG,
							"PTIsConnect...DevComm.getInstance(mActivity) == null");
			return false;
		}
		return DevComm.getInstance(mActivity).IsConnect();
	}

	/**
	 * <功能详述>设置指纹设备SN
	 * 
	 * @param mDevSN
	 * @return
	 */
	public int PTSetSNData(byte[] mDevSN) {
		// Leaves imgbn and m_bCancel untouched; the SN must be exactly FPHWInfoData.SN_LEN bytes,
		// or -1004 comes back.
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		if (mDevSN == null || mDevSN.length != FPHWInfoData.SN_LEN) {
			status = -1004;
			return status;
		}
		status = DevComm.getInstance(mActivity).Run_SetModuleSN(mDevSN);
		return status;
	}

	/**
	 * <功能详述>清除SN
	 * 
	 * @return
	 */
	public int PTWipeSNData() {
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		// Writes an SN of SN_LEN zero bytes through the same Run_SetModuleSN used by PTSetSNData.
		byte[] DeviceSN = new byte[FPHWInfoData.SN_LEN];
		for (int i = 0; i < FPHWInfoData.SN_LEN; i++) {
			DeviceSN[i] = 0;
		}
		status = DevComm.getInstance(mActivity).Run_SetModuleSN(DeviceSN);
		return status;
	}

	/**
	 * <功能详述> 获取指纹设备SN
	 * 
	 * @param mDevSN
	 * @return
	 */
	public int PTGetSNData(byte[] mDevSN) {
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			FPLogUtil.d(TAG, "!DevComm.getInstance(mActivity).IsConnect()");
			return -1038;
		}
		if (mDevSN == null || mDevSN.length != FPHWInfoData.SN_LEN) {
			status = -1004;
			return status;
		}
		// The device fills the caller's SN_LEN-byte array in place; on failure its contents are
		// whatever Run_GetModuleSN left.
		status = DevComm.getInstance(mActivity).Run_GetModuleSN(mDevSN);
		return status;
	}

	/**
	 * <功能详述> 设置传感器参数
	 * 
	 * @param mParamIndex
	 *            参数索引
	 * @param mParamValue
	 *            设置值
	 * @return
	 */
	public int PTSetSession(int mParamIndex, int mParamValue) {
		status = 0;

		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		// Only parameter indexes 0 through 5 reach the device; -1 or 6 returns -1035 at once.
		if (mParamIndex < 0 || mParamIndex > 5) {
			return -1035;
		}
		status = DevComm.getInstance(mActivity).Run_SetParam(mParamIndex,
				mParamValue);
		return status;
	}

	/**
	 * <功能详述> 获取传感器参数
	 * 
	 * @param mParamIndex
	 * @param mParamValue
	 * @return
	 */
	public int PTGetSession(int mParamIndex, int[] mParamValue) {
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		if (mParamIndex < 0 || mParamIndex > 5) {
			return -1035;
		}
		// Reads into a temporary; on failure the error code itself is written to mParamValue[0],
		// so check the return value before trusting the slot. mParamValue must be non-null with at
		// least one element.
		int[] mValue = new int[1];
		status = DevComm.getInstance(mActivity).Run_GetParam(mParamIndex,
				mValue);
		if (status != 0) {
			mParamValue[0] = status;
		} else {
			mParamValue[0] = mValue[0];
		}
		return status;
	}

	/**
	 * <功能详述>传感器类型
	 * 
	 * @return
	 */
	public int PTGetSensorType(int[] mSensorType) {
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		if (mSensorType == null) {
			return -1035;
		}

		// Reports the cached type from setIMGinfo, or the initial SENSOR_TYPE_YW176; the device is
		// not queried.
		mSensorType[0] = FPsensorType;

		return status;
	}

	/**
	 * <功能详述>枚举所有指纹
	 * 
	 * @param mFPCount
	 * @return
	 */
	public int PTListAllFingers(int[] mFPCount) {

		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		if (mFPCount == null) {
			return -1035;
		}
		// Counts enrolled templates over IDs 1 to MAXFPTATOL; as in PTGetSession, an error code
		// replaces the count in mFPCount[0].
		int[] w_nEnrollCount = new int[1];
		status = DevComm.getInstance(mActivity).Run_GetEnrollCount(1, FPHWInfoData.MAXFPTATOL,
				w_nEnrollCount);
		if (status != 0) {
			mFPCount[0] = status;
		} else {
			mFPCount[0] = w_nEnrollCount[0];
		}
		return status;
	}

	/**
	 * Captures an image and generates features into buffer index. A timeout of -1 means 30000 ms
	 * and -2 means no limit; other values are milliseconds. Values below -2 are not rejected here:
	 * with -5 the first elapsed-time check is already greater, so it returns -1041 immediately.
	 */
	private int GrabIMGProcess(long timeout, int index) {

		int result = 0;
		boolean bl = true;

		if (timeout == -1) {
			timeout = 30000;
		} else if (timeout == -2) {
			bl = false;
		}
		// Clearing m_bCancel arms the loop; PTCancel or any PT call that resets the flag from
		// another thread ends it, and the result becomes -1080.
		m_bCancel = false;
		long StartTime = FPutil.getTickCount();
		while (!m_bCancel) {
			if (bl && ((FPutil.getTickCount() - StartTime) > timeout)) {
				FPLogUtil
						.d(TAG, "GrabIMGProcess Run_GetImage failed timeout!");
				return -1041;
			}

			fingerprint_callback(3, 0);
			FPLogUtil.d(TAG, "GrabIMGProcess Run_GetImage start");
			result = DevComm.getInstance(mActivity).Run_GetImage();
			if (result != 0) {
				// -1050 from Run_GetImage is retried until timeout or cancel; any other error
				// reports state 2 and ends the capture with that code.
				if (result == -1050) {
					FPLogUtil
							.d(TAG,
									"GrabIMGProcess Run_GetImage err PT_STATUS_INVALID_IMAGE_BUFFER");
					continue;
				} else {
					FPLogUtil.d(TAG, "GrabIMGProcess Run_GetImage err status="
							+ status);
					fingerprint_callback(2, 0);
					return result;
				}
			} else {
				FPLogUtil.d(TAG, "GrabIMGProcess Run_GetImage success status="
						+ status);
				FPLogUtil.d(TAG, "GrabIMGProcess Run_Generate start");
				result = DevComm.getInstance(mActivity).Run_Generate(index);
				if (result == 0) {
					FPLogUtil
							.d(TAG,
									"GrabIMGProcess Run_Generate success status="
											+ result);

					// Progress grows with the step: index 0 gives 34, 1 gives 67 and 2 gives 100.
					int byProgress = (index + 1) * 33 + 1;
					fingerprint_callback(19, byProgress);
					break;
				} else {
					// -1049 reports state 1 and goes round again for a fresh image; any other
					// Run_Generate error leaves the loop and is returned.
					if (result != -1049) {
						FPLogUtil.d(TAG,
								"GrabIMGProcess Run_Generate err status="
										+ result);
						break;
					} else {
						FPLogUtil
								.d(TAG,
										"GrabIMGProcess Run_Generate err PT_STATUS_INVALID_IMAGE_BUFFER");
						fingerprint_callback(1, 0);
					}
				}
			}
		}

		// A cancel arriving after a successful break still turns the result into -1080.
		if (m_bCancel) {
			result = -1080;
		}

		FPLogUtil.d(TAG, "GrabIMGProcess end index=" + index + " result:"
				+ result);

		return result;

	}

	/**
	 * Polls Run_FingerDetect for as long as it reports 1 and returns 0 once it reports anything
	 * else. There is no timeout: only a device error, which is returned as is, or m_bCancel ends
	 * the wait.
	 */
	private int FingerDetect() {
		int result = 0;
		int[] p_pnDetectResult = new int[1];
		fingerprint_callback(7, 0);

		m_bCancel = false;
		while (!m_bCancel) {

			FPLogUtil.d(TAG, "GrabIMGProcess Run_FingerDetect start");
			result = DevComm.getInstance(mActivity).Run_FingerDetect(
					p_pnDetectResult);
			if (result != 0) {
				FPLogUtil.d(TAG,
						"GrabIMGProcess FingerDetect failed result=" + result);
				return result;
			} else {
				if (result == 0) {
					if (p_pnDetectResult[0] != 1) {
						FPLogUtil
								.d(TAG,
										"GrabIMGProcess  FingerDetect ok result="
												+ result);
						break;
					} else {
						FPLogUtil
								.d(TAG,
										"GrabIMGProcess FingerDetect DetectResult ="
												+ p_pnDetectResult[0]);
					}
				}
			}
		}

		if (m_bCancel) {
			result = -1080;
		}
		FPLogUtil.d(TAG, "GrabIMGProcess FingerDetect ok end result=" + result);
		return result;
	}

	/**
	 * <功能详述>指纹录入
	 * 
	 * @param mFPID
	 * @param timeout
	 * @return
	 */
	public int PTEnroll(int mFPID, long timeout) {
		// Refuses an ID that already holds a template (state 1 gives -1045), captures three images
		// into buffers 0 to 2 with a detect wait after each, merges them into buffer 0 and stores
		// that at mFPID.
		status = 0;
		imgbn = false;
		m_bCancel = true;

		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		if (mFPID < 1 || mFPID > FPHWInfoData.MAXFPTATOL) {
			return -1035;
		}

		int[] w_nState = new int[1];
		status = DevComm.getInstance(mActivity).Run_GetStatus(mFPID, w_nState);
		if (status != 0) {
			return status;
		}
		FPLogUtil.d(TAG, "Run_GetStatus  w_nState=" + w_nState[0]);
		if (w_nState[0] == 1) {
			return -1045;
		}

		// The LED is switched on before the first capture and off only after the store, on the
		// path that reaches the end.
		DevComm.getInstance(mActivity).Run_SLEDControl(1);

		// Three generations match the three switch cases and the 34, 67 and 100 progress steps in
		// GrabIMGProcess.
		int w_nGenCount = 3;
		int[] w_nDupID = new int[1];
		for (int w_nEnrollStep = 0; w_nEnrollStep < w_nGenCount; w_nEnrollStep++) {

			switch (w_nEnrollStep) {
			case 0:
				fingerprint_callback(4, 0);
				break;
			case 1:
				fingerprint_callback(5, 0);
				break;
			case 2:
				fingerprint_callback(6, 0);
				break;
			default:
				break;
			}
			status = GrabIMGProcess(timeout, w_nEnrollStep);
			if (status != 0) {
				FPLogUtil.d(TAG, "PTEnroll GrabIMGProcess status=" + status);
				return status;
			}
			FPLogUtil.d(TAG, "请拿起手指");
			fingerprint_callback(7, 0);
			status = FingerDetect();
			if (status != 0) {
				FPLogUtil.d(TAG, "PTEnroll FingerDetect err status=" + status);
				return status;
			}

		}

		if (w_nGenCount != 1) {
			status = DevComm.getInstance(mActivity).Run_Merge(0, w_nGenCount);
			if (status != 0) {
				FPLogUtil.d(TAG, "PTEnroll Run_Merge err status=" + status);
				return status;
			}
		}

		// w_nDupID is only logged; a non-zero store status is returned unchanged.
		status = DevComm.getInstance(mActivity).Run_StoreChar(mFPID, 0,
				w_nDupID);
		if (status != 0) {
			FPLogUtil.d(TAG, "PTEnroll Run_StoreChar err status=" + status
					+ " w_nDupID=" + w_nDupID[0]);
		} else {
			FPLogUtil.d(TAG, "PTEnroll Run_StoreChar success status=" + status
					+ " w_nDupID=" + w_nDupID[0]);
		}

		DevComm.getInstance(mActivity).Run_SLEDControl(0);

		// Leaves m_bCancel true on the success path, so no loop stays armed after enrollment.
		m_bCancel = true;

		return status;
	}

	/**
	 * <功能详述> 指定指纹验证
	 * 
	 * @param mFPID
	 * @param timeout
	 * @return
	 */
	public int PTVerify(int mFPID, long timeout) {
		// Needs a template already at mFPID (otherwise -1043); one image goes into buffer 0 and is
		// compared with that ID, and the Run_Verify status is the result.
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		if (mFPID < 1 || mFPID > FPHWInfoData.MAXFPTATOL) {
			return -1035;
		}

		int[] w_nState = new int[1];
		status = DevComm.getInstance(mActivity).Run_GetStatus(mFPID, w_nState);
		if (status != 0) {
			return status;
		}
		if (w_nState[0] != 1) {
			return -1043;
		}

		DevComm.getInstance(mActivity).Run_SLEDControl(1);

		// 采集图像
		status = GrabIMGProcess(timeout, 0);
		if (status != 0) {
			FPLogUtil.d(TAG, "采集错误 result=" + status);
			return status;
		}

		int[] w_nLearned = new int[1];
		status = DevComm.getInstance(mActivity).Run_Verify(mFPID, 0,
				w_nLearned);
		DevComm.getInstance(mActivity).Run_SLEDControl(0);
		return status;
	}

	/**
	 * <功能详述> 全部指纹验证
	 * 
	 * @param mFPID
	 * @param timeout
	 * @return
	 */
	public int PTVerifyAll(int[] mFPID, long timeout) {
		// Searches buffer 0 against IDs 1 to MAXFPTATOL; mFPID[0] receives the matched ID, or the
		// error code when the search fails.
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		if (mFPID == null) {
			return -1035;
		}

		DevComm.getInstance(mActivity).Run_SLEDControl(1);

		// 采集图像
		status = GrabIMGProcess(timeout, 0);
		if (status != 0) {
			FPLogUtil.d(TAG, "采集错误 result=" + status);
			return status;
		}

		int[] w_nLearned = new int[1];
		int[] w_nID = new int[1];
		status = DevComm.getInstance(mActivity).Run_Search(0, 1, FPHWInfoData.MAXFPTATOL, w_nID,
				w_nLearned);
		if (status != 0) {
			mFPID[0] = status;
		} else {
			mFPID[0] = w_nID[0];
		}
		DevComm.getInstance(mActivity).Run_SLEDControl(0);
		return status;
	}

	/**
	 * <功能详述> 指纹模板匹配
	 * 
	 * @param mFPtempletByte1
	 * @param mFPtempletByte2
	 * @return
	 */
	public int PTMatch(byte[] mFPtempletByte1, byte[] mFPtempletByte2) {
		// Downloads the two templates into buffers 0 and 1 (CharNbr - 1 and CharNbr below) and
		// compares them; every non-zero Run_Match status is collapsed into -1046.
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		if (mFPtempletByte1 == null || mFPtempletByte2 == null) {
			status = -1004;
			return status;
		}

		// 下传特征值
		byte CharNbr = 0;
		status = DevComm.getInstance(mActivity).Run_DownChar(CharNbr,
				mFPtempletByte1);
		if (status != 0) {
			FPLogUtil.d(TAG, "下传特征值失败！result=" + status);
			return status;
		}

		// 下传特征值
		CharNbr = 1;
		status = DevComm.getInstance(mActivity).Run_DownChar(CharNbr,
				mFPtempletByte2);
		if (status != 0) {
			FPLogUtil.d(TAG, "下传特征值失败！result=" + status);
			return status;
		}

		status = DevComm.getInstance(mActivity).Run_Match(CharNbr - 1, CharNbr);
		if (status != 0) {
			status = -1046;
		} else {
			FPLogUtil.d(TAG, "特征值匹配成功");
			status = 0;
		}

		return status;
	}

	/**
	 * <功能详述> 指纹删除
	 * 
	 * @param mFPID
	 * @return
	 */
	public int PTDeleteFinger(int mFPID) {
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		if (mFPID < 1 || mFPID > FPHWInfoData.MAXFPTATOL) {
			return -1035;
		}

		// Passing the same ID as start and end deletes one slot; PTDeleteAllFingers uses the full
		// range 1 to MAXFPTATOL.
		status = DevComm.getInstance(mActivity).Run_DelChar(mFPID, mFPID);
		return status;
	}

	/**
	 * <功能详述> 删除全部指纹
	 * 
	 * @return
	 */
	public int PTDeleteAllFingers() {
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		status = DevComm.getInstance(mActivity).Run_DelChar(1, FPHWInfoData.MAXFPTATOL);
		return status;
	}

	/**
	 * <功能详述> 下个空id
	 * 
	 * @param mFPID
	 * @return
	 */
	public int PTNextEmptyID(int[] mFPID) {
		// A null array returns -1004, whereas PTListAllFingers returns -1035 for the same case; on
		// failure the error code replaces the ID in mFPID[0].
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		if (mFPID == null) {
			status = -1004;
			return status;
		}
		int[] w_nEmptyID = new int[1];
		status = DevComm.getInstance(mActivity).Run_GetEmptyID(1, FPHWInfoData.MAXFPTATOL,
				w_nEmptyID);
		if (status != 0) {
			mFPID[0] = status;
		} else {
			mFPID[0] = w_nEmptyID[0];
		}

		return status;
	}

	/**
	 * <功能详述> 验证ID中存不存在模板
	 * 
	 * @param mFPID
	 * @return
	 */
	public int PTCheckIDTemplate(int mFPID) {
		// Returns 0 when the slot's state is 1 and -1043 otherwise; a failing Run_GetStatus passes
		// its own code through.
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}
		if (mFPID < 1 || mFPID > FPHWInfoData.MAXFPTATOL) {
			return -1035;
		}

		int[] w_nState = new int[1];
		status = DevComm.getInstance(mActivity).Run_GetStatus(mFPID, w_nState);
		if (status != 0) {
			return status;
		}

		if (w_nState[0] == 1) {
			status = 0;
		} else {
			status = -1043;
		}
		return status;
	}

	/**
	 * <功能详述> 字节矩阵转图片
	 * 
	 * @param mFPImageData
	 * @param mFPImageWidth
	 * @return
	 */
	public Bitmap PTBitmapFromRaw(byte[] mFPImageData, int mFPImageWidth) {
		// Reads each byte as an unsigned grey level (-1 becomes 255) and builds an opaque
		// ARGB_8888 bitmap. Height is length / width with integer division, so 1000 bytes at width
		// 256 give 3 rows and the last 232 bytes are dropped; a width of 0 throws
		// ArithmeticException.
		if (mFPImageData == null) {
			return null;
		}

		int[] data = new int[mFPImageData.length];
		int iLength = mFPImageData.length;
		int iHeight = iLength / mFPImageWidth;
		FPLogUtil.d(TAG, "iLength:" + iLength + " iHeight:" + iHeight
				+ " mFPImageWidth:" + mFPImageWidth);
		for (int i = 0; i < iLength; i++) {
			int color = mFPImageData[i];
			if (color < 0) {
				color += 256;
			}
			data[i] = Color.rgb(color, color, color);
		}
		return Bitmap.createBitmap(data, mFPImageWidth, iHeight,
				Bitmap.Config.ARGB_8888);
	}

	/**
	 * <功能详述>图片转字节矩阵
	 * 
	 * @param mFPBitmap
	 * @return
	 */
	public byte[] PTRawFromBitmap(Bitmap mFPBitmap) {
		// Averages red, green and blue into one byte per pixel in row order, ignoring alpha; white
		// averages 255 and is stored as -1, which PTBitmapFromRaw reads back as 255.
		if (mFPBitmap == null) {
			return null;
		}

		int width = mFPBitmap.getWidth();
		int[] pixels = new int[width * mFPBitmap.getHeight()];
		mFPBitmap.getPixels(pixels, 0, width, 0, 0, width, mFPBitmap.getHeight());
		byte[] raw = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			raw[i] = (byte) ((Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i])) / 3);
		}
		return raw;
	}

	/**
	 * Fails the image when it finds a run of consecutive zero-valued pixels at least width *
	 * (height / 8) long. For a 256 x 288 image that is 256 * 36 = 9216 zeros in a row. With a
	 * height below 8 the threshold is 0, so any single zero pixel fails it.
	 */
	private boolean FP_CheckFingerImage(byte[] image, int width, int height) {
		boolean isFinger = true;
		int i = 0;
		int m = 0;
		int m1 = 0;
		int m2 = 0;
		int hist[] = new int[256];
		FPLogUtil.d(TAG, "FP_CheckFingerImage.....width=" + width + " height:"
				+ height);
		for (i = 0; i < 256; i++) {
			hist[i] = 0;
		}
		m2 = width * (height * 1 / 8);
		for (i = 0; i < width * height; i++) {
			m = image[i];
			if (m < 0) {
				m = 256 + image[i];
			}
			if (m == 0) {
				m1++;// 黑色数量
				if (m1 >= m2) {
					isFinger = false;
					break;
				}
			} else {
				m1 = 0;
			}
			hist[m]++;
		}
		FPLogUtil.d(TAG, "FP_CheckFingerImage.....m=" + m + " m1:" + m1
				+ " m2:" + m2);
		return isFinger;
	}

	/**
	 * Grab path behind PTGrab: waits until Run_FingerDetect puts a non-zero value in slot 0, takes
	 * the image, uploads it, copies SENSOR_lenght bytes into ImgBuf and runs the zero-run check.
	 * The timeout rules are the same as the other grab loops, and values below -2 give -1042.
	 */
	private int GrabIMGProcess(byte[] ImgBuf, int isCheckIMG, long timeout) {
		FPLogUtil.d(TAG, "func PTGrab time " + timeout);
		if (timeout < -2) {
			return -1042;
		}
		int result = 0;
		boolean bl = true;
		int[] p_pnDetectResult = new int[4];

		if (timeout == -1) {
			timeout = 30000;
		} else if (timeout == -2) {
			bl = false;
		}
		FPLogUtil.d(TAG, "func PTGrab bl=" + bl);
		long StartTime = 0;
		m_bCancel = false;
		StartTime = FPutil.getTickCount();

		while (!m_bCancel) {

			if (bl) {
				if ((FPutil.getTickCount() - StartTime) > timeout) {
					FPLogUtil.d(TAG,
							"GrabIMGProcess Run_GetImage failed timeout!");
					return -1041;
				}
			}

			fingerprint_callback(3, 0);

			result = DevComm.getInstance(mActivity).Run_FingerDetect(
					p_pnDetectResult);
			FPLogUtil.d(TAG, "GrabIMGProcess Run_FingerDetect  p_pnDetectResult="
					+ p_pnDetectResult[0]);
			// A zero detect value polls again without reading an image; the timeout check at the
			// top of the loop still applies.
			if (p_pnDetectResult[0] == 0) {
				continue;
			}

			FPLogUtil.d(TAG, "GrabIMGProcess Run_GetImage start");
			result = DevComm.getInstance(mActivity).Run_GetImage();
			if (result != 0) {
				if (result == -1050) {
					FPLogUtil
							.d(TAG,
									"GrabIMGProcess Run_GetImage err PT_STATUS_INVALID_IMAGE_BUFFER");
					continue;
				} else {
					FPLogUtil.d(TAG, "GrabIMGProcess Run_GetImage err status="
							+ result);
					fingerprint_callback(2, 0);
					// -1036 reopens the port with the cached parameters; after a successful reopen
					// -1050 is returned instead of an image, and a failed reopen returns its own
					// code.
					if (result == -1036) // 设备断开
					{
						// 重连
						result = InitializeComm();
						if (result != 0)
							return result;
						return -1050;
					}
					return result;
				}
			}
			FPLogUtil.d(TAG, "GrabIMGProcess Run_GetImage success status="
					+ status);

			fingerprint_callback(0, 0);

			break;

		}

		if (m_bCancel) {
			return -1080;
		}
		if (result != 0) {
			return result;
		}

		FPLogUtil.d(TAG, "开始上传指纹图像 ");
		int[] width = new int[1];
		int[] height = new int[1];
		long startTime = FPutil.getTickCount();
		// The upload buffer holds IMGBUFFERSIZE bytes, and ImgBuf must hold at least SENSOR_lenght
		// bytes for the copy below.
		byte[] byteArray = new byte[FPHWInfoData.IMGBUFFERSIZE];
		result = DevComm.getInstance(mActivity).Run_UpImage(0, byteArray,
				width, height);
		FPLogUtil.d(
				TAG,
				"Run_UpImage time="
						+ (FPutil.getTickCount() - startTime) + " width"
						+ width[0] + " height" + height[0]);
		if (result != 0) {
			FPLogUtil.d(TAG, "上传指纹图像失败 result=" + result);
			return result;
		}

		int y = 0;
		int n = 0;
		int i = 0;

		// For version 2.1, rows sit WIDTH_BUFFER bytes apart in the upload and only SENSOR_width
		// bytes of each are kept: with a width of 4 and a stride of 6, output 0..3 comes from 0..3
		// and output 4..7 from 6..9. Other versions are copied straight through.
		if (FPsensorTypeVersion == FPHWInfoData.VERSION_2_1) {
			for (i = 0; i < SENSOR_lenght; i++) {
				// 处理空行数据
				if (n == SENSOR_width) {
					y++;
					n = 0;
				}
				ImgBuf[i] = byteArray[y * FPHWInfoData.WIDTH_BUFFER + n];
				n++;
			}
		} else {
			for (i = 0; i < SENSOR_lenght; i++) {
				ImgBuf[i] = byteArray[i];
			}
		}

		// Only an image that passes the zero-run check is returned as success; a failed check
		// reopens the port and reports -1050, or the reopen error.
		if (FP_CheckFingerImage(ImgBuf, SENSOR_width, SENSOR_height)
				&& result != -1036) {
			return result;
		}

		// 重连
		result = InitializeComm();
		if (result != 0) {
			return result;
		}
		return -1050;

	}

	/**
	 * <功能详述>图片上传
	 * 
	 * @param mFPImageData
	 * @param timeout
	 * @param quality
	 * @return
	 */
	public int PTGrab(byte[] mFPImageData, long timeout, int quality) {
		// imgbn is set only for the duration of the grab, so fingerprint_callback reports state 0
		// as 20 meanwhile; state 21 is sent whatever the outcome, before imgbn is cleared.
		status = 0;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		if (mFPImageData == null) {
			status = -1004;
			return status;
		}
		m_bCancel = true;
		imgbn = true;
		status = GrabIMGProcess(mFPImageData, quality, timeout);
		fingerprint_callback(21, 0);

		FPLogUtil.d(TAG, "PTGrab SENSOR_lenght:" + SENSOR_lenght);
		imgbn = false;
		return status;
	}

	/**
	 * <功能详述> 指纹录入并上传指纹特征值
	 * 
	 * @param mFPTemplate
	 *            指纹特征值
	 * @param timeout
	 *            超时时间
	 * @return
	 */
	public int PTCapture(byte[] mFPTemplate, long timeout) {
		// Same three-capture merge as PTEnroll, but the merged template in buffer 0 is uploaded
		// into mFPTemplate, which must be exactly TEMPLATESIZE bytes, instead of being stored on
		// the device; no ID or existing template is checked.
		status = 0;
		imgbn = false;
		m_bCancel = true;

		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		if (timeout < -2) {
			return -1042;
		}

		if (mFPTemplate == null || mFPTemplate.length != FPHWInfoData.TEMPLATESIZE) {
			status = -1004;
			return status;
		}

		DevComm.getInstance(mActivity).Run_SLEDControl(1);

		int w_nGenCount = 3;

		for (int w_nEnrollStep = 0; w_nEnrollStep < w_nGenCount; w_nEnrollStep++) {

			switch (w_nEnrollStep) {
			case 0:
				fingerprint_callback(4, 0);
				break;
			case 1:
				fingerprint_callback(5, 0);
				break;
			case 2:
				fingerprint_callback(6, 0);
				break;
			default:
				break;
			}

			status = GrabIMGProcess(timeout, w_nEnrollStep);
			if (status != 0) {
				FPLogUtil.d(TAG, "PTCapture GrabIMGProcess status=" + status);
				return status;
			}
			FPLogUtil.d(TAG, "请拿起手指");

			fingerprint_callback(7, 0);
			status = FingerDetect();
			if (status != 0) {
				FPLogUtil.d(TAG, "PTCapture FingerDetect err status=" + status);
				return status;
			}

		}

		if (w_nGenCount != 1) {
			status = DevComm.getInstance(mActivity).Run_Merge(0, w_nGenCount);
			if (status != 0) {
				FPLogUtil.d(TAG, "PTCapture Run_Merge err status=" + status);
				return status;
			}
		}

		// 上传特征值
		status = DevComm.getInstance(mActivity).Run_UpChar(0, mFPTemplate);
		if (status != 0) {
			FPLogUtil.d(TAG, "PTCapture Run_UpChar failed result=" + status);
		} else {
			FPLogUtil.d(TAG, "PTCapture Run_UpChar success ");
		}
		DevComm.getInstance(mActivity).Run_SLEDControl(0);

		return status;
	}

	/**
	 * <功能详述> 指定指纹上传
	 * 
	 * @param mFPTemplate
	 * @param mFPID
	 * @return
	 */
	public int PTLoadFinger(byte[] mFPTemplate, int mFPID) {
		// Loads the template stored at mFPID into buffer 0 and uploads it into mFPTemplate, which
		// must be TEMPLATESIZE bytes; a failed load returns before the LED is switched off.
		status = 0;
		imgbn = false;
		m_bCancel = true;

		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		if (mFPTemplate == null || mFPTemplate.length != FPHWInfoData.TEMPLATESIZE) {
			status = -1004;
			return status;
		}
		if (mFPID < 1 || mFPID > FPHWInfoData.MAXFPTATOL) {
			return -1035;
		}

		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1;
		}
		DevComm.getInstance(mActivity).Run_SLEDControl(1);

		// 加载模板到缓存
		status = DevComm.getInstance(mActivity).Run_LoadChar(mFPID, 0);
		if (status != 0) {
			return status;
		}

		// 上传特征值
		status = DevComm.getInstance(mActivity).Run_UpChar(0, mFPTemplate);
		if (status != 0) {
			FPLogUtil.d(TAG, "上传特征值失败 result=" + status);
		} else {
			FPLogUtil.d(TAG, "上传特征值成功 ");
		}
		DevComm.getInstance(mActivity).Run_SLEDControl(0);

		return status;
	}

	/**
	 * <功能详述> 指定特征值存入指纹库
	 * 
	 * @param mFPTemplate
	 * @param mFPID
	 * @return
	 */
	public int PTStoreFinger(byte[] mFPTemplate, int mFPID) {
		// Only null is rejected for the template here; it is downloaded into buffer 0 and then
		// stored at mFPID, overwriting nothing itself but passing any Run_StoreChar error back.
		status = 0;
		imgbn = false;
		m_bCancel = true;

		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		if (mFPTemplate == null) {
			status = -1004;
			return status;
		}

		if (mFPID < 1 || mFPID > FPHWInfoData.MAXFPTATOL) {
			return -1035;
		}

		DevComm.getInstance(mActivity).Run_SLEDControl(1);

		status = DevComm.getInstance(mActivity).Run_DownChar(0, mFPTemplate);
		if (status != 0) {
			return status;
		}

		int[] w_nDupTmplNo = new int[1];
		status = DevComm.getInstance(mActivity).Run_StoreChar(mFPID, 0,
				w_nDupTmplNo);
		if (status != 0) {
			FPLogUtil.d(TAG, "存储失败 status=" + status);
		} else {
			FPLogUtil.d(TAG, "存储成功 ");
		}

		DevComm.getInstance(mActivity).Run_SLEDControl(0);

		return status;
	}

	/**
	 * <功能详述> 获取指纹
	 * 
	 * @param timeout
	 * @return
	 */
	private int GrabIMGProcessEX(long timeout) {
		// Waits only for Run_GetImage to succeed and uploads nothing, leaving the image for a
		// later PTUpImg or PTGenerateChar call; the timeout rules and the -1050 retry match the
		// other grab loops.
		FPLogUtil.d(TAG, "func PTGrab time " + timeout);
		if (timeout < -2) {
			return -1042;
		}
		int result = 0;
		boolean bl = true;
		if (timeout == -1) {
			timeout = 30000;
		} else if (timeout == -2) {
			bl = false;
		}
		FPLogUtil.d(TAG, "func PTGrab bl=" + bl);
		long StartTime = 0;
		m_bCancel = false;
		StartTime = FPutil.getTickCount();

		while (!m_bCancel) {
			if (bl) {
				if ((FPutil.getTickCount() - StartTime) > timeout) {
					FPLogUtil.d(TAG,
							"GrabIMGProcess Run_GetImage failed timeout!");
					return -1041;
				}
			}

			fingerprint_callback(3, 0);

			FPLogUtil.d(TAG, "GrabIMGProcess Run_GetImage start");
			result = DevComm.getInstance(mActivity).Run_GetImage();
			if (result != 0) {
				if (result == -1050) {
					FPLogUtil
							.d(TAG,
									"GrabIMGProcess Run_GetImage err PT_STATUS_INVALID_IMAGE_BUFFER");
					continue;
				} else {
					FPLogUtil.d(TAG, "GrabIMGProcess Run_GetImage err status="
							+ status);
					fingerprint_callback(2, 0);
					return result;
				}
			}
			FPLogUtil.d(TAG, "GrabIMGProcess Run_GetImage success status="
					+ status);
			fingerprint_callback(0, 0);

			break;

		}

		if (m_bCancel) {
			return -1080;
		}
		return result;
	}

	/**
	 * <功能详述> 按下获取图像函数
	 * 
	 * @return
	 */
	public int PTGrabCheck() {
		// Always uses the -1 timeout, which GrabIMGProcessEX turns into 30000 ms.
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		return GrabIMGProcessEX(-1);
	}

	/**
	 * <功能详述> 获取图片对像
	 * 
	 * @param mFPImageData
	 * @return
	 */
	public int PTUpImg(byte[] mFPImageData) {
		// Uploads whatever image is already on the device without capturing. mFPImageData must
		// hold SENSOR_lenght bytes, and the copy uses the same row handling as the grab path.
		// State 18 is sent while imgbn is true, so the listener sees 20.
		status = 0;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		if (mFPImageData == null) {
			status = -1004;
			return status;
		}
		m_bCancel = true;
		imgbn = true;
		FPLogUtil.d(TAG, "开始上传指纹图像 ");
		int[] width = new int[1];
		int[] height = new int[1];
		long startTime = FPutil.getTickCount();
		byte[] byteArray = new byte[FPHWInfoData.IMGBUFFERSIZE];
		fingerprint_callback(18, 0);
		status = DevComm.getInstance(mActivity).Run_UpImage(0, byteArray,
				width, height);
		FPLogUtil.d(
				TAG,
				"Run_UpImage time="
						+ (FPutil.getTickCount() - startTime) + " width"
						+ width[0] + " height" + height[0]);
		if (status != 0) {
			FPLogUtil.d(TAG, "上传指纹图像失败 result=" + status);
			return status;
		}

		int y = 0;
		int n = 0;
		int i = 0;

		if (FPsensorTypeVersion == FPHWInfoData.VERSION_2_1) {
			for (i = 0; i < SENSOR_lenght; i++) {
				// 处理空行数据
				if (n == SENSOR_width) {
					y++;
					n = 0;
				}
				mFPImageData[i] = byteArray[y * FPHWInfoData.WIDTH_BUFFER + n];
				n++;
			}
		} else {
			for (i = 0; i < SENSOR_lenght; i++) {
				mFPImageData[i] = byteArray[i];
			}
		}
		fingerprint_callback(21, 0);

		imgbn = false;

		return status;
	}

	/**
	 * <功能详述> 下载图片对像没有实现
	 * 
	 * @param mFPImageData
	 * @return
	 */
	public int PTDownImg(byte[] mFPImageData) {
		// Checks the connection and for null, then returns 0 without sending any image data.
		status = 0;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		if (mFPImageData == null) {
			status = -1004;
			return status;
		}
		m_bCancel = true;
		return status;
	}

	/**
	 * <功能详述>特征值识别
	 * 
	 * @param mFPCharBFID
	 * @return
	 */
	public int PTGenerateChar(int mFPCharBFID) {
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		// -1049 also reports state 1, as in the enrollment loop; the status is returned either
		// way.
		status = DevComm.getInstance(mActivity).Run_Generate(mFPCharBFID);
		if (status != 0) {
			if (status == -1049) {
				fingerprint_callback(1, 0);
			}
		}
		return status;
	}

	/**
	 * Passes both values straight to Run_Merge; PTEnroll and PTCapture call it with (0, 3) after
	 * filling buffers 0 to 2.
	 */
	public int PTMergeChar(int mMergeSID, int mFPCharCount) {
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		status = DevComm.getInstance(mActivity).Run_Merge(mMergeSID,
				mFPCharCount);
		if (status != 0) {
			return status;
		}

		return status;
	}

	/**
	 * Takes the buffer first and the ID second, while Run_LoadChar takes the ID first; the order
	 * is swapped on purpose in the call.
	 */
	public int PTLoadChar(int mFPCharBFID, int mFPID) {
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		status = DevComm.getInstance(mActivity).Run_LoadChar(mFPID,
				mFPCharBFID);
		return status;
	}

	/**
	 * Same swapped order as PTLoadChar: Run_StoreChar receives the ID first, then the buffer.
	 */
	public int PTStoreChar(int mFPCharBFID, int mFPID) {
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		int[] w_nDupID = new int[1];
		status = DevComm.getInstance(mActivity).Run_StoreChar(mFPID, mFPCharBFID,
				w_nDupID);
		if (status != 0) {
			FPLogUtil.d(TAG, "存储失败 ");
		} else {
			FPLogUtil.d(TAG, "存储成功 ");
		}

		return status;
	}

	/**
	 * Copies the features held in buffer mFPCharBFID into mFPChar; only null is checked, not the
	 * length.
	 */
	public int PTUpChar(byte[] mFPChar, int mFPCharBFID) {
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		if (mFPChar == null) {
			status = -1004;
			return status;
		}

		status = DevComm.getInstance(mActivity).Run_UpChar(mFPCharBFID, mFPChar);
		if (status != 0) {
			FPLogUtil.d(TAG, "上传特征值失败 result=" + status);
		} else {
			FPLogUtil.d(TAG, "上传特征值成功 ");
		}
		return status;
	}

	/**
	 * As in PTMatch, any non-zero Run_Match status becomes -1046, so device error codes are not
	 * passed through.
	 */
	public int PTMatchChar(int mFPCharBFID1, int mFPCharBFID2) {
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		status = DevComm.getInstance(mActivity).Run_Match(mFPCharBFID1,
				mFPCharBFID2);
		if (status != 0) {
			status = -1046;
		} else {
			FPLogUtil.d(TAG, "特征值匹配成功");
			status = 0;
		}

		return status;
	}

	/**
	 * The caller chooses the buffer and ID range, which are passed to Run_Search unchecked; the
	 * found ID, or the error code, goes to mFPID[0].
	 */
	public int PTSearchChar(int mFPCharBFID, int StartID, int EndId,
			int[] mFPID) {
		status = 0;
		imgbn = false;
		m_bCancel = true;
		if (!DevComm.getInstance(mActivity).IsConnect()) {
			return -1038;
		}

		if (mFPID == null) {
			status = -1004;
			return status;
		}
		int[] w_nLearned = new int[1];
		int[] w_nID = new int[1];
		status = DevComm.getInstance(mActivity).Run_Search(mFPCharBFID,
				StartID, EndId, w_nID, w_nLearned);
		if (status != 0) {
			mFPID[0] = status;
		} else {
			mFPID[0] = w_nID[0];
		}
		return status;
	}

	@Override
	public int thread_fingerprint_callback(int dwGuiState, int byProgress) {
		FPLogUtil.d(TAG, "callback dwGuiState " + dwGuiState + " byProgress "
				+ byProgress);
		return fingerprint_callback(dwGuiState, byProgress);
	}

	/**
	 * <功能详述> 获取指纹的状态及回调
	 * 
	 * @param dwGuiState
	 * @param byProgress
	 * @return
	 */
	public int fingerprint_callback(int dwGuiState, int byProgress) {
		// Returns -1 when no listener is set and 0 otherwise; callers in this class ignore the
		// return value.
		if (sdkStatusListener == null) {
			FPLogUtil.d(TAG, "callback sdkStatusListener == null ");
			return -1;
		}

		// During an image grab, states 0 and 18 are reported as 20; every other state passes
		// through with its progress value unchanged.
		if (imgbn) {
			if (dwGuiState == 0 || dwGuiState == 18 || dwGuiState == 18) {
				sdkStatusListener.OnHALCallback(20, byProgress);
			} else
				sdkStatusListener.OnHALCallback(dwGuiState, byProgress);
		} else {
			sdkStatusListener.OnHALCallback(dwGuiState, byProgress);
		}

		return 0;
	}

	/**
	 * After a successful open it tests the link and reads the device info string; failure of
	 * either becomes -1 and closes the port, as does any non-zero status passed in. The version
	 * test asks whether a constant contains the trimmed info, so part of a constant also matches;
	 * the geometry is set for SENSOR_TYPE_YW176 whichever version matched.
	 */
	public int CallbackOpenMsg(int status) {
		FPLogUtil.d(TAG, "CallbackOpenMsg status" + status);
		if (status == 0) {
			String[] w_strInfo = new String[1];
			StringBuffer mBuffer = new StringBuffer();
			if (DevComm.getInstance(mActivity).Run_TestConnection() == 0) {
				if (DevComm.getInstance(mActivity).Run_GetDeviceInfo(w_strInfo) == 0) {
					FPLogUtil.d(TAG, "Open Success....Device Info : "
							+ w_strInfo[0]);
					mBuffer.append(w_strInfo[0].trim());
					if (FPHWInfoData.VERSION_2_1_SY_INFO_STRING.contains(mBuffer)) {
						FPLogUtil
								.d(TAG,
										"Open Success....Device VERSION_2_1_INFO_STRING : SEON_QS808_A176(1700fp) V1.0");
						FPsensorTypeVersion = FPHWInfoData.VERSION_2_1;
					} else if (FPHWInfoData.VERSION_2_1_Y_INFO_STRING.contains(mBuffer)
							|| FPHWInfoData.VERSION_2_9_Y_INFO_STRING.contains(mBuffer)) {
						FPLogUtil
								.d(TAG,
										"Open Success....Device VERSION_2_9_INFO_STRING : IDWD_QS808_A176 V1.1");
						FPsensorTypeVersion = FPHWInfoData.VERSION_2_9;
					}
					status = 0;
					setIMGinfo(FPHWInfoData.SENSOR_TYPE_YW176);
				} else {
					FPLogUtil.d(TAG, "Run_GetDeviceInfo failed!");
					status = -1;
				}
			} else {
				FPLogUtil.d(TAG, "Run_TestConnection failed!");
				status = -1;
			}
		}

		if (status != 0) {

			DevComm.getInstance(mActivity).CloseComm();
			FPLogUtil.d(TAG, "Can not connect to device!");
		}

		return status;
	}

	/**
	 * Both close paths pass through here, so every close clears isRoot; the status is returned
	 * unchanged.
	 */
	public int CallbackCloseMsg(int status) {
		FPLogUtil.d("CallbackCloseMsg", "status" + status);
		isRoot = false;
		return status;
	}

	/**
	 * <功能详述> 从字节数组转换为十六进制字符串
	 * 
	 * @param b
	 *            byte[] 需要转换的字节数组
	 * @return String 十六进制字符串
	 */
	@SuppressWarnings("unused")
	private String byte2HexStr(byte[] b) {
		// Two lowercase hex digits per byte, zero-padded: {0x0A, (byte) 0xFF} gives "0aff".
		StringBuffer sb = new StringBuffer();
		for (int i = 0, length = b.length; i < length; i++) {
			String stmp = Integer.toHexString(b[i] & 0xFF);
			if (stmp.length() == 1)
				sb.append("0").append(stmp);
			else
				sb.append(stmp);
		}
		return sb.toString();
	}

	/**
	 * <功能详述> 十六进制字符串转成十六进制字节数组
	 * 
	 * @param hexString
	 * @return
	 */
	private byte[] Str2Hexbyte(String hexString) {
		// Odd-length input returns null. Each pair is parsed by Integer.decode with a 0x prefix,
		// so "0aff" gives {10, -1}, and a pair that is not hex throws NumberFormatException.
		if (hexString.length() % 2 == 1)
			return null;
		byte[] ret = new byte[hexString.length() / 2];
		for (int i = 0; i < hexString.length(); i += 2) {
			ret[i / 2] = Integer
					.decode("0x" + hexString.substring(i, i + 2)).byteValue();
			FPLogUtil.d(TAG, "BY=" + ret[i / 2]);
		}
		return ret;
	}
}
