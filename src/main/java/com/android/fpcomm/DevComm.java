/*
 * Speaks the module's packet protocol (command, response and data packets) over
 * the link that OpenComm opened: USB through HUComm, UART and Bluetooth through an
 * FPUartControllerInfc. Each Run_ method is one exchange; one runs at a time, while cancel,
 * IsConnect and CloseComm stay free to be called from another thread.
 */
package com.android.fpcomm;

import android.content.Context;

import com.android.fpcomm.impl.FPBTControllerImpl;
import com.android.fpcomm.impl.FPDFUartControllerImpl;
import com.android.fpcomm.infcs.FPUartControllerInfc;

import java.nio.charset.StandardCharsets;

import norlaren.HUComm;

/**
 * Kept as one instance per process. Every packet is little-endian: two prefix bytes, SID and DID
 * left at 0, the command code at 4, LEN at 6, DATA from 8, and a 16-bit checksum in its last two
 * bytes; response packets put the module's status at 8 and their payload from 10.
 */
public class DevComm {
	private static final String TAG = DevComm.class.getSimpleName();

	private static final int CMD_TEST_CONNECTION = 0x0001;
	private static final int CMD_SET_PARAM = 0x0002;
	private static final int CMD_GET_PARAM = 0x0003;
	private static final int CMD_GET_DEVICE_INFO = 0x0004;
	private static final int CMD_SET_MODULE_SN = 0x0008;
	private static final int CMD_GET_MODULE_SN = 0x0009;
	private static final int CMD_GET_IMAGE = 0x0020;
	private static final int CMD_FINGER_DETECT = 0x0021;
	private static final int CMD_UP_IMAGE = 0x0022;
	private static final int CMD_SLED_CTRL = 0x0024;
	private static final int CMD_STORE_CHAR = 0x0040;
	private static final int CMD_LOAD_CHAR = 0x0041;
	private static final int CMD_UP_CHAR = 0x0042;
	private static final int CMD_DOWN_CHAR = 0x0043;
	private static final int CMD_DEL_CHAR = 0x0044;
	private static final int CMD_GET_EMPTY_ID = 0x0045;
	private static final int CMD_GET_STATUS = 0x0046;
	private static final int CMD_GET_ENROLL_COUNT = 0x0048;
	private static final int CMD_GENERATE = 0x0060;
	private static final int CMD_MERGE = 0x0061;
	private static final int CMD_MATCH = 0x0062;
	private static final int CMD_SEARCH = 0x0063;
	private static final int CMD_VERIFY = 0x0064;

	/**
	 * Command and response packets: 8 header bytes, DATA at 8 to 23, checksum at 24 and 25.
	 */
	private static final int PACKET_SIZE = 26;
	/**
	 * UART reads come in pieces of at most this size: a 64384-byte packet takes 126 reads, the
	 * last of 384 bytes.
	 */
	private static final int RECEIVE_PIECE = 512;

	private static DevComm mDevComm = null;
	private Context mContext = null;
	/**
	 * -1 while no link is open. Volatile so that cancel, IsConnect and CloseComm on another thread
	 * see what the last open or close wrote.
	 */
	private volatile int mCommType = -1;
	private HUComm mUsbComm = null;
	private FPUartControllerInfc mUartComm = null;
	/**
	 * Held across a whole exchange so two exchanges never interleave their packets and mResponse
	 * is read before the next exchange overwrites it; Java monitors are reentrant, so the nested
	 * blocks in the helpers don't block themselves.
	 */
	private final Object mRunLock = new Object();
	/** The last response packet; its payload starts at byte 10. */
	private final byte[] mResponse = new byte[PACKET_SIZE];
	/** The status of the last readData, when it gives null. */
	private int mStatus = 0;

	private DevComm(Context context) {
		mContext = context;
	}

	/**
	 * The Context of the first call is the one kept; later ones are ignored.
	 */
	public static synchronized DevComm getInstance(Context context) {
		if (mDevComm == null) {
			mDevComm = new DevComm(context);
		}
		return mDevComm;
	}

