/*
 * Builds SMS billing instructions from the bundled resource /dcn.bin, which is read as UTF-8 lines
 * of the form name:value. createPayInfo validates the numeric IDs and price. buildSmsCodeResult
 * then picks one of two configured charge codes, decodes it with decodeCode, picks among
 * ;-separated alternatives by the current time, and fills the | placeholder with the IDs or with a
 * base-62 token from encodeId. The result is copied into an ItemInfo; when the destination starts
 * with X, buildFreeCodeResult adds a second destination and code. Each build call rereads and
 * rescans the config.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PayCodeUtil {
	/**
	 * Reads DJFreeCode and DJFreeDest, decodes both, and replaces the first | with the four IDs,
	 * then appends -price. For example, a decoded code A|B with IDs 001, 002, 00, 000 and price 4
	 * gives A00100200000B-4. Any failure ends in an IllegalArgumentException.
	 */
	private static String[] buildFreeCodeResult(String p1, String p2,
			String p3, String p4, String price) {
		try {
			String content = readConfig();
			String code = findConfigValue(content, "DJFreeCode");
			code = decodeCode(code);
			String destShortCode = findConfigValue(content, "DJFreeDest");
			destShortCode = decodeCode(destShortCode);

			// The code list and the destination list must be index-aligned, because one random
			// index picks from both.
			if (code.indexOf(';') > 0) {
				String[] codeArray = splitString(code, ";");
				String[] destShortCodeArray = splitString(destShortCode, ";");
				// The current time modulo the list length picks the entry; for example, 3 entries
				// at a millisecond count ending in 1234 select index 1234 % 3 = 1.
				int random = (int) (System.currentTimeMillis() % codeArray.length);
				code = codeArray[random];
				destShortCode = destShortCodeArray[random];
			}
			int pos = code.indexOf('|');

			code = code.substring(0, pos) + p1 + p2 + p3 + p4
					+ code.substring(pos + 1) + "-" + price;

			return new String[] { destShortCode, code };
		} catch (Exception e) {
		}
		throw new IllegalArgumentException("未找到免费代码！");
	}

	/**
	 * Returns {destination, code, level "1" or "2", description, "true" when the destination
	 * started with X}.
	 */
	private static String[] buildSmsCodeResult(String p1, String p2, String p3,
			String p4) {

		try {
			String content = readConfig();
			String smsCode1 = findConfigValue(content, "DJSMSCode1");
			String smsCode2 = findConfigValue(content, "DJSMSCode2");
			if ((smsCode1 == null || smsCode1.length() == 0)
					&& (smsCode2 == null || smsCode2.length() == 0)) {
				throw new IllegalArgumentException("必须提供至少一个收费代码！");
			}

			// && binds tighter than ||, so code 2 is used when it is present and the millisecond
			// count mod 10 is below 7 (about 7 calls in 10), or whenever code 1 is missing.
			if (smsCode2 != null && smsCode2.length() > 0
					&& System.currentTimeMillis() % 10 < 7
					|| (smsCode1 == null || smsCode1.length() == 0)) {
				// 按配额使用SMSCode2,smsCode2
				String code = smsCode2;
				code = decodeCode(code);
				String destShortCode = findConfigValue(content, "DJSMSDest2");
				destShortCode = decodeCode(destShortCode);
				String smsDesc = findConfigValue(content, "DJSMSDesc2");

				String smsCodeType = findConfigValue(content,
						"DJSMSShortCode2");
				boolean isFixCode = "1".equals(smsCodeType);
				if (code.indexOf(';') > 0) {
					String[] codeArray = splitString(code, ";");
					String[] destShortCodeArray = splitString(destShortCode,
							";");
					String[] smsDescArray = splitString(smsDesc, ";");
					int random = (int) (System.currentTimeMillis() % codeArray.length);

					// A ;-separated type list is indexed with the same random value, so it needs
					// at least as many entries as the code list.
					if (smsCodeType != null && smsCodeType.length() > 0) {
						String[] smsCodeTypeArray = splitString(smsCodeType,
								";");
						isFixCode = "1".equals(smsCodeTypeArray[random]);
					}

					code = codeArray[random];
					destShortCode = destShortCodeArray[random];
					smsDesc = smsDescArray[random];
				}

				int pos = code.indexOf('|');

				System.out.println("dest2======================"
						+ destShortCode);

				// A destination starting with X is returned without the X, its code keeps only the
				// text before |, and createPayInfo then adds a free code.
				boolean usingContextPayPort = destShortCode.toUpperCase()
						.startsWith("X");

				if (usingContextPayPort) {
					code = code.substring(0, pos);
				} else if (isFixCode) {
					// For fixed codes, the text after | is replaced by a five-character base-62
					// token built from p1, p2 and that suffix; p3 and p4 are not used.
					code = code.substring(0, pos)
							+ encodeId(p1, p2, code.substring(pos + 1));
				} else {
					code = code.substring(0, pos) + p1 + p2 + p3 + p4
							+ code.substring(pos + 1);
				}
				return new String[] {
						usingContextPayPort ? destShortCode.substring(1)
								: destShortCode,
						code,
						"2",
						smsDesc,
						usingContextPayPort ? "true" : "false"
				};
			} else {
				// 未按配额使用SMSCode1，smsCode1
				String code = smsCode1;
				// Same steps as the code 2 branch, but with the ...1 keys and level "1".
				code = decodeCode(code);
				String destShortCode = findConfigValue(content, "DJSMSDest1");
				destShortCode = decodeCode(destShortCode);
				String smsDesc = findConfigValue(content, "DJSMSDesc1");

				String smsCodeType = findConfigValue(content,
						"DJSMSShortCode1");
				boolean isFixCode = "1".equals(smsCodeType);
				if (code.indexOf(';') > 0) {
					String[] codeArray = splitString(code, ";");
					String[] destShortCodeArray = splitString(destShortCode,
							";");
					String[] smsDescArray = splitString(smsDesc, ";");
					int random = (int) (System.currentTimeMillis() % codeArray.length);

					if (smsCodeType != null && smsCodeType.length() > 0) {
						String[] smsCodeTypeArray = splitString(smsCodeType,
								";");
						isFixCode = "1".equals(smsCodeTypeArray[random]);
					}

					code = codeArray[random];
					destShortCode = destShortCodeArray[random];
					smsDesc = smsDescArray[random];
				}

				System.out.println("dest1======================"
						+ destShortCode);

				boolean usingContextPayPort = destShortCode.toUpperCase()
						.startsWith("X");
				int pos = code.indexOf('|');
				if (usingContextPayPort) {
					code = code.substring(0, pos);
				} else if (isFixCode) {
					code = code.substring(0, pos)
							+ encodeId(p1, p2, code.substring(pos + 1));
				} else {
					code = code.substring(0, pos) + p1 + p2 + p3 + p4
							+ code.substring(pos + 1);
				}
				return new String[] {
						usingContextPayPort ? destShortCode.substring(1)
								: destShortCode,
						code,
						"1",
						smsDesc,
						usingContextPayPort ? "true" : "false"
				};
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException; runtime failures such as a missing | or a null config
		// value propagate directly.
		throw new IllegalArgumentException("未找到收费代码！");
	}

	/**
	 * 创建避免支持短代计费的内容
	 * 
	 * @param p1
	 *            String 厂商ID
	 * @param p2
	 *            String 游戏ID
	 * @param p3
	 *            String 动作ID
	 * @param p4
	 *            String 机型ID
	 * @param price
	 *            String 计费金额
	 * @return ItemInfo
	 * @throws IllegalArgumentException
	 */
	public static ItemInfo createPayInfo(String p1, String p2, String p3,
			String p4, String price) throws IllegalArgumentException {
		validateParams(p1, p2, p3, p4, price);// 校验参数正确性
		String destShortCode = null;
		String code = null;
		String smsDesc = null;
		boolean isFreeCodeNeeded = false;
		String[] paramArray = null;
		ItemInfo itemInfo = new ItemInfo();
		int level = 0;
		// The defaults are applied after validation, which allows null p3 and p4.
		p4 = p4 == null ? "000" : p4;
		p3 = p3 == null ? "00" : p3;
		int total = Integer.parseInt(price);
		paramArray = buildSmsCodeResult(p1, p2, p3, p4);
		level = Integer.parseInt(paramArray[2]);
		destShortCode = paramArray[0];// 计费代码
		code = paramArray[1];// 计费指令
		smsDesc = paramArray[3];// 计费内容描述
		isFreeCodeNeeded = paramArray[4].equals("true");// 是否需要免费代码
		itemInfo.setDetail(destShortCode);
		itemInfo.setIconPath(code);
		itemInfo.setCount(level);
		itemInfo.setRemark(smsDesc);
		// Validation requires an even price, so dividing by level 1 or 2 is exact; for example,
		// price 8 on level 2 gives 4.
		itemInfo.setSortOrder(total / level);
		// 如果需要增加免费代码给用户,则增加免费代码
		if (isFreeCodeNeeded) {
			paramArray = buildFreeCodeResult(p1, p2, p3, p4, price);
			itemInfo.setLabel(paramArray[0]);
			itemInfo.setSummary(paramArray[1]);
		}
		return itemInfo;
	}

	/**
	 * 判断是否为数字
	 * 
	 * @param str
	 *            String
	 * @return boolean
	 */
	private static boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 校验参数合法性
	 * 
	 * @param p1
	 *            String
	 * @param p2
	 *            String
	 * @param p3
	 *            String
	 * @param p4
	 *            String
	 * @param price
	 *            String
	 */
	private static void validateParams(String p1, String p2, String p3,
			String p4, String price) throws IllegalArgumentException {
		// p1 and p2 must be three digits; p3 (two digits) and p4 (three digits) are checked only
		// when given; price must be at most two characters and even, so "10" passes while "7" and
		// "100" fail.
		if (p1 == null || p2 == null || p1.length() != 3 || p2.length() != 3
				|| !isNumeric(p1) || !isNumeric(p2)) {
			throw new IllegalArgumentException("无效厂商、游戏ID！");
		}
		if (p3 != null && (p3.length() != 2 || !isNumeric(p3))) {
			throw new IllegalArgumentException("无效动作ID！");
		}
		if (p4 != null && (p4.length() != 3 || !isNumeric(p4))) {
			throw new IllegalArgumentException("无效机型ID！");
		}

		if (price == null || price.length() > 2 || !isNumeric(price)) {
			throw new IllegalArgumentException("无效计费金额！");
		} else if (Integer.parseInt(price) % 2 != 0) {
			throw new IllegalArgumentException("无效计费金额！");
		}

	}

	/**
	 * Reads the resource in 512-byte chunks and turns carriage returns into spaces, so lines end
	 * only at \n; a missing resource leaves the result empty.
	 */
	private static String readConfig() throws IOException {
		StringBuffer str = new StringBuffer();
		InputStream is = null;
		try {
			is = new Object().getClass().getResourceAsStream("/dcn.bin");
			byte[] buf = new byte[512];
			int size = 0;
			while ((size = is.read(buf)) > 0) {
				str.append(new String(buf, 0, size, "UTF-8"));
			}

		} catch (Exception e) {
		}finally{
			if(is != null){
				is.close();
			}
		}
		return str.toString().replace('\r', ' ');
	}

	/**
	 * Returns the text after the first colon of the first trimmed line that starts with
	 * configName, so matching is by prefix; text after the last newline is never examined, and
	 * null means not found.
	 */
	private static String findConfigValue(String content, String configName) {
		int start = 0;
		int cursor = content.indexOf("\n");
		String ret = null;
		while (cursor > 0) {
			String str = content.substring(start, cursor).trim();
			if (str.startsWith(configName)) {
				ret = str.substring(str.indexOf(':') + 1);
				return ret;
			}
			start = cursor + 1;
			cursor = content.indexOf("\n", start);
		}
		return ret;
	}

	/**
	 * Splits on every occurrence and keeps empty fields, so "a;;b" gives {"a","","b"} and "a;"
	 * gives {"a",""}.
	 */
	private static String[] splitString(String str, String split_str) {
		Vector v = new Vector();
		int split_len = split_str.length();
		int idx = 0;
		int begin_idx = 0;
		int str_len = str.length();

		while (str.indexOf(split_str, begin_idx) >= begin_idx) {
			idx = str.indexOf(split_str, begin_idx);
			if (idx == begin_idx) {
				v.addElement("");
			} else {
				v.addElement(str.substring(begin_idx, idx));
			}
			begin_idx = idx + split_len;
		}
		if (begin_idx < str_len) {
			v.addElement(str.substring(begin_idx));
		} else {
			v.addElement("");
		}

		String[] ret = new String[v.size()];
		v.copyInto(ret);
		return ret;
	}

	// 去掉末位字符后，按数字和大写字母的偏移还原代码
	private static String decodeCode(String param) {
		// The last character is dropped before mapping, so the stored value carries one extra
		// trailing character.
		param = param.substring(0, param.length() - 1);
		byte[] array = param.getBytes();
		byte[] ret = new byte[array.length];
		for (int i = 0; i < array.length; i++) {
			byte data = array[i];
			// Digits above '2' shift down by three and '0' to '2' wrap to '7' to '9'; capitals
			// above 'C' shift down by three and 'A' to 'C' wrap to 'X' to 'Z'; all other bytes are
			// unchanged.
			if (data >= 0x30 && data <= 0x39) {
				data += (data > 0x32) ? -3 : 7;
			} else if (data >= 0x41 && data <= 0x5a) {
				data += (data > 0x43) ? -3 : 23;
			}
			ret[i] = data;
		}
		return new String(ret);
	}

	/**
	 * 62进制编码
	 */
	private static String encodeId(String cpid, String gameid, String channelid) {
		// The three ID strings are joined as decimal digits, e.g. "001"+"002"+"05" parses to
		// 100205.
		int id = Integer.parseInt(cpid + gameid + channelid);
		// 62^5 - 1, the largest value that fits in five base-62 digits.
		int cacheid = 916132831;// zzzzz的62进制码值
		if (id > cacheid) {
			throw new IllegalArgumentException("cpId:" + cpid + "gameId:"
					+ gameid + "channelId:" + channelid
					+ ", too large! unsupports!@_@");
		}
		byte[] ret = new byte[200];
		int index = 0;
		do {
			// Values 0-9 map to '0'-'9', 10-35 to 'A'-'Z' and 36-61 to 'a'-'z'; digits come out
			// least significant first.
			int data = id % 62;
			int ch = (data >= 10 && data < 36) ? data - 10 + (byte) 'A'
					: (data >= 36 && data < 62) ? data - 36 + (byte) 'a' : data
							- 0 + (byte) '0';
			ret[index++] = (byte) ch;
			// When the remaining value is below 62, the last digit has been written; the buffer is
			// reversed and left-padded with '0' to five characters, e.g. 100205 = 26·3844 + 4·62 +
			// 13 gives "00Q4D".
			if (id < 62) {
				String ret1 = new String(reverseAndTrim(ret));
				int converted = 5 - ret1.length();
				if (converted == 0) {
					return ret1;
				} else {
					StringBuffer ret2 = new StringBuffer();
					for (int i = 0; i < converted; i++) {
						ret2.append('0');
					}
					ret2.append(ret1);
					return ret2.toString();
				}
			}
			id = (id - data) / 62;
		} while (true);
	}

	/**
	 * Reverses the whole array and keeps its last size bytes, where size counts the positive
	 * bytes; for encodeId's buffer, this drops the unused zero bytes, which the reversal moves to
	 * the front.
	 */
	private static byte[] reverseAndTrim(byte[] bs) {
		byte[] reverse = new byte[bs.length];
		int size = 0;
		for (int i = 0; i < bs.length; i++) {
			int data = bs[i];
			if (data > 0) {
				size++;
			}
			reverse[bs.length - i - 1] = (byte) data;
		}
		byte[] ret = new byte[size];
		for (int i = 0; i < size; i++) {
			ret[i] = reverse[(reverse.length - size) + i];
		}

		return ret;
	}
}
