/*
 * Runs one HTTP or HTTPS GET or POST request on its own thread. The body is written to a file when
 * one is given; otherwise it is kept as text in buffer. Unless dontFormNotify was called, run
 * posts connecting, start, progress, success or failure notifications through gWrap in that order.
 * getOutput and getBWSpeed read the buffer, total and duration that run fills. run does nothing at
 * all when gWrap is null.
 */
package com.lanrera.activity;

import com.lanrera.embedbrow.GUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class NativeDownThread extends Thread{
	String url ;
	String file ;
	String queryString ; 
	public static final int GET=0;
	public static final int POST=1;
	/**
	 * GET unless the six-argument constructor sets another type.
	 */
	int type=GET;
	/**
	 * Holds the response text after a download without a file; it stays empty when the body goes
	 * to a file.
	 */
	StringBuffer buffer=new StringBuffer("");
    GoDBVMActivity activity;

    /**
     * Byte count and timing: start is in milliseconds, and duration is the milliseconds from start
     * to the last read.
     */
    long total,start,duration;
    public NativeDownThread(final GoDBVMActivity activity, String _url, String _file) {
        total =0;
        duration =0;
        this.activity = activity;
        this.url=_url;
        this.file=_file;
    }

    /**
     * headers holds CRLF-separated "Name: value" lines.
     */
    public NativeDownThread(final GoDBVMActivity activity, String _url, String _file,String _queryString,int _type,String _headers) {
        this(activity, _url, _file);
        this.type=_type;
        this.queryString=_queryString;
        this.headers = _headers;
    }
    
	String headers;
	/**
	 * Stays 0 if the request fails before a response arrives.
	 */
	public int statCode = 0;
	static final int GNOTIFY_HTTP_DNLD_FAILURE 			= 40;
	static final int GNOTIFY_HTTP_DNLD_SUCCESS 			= 41;
	static final int GNOTIFY_HTTP_DNLD_CONNECTING 		= 42;
	static final int GNOTIFY_HTTP_DNLD_START 			= 43;
	static final int GNOTIFY_HTTP_DNLD_PROGRESS 		= 44;
	static final int GNOTIFY_HTTP_DNLD_ABORTED 			= 45;
	String statMessage = "";
	/**
	 * Read by run, so dontFormNotify only has effect when it is called before start.
	 */
	boolean shouldFrmNtfy = true;
	
	public void dontFormNotify() {
		this.shouldFrmNtfy = false;
	}
	
	@Override
	public void run() {
		
		if(GoDBVMActivity.gWrap!=null) {
			// checking if the file path is relative or not
			if(this.file != null && this.file.length() > 0) {
				// The path is replaced by what activity.appFile returns for it before the file is
				// opened.
				this.file = activity.appFile(this.file);
			}
			
				buffer.setLength(0);
				BufferedInputStream is = null;
				FileOutputStream fos = null;
				try {
					
					if(shouldFrmNtfy) GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_CONNECTING,0,"","");
					
					
					URLConnection connection = null;

			        // Without a file name, no file is opened and the body is collected in memory.
			        if(file != null && file.length() > 0)
				        fos = new FileOutputStream(file);
			        URL _url;
			        if(type==GET&&this.queryString!=null&&this.queryString.length()>0)
	            		_url=new URL(url+"?"+queryString);
	            	else
	            		_url=new URL(url);
			        
			        HttpURLConnection httpConnection;

			        connection = _url.openConnection();
			        
			        // The choice is made by the url prefix; both branches end in an
			        // HttpURLConnection.
			        if(this.url.toLowerCase().startsWith("https"))
			            httpConnection = (HttpsURLConnection) connection;
			        else
				        httpConnection = (HttpURLConnection) connection;
			        
			        String[] requestHeaderArr = null;
									
					if(this.headers != null) {
						// Splits the header block into lines at CRLF.
						requestHeaderArr = GUtils.csv2Array(this.headers, "\r\n");
					}
					
					if(requestHeaderArr != null && requestHeaderArr.length > 0) {
						String[] nv = new String[2];
						int idx;
						
						for(int i=0;i<requestHeaderArr.length;i++) {
							idx = requestHeaderArr[i].indexOf(":");
							
							// Lines with no colon, or with a colon first, are skipped. The split
							// is at the first colon, so "Host: a:80" sets Host to "a:80".
							if(idx > 0) {
								nv[0] = requestHeaderArr[i].substring(0, idx).trim();
								nv[1] = requestHeaderArr[i].substring(idx+1).trim();
								httpConnection.setRequestProperty (nv[0], nv[1]);
							}
						}
					}
					
					// POST is used only with a non-empty query. The literal "NULL", in any case,
					// sends a POST with no body.
					if(type==POST&&this.queryString!=null&&this.queryString.length()>0) {
						httpConnection.setRequestMethod("POST");
						if(!this.queryString.equalsIgnoreCase("NULL")) {
							httpConnection.setDoOutput(true);
					        DataOutputStream wr = new DataOutputStream (httpConnection.getOutputStream ());
					        wr.writeBytes (this.queryString);
					        wr.flush ();
					        wr.close ();
						}
					}
					
					
					// The status is read before getInputStream. An error status then makes
					// getInputStream throw, and the failure message carries the status.
					statCode = httpConnection.getResponseCode();
					statMessage = httpConnection.getResponseMessage();
					
			        is = new BufferedInputStream(httpConnection.getInputStream());
			        
					if(shouldFrmNtfy) GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_START,0,"","");
					
			        // This is -1 when the server gives no length, so progress then reads like
			        // "5120/-1".
			        int cLen = connection.getContentLength();
			        
			        byte buf[] = new byte[5120];
			        
			        // Timing starts after the response headers, so connection time does not count
			        // toward the speed.
			        start = System.currentTimeMillis();
			        total = 0;
			        
			        if(shouldFrmNtfy) GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_PROGRESS,0,"httpdownload",total + "/" + cLen + " (0 KBytes/Sec)");
			        int rd;
			        // After every read, duration is the time since start, so the speed is the
			        // average over the whole download.
			        long reported = 0;
			        ByteArrayOutputStream body = new ByteArrayOutputStream();
			        while(true) {
			        	// progress is reported roughly every two seconds of transfer time
			        	if(duration - reported > 2000) {
			        		if(shouldFrmNtfy) GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_PROGRESS,0,"httpdownload",total + "/" + cLen + " (" + (int)this.getBWSpeed(1) + " KBytes/Sec)");
			        		reported = duration;
			        	}
			        	
			        	rd=is.read(buf);
			        	// read returns -1 at end of stream, which ends the loop.
			        	if(rd <= 0)
			        		break;
			        	
			        	// Without a file, the body is kept and decoded with the default charset into
			        	// buffer at the end, so no character is split between reads.
			        	if(fos == null)
			        		body.write(buf,0,rd);
			        	else
			        		fos.write(buf, 0, rd);
			        	
			        	total+=rd;
			        	duration=(System.currentTimeMillis()-start);
			        }
			        // In file mode body is empty, so buffer stays empty and success is posted with
			        // "".
			        this.buffer.append(body.toString());
			        
			        if(shouldFrmNtfy){
				        if(this.buffer.length() > 0)
				        	GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_SUCCESS,0,"httpdownload",this.buffer.toString());
				        else			        	
				        	GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_SUCCESS,0,"httpdownload","");
			        }
				} catch (Exception e) {
					// If the failure happened before a response, this reports code 0 and an empty
					// message.
					if(shouldFrmNtfy) GoDBVMActivity.gWrap.postNotify(0, GNOTIFY_HTTP_DNLD_FAILURE,0,"","HTTP STATUS CODE "+statCode+", HTTP STATUS MESSAGE "+statMessage);
				} finally {
					if(is != null) try { is.close(); } catch(Exception e) {}
					if(fos != null) try { fos.close(); } catch(Exception e) {}
				}
			System.out.println("NativeDownThread Thread has exited Thread has exited ");
		}
	}
	
	public String getOutput() {
		return this.buffer.toString();
	}
	
	/**
	 * Returns KBytes/sec for type 1 and Kbits/sec for any other type. For example, 204800 bytes in
	 * 4000 ms gives 1000*204800/1024/4000 = 50.0 KB/s, or 400.0 Kbit/s.
	 */
	public double getBWSpeed(int type) {
		double multiplier = 8;
		
		if(type == 1) {
			multiplier = 1;
		}
		
		// Returns 0 until some bytes have been read and some time has passed, which also avoids
		// dividing by zero.
		if(total==0||duration==0)
			return 0;
		
		return multiplier*1000*total/1024/duration;
	}
}