	/**
	 * Returns 0 or the transport's first nonzero code. USB authorizes, waits for interfaces and
	 * opens, each step only after a 0; any other commType takes the UART controller for COMM_UART
	 * and the Bluetooth one otherwise.
	 */
	public int OpenComm(int commType, String commPt, int baudRate) {
		FPLogUtil.d(TAG, "OpenComm commType:" + commType + " commPt:" + commPt + " baudRate:" + baudRate);
		int ret;
		if (commType == FPHWInfoData.COMM_USB) {
			if (mUsbComm == null) {
				mUsbComm = HUComm.getInstance(mContext);
			}
			ret = mUsbComm.AuthorizeDevice(commPt);
			if (ret == 0) {
				ret = mUsbComm.WaitForInterfaces();
			}
			if (ret == 0) {
				ret = mUsbComm.openDeviceCon();
			}
		} else {
			mUartComm = (commType == FPHWInfoData.COMM_UART) ? FPDFUartControllerImpl.getInstance(mContext)
					: FPBTControllerImpl.getInstance(mContext);
			ret = mUartComm.openConnect(commType, commPt, baudRate);
		}
		// A failed open leaves the link marked closed, so exchanges then return -1036.
		mCommType = (ret == 0) ? commType : -1;
		return ret;
	}

	/**
	 * Gives 0 when nothing is open, and marks the link closed even when the transport's close
	 * fails.
	 */
	public int CloseComm() {
		int ret = 0;
		if (mCommType == FPHWInfoData.COMM_USB) {
			ret = mUsbComm.closeUsbDevice();
		} else if (mCommType != -1) {
			ret = mUartComm.closeConnect();
		}
		mCommType = -1;
		return ret;
	}

	public boolean IsConnect() {
		if (mCommType == FPHWInfoData.COMM_USB) {
			return mUsbComm.usbIsConnect();
		}
		return mCommType != -1 && mUartComm.isConnect();
	}

	/**
	 * Takes no lock, so it can reach the transport while another thread waits inside an exchange;
	 * gives 0 when no link is open.
	 */
	public int cancel() {
		if (mCommType == FPHWInfoData.COMM_USB) {
			return mUsbComm.usbCancel();
		}
		return mCommType == -1 ? 0 : mUartComm.Cancel();
	}

	public int Run_TestConnection() {
		return runCommand(CMD_TEST_CONNECTION);
	}

	/**
	 * On failure info is left alone and the readData status is returned; on success info[0] holds
	 * the module's text read as US-ASCII.
	 */
	public int Run_GetDeviceInfo(String[] info) {
		synchronized (mRunLock) {
			byte[] text = readData(CMD_GET_DEVICE_INFO);
			if (text == null) {
				return mStatus;
			}
			info[0] = new String(text, StandardCharsets.US_ASCII);
			return 0;
		}
	}

	public int Run_SetParam(int index, int value) {
		// DATA is the index byte, then value low byte first; runCommand keeps each argument's low
		// byte, so 0x87654321 goes out as 21 43 65 87.
		return runCommand(CMD_SET_PARAM, index & 0xFF, value, value >> 8, value >> 16, value >> 24);
	}

	public int Run_GetParam(int index, int[] value) {
		synchronized (mRunLock) {
			int ret = runCommand(CMD_GET_PARAM, index & 0xFF);
			if (ret == 0) {
				// Two little-endian halves from payload bytes 0 to 3: 0x4321 | 0x8765 << 16 gives
				// back 0x87654321.
				value[0] = getShort(mResponse, 10) | (getShort(mResponse, 12) << 16);
			}
			return ret;
		}
	}

	public int Run_SetModuleSN(byte[] sn) {
		// Sends the first SN_LEN bytes of sn; a shorter array makes System.arraycopy in runWrite
		// throw.
		return runWrite(CMD_SET_MODULE_SN, sn, FPHWInfoData.SN_LEN);
	}

	public int Run_GetModuleSN(byte[] sn) {
		return runRead(CMD_GET_MODULE_SN, sn);
	}

	public int Run_GetImage() {
		return runCommand(CMD_GET_IMAGE);
	}

