/*
 * Fetches text from a URL and returns it as one string, either straight from the network or
 * through a FileCache file keyed by the URL. The cached variant deletes a file older than expire,
 * then reads the file or, when opening fails, downloads into it and reads it back. Both variants
 * return an empty string when nothing could be read, and they join lines with no separators.
 */
package com.obvotra.components.internet;

import android.content.Context;

import com.obvotra.components.utils.FileCache;
import com.obvotra.components.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;

/**
 * The object that manages the loading of the xml from the internet
 * 
 */
public class XmlLoader {

    FileCache fileCache;

    public XmlLoader(Context co) {
        fileCache = FileCache.getInstance(co);
    }

    /**
     * expire is an age in milliseconds. With 3600000 and a file last modified two hours ago, the
     * file is deleted and fetched again.
     */
    public String getXml(String url, Long expire){
    	Utils.log_d("XmlLoader","URL getxml "+url);
    	File f=fileCache.getFile(url);
    	BufferedReader r=null;

    	//from SD cache
    	if(f!=null && f.lastModified()+expire < System.currentTimeMillis())
    		f.delete();
        // Opening fails for a missing or just-deleted file, and that failure is what sends control
        // to the download branch.
        try {
        	r = new BufferedReader(new InputStreamReader(new FileInputStream(f)));        	
        } catch (Exception ex) {
        	//from web
        	try {
				URL remote = new URL(url);	        
				InputStream is = (InputStream) remote.getContent();
				OutputStream os = new FileOutputStream(f);
				// The download is written to the cache file first and then reopened, so the next
				// call within expire is served from disk.
				Utils.CopyStream(is, os);
				os.close();
				r = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			}catch (ConnectException ex1) {
				Utils.log_e("xmlloader", "Cannot connect to host "+url);
				Utils.log_printStackTrace(ex1);
			} catch (Exception e) {
				Utils.log_e("xmlloader", "Exception bringing from web "+url);
				Utils.log_printStackTrace(e);
			}
        }
        String resp = "";
        
        if (r!=null) {
        	StringBuilder total = new StringBuilder();
        	String line;
        	try {
				// readLine drops line terminators, so a body of "a\nb" comes back as "ab".
				while ((line = r.readLine()) != null) {
				    total.append(line);
				}
			} catch (IOException e) {
				Utils.log_e("XMLLoader", "Error in reading r");
			} finally {
				try {
					r.close();
				} catch (IOException e) {
					Utils.log_e("XMLLoader", "Error in closing r");
				}
			}
        	resp=total.toString();
        }
        return resp;
    }
    
    /**
     * Always goes to the network; nothing is read from or written to the cache.
     */
    public String getXml(String url){
    	BufferedReader r=null;

        try { 
			URL remote = new URL(url);	        
			InputStream is = (InputStream) remote.getContent();
			r = new BufferedReader(new InputStreamReader(is));
		}catch (ConnectException ex1) {
			Utils.log_e("xmlloader", "Cannot connect to host "+url);
			Utils.log_printStackTrace(ex1);
		} catch (Exception e) {
			Utils.log_e("xmlloader", "Exception bringing from web "+url);
			Utils.log_printStackTrace(e);
		}
        String resp = "";
        
        if (r!=null) {
        	StringBuilder total = new StringBuilder();
        	String line;
        	try {
				while ((line = r.readLine()) != null) {
				    total.append(line);
				}
			} catch (IOException e) {
				Utils.log_e("XMLLoader", "Error in reading r");
			} finally {
				try {
					r.close();
				} catch (IOException e) {
					Utils.log_e("XMLLoader", "Error in closing r");
				}
			}
        	resp=total.toString();
        }
        return resp;
    }

}
