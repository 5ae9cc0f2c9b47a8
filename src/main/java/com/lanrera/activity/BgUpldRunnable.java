/*
 * Runs a background loop that uploads each regular file found in a monitored folder and deletes it
 * once the upload succeeds. run splits the configured upload URL once into a base URL plus
 * name/value lists. It then calls process and sleeps for the configured interval, repeating while
 * the activity's monitoring flag stays set. process checks the flag and the network before each
 * file, uploads it through GMPUpload, and appends one quoted result line per file to a log file.
 * The static currentUploadingFile holds the path and position of the file in progress, and is
 * emptied after each file and after each pass.
 */
package com.lanrera.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lanrera.embedbrow.GMPUpload;
import com.lanrera.embedbrow.GUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public class BgUpldRunnable
    implements
        Runnable
{
    /**
     * Static, so it is shared by every instance and readable without a reference to the runnable;
     * it is empty while no file is being uploaded.
     */
    public static String currentUploadingFile = "";
    GoDBVMActivity activity = null;
    private BgUpldRunnable()
    {        
    }
    public BgUpldRunnable(GoDBVMActivity activity)
    {
        this.activity = activity;
    }
    /**
     * Strips every line break from the message so each entry takes exactly one line, then appends
     * it with CRLF; a write failure is only printed to standard output and never rethrown.
     */
    void log(String msg)  
    {  
        String fileName = activity.appFile("bgupld.log");  
        msg = msg.replace("\r\n", "").replace("\r", "").replace("\n", "");
        try {  
            FileWriter fstream = new FileWriter(fileName, true);  
            BufferedWriter out = new BufferedWriter(fstream);  
            out.write(msg + "\r\n");  
            out.close();  
        } catch (Exception e) {  
            System.out.println("Error: " + e.getMessage());  
        }       
    }  
  
    /**
     * Reports offline only when the connectivity service returns no active network; if the lookup
     * throws, ret keeps its initial true and the caller goes on as if online.
     */
    private boolean isNetworkAvailable() {
        boolean ret = true;
        try
        {
            ConnectivityManager connectivityManager 
                  = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            ret = activeNetworkInfo != null;
        }
        catch(Exception e)
        {
            
        }
        return ret;
    }

    
    /**
     * url, names and values are filled by getUrlPostParams and passed unchanged to every upload.
     */
    private String url = null;
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<String> values = new ArrayList<String>();
    void process()
    {
        File f = new File(GoDBVMActivity.backGroundFolderToMonitor);
        if (f != null && f.isDirectory()) {
            String[] strDirectory = f.list();
            for (int i = 0; i < strDirectory.length; i++) {
                // Rechecked before every file, so clearing the flag or losing the network ends the
                // pass mid-folder and the remaining files wait for a later pass.
                if(!GoDBVMActivity.shouldMonitorBgFolder || !isNetworkAvailable())
                    return;
                String file = strDirectory[i];
                File _f = new File(GoDBVMActivity.backGroundFolderToMonitor, file);
                if (!_f.exists()) {
                    Log.d("GoDB", "bgupld " + _f.getAbsolutePath() + " doesnt exist");
                }
                else if (_f.isDirectory()) {
                    Log.d("GoDB", "bgupld " + _f.getAbsolutePath() + " is a directory ignoring");
                }
                else
                {
                    StringBuffer sb = new StringBuffer("");
                    String fPath = _f.getAbsolutePath();
                    // Example: the third of five entries gives "/dir/a.dat(3/5)"; the count
                    // includes skipped entries such as subdirectories.
                    currentUploadingFile = fPath+"("+(i + 1)+"/"+strDirectory.length+")"; 
                    long start_time = System.currentTimeMillis();
                    boolean uploaded = uploadFile(_f, sb);
                    if(uploaded)
                    {
                        log("\"" + fPath + "\" \"" + GUtils.convertDateTime(new Date())
                                + "\" \"success\" \"success\" \"" + (System.currentTimeMillis() - start_time) + "\"");
                        // The file is deleted only after a successful upload. If the delete fails,
                        // the file stays in the folder and a later pass uploads it again.
                        if(!_f.delete())
                            log("\"" + fPath + "\" \"" + GUtils.convertDateTime(new Date())
                                    + "\" \"error\" \"error trying to delete file "+fPath+"\"");
                    }
                    else
                    {
                        // Flattens the error text so it fits inside one quoted log field: CR and
                        // LF are removed, commas become "|" and double quotes become "#".
                        String err = GUtils.replace(sb.toString(), "\r", "");
                        err = GUtils.replace(err, "\n", "");
                        err = GUtils.replace(err, ",", "|");
                        err = GUtils.replace(err, "\"", "#");
                        log("\"" + _f.getAbsolutePath() + "\" \"" + new Date().toString() + "\" \"error\" \""+err+"\" \""+(System.currentTimeMillis() - start_time)+"\"");
                    }
                    currentUploadingFile = "";
                }
            }
            currentUploadingFile = "";
        }
        else
        {
            Log.d("GoDB", "Folder " + GoDBVMActivity.backGroundFolderToMonitor + " doesnt exist or is not accessible");
        }
    }
    private boolean uploadFile(File file, StringBuffer sb)
    {
        GMPUpload g = new GMPUpload();
        return g.upload(url, names, values, file.getName(), file, sb, null);
    }
    private void getUrlPostParams()
    {
        names.clear();
        values.clear();
        url = GoDBVMActivity.backGroundUploadUrl;
        String str = url;
        int idx = str.indexOf("?");
        if (idx > 0) {
            url = str.substring(0, idx);
            String _vals = str.substring(idx + 1);
            String[] nv = _vals.split("\\&");
            if (nv != null) {
                for (int i = 0; i < nv.length; i++) {
                    String[] _nv = nv[i].split("\\=");
                    if (_nv != null) {
                        if (_nv.length != 2) {
                            Log.d("GoDB", "name val pair is not of size 2, " + GoDBVMActivity.backGroundUploadUrl + "-->" + nv[i]);
                        }
                        else {
                            names.add(_nv[0]);
                            values.add(_nv[1]);
                        }
                    }
                }
            }
        } 
    }
    /**
     * The URL is parsed once, so later changes to backGroundUploadUrl do not reach this runnable.
     * An interrupted sleep is ignored, and the flag is checked again only after process and the
     * sleep complete.
     */
    public void run()
    {
        getUrlPostParams();
        while (GoDBVMActivity.shouldMonitorBgFolder) {
            process();
            try {
                Thread.sleep(GoDBVMActivity.bgMonitorIntervalMs);
            }
            catch (Exception e) {
            }
        }  
    }
}
