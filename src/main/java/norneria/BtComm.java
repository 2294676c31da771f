/*
 * Opens a serial-port-profile RFCOMM link to a remote Bluetooth device by MAC address and offers
 * blocking reads and writes over it. btCommConnect checks the adapter and the address, connect
 * creates and connects the socket, and BtCommunication keeps its input and output streams in
 * static fields, so every instance shares one link. Each read or write runs on a new worker thread
 * that reports its outcome through a status field, while the calling method waits for that
 * thread and then sets CANCELPRO. btclose releases the streams and the socket, and pair asks
 * ClsUtils to bond with a device using a PIN.
 */
package norneria;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.android.fpcomm.FPLogUtil;
import com.android.fpcomm.FPutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BtComm {
	
	private static final String TAG = BtComm.class.getSimpleName();	
	private boolean secure = false;   
	private static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The service UUID of the serial port profile, which connect asks the device for.
	 */
	static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	/**
	 * The socket and both streams are static, so a link opened through one instance is used by the
	 * read, write and close calls of any other instance.
	 */
	private static BluetoothSocket bluetoothSocket  = null;
	private static InputStream mmInStream   = null;
	private static OutputStream mmOutStream = null;
	
	/**
	 * Milliseconds passed to Thread.join in btCommRead, and also compared with the elapsed
	 * FPutil.getTickCount difference.
	 */
	private static int TIMEOUT = 5000;
	/**
	 * Static flag that each read or write clears at the start and sets at the end. A Readable
	 * polls a cancelled flag of its own instead.
	 */
	private static boolean CANCELPRO = false;
	private static BtComm mBtComm = null;
	
	private Context context = null;	
	/**
	 * Result code written by the write worker, or taken from the read worker's own, and returned by
	 * read and write: 0 success, -1037 I/O failure or bad byte count, -1080 cancelled, -1041 timeout.
	 */
	private int status = 0;
	
	public BtComm(Context mContext) {
		this.context = mContext;
	}
	
	/**
	 * Returns the one BtComm, made on the first call.
	 */
	public static BtComm getInstance(Context mContext){		
		if (mBtComm==null)
			mBtComm = new BtComm(mContext);
		return mBtComm;
	}
	
	/**
	 * Returns 0 at once if the shared socket is already connected, even when a different address
	 * is given. Otherwise it returns -100 for no adapter, -101 for a disabled adapter, -1004 for a
	 * malformed address, or the result of connect.
	 */
	public int btCommConnect(String btMacAddress) {	
		FPLogUtil.d(TAG,"btCommConnect btMacAddress:"+btMacAddress);
		if (bluetoothSocket!=null && bluetoothSocket.isConnected())
			return 0;
		FPLogUtil.d(TAG,"btCommConnect 1");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter==null) {			
			FPLogUtil.d(TAG, "Bluetooth is not available");
	    	return -100;
		}
		FPLogUtil.d(TAG,"btCommConnect 2");
		if (!mBluetoothAdapter.isEnabled()) {
			FPLogUtil.d(TAG, "Bluetooth is not Enabled");
	    	return -101;
		}		
		if (!BluetoothAdapter.checkBluetoothAddress(btMacAddress)) {
			FPLogUtil.d(TAG, "devAdd un effient!");
	    	return -1004;
		}   
		// An ongoing device discovery slows down a connection attempt, so it is stopped first.
		mBluetoothAdapter.cancelDiscovery();
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(btMacAddress);
		return connect(device);
	}
	
	/**
	 * Returns -100 if creating the socket throws and -101 if connecting throws. These are the same
	 * numbers btCommConnect uses for a missing or disabled adapter.
	 */
	private int connect(BluetoothDevice btDev) {        
		try {
			FPLogUtil.e(TAG,"trying fallback...createRfcommSocket");
			bluetoothSocket =btDev.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));                  
		} catch (Exception ex) {
			return -100;
		}
		try {
			FPLogUtil.d(TAG,"start  connect...4");
			bluetoothSocket.connect();
			FPLogUtil.d(TAG,"start  connect...5");
		}catch(Exception e){
			FPLogUtil.e(TAG, "Couldn't establish Bluetooth connection!");
			try {
				bluetoothSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return -101;
		}
	    return BtCommunication();
	}
	
	/**
	 * On a stream failure the socket is closed and -102 (input) or -103 (output) is returned. A 0
	 * result means both static streams are set, which is what read and write check for.
	 */
	private int BtCommunication() {		
		try {
			mmInStream   = bluetoothSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();		
			try {
				bluetoothSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();			
			}
			return -102;
		}     
		try {
			mmOutStream  = bluetoothSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();		
			try {
				bluetoothSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();			
			}
			return -103;
		}		
		return 0;
	}
	
	/**
	 * Copies len bytes into buff starting at offset, one byte per read call, and checks cancelled
	 * before each byte. For example, offset 4 and len 3 fill buff[4] to buff[6]. It waits for each
	 * byte without blocking in read, so a reader that its caller gave up on stops at once and takes
	 * none of the bytes meant for the next read.
	 */
	private class Readable implements Runnable {    
		byte[] buff = null;
		int offset = 0;
		int len = 0;
		// This reader's own flag and result, so that the next read neither revives it nor lets
		// it overwrite that read's status.
		volatile boolean cancelled = false;
		volatile int status = 0;
		
		public Readable(byte[] buff, int offset, int len) {
			this.buff = buff;
			this.offset = offset;
			this.len = len;
		}
		
		@Override
		public void run() {		
			int size = 0, i = 0;
			FPLogUtil.d(TAG,"Readable  read start");
			try {
				FPLogUtil.d(TAG,"read offset = "+ offset + " len="+len);
				for (i=0; i<len; i++) {
					while (!cancelled && mmInStream.available() < 1) {
						Thread.sleep(1);
					}
					if(cancelled) {
						status = -1080;
						return;
					}
					size = mmInStream.read(buff, offset, 1);					
					// A return value of -1 at end of stream also lands here, and it ends the read
					// with -1037.
					if (size!=1){
						FPLogUtil.d(TAG,"read 2 size = "+ size);
						status = -1037;
						return;
					}
					offset++;
				}			
				// Logs buff[0] to buff[25] from index zero, whatever the offset was.
				if (len==26) {
					for (i=0; i<len; i++) {
						FPLogUtil.d(TAG,"read...buff=" + FPutil.bytehex(buff[i]));
					}
				}				
				offset = 0;
				status = 0;
				return;
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
				status = -1037;
			}		
		
		}
	}
	/**
	 * Synchronized, so only one read or write runs at a time. The worker gets TIMEOUT ms and is
	 * cancelled when the wait ends.
	 */
	public synchronized int btCommRead(byte[] buff, int offset, int len) {
		int timeout = TIMEOUT;
		long ST=FPutil.getTickCount();		
		CANCELPRO = false;
		if(mmInStream == null)  {
			FPLogUtil.d(TAG,"btCommRead..start..mmInStream == null");
			return -1037;
		}		
		
		status = 0;
		Readable readable = new Readable(buff, offset, len);
		Thread mThread = new Thread(readable);
		mThread.start();
			
		try {					
			mThread.join(timeout);				
			status = readable.status;
			FPLogUtil.d(TAG,"btCommRead.end.join getTickCount ="+FPutil.getTickCount()+" time="+(FPutil.getTickCount()-ST));
			// A worker still running when join gives up, or an elapsed time over the limit,
			// overrides any status the worker set: the result is -1041.
			if ((FPutil.getTickCount()-ST)>timeout || mThread.isAlive()) {
				status = -1041;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			FPLogUtil.d(TAG,"btCommRead.end Exception:"+e.toString());
			status = -1037;
		}  
		// signal the reader thread to stop
		CANCELPRO = true;
		readable.cancelled = true;
		if (mThread != null) {
			mThread.interrupt();	
			mThread = null; 
			FPLogUtil.d(TAG,"btCommRead.end mThread.interrupt():");
		}

		FPLogUtil.d(TAG,"btCommRead.end status:"+status);
		return status;
	}	
	/**
	 * Writes len bytes from buff, always starting at index 0.
	 */
	private class Writeable implements Runnable {
		byte[] buff = null;
		int len = 0;
		
		public Writeable(byte[] buff, int len) {
			this.buff = buff;
			this.len = len;
		}
		
		@Override
		public void run() {		
			FPLogUtil.d(TAG,"btCommWrite....");	
			try {
				mmOutStream.write(buff, 0, len);
				status = 0;
			} catch (IOException e) {
				e.printStackTrace();				
				status = -1037;
			}
		}
	}
	/**
	 * join has no time limit here, so this blocks until the output stream's write returns or
	 * throws.
	 */
	public synchronized int btCommWrite(byte[] buff, int nSize) {	
		FPLogUtil.d(TAG,"btCommWrite....start");
		
		CANCELPRO = false;
		if(mmOutStream == null) {
			FPLogUtil.d(TAG,"btCommWrite..start..mmOutStream == null");
			return -1037;
		}
		
		Writeable mWriteable = new Writeable(buff, nSize);
		Thread mThread = new Thread(mWriteable);
		mThread.start();		
		try {							
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			status = -1037;
		}
		// The flag stays true until the next read or write clears it.
		CANCELPRO = true;
		if (mThread != null) {
			mThread.interrupt();	
			mThread = null; 
			FPLogUtil.d(TAG,"btCommWrite.end mThread.interrupt():");
		}
		
		return status;
	}	
	/**
	 * Always returns 0 without changing any state.
	 */
	public int btCancel() {		
		return 0;
	}
	
	public boolean btIsConnect() {
		if(bluetoothSocket == null) {
			return false;			
		}
		return bluetoothSocket.isConnected();
	}
	
	/**
	 * The streams are closed only when both are non-null. Each field is nulled only if its close
	 * succeeds, so a failed close leaves the reference in place.
	 */
	public int btclose() {	
		if (bluetoothSocket == null) 
			return 0;
		if (mmInStream!=null && mmOutStream!=null) {
			try {
				mmInStream.close();
				mmInStream  = null;
			} catch (IOException e) {					
				e.printStackTrace();}
			try {
				mmOutStream.close();
				mmOutStream = null;
			} catch (IOException e) {					
				e.printStackTrace();}
			
		}
		try {
			bluetoothSocket.close();
			bluetoothSocket = null;
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
	//pair bluetooth
	public static boolean pair(String strAddr,String strPsw){
		// True whenever the ClsUtils calls do not throw. enable() is only requested here and is
		// not waited on, and an invalid address gives false.
		boolean result=false;
		BluetoothDevice device = null;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothAdapter.cancelDiscovery();
		if (!bluetoothAdapter.isEnabled()) {
		      bluetoothAdapter.enable();
		}
		if (!BluetoothAdapter.checkBluetoothAddress(strAddr)){ //检查蓝牙地址是否有效
			FPLogUtil.d("mylog", "devAdd un effient!");
			return false;
		}
		device = bluetoothAdapter.getRemoteDevice(strAddr);     
		// An unbonded device gets its PIN set before createBond. A bonded device gets createBond,
		// setPin, then createBond again.
		if (device.getBondState()!= BluetoothDevice.BOND_BONDED) {
			try {
				FPLogUtil.d("mylog", "NOT BOND_BONDED");
	    		ClsUtils.setPin(device.getClass(), device, strPsw); // 手机和蓝牙采集器配对
				ClsUtils.createBond(device.getClass(), device);
				result=true;
			} catch (Exception e) {
				FPLogUtil.d("mylog", "setPiN failed!");
				e.printStackTrace();
			}
			
		}else{
			FPLogUtil.d("mylog", "HAS BOND_BONDED");
			try {
				ClsUtils.createBond(device.getClass(), device);
				ClsUtils.setPin(device.getClass(), device, strPsw); // 手机和蓝牙采集器配对
				ClsUtils.createBond(device.getClass(), device);
				result=true;
			} catch (Exception e) {
				FPLogUtil.d("mylog", "setPiN failed!");
				e.printStackTrace();
			}
		}
		return result;
		
	}
}
