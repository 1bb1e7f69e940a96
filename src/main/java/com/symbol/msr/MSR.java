/*
 * Bridges a native card-reader driver to Java callers. Static helpers frame review and setting
 * commands, send them through native_send_cmd, and then check or parse the replies. An instance
 * opens the device, configures it and starts a background thread that polls for swiped card data;
 * each read is posted through a Handler to the registered SwipeCallback on the thread that built
 * the instance. Connection state lives in static fields shared by every instance: a registered
 * BroadcastReceiver updates it and passes each change to the NotificationCallbacks, and
 * isMsrConnected() asks the driver only until a first answer is known. Every command frame ends
 * with an XOR checksum of all the bytes before it, and close() must follow open() before the
 * device can be opened again.
 */
package com.symbol.msr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances share the static open flag, connection state and callback list, so only one instance
 * at a time can hold the device open; each instance keeps its own read thread, swipe callback and
 * receive buffer.
 */
public class MSR {
	// Message types sent from the MSR Thread.
	private static final int MSR_READ_MESSAGE = 1;// upload card data

	// Accessory connection broadcasts.
	private static final String strMsrIntent = "MSR.SCAN.ACCESSORY.CONNECTION";
	private static final String strMsrDiscIntent = "MSR.SCAN.ACCESSORY.DISCONNECTION";
	
	private static final String strMsrTag =  "700";
	private static final String strMsrConnect = "1";

	private static final boolean MSR_CONNECT = true;    // CONNECTED to MSR device.
	private static final boolean MSR_DISCONNECT = false;// DISCONNECTED from MSR.

	private static final int THREAD_READCARD_INTERVAL =   10;// ms
	private static final boolean DEBUG = true;
	
	/**
	 * Each command starts with STX, then S for a setting write or R for a review read, and ends
	 * with ETX plus an XOR checksum; callers judge success by comparing the first reply byte with
	 * ACK.
	 */
	private static final int STX = 0x02; 
	private static final int S = 0x53; 
	private static final int R = 0x52;
	private static final int ETX = 0x03;
	private static final int ACK = 0x06;
	private static final int NACK = 0x15;
	
	private static final int Track1PrefixID = 52;
	private static final int Track2PrefixID = 53;
	private static final int Track3PrefixID = 54;
	private static final int Track1SuffixID = 55;
	private static final int Track2SuffixID = 56;
	private static final int Track3SuffixID = 57;
	
	private static final int PrefixID = 210;
	private static final int PostfixID = 211;
	
	private static final int SerialNoID = 0x4E;
	public static final int SecurityLevelCheck = 0x7e;

	
	
	
	private static int [] preambleString = {0x04,0x4D, 0x6F, 0x74, 0x6F};  //"Moto";
	private static int [] postambleString = {0x04,0x6F, 0x74, 0x6F, 0x4D}; //"otoM";
	
	private static int [] track1PrefixString = {0x04,0x4D,0x54,0x31, 0x50};  // MT1P
	private static int [] track2PrefixString = {0x04,0x4D,0x54,0x32,0x50};   //MT2P
	private static int [] track3PrefixString = {0x04,0x4D,0x54,0x33,0x50};   // MT3P
	
	private static int [] track1SuffixString = {0x04,0x4D,0x54,0x31,0x53};  // MT1S
	private static int [] track2SuffixString = {0x04,0x4D,0x54,0x32,0x53};   //MT2S
	private static int [] track3SuffixString = {0x04,0x4D,0x54,0x33,0x53};   //MT3S
		    
