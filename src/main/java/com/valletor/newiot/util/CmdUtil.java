/*
 * Builds command frames for a device and decodes the frames it sends back. Most builders fill a
 * key array that starts with 0x00 and an opcode byte and pass it to StringUtil.generateCmd for
 * framing. The matching send wrapper then hands that frame to IotApplication.sendData for the
 * given mac. Incoming buffers are cut into frames at each AA 55 marker by unPackData. Each decoder
 * reads fields at fixed offsets from byte 6, and most of them leave out the final byte. Counts
 * from decode_FE_F2_Data feed getSourceIndex, which turns a type and a position into one flat
 * source index.
 */
package com.valletor.newiot.util;

import android.content.Context;

import com.valletor.newiot.IotApplication;
import com.valletor.newiot.bean.Clock;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 封装控制相关的命令
 */
public class CmdUtil {
	/**
	 * These are the map keys under which decode_FE_F2_Data stores the per-type counts and from
	 * which getSourceIndex reads them back; the order out, in, pwm, reg, infrared matches the
	 * order of the payload bytes.
	 */
	public static final String KEY_S_OUT = "s_out";
	public static final String KEY_S_IN = "s_in";
	public static final String KEY_S_PWM = "s_pwm";
	public static final String KEY_S_REG = "s_reg";
	public static final String KEY_S_INFRARED = "s_infrared";
	public static final String KEY_S_END = "s_init_end";
	public static final String KEY_S_READ_ALL_NAME = "s_read_name";

	/** 拆分数据包 */
	public static List<byte[]> unPackData(byte[] data) {
		// First the position of every AA 55 marker is collected, then each frame is cut from its
		// marker up to the next marker or the end of the buffer. Bytes before the first marker are
		// dropped, and a buffer shorter than three bytes yields an empty list. Example: 18 bytes
		// with markers at 0 and 10 give one 10-byte frame and one 8-byte frame.
		int i = 0;
		List<Integer> mark = new ArrayList<Integer>();
		// The bound stops before the last two bytes, so a marker that occupies exactly the final
		// two bytes is not recorded.
		while (i < data.length - 2) {
			if ((data[i] & 0xff) == 0xaa && (data[i + 1] & 0xff) == 0x55) {
				mark.add(i);
				// After a hit the scan jumps seven bytes, the minimum frame length, so an AA 55
				// pair within a frame's first seven bytes is not taken as a new frame start.
				i += 7;// 最少7个字节
				continue;
			}
			i++;
		}
		List<byte[]> cmds = new ArrayList<byte[]>();
		for (int j = 0; j < mark.size(); j++) {
			int len = 0;
			int s = mark.get(j);
			if (j == mark.size() - 1) {
				len = data.length - s;
			} else {
				len = mark.get(j + 1) - s;
			}
			byte[] cmd = new byte[len];
			System.arraycopy(data, s, cmd, 0, cmd.length);
			cmds.add(cmd);
		}
		return cmds;
	}

	/** 获取所有源 */
	public static byte[] getAllSourceOrder() {
		byte[] key = new byte[] { 0x00, (byte) 0x7e };
		return StringUtil.generateCmd(key);
	}

	/**
	 * 解析数据 AA55 00 FE F2 XX XX XX XX XX XX 解析0xf2下的数据 source数量
	 */
	public static Map<String, Integer> decode_FE_F2_Data(byte[] data) {
		// Each count is added only if the frame is long enough to hold it plus one trailing byte:
		// data[6] needs more than 7 bytes and data[10] more than 11. Only the infrared count gets
		// -1 when absent; the other keys are left out, so callers must check for them.
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		if (data.length > 7) {
			countMap.put(KEY_S_OUT, (data[6] & 0xff));
		}
		if (data.length > 8) {
			countMap.put(KEY_S_IN, (data[7] & 0xff));
		}
		if (data.length > 9) {
			countMap.put(KEY_S_PWM, (data[8] & 0xff));
		}
		if (data.length > 10) {
			countMap.put(KEY_S_REG, (data[9] & 0xff));
		}
		if (data.length > 11) {
			countMap.put(KEY_S_INFRARED, (data[10] & 0xff));
		} else {
			countMap.put(KEY_S_INFRARED, -1);
		}
		return countMap;
	}

