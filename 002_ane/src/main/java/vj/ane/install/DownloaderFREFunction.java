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

		// Argument order is offset, total size, storage path, root URL, file list, file count,
		// which differs from the Downloader parameter order.
		if(args.length == 6){
			Downloader downloader = new Downloader();
			int startIndex_ = 0;
			int maxFileSize_ = 0;
			int maxWarFileNum_ = 0;
			String warPath_ = null;
			String filePath_ = null;
			String extensionPath_ = null;
			// The reads run in order, so any failed read leaves warPath, filePath or the count at
			// its default, and the check below then skips the download.
			try {
				startIndex_ = args[0].getAsInt();
				Logger.d(TAG, "offset : "+startIndex_);
				maxFileSize_ = args[1].getAsInt();
				Logger.d(TAG, "totalSize : "+maxFileSize_);
				extensionPath_ = args[2].getAsString();
				Logger.d(TAG, "storage : "+extensionPath_);
				warPath_ = args[3].getAsString();
				Logger.d(TAG, "rootUrl : "+warPath_);
				filePath_ = args[4].getAsString();	
				Logger.d(TAG, "urls : "+filePath_);
				maxWarFileNum_ = args[5].getAsInt();
				Logger.d(TAG, "urlNum : "+maxWarFileNum_);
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
			if(warPath_ != null && filePath_ != null && maxWarFileNum_ > 0){
				downloader.download(context.getActivity(), startIndex_, maxFileSize_, maxWarFileNum_, warPath_,filePath_, extensionPath_);
			}
			
		}else{
			Logger.d(TAG, "arguments error");
		}
		
		return null;
	}

}
