/*
 * Tests live view end to end: a login, a tap on channel 1, then RealPlay fed by the DVR's looping
 * H.264 clip. It checks the decoded picture and that dragging sends PTZ commands off the test
 * thread. It also checks the menu items, and that a lost stream returns to ChannelList with an
 * alert. openLiveView stores the ChannelList and the intent it started in fields, so RealPlay's
 * result can be handed back to that list.
 */
package dali.ophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RealPlayTest extends AppTest {
	/**
	 * Set by openLiveView, so every test calls that first.
	 */
	private ChannelList list;
	private Intent started;

	// 登录、点击通道1，经 ChannelList 打开实时监控
	private ActivityController<RealPlay> openLiveView() throws Exception {
		startDvr();
		Intent intent = nextStarted(login(dvr.getPort(), "secret"), ChannelList.class);
		list = Robolectric.buildActivity(ChannelList.class, intent).setup().get();
		list.findViewById(R.id.channel1).performClick();
		started = nextStarted(list, RealPlay.class);
		return Robolectric.buildActivity(RealPlay.class, started).setup();
	}

	// 画面中不同颜色的个数
	private static int colours(ImageView view) {
		// Any drawable that is not a bitmap, including no picture yet, counts as zero colours.
		if (!(view.getDrawable() instanceof BitmapDrawable))
			return 0;
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		Set<Integer> colours = new HashSet<Integer>();
		// Samples every eighth pixel in each direction: a 352x288 frame gives 44 x 36 = 1584
		// samples, enough to tell a decoded picture from a flat fill.
		for (int y = 0; y < bitmap.getHeight(); y += 8)
			for (int x = 0; x < bitmap.getWidth(); x += 8)
				colours.add(bitmap.getPixel(x, y));
		return colours.size();
	}

	@Test
	public void liveViewShowsTheDecodedClip() throws Exception {
		ActivityController<RealPlay> controller = openLiveView();
		ImageView view = controller.get().findViewById(R.id.ImageView);
		// Waits up to 200 x 50 ms = 10 s for at least 20 colours. Idling the main looper runs
		// posted tasks, so frame updates reach the ImageView.
		for (int i = 0; i < 200 && colours(view) < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(352, bitmap.getWidth());
		assertEquals(288, bitmap.getHeight());
		assertTrue(colours(view) >= 20);
		controller.pause().stop().destroy();
		// 界面销毁时释放解码库
		assertEquals(-1, controller.get().GetRGB(ByteBuffer.wrap(new byte[] { 0, 0, 1, 0x67 }), ByteBuffer.allocate(3), 4, 1, 1));
	}

	@Test
	public void dragSteersTheCameraMenuShowsHintBackReturns() throws Exception {
		RealPlay play = openLiveView().get();
		// 记下在哪些线程上向DVR发送命令
		final Set<Thread> writers = ConcurrentHashMap.newKeySet();
		// Wraps the shared static DvrInfo.out so each command write records its thread and then
		// passes through unchanged.
		DvrInfo.out = new DataOutputStream(new FilterOutputStream(DvrInfo.out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				writers.add(Thread.currentThread());
				// Here out is FilterOutputStream's field, i.e. the original DvrInfo.out.
				out.write(b, off, len);
			}
		});
		long t = SystemClock.uptimeMillis();
		// The drag goes from y 200 to y 120, 80 pixels upward, for which TILT_UP on then off is
		// expected on channel 0 (button channel1).
		play.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		play.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 120, 0));
		play.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 120, 0));
		// Commands go out on other threads, so this polls up to 100 x 50 ms = 5 s for the last
		// expected line.
		for (int i = 0; i < 100 && !dvr.lines.contains("PTZ TILT_UP off channel 0 user 1"); i++)
			Thread.sleep(50);
		assertFalse(writers.isEmpty());
		// Under Robolectric the touch events ran on the test thread, so no command write may come
		// from it.
		assertFalse(writers.contains(Thread.currentThread()));
		assertTrue(dvr.lines.contains("PTZ right user 1"));
		assertTrue(dvr.lines.contains("PTZ TILT_UP on channel 0 user 1"));
		assertTrue(dvr.lines.contains("PTZ TILT_UP off channel 0 user 1"));

		clickMenu(play, R.id.PTZ);
		assertEquals(text(R.string.alt_ptzControl), alertTitle());

		clickMenu(play, R.id.Back_RealPlay);
		assertTrue(play.isFinishing());
		// Back from the menu ends with RESULT_OK; once that result is handed over, ChannelList
		// must have closed its stream socket.
		assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
		returnResult(play, list, started);
		assertTrue(ChannelList.socket_realplay.isClosed());
	}

	@Test
	public void lostStreamReturnsToChannelListWithAlert() throws Exception {
		RealPlay play = openLiveView().get();
		// Closing the DVR drops the stream connection, and RealPlay must notice and finish on its
		// own within 10 s.
		dvr.close();
		for (int i = 0; i < 200 && !play.isFinishing(); i++)
			Thread.sleep(50);
		// RESULT_FIRST_USER is the code ChannelList turns into the alt_userLost alert.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(play).getResultCode());
		returnResult(play, list, started);
		assertEquals(text(R.string.alt_userLost), alertTitle());
	}
}
