/*
 * Decodes one 128-byte index entry: a little-endian int offset in bytes 0–3, followed by a name of
 * up to 124 single-byte chars that ends at the first zero byte.
 */
package vj.ane.install;

//ファイルインデックスの読み込みを行う
//ファイルインデックス(オフセット、ファイル名)
public class FileIndex {
	// ------------------------
	// Constructors
	// ------------------------
	public FileIndex(byte[] buffer) {
		offset = this.getInt(buffer);
		name = this.getString(buffer);
	}

	// ------------------------
	// Methods
	// ------------------------
	private int getInt(byte[] buffer) {
		int i;
		int ret = 0;
		int cnt = FileIndex.getThisSize();

		// A shorter buffer yields offset 0 and an empty name.
		if (buffer.length >= cnt) {
			// For bytes 00 02 00 00 the loop yields 2 × 256 = 512.
			for (i = FileIndex.INT_SIZE - 1; i >= 0; i--) {
				ret <<= 8;
				ret += buffer[i] & 0xFF;
			}
		}

		return ret;
	}

	private String getString(byte[] buffer) {
		int i;
		StringBuffer buf = new StringBuffer("");
		int cnt = FileIndex.getThisSize();

		if (buffer.length >= cnt) {
			for (i = FileIndex.INT_SIZE; i < cnt && buffer[i] != 0; i++) {
				buf.append((char) buffer[i]);
			}
		}

		return buf.toString();
	}

	public static int getThisSize() {
		return FileIndex.INT_SIZE
				+ FileIndex.CHAR_SIZE * FileIndex.CHAR_BUF_SIZE;
	}

	// fields
	public int offset;
	public String name;

	// constants
	private static final int INT_SIZE = 4;
	private static final int CHAR_SIZE = 1;
	private static final int CHAR_BUF_SIZE = 124;
}
