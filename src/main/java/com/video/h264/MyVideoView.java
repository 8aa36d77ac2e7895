/*
 * Shows a live H.264 stream from a networked video device: the view connects over TCP, logs in,
 * reassembles the framed binary stream, decodes video frames into a bitmap and draws it scaled and
 * centred. startSocket starts run() on a background thread. run() connects, calls SendUserPass,
 * then reads into tempBuf in a loop. OnReceiveDataPackage appends each read to data_Buf, and
 * onReceive peels off complete packets and sends each TLV record to a handler for login, stream
 * format, device info, channel rights or I/P frames. Frames pass through decodeFrame and
 * startDecode, which fill rgbBuffer, rebuild bitmap, and can append to a recording opened by
 * setVideoFile. Status goes to the owning ViewMain as integer codes through onGetHandlerMessage,
 * so setContext must come before startSocket; the flags isSocket, run_again, newSocket and
 * connectTime are shared between callers and the reader thread and drive reconnection.
 */
package com.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import dortaLor.com.ViewMain;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The view is its own Runnable: startSocket hands this to a new Thread, so run() does all network
 * reading and decoding off the UI thread, while onDraw runs on the UI thread against the shared
 * bitmap field.
 */
public class MyVideoView extends View implements Runnable  {

    /**
     * Owner whose handler receives the status codes; onGetHandlerMessage dereferences it whenever
     * isMessage is true, so it must be set through setContext before any connection starts.
     */
    private ViewMain activity;

    /**
     * Latest decoded frame; startDecode replaces it on the reader thread, and onDraw and SaveImg
     * read it.
     */
    private Bitmap bitmap;
	
	public MyVideoView(Context context) {
		super(context);
	}
	
	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setContext(ViewMain mActivity){
		activity = mActivity;
	}
	
