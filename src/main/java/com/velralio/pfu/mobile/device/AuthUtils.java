/*
 * Turns a password of 1 to 16 characters into a fixed 48-byte buffer, and checks that a string is
 * a dotted IPv4 address with each part from 0 to 255. The password is encoded by adding a
 * per-position key character plus 11 to each character and joining the decimal sums. Both methods
 * log their begin and end through PFULog at level 3.
 */
package com.velralio.pfu.mobile.device;

import java.nio.ByteBuffer;
import java.util.regex.Pattern;

/**
 * セキュリティ関連クラス
 * 
 */
abstract class AuthUtils {

	/**
	 * パスワード暗号化処理
	 * 
	 * @param in 暗号化対象パスワード
	 * @return 暗号化後のパスワード
	 */
	public synchronized static byte[] encodePassword(String in) {

		PFULog.getInstance().addLog("","Method : Begin",3);

		// (i)入力パラメータチェック
		if (in == null) {
			PFULog.getInstance().addLog("", " password null End",3);
			return null;
		}
		// 入力パラメータの存在チェック
		if (in.length() == 0 || in.length() > 16) {
			// 入力パラメータの値が不正
			PFULog.getInstance().addLog("", " password length error End",3);
			return null;
		}
		// The key has 16 characters, matching the length cap above, so key.charAt(i) below stays
		// in range.
		String key = "pFusCANsNapFiPfu";

		// 円記号・ウォン記号をバックスラッシュに置換する
		if (in.indexOf(0xA5) >= 0)
		{
			in = in.replace(in.charAt(in.indexOf(0xA5)),'\\');
		}

		// Each replace swaps every occurrence of the found sign, so repeated signs are handled in
		// one call.
		if (in.indexOf(0x20A9) >= 0)
		{
			in = in.replace(in.charAt(in.indexOf(0x20A9)),'\\');

		} 

		StringBuffer sb = new StringBuffer();
		// (ii)パスワード文字列の暗号化
		for (int i = 0; i < in.length(); i++) {
			int j = in.charAt(i);
			// For example, a character code of 49 with a key code of 100 gives 160, appended as
			// the text "160".
			j += key.charAt(i) + 11;
			sb.append(Integer.toString(j));
		}

		String str_buf = sb.toString();
		// (ii) 結果が48バイト未満の場合、48バイトまで0×00埋めする。48バイトを超える分は切り捨てる。
		byte[] Password_byte = str_buf.getBytes();
		// Each character yields at least two digits, so long passwords can pass 48 bytes and get
		// cut.
		ByteBuffer byteBuffer = ByteBuffer.allocate(48);
		byteBuffer.put(Password_byte, 0, Math.min(Password_byte.length, 48));
		if (Password_byte.length < 48) {
			for (int i = Password_byte.length; i < 48; i++) {
				byteBuffer.put((byte) 0x00);
			}
		}
		PFULog.getInstance().addLog("", "Method : End",3);
		return byteBuffer.array();
	}
	
	/**
	 * IPアドレスチェック処理
	 * 
	 * @param addr : IPアドレス
	 * @return true:正常、false:異常
	 */
	public static boolean isValidIpAddress(String addr){
		PFULog.getInstance().addLog("","Method : Begin",3);
		// (i)入力パラメータチェック
		if (addr == null || addr.equals("" )) {
			return false;
		}
		String ipcheckAll = "";
		// The alternatives cover 250-255, 200-249, 100-199 and any one- or two-digit part, so 256
		// fails.
		String iptoke = "(2[5][0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})";
		// IPアドレス合致決める。
		ipcheckAll = iptoke + "\\." + iptoke + "\\."
				+ iptoke + "\\." + iptoke;
		
		// IPアドレス合致決める。
		if (Pattern.compile(ipcheckAll).matcher(addr).matches() == false) {
			// IPアドレスの文字列が合致しませんでした。 
			PFULog.getInstance().addLog("", "Method : End",3);
			return false;
		}
		PFULog.getInstance().addLog("", "Method : End",3);
		return true;
	}
}
