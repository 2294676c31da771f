/*
 * Opens a serial device node through a native library and offers blocking reads and writes on it.
 * DFUartCommConnect makes the node readable and writable through su and chmod when needed, calls
 * the native open with path, baud rate and flags, and wraps the returned descriptor in streams
 * held in static fields. Reads and writes follow the same worker-thread pattern: a fresh thread
 * does the I/O and sets status, the caller waits for it, then sets CANCELPRO. DFUartclose closes
 * the streams and drops the descriptor.
 */
package android_serialport_api;

import android.content.Context;

import com.android.fpcomm.FPLogUtil;
import com.android.fpcomm.FPutil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DFUartComm {	
	private static final String TAG = DFUartComm.class.getSimpleName();		
	private static DFUartComm mUartComm = null;		
	private Context context = null;	
	private int status = 0;
	/**
	 * Passed unchanged to the native open and never reassigned in this class, so it stays 0.
	 */
	private int flags = 0;
	/**
	 * Read wait limit in milliseconds. It is used both for Thread.join and as the limit for the
	 * tick-difference check.
	 */
	private static int TIMEOUT = 8000;
	private static boolean CANCELPRO = false;
	
	private FileDescriptor mFd;
	/**
	 * Static streams, while mFd belongs to the instance; getInstance keeps the one instance, so
	 * both stay with the link that connected.
	 */
	private static InputStream mmInStream  = null;
	private static OutputStream mmOutStream  = null;
	static {
        try {
            System.loadLibrary("serial_port");
        } catch (UnsatisfiedLinkError err) {
        	err.printStackTrace();
            FPLogUtil.d(TAG,"loadLibrary err:"+err.toString());
          
        }
    }	   
    // JNI
    private native static FileDescriptor open(String path, int baudrate, int flags);
    public native void close();
    
	public DFUartComm(Context mContext) {
		this.context = mContext;
	}
	
	public static DFUartComm getInstance(Context mContext){
		if (mUartComm==null)
			mUartComm = new DFUartComm(mContext);
		return mUartComm;
	}
		

	/**
	 * Returns -3 if permission cannot be obtained, -101 if native open gives null, -102 or -103 if
	 * a stream cannot be wrapped, and 0 on success.
	 */
	public int DFUartCommConnect(String uartPath, int iBaudRate) {
		File device = null;
		// Check access permission
		device = new File(uartPath);
		if(!(device.canRead() && device.canWrite())){
			try {
			String chmod_cmd = "chmod 666 " + device.getAbsolutePath();
			String su_cmd = "/system/bin/su";
             // Sends the chmod line and then exit to su's standard input, so waitFor returns once
             // the shell exits.
             String cmd = chmod_cmd + "\n"+ "exit\n";
			Process su = Runtime.getRuntime().exec(su_cmd);
			su.getOutputStream().write(cmd.getBytes());
			
	            // Success needs both exit code 0 and the node now being readable and writable.
	            if ((su.waitFor() != 0) || (!device.canRead()) || (!device.canWrite())) {
	            	FPLogUtil.d(TAG, "su  PERMISSION failed");
	            	return -3;
	            }
		} catch (Exception e) {
			e.printStackTrace();
			 FPLogUtil.d(TAG, "exec /system/bin/su failed e="+e.getMessage());
			 return -3;
		} }
		// There is no check for an existing connection, so calling this again replaces mFd and
		// both static streams.
		mFd = open(device.getAbsolutePath(), iBaudRate, flags);
		if (mFd == null) {
			FPLogUtil.d(TAG, "native open returns null");
			try {
				// The exception is created and caught at once only to log a stack trace, and the
				// method returns -101.
				throw new IOException();
			}catch(IOException e) {
				e.printStackTrace();
	            FPLogUtil.d(TAG, "native open returns null e="+e.getMessage());
	            return -101;
			}
		}
		try {
			mmInStream = new FileInputStream(mFd);
		} catch (NullPointerException e) {			
			e.printStackTrace();
			return -102;
		}     
		try {
			mmOutStream  = new FileOutputStream(mFd);
		} catch (NullPointerException e) {			
			e.printStackTrace();
			return -103;			
		}
		return 0;
	}	
	
	/**
	 * Copies len bytes into buff from offset one byte at a time, stopping with -1080 when
	 * cancelled is set or with -1037 on a short read or an IOException. It waits for each byte
	 * without blocking in read, so a reader that its caller gave up on stops at once and takes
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
				for (i=0; i<len; i++) {
					while (!cancelled && mmInStream.available() < 1) {
						Thread.sleep(1);
					}
					if(cancelled) {
						status = -1080;
						return;
					}
					size = mmInStream.read(buff, offset, 1);					
					if (size!=1){
						FPLogUtil.d(TAG,"read 2 size = "+ size);
						status = -1037;
						return;
					}
					offset++;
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
	 * Synchronized per instance. It waits up to TIMEOUT for the reader, and a reader still running
	 * or a tick difference above TIMEOUT turns the result into -1041 whatever the worker reported.
	 */
	public synchronized int DFUartCommRead(byte[] buff, int offset, int len) {
		int timeout = TIMEOUT;
		long ST=FPutil.getTickCount();		
		CANCELPRO = false;
		if(mmInStream == null)  {
			FPLogUtil.d(TAG,"DFUartCommRead..start..mmInStream == null");
			return -1037;
		}			
		try {
			Thread.sleep(5);
		} catch (InterruptedException e1) {			
			e1.printStackTrace();
		}
		status = 0;		
		Readable readable = new Readable(buff, offset, len);
		Thread mThread = new Thread(readable);
		mThread.start();
			
		try {					
			mThread.join(timeout);				
			status = readable.status;
			FPLogUtil.d(TAG,"btCommRead.end.join getTickCount ="+FPutil.getTickCount()+" time="+(FPutil.getTickCount()-ST));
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
	 * Waits without a time limit until the worker's write returns or throws.
	 */
	public synchronized int DFUartCommWrite(byte[] buff, int nSize) {	
		FPLogUtil.d(TAG,"btCommWrite....start");
		
		CANCELPRO = false;
		if(mmOutStream == null) {
			FPLogUtil.d(TAG,"DFUartCommWrite..start..mmOutStream == null");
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
	public int DFUartCancel() {		
		return 0;
	}
	
	/**
	 * False before any successful connect or after DFUartclose. Otherwise it is whatever
	 * FileDescriptor.valid reports.
	 */
	public boolean DFUartIsConnect() {
		if(mFd == null) {
			return false;			
		}
		return mFd.valid();
	}
	
	/**
	 * The streams are closed only when both are set, and each field is cleared only after its own
	 * close succeeds. mFd is always dropped.
	 */
	public int DFUartclose() {	
		if (mFd == null) 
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
		mFd  = null;			
		return 0;
	}	

}
