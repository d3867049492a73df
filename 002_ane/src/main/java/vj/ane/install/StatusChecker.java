/*
 * Reads the progress file from the app's files directory and returns its text. When the file is
 * missing or cannot be read it returns a marker string instead, so the caller always gets a
 * String.
 */
package vj.ane.install;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import vj.ane.Logger;
import vj.ane.NativeExtension;

public class StatusChecker {
	StatusChecker() {
	}

	// ステータスファイルの内容を返す
	public String check(Activity activity) {
		// 保存ディレクトリ/ファイルの存在チェック
		File outFile = new File(activity.getFilesDir(),
				NativeExtension.PROGRESS_FILE_NAME);
		// A missing file yields "NOT FOUND", and read errors yield a message starting with
		// "FileNotFound : " or "IOException : ".
		if (outFile != null && outFile.exists() == true) {
			Logger.d(TAG, "StatusChecker::check file=" + outFile.getPath());
			try (BufferedReader br = new BufferedReader(
						new FileReader(outFile))) {

				String line;
				StringBuffer sb = new StringBuffer("");
				String[] arr = new String[16];
				int i = 0;
				while ((line = br.readLine()) != null) {
					arr[i] = line;
					i++;
				}

				// The lines are rejoined with '\n' between them and none after the last, so lines
				// a, b, c give "a\nb\nc", and an empty file gives "".
				if (i > 0) {
					for (int j = 0; j < arr.length; j++) {
						sb.append(arr[j]);
						if (j < i - 1) {
							sb.append('\n');
						} else {
							break;
						}
					}
				}
				
				br.close();
				return sb.toString();
			} catch (FileNotFoundException e) {
				return   ( "FileNotFound : " + e.toString());
			} catch (IOException e) {
				return   ( "IOException : " + e.toString());
			}
		}else{
			return   "NOT FOUND";
		}
	}

	// constants
	private static final String TAG = "StatusChecker";
};
