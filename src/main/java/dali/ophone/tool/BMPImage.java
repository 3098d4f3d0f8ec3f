/*
 * Builds a complete 24-bit BMP file in one byte array. The constructor sizes the array and writes
 * both headers, putData then fills the pixel area, and getByte hands back that same array, so the
 * caller sees any later putData.
 */
package dali.ophone.tool;

/**
 * 24位BMP图片：由解码后的RGB24数据(首行在前)生成完整的BMP文件
 */
public class BMPImage {
	private static final int HEADER_LENGTH = 54;    //文件头14字节 + 信息头40字节

	private int width;
	private int height;
	private int rowLength;                           //每行字节数，补齐到4的倍数
	private byte[] bmpBuf;

	public BMPImage(int width, int height) {
		this.width = width;
		this.height = height;
		// Rounds each row up to a multiple of 4 bytes, e.g. width 5 gives 15 bytes, padded to 16.
		this.rowLength = (width * 3 + 3) & ~3;
		this.bmpBuf = new byte[HEADER_LENGTH + rowLength * height];

		//文件头
		bmpBuf[0] = 'B';
		bmpBuf[1] = 'M';
		putInt(2, bmpBuf.length);
		putInt(10, HEADER_LENGTH);
		//信息头
		putInt(14, 40);
		putInt(18, width);
		putInt(22, height);
		bmpBuf[26] = 1;                              //位面数
		bmpBuf[28] = 24;                             //每像素位数
		putInt(34, rowLength * height);
	}

	/**
	 * 放入一幅RGB24图像，首行在前；BMP中行自下而上，按BGR存放
	 */
	public void putData(byte[] rgb) {
		for (int y = 0; y < height; y++) {
			int src = y * width * 3;
			// Source row 0 lands in the last stored row, because BMP stores rows bottom-up.
			int dst = HEADER_LENGTH + (height - 1 - y) * rowLength;
			for (int x = 0; x < width; x++, src += 3, dst += 3) {
				// Swaps red and blue; the padding bytes at each row's end stay zero.
				bmpBuf[dst] = rgb[src + 2];
				bmpBuf[dst + 1] = rgb[src + 1];
				bmpBuf[dst + 2] = rgb[src];
			}
		}
	}

	public byte[] getByte() {
		return bmpBuf;
	}

	//小端写入4字节
	private void putInt(int index, int value) {
		for (int i = 0; i < 4; i++) {
			// Writes the lowest byte first (little-endian).
			bmpBuf[index + i] = (byte) (value >> (8 * i));
		}
	}
}