    //MSR Setting scripts: {function ID, max data length}
	public static int[] enableScript = { IDTechDefs.MSRReadingID, 0x01 };// Enable |Disable MSR
	public static int[] decodingMethodScript = { IDTechDefs.DecodingMethodID, 0x01 };
	public static int[] terminatorScript = { IDTechDefs.TerminatorID, 0x01 };
	public static int[] trackSelectionScript = { IDTechDefs.TrackSelectID, 0x01 };
	public static int[] trackSeparatorScript = { IDTechDefs.TrackSepID, 0x01 };
	public static int[] startEndSentinelScript = { IDTechDefs.SendOptionID, 0x01 };
	public static int[] USBHIDModeScript = { IDTechDefs.USBHIDFmtID, 0x01 };
	public static int[] PrePANIDScript = { IDTechDefs.PrePANID, 0x01 };
	public static int[] PostPANIDScript = { IDTechDefs.PostPANID, 0x01 };
    public static int[] MaskCharIDScript = { IDTechDefs.MaskCharID, 0x01 };
	public static int[] DispExpDateIDScript = { IDTechDefs.DispExpDateID, 0x01 };
	public static int[] Track3AAMVASentinel = { IDTechDefs.Track3AAMVAStartSentinel, 0x01 };
	public static int[] Track3ISOSentinel = { IDTechDefs.Track3ISOStartSentinel, 0x01 };
	
	
    public static final String DATA_TAG = "com.symbol.datawedge.msr_data";
    public static final String DATA_STRING_TAG = "com.symbol.datawedge.data_string";
    public static final String TRACK1_TAG = "com.symbol.datawedge.msr_track1";
    public static final String TRACK2_TAG = "com.symbol.datawedge.msr_track2";
    public static final String TRACK3_TAG = "com.symbol.datawedge.msr_track3";
    
    public static final String TRACK1_STATUS_TAG = "com.symbol.datawedge.msr_track1_status";
    public static final String TRACK2_STATUS_TAG = "com.symbol.datawedge.msr_track2_status";
    public static final String TRACK3_STATUS_TAG = "com.symbol.datawedge.msr_track3_status";
    public static final String TRACK1_ENCRYPTED_TAG = "com.symbol.datawedge.msr_track1_encrypted";
    public static final String TRACK2_ENCRYPTED_TAG = "com.symbol.datawedge.msr_track2_encrypted";
    public static final String TRACK3_ENCRYPTED_TAG = "com.symbol.datawedge.msr_track3_encrypted";
    
    public static final String TRACK1_HASHED_TAG = "com.symbol.datawedge.msr_track1_hashed";
    public static final String TRACK2_HASHED_TAG = "com.symbol.datawedge.msr_track2_hashed";
    public static final String TRACK3_HASHED_TAG = "com.symbol.datawedge.msr_track3_hashed";
    public static final String KSN_NUMBER_TAG = "com.symbol.datawedge.msr_ksn";
    public static final String SESSION_ID_TAG = "com.symbol.datawedge.msr_session_id";
    public static final String TRACK1_ENCRYPTED_STATUS_TAG = "com.symbol.datawedge.msr_track1_encryped_status";
    public static final String TRACK2_ENCRYPTED_STATUS_TAG = "com.symbol.datawedge.msr_track2_encryped_status";
    public static final String TRACK3_ENCRYPTED_STATUS_TAG = "com.symbol.datawedge.msr_track3_encryped_status";
    
    
    private static int []  track1PrefixScript = {Track1PrefixID,0x06};
    private static int []  track2PrefixScript = {Track2PrefixID,0x06};
    private static int []  track3PrefixScript ={Track3PrefixID,0x06};
    
    private static int []  track1SuffixScript = {Track1SuffixID,0x06};
    private static int []  track2SuffixScript = {Track2SuffixID,0x06};
    private static int []  track3SuffixScript = {Track3SuffixID,0x06};
    
    private static int []  preambleScript = {PrefixID,0x0F};
    
    private static int []  postambleScript = {PostfixID,0x0F};
    
    
	
	 private static final String TAG = "Msr";
	 /**
	  * Kept from MsrRegisterRecv so that MsrUnRegisterRecv can unregister the receiver with the
	  * same context.
	  */
	 private static Context mContext;
	 /**
	  * True while no instance holds the device open; open() clears it, close() sets it back, and
	  * close() returns EC_DEV_NOT_READY while it is true.
	  */
	 private static boolean MsrLibReady = true;
	 private static MsrReceiver receiver; 
     private static int MsrConnectStatus = -1;  // -1: unknown, 0: disconnected, 1: connected


	
	/**
	 * Load library.
	 */
	static {
		// A failed load is only logged, so the class still initialises and the first native method
		// call fails later with UnsatisfiedLinkError.
		try {
			Log.d(TAG, "Trying to load msr library");
			System.loadLibrary("msr");
		} catch (UnsatisfiedLinkError ex) {
			Log.d(TAG, "Secure library load failed" + ex);
		}
	}

	private MsrThread readThread = null; // used for read thread
	/**
	 * Handler() with no Looper binds to the constructing thread's Looper, so an MSR must be built
	 * on a thread that has one, and swipes are delivered on that thread.
	 */
	private MsrSwipeHandler Swipehandler = new MsrSwipeHandler();
	
