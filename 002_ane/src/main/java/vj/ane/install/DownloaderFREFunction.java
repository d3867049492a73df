/*
 * Reads six ActionScript arguments in the order offset, total size, storage, root URL, file list
 * and URL count, then hands them to a new Downloader along with the current activity. The function
 * returns null every time, so progress or completion is not reported through this call.
 */
package vj.ane.install;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import vj.ane.Logger;

public class DownloaderFREFunction implements FREFunction {
	private static final String TAG = "DownloaderFREFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Logger.d(TAG, "[Downloader]");

		// Anything but six arguments only logs.
		if(args.length == 6){
			Downloader downloader = new Downloader();
			int offset = 0;
			int totalSize = 0;
			int urlNum = 0;
			String rootUrl = null;
			String fileList = null;
			String storage = null;
			// The reads run in order, so any failed read leaves rootUrl, fileList or the count at
			// its default, and the check below then skips the download.
			try {
				offset = args[0].getAsInt();
				Logger.d(TAG, "offset : "+offset);
				totalSize = args[1].getAsInt();
				Logger.d(TAG, "totalSize : "+totalSize);
				storage = args[2].getAsString();
				Logger.d(TAG, "storage : "+storage);
				rootUrl = args[3].getAsString();
				Logger.d(TAG, "rootUrl : "+rootUrl);
				fileList = args[4].getAsString();	
				Logger.d(TAG, "urls : "+fileList);
				urlNum = args[5].getAsInt();
				Logger.d(TAG, "urlNum : "+urlNum);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (FRETypeMismatchException e1) {
				e1.printStackTrace();
			} catch (FREInvalidObjectException e1) {
				e1.printStackTrace();
			} catch (FREWrongThreadException e1) {
				e1.printStackTrace();
			}

			// 引数が不正な場合はダウンロードしない
			if(rootUrl != null && fileList != null && urlNum > 0){
				downloader.download(context.getActivity(), offset, totalSize, urlNum, rootUrl,fileList, storage);
			}
			
		}else{
			Logger.d(TAG, "arguments error");
		}
		
		return null;
	}

}