	/** 设备分组信息 */
	private int groupId = -1;
	private int childId = -1;
	public int groupId() {
		return groupId;
	}
	public int childId() {
		return childId;
	}
	public void setGroupId(int gId) {
		groupId = gId;
	}
	public void setChildId(int cId) {
		childId = cId;
	}
	public void setRunagain(boolean run){
	}
	/** 设备是否开启验证信息 */
	private int veriFi = 0;
	public int veriFi(){ return veriFi; }
	/**
	 * veriFi chooses the check in OnDVSInforRequest when checkMode is 2: 0 or 2 runs CheckLt and
	 * stores its outcome as 1 for pass or 2 for fail, while 1 skips the check.
	 */
	public void setveriFi(int veriValue){ veriFi = veriValue; }
	/**
	 * Device id for autoSocket lookups; it is only consulted on reconnect attempts after the
	 * first, and only when it is non-null and non-empty.
	 */
	private String autoId = null;
	public String getAutoId(){
		return autoId;
	}

	
//-----setBitmap---------------------------------
	/** 设置显示图片 */
	public void setBitmap(Bitmap bitMap){
		bitmap = bitMap;
		// postInvalidate rather than invalidate, because setBitmap is also called from the reader
		// thread, for example when run rebuilds the connection.
		postInvalidate();
	}
	/** 获得要显示的图片 */
	public Bitmap getBitmap(){
		return bitmap;
	}
	/**
	 * When false, onGetHandlerMessage drops every status code, and activity is then never touched.
	 */
	private boolean isMessage = true;
	public void setMessage(boolean mess){
		isMessage = mess;
	}
	/**
	 * Checked by startDecode on every decoded frame; setVideo(false) also closes the stream a
	 * recording was writing to.
	 */
	private boolean saveVideo=false;
	public boolean getVideo(){
		return saveVideo;
	}
	/**
	 * One-shot request: onDraw clears it and calls SaveImg right after the next frame is drawn.
	 */
	private boolean saveImg = false;
	public void setImage(boolean image){
		saveImg = image;
	}
	public void setVideo(boolean video){
		saveVideo = video;
		// Closing here is what ends a recording; setVideoFile opens the next file only after
		// isSetFile is true again, through isVideoFile or startSocket.
		if(!video && file_out!=null){
			try {
				file_out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/** 视频帧率 */
	private int m_iVideoFPS = 0;
	
	/** 视频宽度 */	
	private int m_iWidth = 0;
	public int width(){
		return m_iWidth;
	}
	
	/** 视频高度 */	
	private int m_iHeight = 0;
	public int height(){
		return m_iHeight;
	}
	
	/**
	 * Channel count; seeded by the nine-argument setDeviceInfo and replaced in OnDVSInforRequest
	 * when the device reports a different number.
	 */
	private int m_iTotalCount=0;
	public int getTotalCount(){
		return m_iTotalCount;
	}

	public int FPS(){
		return m_iVideoFPS;
	}
	
	private int m_iVideoBitrate = 0;
	public int bit(){
		return m_iVideoBitrate;
	}
	
	
	/** 当前设备名称 */
	private String current="";
	
	/** 用户名 */
	private String UserName="";
	
	/** 密码 */
	private String PassWord="";
	
	/** ip号地址 */
	private String ip_address="";
	
	
	/** 端口 */
	private int port=10510;
	
	/** 摄像头通道号 */
	private int m_iCurChannelIndex=0;

	/**
	 * Selects the branch in OnDVSInforRequest: 0 or 1 skips verification, 2 runs the online check,
	 * and any other value sends usage statistics instead.
	 */
	private int checkMode = 2;
	private String softWareName = "6.0.10";
	private String softWarebanben = "6.0.10";
	
	/**
	 * Stores the connection parameters for the next run(); it does not reconnect by itself, so
	 * call it before startSocket. The second overload is the same except that it leaves
	 * m_iTotalCount unchanged.
	 */
	public void setDeviceInfo(String curName, String userName, String passWord, String ip_address, int port, int m_iCurChannelIndex, int m_iTotalCount, int veriFi, String autoId){
		current=curName;
		UserName=userName;
		PassWord=passWord;
		this.ip_address=ip_address;
		this.port=port;
		this.m_iCurChannelIndex=m_iCurChannelIndex;
		this.m_iTotalCount = m_iTotalCount;
		this.veriFi = veriFi;
		this.autoId = autoId;
	}
	public void setDeviceInfo(String curName, String userName, String passWord, String ip_address, int port, int m_iCurChannelIndex, int veriFi, String autoId){
		current=curName;
		UserName=userName;
		PassWord=passWord;
		this.ip_address=ip_address;
		this.port=port;
		this.m_iCurChannelIndex=m_iCurChannelIndex;
		this.veriFi = veriFi;
		this.autoId = autoId;
	}
	
	public String curr(){
		return current;
	}
	public void setCurr(String name){
		current = name;
	}
	public String name(){
		return UserName;
	}
	public String pass(){
		return PassWord;
	}
	public String ip(){
		return ip_address;
	}
	public int port(){
		return port;
	}
	public int channel(){
		return m_iCurChannelIndex;
	}
	
	
//-------------onDraw---------------------------------	
	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null){
			int viewW = this.getWidth();
			int viewH = this.getHeight();
			int imgW = bitmap.getWidth();
			int imgH = bitmap.getHeight();

			/**
			* 计算缩放比例, 是取小的比例, 这样图片就可以完全显示
			*/
			float scaleW = (float)viewW/imgW;
			float scaleH = (float)viewH/imgH;
			// The smaller ratio makes the whole frame fit. Example: a 1280x720 frame in a 640x480
			// view gives scaleW 0.5 and scaleH about 0.667, so scale is 0.5 and the frame is drawn
			// at 640x360.
			float scale = scaleW < scaleH ? scaleW : scaleH;
			float disX=0;
			float disY=0;

			float disWid = imgW*scale;
			float disHei = imgH*scale;

			/** 计算偏移量, 因为要居中显示 */
			if((float)viewW/disWid > (float)viewH/disHei){
				disX = (viewW-disWid)/2;
			}
			else{
				disY = (viewH-disHei)/2;
			}

			RectF rectf = new RectF(disX, disY, disX+disWid, disY+disHei);
			canvas.drawBitmap(bitmap, null, rectf, null);
			// Saving after the draw means the file holds the bitmap just shown; the flag is
			// cleared first so a failing save is not retried on every frame.
			if (saveImg) {
				saveImg=false;
				try {
					SaveImg();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/** 设置文件名 */
	private String getCH() {
		// The channel index counts from 0, so channel 0 is named CH1.
		return "CH"+String.valueOf(m_iCurChannelIndex+1);
	}
	
	/** 保存图片 */
	private void SaveImg() throws IOException {
		// The name joins channel and local time fields with dashes and no zero padding, so a
		// capture at 9:05:03 ends in -9-5-3; two captures within the same second reuse one name.
		Time t = new Time();
		t.setToNow();
		int year = t.year;
		// Time.month counts from 0, hence the +1.
		int month = t.month+1;
		int date = t.monthDay;
		int hour = t.hour;
		int minute = t.minute;
		int second = t.second;
		String time = getCH() + "-" +Integer.toString(year) + "-" + Integer.toString(month) + "-" + Integer.toString(date)
				+ "-" + Integer.toString(hour) + "-" + Integer.toString(minute)
				+ "-" + Integer.toString(second);
		
		String status = Environment.getExternalStorageState();
		
		// Nothing is written when external storage is not mounted.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			String file_name = "/sdcard/ImageSave/";
			File m_file = new File(file_name);
			if (!m_file.exists()) {
				m_file.mkdir();
			} 
			
			// mkdir makes one level only, so the base folder must exist before this per-device
			// folder can be created.
			File mm_file = new File("/sdcard/ImageSave/"+current+"/");
			if (!mm_file.exists()) {
				mm_file.mkdir();
			}
			File m_file2 = new File("/sdcard/ImageSave/" + current + "/"+time+".bmp");
			if (!m_file2.exists()) {
				m_file2.createNewFile();
			}
			try{
				FileOutputStream out = new FileOutputStream(m_file2 );
				try {
					// compress writes JPEG at quality 100 whatever the extension; code 12 is
					// posted only when compress reports success, and the finally block closes the
					// stream on both paths.
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
						out.flush();
						onGetHandlerMessage(12);
						System.out.println("截图截图成功");
					}
				} finally {
					out.close();
				}

				
			}catch(FileNotFoundException e ){
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}	
			
		}
	}
	
	/**
	 * Codes go to the owner's handler after 500 ms. Sent here: 0 before each connect, -1 at end of
	 * stream, -2 on a size change, 2 after stream format, 6 or 7 for the login result, 9 on device
	 * info, 12 after a snapshot, 14 on failed verification, 15 when the verification result or
	 * channel count changes, 22 per decoded frame, 31 for a refused channel, 32 when a lookup
	 * replaces the address.
	 */
	private void onGetHandlerMessage(int msgType){
		if(isMessage){
			Message message = new Message();
			message.what = msgType;
			activity.handler.sendMessageDelayed(message, 500);
		}
	}
	/** 重新连接  
	 */
	private void run_again(){
		isSocket = true;
		run_again = true;
	}
	private boolean isSetFile = true;

	public void isVideoFile(){
		isSetFile = true;
	}
	/**
	 * Asks the running loop to reconnect in place: run checks newSocket before each read but acts
	 * only once a frame has been drawn, that is, when bitmap is non-null. It also turns encrypted
	 * login back on.
	 */
	public void setNewSocket(boolean newSocket){
		this.newSocket = newSocket;
		encrypt = true;
	}
	
	/**
	 * Resets per-connection state, builds a new decoder and starts a reader thread with a budget
	 * of three reconnects. A thread already inside run() is not stopped here; it exits only when
	 * isSocket goes false.
	 */
	public void startSocket(){
		if(file_out!=null){
			try {
				file_out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
		m_bGetIFrame = false;
		isSocket = true;
		isSetFile = true;
		saveVideo = false;
		if (lysH264Decode != null) {
			lysH264Decode.destroy();
			lysH264Decode = null;
		}

		lysH264Decode = new LysH264Decode();
		lysH264Decode.init();
		connectTime = 3;
		encrypt = true;
		new Thread(this).start();
	}
	
	public void stopSocket(){
		// run_again is cleared first so the ending thread does not schedule a reconnect; the
		// reader sees isSocket only after its current read returns, which can take up to the 10 s
		// read timeout.
		run_again = false;
		isSocket = false;
		setBitmap(null);
		postInvalidate();
	}
	
	public boolean getSocket(){
		return isSocket;
	}
	
	public String getIp(){
		return ip_address;
	}

	public void setSocket(boolean r) {
		isSocket = r;
		
	}

	/** 关闭当前连接 */
	private void closeSocket(){
		// Streams are dropped before the socket; each shutdown and close step has its own catch so
		// one failure, such as an already closed socket, does not skip the others.
		m_Input = null;
		m_Output = null;
		if (socket != null) {
			try {
				socket.shutdownInput();
			} catch (Exception e) {
			}
			try {
				socket.shutdownOutput();
			} catch (Exception e) {
			}
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
	
	
	
	
//-----Run-----------------------------------------
	private boolean isSocket = false;
	/**
	 * Set by run at start and cleared by stopSocket; if it is still true when the thread ends and
	 * connectTime is positive, run starts a new thread.
	 */
	private boolean run_again = false;
	/**
	 * Reconnect budget: reset to 3 by startSocket, by the newSocket branch of run and by every
	 * device-info reply, and lowered by each failed attempt or respawn.
	 */
	private int connectTime = 3;
	@Override
	public void run() {
		// Each thread sets these flags itself, so a respawned thread runs with run_again true
		// again even though the previous thread cleared it before spawning.
		timeLast = 0;
		timeNow = 0;
		timebegin = true;
		isSocket = true;
		newSocket = false;
		run_again = true;
		
		try {
			onGetHandlerMessage(0);
			// Cursors are reset per connection so bytes left from an earlier stream are never
			// parsed.
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex = 0;
			socket = new Socket();

			// 20 s connect timeout; reads then time out after 10 s, which throws, ends the loop
			// and takes the reconnect path after the catch.
			socket.connect(new InetSocketAddress(ip_address, port), 20000);
			socket.setKeepAlive(true);
			socket.setSoTimeout(10 * 1000);
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();
			
			//登陆
			SendUserPass(encrypt);				
			
			while (isSocket) {
				// Rebuilds the decoder and reconnects on this same thread; because of the bitmap
				// check, a request made before the first frame waits until a frame has been shown.
				if (newSocket&&bitmap!=null) {
					if (lysH264Decode != null) {
						lysH264Decode.destroy();
						lysH264Decode = null;	
					}
					lysH264Decode = new LysH264Decode();
					lysH264Decode.init();
					newSocket = false;
					connectTime=3;
					run_again=true;	
					sendInfo = true;

					m_bGetIFrame = false;
					setBitmap(null);
					timeLast = 0;
					timeNow = 0;
					timebegin = true;

					/** 正在重连 */
					isSocket = true;
					newSocket = false;
					run_again = true;

					onGetHandlerMessage(0);
					m_DataBufReadIndex = 0;
					m_DataBufWriteIndex = 0;
					closeSocket();

					// Tries up to connectTime times. If every try fails the socket stays
					// unconnected, getInputStream then throws, and the outer catch ends the thread
					// with connectTime at 0, so nothing respawns.
					while(connectTime >0){
						try {
							// a failed connect closes its socket: each try takes a new one
							socket = new Socket();
							// connectTime below 3 skips the lookup on the first try; later tries
							// ask autoSocket for the device's current address and post 32 when it
							// differs from the stored one.
							if(connectTime<3 && autoId!=null && autoId.length()>0){
								if(autoSocket(autoId) == false){
									connectTime--;
									continue;
								}
								if(!ip_address.equals(autoIp) || port!=getport){
									ip_address = autoIp;
									port = getport;
									onGetHandlerMessage(32);
								}
							}
							socket.connect(new InetSocketAddress(ip_address, port), 20000);
						}catch (Exception e) {
							connectTime--;
							continue;
						}
						break;
					}
					socket.setKeepAlive(true);
					socket.setSoTimeout(10*1000);
					m_Input = socket.getInputStream();
					m_Output = socket.getOutputStream();

					SendUserPass(encrypt);

				}
				// Reads at most readLen bytes; short reads are normal, since OnReceiveDataPackage
				// joins packets that span several reads.
				int iGetLength = m_Input.read(tempBuf, 0, readLen);
				// -1 means the device closed the stream. The loop ends, but run_again is still
				// true, so the code after the catch respawns run while connectTime lasts.
				if(iGetLength==-1){
					isSocket = false;
					onGetHandlerMessage(-1);
					Log.e("", "data = -1");

					break;
				}
			   OnReceiveDataPackage(tempBuf, iGetLength);
			}
		
		}catch (Exception e) {
			e.printStackTrace();
			isSocket = false;
			if(e.getMessage() != null){
				if(e.getMessage().toString().endsWith("Connection reset by peer")){
					newSend = !newSend;
				}
			}
		}

		closeSocket();
		// Each respawn uses one unit of connectTime, so a device that keeps failing gets three new
		// threads before the view gives up, unless a device-info reply refills the budget.
		if(run_again && connectTime>0){
			System.out.println("chonglian");
			run_again=false;
			connectTime--;
			new Thread(this).start();		
		}
	
	}
	/** 通过服务器查询设备地址时使用 */
	String autoIp;
	String DVRSVRURL1 = "relay1.example";
	String DVRSVRURL2 = "relay2.example";
	int DVRSVRPORT = 8888;
	
	InputStream m_Input_auto = null;
	OutputStream m_Output_auto = null;
	byte[] userID;
	int iMessage;
	/**
	 * Holds the 56-byte lookup reply; autoSocket fills it with readFully and getauto parses it.
	 */
	byte[] recv = new byte[56];
	long getIp;
	int getport;
	/**
	 * Sent at offset 44 of every lookup request; getauto replaces it with the address bytes from
	 * the last accepted reply, so later requests carry that address.
	 */
	byte[] ip = new byte[4];
	byte[] mobilePort = new byte[2];
	byte[] Reserve = new byte[6];
	BigInteger getIpp;
	/** 按设备ID向服务器查询设备的IP地址和端口, 第一台服务器失败时换用第二台 */
	public boolean autoSocket(String auto){
		try {
			iMessage = 0x40;
			userID = auto.getBytes();
			//初始化socket,并连接服务器
			Socket socket = new Socket(); 
			socket.connect(new InetSocketAddress(DVRSVRURL1, DVRSVRPORT), 10000);
			socket.setKeepAlive(true);
			socket.setSoTimeout(30 * 1000);
			
			 m_Input_auto = socket.getInputStream();
			 m_Output_auto = socket.getOutputStream();				 	             
	         byte[] b=new byte[56];
	         byte[] temp;
	         // toLH writes 0x40 as the bytes 40 00 00 00.
	         temp=toLH(iMessage);
	         System.arraycopy(temp,0,b, 0, temp.length);  
	         temp=userID;
	         System.arraycopy(temp,0,b, 4, temp.length); 
	         temp=ip;
	         System.arraycopy(temp,0,b, 44, temp.length); 
	         temp=mobilePort;
	         System.arraycopy(temp,0,b, 48, temp.length); 
	         temp=Reserve;
	         System.arraycopy(temp,0,b, 50, temp.length); 	         	        		
	         //发送字符串
	         m_Output_auto.write(b);
	         //解析字符串
	         new DataInputStream(m_Input_auto).readFully(recv, 0, 56);
	         socket.close();
	         return 	getauto();
			
		} catch (IOException e) {
			  e.printStackTrace();
			  // The fallback sends the same request, built from the same fields, to the second
			  // host; its failure is only logged.
			  try {
			  Socket socket = new Socket(); 
				socket.connect(new InetSocketAddress(DVRSVRURL2, DVRSVRPORT), 10000);
				socket.setKeepAlive(true);
				socket.setSoTimeout(30 * 1000);
				
				 m_Input_auto = socket.getInputStream();
				 m_Output_auto = socket.getOutputStream();				 	             
		         byte[] b=new byte[56];
		         byte[] temp;
		         temp=toLH(iMessage);
		         System.arraycopy(temp,0,b, 0, temp.length);  
		         temp=userID;
		         System.arraycopy(temp,0,b, 4, temp.length); 
		         temp=ip;
		         System.arraycopy(temp,0,b, 44, temp.length); 
		         temp=mobilePort;
		         System.arraycopy(temp,0,b, 48, temp.length); 
		         temp=Reserve;
		         System.arraycopy(temp,0,b, 50, temp.length); 	         	        		
		         //发送字符串
		         m_Output_auto.write(b);
		         //解析字符串
		         new DataInputStream(m_Input_auto).readFully(recv, 0, 56);
		         socket.close();
			         return 	getauto();
				
			} catch (IOException e1) {
				e1.printStackTrace();
				}	
			}
	return false;
	}
	
	/**
	 * Little-endian: n=0x12345678 gives the bytes 78 56 34 12.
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
	 * Inverse of toLH: b[3] is taken first and shifted up, so 78 56 34 12 gives back 0x12345678.
	 * It needs at least four bytes.
	 */
	public int bytes2int(byte[] b) {  
		   
        int mask = 0xff;  
        int temp = 0;  
        int res = 0;  
        for (int i = 0; i < 4; i++) {  
            res <<= 8;  
            temp = b[3 - i] & mask;  
            res |= temp;  
        }  
        return res;  
    } 
	/**
	 * Little-endian pair: 0x90 0x1F gives 0x1F90, which is 8080. The result is signed, so getauto
	 * masks it with 0xFFFF to keep ports above 32767 positive.
	 */
	public short bytes2short(byte[] b) {  
		   
        short mask = 0xff;  
        short temp = 0;  
        short res = 0;  
        for (int i = 0; i < 2; i++) {  
            res <<= 8;  
            temp =(short) (b[1 - i] & mask);  
            res |= temp;  
        }  
        return res;  
    }  
    /**  
     * 将最多8个字节的数组转为long  
     * @param buf 字节数组  
     * @param asc true表示低位在前, false表示高位在前  
     * @return 转换后的数值  
     */   
    public static final long getLong(byte[] buf,boolean asc){   
         if(buf==null)   
             throw new IllegalArgumentException("byte array is null!");   
         if(buf.length>8)   
         {  
             throw new IllegalArgumentException("byte array size > 8 !");   
         }   
         long r = 0;   
         if(asc)  
         {  
             for(int i=buf.length-1;i>=0;i--)   
             {  
                 r <<= 8;   
                 r |= (buf[i] & 0x00000000000000ff);   
             }   
         }else{  
             for(int i=0;i<buf.length;i++)   
             {  
                 r <<= 8;   
                 r |= (buf[i] & 0x00000000000000ff);   
             }   
         }  
    return r;
         
    }  
    /**
     * Splits getIp into four octets and prints the lowest first, undoing the little-endian read,
     * so the byte received first becomes the first dotted field of autoIp.
     */
    public boolean change(){
    	 
    	long temp = 0;
    	long temp1 = 0; 	
    	long temp2 = 0;
    	long temp3 = 0;
        temp = getIp >> 24;
        temp = temp & 0x000000ff;
        temp1 = getIp >> 16;
        temp1 = temp1 & 0x000000ff;
        temp2 = getIp >> 8;
        temp2 = temp2 & 0x000000ff;
        temp3 = getIp ;
        temp3 = temp3 & 0x000000ff;
        autoIp = String.format("%d.%d.%d.%d",temp3,temp2,temp1,temp);
        return true;
    }
    /**
     * Accepts only a reply whose message field is 0x24; it then sets autoIp from the address at
     * offset 44 and getport from the port at 48, which run compares against the current address.
     */
    private boolean getauto(){
    	 byte[] abyte = new byte[4];
		 System.arraycopy(recv, 0, abyte, 0, 4);
	     iMessage = bytes2int(abyte);
	     if(iMessage==0x24&&recv.length==56){
			   abyte = new byte[4];
			   System.arraycopy(recv, 44, abyte, 0, 4);
			   ip=abyte;
			   getIp=getLong(abyte,true);
			   abyte = new byte[2];
			   System.arraycopy(recv, 48, abyte, 0, 2);
			   getport =bytes2short(abyte) & 0xFFFF;
		      return change() ;
	    }
    	return false;
    }
	
//-------解析数据-------------------------------------	
	private Socket socket = null;
	private InputStream m_Input;
	private OutputStream m_Output;
	byte[] m_OneFrameBuffer1;
	byte[] m_OneFrameBuffer2;
	private final int MAXSIZE = 11024; 
	/**
	 * Read and write cursors into data_Buf; the bytes between them have been received but not yet
	 * parsed.
	 */
	private int m_DataBufReadIndex=0;
	private int m_DataBufWriteIndex=0;
	/**
	 * 30 × 11024 = 330720 bytes of reassembly space.
	 */
	private byte[] data_Buf = new byte[30*11024];
	
	/**
	 * Appends one read to data_Buf; when the append would pass the end, the unread bytes first
	 * move to index 0. Example: read 4000, write 330000, new 2000 bytes: 326000 unread bytes move
	 * down, and the write cursor ends at 328000.
	 */
	private void OnReceiveDataPackage(byte[] Data, int iLength){
		
		if(m_DataBufWriteIndex+iLength>data_Buf.length){
			int iUnread = m_DataBufWriteIndex-m_DataBufReadIndex;
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iUnread);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += iUnread;
		}
		System.arraycopy(Data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;
		
		// Parses as many complete packets as are buffered, and stops early when a handler has
		// cleared isSocket.
		while(onReceive()){
			if(!isSocket){
				break;
			}
		}
	}
	
	
	/**
	 * The outer header takes 8 bytes and each TLV header 4. packet_length is the TLV bytes plus 4,
	 * as SendUserPass builds it, hence packet_length-4 below.
	 */
	int OWSPACKETSIZE = 8;
	int TLVHEADERSIZE = 4;
	/**
	 * Returns true after consuming one whole packet, and false when nothing or only part of a
	 * packet is buffered; the read index then stays on the header so a later call starts over.
	 */
	private boolean onReceive(){
		if(m_DataBufReadIndex==m_DataBufWriteIndex)
			return false;
		
		if((m_DataBufWriteIndex - m_DataBufReadIndex) >= OWSPACKETSIZE)
		{
			try {
				m_head = OwspPacketHeader.deserialize(data_Buf, m_DataBufReadIndex);

				// Waits until the header and all TLV bytes are present. Example: packet_length 40
				// needs 8+36=44 buffered bytes.
				if((m_DataBufWriteIndex - m_DataBufReadIndex) >=OWSPACKETSIZE+ m_head.packet_length-4 )
				{
					int iLeft = m_head.packet_length-4;
					// The read index moves past each TLV while the 8 header bytes are added only
					// after the loop, so the current TLV is always found at read index + 8.
					while(iLeft>TLVHEADERSIZE){
						try{
							header = TLV_HEADER.deserialize(data_Buf, m_DataBufReadIndex+OWSPACKETSIZE);
						}catch(IOException e){
							return false;
						}
						if(header.tlv_len < 0 || TLVHEADERSIZE + header.tlv_len > iLeft){
							// 长度超出本包范围, 丢弃本包剩余数据
							m_DataBufReadIndex += iLeft;
							break;
						}
          
						// Handlers receive the offset of the TLV value; video handlers also get
						// tlv_len as the frame size. Unknown types are skipped by their length.
						switch (header.tlv_type){
						case 0x2A://登录应答
							OnLoginResponse(m_DataBufReadIndex+OWSPACKETSIZE+TLVHEADERSIZE);
							break;	
						case 0x41://通道请求应答
							OnChannelDataResponse(m_DataBufReadIndex+OWSPACKETSIZE+TLVHEADERSIZE);
							break;
						case 0x46://设备信息
							OnDVSInforRequest(m_DataBufReadIndex+OWSPACKETSIZE+TLVHEADERSIZE);
							System.out.println("返回通道");
							break;
						case 0x64:
						case 0x68:
						case 0x74://I帧
							OnVideoIFrameData(m_DataBufReadIndex+OWSPACKETSIZE+TLVHEADERSIZE,header.tlv_len);
							break;
						case 0x66:
						case 0x70:
						case 0x76://P帧
							OnVideoPFrameData(m_DataBufReadIndex+OWSPACKETSIZE+TLVHEADERSIZE,header.tlv_len);
							break;
						case 0x8C:
							Log.e("", "设备通道权限应答");
							ChannelAuthorityResponse(m_DataBufReadIndex+OWSPACKETSIZE+TLVHEADERSIZE);
							break;
						case 0xC7:
						case 0xC8:
						case 0xC9://码流格式信息
							OnStreamFormatInfo(m_DataBufReadIndex+OWSPACKETSIZE+TLVHEADERSIZE);
							break;
						default:{
							break;
						}
						}

						// Example: a TLV of length 100 moves the index by 104 and lowers iLeft by
						// 104.
						m_DataBufReadIndex += TLVHEADERSIZE+header.tlv_len;
						iLeft -= TLVHEADERSIZE;
						iLeft -= header.tlv_len;
					}
					m_DataBufReadIndex += OWSPACKETSIZE;
					
                    return true;
				}
			} catch (IOException e) {
				// 解析失败时结束本轮处理
			}
		}
		return false;
	}
	
	
		
	private long timeLast;
	private long timeNow;
	boolean timebegin = true;
	OwspPacketHeader m_head = null;
	TLV_HEADER header = null;
	private boolean m_bGetIFrame = false;

	private int Buflength = 0;
	private void OnvideoFrameInfo(int iReadBeforeIndex) throws IOException {
		TLV_V_VideoFrameInfo stream_format = null;

		try {
			stream_format = TLV_V_VideoFrameInfo.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		timeNow = stream_format.time;
		if (timebegin) {
			timebegin = false;
			timeLast = timeNow;
		} 

	}
	
	
	/**
	 * P frames are dropped until OnVideoIFrameData sets m_bGetIFrame; startSocket and the
	 * reconnect branch of run clear it again.
	 */
	private void OnVideoPFrameData(int iReadBeforeIndex, int iFrameLen) throws IOException {
		if(!m_bGetIFrame)return;
		
        // The frame is copied out because data_Buf can be compacted by the next read.
        m_OneFrameBuffer1 = new byte[iFrameLen];
        System.arraycopy(data_Buf, iReadBeforeIndex, m_OneFrameBuffer1, 0, iFrameLen);
        startDecode(m_OneFrameBuffer1);
	}
	
	/**
	 * Whether SendUserPass encrypts the password; set true by startSocket and setNewSocket, and
	 * cleared once when the device rejects an encrypted login with result 2.
	 */
	boolean encrypt;      
	/**
	 * Copies frame rate, picture size and bitrate into the fields returned by FPS(), width(),
	 * height() and bit(); a record that fails to deserialize is ignored.
	 */
	private void OnStreamFormatInfo(int iReadBeforeIndex){
		TLV_V_StreamDataFormat stream_format = null;
		try {
			stream_format = TLV_V_StreamDataFormat.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	    m_iVideoFPS = stream_format.framerate;
	   
	    
	    int videoWidth = stream_format.width;
	    int videoHeight = stream_format.height;
	    
	    m_iWidth = videoWidth;
	    m_iHeight = videoHeight;
	    
	    m_iVideoBitrate = stream_format.videobitrate;

	    System.out.println("a"+m_iWidth+"b"+m_iHeight+"c"+m_iVideoFPS);
	    if(m_iWidth ==0){
		    m_iWidth = videoWidth;
		    m_iHeight = videoHeight;
		}else{
			if(videoWidth != m_iWidth && videoHeight != m_iHeight){
		    	m_iWidth=0;
		    	m_iHeight=0;
		    	isSocket = false;
		    	onGetHandlerMessage(-2);
		    	return;
		    }			
		}
		onGetHandlerMessage(2);
	}
	
	
	private void OnVideoIFrameData(int iReadBeforeIndex, int iFrameLen) throws IOException {
        m_OneFrameBuffer2 = new byte[iFrameLen];
        System.arraycopy(data_Buf, iReadBeforeIndex, m_OneFrameBuffer2, 0, iFrameLen);
        m_bGetIFrame=true;
        startDecode(m_OneFrameBuffer2);
	}

	private LysH264Decode lysH264Decode = null;
	Bitmap temp = null;
	ByteBuffer rgbBuffer;
	/**
	 * Feeds one frame to the decoder and converts the picture into rgbBuffer; returns false for an
	 * empty frame, a missing decoder, a decoder result of 0 or less, or empty output.
	 */
	private boolean decodeFrame(byte[] frameData) {
	        if (null==frameData || frameData.length<=0) {
	                Log.e("EyeSourceTransNet", "decodeFrame - wrong frame");
	                return false;
	        }
	        
	        if (lysH264Decode == null) {
	                Log.e("EyeSourceTransNet", "decodeFrame - decoder not init");
	                return false;
	        }
	        
	        try {
	                if (0 >= lysH264Decode.DecodeOneFrameEx(frameData, frameData.length)) {
	                        Log.e("EyeSourceTransNet", "decodeFrame - decoder error");
	                        return false;
	                }
	                
                // rgbBuffer is sized once, from the first decoded picture, at (width+10)×height×2
                // bytes; 640×480 gives 650×480×2 = 624000 bytes. It keeps that size for the life
                // of the view.
                if (rgbBuffer == null) {
                	int picWidth = lysH264Decode.GetPictureWidth();
                	int picHeight = lysH264Decode.GetPictureHeight();
           		 try{
           			rgbBuffer = ByteBuffer.allocate((picWidth+10)*picHeight*2);
           		 }catch (IllegalArgumentException E){
                    	return false;
                    }
                }
	                frameInfo = lysH264Decode.Yuv2Rgb2(rgbBuffer);
                }catch (Exception e) {
        			Log.e("EyeSourceTransNet", "decode ERROR!!");
                    return false;
        		}
	        
	        if (frameInfo==null || frameInfo.DecodeLength<=0) {
	                Log.e("", "decode fail");
	                return false;
	        }
	        return true;
	}
	/**
	 * Result of the last Yuv2Rgb2 call; startDecode reads its size and byte count right after
	 * decodeFrame returns true.
	 */
	VideoFrameInfor frameInfo;
    /**
     * Chooses how SendUserPass sends the login: true writes the packet header, version TLV header,
     * version value and login TLV as four flushed writes, false as one. The bytes are the same
     * either way.
     */
    boolean newSend;
	private boolean newSocket = false;
	/**
	 * Set by the reconnect branch of run and consumed by the statistics branch of
	 * OnDVSInforRequest.
	 */
	private boolean sendInfo = false;

	int readLen=4096;
	private byte[] tempBuf = new byte[readLen];
	/**
	 * Decodes only while connected; each good frame rebuilds the bitmap from rgbBuffer, requests a
	 * redraw and posts code 22.
	 */
	private void startDecode(byte[] data) throws IOException {
		if(isSocket){

			if(decodeFrame(data)){
	
				if (frameInfo.DecodeLength > 0) {
					bitmap = BMPImage.reuseBitmap565(bitmap, rgbBuffer, frameInfo.VideoWidth, frameInfo.VideoHeight);
					
					((Buffer) rgbBuffer).position(0);
					
					postInvalidate();
					onGetHandlerMessage(22);
					if(saveVideo){
					// Recording copies DecodeLength converted bytes, wraps them in a BMPImage and
					// appends its bytes to file_out. Buflength is set before setVideoFile because
					// the info record written there contains it.
					bmpBuf = new byte[frameInfo.DecodeLength];
					rgbBuffer.get(bmpBuf, 0, frameInfo.DecodeLength);
					bmpImg = new BMPImage(bmpBuf, bmpBuf.length, frameInfo.VideoWidth, frameInfo.VideoHeight);
                    Log.i("video", "true");
                    Buflength=bmpImg.getByte().length;
					if(isSetFile){
						setVideoFile();	
					}
					try {
						// Write errors, including a file_out that was never opened or was already
						// closed, are only logged, and the frame is lost from the recording.
						file_out.write(bmpImg.getByte(),0,bmpImg.getByte().length);
						Log.i("录像------", "录像");
					} catch (Exception e) {
						Log.i("录像失败------", "录像失败");
					}
				}	
				} else {
					
					Log.e("", "decode fail");
				}
			}
		}
	}
	
    
	BMPImage bmpImg ;
	byte[] bmpBuf;
	private int infoValue = 0;
	private FileOutputStream file_out=null;
	private FileOutputStream info_out=null;
	/**
	 * Opens a .h264 file named from channel and time under the device folder for file_out, and
	 * writes one info line, fps|width|height|infoValue|0|Buflength, to a .h264In file. isSetFile
	 * is cleared first, so only the first recorded frame opens files.
	 */
	private void setVideoFile() {
		isSetFile=false;
	    Time t = new Time();
		t.setToNow();
		int year = t.year;
		int month = t.month+1;
		int date = t.monthDay;
		int hour = t.hour;
		int minute = t.minute;
		int second = t.second;
		String time = getCH() + "-" +Integer.toString(year) + "-" + Integer.toString(month) + "-" + Integer.toString(date)
		+ "-" + Integer.toString(hour) + "-" + Integer.toString(minute)
		+ "-" + Integer.toString(second);
		
		String file_name="/sdcard/VideoSave/";
		String mfile_name="/sdcard/VideoSave/"+current+"/";
		String info_name="/sdcard/VideoInfo/";
				try {
					File videoFile=new File(file_name);
					File mvideoFile=new File(mfile_name);
					File InfoFile=new File(info_name);
					if(!videoFile.exists())
					{
						
					videoFile.mkdir();
					}
					if(!mvideoFile.exists())
					{
						
					mvideoFile.mkdir();
					}
					if(!InfoFile.exists())
					{
						
					InfoFile.mkdir();
					}
					
					File mvideoFile1=new File("/sdcard/VideoSave/"+current+"/"+time+".h264");
					// luxiangming gives callers the bare file name of the current recording.
					luxiangming = mvideoFile1.getName();
					if(!mvideoFile1.exists())
					{	
					mvideoFile1.createNewFile();
					}					
				file_out = new FileOutputStream(mvideoFile1);
				File InfoFile1=new File("/sdcard/VideoInfo/"+time+".h264In");
				if(!InfoFile1.exists())
				{
				InfoFile1.createNewFile();
				}
				info_out = new FileOutputStream(InfoFile1);
				} catch (Exception e) {
					e.printStackTrace();
					// A failure to open stops recording; the info write below is still tried and
					// any error is ignored.
					saveVideo = false;
				}

			try {
				String infoma=m_iVideoFPS+"|"+m_iWidth+"|"+m_iHeight+"|"+infoValue+"|"+0+"|"+Buflength;
						info_out.write(infoma.getBytes());
						info_out.close();
			} catch (Exception e) {
			}
	}
	public String luxiangming;
	
	
	/**
	 * Only logs the outcome; result 1 means success. m_iCurChannelIndex was already switched when
	 * the request was sent.
	 */
	private void OnChannelDataResponse(int iReadBeforeIndex) {
		TLV_V_ChannelResponse channel_res = null;
		try {
			channel_res = TLV_V_ChannelResponse.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(1 == channel_res.result)
		{
			//change channel  success
			Log.e("", "channel request succ");
		}
		else
		{
			//change channel  fail
			Log.e("", "channel request fail");
		
		}
	}
	private void OnLoginResponse(int iReadBeforeIndex) {
		TLV_V_LoginResponse loginRespond = null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		/** Login succ */
		if(1 == loginRespond.result)
		{
			onGetHandlerMessage(6);
			Log.e("", "Login success");
		}
		/** Login fail */
		else
		{
			// Result 2 to an encrypted login: closeSocket nulls m_Input, the next read in run
			// throws NullPointerException, the catch ends the loop, and since run_again is still
			// true a new thread logs in with encrypt false. Other failures post 7.
			if(encrypt&&(loginRespond.result==2)){
				encrypt = false;
				closeSocket();
			}else{
				onGetHandlerMessage(7);
			}
			Log.e("", "Login Fail");
		}		
	}
	/**
	 * Raised by each login and channel request; PTZ packets reuse the current value without
	 * raising it.
	 */
	private int m_sequence = 1;
	/**
	 * Builds one packet with a version TLV (type 0x28, version 3.7) and a login TLV (type 0x29)
	 * holding user, password, channel, device id 1 and flag 0. packet_length is both TLVs plus 4,
	 * the size onReceive expects.
	 */
	private void SendUserPass(boolean isEncrypt) throws IOException{
		Log.e("", "User:"+UserName);

			//发送信令到服务器
			OwspPacketHeader owsheader = new OwspPacketHeader();
			owsheader.packet_seq = m_sequence++;

			int total = 0;
			TLV_HEADER header = new TLV_HEADER();
			header.tlv_type = 0x28;
			TLV_V_VersionInfo ver_request = new TLV_V_VersionInfo();
			ver_request.versionMajor = 3;
			ver_request.versionMinor = 7;
			header.tlv_len = TLV_V_VersionInfo.GetStructSize();
			total += TLV_HEADER.GetStructSize()+TLV_V_VersionInfo.GetStructSize();

			TLV_HEADER loginheader = new TLV_HEADER();
			loginheader.tlv_type = 0x29;
			TLV_V_LoginRequest login_request = new TLV_V_LoginRequest();
			
			// Name and password are copied byte by byte into fixed fields and terminated with 0;
			// each must be shorter than its field or the array store throws.
			byte[] m_temp = UserName.getBytes();
			int length = m_temp.length;
			for(int lop=0;lop<length;lop++)
			{
				login_request.userName[lop] = m_temp[lop];
			}
			login_request.userName[length]=0;
			m_temp = PassWord.getBytes();
			length = m_temp.length;
			for(int lop=0;lop<length;lop++)
			{
				login_request.password[lop] = m_temp[lop];
			}
			login_request.password[length] = 0;

			// Only the first length bytes, the password without its terminator, are passed for
			// encryption.
			if (isEncrypt) {
				login_request.password = Encrypt.EncrypKey(login_request.password, length, "LOGIN_KEY_PLACEHOLDER".getBytes());
			}
			
			
			login_request.channel = (byte)(m_iCurChannelIndex);
			Log.e("", "m_iCurChannelIndex:"+m_iCurChannelIndex);
		
			login_request.deviceId = 1;
			login_request.flag = 0;
			loginheader.tlv_len = TLV_V_LoginRequest.GetStructSize();
			owsheader.packet_length = total + (TLV_HEADER.GetStructSize()+TLV_V_LoginRequest.GetStructSize())+4;

			if (newSend) {
				
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			dos.write(owsheader.serialize());		
			dos.close();
			bas.close();
			byte[] data = bas.toByteArray();
			m_Output.write(data, 0, data.length);
    		m_Output.flush();
    		ByteArrayOutputStream bas2 = new ByteArrayOutputStream();
    		DataOutputStream dos2 = new DataOutputStream(bas2);
    		dos2.write(header.serialize());
    		dos2.close();
    		bas2.close();
    		byte[] data2 = bas2.toByteArray();
    		m_Output.write(data2, 0, data2.length);
    		m_Output.flush();
    		ByteArrayOutputStream bas3 = new ByteArrayOutputStream();
    		DataOutputStream dos3 = new DataOutputStream(bas3);
    		dos3.write(ver_request.serialize());
    		dos3.close();
    		bas3.close();
    		byte[] data3 = bas3.toByteArray();
    		m_Output.write(data3, 0, data3.length);
    		m_Output.flush();
			
			ByteArrayOutputStream bas4 = new ByteArrayOutputStream();
			DataOutputStream dos4 = new DataOutputStream(bas4);
			dos4.write(loginheader.serialize());
			dos4.write(login_request.serialize());
			dos4.close();
			bas4.close();
			byte[] data4 = bas4.toByteArray();
			m_Output.write(data4, 0, data4.length);
	        m_Output.flush();

			}else{
				
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bas);
				dos.write(owsheader.serialize());
				
		        dos.write(header.serialize());
		        dos.write(ver_request.serialize());
		        dos.write(loginheader.serialize());

		        dos.write(login_request.serialize());
		        dos.close();
				bas.close();
				byte[] data = bas.toByteArray();
				m_Output.write(data, 0, data.length);
	    		m_Output.flush();						
			}
	}
	
	/**
	 * Bit n of channelAuthority grants channel n, lowest bit first. A 0 for the current channel
	 * stops the connection and posts 31. Example: 0b101 allows channels 0 and 2, so channel 1 is
	 * refused.
	 */
	private void ChannelAuthorityResponse(int iReadBeforeIndex) {
		try {
			TLV_V_ChannelAuthority channelAuthorityRes = TLV_V_ChannelAuthority.deserialize(data_Buf, iReadBeforeIndex);
			int channelAuthority = channelAuthorityRes.channelAuthority;
			int authArr[]=convertBinary(channelAuthority);
			if (authArr[m_iCurChannelIndex] == 0) {
				stopSocket();
				onGetHandlerMessage(31);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The shift is arithmetic, but the loop always runs exactly 32 times, so a negative mask still
	 * gives 32 entries with bit 31 set.
	 */
	private static int[] convertBinary(int sum){ //十进制转二进制, 低位在前 
		 int[] bits =new int[32]; 
	     for (int i = 0; i < bits.length; i++) {
	    	int bit = (sum & 0x1); 
	        if (bit > 0) { 
	        	bits[i]=1;
	        } else { 
	        	bits[i]=0; 
	        }
	        sum >>= 1; 
	    }
	     return bits;
	}
	
	
	/**
	 * Posts 9, sets GlobalUtil.CheckSuccess, refills the reconnect budget, then runs verification
	 * or statistics on a separate thread so the HTTP calls do not stall the reader. dvsinfo is a
	 * field the thread reads later, so a newer record can replace it first.
	 */
	private void OnDVSInforRequest(int iReadBeforeIndex)
	{
		
		try {
			dvsinfo = TLV_V_DVSInfoRequest.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Held in a final local because the thread below compares it with the field of the same
		// name, reached through MyVideoView.this.
		final int m_iTotalCount = dvsinfo.channelNumber;
		Log.e("", "m_iTotalCount:"+m_iTotalCount);
		
		String datePtr = new String(dvsinfo.companyIdentity);
		
		onGetHandlerMessage(9);
		GlobalUtil.CheckSuccess = true;
		connectTime = 3;
			new Thread(){
				public void run() {
				
				if (checkMode==0||checkMode==1) {
					// 此模式下不做验证
				}else if (checkMode==2) {
					if (veriFi==0||veriFi==2) {
						Log.e("veri", "no veri");
						int local = 0;
						// CheckLt's result becomes 1 for pass and 2 for fail; a fail clears
						// CheckSuccess, stops the connection and posts 14.
						local = CheckLt(dvsinfo.equipmentIdentity,dvsinfo.companyIdentity)?1:2;
						
						if (local==2) {
							GlobalUtil.CheckSuccess = false;
							stopSocket();
							onGetHandlerMessage(14);
							Log.e("veri", "veri fail");
						}else {
							Log.e("veri", "veri succ");
						}
						// Code 15 is posted whenever the stored verification result or channel
						// count changes, after both fields are updated.
						if (local!=veriFi || m_iTotalCount != MyVideoView.this.m_iTotalCount) {
							veriFi = local;
							MyVideoView.this.m_iTotalCount = m_iTotalCount;
							onGetHandlerMessage(15);
						}
						
					}else if (veriFi==1) {
						Log.e("have veri", "succ");
					}
				}else {
					// sendInfo is consumed here, so statistics go out at most once per reconnect
					// started through setNewSocket.
					if (sendInfo) {
						sendInfo = false;
						new Thread(){
							public void run() {
								String KEY = "RC4_KEY_A_PLACEHOLDER";
								String mac = new String(Base64.encode(RC4Test.RC4(dvsinfo.equipmentIdentity, KEY)));
								String imei =new String(Base64.encode(RC4Test.RC4(dvsinfo.companyIdentity, KEY)));

								String shouji = new String(Base64.encode(RC4Test.RC4("Android".getBytes(), KEY)));
								String bofangqi = new String(Base64.encode(RC4Test.RC4(softWareName.getBytes(), KEY)));
								String bofangbanben = new String(Base64.encode(RC4Test.RC4(softWarebanben.getBytes(), KEY)));
								String url = String.format("http://stats.example/p2p_count.php?M=&L=&P=&PN=&PV=",mac,imei,shouji,bofangqi,bofangbanben);

								// The POST carries an empty form; a 200 status leads to a second
								// execute whose body is read and discarded.
								DefaultHttpClient mHttpClient = new DefaultHttpClient();
								HttpPost mPost = new HttpPost(url);
								List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
								try {
									mPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

								try {
									if (mHttpClient.execute(mPost).getStatusLine()
											.getStatusCode() == 200) {
										HttpResponse response = mHttpClient.execute(mPost);
										HttpEntity entity = response.getEntity();
										if (entity != null) {
											EntityUtils.toString(entity);
										}
									}
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}.start();
						
					}
					
				}
				}
			}.start();
		
	}
	
	/**
	 * Each query field is RC4-encrypted with one key and Base64-encoded; the reply is
	 * Base64-decoded, decrypted with another key and parsed as XML. Returns true only when a
	 * Result element carries value 1; a parse error or any other value leaves false.
	 */
	private boolean CheckLt(byte[] butter1,byte[] butter2) { 
		String KEY = "RC4_KEY_B_PLACEHOLDER";
		String mac = new String(Base64.encode(RC4Test.RC4(butter1, KEY)));
		String imei =new String(Base64.encode(RC4Test.RC4("123456".getBytes(), KEY)));

		String ip = new String(Base64.encode(RC4Test.RC4(ip_address.getBytes(), KEY)));
		String mport = new String(Base64.encode(RC4Test.RC4((""+port).getBytes(), KEY)));
		String name = new String(Base64.encode(RC4Test.RC4("SampleVendor".getBytes(), KEY)));
		String shibiema = new String(Base64.encode(RC4Test.RC4(butter2, KEY)));
		String phoneSystem = new String(Base64.encode(RC4Test.RC4("2".getBytes(), KEY)));
		String date = new String(Base64.encode(RC4Test.RC4(GlobalUtil.date.getBytes(), KEY)));
		
		String url = String.format("http://auth.example/p2p_auth.php?M=%s&I=%s&P=%s&D=%s&N=%s&L=%s&O=%s&V=%s",mac,imei,ip,mport,name,shibiema,phoneSystem,date);
		Log.e("", "url:"+url);
		byte[] byData = getString(url);
		KEY = "RC4_KEY_A_PLACEHOLDER";
	    String response = new String(RC4Test.RC4(Base64.decode(byData), KEY));
	    Log.e("", "response:"+response);
		int value = 0;
	    
	    
	    XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例 
	    try {
		    parser.setInput(new StringReader(response)); //设置输入 
		    
		    int eventType = parser.getEventType();   //产生第一个事件 
		    
		    while (eventType != XmlPullParser.END_DOCUMENT ) {   
		      String tagName = parser.getName();
		      switch (eventType) {   
		      case XmlPullParser.START_TAG:    
		          if (tagName.equals("Result")) { //检测到Result开始节点
		        	  // parseInt throws NumberFormatException on a non-numeric attribute, and no
		        	  // catch here handles it.
		        	  value = Integer.parseInt(parser.getAttributeValue(null, "value"));  
		          }    
		          break;
		      case XmlPullParser.END_TAG:    
		    	  break;
		      } 
		      parser.next(); //获取下一个解析事件 
		      eventType = parser.getEventType();
		    }
	    } catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	    
		Log.e("", "value:"+value);
	    
	    if (value==1) {
			
	    	return true;
	    } else {
	    	return false;
		}
	}
	
	private String getIMEI() {
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	private boolean CheckMac(byte[] butter1) {
		
		String test = new String(butter1);
		int indext = test.indexOf(0);
		String sub = test.substring(0, indext);
		System.out.println("sbu:"+sub);
		String KEY = "RC4_KEY_C_PLACEHOLDER";
		String mac = new String(Base64.encode(RC4Test.RC4(sub.getBytes(), KEY)));
		String imei =new String(Base64.encode(RC4Test.RC4(getIMEI().getBytes(), KEY)));

		String ip = new String(Base64.encode(RC4Test.RC4(ip_address.getBytes(), KEY)));
		String mport = new String(Base64.encode(RC4Test.RC4((""+port).getBytes(), KEY)));
		String url = String.format("http://stats.example/p2p_auth.php?mac=%s&imei=%s&ip=%s&port=%s",mac,imei,ip,mport);
		System.out.println("url:"+url);
		byte[] byData = getString(url);
		KEY = "RC4_KEY_D_PLACEHOLDER";
	    String response = new String(RC4Test.RC4(byData, KEY));
	    System.out.println("response:"+response);
		return response.indexOf("-1")>0?false:true;
	}
	
	/**
	 * Returns a body sized from Content-Length for a 200 response, or null for any other status or
	 * an I/O error.
	 */
	private byte[] getString(String aUrl) {
        try {
            URL url = new URL(aUrl); 
            HttpURLConnection http_get = (HttpURLConnection) url.openConnection();
            if (http_get.getResponseCode() == 200) {
                int length = http_get.getContentLength();
                byte[] bs = new byte[length];
                InputStream is = http_get.getInputStream();
                is.read(bs);
                return bs;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
	
	byte[] frameBuffer = new byte[10240];
	TLV_V_DVSInfoRequest dvsinfo = null;
	private final int MAXFRAMESIZE = 20480;

	private DatagramSocket udpReceiveSocket = null;
	private DatagramPacket udpReceivePacket = null;
	private void InitReceiveDataSocket() throws SocketException{
		
		//开启UDP连接
		if (udpReceiveSocket == null) {
			udpReceiveSocket = new DatagramSocket(2110);
			udpReceivePacket = new DatagramPacket(frameBuffer,
					frameBuffer.length);
		}
	}
	
	
	private boolean changeChannel(int num){
		Log.e("", "change channel to :"+num);
		return SendChannelRequest((byte) m_iCurChannelIndex, (byte) num);
	}
	
	private boolean SendChannelRequest(byte srcChannel, byte destChannel)
	{
	    ByteArrayOutputStream bas = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bas);
	    
	    TLV_HEADER header = new TLV_HEADER();
	    header.tlv_type = 0x40;
	    header.tlv_len = TLV_V_ChannelRequest.GetStructSize();
	    TLV_V_ChannelRequest channel_request = new TLV_V_ChannelRequest();
	    channel_request.sourceChannel = srcChannel;
	    channel_request.destChannel = destChannel;
	    String s;
		try {
			s = new String(header.serialize())+new String(channel_request.serialize());
		} catch (IOException e) {
			return false;
		}
	    int total_len = s.length()+4;
	    
	    OwspPacketHeader owsheader = new OwspPacketHeader();
	    owsheader.packet_length = total_len;
	    owsheader.packet_seq = m_sequence++;
	    
		try {
			dos.write(owsheader.serialize());
			dos.write(header.serialize());
			dos.write(channel_request.serialize());
		} catch (IOException e1) {
			return false;
		}
		try {
			m_Output.write(bas.toByteArray());
			m_Output.flush();
			bas.close();
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_bGetIFrame = false;
	    
	    m_iCurChannelIndex = destChannel;
	    Log.e("", "change Channel");
	    return true;
	}
	
	String strSendMessage = null;
	//发送云台控制指令
	
	private boolean SendPtzCommand(int iDeviceID,byte iChannel,byte iCommand){
		if(isSocket&&(m_Output!=null)){
			TLV_HEADER header = new TLV_HEADER();
			header.tlv_type = 0x33;
			header.tlv_len = TLV_V_PTZControlRequest.GetStructSize();
			TLV_V_PTZControlRequest ctrl_request = new TLV_V_PTZControlRequest();
			ctrl_request.cmdCode = iCommand;
			ctrl_request.deviceId = iDeviceID;
			ctrl_request.channel = iChannel;
			String strMessage = null;
			try {
				strMessage = new String(header.serialize(), "ISO-8859-1")+new String(ctrl_request.serialize(), "ISO-8859-1");
			} catch (IOException e) {
				e.printStackTrace();
			}
		    int total_len = strMessage.length()+4;
		    OwspPacketHeader owsheader = new OwspPacketHeader();
		    owsheader.packet_length = total_len;
		    owsheader.packet_seq = m_sequence;
		    try {
				strSendMessage = new String(owsheader.serialize(), "ISO-8859-1") + strMessage;
			} catch (IOException e) {
				e.printStackTrace();
			}
		    new Thread(){ 
		    	public void run() {
					try {
						m_Output.write(strSendMessage.getBytes("ISO-8859-1"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				};
		    }.start();
		    
		    return true;		
		}
		return false;
	}
	
	public void PtzStop(){
		if (isSocket)
			SendPtzCommand(1,(byte) m_iCurChannelIndex, (byte) 0);//停
		}
	/**
	 * Maps a button name to a command code: up 9, down 10, left 11, right 12, add 13, sub 14,
	 * focus_add 8, focus_sub 7, zoom_add 6, zoom_sub 5; PtzStop sends 0. capture, full and unknown
	 * names send nothing.
	 */
	public void PtzCommand(String txt){
		if (isSocket) {
			if(txt.equals("up")){//上
				SendPtzCommand(1,(byte) m_iCurChannelIndex, (byte) 9);
			}
			else if(txt.equals("down")){//下
				SendPtzCommand(1,(byte) m_iCurChannelIndex, (byte) 10);
			}
			else if(txt.equals("left")){//左
				SendPtzCommand(1,(byte) m_iCurChannelIndex, (byte) 11);
			}
			else if(txt.equals("right")){//右
				SendPtzCommand(1,(byte) m_iCurChannelIndex, (byte) 12);
			}
			else if(txt.equals("add")){//光线+
				SendPtzCommand(1,(byte) m_iCurChannelIndex, (byte) 13);
			}
			else if(txt.equals("sub")){//光线-
				SendPtzCommand(1,(byte) m_iCurChannelIndex, (byte) 14);
			}
			else if(txt.equals("focus_add")){//远
				SendPtzCommand(1,(byte) m_iCurChannelIndex, (byte) 8);
			}
			else if(txt.equals("focus_sub")){//近
				SendPtzCommand(1,(byte) m_iCurChannelIndex, (byte) 7);
			}
			else if(txt.equals("zoom_add")){//+
				SendPtzCommand(1,(byte) m_iCurChannelIndex, (byte) 6);
			}
			else if(txt.equals("zoom_sub")){//-
				SendPtzCommand(1,(byte) m_iCurChannelIndex, (byte) 5);
			}
			else if(txt.equals("capture")){//截屏, 不发送云台指令
			}
			else if(txt.equals("full")){//全屏, 不发送云台指令
			}
		}
	}
}