	public int Run_FingerDetect(int[] detect) {
		synchronized (mRunLock) {
			int ret = runCommand(CMD_FINGER_DETECT);
			if (ret == 0) {
				detect[0] = mResponse[10] & 0xFF;
			}
			return ret;
		}
	}

	/**
	 * type goes out as one byte. The data size is width times height from the first response,
	 * which stays in mResponse because the data packet is read into an array of its own.
	 */
	public int Run_UpImage(int type, byte[] image, int[] width, int[] height) {
		synchronized (mRunLock) {
			int ret = runRead(CMD_UP_IMAGE, image, type & 0xFF);
			if (ret == 0) {
				width[0] = getShort(mResponse, 10);
				height[0] = getShort(mResponse, 12);
			}
			return ret;
		}
	}

	public int Run_SLEDControl(int on) {
		return runCommand(CMD_SLED_CTRL, on, on >> 8);
	}

	public int Run_Generate(int buffer) {
		return runCommand(CMD_GENERATE, buffer, buffer >> 8);
	}

	public int Run_Merge(int buffer, int count) {
		return runCommand(CMD_MERGE, buffer, buffer >> 8, count);
	}

	public int Run_Match(int buffer1, int buffer2) {
		return runCommand(CMD_MATCH, buffer1, buffer1 >> 8, buffer2, buffer2 >> 8);
	}

	public int Run_StoreChar(int id, int buffer, int[] dupId) {
		synchronized (mRunLock) {
			int ret = runCommand(CMD_STORE_CHAR, id, id >> 8, buffer, buffer >> 8);
			// toStatus gives -1051 for module status 0x19; only then is the payload's first short
			// copied to dupId.
			if (ret == -1051) {
				dupId[0] = getShort(mResponse, 10);
			}
			return ret;
		}
	}

	public int Run_LoadChar(int id, int buffer) {
		return runCommand(CMD_LOAD_CHAR, id, id >> 8, buffer, buffer >> 8);
	}

	public int Run_UpChar(int buffer, byte[] template) {
		return runRead(CMD_UP_CHAR, template, buffer, buffer >> 8);
	}

	public int Run_DownChar(int buffer, byte[] template) {
		// DATA is the 2-byte buffer number and then exactly TEMPLATESIZE bytes: a shorter template
		// is padded with zeros, a longer one cut.
		byte[] data = new byte[2 + FPHWInfoData.TEMPLATESIZE];
		data[0] = (byte) buffer;
		data[1] = (byte) (buffer >> 8);
		System.arraycopy(template, 0, data, 2, Math.min(template.length, FPHWInfoData.TEMPLATESIZE));
		return runWrite(CMD_DOWN_CHAR, data, data.length);
	}

	public int Run_DelChar(int firstId, int lastId) {
		return runCommand(CMD_DEL_CHAR, firstId, firstId >> 8, lastId, lastId >> 8);
	}

	public int Run_GetEmptyID(int firstId, int lastId, int[] id) {
		return runForShort(id, CMD_GET_EMPTY_ID, firstId, firstId >> 8, lastId, lastId >> 8);
	}

	public int Run_GetStatus(int id, int[] status) {
		synchronized (mRunLock) {
			int ret = runCommand(CMD_GET_STATUS, id, id >> 8);
			if (ret == 0) {
				status[0] = mResponse[10] & 0xFF;
			}
			return ret;
		}
	}

	public int Run_GetEnrollCount(int firstId, int lastId, int[] count) {
		return runForShort(count, CMD_GET_ENROLL_COUNT, firstId, firstId >> 8, lastId, lastId >> 8);
	}

	public int Run_Search(int buffer, int firstId, int lastId, int[] id, int[] learned) {
		synchronized (mRunLock) {
			int ret = runForShort(id, CMD_SEARCH, buffer, buffer >> 8, firstId, firstId >> 8, lastId, lastId >> 8);
			if (ret == 0) {
				// Payload bytes 0 and 1 hold the id, read by runForShort, and byte 2 this flag.
				learned[0] = mResponse[12] & 0xFF;
			}
			return ret;
		}
	}

