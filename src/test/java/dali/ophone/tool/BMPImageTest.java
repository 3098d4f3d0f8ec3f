/*
 * Builds a 3x2 BMP from RGB bytes with BMPImage, then decodes it with BitmapFactory. It checks the
 * size, and that each pixel keeps its colour and its row.
 */
package dali.ophone.tool;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BMPImageTest {

	@Test
	public void pictureComesBackWithRightColoursRightWayUp() {
		// 3x2: 上行 红 绿 蓝，下行 白 黑 黄；每行9字节，补齐到12
		byte[] rgb = { (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255,
				(byte) 255, (byte) 255, (byte) 255, 0, 0, 0, (byte) 255, (byte) 255, 0 };
		// Six distinct colours mean that swapped rows or swapped red and blue channels would each
		// show up as a wrong pixel.
		BMPImage bmp = new BMPImage(3, 2);
		bmp.putData(rgb);
		byte[] file = bmp.getByte();
		Bitmap bitmap = BitmapFactory.decodeByteArray(file, 0, file.length);
		assertEquals(3, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());
		int[] expected = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.YELLOW };
		for (int i = 0; i < 6; i++)
			assertEquals("pixel " + i, expected[i], bitmap.getPixel(i % 3, i / 3));
	}
}