	/** 获取所有源name-icon-type */
	public static byte[] getAllSourceName() {
		byte[] key = new byte[] { 0x00, (byte) 0x63 };
		return StringUtil.generateCmd(key);
	}

	/**
	 * 解析所有源的数据，每个源14字节：1字节编号，1字节标志，12字节名称
	 */
	public static List<String[]> decodeAllSourceName(byte[] data) {
		List<String[]> list = new ArrayList<String[]>();
		// The payload runs from byte 6 up to, but not including, the last byte, and a frame
		// shorter than 7 bytes makes this size negative and throws. Payload is read in 14-byte
		// records and any shorter leftover is ignored: a 36-byte frame gives 29 payload bytes and
		// two records.
		byte[] strData = new byte[data.length - 7];
		System.arraycopy(data, 6, strData, 0, strData.length);
		for (int i = 0; i < strData.length / 14; i++) {
			byte[] value = new byte[14];
			String[] valueStr = new String[3];
			System.arraycopy(strData, i * 14, value, 0, value.length);
			valueStr[0] = String.valueOf(value[0] & 0xff);
			// Each entry is {number, flag, name}. The flag is the first character of the flag
			// byte's binary string. The name is 12 UTF-8 bytes, and trim also removes the zero
			// padding.
			String bStr = StringUtil.bytesToBinaryString(new byte[] { value[1] });
			valueStr[1] = bStr.substring(0, 1);
			try {
				String name = new String(value, 2, 12, "utf-8").trim();
				if ("".equals(name)) {
					name = "";
				}
				valueStr[2] = name;
				list.add(valueStr);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/** 获取所有out的状态 */
	public static byte[] getAllOutState() {
		byte[] key = new byte[] { 0x00, (byte) 0x0a };
		return StringUtil.generateCmd(key);
	}

	/** 解析数据 AA 55 00 8A XX XX XX XX 解析8a下的数据 */
	public static String decode_8A_Data(byte[] data) {
		// Payload is sliced as in the other decoders, from offset 6 with the final byte excluded,
		// and returned as StringUtil's binary-string form of those bytes; decode_94_Data does the
		// same for the in-port reply.
		byte[] status = new byte[data.length - 7];
		System.arraycopy(data, 6, status, 0, status.length);
		return StringUtil.bytesToBinaryString(status);
	}

	/** 获取所有in的状态 */
	public static byte[] getAllInState() {
		byte[] key = new byte[] { 0x00, (byte) 0x14 };
		return StringUtil.generateCmd(key);
	}

	/** 解析数据 AA 55 00 94 XX XX XX XX 解析94下的数据 */
	public static String decode_94_Data(byte[] data) {
		byte[] status = new byte[data.length - 7];
		System.arraycopy(data, 6, status, 0, status.length);
		return StringUtil.bytesToBinaryString(status);
	}

	/** 获取所有PWM的状态 */
	public static byte[] getAllPWM() {
		byte[] key = new byte[] { 0x00, (byte) 0x24 };
		return StringUtil.generateCmd(key);
	}

	/**
	 * 解析a4下的数据 pwm工作状态，每路3字节：占空比、频率(2字节)
	 */
	public static ArrayList<int[]> decode_a4_Data(byte[] data) {
		ArrayList<int[]> pwmValueList = new ArrayList<int[]>();
		// Only whole 3-byte channel entries are read, so a 13-byte frame gives (13 - 7) / 3 = 2
		// channels and any partial entry is ignored. Each result is {duty, frequency}: the duty is
		// one unsigned byte and the frequency comes from the next two bytes via
		// StringUtil.byteArray2int.
		int pwmLength = (data.length - 7) / 3;
		byte[] dataValue = new byte[pwmLength * 3];
		System.arraycopy(data, 6, dataValue, 0, dataValue.length);

		for (int j = 0; j < pwmLength; j++) {
			int[] value = new int[2];
			value[0] = (dataValue[j * 3 + 0] & 0xff);// 占空比
			byte[] frequency = new byte[] { dataValue[j * 3 + 1], dataValue[j * 3 + 2] };
			value[1] = StringUtil.byteArray2int(frequency);// 频率
			pwmValueList.add(value);
		}
		return pwmValueList;
	}

	/** 获取所有的寄存器状态 */
	public static byte[] getAllReg() {
		byte[] key = new byte[] { 0x00, (byte) 0x40 };
		return StringUtil.generateCmd(key);
	}

	/**
	 * 解析c0下的数据 reg工作状态，每个寄存器2字节，值除以10
	 */
	public static float[] decode_c0_data(byte[] data) {
		byte[] regValues = new byte[data.length - 7];
		// The division by two means an odd trailing payload byte is ignored.
		float[] value = new float[regValues.length / 2];
		System.arraycopy(data, 6, regValues, 0, regValues.length);
		for (int i = 0; i < regValues.length / 2; i++) {
			byte[] bValue = new byte[] { regValues[i * 2], regValues[i * 2 + 1] };
			// BigInteger reads the pair as a signed big-endian value, so 0x01 0x2C gives 300 and
			// 0xFF 0x38 gives -200.
			float rawValue = new BigInteger(bValue).floatValue();

			// Dividing by ten and rounding half-up to one decimal turns those into 30.0 and -20.0.
			value[i] = new BigDecimal(rawValue / 10f).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
		}
		return value;
	}

	/** 读取所有源 */
	public static void readAllSource(String mac, IotApplication application) {
		System.out.println("CmdUtil------------read all 228");
		// Every read and change wrapper in this class follows this pattern: build the frame with
		// its builder, then send it to the device identified by mac. None of them waits for or
		// decodes the reply.
		byte[] allSourceBytes = CmdUtil.getAllSourceOrder();
		application.sendData(mac, allSourceBytes);
	}

	/** 读取所有源的名称 */
	public static void readAllSourceName(String mac, IotApplication application) {
		byte[] allSourceNameBytes = CmdUtil.getAllSourceName();
		application.sendData(mac, allSourceNameBytes);
	}

	/** 读取所有out的状态 */
	public static void readAllOutState(String mac, IotApplication application) {
		byte[] allOutState = CmdUtil.getAllOutState();
		application.sendData(mac, allOutState);
	}

	/** 读取所有in的状态 */
	public static void readAllInState(String mac, IotApplication application) {
		byte[] allInState = CmdUtil.getAllInState();
		application.sendData(mac, allInState);
	}

	/** 读取所有PWM的状态 */
	public static void readAllPWM(String mac, IotApplication application) {
		byte[] allPWM = CmdUtil.getAllPWM();
		application.sendData(mac, allPWM);
	}

	/** 读取所有REG的状态 */
	public static void readAllReg(String mac, IotApplication application) {
		byte[] allReg = CmdUtil.getAllReg();
		application.sendData(mac, allReg);
	}

	/**
	 * 解析数据.81 AA55 00 81 INDEX ST XX XX XX XX XX
	 */
	public static int[] decode_81_data(byte[] data) {
		// Returns {index, status} as unsigned values from offsets 6 and 7; decode_82_data,
		// decode_83_data, decode_0xa2_data and decode_d2_data read the same two bytes the same
		// way.
		int[] value = new int[] { data[6] & 0xff, data[7] & 0xff };
		return value;
	}

	/**
	 * 解析数据.82 AA55 00 82 INDEX ST XX XX XX XX XX
	 */
	public static int[] decode_82_data(byte[] data) {
		int[] value = new int[] { data[6] & 0xff, data[7] & 0xff };
		return value;
	}

	/**
	 * 解析数据.83 AA55 00 83 INDEX ST XX XX XX XX XX
	 */
	public static int[] decode_83_data(byte[] data) {
		int[] value = new int[] { data[6] & 0xff, data[7] & 0xff };
		return value;
	}

	/** 修改源名称 type源类型，icon源图标，position,源位置号，name源名称 */
	public static byte[] changeSourceNameCmd(int type, int icon, int position, String name) {
		// The 18-byte key is 00 60, type, position, icon, a zero byte and a 12-byte name field.
		// Position comes before icon here, unlike the parameter order.
		byte[] key = new byte[18];
		key[0] = 0x00;
		key[1] = 0x60;
		// Only the low 8 bits of each int are sent, so 256 becomes 0.
		key[2] = (byte) (type & 0xff);
		key[3] = (byte) (position & 0xff);
		key[4] = (byte) (icon & 0xff);
		key[5] = 0x00;
		// getBytes uses the platform default charset, and the name is cut at 12 bytes, not
		// characters. A shorter name leaves the rest of the field zero: "Lamp" fills 4 bytes
		// followed by 8 zeros.
		byte[] strByte = name.getBytes();
		if (strByte.length >= 12) {
			System.arraycopy(strByte, 0, key, 6, 12);
		} else {
			System.arraycopy(strByte, 0, key, 6, strByte.length);
			for (int i = strByte.length + 6; i < key.length; i++) {
				key[i] = 0x00;
			}
		}
		System.out.println("key---toHexstr------>" + StringUtil.bytesToHexString(key));
		return StringUtil.generateCmd(key);
	}

	public static void changSourceName(String mac, int type, int icon, int position, String name,
			IotApplication application) {
		byte[] data = changeSourceNameCmd(type, icon, position, name);
		if (data != null) {
			System.out.println("changeSourcename----------->data:" + data);
			application.sendData(mac, data);
		}
	}

	/**
	 * return int:type, int:index, int:icon, String: sourcename
	 */
	public static Object[] decode_e0_data(byte[] data) {
		Object[] value = new Object[5];
		// Reads type, index and icon from offsets 6 to 8 and the name from 12 bytes at offset 10,
		// the same layout changeSourceNameCmd writes. The name uses the default charset and is
		// trimmed, and the frame must be at least 22 bytes.
		int type = data[6] & 0xff;
		int index = data[7] & 0xff;
		int iconType = data[8] & 0xff;
		String name = new String(data, 10, 12).trim();
		if ("".equals(name)) {
			name = "";
		}
		value[0] = type;
		value[1] = index;
		value[2] = iconType;
		value[3] = name;
		return value;
	}

	public static byte[] getPwmZKB(int position, int value) {
		// The key is 00 22, channel, duty; the duty goes out as one byte, so only 0 to 255 survive
		// the mask.
		byte[] key = new byte[4];
		key[0] = 0x00;
		key[1] = 0x22;
		key[2] = (byte) (position & 0xff);
		key[3] = (byte) (value & 0xff);
		return StringUtil.generateCmd(key);
	}

	/**
	 * 解析数据.A2 AA55 00 A2 INDEX ST XX XX XX XX XX.
	 */
	public static int[] decode_0xa2_data(byte[] data) {
		int[] value = new int[] { data[6] & 0xff, data[7] & 0xff };
		return value;
	}

	/**
	 * @Title: changZKB
	 * @Description: 发送修改占空比命令
	 * @param mac
	 * @param application
	 * @param position
	 *            第几路PWM(第一路为0)
	 * @param value
	 *            占空比
	 */
	public static void changZKB(String mac, IotApplication application, int position, int value) {

		byte[] data = CmdUtil.getPwmZKB(position, value);
		application.sendData(mac, data);
	}

	public static byte[] getPwmFrequency(int position, int value) {
		// 00 32 02 00 64
		byte[] key = new byte[5];
		key[0] = 0x00;
		key[1] = 0x32;
		key[2] = (byte) (position & 0xff);
		// Element 1 of the int2byte result is written before element 0, so the two-byte field
		// follows the sample order above, where 00 64 encodes 100.
		byte[] valueByte = StringUtil.int2byte(value);
		key[3] = valueByte[1];
		key[4] = valueByte[0];
		return StringUtil.generateCmd(key);
	}

	/**
	 * 解析数据.b2 AA55 00 b2 INDEX ST XX XX XX XX XX.
	 */
	public static int[] decode_b2_data(byte[] data) {
		// Same layout as one decode_a4_Data entry but prefixed with the channel index, giving
		// {index, frequency}.
		int[] value = new int[2];
		value[0] = data[6] & 0xff;
		byte[] frequency = new byte[] { data[7], data[8] };
		value[1] = StringUtil.byteArray2int(frequency);
		return value;
	}

	/**
	 * @Title: changeFrequency
	 * @Description: 发送修改频率的命令
	 * @param mac
	 * @param application
	 * @param position
	 *            第几路PWM(第一路为0)
	 * @param value
	 *            PWM频率
	 */
	public static void changeFrequency(String mac, IotApplication application, int position, int value) {
		byte[] data = getPwmFrequency(position, value);
		application.sendData(mac, data);
	}

	/**
	 * The three per-output builders differ only in opcode, 0x01 close, 0x02 open and 0x03 toggle,
	 * each followed by the output position byte.
	 */
	public static byte[] getCtrlOutCloseCmd(int position) {
		byte[] key = new byte[3];
		key[0] = 0x00;
		key[1] = 0x01;
		key[2] = (byte) (position & 0xff);
		return StringUtil.generateCmd(key);
	}

	public static byte[] getCtrlOutOpenCmd(int position) {
		byte[] key = new byte[3];
		key[0] = 0x00;
		key[1] = 0x02;
		key[2] = (byte) (position & 0xff);
		return StringUtil.generateCmd(key);
	}

	public static byte[] getCtrlOutQuFanCmd(int position) {
		byte[] key = new byte[3];
		key[0] = 0x00;
		key[1] = 0x03;
		key[2] = (byte) (position & 0xff);
		return StringUtil.generateCmd(key);
	}

	/**
	 * @Title: changeOutState
	 * @Description: 发送改变输出口状态的命令
	 * @param mac
	 * @param application
	 * @param position
	 *            第几路(第一路为0)
	 * @param option
	 *            0：关，1：开，其他：取反
	 */
	public static void changeOutState(String mac, IotApplication application, int position, int option) {
		byte[] data;
		// Any option other than 0 or 1, including negatives, sends the toggle command.
		if (option == 0) {
			data = CmdUtil.getCtrlOutCloseCmd(position);
		} else if (option == 1) {
			data = CmdUtil.getCtrlOutOpenCmd(position);
		} else {
			data = CmdUtil.getCtrlOutQuFanCmd(position);
		}
		application.sendData(mac, data);
	}

	public static byte[] getCloseAllOutCmd() {
		byte[] key = new byte[2];
		key[0] = 0x00;
		key[1] = 0x04;
		return StringUtil.generateCmd(key);
	}

	public static byte[] getOpenAllOutCmd() {
		byte[] key = new byte[2];
		key[0] = 0x00;
		key[1] = 0x05;
		return StringUtil.generateCmd(key);
	}

	/**
	 * 解析数据.84/85 AA55 00 84 ST.
	 */
	public static int decode_84_85_data(byte[] data) {
		// Returns the unsigned status byte at offset 6; decode_f3_data reads its reply the same
		// way.
		return data[6] & 0xff;
	}

	/**
	 * @Title: closeOpenAllOut
	 * @Description: 发送关闭或打开所有输出口的命令
	 * @param mac
	 * @param application
	 * @param option
	 *            0：全部关闭，其他：全部打开
	 */
	public static void closeOpenAllOut(String mac, IotApplication application, int option) {
		byte[] data;
		// Only 0 closes all outputs; every other value opens them.
		if (option == 0) {
			data = CmdUtil.getCloseAllOutCmd();
		} else {
			data = CmdUtil.getOpenAllOutCmd();
		}
		application.sendData(mac, data);
	}

	public static byte[] getSourceCtrlCmd(int outNum, int inNum, int pwmNum, int regNum, int flraredNum) {
		// One byte per type follows 00 72, in the same order as the counts decoded by
		// decode_FE_F2_Data: out, in, pwm, reg, infrared.
		byte[] key = new byte[7];
		key[0] = 0x00;
		key[1] = 0x72;
		key[2] = (byte) (outNum & 0xff);
		key[3] = (byte) (inNum & 0xff);
		key[4] = (byte) (pwmNum & 0xff);
		key[5] = (byte) (regNum & 0xff);
		key[6] = (byte) (flraredNum & 0xff);
		return StringUtil.generateCmd(key);
	}

	/**
	 * @Title: sourceCtrl
	 * @Description: 一键切源
	 * @param mac
	 * @param application
	 * @param outNum
	 * @param inNum
	 * @param pwmNum
	 * @param regNum
	 * @param flraredNum
	 *            各模块打开对应的路
	 */
	public static void sourceCtrl(String mac, IotApplication application, int outNum, int inNum, int pwmNum, int regNum,
			int flraredNum) {
		byte[] data = getSourceCtrlCmd(outNum, inNum, pwmNum, regNum, flraredNum);
		application.sendData(mac, data);
	}

	public static byte[] getSourceSave() {
		byte[] key = new byte[2];
		key[0] = 0x00;
		key[1] = 0x7a;
		return StringUtil.generateCmd(key);
	}

	/**
	 * @Title: sourceCtrlSave
	 * @Description: 发送保存源的命令
	 * @param mac
	 * @param application
	 */
	public static void sourceCtrlSave(String mac, IotApplication application) {
		byte[] data = getSourceSave();
		application.sendData(mac, data);
	}

	public static byte[] getModifyDevName(String name) {
		byte[] key = new byte[18];
		key[0] = 0x00;
		key[1] = 0x74;
		// Uses the same truncate-or-zero-pad scheme as changeSourceNameCmd but with a 16-byte
		// field, which decode_f4_data and decode_f5_data read back from offset 6.
		byte[] strByte = name.getBytes();
		if (strByte.length >= 16) {
			System.arraycopy(strByte, 0, key, 2, 16);
		} else {
			System.arraycopy(strByte, 0, key, 2, strByte.length);
			for (int i = strByte.length + 2; i < key.length; i++) {
				key[i] = 0x00;
			}
		}
		return StringUtil.generateCmd(key);
	}

	/**
	 * @Title: changeDevName
	 * @Description: 发送修改设备命名的命令
	 * @param mac
	 * @param application
	 * @param name
	 */
	public static void changeDevName(String mac, IotApplication application, String name) {
		byte[] data = CmdUtil.getModifyDevName(name);
		application.sendData(mac, data);
	}

	/**
	 * 解析数据.F4 AA55 00 F4 31 32 33 XX XX XX.
	 */
	public static String decode_f4_data(byte[] data) {
		// Reads 16 bytes from offset 6 with the default charset and trims them, so the frame must
		// be at least 22 bytes long.
		String name = new String(data, 6, 16).trim();
		return name;
	}

	public static byte[] getReadDevNameCmd() {
		byte[] key = new byte[2];
		key[0] = 0x00;
		key[1] = 0x75;
		return StringUtil.generateCmd(key);
	}

	/**
	 * @Title: readDevName
	 * @Description: 发送读取设备名称的命令
	 * @param mac
	 * @param application
	 */
	public static void readDevName(String mac, IotApplication application) {
		byte[] data = getReadDevNameCmd();
		application.sendData(mac, data);
	}

	/**
	 * 解析数据.F5 AA55 00 F5 31 32 33 XX XX XX.
	 */
	public static String decode_f5_data(byte[] data) {
		String name = new String(data, 6, 16).trim();
		return name;
	}

	public static byte[] getModifyPasdCmd(String oldPasd, String newPasd) {
		// The key is 00 73, the old password in bytes 2 to 6, zero at 7, the new password in bytes
		// 8 to 12 and zero at 13. A password shorter than five bytes is zero-padded, and one of
		// exactly five bytes fills its slot.
		byte[] key = new byte[14];
		key[0] = 0x00;
		key[1] = 0x73;
		byte[] old = oldPasd.getBytes();
		byte[] newP = newPasd.getBytes();
		if (old.length < 5) {
			System.arraycopy(old, 0, key, 2, old.length);
			for (int i = old.length + 2; i < 7; i++) {
				key[i] = 0x00;
			}
		} else {
			System.arraycopy(old, 0, key, 2, old.length);
		}
		key[7] = 0x00;
		if (newP.length < 5) {
			System.arraycopy(newP, 0, key, 8, newP.length);
			for (int i = newP.length + 8; i < 13; i++) {
				key[i] = 0x00;
			}
		} else {
			System.arraycopy(newP, 0, key, 8, newP.length);
		}
		key[13] = 0x00;
		return StringUtil.generateCmd(key);
	}

	/**
	 * 解析数据.F3 AA55 00 f3 ST.
	 */
	public static int decode_f3_data(byte[] data) {
		return data[6] & 0xff;
	}

	/**
	 * @Title: getSourceClockCmd
	 * @Description: 获取读取指定源闹钟的命令
	 * @param index
	 *            为要读取闹钟的源号
	 */
	public static byte[] getSourceClockCmd(int index) {
		byte[] key = new byte[3];
		key[0] = 0x00;
		key[1] = 0x50;
		key[2] = (byte) (index & 0xff);
		return StringUtil.generateCmd(key);
	}

	/**
	 * @Title: readSourceClock
	 * @Description: 读取源指定的闹钟
	 * @param mac
	 * @param application
	 * @param index
	 *            为要读取闹钟的源号
	 */
	public static void readSourceClock(String mac, IotApplication application, int index) {
		byte[] data = getSourceClockCmd(index);
		application.sendData(mac, data);
	}

	/** 解析数据.D0 AA55 00 D0 DATA.{INDEX TIMESTAMP ST}... */
	public static List<Clock> decode_d0_data(byte[] data, Context context) {
		// getRawOffset leaves out daylight saving; for a UTC+8 zone it is 28,800,000 ms.
		int timeOffset = TimeZone.getDefault().getRawOffset();
		List<Clock> list = new ArrayList<Clock>();
		// The record count is the signed byte at offset 6, so a value above 127 is negative and,
		// like zero, yields an empty list. Records are 11 bytes each from offset 7, so the frame
		// must hold 7 + 11 × count bytes.
		int len = data[6];
		if (len == 0) {
			return list;
		}
		int step = 7;
		for (int i = 0; i < len; i++) {
			Clock clock = new Clock();
			byte[] tmp = new byte[11];
			System.arraycopy(data, step, tmp, 0, tmp.length);
			step += tmp.length;
			clock.setIndex((byte) (tmp[0] & 0xff));
			// Bit 7 of the record's second byte is the enable flag; sign extension of the byte
			// does not matter after masking with 0x80.
			if ((tmp[1] & 0x80) > 0) {
				clock.setEnable(1);
			} else {
				clock.setEnable(0);
			}

			// 4字节秒级时间戳，减去本地时区偏移后格式化
			byte[] timebytes = new byte[8];
			// The four timestamp bytes go into the last four positions of a zeroed 8-byte buffer,
			// the same positions getSetSystemTime takes from LongToBytes8.
			System.arraycopy(tmp, 2, timebytes, 4, 4);
			// Seconds become milliseconds and the raw offset is subtracted before formatting in
			// the default zone, so the text equals the raw seconds read as UTC. With UTC+8, a
			// value of 3600 gives 3,600,000 - 28,800,000 = -25,200,000 ms, shown as 1970-01-01
			// 01:00.
			Long timeDo = StringUtil.bytes8ToLong(timebytes) * 1000 - timeOffset;
			String timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timeDo));

			clock.setTime(timeFormat);

			// Byte 6 is the option; bytes 7 to 9 are not read, and byte 10 is passed to
			// StringUtil.decodeWeek.
			clock.setOption(tmp[6] & 0xff);
			clock.setWeek(StringUtil.decodeWeek(context, tmp[10]));

			list.add(clock);
		}

		return list;
	}

	/**
	 * @Title: getOptionClockCmd
	 * @Description: 获取操作闹钟源的命令
	 * @param index
	 * @param option
	 */
	public static byte[] getOptionClockCmd(int index, int option) {
		byte[] key = new byte[4];
		key[0] = 0x00;
		key[1] = 0x52;
		key[2] = (byte) (index & 0xff);
		key[3] = (byte) (option & 0xff);
		return StringUtil.generateCmd(key);
	}

	public static int[] decode_d2_data(byte[] data) {
		int[] values = new int[] { data[6] & 0xff, data[7] & 0xff };
		return values;
	}

	/**
	 * @Title: sendOptionClock
	 * @Description: 发送操作闹钟源的命令
	 * @param mac
	 * @param application
	 * @param index
	 * @param option
	 */
	public static void sendOptionClock(String mac, IotApplication application, int index, int option) {
		byte[] data = getOptionClockCmd(index, option);
		application.sendData(mac, data);
	}

	/**
	 * @Title: getCheckRemoteDeviceData
	 * @Description: 获取远程查询设备是否上下线指令
	 * @param mac
	 * @return 出错时返回null
	 */
	public static byte[] getCheckRemoteDeviceData(String mac, String account, String pasd) {
		System.out.println("mac---------->" + mac + " account:" + account);
		// The 70-byte buffer holds the MAC in bytes 0 to 5, the account's 8-byte form from byte 6
		// and the password's 8-byte form from byte 38 (6 + 32); the rest stays zero. Any exception
		// during conversion or QPC1Util.decode makes the method return null, so callers must check
		// for it.
		byte[] cmd = new byte[70];
		try {
			byte[] mac6 = StringUtil.macToBytes(mac);
			System.arraycopy(mac6, 0, cmd, 0, mac6.length);
			byte[] usr8 = StringUtil.UsrOrPwdToByte8(account);
			System.arraycopy(usr8, 0, cmd, 6, usr8.length);
			byte[] pwd8 = StringUtil.UsrOrPwdToByte8(pasd);
			System.arraycopy(pwd8, 0, cmd, 6 + 32, pwd8.length);
			// Its return value is not used, so only what it does to cmd itself reaches the result.
			QPC1Util.decode(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			cmd = null;
		}
		return cmd;
	}

	/**
	 * @Title: getSetSystemTime
	 * @Description: 设置系统时间
	 * @param seconds
	 *            时间戳(秒)
	 */
	public static byte[] getSetSystemTime(long seconds) {
		// AA 55 00 54 XX XX XX XX 64 96 校验位
		byte[] key = new byte[6];
		key[0] = 0x00;
		key[1] = 0x54;
		byte[] longBytes = StringUtil.LongToBytes8(seconds);
		// Only the last four of the eight bytes are sent, so seconds too large for four bytes are
		// not carried.
		System.arraycopy(longBytes, 4, key, 2, 4);
		return StringUtil.generateCmd(key);
	}

	/**
	 * @Title: sendSetSysTime
	 * @Description: 发送设置系统时间
	 * @param mac
	 * @param application
	 * @param seconds
	 */
	public static void sendSetSysTime(String mac, IotApplication application, long seconds) {
		byte[] data = getSetSystemTime(seconds);
		application.sendData(mac, data);
	}

	/**
	 * Adds the counts of every type listed before the given one to the position. With out 8, in 4
	 * and pwm 2, type 3 at position 1 gives 8 + 4 + 2 + 1 = 15. Type 0 returns the position
	 * unchanged and unknown types return 0. A needed count missing from the map makes unboxing
	 * throw NullPointerException.
	 */
	public static int getSourceIndex(Map<String, Integer> countMap, int type, int position) {
		// 0.内部源 1.输出口 2.输入口 3.模拟量 4.寄存器
		int index = 0;
		switch (type) {
		case 0:
			index = position;
			break;
		case 1:
			index = countMap.get(KEY_S_OUT) + position;
			break;
		case 2:
			index = countMap.get(KEY_S_OUT) + countMap.get(KEY_S_IN) + position;
			break;
		case 3:
			index = countMap.get(KEY_S_OUT) + countMap.get(KEY_S_IN) + countMap.get(KEY_S_PWM) + position;
			break;
		case 4:
			index = countMap.get(KEY_S_OUT) + countMap.get(KEY_S_IN) + countMap.get(KEY_S_PWM) + countMap.get(KEY_S_REG)
			+ position;
			break;

		default:
			break;
		}
		return index;
	}

	/**
	 * Returns the type itself for 0 to 4 and 0 for anything else.
	 */
	public static int getSourceTypeIndex(int type) {
		// Source 类型 1 byte：0.内部源 1.输出口 2.输入口 3.模拟量 4.寄存器
		int index = 0;
		switch (type) {
		case 0:
			index = 0;
			break;
		case 1:
			index = 1;
			break;
		case 2:
			index = 2;
			break;
		case 3:
			index = 3;
			break;
		case 4:
			index = 4;
			break;
		default:
			break;
		}
		return index;
	}
}