	public int Run_Verify(int id, int buffer, int[] learned) {
		synchronized (mRunLock) {
			int ret = runCommand(CMD_VERIFY, id, id >> 8, buffer, buffer >> 8);
			if (ret == 0) {
				learned[0] = mResponse[12] & 0xFF;
			}
			return ret;
		}
	}

	/** One plain exchange whose payload starts with a 2-byte number, written to result[0]. */
	private int runForShort(int[] result, int code, int... data) {
		synchronized (mRunLock) {
			int ret = runCommand(code, data);
			if (ret == 0) {
				result[0] = getShort(mResponse, 10);
			}
			return ret;
		}
	}

	/** A plain exchange: command packet, then response packet into mResponse. */
	private int runCommand(int code, int... data) {
		synchronized (mRunLock) {
			if (!IsConnect()) {
				return -1036;
			}
			byte[] packet = new byte[PACKET_SIZE];
			packet[0] = 0x55;
			packet[1] = (byte) 0xAA;
			// Each argument becomes one byte from offset 8; 16 fit before the checksum at 24, and
			// callers here pass at most 6.
			for (int i = 0; i < data.length; i++) {
				packet[8 + i] = (byte) data[i];
			}
			int ret = sendPacket(packet, code, data.length);
			return ret != 0 ? ret : receiveResponse(code);
		}
	}

	/** The response packet to a command, into mResponse; returns its status. */
	private int receiveResponse(int code) {
		int ret = receivePacket(mResponse, code, 0xAA, 0x55);
		// Transport and framing errors pass through unchanged; otherwise the module's status at 8
		// is mapped by toStatus.
		return ret != 0 ? ret : toStatus(getShort(mResponse, 8));
	}

	/** The host sends data: the size in a command packet, then a command data packet. */
	private int runWrite(int code, byte[] data, int size) {
		synchronized (mRunLock) {
			// The command packet announces the size as 2 bytes; the data packet only goes out
			// after that command got status 0.
			int ret = runCommand(code, size, size >> 8);
			if (ret != 0) {
				return ret;
			}
			// Data packet: 8 header bytes, size bytes of data, 2 checksum bytes, with LEN = size;
			// data shorter than size makes arraycopy throw.
			byte[] packet = new byte[size + 10];
			packet[0] = 0x5A;
			packet[1] = (byte) 0xA5;
			System.arraycopy(data, 0, packet, 8, size);
			ret = sendPacket(packet, code, size);
			return ret != 0 ? ret : receiveResponse(code);
		}
	}

	/** The host reads data into out, as much of it as out holds. */
	private int runRead(int code, byte[] out, int... data) {
		synchronized (mRunLock) {
			byte[] payload = readData(code, data);
			if (payload == null) {
				return mStatus;
			}
			// A shorter out gets only its length; a longer one keeps its tail as it was.
			System.arraycopy(payload, 0, out, 0, Math.min(payload.length, out.length));
			return 0;
		}
	}

	/**
	 * The host reads data: a command packet, a response packet giving the size to come (for
	 * UP_IMAGE width and height), then one response data packet. Returns its payload, or null with
	 * the status in mStatus. The caller holds mRunLock.
	 */
	private byte[] readData(int code, int... data) {
		mStatus = runCommand(code, data);
		if (mStatus != 0) {
			return null;
		}
		// For UP_IMAGE the two payload shorts are multiplied, 242 by 266 giving 64372; other
		// commands give the size in one short, so at most 65535.
		int size = (code == CMD_UP_IMAGE) ? getShort(mResponse, 10) * getShort(mResponse, 12) : getShort(mResponse, 10);
		// Header 8, status 2, payload size, checksum 2: 64372 image bytes come in a 64384-byte
		// packet.
		byte[] packet = new byte[size + 12];
		mStatus = receivePacket(packet, code, 0xA5, 0x5A);
		if (mStatus == 0) {
			// The data packet carries its own status at 8, mapped like a response's.
			mStatus = toStatus(getShort(packet, 8));
		}
		if (mStatus != 0) {
			return null;
		}
		byte[] payload = new byte[size];
		System.arraycopy(packet, 10, payload, 0, size);
		return payload;
	}

