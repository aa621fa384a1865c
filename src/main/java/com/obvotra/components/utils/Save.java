/*
 * Picks unique file names and numbered temp slots, then writes bitmaps or streams to disk, copies
 * finished temp files out and asks the media scanner to index them. selectFilename stamps a name
 * with the current time and adds _1, _2 and so on until no file in the folder has that name. The
 * five-argument selectTempFilename cycles numbered temp files and prunes half of them at set
 * counts through deleteTempFiles. saveToFolder writes a bitmap as JPEG, and copyFromTemp copies a
 * file out to a public folder through copyFile. saveToFolder and copyFromTemp report failure as a
 * short toast with a tag, a logged stack trace and a false result rather than an exception.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.obvotra.components.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Save {
	
	/**
	 * Returns only the file name, not the folder. With name img and extension png, where T is the
	 * stamp, it tries img_T.png, then img_T_1.png, img_T_2.png, and so on. A null or empty path
	 * falls back to a folder named after name under the public Pictures directory. A folder that
	 * still is not a directory falls back under the download cache directory. The folder actually
	 * used is not returned.
	 */
	public static String selectFilename (Context context, String path, String name, String extension){
		// The stamp is read once, so every numbered try in the loop below shares it.
		String timeDate = getDateString();
        String filename = name + "_" + timeDate + "." + extension;
        
        File dir, tmp;

        if(path==null || path.equals("")) {
        	Toast.makeText(context, context.getString(R.string.error_short) + " PATH_PROBLEM", Toast.LENGTH_SHORT).show();
        	path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + name;
        }

        dir = new File(path);
        // The result of mkdirs is not checked; the isDirectory test below catches a folder that
        // still does not exist or is a plain file.
        if (!dir.exists())
        	dir.mkdirs();
        
        if (!dir.isDirectory()){
        	// A failure to show the toast is only logged; the fallback path below is taken either
        	// way.
        	try { Toast.makeText(context, context.getString(R.string.error_short) + " DIR_CREATION_PROBLEM", Toast.LENGTH_SHORT).show(); }
        	catch (Exception e) {Utils.log_e("save", "error in saving " + dir.getAbsolutePath()); }
        	path = Environment.getDownloadCacheDirectory().getAbsolutePath() + "/" + name;
        }
        
        
        tmp = new File(path, filename);
        int i=0;
        // The search stops at the first suffix whose file is missing. If _1 was removed while _2
        // exists, _1 is picked again.
        while (tmp.exists()){
        	i++;
        	filename = name + "_" + timeDate + "_" + Integer.toString(i) + "." + extension;
        	tmp = new File(path, filename);
        }
        return filename;
	}
	
	/**
	 * Formats the current time as year, month, day, hour, minute and second, two digits each with
	 * no separators. Locale.US keeps the digits ASCII whatever the device locale is. The logged
	 * and returned strings format the same instant c.
	 */
	public static String getDateString(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyMMddHHmmss",Locale.US);
        Utils.log_i("save", "timedate " + dateformat.format(c.getTime()));
        String timeDate = dateformat.format(c.getTime());
        return timeDate;
		
	}
	
	
	/**
	 * Returns the full path of the lowest-numbered tmp_name file that does not exist yet, starting
	 * at tmp_name0. It uses the same fallback folders as selectFilename. Because the search always
	 * restarts at 0 and the thresholds below delete older ranges, the files form a ring of reused
	 * slots.
	 */
	public static String selectTempFilename (Context context, String path, String tmp_name, String extension, int MaxFileNo){
		
        File dir, tmp;

        if(path==null || path.equals("")) {
        	Toast.makeText(context, context.getString(R.string.error_short) + " SAVETEMP PATH_PROBLEM", Toast.LENGTH_SHORT).show();
        	path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + tmp_name;
        }

        dir = new File(path);
        if (!dir.exists())
        	dir.mkdirs();
        
        if (!dir.isDirectory()){
        	try { Toast.makeText(context, context.getString(R.string.error_short) + " SAVETEMP DIR_CREATION_PROBLEM", Toast.LENGTH_SHORT).show(); }
        	catch (Exception e) {Utils.log_e("savetemp", "error in saving temp " + dir.getAbsolutePath());}
        	path = Environment.getDownloadCacheDirectory().getAbsolutePath() + "/" + tmp_name;
        	tmp = new File(path);
        }

        int i=0;

        // A null or empty extension drops the dot, giving tmp_name0, tmp_name1. deleteTempFiles
        // builds names the same way, so it hits the same files.
        if(extension != null&&!extension.equals(""))
        	tmp = new File(path, tmp_name + i+"."+extension);
        else
        	tmp = new File(path, tmp_name+i);
        Utils.log_d("save", tmp.getAbsolutePath() + " exists " + tmp.exists());
        while (tmp.exists()){
        	i++;
        	if(extension != null&&!extension.equals(""))
        		tmp = new File(path, tmp_name + i+"."+extension);
        	else
        		tmp = new File(path, tmp_name + i);
        	
        	Utils.log_d("save", tmp.getAbsolutePath() + " exists " + tmp.exists());
        }
        
        // Integer halves, for example MaxFileNo=10: at i=10 indices 0..5 are deleted, at i=5
        // indices 6..10 are deleted, so the search stops at 5 and at 10 again each round. The
        // index being returned is never in the deleted range. With an odd MaxFileNo=7 the ranges
        // are 0..3 and 4..7.
        if (i==MaxFileNo){
        	// Pruning fires only when the free index equals a threshold exactly. An index found
        	// above MaxFileNo leaves every file in place.
        	deleteTempFiles(path, tmp_name, extension, 0, MaxFileNo/2+1);
        }
        else if (i==MaxFileNo/2)
        	deleteTempFiles(path, tmp_name, extension, (MaxFileNo/2+1), MaxFileNo+1);
        
        
        Utils.log_d("save", "tmp path " + tmp.getAbsolutePath());
        // Unlike selectFilename, this returns the full absolute path.
        return tmp.getAbsolutePath();
	}
	
	
	/**
	 * Deletes indices start through end-1, with end excluded. File.delete just returns false for a
	 * missing file, so gaps in the range pass without error.
	 */
	public static void deleteTempFiles(String path, String tmp_name, String extension, int start, int end){
		for (int i=start;i<end;i++){
			File tmp;
			if(extension != null&&!extension.equals(""))
        		tmp = new File(path, tmp_name + i+"."+extension);
        	else
        		tmp = new File(path, tmp_name+i);
			tmp.delete();
		}
	}
	
	
	/**
	 * Overwrites path with the stream's bytes and closes both streams. An IOException is only
	 * logged and the method returns normally, so a caller cannot tell a partial write from a
	 * complete one.
	 */
	public static void saveFile(Context context, InputStream is, String path){
		
		File file = new File(path);
    	
    	try {
	    	FileOutputStream fos = new FileOutputStream(file);
	    	
	    	int read =-1;
	    	byte[] buff = new byte[1024];
	    	// read returns how many bytes it filled, so a short last chunk writes only those bytes
	    	// from the buffer.
	    	while ((read = is.read(buff))!=-1)
	    		fos.write(buff,0,read);
	    	fos.close();
	    	is.close();
			
		} catch (IOException e) {
			Utils.log_printStackTrace(e);
			return;
		}
	}


	/**
	 * Gives the same timestamped unique name as selectFilename, not a full path, and does no
	 * pruning, unlike the five-argument overload.
	 */
	public static String selectTempFilename (Context context, String path, String name, String extension){
		return selectFilename(context, path, name, extension);
	}
	
	
	/**
	 * Writes bmp as JPEG at quality 100 to path/filename, replacing any file of that name. The
	 * folder must already exist, or opening the stream fails and the method returns false with the
	 * FILE_NOT_FOUND toast. The media scan and the saved toast both run only when debug is true.
	 */
	public static boolean saveToFolder (Context context, Bitmap bmp, String path, String filename, boolean debug) {
				
		if (bmp!=null) {
			File file = new File(path, filename);    
			try {
				FileOutputStream fos = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				// The empty callback means the scan is only requested; nothing waits for it to
				// finish.
				if (debug) MediaScannerConnection.scanFile(context, 
						new String[] { file.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
					
							public void onScanCompleted(String path, Uri uri) {
							}
						});
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own tag.
				Toast.makeText(context, context.getString(R.string.error_short) +  " FILE_NOT_FOUND", Toast.LENGTH_SHORT).show();
				Utils.log_printStackTrace(e);
				return false;
			} catch (IOException e) {
				Toast.makeText(context, context.getString(R.string.error_short) + " IO_EXCEPTION", Toast.LENGTH_SHORT).show();
				Utils.log_printStackTrace(e);
				return false;
			} catch (Exception e) {
				Toast.makeText(context, context.getString(R.string.error_short) + " EXCEPTION", Toast.LENGTH_SHORT).show();
				Utils.log_printStackTrace(e);
				return false;
			}
			
			if (debug) Toast.makeText(context, context.getString(R.string.saved), Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(context, context.getString(R.string.error_short) + " BMP_NULL_ERROR", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Copies cachepath/cachefileName to path/fileName and always requests a media scan of the
	 * copy; debug controls only the success toast. An empty path falls back to a folder named
	 * after the app under the public Pictures directory. A null path throws NullPointerException
	 * at the equals call, before the try block.
	 */
	public static boolean copyFromTemp(Context context,String cachepath, String cachefileName, 
			String path,String fileName, boolean debug){
		
		if(path.equals("")) path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + context.getString(R.string.app_name);
		new File(path).mkdirs();
		
		File input = new File(cachepath, cachefileName);
		File output = new File(path,fileName);
		
		try {
			// A failing copy jumps to a catch block, so no scan is requested for a missing or
			// partial output.
			copyFile(input, output);
			MediaScannerConnection.scanFile(context, 
					new String[] { output.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
					
							public void onScanCompleted(String path, Uri uri) {
							}
						});
		}
		catch (FileNotFoundException e) {
			Toast.makeText(context, context.getString(R.string.error_short) +  " FILE_NOT_FOUND", Toast.LENGTH_SHORT).show();
			Utils.log_printStackTrace(e);
			return false;
		} catch (IOException e) {
			Toast.makeText(context, context.getString(R.string.error_short) + " IO_EXCEPTION", Toast.LENGTH_SHORT).show();
			Utils.log_printStackTrace(e);
			return false;
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.error_short) + " EXCEPTION", Toast.LENGTH_SHORT).show();
			Utils.log_printStackTrace(e);
			return false;
		}
		
		
		if(debug) 
			Toast.makeText(context, context.getString(R.string.saved), Toast.LENGTH_SHORT).show();
		
		return true;
		
	}
	
	/**
	 * IOExceptions from opening or transferring are logged here and rethrown, so a caller sees
	 * the copy fail.
	 */
	public static void copyFile(File src, File dst) throws IOException {
	    // Both channels start null so the finally block closes only what was opened. If opening
	    // dst fails, the already open source channel is still closed.
	    FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			Utils.log_printStackTrace(e);
			throw e;
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
	
	/**
	 * Request code for the folder picker started below; a result arriving with this code belongs
	 * to that picker.
	 */
	public static final int CHANGE_DIR = 0;
	
	/**
	 * Starts the folder picker with the current folder in the actualDir extra and returns an empty
	 * string at once. The chosen folder comes back later through the activity's result callback
	 * with CHANGE_DIR, not through this return value.
	 */
	public static String changeDefaultFolder (Activity activity, String actual){
		Intent chooseFile = new Intent(activity, com.obvotra.components.utils.DirectoryPicker.class);
		chooseFile.putExtra("actualDir", actual);
		activity.startActivityForResult(chooseFile,CHANGE_DIR);
		return "";
	}
	
	
}
