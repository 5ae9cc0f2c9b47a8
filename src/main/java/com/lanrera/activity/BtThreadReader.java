/*
 * Reads an input stream on its own thread in chunks of up to 1024 bytes. Each chunk is escaped
 * with GUtils.escapeGoDBStringBin and posted to the GoDBWrap with code 221 under the key "data".
 * The loop ends on end of stream, on an IOException, or once shouldRun is cleared.
 */
package com.lanrera.activity;

import android.util.Log;

import com.lanrera.embedbrow.GUtils;
import com.lanrera.embedbrow.GoDBWrap;

import java.io.IOException;
import java.io.InputStream;

public class BtThreadReader
    extends
        Thread
{
    InputStream is;
    GoDBWrap g = null;
    /**
     * Volatile so a clear from another thread is seen, but it is read only between reads, so a
     * blocked read must return before the loop stops.
     */
    public volatile boolean shouldRun = true;
    BtThreadReader(InputStream _is, GoDBWrap _g)
    {
        is = _is;
        g = _g;
    }
    @Override
    public void run()
    {
        Log.d("GoDB","inside run()()");
        int read = 0; 
        int maxbytesToRead = 1024;
        byte[] b = new byte[maxbytesToRead];
        while(shouldRun){
            try
            {
                // Blocks until data arrives; a negative count means end of stream.
                read = is.read(b, 0, b.length);
                if(read < 0)
                    break;
                if(read > b.length)
                {
                    Log.e("GoDB", "Critical error BT read returned " + read + " bytes for a buffer of "+ b.length+" " +
                    		"trimming the read data to input buffer size. This may cause data loss issues");
                    read = b.length;
                }
                String data = GUtils.escapeGoDBStringBin(b, 0, read);
                if(g != null)
                {
                    g.postNotify(g.tbc, 221, 1, "data", data);
                }
            }
            catch(IOException e)
            {
                Log.e("GoDB", "BT read failed " + e.toString());
                break;
            }
        }
        Log.d("GoDB","outside run()()");
    }
}
