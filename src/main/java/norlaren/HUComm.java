/*
 * Finds a USB device by vendor ID, gets the user's permission for it, opens and claims its first
 * interface, and exchanges command, data and status blocks over its bulk endpoints. The device,
 * connection, interface, endpoints and packet sizes live in static fields. These are shared by the
 * single instance from getInstance and by its broadcast receiver. Callers go AuthorizeDevice, then
 * WaitForInterfaces until mDevice is set, then openDeviceCon, then UsbSCSIRead or UsbSCSIWrite,
 * and finally closeUsbDevice. Each transfer is cut into endpoint-packet-sized chunks through one
 * shared 512-byte buffer.
 */
package norlaren;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.fpcomm.FPHWInfoData;
import com.android.fpcomm.FPLogUtil;
import com.android.fpcomm.FPutil;

import java.util.HashMap;

public class HUComm {
    private static final String TAG = HUComm.class.getSimpleName();
    /**
     * Bound to the main looper so checkUsbDriveID can post its toast there, whatever thread calls
     * it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    // Find FingerDevice by Vendor ID
    private static int vid1 = 0x2009; // 0x09,0x20
    /**
     * A device whose vendor ID equals either value is treated as the fingerprint device, both in
     * enumerateDevice and in the broadcast receiver.
     */
    private static int vid2 = 0x0483; // 0x83,0x04

    /**
     * Set once by getInstance; later calls return it and ignore their context argument.
     */
    private static HUComm mUsbComm = null;

    private Context mContext = null;

    private static boolean CANCELPRO = false;

    // Action for Usb Device receiver
    private static final String ACTION_USB_PERMISSION = "com.garvarel.FingerDevice.USB_PERMISSION";


    private static UsbManager mDevManager = null;
    private PendingIntent permissionIntent = null;

    private static UsbInterface intf = null;

    private static UsbDeviceConnection connection = null;
    private static UsbDevice mDevice = null;
    /**
     * Holds the last match from enumerateDevice; it is copied into mDevice only once permission is
     * known to be held, either here or in the receiver.
     */
    private static UsbDevice mTempDevice = null;

    private static UsbEndpoint endpoint_IN;
    private static UsbEndpoint endpoint_OUT;
    private static UsbEndpoint endpoint_INT;

    /**
     * Filled from the bulk endpoints in getUsbInterface and used as divisors in the bulk helpers,
     * so they must be nonzero before any transfer.
     */
    private static int m_nEPInSize = 0;
    private static int m_nEPOutSize = 0;
    /**
     * Every chunk passes through this buffer, so neither endpoint packet size may exceed 512.
     */
    private byte[] m_abyTransferBuf;

    /**
     * Only WaitForInterfaces compares against this limit.
     */
    private static long TIMEOUT = 60 * 1000; // 60 seconds


    /**
     * Polls in a loop, without sleeping, until mDevice is set, either by checkUsbDriveID or by the
     * permission broadcast. It returns 0 then, or -1041 once more than TIMEOUT has passed on
     * FPutil's tick counter.
     */
    public int WaitForInterfaces() {
        FPLogUtil.d(TAG, "WaitForInterfaces start\n");
        long StartTime = FPutil.getTickCount();
        while (mDevice == null) {
            if ((FPutil.getTickCount() - StartTime) > TIMEOUT) {
                FPLogUtil.d(TAG, "WaitForInterfaces 超时取消\n");
                return -1041;
            }
            FPLogUtil.d(TAG, "WaitForInterfaces Wait。。。。\n");
        }
        FPLogUtil.d(TAG, "WaitForInterfaces end\n");
        return 0;
    }


    /**
     * Create instance
     *
     * @param context
     */
    public HUComm(Context context) {
        mContext = context;
        mDevManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        // register a BroadcastReceiver to catch UsB_PERMISSION action
        permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);

        // Transmission buffer size 512 bytes
        m_abyTransferBuf = new byte[512];