  /**
   * Static and append-only: a callback added twice is notified twice per broadcast, and none can
   * be removed.
   */
  private static ArrayList<NotificationCallback> mNotificationCallbacks = new ArrayList<NotificationCallback>();


	
	/**
	 * Size of every response buffer the command helpers allocate; a driver reply longer than this
	 * makes them report EC_RECV_OVER_LEN without copying.
	 */
	public static final int MSRDATA_RECV_BUF_SIZE = 600; 
	
  public static final int EC_SUCCESS        =  0;
  public static final int EC_FAIL           = -1;
	public static final int EC_RECV_OVER_LEN  = -2;
	public static final int EC_DEV_NOT_READY  = -3;
	   
	/**
	 * Assigned by the read thread on each poll and cleared by close(); the thread posts this array
	 * itself, so each message carries the array returned by that read.
	 */
	private byte[] datarecv_buf    = null ;
	
	// Filled in by native_getVersion()
	private int native_MsrVersion = 0;
  
  /**
   * Callback to handle a completed swipe on the MSR
   */
	public interface SwipeCallback
	{
		public void onSwipe(byte[] b, int size);
	}
	
	/**
	 * Read by the swipe handler for each message; while it is null (at start and after close()),
	 * swipes are dropped.
	 */
	private SwipeCallback acqCallback = null;
	
	/**
	 * Callback to inform of MSR connect/disconnect
	 */
	public interface NotificationCallback
	{
	  public void onConnectionChange(boolean connected);  
	}
	
	 
	
	private static class MsrReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action=intent.getAction();                       
			// The filter holds only the connect and disconnect actions, so anything other than the
			// connect action marks the reader disconnected.
			if(action.equals(strMsrIntent))
			{
				MsrConnectStatus = 1;
			}
			else {
			    MsrConnectStatus = 0;	
			}
			
