/*
 * Wraps one TCP connection to a device in a small state machine (Unconn, Wait, Run, Err) that
 * gates connect, read and write. Any I/O failure moves it to Err and records an error code, and
 * only close puts it back to Unconn. connect first tries the stored host and port. On each retry
 * it asks a relay server, in a fixed 56-byte exchange, for the device's current address, and saves
 * any change through EyeDeviceManager. getIp and normal_method find an address by following an
 * HTTP Location header or by plain name lookup, and leave it for getNewIp and getNewPort.
 */
package jaldara.com;

import android.net.Uri;
import android.util.Log;

import ezeye.device.EyeDeviceInfo;
import ezeye.device.EyeDeviceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class EyeSocket
{
	/**
	 * Read timeout in milliseconds, applied after a successful connect; a read that blocks longer
	 * throws, and read() turns that into Err with ErrRead.
	 */
	private final static int SocketTimeOut = 30000;
	private final static int ConnTimeOut = 30000;
	/**
	 * The loop runs while the counter is at most this value, so with 3 there are four attempts (0
	 * to 3); only attempt 0 skips the relay lookup.
	 */
	private final static int MaxConnRetry = 3;
	
	/**
	 * Unconn means not yet connected or closed; Wait is connected but idle; Run makes
	 * shouldReadMore true; Err sticks until close().
	 */
	public enum SocketState
	{
		SocketStateErr,
		SocketStateUnconn,
		SocketStateWait,
		SocketStateRun
	}
	/**
	 * Values stored in mErrCode; read() sets ErrConnReset for every SocketException, whatever its
	 * message.
	 */
	public class SocketErrCode
	{
		public static final int ErrNone = 0;
		public static final int ErrUnknown = 16;
		public static final int ErrConn = 17;
		public static final int ErrRead = 18;
		public static final int ErrWrite = 19;
		public static final int ErrConnReset = 20;		//peer active close connection like User disconnect from a public wifi
	}

	private String mHost = null;
    private int mPort = 0;
    private String mDeviceName = null;
    private Socket mSocket = null;
    private InputStream mInput = null;
    private OutputStream mOutput = null;
    /**
     * Zero keeps the platform default; a nonzero value is applied to the socket that connect
     * creates before its retry loop.
     */
    private int mSocketRevBufferSize = 0;
   
    private SocketState mState = null;
    private int mErrCode = 0;
    
    public EyeSocket(String host, int port, String deviceName)
	{
    	this.mHost = host;
    	this.mPort = port;
    	this.mDeviceName = deviceName;
    	this.mState = SocketState.SocketStateUnconn;
    	this.mErrCode = SocketErrCode.ErrNone;
	}
    public int getErrCode()
	{
		return mErrCode;
	}
   
    @Override
	public void finalize() throws Throwable
	{
    	super.finalize();
	}
    /**
     * Only switches between Wait and Run after a successful connect; in Err or Unconn the call is
     * ignored, so it cannot clear an error.
     */
    public void setRunning(boolean run)
    {
    	if (SocketState.SocketStateErr == mState || SocketState.SocketStateUnconn == mState) 
    	{
    		return;
		}
    	if (run) 
    	{
    		mState = SocketState.SocketStateRun;
		}
    	else
    	{
    		mState = SocketState.SocketStateWait;
		}
    }
    
    /**
     * The size is stored even when the live socket rejects it, since that SocketException is
     * ignored.
     */
    public void setReceiveBufferSize(int size)
    {
    	mSocketRevBufferSize = size;
    	if (mSocket != null) 
    	{
    		try
			{
				mSocket.setReceiveBufferSize(size);
			}
			catch (SocketException e)
			{
				
			}
		}
    }
    public int getReceiveBufferSize()
    {
    	// Stays 0 when the socket rejects the query.
    	int size = 0;
    	try
		{
    		size = mSocket.getReceiveBufferSize();
		}
		catch (SocketException e)
		{
		}
    	return size;
    }
    /**
     * Readers loop while this is true; Wait, Err and Unconn all stop them.
     */
    public boolean shouldReadMore()
    {
    	return (mState == SocketState.SocketStateRun);
    }
    /**
     * Returns true at once in Wait or Run and false in Err without retrying, so after an error a
     * caller must close() before reconnecting. On success the state is Wait, not Run, so
     * setRunning(true) is needed before shouldReadMore reports true.
     */
    public boolean connect()
	{
		if (SocketState.SocketStateErr == mState) 
		{
			return false;
		}
		if (SocketState.SocketStateWait == mState 
			|| SocketState.SocketStateRun == mState) 
		{
			return true;
		}
		boolean success = false;
		// The socket is made once here, so a failure creating it or setting its buffer size is
		// reported as ErrConn before any attempt is made.
		if (mSocket == null) 
		{
			try 
			{
				mSocket = new Socket();
				if(mSocketRevBufferSize != 0)
				{
					mSocket.setReceiveBufferSize(mSocketRevBufferSize);
				}
			}
			catch (Exception e) 
			{
				mState = SocketState.SocketStateErr;
				mErrCode = SocketErrCode.ErrConn;
				return success;
			}
		}
		
		success = false;
		int connCount = 0;
		while (connCount <= MaxConnRetry) 
		{
			Log.e("connect socket time", connCount+"");
			try 
			{
				// on retries, ask the relay server for the device's current address
				if (connCount > 0)
				{
					EyeDeviceInfo deviceinfo = EyeDeviceManager.getInstance
					().getDeviceInfo(mDeviceName);
					// The relay is asked only when the stored device record has a non-empty auto
					// id; otherwise the retry reuses the current host and port. A failed relay
					// query counts as an attempt and skips the connect.
					if (deviceinfo != null && deviceinfo.getAutoid() != null && deviceinfo.getAutoid().length() > 0)
					{
						if (!autoSocket(deviceinfo.getAutoid())) 
						{
							++connCount;
							continue;
						}
						else
						{
							// autoIp and getport were filled by autoSocket(String) through
							// getauto; when either differs, the device record is reloaded, updated
							// and saved, so later connects start from the new address.
							if(mHost.equals(autoIp) == false || (mPort != getport))
							{
								EyeDeviceManager mgr = EyeDeviceManager.getInstance();
								mgr.loadStoreAll();
								deviceinfo = mgr.getDeviceInfo(mDeviceName);
								mHost = autoIp;
								mPort = getport;
								deviceinfo.setHost(mHost);
								deviceinfo.setPort(mPort);
								mgr.saveStore(mDeviceName);
							}
						}
					}
				}
								
				// a socket whose connect failed cannot connect again
				if (mSocket.isClosed() || connCount > 0)
					mSocket = new Socket();
				// Host and port are read on every attempt, so an address changed by the relay
				// lookup above is used at once.
				SocketAddress add = new InetSocketAddress(mHost, mPort);
				mSocket.connect(add, ConnTimeOut);
				// Keep-alive and the read timeout are set only after connect succeeds;
				// SocketTimeOut then bounds every later read on mInput.
				mSocket.setKeepAlive(true);
				mSocket.setSoTimeout(SocketTimeOut);
				mInput = mSocket.getInputStream();
				mOutput = mSocket.getOutputStream();
				success = true;
				break;
			}
			catch (IllegalArgumentException e) 
			{
				// Both catch branches only log; the counter below advances and the loop tries
				// again.
				Log.e("", "io ex:"+e.getMessage());
			}
			catch (Exception e) 
			{
				Log.e("", "io ex:"+e.getMessage());
			}
			++connCount;
		}
		if (success) 
		{
			mState = SocketState.SocketStateWait;
			
		}
		else
		{
			// After the last failed attempt the streams are cleared as well, so read and write
			// refuse even before checking the state.
			mState = SocketState.SocketStateErr;
			mErrCode = SocketErrCode.ErrConn;
			mInput = null;
			mOutput = null;
			
		}
		Log.e("socket connect", "succ");
		return success;
	}
   
	/**
	 * Writes dataLen bytes from offset and flushes only when isFlush is set, so callers can batch
	 * several writes. Any exception moves to Err with ErrWrite and returns false, and every later
	 * write fails until close and reconnect.
	 */
	public boolean write(byte[] data, int offset, int dataLen, boolean isFlush)
	{
		boolean success = false;
		
		if (SocketState.SocketStateErr == mState || mOutput == null) 
		{
			return success;
		}
		try 
		{
			mOutput.write(data, offset, dataLen);
			if (isFlush) 
			{
				mOutput.flush();
			}
		}
		catch (Exception e) 
		{
			mState = SocketState.SocketStateErr;
			mErrCode = SocketErrCode.ErrWrite;
			return success;
		}
		Log.e("socket write", "succ" + data.length);
		success = true;
		return success;
	}
	
	 
	/**
	 * Returns the byte count, -1 at end of stream, on error or when not connected, and -2 only
	 * when a SocketException message ends with the connection-reset text, so callers can tell a
	 * peer reset apart. Other exceptions, including a read timeout, set ErrRead.
	 */
	public int read(byte[] data, int offset, int dataLen)
	{
		int recved = -1;
		if (SocketState.SocketStateErr == mState) 
		{
			return -1;
		}
		if (mInput == null) 
		{
			return -1;
		}
		try 
		{
			recved = mInput.read(data, offset, dataLen);
		}
		catch (SocketException e)
		{
			Log.e("read1", "io ex:"+e.getMessage());
			
			mState = SocketState.SocketStateErr;
			mErrCode = SocketErrCode.ErrConnReset;
			
			if (e.getMessage() != null && e.getMessage().endsWith("Connection reset by peer"))
			{
				recved = -2;
			}
			else
			{
				recved = -1;
			}
		}
		catch (Exception e)
		{
			Log.e("read2", "io ex:"+e.getMessage());
			mState = SocketState.SocketStateErr;
			mErrCode = SocketErrCode.ErrRead;
			recved = -1;
		}
		
		return recved;
	}
	
	/**
	 * The state becomes Unconn first, so shouldReadMore stops readers. Each shutdown and the close
	 * are tried separately, so one failure does not skip the rest. mSocket keeps the closed
	 * socket, and connect replaces it because of its isClosed check.
	 */
	public void close()
	{
		mState = SocketState.SocketStateUnconn;
		mInput = null;
		mOutput = null;
		if (mSocket != null) 
		{
			try 
			{
				mSocket.shutdownInput();
			}
			catch (Exception e)
			{
			}
			try 
			{
				mSocket.shutdownOutput();
			}
			catch (Exception e)
			{
			}
			try 
			{
				mSocket.close();
			}
			catch (Exception e)
			{
			}
			
		}
	}
    public int getIp()
	{
		int res=0;
		// nRes is a shared field; ConnectServer returns 0 only when autoSocket is connected.
		nRes=ConnectServer(mHost,80);
		if(nRes!= 0)
		{
			res = normal_method();
		}
		else
		{
			int idex = mHost.indexOf(".");
			if(idex == -1)
			{
				res = normal_method();
			}
			else
			{
				String urlString;
				try
				{
					
				urlString = "";
		    	   BufferedWriter bw = new BufferedWriter (new OutputStreamWriter(autoSocket.getOutputStream(), "UTF8")); 
		    	   
		    	   //发出 web 请求
		           bw.write("GET / HTTP/1.1\r\n"); 
		           bw.write("Accept: */*\r\n" + "Accept-Language: zh-cn\r\n" +
                   "User-Agent: Mozilla/4.0\r\n"); 
		           bw.write(String.format("Host: %s:%d\r\n\r\n", mHost,mPort));
		           bw.flush(); 
		           
		           // 读取服务器的响应
		           BufferedReader br = new BufferedReader(new InputStreamReader(autoSocket.getInputStream())); 
		           String line; 
		           
		           do 
		           {
		              line = br.readLine(); 
		              
		              // Stops at end of stream or once more than 1024 characters are collected,
		              // which caps the memory used on a reply without a Location line.
		              if ((line == null) || urlString.length() > 1024)
		              { //没有下一行或者攻击者发送无限长的一行
		                 break ;
		              }
		              else
		              {
		                 urlString = urlString + line; 
		              }
		           }while (urlString.indexOf("Location:") == -1);
		           
		           // Closing the writer closes the socket's stream, and with it autoSocket.
		           bw.close(); 
		           br.close(); 
		        }
		        catch (IOException e)
		        {
		           try
		           {
		              autoSocket.close();
		           }
		           catch (IOException e2)
		           {
		           }
		           // Any I/O failure during the exchange closes autoSocket and falls back to name
		           // lookup.
		           return normal_method();
		           
		        }
		        System.out.println("URL" + urlString);

		        getInfo = urlString;
		        int nIndex;
		        nIndex = getInfo.indexOf("Location:");
		        if(nIndex!=-1)
		        {
		        		getInfo = getInfo.substring(nIndex);
			        if(getInfo.length()>0)
			        {
			        		nIndex = getInfo.indexOf("//");
			        		if(nIndex!=-1)
			        		{
			        			getInfo = getInfo.substring(nIndex+2);
			        			if(getInfo.indexOf("/")!=-1)
			        				getInfo = getInfo.substring(0, getInfo.indexOf("/"));
			        			if(getInfo.length()>0)
			        			{
			        				nIndex = getInfo.indexOf(":");
			        				if(nIndex!=-1)
			        				{
			        					getIP = getInfo.substring(0, nIndex);
			        					// Everything after the colon is parsed as the port.
			        					String Port = getInfo.substring(nIndex+1);
			        					if(Port!=null)
			        						getPort = Integer.parseInt(Port);	
			        					else
			        						getPort = mPort;
			        				}
			        				else
			        				{
			        					getIP = getInfo;
			        					getPort = mPort;
			        				}
			        				
			        			}
			        			else
			        				res = normal_method();
			        		}
			        		else
			        			res = normal_method();			        			
			        }
			        else
			        {
			        		res = normal_method();
			        }
		        }
		        else
		        {
		        		res = normal_method();
		        }
			}
		}
		return res;
	}
	
	/**
	 * Returns 0 when mHost resolves and copies mHost and mPort unchanged into getIP and getPort;
	 * on a lookup failure it returns -1 and leaves them as they were.
	 */
	public int normal_method()
	{
		int res=-1;
		try
		{
			InetAddress add = InetAddress.getByName(mHost);
			String addString = add.toString();
			if (addString != null)
			{
				getIP = mHost;
	    	    getPort = mPort;
	    	    res = 0;
	    	}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return res;
	}
	 /**
	  * Resolves the name first, so an unknown host returns -1 without opening a socket. On success
	  * autoSocket stays connected with a 10 s read timeout for getIp to use; on a failed connect
	  * it is closed and -1 is returned.
	  */
	 public int ConnectServer(String u8Url, int u32port)
	{
		
		int res=-1;
	    try
	    {
	    	InetAddress add = InetAddress.getByName(u8Url);
	    	String addString = add.toString();
	    	if (addString != null)
	    	{
	    		 autoSocket = new Socket();  
			    
			     try
				    {
				    	SocketAddress address = new InetSocketAddress(u8Url,u32port);              //服务器地址和端口
				    	autoSocket.connect(address,20*1000);
				    	autoSocket.setKeepAlive(true);
			    		autoSocket.setSoTimeout(10*1000);
				    	res=0;
				    }
				    catch (IOException e)
				    {
			 			e.printStackTrace();
			 			try
			 			{
			 				autoSocket.close();
			 			}
			 			catch (IOException e2)
			 			{
			 			}
			 		}
	    	}
	    	
	    }
	    catch (UnknownHostException e)
	    {
	    	e.printStackTrace();
		}
	    return res;
	}
	 
	 public String[] autoSocket(String ipcid,String userid,String password)
	 {
		 // Asks an HTTP lookup service for the device, with each id and credential URL-encoded.
		 // Returns the first two comma-separated fields of the body, or null on a transport error,
		 // a non-200 status, fewer than three fields, an empty first or second field, or a second
		 // field that Settings.isNumeric rejects.
		 String autoUrl = String.format("http://lookup.example/do_select.php?ipncid=%s&userid=%s&password=%s", Uri.encode(ipcid),Uri.encode(userid),Uri.encode(password));
		 HttpClient httpclient = new DefaultHttpClient();
		 HttpParams httpParams = httpclient.getParams();
		 HttpConnectionParams.setConnectionTimeout(httpParams, 15*1000 );  
		 HttpConnectionParams.setSoTimeout(httpParams, 20*1000 );  
		 // The second client is built from the first client's params, so the 15 s connect and 20 s
		 // read timeouts apply to this request.
		 DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
				 
	     HttpGet httpGet = new HttpGet(autoUrl);
	     HttpResponse httpResponse = null;
	     try
	     {
	     	httpResponse=httpClient.execute(httpGet);
	     }
	     catch(ClientProtocolException e) 
	     {
	     	e.printStackTrace();
	     	return null;
		 }
	     catch(IOException e)
	     {
	     	e.printStackTrace();
	     	return null;
		 }
	     if(httpResponse.getStatusLine().getStatusCode()!=200)
	     {
	         return null;
	     }
		    String autoResult = null; 
		try 
		{
			autoResult = EntityUtils.toString(httpResponse.getEntity());
			Log.e("Settings", "auto string:" + autoResult);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
			 return null;
		}
		catch (IOException e) 
		{
			 e.printStackTrace();
			 return null;
		}    
		String[] autoString = new String[2];
		String[] strSettingList;
		strSettingList =Settings.split(autoResult,",");
		if(strSettingList == null || strSettingList.length <= 2)
		{
			return null;
		}
		if(strSettingList[0] == null || strSettingList[1] == null)
		{
			return null;
		}
		if(strSettingList[0].equals("") || strSettingList[1].equals(""))
		{
			return null;
		}
		if(Settings.isNumeric(strSettingList[1]) == false)
		{
			return null;
		}
		autoString[0] = strSettingList[0];
		autoString[1] = strSettingList[1];
		return autoString;
	 }
	 
	 /**
	  * Set by getIp or normal_method; each keeps its old value until one of those succeeds.
	  */
	 public  String getNewIp()
	 {
		 return getIP;
	 }
	 public  int getNewPort()
	 {
		 return getPort;
	 }

	/**
	 * autoIp and getport hold the address decoded by getauto and change; connect reads them after
	 * autoSocket(String) returns true.
	 */
	String autoIp;
	 Socket autoSocket;
	 String getIP;
	 int iMessage;
	 byte[] userID;
	 /**
	  * Raw relay address as a long, a field that only shares its name with the method getIp().
	  */
	 long getIp;
	 BigInteger getIpp;
	 int getPort;
	 int getport;
	 int len = 0;
	 int pos = 0;
	 String getInfo = null;
	 /**
	  * ip, mobilePort and Reserve are copied into each request at offsets 44, 48 and 50; getauto
	  * replaces ip with each accepted reply, so the next request carries the last decoded address.
	  */
	 byte[] ip = new byte[4];
	 byte[] mobilePort = new byte[2];
	 byte[] Reserve = new byte[6];
	 int DVRSVRPORT = 8888;
	 String DVRSVRURL1 = "www.relay-a.example";
	 String DVRSVRURL2 = "www.relay-b.example";
	 InputStream m_Input = null;	
	    OutputStream m_Output = null;
	    /**
	     * Holds the 56-byte reply that getauto decodes.
	     */
	    byte[] recv = new byte[56];
	    int nRes=0;
    // asks the relay server (primary, then backup) for the address registered under the auto id
    public  boolean autoSocket(String autoID)
    {
    	// Request layout: the message code little-endian at offset 0, the auto id bytes from 4,
    	// then ip, mobilePort and Reserve; bytes not written stay zero.
    	iMessage = 64;
    	userID = autoID.getBytes();
    	try
    	{
    		Socket socket = new Socket();   
				SocketAddress address = new InetSocketAddress(DVRSVRURL1, DVRSVRPORT);
				socket.connect(address, 10*1000);  
				socket.setKeepAlive(true);
				socket.setSoTimeout(30*1000);
				m_Input = socket.getInputStream();
	            m_Output = socket.getOutputStream();
	          byte[] command = new byte[56]; 
	          byte[] byteTEMP = toLH(iMessage);
	          System.arraycopy(byteTEMP, 0, command, 0, byteTEMP.length);
	          byteTEMP = userID;
	          System.arraycopy(byteTEMP, 0, command, 4, byteTEMP.length);
	          byteTEMP =  ip;
	          System.arraycopy(byteTEMP, 0, command, 44, byteTEMP.length);
	          byteTEMP =  mobilePort;
	          System.arraycopy(byteTEMP, 0, command, 48, byteTEMP.length);
	          byteTEMP =  Reserve;
	          System.arraycopy(byteTEMP, 0, command, 50, byteTEMP.length);
	          m_Output.write(command);
	          // readFully blocks until all 56 bytes arrive, and throws on end of stream or
	          // timeout, so getauto only sees a complete reply.
	          new DataInputStream(m_Input).readFully(recv,0,56);
	          socket.close();
	          return getauto();
		
    	}
    	catch (IOException e)
    	{
    		// An I/O failure with the first server repeats the same exchange with the second; if
    		// that also fails, the method returns false.
    		e.printStackTrace();
    		
    		try
    		{
    			Socket socket = new Socket(); 
    			SocketAddress address = new InetSocketAddress(DVRSVRURL2, DVRSVRPORT);
    			socket.connect(address, 10*1000);  
    			socket.setKeepAlive(true);
    			socket.setSoTimeout(30*1000);
    			m_Input = socket.getInputStream();
    		        m_Output = socket.getOutputStream();
    			byte[] command = new byte[56]; 
    			byte[] byteTEMP = toLH(iMessage);
    			System.arraycopy(byteTEMP, 0, command, 0, byteTEMP.length);
    			byteTEMP = userID;
    			System.arraycopy(byteTEMP, 0, command, 4, byteTEMP.length);
    			byteTEMP =  ip;
    			System.arraycopy(byteTEMP, 0, command, 44, byteTEMP.length);
    			byteTEMP =  mobilePort;
    			System.arraycopy(byteTEMP, 0, command, 48, byteTEMP.length);
    			byteTEMP =  Reserve;
    			System.arraycopy(byteTEMP, 0, command, 50, byteTEMP.length);
    			m_Output.write(command);
    			new DataInputStream(m_Input).readFully(recv,0,56);
    			socket.close();
    			return getauto();
    			
    		}
    		catch (IOException e2)
		     {
		    	e2.printStackTrace();
			}
    		
		}
    	return false;
    }
    /**
     * Little-endian: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    private byte[] toLH(int n) { 
        byte[] b = new byte[4]; 
        b[0] = (byte) (n & 0xff); 
        b[1] = (byte) (n >> 8 & 0xff); 
        b[2] = (byte) (n >> 16 & 0xff); 
        b[3] = (byte) (n >> 24 & 0xff); 
        return b; 
    } 
    /**
     * Reads four bytes little-endian, so b[3] ends up in the top byte: {1, 2, 0, 0} gives 0x0201,
     * which is 513.
     */
    public int bytes2int(byte[] b) 
    { 
        int mask=0xff; 
        int temp=0; 
        int res=0; 
        for(int i=0;i<4;i++)
        { 
        	res<<=8; 
        	temp=b[3-i]&mask; 
        	res|=temp; 
        } 
        return res; 
    } 
    /**
     * Same for two bytes, but the short is signed, so getauto masks it: {0x00, 0x90} gives
     * (short)0x9000, which masks to 36864.
     */
    public short bytes2short(byte[] b) 
    { 
        short mask= 0xff; 
        short temp= 0; 
        short res=0; 
        for(int i=0;i<2;i++)
        { 
        	res<<=8; 
        	temp= (short) (b[1-i]&mask); 
        	res|=temp; 
        } 
        return res; 
    } 
    /**
     * With asc the last byte is the most significant, otherwise the first; {1, 2, 3, 4} with asc
     * gives 0x04030201. At most 8 bytes.
     */
    public static final long getLong(byte[] buf, boolean asc)
    {
		if (buf == null)
		{
			throw new IllegalArgumentException("byte array is null!");
	    }
	    if (buf.length > 8) 
	    {
	        throw new IllegalArgumentException("byte array size > 8 !");
	    }
	    long r = 0;
	    if (asc)
	    {
	    	for (int i = buf.length - 1; i >= 0; i--) 
		    {
		        r <<= 8;
		        r |= (buf[i] & 0x000000ff);
		    }
	    } 
	    else
	    {
	        for (int i = 0; i < buf.length; i++) 
	        {
	            r <<= 8;
	            r |= (buf[i] & 0x000000ff);
	        }
	    }
	    
	    return r;
	}
    /**
     * Prints the lowest byte of getIp first, which restores the wire order: reply bytes 192, 168,
     * 1, 20 decode to 0x1401A8C0 and print as 192.168.1.20.
     */
    public boolean change() 
    { 
        long ip1=(getIp>>24) & 0x000000ff; 
        long ip2=(getIp>>16) & 0x000000ff; 
        long ip3=(getIp>>8) & 0x000000ff; 
        long ip4=getIp&0x000000ff; 
        autoIp=String.format("%d.%d.%d.%d",ip4, ip3, ip2, ip1); 
        return true; 
    } 
    
    /**
     * Accepts the reply only when its first four bytes decode to 36, and then fills ip, getIp,
     * getport and autoIp; any other code returns false and leaves them unchanged.
     */
    private boolean getauto()
    {
    	byte[] byteTMP = new byte[4];
    	System.arraycopy(recv, 0, byteTMP, 0, 4);
    	iMessage=bytes2int(byteTMP); 
    	if ((iMessage == 36)&&(recv.length == 56)) 
    	{ 
	        byteTMP = new byte[4]; 
	        System.arraycopy(recv, 44, byteTMP, 0, 4); 
	        ip = byteTMP;
	        getIp = getLong(byteTMP,true); 
	        byteTMP=new byte[2]; 
	        System.arraycopy(recv, 48, byteTMP, 0, 2); 
	        getport=bytes2short(byteTMP) & 0xffff; 
	        return change(); 
        } 
    	return false;
    }
}
