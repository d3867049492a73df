/*
 * Computes SHA-256 digests of strings and renders them as lowercase hex or as unwrapped Base64.
 * Both helpers return null for null or empty input and share one private digest routine, which
 * returns null only if the platform has no SHA-256.
 */
package net.brinenor.tracking.android;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Android で SHA 関数を扱うためのクラスです。
 */
class Hashing {

  /**
   * 文字列の SHA-256 ハッシュを計算します。
   *
   * 算出したハッシュの各バイト値は、16進数で表現します。
   *
   * @param string ハッシュ対象の文字列
   */
  static String sha256Hex(String string) {
    // 空文字列やnullの場合はnullを返します
    if (TextUtils.isEmpty(string)) return null;

    StringBuilder result = new StringBuilder();
    byte[] digest = sha256Digest(string);
    assert digest != null;
    for (int i = 0; i < digest.length; i++) {
      // %02x turns each byte into two hex digits, negative bytes included (-1 gives "ff"), so a
      // 32-byte digest yields 64 characters.
      result.append(String.format("%02x", digest[i]));
    }
    return result.toString();
  }

  /**
   * 文字列の SHA-256 ハッシュを計算します。
   *
   * 算出したハッシュは、改行なしの Base64 で表現します。
   *
   * @param string ハッシュ対象の文字列
   */
  static String sha256Base64(String string) {
    // 空文字列やnullの場合はnullを返します
    if (TextUtils.isEmpty(string)) return null;

    byte[] digest = sha256Digest(string);
    assert digest != null;
    return Base64.encodeToString(digest, Base64.NO_WRAP);
  }

  private static byte[] sha256Digest(String string) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // getBytes() with no charset encodes with the platform default encoding.
      digest.update(string.getBytes());
      return digest.digest();
    } catch (NoSuchAlgorithmException e) {
      // SHA-256 は必ず使える前提です。
      return null;
    }
  }
}
