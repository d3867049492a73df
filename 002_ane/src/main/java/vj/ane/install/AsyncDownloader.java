/*
 * Downloads one or more packed archives over a raw HTTP/1.1 socket on an AsyncTask background
 * thread and unpacks them into app storage as the bytes arrive. The constructor turns a
 * CRLF-separated list into url/version pairs, and doInBackground checks free space and then runs
 * downloadCore once per URL. downloadCore sends a Range request and splits the byte stream into
 * the HTTP header, optional multipart part headers and body chunks. It feeds each body chunk to
 * onReceiveData, a state machine that reads one FileHeader, then alternating FileIndex records and
 * file contents, each written to a file named by its index. After each finished file a progress
 * file records the resume offset, and status events for progress, completion, errors and cancel go
 * to NativeExtension.context_.
 */
package vj.ane.install;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import vj.ane.Logger;
import vj.ane.NativeExtension;

/**
 * All parse state lives in the fields below and is shared by the methods; it is reset by each
 * response or part header, and an AsyncTask runs only once, so a new instance is needed for every
 * download run.
 */
public class AsyncDownloader extends AsyncTask<Void, Void, Boolean>
{
	private static final String TAG              = "AsyncDownloader";
    /**
     * Capacity of each header buffer, for the HTTP header and for a part header, including the NUL
     * stored after the terminator.
     */
    private static final int    HEADER_SIZE      = 16 * 1024;
    /**
     * Bytes asked for per socket read; the free-space check runs once for each read of up to this
     * size.
     */
    private static final int    BUFFER_SIZE      = 8 * 1024;
    /**
     * 25 MiB that setStorage keeps free on top of the bytes it is asked for.
     */
    private static final long  SPARE_SIZE       = 25 * 1024 * 1024;
	
	private Activity activity_;
    /**
     * Progress events are throttled to one STATUS_PROGRESS per 128 KiB or more of body data,
     * counted in currDispatchByte_.
     */
    long dispatchByte_ = 128 * 1024;
    long currDispatchByte_ = 0;
    private int totalByte_;// total size (across all files)
    private int currByte_;// current size (expanded)
    /**
     * Body length of the current response or part: Content-Length, or end - start + 1 taken from
     * Content-Range.
     */
    private int totalBodyByte_ = 0;
    /**
     * Value of currByte_ at which the current section (file header, file index or file contents)
     * ends.
     */
    private int nextByte_;
    /**
     * Full resource size, taken from after the slash in Content-Range and written to the progress
     * file.
     */
    private int totalLength_ = 0;
    private int currUrlIndex_;
    private int urlNum_;
    private String[] urls_;
    private String[] versions_;
    private File progressFile_;
    private int currIndex_;
    /**
     * Collects FileHeader bytes that arrive split across reads; currFileHeader_ counts how many
     * are already stored.
     */
    private byte[] fileHeaderBuf_ = new byte[FileHeader.getThisSize()];
    private int currFileHeader_;
    /**
     * Same role for a FileIndex, with currIndex_ as its fill count.
     */
    private byte[] indexBuf_ = new byte[FileIndex.getThisSize()];
    /**
     * Open only from the point a FileIndex is parsed until that file's contents end;
     * downloadCore's finally closes it if a transfer stops midway.
     */
    private FileOutputStream fos_;
    private int offset_;// current download size (not expanded)
    /**
     * Position in the whole resource where the current part's body starts; it is added to
     * nextByte_ to record a resume offset.
     */
    private int bodyOffset_;
    private byte[] lineSeparator_ = new byte[]{0x0D, 0x0A};
    private String storage_;
    private int rootUrlLen_;
    /**
     * False until the FileHeader at the start of the body is consumed; only a 200/206 main header
     * resets it, so part headers keep its state.
     */
    private boolean doneReadFileHeader_;
    private int totalCurrByte_;// current size (across all files)
	
