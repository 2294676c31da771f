/*
 * Stand-in for the fingerprint module, a device that can't be had here: a plain module that
 * answers the packet protocol DevComm speaks, not a model of a real sensor. It keeps 1700
 * template slots, three buffers, a serial number, six parameters, the LED state and its
 * device-info text; a test puts a finger (an image) on the sensor or lifts it. Bytes that the
 * host sends go in through write, and every answer, computed from what was sent, comes out
 * through read. The link stand-ins beside it (Bluetooth socket, USB connection, serial line)
 * carry those bytes.
 */
package fpmodule;

import com.android.fpcomm.FPHWInfoData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Templates here come from chained SHA-256 digests of the captured image, and merging, matching,
 * identifying and the duplicate check on store all compare whole templates byte for byte, so only
 * the very same image matches again, unlike a real sensor, which matches different captures of one
 * finger; an image counts as poor quality only when more than half its pixels are zero.
 */
public class FingerModule {
	public static final int WIDTH = FPHWInfoData.WIDTH_BUFFER;
	public static final int HEIGHT = FPHWInfoData.HEIGHT_BUFFER;
	private static final int TEMPLATE = FPHWInfoData.TEMPLATESIZE;
	private static final int MAX_ID = FPHWInfoData.MAXFPTATOL;

	private static final int SUCCESS = 0x00, FAIL = 0x01, VERIFY_FAIL = 0x11, IDENTIFY_FAIL = 0x12,
			TMPL_EMPTY = 0x13, EMPTY_ID_NOEXIST = 0x16, DUPLICATION_ID = 0x19, BAD_QUALITY = 0x21,
			MERGE_FAIL = 0x22, INVALID_TMPL_NO = 0x25, INVALID_PARAM = 0x26, INVALID_BUFFER_ID = 0x27,
			FP_NOT_DETECTED = 0x28;

	private final byte[][] slots = new byte[MAX_ID + 1][];
	private final byte[][] buffers = new byte[3][TEMPLATE];
	private final byte[] serialNumber = new byte[FPHWInfoData.SN_LEN];
	private final int[] params = new int[6];
	private final byte[] deviceInfo = FPHWInfoData.VERSION_2_1_SY_INFO_STRING.getBytes(StandardCharsets.US_ASCII);
	private volatile byte[] finger;
	private volatile boolean led;
	private byte[] image = new byte[WIDTH * HEIGHT];

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private byte[] pending = new byte[0];
	private int pendingRead = 0;

	/** Puts a finger whose image is WIDTH x HEIGHT bytes on the sensor. */
	public void putFinger(byte[] fingerImage) {
		finger = fingerImage.clone();
	}

	public void liftFinger() {
		finger = null;
	}

	public boolean ledOn() {
		return led;
	}

	/** How many answered bytes wait to be read. */
	public synchronized int available() {
		return pending.length - pendingRead;
	}

	/** Host to module: takes the bytes and answers each whole packet among them. */
	public synchronized void write(byte[] buf, int offset, int len) {
		received.write(buf, offset, len);
		byte[] in = received.toByteArray();
		int start = 0;
		while (in.length - start >= 8) {
			boolean command = (in[start] & 0xFF) == 0x55 && (in[start + 1] & 0xFF) == 0xAA;
			boolean data = (in[start] & 0xFF) == 0x5A && (in[start + 1] & 0xFF) == 0xA5;
			if (!command && !data) {
				start++;
				continue;
			}
			int size = command ? 26 : getShort(in, start + 6) + 10;
			if (in.length - start < size) {
				break;
			}
			answer(Arrays.copyOfRange(in, start, start + size), data);
			start += size;
		}
		received.reset();
		received.write(in, start, in.length - start);
	}