        FPLogUtil.d(TAG, "HostUsbComm...  ");
    }

    /**
     * Lazily creates the one instance; the constructor registers the USB receiver, so only the
     * first call does that.
     */
    public static HUComm getInstance(Context context) {
        if (mUsbComm != null) {
            return mUsbComm;
        } else {
            mUsbComm = new HUComm(context);
            return mUsbComm;
        }
    }

    /**
     * Returns 0 at once if a connection and device already exist, -2091 if there is no UsbManager,
     * else whatever checkUsbDriveID returns. A 0 from here does not yet mean permission was
     * granted.
     */
    public int AuthorizeDevice(String mCommPt) {
        int ret = 0;

        // 已经初始化,退出
        if ((connection != null) && (mDevice != null)) {
            return ret;
        }
        // 没有USB,退出
        if (mDevManager == null) {
            FPLogUtil.d(TAG, "平台不支持  ");
            return -2091;

        }
        ret = checkUsbDriveID();

        return ret;
    }


    // Enumerate Android Device
    private boolean enumerateDevice() {
        boolean device_flag = false;

        // Getting the list of devices from UsbManager
        HashMap<String, UsbDevice> deviceList = mDevManager.getDeviceList();

        // Takes the first vendor match in the map's iteration order; if none matches, mTempDevice
        // keeps any earlier value.
        for (UsbDevice device : deviceList.values()) {
            // Retrieving Vendor ID and Product ID for each device
            int VendorId = device.getVendorId();
            int ProductId = device.getProductId();

            String DebugStr = " getVendorId()" + VendorId + " getProductId" + ProductId;
            FPLogUtil.d("USBDriver", DebugStr);

            if (VendorId == vid1 || VendorId == vid2) {
                device_flag = true;
                mTempDevice = device; // get the matching device
                FPLogUtil.d("USBDriver", "枚举设备成功");
                break;
            }
        }


        return device_flag;
    }

    /**
     * @brief Find the fingerprint device and request permission if needed
     * @return 0 if the device was found, otherwise an error code
     */
    private int checkUsbDriveID() {

        // Returns 0 both when permission is already held, which sets mDevice now, and when it has
        // just been requested, which leaves mDevice for the receiver to set. Only a failed
        // enumeration gives -1083.
        if (enumerateDevice()) {
            if ((mTempDevice != null) && (mDevManager.hasPermission(mTempDevice))) {
                FPLogUtil.d(TAG, "fingerprint Has authorized ");
                // The toast text language follows FPutil.isLunarSetting.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (FPutil.isLunarSetting()) {
                            FPLogUtil.ToastD(mContext, "设备已经授权");
                        } else {
                            FPLogUtil.ToastD(mContext, "Device Has Authorized");
                        }
                    }
                });
                mDevice = mTempDevice;
            } else {
                // The result arrives later as an ACTION_USB_PERMISSION broadcast handled by
                // mUsbReceiver.
                mDevManager.requestPermission(mTempDevice, permissionIntent);
            }
            return 0;
        } else {
            // Clearing the connection makes usbIsConnect report false after the device is not
            // found.
            connection = null;
        }
        return -1083;

    }

    /**
     * @brief Get UsbInterface
     * @return true else false
     */
    private boolean getUsbInterface() {
        if (mDevice == null) {
            FPLogUtil.d(TAG, "getInterface mDevice error ");
            return false;
        }

        // 设备没有报告interface时, 使用第一个configuration里的interface。
        if (mDevice.getInterfaceCount() < 1) {
            FPLogUtil.d(TAG, "could not find interface---1");

            if (mDevice.getConfigurationCount() < 1) {
                FPLogUtil.d(TAG, "could not find Configuration");
                return false;
            }

            UsbConfiguration mUsbConfiguration = mDevice.getConfiguration(0);

            if (mUsbConfiguration.isRemoteWakeup()) {
                FPLogUtil.d(TAG, "yes RemoteWakeup");
            } else {
                FPLogUtil.d(TAG, "no RemoteWakeup");
            }

            if (mUsbConfiguration.getInterfaceCount() < 1) {
                FPLogUtil.d(TAG, "could not find interface---2");
                return false;
            }

            FPLogUtil.d(TAG, "mUsbConfiguration interface count=" + mUsbConfiguration.getInterfaceCount());
            intf = mUsbConfiguration.getInterface(0);

        } else {

            FPLogUtil.d(TAG, "interface count=" + mDevice.getInterfaceCount());
            intf = mDevice.getInterface(0);
        }


        // 获取端口个数.
        if (intf.getEndpointCount() == 0) {
            FPLogUtil.d(TAG, "could not find endpoint" + intf.getEndpointCount());
            return false;
        }

        String ep_str = null;
        // Every endpoint is logged. For bulk and interrupt types, a later endpoint of the same
        // kind and direction replaces an earlier one, so the last one wins.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            ep_str = String.format("0x%02X", intf.getEndpoint(i).getAddress());
            FPLogUtil.d(TAG, ep_str);

            if (intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                FPLogUtil.d(TAG, "Bulk Endpoint");
                if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    endpoint_IN = intf.getEndpoint(i);
                    FPLogUtil.d(TAG, " getEndpoint endpoint_IN=" + endpoint_IN);
                    // The max packet size becomes the chunk length for every later receive.
                    m_nEPInSize = endpoint_IN.getMaxPacketSize();
                } else if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpoint_OUT = intf.getEndpoint(i);
                    FPLogUtil.d(TAG, " getEndpoint endpoint_OUT=" + endpoint_OUT);

                    m_nEPOutSize = endpoint_OUT.getMaxPacketSize();
                }
            } else if (intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                // 中断端口
                endpoint_INT = intf.getEndpoint(i);
                FPLogUtil.d(TAG, " getEndpoint endpoint_INT=" + endpoint_INT);
            } else {
                FPLogUtil.d(TAG, "Not Endpoint or other Endpoint ");
            }
        }
        FPLogUtil.d(TAG, "Endpoint ok m_nEPInSize=" + m_nEPInSize + " m_nEPOutSize=" + m_nEPOutSize);

        return true;
    }

    /**
     * @brief Open a connection to the authorized device and claim its interface
     * @return 0 on success, -1 on failure
     */
    public int openDeviceCon() {
        // Needs mDevice to be set, so it must follow a successful WaitForInterfaces. Both a failed
        // open and a failed claim give -1, and connection is left null in each case.
        if (!getUsbInterface()) {
            FPLogUtil.d(TAG, "openDeviceCon mDevice error ");
            return -1;
        }

        FPLogUtil.d(TAG, "openDeviceCon mDeviceName=" + mDevice.getDeviceName());
        connection = mDevManager.openDevice(mDevice);


        if (connection != null) {
            FPLogUtil.d(TAG, "open connection success!");
            // With force set to true, Android disconnects a kernel driver from the interface if
            // one holds it. On failure the just-opened connection is closed so none is left open.
            if (!connection.claimInterface(intf, true)) {
                connection.close();
                connection = null;
                return -1;
            }
        } else {
            FPLogUtil.d(TAG, "finger device open connection FAIL");
            connection = null;
            return -1;
        }

        return 0;
    }

    private int Error_CHECK(int errcode) {
        int error = 0;

        if ((errcode > -1) && (errcode < -12)) {
            if (errcode == -99) {
                error = -1099;
            }
        } else {
            // A bulkTransfer result of -1 comes out here as -1 - 2079 = -2080. A short count such
            // as 10 becomes 10 - 2079 = -2069.
            error = errcode - 2079;

        }

        FPLogUtil.d(TAG, "Error_CHECK error=" + error);
        return error;
    }

    /**
     * @brief Send a SCSI command block followed by data, then read the status word.
     *
     * @return 0 on success, otherwise an error code.
     */
    public int UsbSCSIWrite(byte[] pCDB, int nCDBLen, byte[] pData, int nDataLen, int nTimeOut)
    {
        // Sends a 31-byte command block, then nDataLen bytes of pData, then reads a 13-byte status
        // block. Each step stops the sequence on a nonzero result. The return value only shows
        // whether every transfer moved its full length.
        byte[] w_abyTmp = new byte[31];
        byte[] w_abyCSW = new byte[13]; // Control Status Word
        int w_bRet = 0;

        // Dwcbw
        w_abyTmp[0] = 0x55;
        w_abyTmp[1] = 0x53;
        w_abyTmp[2] = 0x42;
        w_abyTmp[3] = 0x43;
        w_abyTmp[4] = 0x28;
        w_abyTmp[5] = 0x2B;
        w_abyTmp[6] = 0x18;
        w_abyTmp[7] = (byte) 0x89;
        w_abyTmp[8] = 0x00;
        w_abyTmp[9] = 0x00;
        w_abyTmp[10] = 0x00;
        w_abyTmp[11] = 0x00;
        w_abyTmp[12] = FPHWInfoData.USB_ENDPOINT_OUT;
        w_abyTmp[13] = FPHWInfoData.LUN;
        w_abyTmp[14] = 0xA;
        // The command bytes start at offset 15 of a 31-byte block, so nCDBLen above 16 makes
        // arraycopy throw.
        System.arraycopy(pCDB, 0, w_abyTmp, 15, nCDBLen);

        w_bRet = UsbBulkSend(w_abyTmp, 31, nTimeOut);

        if (w_bRet != 0) {
            return w_bRet;
        }

        // With nDataLen 0, both chunk counts are zero, so no transfer is made and this step
        // returns 0.
        w_bRet = UsbBulkSend(pData, nDataLen, nTimeOut);

        if (w_bRet != 0) {
            return w_bRet;
        }

        // The status bytes stay in the local array and are not returned to the caller.
        w_bRet = UsbBulkReceive(w_abyCSW, 13, nTimeOut);

        return w_bRet;
    }


    /**
     * @brief Send a SCSI command block, receive the data, then read the status word.
     *
     * @return 0 on success, otherwise an error code.
     */

    public int UsbSCSIRead(byte[] pCDB, int nCDBLen, byte[] pData, int nDataLen, int nTimeOut) {
        byte[] w_abyTmp = new byte[31];
        byte[] w_abyCSW = new byte[13]; // Control Status Word
        int w_bRet = 0;

        // Dwcbw
        w_abyTmp[0] = 0x55;
        w_abyTmp[1] = 0x53;
        w_abyTmp[2] = 0x42;
        w_abyTmp[3] = 0x43;
        w_abyTmp[4] = 0x28;
        w_abyTmp[5] = 0x2B;
        w_abyTmp[6] = 0x18;
        w_abyTmp[7] = (byte) 0x89;
        w_abyTmp[8] = 0x00;
        w_abyTmp[9] = 0x00;
        w_abyTmp[10] = 0x00;
        w_abyTmp[11] = 0x00;
        // Byte 12 is the only header field that differs from UsbSCSIWrite; it takes
        // FPHWInfoData.USB_ENDPOINT_IN.
        w_abyTmp[12] = FPHWInfoData.USB_ENDPOINT_IN;
        w_abyTmp[13] = FPHWInfoData.LUN;
        w_abyTmp[14] = 0xA;

        System.arraycopy(pCDB, 0, w_abyTmp, 15, nCDBLen);

        w_bRet = UsbBulkSend(w_abyTmp, 31, nTimeOut);

        if (w_bRet != 0) {
            return w_bRet;
        }

        long w_nTime = SystemClock.elapsedRealtime();
        // pData must hold at least nDataLen bytes, or the chunk copy throws.
        w_bRet = UsbBulkReceive(pData, nDataLen, nTimeOut);
        w_nTime = SystemClock.elapsedRealtime() - w_nTime;

        if (w_bRet != 0) {
            return w_bRet;
        }

        w_bRet = UsbBulkReceive(w_abyCSW, 13, nTimeOut);
        return w_bRet;
    }

    /**
     * @brief Send nLen bytes to the bulk OUT endpoint in packet-sized chunks.
     *
     * @return 0 on success, otherwise an error code.
     */

    private int UsbBulkSend(byte[] pBuf, int nLen, int nTimeOut) {
        int w_nRet = 0;
        // Example with 64-byte packets: a 31-byte command block gives n = 0 and r = 31, so one
        // transfer is made. A 200-byte payload gives n = 3 and r = 8, so there are three full
        // transfers and one short one.
        int n = nLen / m_nEPOutSize;
        int r = nLen % m_nEPOutSize;
        int i = 0;

        for (i = 0; i < n; i++) {
            // Each chunk is copied into the shared buffer because bulkTransfer here always writes
            // from offset 0. Any count other than the requested length is mapped through
            // Error_CHECK.
            System.arraycopy(pBuf, (i * m_nEPOutSize), m_abyTransferBuf, 0, m_nEPOutSize);
            w_nRet = connection.bulkTransfer(endpoint_OUT, m_abyTransferBuf, m_nEPOutSize, nTimeOut);
            if (w_nRet != m_nEPOutSize) {
                return Error_CHECK(w_nRet);
            }
        }
        if (r > 0) {
            // After the loop i equals n, so the remainder starts right after the last full packet.
            System.arraycopy(pBuf, (i * m_nEPOutSize), m_abyTransferBuf, 0, r);
            w_nRet = connection.bulkTransfer(endpoint_OUT, m_abyTransferBuf, r, nTimeOut);
            if (w_nRet != r) {
                return Error_CHECK(w_nRet);
            }
        }

        return 0;
    }

    /**
     * @brief Receive nLen bytes from the bulk IN endpoint in packet-sized chunks.
     *
     * @return 0 on success, otherwise an error code.
     */

    private int UsbBulkReceive(byte[] pBuf, int nLen, int nTimeOut) {
        // Mirrors UsbBulkSend: n full packets of m_nEPInSize, then r leftover bytes, each read
        // into the shared buffer and then copied out.
        int n = nLen / m_nEPInSize;
        int r = nLen % m_nEPInSize;
        int i = 0;
        int w_nRet = 0;

        for (i = 0; i < n; i++) {
            w_nRet = connection.bulkTransfer(endpoint_IN, m_abyTransferBuf, m_nEPInSize, nTimeOut);
            if (w_nRet != m_nEPInSize) {
                return Error_CHECK(w_nRet);
            }

            // Data is copied into pBuf only after a chunk arrives whole, so on an error, pBuf
            // holds just the earlier chunks.
            System.arraycopy(m_abyTransferBuf, 0, pBuf, (i * m_nEPInSize), m_nEPInSize);
        }
        if (r > 0) {

            w_nRet = connection.bulkTransfer(endpoint_IN, m_abyTransferBuf, r, nTimeOut);
            if (w_nRet != r) {
                return Error_CHECK(w_nRet);
            }

            System.arraycopy(m_abyTransferBuf, 0, pBuf, (i * m_nEPInSize), r);
        }

        return 0;
    }


    /**
     * True only between a successful openDeviceCon and closeUsbDevice, or the clearing in
     * checkUsbDriveID.
     */
    public boolean usbIsConnect() {
        if (connection == null) {
            return false;
        }
        return true;
    }


    /**
     * Handles broadcasts only for devices that match a vendor ID. Attach broadcasts pass the
     * filter but match no branch below, so nothing happens for them.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (device == null) {
                return;
            }

            // Check whether is our device
            if ((device.getVendorId() != vid1) &&
                    (device.getVendorId() != vid2)) {
                return;
            }

            // A granted permission sets mDevice, which lets WaitForInterfaces return. A denial
            // clears it.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        FPLogUtil.d(TAG, "Authorize permission success! ");
                        if (FPutil.isLunarSetting()) {
                            FPLogUtil.ToastD(mContext, "指纹设备授权成功");
                        } else {
                            FPLogUtil.ToastD(mContext, "Authorization Successful");
                        }

                        mDevice = device;
                    } else {
                        FPLogUtil.d(TAG, "permission denied for device ");
                        if (FPutil.isLunarSetting()) {
                            FPLogUtil.ToastD(mContext, "指纹设备授权失败");
                        } else {
                            FPLogUtil.ToastD(mContext, "Authorization Failed");
                        }
                        mDevice = null;
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Detaching runs closeUsbDevice, which also unregisters this receiver.
                FPLogUtil.d(TAG, "Device Has Detached");
                if (FPutil.isLunarSetting()) {
                    FPLogUtil.ToastD(mContext, "设备已经断开");
                } else {
                    FPLogUtil.ToastD(mContext, "Device Has Detached");
                }
                closeUsbDevice();
            }
        }
    };

    /**
     * Only sets the static CANCELPRO flag and always returns 0.
     */
    public int usbCancel() {
        // is cancel from application
        CANCELPRO = true;
        FPLogUtil.d(TAG, "usbCancel");

        return 0;
    }

    public int closeUsbDevice() {
        int ret = 0;

        // Released only when connection, interface and device are all present. Otherwise the
        // fields are left as they are.
        if ((connection != null) && (intf != null) && (mDevice != null)) {
            connection.releaseInterface(intf);
            connection.close();
            connection = null;
            mDevice = null;
            intf = null;
            FPLogUtil.d(TAG, "CLOSE 1");
        }


        // Unregister receiver to avoid memory leaks
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // a second close, for example after a detach, only logs it.
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            FPLogUtil.d(TAG, e.toString());
        }

        FPLogUtil.d(TAG, "CLOSE  2");

        return ret;

    }

}
