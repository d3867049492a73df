/*
 * Parses a fixed 104-byte header with four fields. Bytes 0–63 hold a zero-terminated text version,
 * 64–67 and 68–71 hold the file count and file size as little-endian ints, and 72–103 hold a
 * zero-terminated checksum text. The constructor decodes every field once, and the getters return
 * those stored values.
 */
package vj.ane.install;

//ファイルヘッダ(バージョン、Warファイル数、ファイルサイズ、チェックサム)の読み込みを行う
public class FileHeader {
	// ------------------------
	// Constructors
	// ------------------------
	public FileHeader(byte[] buffer) {
		version_ = this.getVersion(buffer);
		fileNum_ = this.getFileNum(buffer);
		fileSize_ = this.getFileSize(buffer);
		checkSum_ = this.getCheckSum(buffer);
	}

	// ------------------------
	// Methods
	// ------------------------
	// getter
	public String getVersion() {
		return version_;
	}

	public int getFileNum() {
		return fileNum_;
	}

	public int getFileSize() {
		return fileSize_;
	}

	public String getCheckSum() {
		return checkSum_;
	}

	// private
	// アプリバージョンコードの取得
	private String getVersion(byte[] buffer) {
		int i;
		int cnt = FileHeader.getThisSize();
		String ver = "";

		// A buffer shorter than getThisSize leaves every field at its default, "" or 0, with no
		// partial read. Bytes past 104 are ignored.
		if (buffer.length >= cnt) {
			// Each byte becomes one char, and reading stops at the first zero byte or after 64
			// bytes.
			for (i = 0; (i < FileHeader.VERSION_LENGTH && buffer[i] != 0); i++) {
				ver = ver + (char) buffer[i];
			}
		}

		return ver;
	}

	// ファイル(パック前のWarファイル)数の取得
	private int getFileNum(byte[] buffer) {
		int i;
		int cnt = FileHeader.getThisSize();
		int ret = 0;

		if (buffer.length >= cnt) {
			int sIdx = FileHeader.VERSION_LENGTH;
			// Bytes are combined from the highest index down, so bytes 10 00 00 00 at offsets
			// 64–67 give 16.
			for (i = FileHeader.INT_SIZE - 1; i >= 0; i--) {
				ret <<= 8;
				ret += buffer[sIdx + i] & 0xFF;
			}
		}

		return ret;
	}

	// ファイルサイズの取得
	private int getFileSize(byte[] buffer) {
		int i;
		int cnt = FileHeader.getThisSize();
		int ret = 0;

		if (buffer.length >= cnt) {
			int sIdx = FileHeader.VERSION_LENGTH
					+ FileHeader.INT_SIZE;
			for (i = FileHeader.INT_SIZE - 1; i >= 0; i--) {
				ret <<= 8;
				ret += buffer[sIdx + i] & 0xFF;
			}
		}

		return ret;
	}

	// チェックサムの取得
	private String getCheckSum(byte[] buffer) {
		int i;
		int cnt = FileHeader.getThisSize();
		String sum = "";

		if (buffer.length >= cnt) {
			for (i = FileHeader.VERSION_LENGTH + FileHeader.INT_SIZE
					+ FileHeader.INT_SIZE; (i < cnt && buffer[i] != 0); i++) {

				sum = sum + (char) buffer[i];
			}
		}

		return sum;
	}

	// fields
	private String version_;
	private int fileNum_;
	private int fileSize_;
	private String checkSum_;

	// constants

	// サイズ取得
	// ファイルヘッダサイズ=
	// (バージョン64 + WarファイルNum4 + ファイルサイズ4 + チェックサム32)
	//
	public static int getThisSize() {
		return FileHeader.VERSION_LENGTH + FileHeader.INT_SIZE
				+ FileHeader.INT_SIZE + FileHeader.CHECK_SUM_LENGTH;
	}

	private static final int VERSION_LENGTH = 64;
	private static final int CHECK_SUM_LENGTH = 32;
	private static final int INT_SIZE = 4;
	private static final int CHAR_SIZE = 1;
}
