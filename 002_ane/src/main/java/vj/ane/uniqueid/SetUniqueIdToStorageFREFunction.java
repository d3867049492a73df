/*
 * AIR native function that stores an ID string for later reading by
 * GetUniqueIdFromStorageFREFunction. It takes two arguments, a name prefix and the ID, and writes
 * the ID to "<prefix>_unique_id.dat" in the external storage root, replacing any earlier contents.
 * It always returns null.
 */
package vj.ane.uniqueid;

import android.os.Environment;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import vj.ane.Logger;
import vj.ane.NativeExtension;

public class SetUniqueIdToStorageFREFunction implements FREFunction {
	
	private static final String TAG = "SetUniqueIdToStorageFREFunction";

	@Override
    public FREObject call(FREContext context, FREObject[] args)
    {
		Logger.d(TAG, "SetUniqueIdToStorage");
		
        if (args.length == 2)
        {
        	String fileName = "";
        	String uniqueId = "";
        	
        	try {
    	    	// The suffix must match the getter's file name, or the stored ID won't be found.
    	    	fileName = args[0].getAsString() + "_unique_id.dat";
    	    	// Each argument is converted in turn, so if the second fails, uniqueId stays empty
    	    	// while fileName is already set.
    	    	uniqueId = args[1].getAsString() ;

    	    	Logger.d(TAG, "    fileName=" + fileName + ", uniqueId=" + uniqueId);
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
		
			// FileWriter truncates any existing file, so only the latest ID is kept, with no
			// trailing newline.
			try (FileWriter writer =  new FileWriter(userDataFile)) {
				writer.write(uniqueId);
				writer.flush();
		    	writer.close();
			} catch (IOException e) {
				// Write failures are logged only in debug builds, and the script is not told that
				// the write failed.
				if (NativeExtension.DEBUG) {
					Logger.d(TAG, "SetUniqueIdToStorage: IOException=" + e.toString());
				}
			}
	    	   
        } else {
        	Logger.d(TAG, "SetUniqueIdToStorage: arguments error");
        }

        return null;
	}
}