	/** Fills in SID, DID, command code, LEN and checksum of a packet whose prefix and DATA are set. */
	private int sendPacket(byte[] packet, int code, int len) {
		putShort(packet, 4, code);
		putShort(packet, 6, len);
		// The checksum covers every byte before it: a TEST_CONNECTION packet sums 0x55 + 0xAA +
		// 0x01 = 0x100, stored as 00 01.
		putShort(packet, packet.length - 2, checksum(packet, packet.length - 2));
		if (mCommType == FPHWInfoData.COMM_USB) {
			// Over USB the whole packet is one SCSI write whose CDB gives direction 0x11 and the
			// length.
			return mUsbComm.UsbSCSIWrite(makeCDB(0x11, packet.length), FPHWInfoData.IOCTRL_CDB_LEN, packet,
					packet.length, FPHWInfoData.USB_BULK_TIMEOUT);
		}
		return mUartComm.send(packet, packet.length);
	}

	/** Reads one packet of packet.length bytes and checks its prefix, command code and checksum. */
	private int receivePacket(byte[] packet, int code, int prefix0, int prefix1) {
		int ret = 0;
		int len = packet.length;
		if (mCommType == FPHWInfoData.COMM_USB) {
			ret = mUsbComm.UsbSCSIRead(makeCDB(0x12, len), FPHWInfoData.IOCTRL_CDB_LEN, packet, len,
					FPHWInfoData.USB_BULK_TIMEOUT);
		} else {
			// Stops at the first nonzero result, which is then returned.
			for (int offset = 0; offset < len && ret == 0; offset += RECEIVE_PIECE) {
				ret = mUartComm.receive(packet, offset, Math.min(RECEIVE_PIECE, len - offset));
			}
		}
		if (ret != 0) {
			return ret;
		}
		// Replies swap the request's prefix bytes (AA 55 for 55 AA, A5 5A for 5A A5) and echo its
		// command code; a mismatch or a bad checksum gives -1040.
		if ((packet[0] & 0xFF) != prefix0 || (packet[1] & 0xFF) != prefix1 || getShort(packet, 4) != code
				|| getShort(packet, len - 2) != checksum(packet, len - 2)) {
			FPLogUtil.e(TAG, "bad response to command " + code);
			return -1040;
		}
		return 0;
	}

	/**
	 * A CDB of IOCTRL_CDB_LEN bytes: 0xEF, the direction (0x11 write, 0x12 read), the length low
	 * byte first, zeros after.
	 */
	private static byte[] makeCDB(int direction, int len) {
		byte[] cdb = new byte[FPHWInfoData.IOCTRL_CDB_LEN];
		cdb[0] = (byte) 0xEF;
		cdb[1] = (byte) direction;
		putShort(cdb, 2, len);
		return cdb;
	}

	/**
	 * Maps the module's status word to this library's codes: 0x25 to 0x27 all give -1035 and any
	 * status not listed gives -1039.
	 */
	private static int toStatus(int ret) {
		switch (ret) {
			case 0x00: return 0;
			case 0x11: return -1046;
			case 0x12: return -1047;
			case 0x13: return -1043;
			case 0x14: return -1045;
			case 0x15: return -1044;
			case 0x16: return -1048;
			case 0x19: return -1051;
			case 0x21: return -1049;
			case 0x22: return -1052;
			case 0x25:
			case 0x26:
			case 0x27: return -1035;
			case 0x28: return -1050;
			default: return -1039;
		}
	}

	/**
	 * Sum of the first len bytes as unsigned values, keeping the low 16 bits, so it wraps past
	 * 0xFFFF.
	 */
	private static int checksum(byte[] buf, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += buf[i] & 0xFF;
		}
		return sum & 0xFFFF;
	}

	private static int getShort(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8);
	}

	/**
	 * Keeps only the low 16 bits of value, low byte first.
	 */
	private static void putShort(byte[] buf, int offset, int value) {
		buf[offset] = (byte) value;
		buf[offset + 1] = (byte) (value >> 8);
	}
}
