/*
 * AIR native function that reads back an ID string written by SetUniqueIdToStorageFREFunction. It
 * takes one argument, a name prefix, and reads the first line of "<prefix>_unique_id.dat" in the
 * external storage root. If the argument count is wrong, it returns null.
 */
package vj.ane.uniqueid;

import android.os.Environment;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import vj.ane.Logger;
import vj.ane.NativeExtension;

public class GetUniqueIdFromStorageFREFunction implements FREFunction {
	
	private static final String TAG = "GetUniqueIdFromStorageFREFunction";

	@Override
    public FREObject call(FREContext context, FREObject[] args)
    {
		Logger.d(TAG, "GetUniqueIdFromStorage");
		
        if (args.length == 1)
        {
        	String fileName = "";
        	// Acts as the fallback result: if the file can't be opened or read, "0" is returned.
        	String uniqueId = "0";
    		try {
        	    	   
    		    	// For example, the argument "user" gives "user_unique_id.dat".
    		    	fileName = args[0].getAsString() + "_unique_id.dat";
    		
    		    	Logger.d(TAG, "    fileName=" + fileName);
    	    	} catch (IllegalStateException e) {
    	    		e.printStackTrace();
    	    	} catch (FRETypeMismatchException e) {
    	    		e.printStackTrace();
    	    	} catch (FREInvalidObjectException e) {
    	    		e.printStackTrace();
    	    	} catch (FREWrongThreadException e) {
    	    		e.printStackTrace();
    	    	}
    	    	
				File userDataFile = new File(Environment.getExternalStorageDirectory(), fileName);
			
				// try-with-resources closes the reader even when readLine throws, and read errors
				// are logged only in debug builds.
				try (FileReader reader = new FileReader(userDataFile)) {
    			
	    			BufferedReader buff = new BufferedReader(reader);
	    	    	
	    			// Only the first line is read, matching the single unterminated string the
	    			// setter writes.
	    			uniqueId = buff.readLine();
	    			
					reader.close();
				} catch (IOException e) {
					if (NativeExtension.DEBUG) {
						Logger.d(TAG, "GetUniqueIdFromStorage: IOException=" + e.toString());
					}
				}
			
			// An empty first line makes the function return null instead of an empty string.
			if (!"".equals(uniqueId)){
	    		try {
					return FREObject.newObject(uniqueId);
				} catch (FREWrongThreadException e) {
					Logger.d(TAG, "GetUniqueIdFromStorage: exception=" + e.toString());
				}
			}
	    	   
        } else {
        	Logger.d(TAG, "GetUniqueIdFromStorage: arguments error");
        }

        return null;
	}
}