	/**
	 * Module to host: copies up to len answered bytes into buf, waiting up to timeoutMillis for the
	 * first of them. Returns how many were copied, 0 when none came in time.
	 */
	public synchronized int read(byte[] buf, int offset, int len, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (pendingRead == pending.length) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return 0;
			}
			wait(left);
		}
		int n = Math.min(len, pending.length - pendingRead);
		System.arraycopy(pending, pendingRead, buf, offset, n);
		pendingRead += n;
		return n;
	}

	private void send(byte[] packet) {
		byte[] rest = Arrays.copyOfRange(pending, pendingRead, pending.length + packet.length);
		System.arraycopy(packet, 0, rest, pending.length - pendingRead, packet.length);
		pending = rest;
		pendingRead = 0;
		notifyAll();
	}

	private void answer(byte[] packet, boolean dataPacket) {
		int code = getShort(packet, 4);
		int len = packet.length - 2;
		if (getShort(packet, len) != checksum(packet, len) || (!dataPacket && getShort(packet, 6) > 16)) {
			respond(code, FAIL);
		} else if (dataPacket) {
			takeData(code, Arrays.copyOfRange(packet, 8, len));
		} else {
			run(code, packet);
		}
	}

	private void run(int code, byte[] p) {
		int a = getShort(p, 8), b = getShort(p, 10), c = getShort(p, 12);
		switch (code) {
			case 0x0001: respond(code, SUCCESS); break;
			case 0x0002:
			case 0x0003: {
				int index = p[8] & 0xFF;
				if (index >= params.length) {
					respond(code, INVALID_PARAM);
				} else if (code == 0x0002) {
					params[index] = (p[9] & 0xFF) | (p[10] & 0xFF) << 8 | (p[11] & 0xFF) << 16 | (p[12] & 0xFF) << 24;
					respond(code, SUCCESS);
				} else {
					int v = params[index];
					respond(code, SUCCESS, v, v >> 8, v >> 16, v >> 24);
				}
				break;
			}
			case 0x0004: sendData(code, deviceInfo); break;
			case 0x0008: respond(code, a == serialNumber.length ? SUCCESS : INVALID_PARAM); break;
			case 0x0009: sendData(code, serialNumber); break;
			case 0x0020: {
				byte[] f = finger;
				if (f == null) {
					respond(code, FP_NOT_DETECTED);
				} else {
					image = f.clone();
					respond(code, SUCCESS);
				}
				break;
			}
			case 0x0021: respond(code, SUCCESS, finger != null ? 1 : 0); break;
			case 0x0022:
				respond(code, SUCCESS, WIDTH, WIDTH >> 8, HEIGHT, HEIGHT >> 8);
				sendDataPacket(code, image);
				break;
			case 0x0024:
				led = a != 0;
				respond(code, SUCCESS);
				break;
			case 0x0040: storeChar(code, a, b); break;
			case 0x0041:
				if (badId(code, a) || badBuffer(code, b)) break;
				if (slots[a] == null) {
					respond(code, TMPL_EMPTY);
				} else {
					buffers[b] = slots[a].clone();
					respond(code, SUCCESS);
				}
				break;
			case 0x0042:
				if (!badBuffer(code, a)) sendData(code, buffers[a]);
				break;
			case 0x0043: respond(code, a == TEMPLATE + 2 ? SUCCESS : INVALID_PARAM); break;
			case 0x0044:
				if (badRange(code, a, b)) break;
				Arrays.fill(slots, a, b + 1, null);
				respond(code, SUCCESS);
				break;
			case 0x0045: {
				if (badRange(code, a, b)) break;
				int id = a;
				while (id <= b && slots[id] != null) id++;
				if (id > b) {
					respond(code, EMPTY_ID_NOEXIST);
				} else {
					respond(code, SUCCESS, id, id >> 8);
				}
				break;
			}
			case 0x0046:
				if (!badId(code, a)) respond(code, SUCCESS, slots[a] != null ? 1 : 0);
				break;
			case 0x0048: {
				if (badRange(code, a, b)) break;
				int count = 0;
				for (int id = a; id <= b; id++) if (slots[id] != null) count++;
				respond(code, SUCCESS, count, count >> 8);
				break;
			}
			case 0x0060: generate(code, a); break;
			case 0x0061: {
				int count = p[10] & 0xFF;
				if (count < 1 || a + count > buffers.length) {
					respond(code, INVALID_PARAM);
					break;
				}
				for (int i = a + 1; i < a + count; i++) {
					if (!Arrays.equals(buffers[a], buffers[i])) {
						respond(code, MERGE_FAIL);
						return;
					}
				}
				respond(code, SUCCESS);
				break;
			}
			case 0x0062:
				if (!badBuffer(code, a) && !badBuffer(code, b))
					respond(code, Arrays.equals(buffers[a], buffers[b]) ? SUCCESS : VERIFY_FAIL);
				break;
			case 0x0063: {
				if (badBuffer(code, a) || badRange(code, b, c)) break;
				int id = b;
				while (id <= c && !Arrays.equals(slots[id], buffers[a])) id++;
				if (id > c) {
					respond(code, IDENTIFY_FAIL);
				} else {
					respond(code, SUCCESS, id, id >> 8, 0);
				}
				break;
			}
			case 0x0064:
				if (badId(code, a) || badBuffer(code, b)) break;
				if (slots[a] == null) {
					respond(code, TMPL_EMPTY);
				} else if (Arrays.equals(slots[a], buffers[b])) {
					respond(code, SUCCESS, a, a >> 8, 0);
				} else {
					respond(code, VERIFY_FAIL);
				}
				break;
			default: respond(code, FAIL); break;
		}
	}

	/** The command data packet of SET_MODULE_SN or DOWN_CHAR. */
	private void takeData(int code, byte[] data) {
		if (code == 0x0008 && data.length == serialNumber.length) {
			System.arraycopy(data, 0, serialNumber, 0, data.length);
			respond(code, SUCCESS);
		} else if (code == 0x0043 && data.length == TEMPLATE + 2) {
			int buffer = getShort(data, 0);
			if (!badBuffer(code, buffer)) {
				buffers[buffer] = Arrays.copyOfRange(data, 2, data.length);
				respond(code, SUCCESS);
			}
		} else {
			respond(code, FAIL);
		}
	}

	private void storeChar(int code, int id, int buffer) {
		if (badId(code, id) || badBuffer(code, buffer)) return;
		for (int other = 1; other <= MAX_ID; other++) {
			if (other != id && Arrays.equals(slots[other], buffers[buffer])) {
				respond(code, DUPLICATION_ID, other, other >> 8);
				return;
			}
		}
		slots[id] = buffers[buffer].clone();
		respond(code, SUCCESS);
	}

	/** A template from the taken image: the same image gives the same template, others differ. */
	private void generate(int code, int buffer) {
		if (badBuffer(code, buffer)) return;
		int zeros = 0;
		for (byte pixel : image) if (pixel == 0) zeros++;
		if (zeros * 2 > image.length) {
			respond(code, BAD_QUALITY);
			return;
		}
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] template = new byte[TEMPLATE];
			byte[] block = sha.digest(image);
			for (int i = 0; i < TEMPLATE; i += block.length) {
				System.arraycopy(block, 0, template, i, Math.min(block.length, TEMPLATE - i));
				block = sha.digest(block);
			}
			buffers[buffer] = template;
			respond(code, SUCCESS);
		} catch (NoSuchAlgorithmException e) {
			respond(code, FAIL);
		}
	}

	private boolean badId(int code, int id) {
		if (id >= 1 && id <= MAX_ID) return false;
		respond(code, INVALID_TMPL_NO);
		return true;
	}

	private boolean badRange(int code, int first, int last) {
		if (first >= 1 && first <= last && last <= MAX_ID) return false;
		respond(code, INVALID_TMPL_NO);
		return true;
	}

	private boolean badBuffer(int code, int buffer) {
		if (buffer < buffers.length) return false;
		respond(code, INVALID_BUFFER_ID);
		return true;
	}

	/** A response packet, then a response data packet with the data, for the host-reads exchanges. */
	private void sendData(int code, byte[] data) {
		respond(code, SUCCESS, data.length, data.length >> 8);
		sendDataPacket(code, data);
	}

	private void respond(int code, int ret, int... payload) {
		byte[] p = new byte[26];
		p[0] = (byte) 0xAA;
		p[1] = 0x55;
		putShort(p, 4, code);
		putShort(p, 6, 2 + payload.length);
		putShort(p, 8, ret);
		for (int i = 0; i < payload.length; i++) p[10 + i] = (byte) payload[i];
		putShort(p, 24, checksum(p, 24));
		send(p);
	}

	private void sendDataPacket(int code, byte[] data) {
		byte[] p = new byte[data.length + 12];
		p[0] = (byte) 0xA5;
		p[1] = 0x5A;
		putShort(p, 4, code);
		putShort(p, 6, data.length + 2);
		System.arraycopy(data, 0, p, 10, data.length);
		putShort(p, p.length - 2, checksum(p, p.length - 2));
		send(p);
	}

	private static int checksum(byte[] buf, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) sum += buf[i] & 0xFF;
		return sum & 0xFFFF;
	}

	private static int getShort(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8;
	}

	private static void putShort(byte[] buf, int offset, int value) {
		buf[offset] = (byte) value;
		buf[offset + 1] = (byte) (value >> 8);
	}
}
