/*
 * Static helpers build a one-button alert dialog and find a four-byte sync pattern in a byte
 * buffer. They also convert between byte arrays and integers, and map a resolution code and format
 * flag to pixel dimensions.
 */
package dali.ophone.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import dali.ophone.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 工具方法包
 */
public class Tools extends Activity {

	/**
	 * 方法说明:创建Dialog对象
	 * 
	 * @param id
	 *            Dialog对象的ID
	 * @param title
	 *            Dialog显示的内容
	 */
	static public Dialog onCreateDialog(Activity activity, int id, String title) {
		AlertDialog dialog;
		// Only DIALOG_YES_MESSAGE builds a dialog, and any other id yields null. The OK listener
		// does nothing, so pressing it just dismisses the dialog.
		switch (id) {
		case GlobalInfo.DIALOG_YES_MESSAGE:
			dialog = new AlertDialog.Builder(activity).setTitle(title)
					.setPositiveButton(
							activity.getText(R.string.alt_ok).toString(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * 方法说明:查找同步标志在字节流中的位置
	 * 
	 * @param buf
	 *            字节流
	 * @param start
	 *            开始查找的位置
	 * @param end
	 *            字节流有效数据的结束位置
	 * @return 同步标志索引值, 没找到返回-1
	 */
	public static int FindSyncFlagIndex(byte[] buf, int start, int end) {
		int find = -1;

		// 查找同步标志
		byte[] syncFlag = { 0x55, (byte) 0xAA, (byte) 0xAA, 0x55 };
		byte[] bufFlag = new byte[4];

		// Copies four bytes at each offset from start up to end minus 4 and stops at the first
		// match, so patterns at 10 and 20 give 10.
		for (int i = start; i <= (end - syncFlag.length); i++) {
			System.arraycopy(buf, i, bufFlag, 0, syncFlag.length);

			if (Arrays.equals(bufFlag, syncFlag)) {
				find = i;
				break;
			}
		}
		return find;
	}

	/**
	 * 方法说明:bytes轉int
	 * 
	 * @param bytes
	 *            字节数组
	 */
	public static int bytesToint(byte[] bytes) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Adding 256 and taking the remainder maps a signed byte to 0..255, so -1 becomes 255.
			// Bytes are read big-endian: {0x01, 0xFF} gives "01ff", which is 511.
			String hex = Integer.toHexString((bytes[i] + 256) % 256);
			// 每个字节固定占两位十六进制
			if (hex.length() < 2)
				buff.append('0');
			buff.append(hex);
		}
		return Integer.valueOf(buff.toString(), 16);
	}

	/**
	 * 方法说明:根据分辩率，制式类型得到相对的图片宽高
	 * 
	 * @param px
	 *            分辩率
	 * @param soc
	 *            制式
	 */
	public static boolean getWidthHeight(int soc, int px, int[] wH) {
		// wH must have at least two elements. When false is returned, wH is left unchanged.
		boolean res = true;

		if ((px > GlobalInfo.RESOLUTION_D1) || (px < GlobalInfo.RESOLUTION_QCIF)){
			res = false;
		}else{
			// Any nonzero soc selects the second group of four sizes. For example, soc 5 with px 3
			// gives index 7 (704x480), and soc 0 with px 1 gives index 1 (352x288).
			if (soc != 0)
				soc = 1;

			int[][] m_Resolution = { { 176, 144 }, { 352, 288 }, { 704, 288 },{ 704, 576 },
									 { 176, 120 }, { 352, 240 }, { 704, 240 }, { 704, 480 } };

			wH[0] = m_Resolution[(soc * 4) + px][0];
			wH[1] = m_Resolution[(soc * 4) + px][1];

		}
		return res;
	}

	/**
	 * 方法说明:int轉bytes(按short写出两个字节)
	 * 
	 * @param num
	 *            数字
	 */
	public static byte[] int2bytes(int num) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// writeShort keeps only the low 16 bits, written big-endian, so the result is always
			// two bytes: 300 becomes {0x01, 0x2C}.
			dos.writeShort(num);
		} catch (IOException e) {
			System.out.println("int2bytes IOException");
		}
		byte[] bytes = baos.toByteArray();
		return bytes;
	}
}