	/**
	 * Splits fileList into alternating lines, a URL suffix then its version; for example lines
	 * a.bin, 3, b.bin, 4 with urlNum 2 give urls rootUrl+a.bin and rootUrl+b.bin with versions 3
	 * and 4. fileList may hold at most urlNum pairs, or the array stores overrun; a trailing URL
	 * with no version line keeps a null version.
	 */
	public AsyncDownloader(Activity activity, int offset, int totalByte, int urlNum, String rootUrl, String fileList, String storage)
	{
        activity_ = activity;
        storage_ = storage;
        totalByte_ = totalByte;
        bodyOffset_ = offset;
        offset_ = offset;
        // Progress starts from the resume offset, so bytes finished in an earlier run count toward
        // the total.
        totalCurrByte_ = offset;
        
        // 保存領域の作成
        progressFile_ = new File(activity_.getFilesDir(), NativeExtension.PROGRESS_FILE_NAME);
        
        String LINE_SEPARATOR = null;
        
        try {
			LINE_SEPARATOR = new String(lineSeparator_, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();// ここには来ない
			
			return;
		}
		
        urlNum_ = urlNum;
        urls_ = new String[urlNum];
        versions_ = new String[urlNum];
        currUrlIndex_ = 0;
        
        boolean forUrl = true;
        int versionIndex = 0;
        
        // String.split drops trailing empty strings, so a final CRLF adds no entry.
        String[] tmpArray = fileList.split(LINE_SEPARATOR);
        
        for(String str : tmpArray) {

            if(forUrl) {
                urls_[versionIndex] = rootUrl + str;
                
                if(NativeExtension.DEBUG) Logger.d(TAG, "url : " + urls_[versionIndex]);
                
                forUrl = false;
                
            } else {
            	
            	versions_[versionIndex] = str;
            	
                if(NativeExtension.DEBUG) Logger.d(TAG, "ver : " + versions_[versionIndex]);
                
                versionIndex++;
                forUrl = true;
            }
        }
        
        // Kept so getRelativeUrl can strip the prefix again.
        rootUrlLen_ = rootUrl.length();
	}

    /**
     * called by JAVA background thread
     */
    private String getUrl()
    {
        return urls_[currUrlIndex_];
    }


    // android もしくは android_extをリソースフォルダ名で返す
    private String getResourcePathFromUrl()
    {
        // デフォルトはandroid
        String resourceFolderName = "android";

        // urlにandroid_extが含まれるならば、resourceFolderNameはandroid_extとみなす
        if (getUrl().indexOf("android_ext") >= 0) {
            resourceFolderName = "android_ext";
        }

        Logger.d("[check resourceFolder] : " + resourceFolderName);

        return resourceFolderName;
    }

    /**
     * called by JAVA background thread
     */
    private String getVersion()
    {
        return versions_[currUrlIndex_];
    }
    
    /**
     * called by JAVA background thread
     */
    private String getRelativeUrl() {
    	
    	// Removes the root prefix the constructor prepended, giving back the fileList entry.
    	return getUrl().substring(rootUrlLen_);
    }

	/**
	* called by JAVA background thread
	*/
    private boolean writeProgressFile(String data)
    {
        // Overwrites the progress file, since FileWriter is opened without append, with the
        // VERSION_STRING line, the caller's data and then the resource folder name. Returns false
        // when progressFile_ is null or writing fails; a failure also dispatches STATUS_ERROR with
        // storage_ as payload.
        boolean ret = false;
        
        if(progressFile_ != null)
        {
            try (FileWriter fw = new FileWriter(progressFile_))
            {
            	StringBuffer sb = new StringBuffer(NativeExtension.VERSION_STRING + "\n");
            	sb.append(data + "\n");
            	sb.append(getResourcePathFromUrl());
            	
            	data = sb.toString();
            	
                fw.write(data);
                fw.flush();
                fw.close();

                ret = true;
            }
            catch(IOException e)
            {
                if (NativeExtension.DEBUG) Logger.d(TAG, "IOException : " + e.toString());
                
                NativeExtension.context_.dispatchStatusEventAsync(storage_, NativeExtension.STATUS_ERROR);
            }
        }
        return ret;
    }

    /**
     * called by JAVA background thread
     */
    private int isChar(char c, String str) {

        // Returns 1 when c occurs in str and 0 otherwise; convertHeader compares the result with
        // 1.
        boolean ret = false;

        // 文字列の長さ
        int strLength = str.length();

        for(int i = 0; i < strLength; i++) {

            if(c == str.charAt(i)) {
                ret = true;
                break;
            }
        }
        return  ret ? 1 : 0;
    }

    /**
     * called by JAVA background thread
     */
    private String convertHeader(String header_) {

        // 区切り記号
        String splitChars = ";: =";
        // 文字列の長さ
        int len = header_.length();
        //
        char lastc = '\0';
        // 解析用データ
        StringBuffer cv_header = new StringBuffer("");

        // At the top of each pass j equals cv_header's length: a skipped space does j-- so the
        // loop's j++ cancels it, and an overwrite does j-- so setCharAt hits the last appended
        // char. For example, Content-Range: bytes 0-9/20 becomes content-range:bytes 0-9/20,
        // because the space after the colon is dropped and the one after bytes stays, as s is not
        // a separator.
        for(int i = 0, j = 0; i < len; i++, j++) {

            // もし、直前の文字が[;: =]のいずれかで、カレントが半角スペースの場合はスキップ
            if(isChar(lastc, splitChars) == 1 && header_.charAt(i) == ' ') {
                // フォーカスを移す
                j--;
                // lastc is not updated here, so a whole run of spaces after a separator is
                // dropped.
                continue;
            }

            // カレントが=で、直前の文字が半角スペースの場合で -1 をする
            // もしくは直前の文字が半角スペースで、カレントが\rの場合で -1 をする
            if((header_.charAt(i) == '=' && lastc == ' ') || (header_.charAt(i) == '\r' && lastc == ' ')) {
                // フォーカスを移す
                j--;
                // Replaces the space just appended with the = or CR, so a =b becomes a=b and a
                // space before CR disappears; neither char needs lowercasing.
                cv_header.setCharAt(j, header_.charAt(i));
            } else {
                // すべての大文字を小文字に変換する
                cv_header.append(Character.toLowerCase(header_.charAt(i)));
            }
            // Set from the raw input char, so the separator test sees the original character even
            // when it was lowercased or replaced a space.
            lastc = header_.charAt(i);
        }

        return cv_header.toString();
    }


	/**
	* called by JAVA background thread
	*/
    private int onCompleteDownloadHandler(String ver)
    {
	    // ローカルに情報を保存
        String LINE_SEPARATOR = System.getProperty("line.separator");
        // After this the progress file holds the version, PROGRESS_INSTALL_SUCCESS and the output
        // directory in place of a resume offset.
        String tmpStr = ver + LINE_SEPARATOR + NativeExtension.PROGRESS_INSTALL_SUCCESS + LINE_SEPARATOR + getFilesDir().getAbsolutePath();
        // 保存
        writeProgressFile(tmpStr);


        // Sent outside the 128 KiB throttle, so the last progress reported carries the final
        // count.
        NativeExtension.context_.dispatchStatusEventAsync(totalCurrByte_ + " " +totalByte_, NativeExtension.STATUS_PROGRESS);



        // Always 0, so downloadCore leaves its read loop with no error.
        return 0;
	}

	/**
	* called by JAVA background thread
	*/
    private int onReceiveHttpHeader(byte[] raw_header, int head_size) throws UnsupportedEncodingException
    {
    	
		// Returns 0 for status 200 or 206 and 1 otherwise; with no status line the status stays 0
		// and the header fails.
		int errno = 0;
        String LINE_SEPARATOR = new String(lineSeparator_, "UTF-8");
        
        // Copies head_size bytes, which excludes the NUL that downloadCore stored after the
        // terminator.
        byte[] tmp_header = new byte[head_size];
		
        for(int i = 0; i < head_size; i++) {
            tmp_header[i] = raw_header[i];
        }

        String header = new String(tmp_header, "UTF-8");
		
        if(NativeExtension.DEBUG) Logger.d(TAG, "\n<--------- Raw Http response header -------->\n");
        
        if(NativeExtension.DEBUG) Logger.d(TAG, header);
		
        if(NativeExtension.DEBUG) Logger.d(TAG, "<--------------------------------------->\n");
		
        // After normalising, the matches below can use fixed lowercase keys with no space after
        // the colon.
        header = convertHeader(header);


        if(NativeExtension.DEBUG) {
            Logger.d(TAG, "\n<--------- Converted Http response header -------->\n");
            Logger.d(TAG, header);
            Logger.d(TAG, "<--------------------------------------->\n");
        }
        		
        String[] parseHeader = header.split(LINE_SEPARATOR);

        boolean http_flag = false;
        boolean content_flag = false;
        boolean accept_flag = false;
        int http_status = 0;
		
        for(String str : parseHeader) {
			
            // Each line feeds at most one of the three checks, and each check is taken only for
            // its first matching line.
            boolean cont = false;
			
            // The space after 1.1 survives convertHeader because 1 is not a separator, so http/1.1
            // 206 partial content splits into a code of 206; other HTTP versions are not
            // recognised.
            if(!http_flag && !cont && str.indexOf("http/1.1 ") >= 0) {
				
                String[] tmp_str = str.split(" ");
							
                if(tmp_str.length >= 2) {
					
                    http_status = Integer.parseInt(tmp_str[1]);
                    http_flag = true;
                    cont = true;
                }
            }
			
            if(!content_flag && !cont) {
				
                int length_idx = str.indexOf("content-length:");
							
                if(length_idx >= 0) {
					
                    // 15 is the length of content-length:, so content-length:1234 gives 1234. For
                    // a multipart reply this is the size of the whole multipart body.
                    String str_tmp = str.substring(length_idx + 15);
					
                    totalBodyByte_ = Integer.parseInt(str_tmp);
                    content_flag = true;
                    cont = true;
                }
            }
			
            if(!accept_flag && !cont) {
				
                // Both this branch and the content-length branch set totalBodyByte_, so whichever
                // line comes later decides it.
                int length_idx = str.indexOf("content-range:bytes ");
				
                if(length_idx >= 0) {
					
                    // 20 is the length of content-range:bytes ; for content-range:bytes
                    // 100-199/1000 this gives start 100, end 199, totalLength_ 1000 and
                    // totalBodyByte_ 100.
                    String str_tmp = str.substring(length_idx + 20);
                    String[] tmp_str = str_tmp.split("-");
                    
                    if(tmp_str.length == 2) {
						
                        int offset = Integer.parseInt(tmp_str[0]);
                        tmp_str = tmp_str[1].split("/");
                        
                        if(tmp_str.length == 2) {
							
                            int end = Integer.parseInt(tmp_str[0]);
                            
                            totalLength_ = Integer.parseInt(tmp_str[1]);
                            totalBodyByte_ = end - offset + 1;
                            accept_flag = true;
                        }
                    }
                }
            }

        }
		
        if(NativeExtension.DEBUG) Logger.d(TAG, "totalSize " + totalLength_);
        
        if(NativeExtension.DEBUG) Logger.d(TAG, "totalBodySize " + totalBodyByte_);
		
        if(http_status != 200 && http_status != 206) {
			
            if(NativeExtension.DEBUG) Logger.d(TAG, "HTTP STATUS ERROR : code is " + http_status);
            
            errno = 1;
            
        } else {
			
            // Prepares for a fresh body: a FileHeader comes first, so the first boundary is its
            // size, and the body counts from the start of the resource unless a part header later
            // sets bodyOffset_.
            doneReadFileHeader_ = false;
            currFileHeader_ = 0;
            currIndex_ = 0;
            currByte_ = 0;
            nextByte_ = FileHeader.getThisSize();
            bodyOffset_ = 0;
        }
		
        return errno;
    }

	/**
	* called by JAVA background thread
	*/
    private int onReceiveSepaHttpHeader(byte[] raw_header, int head_size) throws UnsupportedEncodingException {
        // Stays -1 unless a content-range line is parsed, and downloadCore stops on any nonzero
        // value.
        int errno = -1;
        
        String LINE_SEPARATOR = new String(lineSeparator_, "UTF-8");
        
        byte[] tmp_header = new byte[head_size];
        
        for(int i = 0; i < head_size; i++)
        {
            tmp_header[i] = raw_header[i];
        }

        String header = new String(tmp_header, "UTF-8");

        if(NativeExtension.DEBUG) {
            Logger.d(TAG, "\n<--------- Row Http response header -------->\n");
            Logger.d(TAG, header);
            Logger.d(TAG, "<--------------------------------------->\n");
        }

        header = convertHeader(header);

        if(NativeExtension.DEBUG) {
            Logger.d(TAG, "\n<--------- Converted Http response header -------->\n");
            Logger.d(TAG, header);
            Logger.d(TAG, "<--------------------------------------->\n");
        }

        String[] parseQuery = header.split(LINE_SEPARATOR);
        
        boolean hasRangeHeaderValue = false;
        
        for(String query : parseQuery) {
            
            if(!hasRangeHeaderValue) {
                
                int index = query.indexOf("content-range:bytes ");
                
                if(index >= 0) {
                    String str = query.substring(index + 20);
                    String[] tmp_str = str.split("-");
                    
                    if(tmp_str.length == 2) {
                        bodyOffset_ = Integer.parseInt(tmp_str[0]);
                        tmp_str = tmp_str[1].split("/");
                        
                        if(tmp_str.length == 2) {
                            int end = Integer.parseInt(tmp_str[0]);
                            totalLength_ = Integer.parseInt(tmp_str[1]);
                            totalBodyByte_ = end - bodyOffset_ + 1;
                            
                            if(NativeExtension.DEBUG) {
                             
                                Logger.d(TAG, "totalLength : " + totalLength_);
                                Logger.d(TAG, "totalBodyByte : " + totalBodyByte_);
                                Logger.d(TAG, "bodyOffset : " + bodyOffset_);
                            }
                            
                            errno = 0;
                            
                            // A part starting at 0 is the FileHeader range, so its first section
                            // is a FileHeader. A part starting later begins at a recorded resume
                            // offset, which points at a FileIndex. doneReadFileHeader_ is left as
                            // it is, so the header read in the first part lets the second part go
                            // straight to index parsing.
                            currByte_ = 0;
                            
                            if(bodyOffset_ > 0) {
                                
                                nextByte_ = FileIndex.getThisSize();
                                
                            } else {
                                
                                nextByte_ = FileHeader.getThisSize();
                            }
                            hasRangeHeaderValue = true;
                            break;
                        }
                    }
                }
            }
        }
        return errno;
    }

    /**
     * called by JAVA background thread
     */
    private int onReceiveData(byte[] data, int offset, int len) throws IOException
    {
        // The caller caps len so the chunk never runs past totalBodyByte_. currByte_ is advanced
        // at once, so below it is the position after this chunk and the chunk starts at currByte_
        // - remain.
        int index = offset;
        int remain = len;
        currByte_ += len;
        totalCurrByte_ += len;
		
        //プログレスイベント送出
        currDispatchByte_ += len;
        // Counting continues across calls, so one event is sent each time at least dispatchByte_
        // bytes have gone by since the last.
        if (currDispatchByte_ >= dispatchByte_) {
            currDispatchByte_ = 0;
			
	         NativeExtension.context_.dispatchStatusEventAsync(totalCurrByte_ + " " +totalByte_, NativeExtension.STATUS_PROGRESS);
        }

		//ファイル ヘッダーを読み終わってない？
        if(!doneReadFileHeader_)
        {
			//ファイル ヘッダーを読み終えた？
            if(currByte_ >= nextByte_)
            {
				//次の準備
                doneReadFileHeader_ = true;
                
                //ファイルヘッダーから必要な情報を読み取る
                int size = FileHeader.getThisSize();
                // Bytes still missing from the header, taken from the start of this chunk; for
                // example with a 64-byte header and 40 bytes saved from an earlier chunk, 24 bytes
                // are read here.
                int read = size - currFileHeader_;
                
                for(int i = 0; i < read; ++i)
                {
                    fileHeaderBuf_[currFileHeader_ + i] = data[index + i];
                }
                
                // The parsed values are only logged below; nothing else uses them.
                FileHeader fileHeader = new FileHeader(fileHeaderBuf_);
                
                if(NativeExtension.DEBUG) Logger.d(TAG, "\n<---------- FILE_HEADER ---------->");
                if(NativeExtension.DEBUG) Logger.d(TAG, "version : " + fileHeader.getVersion());
                if(NativeExtension.DEBUG) Logger.d(TAG, "file num : " + fileHeader.getFileNum());
                if(NativeExtension.DEBUG) Logger.d(TAG, "file size : " + fileHeader.getFileSize());
                if(NativeExtension.DEBUG) Logger.d(TAG, "check sum : " + fileHeader.getCheckSum());
                if(NativeExtension.DEBUG) Logger.d(TAG, "<--------------------------------->");
                
                //バッファが余ってるなら消費
                index += read;
                remain -= read;
                currFileHeader_ = 0;
                // The next boundary is the end of the first FileIndex.
                nextByte_ += FileIndex.getThisSize();
            }
            else
            {
				//ファイルヘッダーを読み終えてないけど、dataを使い切った
				//次の回に続きを読む用に、dataを保存します。
                for(int i = 0; i < remain; ++i)
                {
                    fileHeaderBuf_[currFileHeader_ + i] = data[index + i];
                }
				
                currFileHeader_ += remain;
                // With remain at 0 and doneReadFileHeader_ still false, the block below is
                // skipped.
                index = 0;
                remain = 0;
            }
        }

		//ファイル ヘッダーを読み終わった？
        if(doneReadFileHeader_)
        {
            // Each pass closes one section that ends inside this chunk, then tests the next
            // boundary, until the rest of the chunk belongs to an unfinished section.
            do
            {
            	//ファイルインデックス を読み終えた？
				if(currByte_ >= nextByte_)
				{
					//中身の出力用ファイルストリームはまだ？
					if(fos_ == null)
                    {
						//ファイルインデックスを作る
                        int len_ = FileIndex.getThisSize();
                        // Same reasoning as for the header: the missing index bytes sit at the
                        // start of what is left of the chunk.
                        int read = len_ - currIndex_;
                        
                        for(int i = 0; i < read; ++i)
                        {
                            indexBuf_[currIndex_ + i] = data[index + i];
                        }
						
                        FileIndex fileIndex = new FileIndex(indexBuf_);

						//出力用ファイルストリームを作る
                        fos_ = createFileOutputStream(fileIndex.name);
						
                        if(fos_ == null)
                        {
                            if(NativeExtension.DEBUG) Logger.d(TAG, "ファイルの作成に失敗しました : " + fileIndex.name);
                            return -1;
                        }
						
						//次の準備
                        currIndex_ = 0;
                        // fileIndex.offset is used as the content length, so the next boundary is
                        // the end of this file's contents.
                        nextByte_ += fileIndex.offset;
                        
                        //バッファが余ってるなら消費
                        index += read;
                        remain -= read;
                    }
					else
					{
						//中身を書き終わっているのでファイルストリームを解放
                        int read = remain - currByte_ + nextByte_;
                        fos_.write(data, index, read);
                        fos_.flush();
                        fos_.close();
                        fos_ = null;

                        //バッファが余ってるなら消費
                        index += read;
                        remain -= read;
						
						// 現在格納しているファイルセットのダウンロード状態を保存する
						String LINE_SEPARATOR = System.getProperty("line.separator");
                        // 保存文字列
                        String tmpStr = getVersion() + LINE_SEPARATOR + NativeExtension.PROGRESS_DOWNLOAD_BEGAN + LINE_SEPARATOR + getRelativeUrl()
                                      + LINE_SEPARATOR + (nextByte_ + bodyOffset_) + LINE_SEPARATOR + totalLength_
                                      + LINE_SEPARATOR + storage_;

						// Saved only after a file is fully written and closed, so a resume never
						// starts inside a file.
						writeProgressFile(tmpStr);
						
						//次の準備
                        nextByte_ += FileIndex.getThisSize();
                    }
				}
				else
				{
					//中身を書きこむ
                    if(fos_ != null)
                    {
                        // The boundary lies beyond this chunk, so all of the rest goes to the
                        // current file.
                        fos_.write(data, index, remain);
                    }
					else
					{
                        // An index split across reads is kept in indexBuf_ until the rest arrives.
                        for(int i = 0; i < remain; ++i)
                        {
                            indexBuf_[currIndex_ + i] = data[index + i];
                        }
                        currIndex_ += remain;
                    }
					
					//この回に処理するデータは全て使い切ったので終わり
                    break;
                }
            } while(currByte_ <= totalBodyByte_ && remain >= 0);
        }

        // Returns 0 on success; -1 only when createFileOutputStream returns null.
        return 0;
    }

	/**
	* called by JAVA background thread
	*/
    private Boolean downloadCore()  {
    	
        // host, path and the one-element port array serve as out parameters for httpSplitUrl.
        StringBuffer host = new StringBuffer("");
        StringBuffer path = new StringBuffer("");
        int[] port = new int[1];
        
        httpSplitUrl(getUrl(), host, path, port);

        if(NativeExtension.DEBUG) {
        	
            Logger.d(TAG, "********** downloadCore:begin **********");
            Logger.d(TAG, "url : " + getUrl());
            Logger.d(TAG, "host : " + host);
            Logger.d(TAG, "path : " + path);
            Logger.d(TAG, "port : " + port[0]);
            Logger.d(TAG, "****************************************");
        }
        
		// ホスト名とポートを指定してソケットを生成します。
		try (Socket socket = new Socket())
        {
			InetSocketAddress socketAddr = new InetSocketAddress(InetAddress.getByName(host.toString()), port[0]);
			// Connect gives up after 30 seconds with SocketTimeoutException.
			socket.connect(socketAddr, 30 * 1000);
			DataOutputStream os = new DataOutputStream(socket.getOutputStream());
            BufferedInputStream is = new BufferedInputStream(socket.getInputStream());
			
			if(socket != null && os != null && is != null) {
			
			// 先頭のHTTPヘッダー / multipart区切りヘッダーを読み込み中か
			int readHeader = 1;
			int readSepaHeader = 0;
			int error = 0;
			// 0- asks for the whole resource from its start.
			String range = "0-";

			int firstSize;

			// Resuming asks for two ranges, the FileHeader and everything from offset_, so the
			// server answers with multipart parts; for example a 64-byte header and offset_ 5000
			// give 0-63,5000-.
			if(offset_ > 0) {
				firstSize = FileHeader.getThisSize();
				readSepaHeader = 1;
                range = "0-" + (firstSize - 1) + "," + offset_ + "-";
			}
			
			httpRequest(socket, os, host.toString(), path.toString(), port[0], range);
			
			int currPtr = 0;
			int currPtr2 = 0;
			byte recvdata[] = new byte[BUFFER_SIZE];
			byte headdata[] = new byte[HEADER_SIZE];
			byte headdata2[] = new byte[HEADER_SIZE];
			totalBodyByte_ = 0;
			currByte_ = 0;
			
			while(error == 0) {
				
				int len = is.read(recvdata, 0, BUFFER_SIZE);
				
				if(len <= 0) {
					
					// 受信が始まっていない、もしくは受信しきれていない場合は
					// SocketException を返す
					if((totalBodyByte_ == 0) || (totalBodyByte_ > currByte_)) {
						
						throw new SocketException("ソケットコネクション切断");
						
					} else {
						
						// 無事に受信完了しているのでbreak;
						error = onCompleteDownloadHandler(getVersion());
						break;
					}
				}
				
				// 空き容量の確認
				if(!setStorageWithoutLog(len)) {

					if(NativeExtension.DEBUG) Logger.d(TAG, "Out of disk space");
					
					throw new IOException("データコピー中にストレージ容量が足りなくなりました。");
					
				}
				
				int dataPtr = 0;
				
				while(dataPtr < len) {
					
					if(readHeader >= 1) {
						
						while(dataPtr < len) {
							
							// The header ends at CRLF CRLF, matched as the last three stored bytes
							// plus the incoming byte. The terminator is stored, a NUL goes after
							// it, and currPtr is passed as the length, NUL excluded.
							if(currPtr >= 3 && headdata[currPtr-3] == 0x0d && headdata[currPtr-2] == 0x0a && headdata[currPtr-1] == 0x0d && recvdata[dataPtr] == 0x0a) {
								
	                			headdata[currPtr] = recvdata[dataPtr];
								dataPtr++;
								currPtr++;
								
								readHeader = 0;
								headdata[currPtr] = 0x00;
								
								// currPtr is never reset, since one connection carries one HTTP
								// header.
								error = onReceiveHttpHeader(headdata, currPtr);
								
								break;
							} else {
								
								headdata[currPtr] = recvdata[dataPtr];
								dataPtr++;
								currPtr++;
							}
						}
					}
					
					// Part headers are read right after the HTTP header and again each time a
					// part's body is fully consumed; the boundary line is collected together with
					// the header lines.
					if(readHeader == 0 && readSepaHeader >= 1) {
						
						while(dataPtr < len) {
							
							if(currPtr2 >= 3 && headdata2[currPtr2-3] == 0x0d && headdata2[currPtr2-2] == 0x0a && headdata2[currPtr2-1] == 0x0d && recvdata[dataPtr] == 0x0a) {
								
	                			headdata2[currPtr2] = recvdata[dataPtr];
								dataPtr++;
								currPtr2++;
								
								readSepaHeader = 0;
								headdata2[currPtr2] = 0x00;
								
								error = onReceiveSepaHttpHeader(headdata2, currPtr2);
								
								// Reset so the next part header fills the buffer from its start.
								currPtr2 = 0;
								
								break;
							} else {
								
								headdata2[currPtr2] = recvdata[dataPtr];
								dataPtr++;
								currPtr2++;
							}
						}
					}
					
					if(error != 0) {
						break;
					}
					
					if(readHeader == 0 && readSepaHeader == 0) {
						
						// The cap keeps onReceiveData within the current body; bytes after it are
						// handled as the next part header.
						int size = totalBodyByte_ - currByte_;
						
						if(size > (len - dataPtr)) {
							size = len - dataPtr;
						}
						
						error = onReceiveData(recvdata, dataPtr, size);
						
						dataPtr += size;
						
						// 次の区切りヘッダーを待つ
						if(currByte_ >= totalBodyByte_) {
							
							readSepaHeader = 1;
						}
						
						if(error != 0) {
							break;
						}
					}
				}
			}
			
			if(NativeExtension.DEBUG) {
				
				Logger.d(TAG, "********** downloadCore:end **********");
				Logger.d(TAG, "totalBodyByte_=" + totalBodyByte_);
				Logger.d(TAG, "currByte_=" + currByte_);
				Logger.d(TAG, "nextByte_=" + nextByte_);
				Logger.d(TAG, "offset_=" + offset_);
				Logger.d(TAG, "error=" + error);
				Logger.d(TAG, "**************************************");
			}
			
			// cancel makes AsyncTask call onCancelled, which sends STATUS_CANCEL.
			if(error != 0) {
				this.cancel(true);
			}
			}
			
			is.close();
			
			os.close();
			
			socket.close();
			
			
		} catch (UnknownHostException e) {
			// Unlike the catches below, this one does not return; it falls through to the final
			// return, which yields false because cancel was called.
			e.printStackTrace();
			if(NativeExtension.DEBUG) Logger.d(TAG, "UnknownHostException : " + e.toString());
			
			this.cancel(true);
			
			NativeExtension.context_.dispatchStatusEventAsync(e.toString(), NativeExtension.STATUS_ERROR);
        } catch (SocketTimeoutException e) {
    	    e.printStackTrace();
    	    if(NativeExtension.DEBUG) Logger.d(TAG, "Timeout: " + e.toString());
			this.cancel(true);
			NativeExtension.context_.dispatchStatusEventAsync(e.toString(), NativeExtension.STATUS_TIME_OUT);
			return false;
      }catch (SocketException e) {
    	    e.printStackTrace();
    	    if(NativeExtension.DEBUG) Logger.d(TAG, "SocketException: " + e.toString());
			this.cancel(true);
			NativeExtension.context_.dispatchStatusEventAsync(e.toString(), NativeExtension.STATUS_NETWORK_ERROR);
			return false;
      }catch (FileNotFoundException e) {
		    e.printStackTrace();
			if(NativeExtension.DEBUG) Logger.d(TAG, "FileNotFoundException: " + e.toString());
			this.cancel(true);
			NativeExtension.context_.dispatchStatusEventAsync(e.toString(), NativeExtension.STATUS_FILE_NOT_FOUND);
			return false;
      }catch (IOException e) {
		  e.printStackTrace();
		  if(NativeExtension.DEBUG) Logger.d(TAG, "IOException: " + e.toString());
		  this.cancel(true);
		  // Also catches the out-of-space IOException thrown in the read loop and any other I/O
		  // failure; the more specific IOException types are caught above it.
		  NativeExtension.context_.dispatchStatusEventAsync(e.toString(), NativeExtension.STATUS_OUT_OF_DISK_SPACE_CRITICAL);
		  return false;
      } finally {
			// Closes a file left open by an interrupted transfer and clears fos_ for the next URL.
			if(fos_ != null) {
				try {
					fos_.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fos_ = null;
			}
      }
		
		return !isCancelled();
	}


	/**
	 * called by JAVA background thread
	 */
    @Override
    protected Boolean doInBackground(Void... params)
    {
    	Boolean result = false;
    	
        Logger.d(TAG, "********** doInBackground:begin **********");
    	
        // Requires SPARE_SIZE free before starting; when storage_ is unset this may also set it to
        // internal storage.
        if(!setStorageWithLog(0)) {
        	
            if(NativeExtension.DEBUG) Logger.d(TAG, "Out of disk space");
            
            this.cancel(true);
            
            // The payload is the byte count asked of the user: totalByte_ plus SPARE_SIZE.
            String status = String.valueOf(totalByte_ + SPARE_SIZE);
            NativeExtension.context_.dispatchStatusEventAsync(status, NativeExtension.STATUS_OUT_OF_DISK_SPACE_CRITICAL);
            
            return false;
        }
    	
    	while(currUrlIndex_ < urlNum_) {
    		
        	result = downloadCore();

    		// 最初のダウンロードコアが終了したらオフセットはゼロ
        	offset_ = 0;
        	currUrlIndex_++;

        	if(!result) {
        		break;
        	}
    	}
    	
    	// STATUS_COMPLETE carries the output directory path.
    	if(result == true) {
        	
        	String absolutepath = getFilesDir().getAbsolutePath();
        	
        	if(NativeExtension.DEBUG) Logger.d(TAG, "Complete Download");
        	
        	NativeExtension.context_.dispatchStatusEventAsync(absolutepath, NativeExtension.STATUS_COMPLETE);
        }
    	
    	Logger.d(TAG, "********** doInBackground:end flag=" + result + " **********");
    	
        return result;
    }

	/**
	* called by JAVA background thread
	*/
    private FileOutputStream createFileOutputStream(String name) throws FileNotFoundException
    {
	    FileOutputStream fos = null;// 出力用ファイルストリーム
        File filesDir = getFilesDir();
        File file = new File(filesDir, name);
        
        // Names that resolve outside the output directory, such as ../x, are rejected before any
        // directory is made.
        if(!isInsideDirectory(filesDir, file)) {
            throw new FileNotFoundException(name);
        }
        
        File dir = new File(file.getParent());
        
        if(!dir.exists()) {
            dir.mkdirs();
        }
        
        // FileOutputStream without append truncates an existing file of the same name.
        fos = new FileOutputStream(file);
        
        return fos;
	}

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first; the
     * separator added to base keeps a sibling such as files2 from matching files. A null dir means
     * the current directory, and any IOException yields false.
     */
    private static boolean isInsideDirectory(File dir, File file)
    {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            if(!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPreExecute()
    {
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
    }

    @Override
    protected void onProgressUpdate(Void... progress)
    {
    }
    
    @Override
    protected void onCancelled()
    {
        // AsyncTask calls this after doInBackground instead of onPostExecute once cancel was
        // called; the error paths in downloadCore and doInBackground call cancel(true), so they
        // also send STATUS_CANCEL after their own status.
        NativeExtension.context_.dispatchStatusEventAsync(storage_, NativeExtension.STATUS_CANCEL);
    }
    
    private boolean setStorage(long total_size, boolean flag) {
        
        boolean result = false;
    	long internalUsableSize = NativeExtension.getInternalUsableMem();//Bytes
        if (NativeExtension.DEBUG && flag) Logger.d(TAG, "InternalUsableSize = " + internalUsableSize / 1024 / 1024 + " Mib");
    	
    	String default_location = storage_;
    	
		// 最初に指定された場所を確認し、storageを確保できるなら設定する
    	if(default_location != null && (default_location.equals(NativeExtension.STORAGE_TYPE_EXTERNAL) || default_location.equals(NativeExtension.STORAGE_TYPE_INTERNAL))) {
    		
    		// 外部ストレージは未サポートのため、EXTERNAL の場合は確保できない扱い
    		if(default_location.equals(NativeExtension.STORAGE_TYPE_INTERNAL)) {
    			
    			if(internalUsableSize >= (SPARE_SIZE + total_size)) {
    				
    				result = true;
    				
    			} else {

					result = false;
				}
			}
    	} else {
			
    		// Unset or unknown storage becomes INTERNAL when space suffices, which also steers
    		// getFilesDir. For example 100 MiB free and total_size 80 MiB need 105 MiB, so this
    		// returns false.
    		if(internalUsableSize >= (SPARE_SIZE + total_size)) {
        		
    			storage_ =  NativeExtension.STORAGE_TYPE_INTERNAL;
    			
    			result = true;
    			
    		}
		}
    	
    	return result;
    }
    
    private boolean setStorageWithLog(long total_size) {
    	
    	return setStorage(total_size, true);
    }
    
    private boolean setStorageWithoutLog(long total_size) {
    	
    	return setStorage(total_size, false);
    }
    
    public int getLoadedBytePercent()
    {
        // The long multiplication avoids int overflow, since 30,000,000 * 100 exceeds the int
        // range; 30,000,000 of 120,000,000 gives 25.
        return totalByte_ <= 0 ? 0 : (int)Math.floor(totalCurrByte_ * 100L / totalByte_);
    }

	/**
	* called by JAVA background thread
	*/
    public File getFilesDir()
    {
    	File path = null;
		
    	// External storage is used only when storage_ is exactly STORAGE_TYPE_EXTERNAL; any other
    	// value, null included, gives internal storage.
    	if(storage_ != null && storage_.equals(NativeExtension.STORAGE_TYPE_EXTERNAL)) {
			
        	path = activity_.getExternalFilesDir(null);
        	
        } else {
        	
            path = activity_.getFilesDir();
		}
    	
		return path;
	}

	/**
	* called by JAVA background thread
	*/
    private int httpSplitUrl(String url, StringBuffer host, StringBuffer path, int port[])
    {
        // Only the http scheme is handled; anything else returns -1 and leaves host, path and port
        // unset.
        int errno = 0;
		
        if(url.startsWith("http://") && url.length() > 7) {
			
            String str = url.substring(7);
            // For host:8080/a/b after the scheme, the first piece is host:8080 and path becomes
            // /a/b. With no slash the path stays empty, and a trailing slash adds nothing because
            // split drops trailing empty strings.
            String[] tmp_str = str.split("/");
            
            int tmp_len = tmp_str.length;
			
            if(tmp_len >= 2) {
				
                host.append(tmp_str[0]);
                
                for(int i = 1; i < tmp_len; ++i) {
                    path.append("/");
                    path.append(tmp_str[i]);
                }
            } else {
            	
                host.append(str);
            }
			
            // A host with more than one colon keeps the whole string and port 80.
            tmp_str = host.toString().split(":");
			
            if(tmp_str.length == 2) {
				
                port[0] = Integer.parseInt(tmp_str[1]);
                // ホスト名からポート部分を除く
                host.setLength(0);
                host.append(tmp_str[0]);
            } else {
                port[0] = 80;
            }
        } else {
            errno = -1;
        }
        return errno;
    }

	/**
	* called by JAVA background thread
	*/
    void httpRequest(Socket socket, DataOutputStream os, String host,
    									String path, int port, String range ) throws IOException {

    	StringBuffer request = new StringBuffer("");


    	// Request line, Host with the explicit port and a Range header; the empty line ends the
    	// header.
    	request.append("GET " + path + " HTTP/1.1\r\n");
    	request.append("Host: " + host + ":" + port + "\r\n");
    	request.append("Range: bytes=" + range + "\r\n");
    	request.append("\r\n");


        if(NativeExtension.DEBUG) {
            Logger.d(TAG, "\n<------------- http header field --------------->\n");
            Logger.d(TAG, request.toString());
            Logger.d(TAG, "<----------------------------------------------->\n");
        }

		// writeBytes sends the low eight bits of each char, so the request text must be ASCII to
		// go out unchanged.
		os.writeBytes(request.toString());
		os.flush();
	}
}
