package com.obvotra.components.utils;

import android.content.Context;
import android.os.StatFs;

import com.obvotra.components.images.wasp.IOUtils;

import java.io.File;

/*
 * cache of files in the app
 */

public class FileCache {
    
    private File cacheDir;
    private Context context;
	private static FileCache fc= null;
    
    /**
     * gets the singleton instance of FileCache
     */
    public static FileCache getInstance(Context c)
    {
    	// Only the first caller's Context is kept. Later calls ignore c.
    	if(fc== null)
    		fc= new FileCache(c);
    	return fc;
    }

    /**
     * creates a folder where to save the files of the cache
     */
    public FileCache(Context c)
    {
    	context= c;
        //Find the dir to save cached images
        cacheDir= IOUtils.getCacheDirectory(context);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        
        //check the cache size in background
        new Thread(checkCacheSize).start();
    }
    
    /**
     * gets the file represented by the url 
     */
    public File getFile(String url){
        //files are named by the hash code of the url
        String filename=String.valueOf(url.hashCode());
        // Two URLs with the same hashCode map to the same cache file.
        File f = new File(cacheDir, filename);
        return f;
        
    }
    
    private Runnable checkCacheSize = new Runnable() {
		@Override
		public void run() {	
			// The cache is cleared if it is over 50 MB (52,428,800 B) while free space is under
			// 200 MB (209,715,200 B), or if it is over 200 MB regardless of free space.
			if(context != null)
			{
				long cache_size= dirSize(cacheDir);
		    	try{
		    		if( (context != null) && (IOUtils.getCacheDirectory(context) != null))
		    		{
			    		StatFs stat  = new StatFs(IOUtils.getCacheDirectory(context).getAbsolutePath());
			    		
			        	//count the free space of the sdcard
			        	double sdAvailSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
			        	//if the cache is over 50mb and there is less than 200mb of free space
			        	if( (cache_size > 50*1024*1024) && (sdAvailSize < 200*1024*1024) )
			    		{
			        			clear(context); //clear cache
			    			
			    		}
		
		        		Utils.log_i("filecache", " free: "+ sdAvailSize + " cachedir:"+cacheDir+" size:"+ cache_size+"B");
		    		}
		    	}
		    	catch(IllegalArgumentException e)
		    	{
		    		Utils.log_e("filecache", "Error checking available space");
		    	}
		    	
				if(cache_size > 200*1024*1024) // if cache over 200mb
				{
					clear(context);
				}
			}

			
	}};
	
    /**
     * clears all cache, independently on how much space it occupies
     */
    public void clear(Context c) {
    	if(cacheDir == null)
    		cacheDir= IOUtils.getCacheDirectory(c);
    	clearDir(cacheDir);
    	

    }
    
    /**
     * Only the contents of dir are deleted, not dir itself. Subdirectories are emptied first so
     * that deleting them can succeed.
     */
    public void clearDir(File dir)
    {
    	if(dir != null)
		{
    		File[] files= dir.listFiles();
    		if(files != null)
    		{
    			if(files.length>0)
    			{
            		for(int i=0; i<files.length; i++)
        			{
            			File f= files[i];
            			if(f==null) return;
        				if(f.isDirectory()) clearDir(f);
        				boolean ok= f.delete();
    					if(!ok)
    						Utils.log_e("FileCache", "Cache File not deleted "+f.getName());
        			}	
    			}
    		}
		}	
    }
    
    /**
     * get the size in bytes of a dir and all subdirs
     */
    private static long dirSize(File dir) {
    	// The total is a recursive sum of file lengths in bytes. It is 0 for a missing directory
    	// or one that cannot be listed.
    	long l;
            if (dir.exists() && dir.listFiles()!=null) {
                l=0;
                File[] fileList=dir.listFiles();
                if(fileList!=null) {
	                for (int i=0; i<fileList.length; i++)
	                {
	                        if(fileList[i].isDirectory())
	                        {
	                            l +=dirSize(fileList[i]);
	                        }
	                        else
	                        {
	                            l +=fileList[i].length();
	                        }
	                }
	                return l;
                }
            }
            else
            {
                l=0;
            }
            return l;
    }
}
