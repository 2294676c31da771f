/*
 * Holds the constants for the fingerprint hardware: sensor type codes and their image sizes,
 * transport codes, buffer sizes, lengths, timeouts and USB endpoint bytes. Three static lookups
 * turn a sensor type code into the image's pixel count, width or height. Each lookup is its own
 * switch over the same constants, and any code it does not list yields 0. The class keeps no
 * state.
 */
package com.android.fpcomm;

public class FPHWInfoData {
	public static final String VERSION_2_1_SY_INFO_STRING = "SEON_QS808_A176(1700fp) V1.0"; 
	public static final String VERSION_2_1_Y_INFO_STRING = "IDWD_QS808_A176(1000fp) V1.0";
	public static final String VERSION_2_9_Y_INFO_STRING = "IDWD_QS808_A176 V1.1";
	public static final int VERSION_2_1 = 21;
	public static final int VERSION_2_9 = 29;

	public static final int FingerImg_Percent_Thr = 60;
	public static final int MAXFPTATOL = 1700;
	public static final int FPARRAY = 400;
	public static final int INITINDEX = 1;

	/**
	 * The codes are not contiguous: 8 and 10 through 19 are unassigned, so the lookups below
	 * return 0 for them, just as for SENSOR_TYPE_NONE.
	 */
	public static final int SENSOR_TYPE_NONE = 0;
	public static final int SENSOR_TYPE_YW0192 = 1;
	public static final int SENSOR_TYPE_NB = 2;
	public static final int SENSOR_TYPE_FPC1011 = 3;
	public static final int SENSOR_TYPE_SLIDE = 4;
	public static final int SENSOR_TYPE_YW176 = 5;
	public static final int SENSOR_TYPE_YW120 = 6;
	public static final int SENSOR_TYPE_FPC1020 = 7;
	public static final int SENSOR_TYPE_YW208 = 9;
	public static final int SENSOR_TYPE_IW_120_vt_240 = 20;

	/**
	 * Width and height pairs per sensor type, in pixels as used by the lookups; SLIDE is the
	 * tallest at 315 and YW208 the largest in area at 208 * 288 = 59904.
	 */
	public static final int YW0192_WIDTH = 192;
	public static final int YW0192_HEIGHT = 192;
	public static final int NB_WIDTH = 180;
	public static final int NB_HEIGHT = 256;
	public static final int FPC1011_WIDTH = 152;
	public static final int FPC1011_HEIGHT = 200;
	public static final int SLIDE_WIDTH = 184;
	public static final int SLIDE_HEIGHT = 315;
	public static final int YW176_WIDTH = 176;
	public static final int YW176_HEIGHT = 176;
	public static final int YW120_WIDTH = 120;
	public static final int YW120_HEIGHT = 120;
	public static final int FPC1020_WIDTH = 192;
	public static final int FPC1020_HEIGHT = 192;
	public static final int YW208_WIDTH = 208;
	public static final int YW208_HEIGHT = 288;
	public static final int IW_120_vt_240_WIDTH = 120;
	public static final int IW_120_vt_240_HEIGHT = 120;

	/**
	 * Transport codes; FPBTControllerImpl starts with COMM_BLUETOOTH and FPDFUartControllerImpl
	 * with COMM_UART until openConnect or setCommType replaces them.
	 */
	public static final int COMM_USB = 0;
	public static final int COMM_UART = 1;
	public static final int COMM_BLUETOOTH = 2;
    
	/**
	 * Equals WIDTH_BUFFER * HEIGHT_BUFFER (242 * 266 = 64372), which is more than the pixel count
	 * of every sensor type listed here, the largest being 59904.
	 */
	public static final int IMGBUFFERSIZE = 64372;
	public static final int WIDTH_BUFFER = 242;
	public static final int HEIGHT_BUFFER = 266;

	public static final int TEMPLATESIZE = 498;
	public static final int SN_LEN = 16;
	public static final int PWD_LEN = 6;

	/**
	 * The two 1000 * 90 products are 90000, against 8000, 5000 and 2500 for the others.
	 */
	public static final int IOCTRL_CDB_LEN = 16;
	public static final int USB_CONTROL_TIMEOUT = 2500;
	public static final int OPEN_TRANSFER_TIMEOUT = 8000;
	public static final int USB_BULK_TIMEOUT = 5000;
	public static final int UART_TIMEOUT = 1000 * 90;
	public static final int BLUETOOTH_TIMEOUT = 8000;
	public static final int GRAB_IMG_TIMEOUT = 1000 * 90;

	/**
	 * As a Java byte, 128 is stored as -128, i.e. 0x80 with only the top bit set, which the USB
	 * standard uses to mark an IN (device-to-host) endpoint address; 0 marks OUT.
	 */
	public static final byte USB_ENDPOINT_IN = (byte) 128;
	public static final byte USB_ENDPOINT_OUT = (byte) 0;

	public static final int RETRY_MAX = 5;	
	public static final byte LUN = (byte) 0;