			// Every callback gets the same boolean, derived from the status just stored, so
			// listeners and isMsrConnected() agree.
			if (!mNotificationCallbacks.isEmpty())
			{
  			for (NotificationCallback n : mNotificationCallbacks) {
  				n.onConnectionChange(MsrConnectStatus==1);
  			}
			}
		}

		}

	/**
	 *	Delivers the swiped data that each message carries to the registered SwipeCallback.
	 */
	private class MsrSwipeHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) {
			case MSR_READ_MESSAGE: {
				try {
					if (acqCallback != null)
					{
						// The size passed is always the full array length, because the thread
						// posts the driver's array unchanged.
						acqCallback.onSwipe((byte[]) msg.obj, ((byte[]) msg.obj).length);
					}
				} catch (Exception ex) {
					Log.d(TAG, "MsrSwipeHandler exception");
					ex.printStackTrace();
				}

				break;
			}// MSR_READ_MESSAGE
			}// switch
			super.handleMessage(msg);
		}// handlerMessage
	}// MsrSwipeHandler

	/**
	 *
	 *	This is the thread class for msr read information, thread will running in the backend
	 */
	private class MsrThread extends Thread {
		volatile boolean stop = false;

		/**
		 * Polls the native driver for card data and hands any data to the swipe handler.
		 */
		@Override
		public void run() {
			// stop is volatile, so the value close() writes from another thread is seen at the
			// next loop check.
			while (!stop)
			{
				try 
				{
					// Do some background task read msr data
				  datarecv_buf = native_read_card();
				} 
				catch (Exception ex) 
				{
					Log.e(TAG, "Msr Thread:msrReadThread Remote Exception while value from device.");
				}
				
				// A null read means no card data on this poll, so nothing is posted.
				if (datarecv_buf != null) 
				{
					Message m = new Message();
					m.what = MSR_READ_MESSAGE;
					m.obj = datarecv_buf;
					Swipehandler.sendMessage(m);// transfer to msr handler.
				}
				
				
	    	  // The pause keeps the loop from spinning; if close() interrupts the sleep, the
	    	  // interrupt flag is restored and the loop ends when it sees stop.
	    	  try {
	             Thread.sleep(THREAD_READCARD_INTERVAL);
	           } catch (InterruptedException ex) {
	             Thread.currentThread().interrupt();
	           }
				
			}// while
		}// run
	} // MsrThread class
	
	
	
	/**
	 * Replaces any earlier callback; the handler uses whichever one is set when it processes each
	 * message.
	 */
	public void setSwypeCallback(SwipeCallback acqCallback)
	{
		this.acqCallback = acqCallback;
	}
	
	public static void setNotificationCallback(NotificationCallback notifyCB)
	{
		mNotificationCallbacks.add( notifyCB );
	}
	
	
	/**
	 * Copies the reply into rcvResponse and returns its length. It returns -1 (the same value as
	 * EC_FAIL) when the driver returns null, EC_RECV_OVER_LEN when the reply exceeds the buffer,
	 * and 0 for an empty reply. Example: a 7-byte reply into a 600-byte buffer returns 7, with
	 * bytes 0-6 filled.
	 */
	public int sendCommand(byte[] sendCmd, byte[] rcvResponse)
	{
	  byte[] recv_buf;
	  int respLen = -1;
	  
	  recv_buf = native_send_cmd(sendCmd);
	  if (recv_buf != null)
	  {
	    respLen = recv_buf.length;
	    if (respLen > rcvResponse.length)
	    {
	      respLen = EC_RECV_OVER_LEN;
	    }
	    else if (respLen > 0)
	    {
	      // Update caller's buffer
	      System.arraycopy(recv_buf, 0, rcvResponse, 0, respLen);
	    }
	  }
	  return respLen;
	}
	
  /**
   * Sends the review frame STX R 0x4E ETX LRC, whose checksum is 0x02^0x52^0x4E^0x03 = 0x1D. It
   * returns the reply bytes after the ACK as space-separated hex, or null on a send error or a
   * non-ACK reply.
   */
  public static String MsrSerialNo()
  {
    byte [] reviewCmd = new byte[5];
    int resp;
    byte [] rcvResponse = new byte[MSRDATA_RECV_BUF_SIZE];    
    String data = "";
    
    reviewCmd[0] = STX; // cMsrCmd_STX;
    reviewCmd[1] = R; // cMsrCmd_ReviewSetting;
    reviewCmd[2] = SerialNoID;
    reviewCmd[3] = ETX; // cMsrCmd_ETX;
    reviewCmd[4] = (byte)0xff; // cMsrCmd_LRCPlaceHolderValue;
    updateChecksum(reviewCmd);
    
    Log.d(TAG, "Sending serial no. command " + reviewCmd);
    resp= native_sendCommand(reviewCmd, rcvResponse);
    
    if(resp<0)
    {
        Log.e(TAG, "sendCmd failed to send script " + reviewCmd + " failed with error " + resp);
        return null;       
    }  
    if (rcvResponse == null && rcvResponse.length < 6)
    {
      Log.e(TAG, "Unexpected response from MSR.sendCommand " + ((resp > 0)? convert(rcvResponse, resp): String.valueOf(resp)));
      return null;
    }
    
    Log.e(TAG, "Response " + resp + " " + convert(rcvResponse, resp));// hex string
    
    if(rcvResponse[0] !=  ACK)            
          return null;
    
    for (int i=1; i< resp; i++)
    {
      // Bytes are not masked with 0xff here, so a byte above 0x7F such as 0x9A is written as
      // ffffff9a; no zero padding is added.
      data = data + Integer.toHexString(rcvResponse[i]) + " ";
    }
    
    return data;
  }
  
  /**
   * Uses the same frame shape as MsrSerialNo with function ID 0x7e, which gives checksum 0x2D. It
   * returns true only when the reply starts with ACK and its fifth byte is 0x33, and false for
   * every failure.
   */
  public static boolean isMsrEncrypted()
  {
    byte [] reviewCmd = new byte[5];
    int resp = 0;
    byte [] rcvResponse = new byte[MSRDATA_RECV_BUF_SIZE];
    boolean status = false;
    
    reviewCmd[0] = STX; // cMsrCmd_STX;
    reviewCmd[1] = R; // cMsrCmd_ReviewSetting;
    reviewCmd[2] = SecurityLevelCheck;
    reviewCmd[3] = ETX; // cMsrCmd_ETX;
    reviewCmd[4] = (byte)0xff; // cMsrCmd_LRCPlaceHolderValue;
    
    updateChecksum(reviewCmd);
    
    Log.d(TAG, "Sending review status command " + new String(reviewCmd));
    resp= native_sendCommand(reviewCmd, rcvResponse);
    
    if(resp<0)
    {
        Log.e(TAG, "sendCmd failed to send script " + reviewCmd + " failed with error " + resp);
        return false;       
    }  
    
    if (rcvResponse == null)
    {
      Log.e(TAG, "Unexpected response from MSR.sendCommand " + ((resp > 0)? convert(rcvResponse, resp): String.valueOf(resp)));
      return false;
    }
    
    Log.d(TAG, "Response " + resp + " " + convert(rcvResponse, resp));
    
    if(rcvResponse[0] !=  ACK)
    {
      Log.e(TAG, "NACK received, aborting!");
      return false;
    }        
    
    status = rcvResponse[4] == 0x33;
    
    
    return status ;
  }
  
  
  /**
   * Static twin of sendCommand with identical return rules, used by the static helpers and by
   * applySetting.
   */
  private static int native_sendCommand(byte[] sendCmd, byte[] rcvResponse)
  {
    byte[] recv_buf;
    int respLen = -1;
    
    recv_buf = native_send_cmd(sendCmd);
    if (recv_buf != null)
    {
      respLen = recv_buf.length;
      if (respLen > rcvResponse.length)
      {
        respLen = EC_RECV_OVER_LEN;
      }
      else if (respLen > 0)
      {
        // Update caller's buffer
        System.arraycopy(recv_buf, 0, rcvResponse, 0, respLen);
      }
    }
    return respLen;
  }

	    
  	public MSR() {
  	}


  /**
   * Returns EC_DEV_NOT_READY when the device is already open or the driver reports no device,
   * EC_FAIL when native_open fails, and otherwise EC_SUCCESS. It queries the driver directly
   * rather than the cached connection state.
   */
  public int open()
  {
    Log.i(TAG, "open MsrLibReady ");
    if (MsrLibReady && native_isMsrConnected())
    {
      if (native_open())
      {
        MsrLibReady = false;
        // configureMSRHead catches its own errors, so open() still returns EC_SUCCESS even when
        // the reader rejected a setting.
        configureMSRHead();
        // A new thread is created on each open because a Java Thread can only be started once.
        readThread = new MsrThread();
        readThread.stop = false;
        readThread.start();
        return EC_SUCCESS;
      }
      return EC_FAIL;
    }
    return EC_DEV_NOT_READY;
  }

  public int close()
  {
    if (!MsrLibReady)
    {
      // Clearing the callback first means swipes still queued in the Handler are discarded rather
      // than delivered.
      acqCallback = null;
      if (readThread != null)
      {
        // Setting stop and interrupting ends the loop after at most one more read; close() does
        // not wait for the thread to end before calling native_close().
        readThread.stop = true;
        readThread.interrupt();
        readThread = null;
      }
      native_close();
      MsrLibReady = true;
      datarecv_buf = null;
      System.gc();
      return EC_SUCCESS;
    }
    return EC_DEV_NOT_READY;
  }

  /**
   * Queries the native driver once, then answers from the state kept up to date by the connection broadcasts.
   */
  public static boolean isMsrConnected()
  {
    // The status is -1 only until the first query here or the first broadcast; after that, only
    // broadcasts change the answer.
    if (MsrConnectStatus == -1)
    {
      boolean b = native_isMsrConnected();
      if (b)
      {
        MsrConnectStatus = 1;
      }
      else
      {
        MsrConnectStatus = 0;
      }
      return b;
    }
    if (MsrConnectStatus == 0)
    {
      return false;
    }
    if (MsrConnectStatus == 1)
    {
      return true;
    }
    throw new RuntimeException("Invalid state in isMSRConnected. Unexpected value of MSRConnectionState: "
        + MsrConnectStatus);
  }

  public int getDriverVersion()
  {
    // native_getVersion returns nothing and is relied on to write native_MsrVersion; the field
    // keeps its initial 0 if it never does.
    native_getVersion();
    return native_MsrVersion;
  }

  /**
   * Must be called before broadcasts can update the connection state; the context is held
   * statically until MsrUnRegisterRecv uses it.
   */
  public static void MsrRegisterRecv(Context context)
  {
    mContext = context;
    Log.i(TAG, "MsrRegisterRecv...");
    IntentFilter filter = new IntentFilter(strMsrIntent);
    filter.addAction(strMsrDiscIntent);
    receiver = new MsrReceiver();
    mContext.registerReceiver(receiver, filter);
  }

  public static void MsrUnRegisterRecv()
  {
    if (receiver != null)
    {
      try
      {
        // If unregistering throws, the error is logged and receiver stays set, so a later call
        // tries again.
        mContext.unregisterReceiver(receiver);
        receiver = null;
        System.gc();
      }
      catch (Exception ex)
      {
        Log.d(TAG, ex.getMessage());
      }
    }
  }

	
	/**
	 * load all setting for msr api
	 * 
	 */
	private void configureMSRHead(){
		Log.d(TAG,"configureMSRHead");
		try {
            // Settings are applied in this order; the first rejected one throws, so the rest are
            // skipped and only a log line records it.
            applySetting(USBHIDModeScript, 0x30);
            applySetting(terminatorScript, 0x00);
            
            applySetting(trackSelectionScript, 0x30); 
            applySetting(trackSeparatorScript, 0x00); 

		}
		catch (Exception e) {
			Log.e(TAG,"failed to configureMSRHead ");
		}
	}
	
	  /**
	   * Builds STX 'S' funcId len data... ETX LRC, where LRC is the XOR of all preceding bytes.
	   */
	  private static byte[] createSettingScript(int[] script, int ...data)
	    {
	        
	        assert (script[1] >= data.length);
	        // Six framing bytes plus the data: one value gives 7 bytes, laid out as STX S id 01
	        // value ETX LRC.
	        int length = 6 + data.length;
	        byte[] arr = new byte[length];
	        arr[0] = (byte) STX;
	        arr[1] = (byte) S;
	        arr[2] = (byte) script[0];
	        arr[3] = (byte) data.length;
	        int k = 0;
	        // k walks the frame, so j collects the XOR of bytes 0-3 here and each data byte inside
	        // the loop; & binds tighter than ^, so each byte is masked before it is mixed in.
	        int j  = ((arr[k++]&0xff) ^ (arr[k++]&0xff) ^ (arr[k++]&0xff) ^ (arr[k++]&0xff));
	        for (int i=0; i< data.length; i++){
	        	arr[i+4] = (byte)data[i];
		        j = j ^ arr[k++]&0xff;
	        }
	        arr[length-2] = (byte) ETX;
	        // XORing ETX in last makes the checksum cover every byte before it, the same rule
	        // updateChecksum applies.
	        arr[length-1] = (byte) (j^ ETX);
	        return arr;
	    }


	   /**
	    * Wraps a single value for one-value scripts; createSettingScript truncates it to a byte.
	    */
	   public void applySetting(int []script, int data) throws Exception{
	        applySetting(script, new int[] { data });
	    }


	  /**
	   * Sends up to five times, retrying while the send returned an error or the reply did not
	   * start with ACK, with a 100 ms pause only after a non-empty reply. If the last attempt
	   * still errored or was not ACKed it throws, so a normal return is the only sign of success.
	   */
	  public void applySetting(int[] script, int[] data) throws Exception {
        byte[] cmd = createSettingScript(script, data);
        byte[] resp = new byte[MSRDATA_RECV_BUF_SIZE];
        int len = native_sendCommand(cmd, resp);
        for (int k=0; k<4 && (len < 0 || resp[0] != ACK); k++) {
        	Log.d(TAG, k+1 + " attempt failed. Response: " + (len < 0 ? "" : convert(resp, len)));
        	Log.w(TAG, "Retrying sendCommand for " + convert(cmd));        	
        	if (len > 0) Thread.sleep(100);
            len = native_sendCommand(cmd, resp);
        }
        if(len<0)
        {
            throw new Exception("sendCmd failed to send script " + convert(cmd) + " failed with error " + len);
            
        }        
        Log.d(TAG, "Response len: " + len + " Resp: " + convert(resp,len));
        if(resp[0] !=ACK)
        {
        	Log.e(TAG, "NACK recd from MSR head");
            throw new Exception("sendCommand failed to receive valid response. Resp len: " + len + " V: " + resp);
        }
        Log.i(TAG, "Script " + convert(cmd) + " successfully applied; returned " + len + ". Resp= " + convert(resp,len));
    }
	
	  /**
	   * Sends the review-all frame through msr.sendCommand and turns the reply into one string per
	   * setting; it returns null on a send error or a reply shorter than 6 bytes.
	   */
	  public static List<String> reviewMSRSettings(MSR msr)
	  {
	    byte [] reviewCmd = new byte[5];
	    int resp;
	    byte [] rcvResponse = new byte[MSRDATA_RECV_BUF_SIZE];
	    String data ="";
	    
	    reviewCmd[0] = STX; // cMsrCmd_STX;
	    reviewCmd[1] = R; // cMsrCmd_ReviewSetting;
	    reviewCmd[2] = IDTechDefs.ReviewID;
	    reviewCmd[3] = ETX; // cMsrCmd_ETX;
	    reviewCmd[4] = (byte)0xff; // cMsrCmd_LRCPlaceHolderValue;
	    
	    updateChecksum(reviewCmd);
	    
	    Log.d(TAG, "Sending review command " + reviewCmd);
	    resp= msr.sendCommand(reviewCmd, rcvResponse);
	    
	    if(resp<0){
	        Log.e(TAG, "sendCmd failed to send script " + reviewCmd + " failed with error " + resp);
	        return null;
	        
	    }
	    
	    if (rcvResponse == null || resp < 6)
	    {
	      Log.e(TAG, "Unexpected response from MSR.sendCommand " + ((resp > 0)? convert(rcvResponse, resp): String.valueOf(resp)));
	      return null;
	    }
	    
	    Log.d(TAG, "Response " + resp + " " + convert(rcvResponse, resp));
		data="";
		for (int i=0; i< resp; i++) {
			data = data + Integer.toHexString(rcvResponse[i]) + " ";
		}
		Log.d(TAG,"Response: " +data);
		
	    List<String> settings = new ArrayList<String>();
	    
	    int i=2;// we start after the sync byte 
	    
		while(!((i>=resp) ||  rcvResponse[i] ==  ETX)){
			
		   // Each record is a function ID, a length, then that many data bytes, and i jumps 2 +
		   // length to the next record until it reaches ETX. Example: 10 01 30 03 from index 2
		   // yields "FuncID=10 Length=1 Data=30 " and stops at the 03.
		   for(i=2; rcvResponse[i] !=  ETX ;)
		   {
			   int functionId = rcvResponse[i];
			   int dataLen = rcvResponse[i+1];
			      String s = "FuncID=" + Integer.toHexString(functionId&0xff) + " Length=" + dataLen;
			      s += " Data=";
				    if (rcvResponse[i+1] != 0)	{
					    // MSR setting has value
						for (int j=0;j < rcvResponse[i+1]; j++) {
							s += Integer.toHexString(rcvResponse[i+2+j]&0xff) + " ";
						}//j
				    }//if
					settings.add(s);
		            i+= (2 + dataLen );
		   }
	    
	   }
		return settings;


}
    
    
    /**
     * Produces masked, unpadded hex: {0x05, 0xAB} with length 2 gives "5 ab ", and a null array
     * gives "".
     */
    private static String convert(byte[] arr, int length)
    {
      if (arr == null) return "";
      
    	String str= "";
    	for (int i=0; i< length; i++) {
    		str = str + Integer.toHexString(arr[i]&0xff) + " ";
    	}
    	return str;
    	
    }

    private static String convert(byte[] arr)
    {
      return convert(arr, arr.length);  
    }
    
   
    /**
     * Treats the last byte as the checksum slot and overwrites it with the XOR of all earlier
     * bytes, so the 0xff placeholder callers put there is not included.
     */
    private static void updateChecksum(byte[] reviewCmd)
    {
      int j = 0;
      for (int i=0; i< reviewCmd.length-1; i++){         
          j = j ^ (reviewCmd[i] & 0xFF);
      }
      reviewCmd[reviewCmd.length-1]  = (byte)j;
      
      return;
    }
  
  
  /**
   * Delegates parsing entirely to IDTechDefs with the same arguments.
   */
  public static Bundle processSwipeOutput(byte[] data, int datalen, int trackSeparator)
  {
    Log.e(TAG, "Calling IDTech ProcessSwipeOutput");
    return IDTechDefs.processSwipeOutput(data, datalen, trackSeparator); 
  }

  /**
   * Native entry points in the library loaded at class initialisation; native_send_cmd and
   * native_isMsrConnected are static, so they work without an open instance.
   */
  private native boolean native_open();

  private native boolean native_close();

  private static native boolean native_isMsrConnected();

  private native void native_getVersion();

  private native byte[] native_read_card();

  private static native byte[] native_send_cmd(byte[] sendCmd);
  
}// MSR class