	/**
	 * Multiplies the width and height constants itself rather than calling getSensorImgWidth and
	 * getSensorImgHeight, so a new sensor type must be added to all three switches to keep them in
	 * step. Example: SENSOR_TYPE_NB gives 180 * 256 = 46080, while an unlisted code such as 8
	 * falls to default and gives 0.
	 */
	public static int getSensorImgSize(int SensorType) {
		int imgSize = 0;
		switch (SensorType) {
			case FPHWInfoData.SENSOR_TYPE_NONE:
				imgSize = 0;
				break;
			case FPHWInfoData.SENSOR_TYPE_YW0192:
				imgSize = (YW0192_WIDTH * YW0192_HEIGHT);
				break;
			case FPHWInfoData.SENSOR_TYPE_NB:
				imgSize = (NB_WIDTH * NB_HEIGHT);
				break;
			case FPHWInfoData.SENSOR_TYPE_FPC1011:
				imgSize = (FPC1011_WIDTH * FPC1011_HEIGHT);
				break;
			case FPHWInfoData.SENSOR_TYPE_FPC1020:
				imgSize = (FPC1020_WIDTH * FPC1020_HEIGHT);
				break;
			case FPHWInfoData.SENSOR_TYPE_SLIDE:
				imgSize = (SLIDE_WIDTH * SLIDE_HEIGHT);
				break;
			case FPHWInfoData.SENSOR_TYPE_YW176:
				imgSize = (YW176_WIDTH * YW176_HEIGHT);
				break;
			case FPHWInfoData.SENSOR_TYPE_YW120:
				imgSize = (YW120_WIDTH * YW120_HEIGHT);
				break;

			case FPHWInfoData.SENSOR_TYPE_IW_120_vt_240:
				imgSize = (IW_120_vt_240_WIDTH * IW_120_vt_240_HEIGHT);
				break;

			case FPHWInfoData.SENSOR_TYPE_YW208:
				imgSize = (YW208_WIDTH * YW208_HEIGHT);
				break;
			default:
				imgSize = 0;
				break;
		}
		return imgSize;
	}

	/**
	 * Returns 0 both for SENSOR_TYPE_NONE and for any unknown code, so a caller cannot tell them
	 * apart from the result. Example: SENSOR_TYPE_YW208 (9) gives 208.
	 */
	public static int getSensorImgWidth(int SensorType) {
		int imgWidth = 0;
		switch (SensorType) {
			case FPHWInfoData.SENSOR_TYPE_NONE:
				imgWidth = 0;
				break;
			case FPHWInfoData.SENSOR_TYPE_YW0192:
				imgWidth = YW0192_WIDTH;
				break;
			case FPHWInfoData.SENSOR_TYPE_NB:
				imgWidth = NB_WIDTH;
				break;
			case FPHWInfoData.SENSOR_TYPE_FPC1011:
				imgWidth = FPC1011_WIDTH;
				break;
			case FPHWInfoData.SENSOR_TYPE_SLIDE:
				imgWidth = SLIDE_WIDTH;
				break;
			case FPHWInfoData.SENSOR_TYPE_YW176:
				imgWidth = YW176_WIDTH;
				break;
			case FPHWInfoData.SENSOR_TYPE_YW120:
				imgWidth = YW120_WIDTH;
				break;
			case FPHWInfoData.SENSOR_TYPE_FPC1020:
				imgWidth = FPC1020_WIDTH;
				break;

			case FPHWInfoData.SENSOR_TYPE_IW_120_vt_240:
				imgWidth = IW_120_vt_240_WIDTH;
				break;

			case FPHWInfoData.SENSOR_TYPE_YW208:
				imgWidth = YW208_WIDTH;
				break;
			default:
				imgWidth = 0;
				break;
		}
		return imgWidth;
	}

	/**
	 * Mirrors getSensorImgWidth case for case. Example: SENSOR_TYPE_SLIDE (4) gives 315 and code 8
	 * gives 0.
	 */
	public static int getSensorImgHeight(int SensorType) {
		int imgHeight = 0;
		switch (SensorType) {
			case FPHWInfoData.SENSOR_TYPE_NONE:
				imgHeight = 0;
				break;
			case FPHWInfoData.SENSOR_TYPE_YW0192:
				imgHeight = YW0192_HEIGHT;
				break;
			case FPHWInfoData.SENSOR_TYPE_NB:
				imgHeight = NB_HEIGHT;
				break;
			case FPHWInfoData.SENSOR_TYPE_FPC1011:
				imgHeight = FPC1011_HEIGHT;
				break;
			case FPHWInfoData.SENSOR_TYPE_SLIDE:
				imgHeight = SLIDE_HEIGHT;
				break;
			case FPHWInfoData.SENSOR_TYPE_YW176:
				imgHeight = YW176_HEIGHT;
				break;
			case FPHWInfoData.SENSOR_TYPE_YW120:
				imgHeight = YW120_HEIGHT;
				break;
			case FPHWInfoData.SENSOR_TYPE_FPC1020:
				imgHeight = FPC1020_HEIGHT;
				break;

			case FPHWInfoData.SENSOR_TYPE_IW_120_vt_240:
				imgHeight = IW_120_vt_240_HEIGHT;
				break;

			case FPHWInfoData.SENSOR_TYPE_YW208:
				imgHeight = YW208_HEIGHT;
				break;
			default:
				imgHeight = 0;
				break;
		}
		return imgHeight;
	}
}
