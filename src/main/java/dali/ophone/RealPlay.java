package dali.ophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageView;

import dali.ophone.cmd.FrameHeaderCmd;
import dali.ophone.cmd.PTZControl;
import dali.ophone.cmd.PTZRight;
import dali.ophone.tool.BMPImage;
import dali.ophone.tool.GlobalInfo;
import dali.ophone.tool.Tools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RealPlay extends Activity {
	
	/**
	 * Only bytes 0..recvBufPos-1 are valid. getOneFrame shifts the unconsumed bytes back to index
	 * 0, and SockRecLoop restarts at 0, dropping what was held, when the next chunk would reach
	 * the end.
	 */
	private byte recvBuf[] = new byte[10240];     //网络接收缓存
	private int  recvBufPos = 0;                 //网络接收缓存有效数据

	private ImageView imageLayout = null;
	private Handler handler=null;
	private byte[] bmpBuf = null;
	/**
	 * getOneFrame appends payloads here starting at frameBufLen. DecodeLoop then keeps any
	 * undecoded tail at the front and sets frameBufLen to its length.
	 */
	private byte[] frameBuf = new byte[10240]; //一桢数据缓存
	private int frameBufLen = 0;
	
	/**
	 * Zero means the size is not known yet. getOneFrame fills both from the first parsed header,
	 * and bmp and pOutbuf are sized from them after that.
	 */
	private int play_width = 0; //播放窗口的宽，由帧头获取
	private	int play_height= 0; //播放窗口的高，由帧头获取

	/**
	 * Guards onCreate so the handler and the receive thread are created at most once.
	 */
	private boolean bInit = true;           //onCreate 中 After the Thread, loop set false
	/**
	 * Volatile because the UI thread writes it in uninit and onDestroy while the receive thread
	 * polls it on every round.
	 */
	private volatile boolean bThread;
	/**
	 * Counts consecutive empty reads. Any successful read resets it to 0.
	 */
	private int iRecvIndex = 0;          //接收超时计时器

	/**
	 * Created once, in getOneFrame, with the first known width and height.
	 */
	private BMPImage bmp =null;

	/**
	 * pInbuf is a fresh copy of frameBuf whose position tracks how much the decoder has consumed.
	 * pOutbuf receives width*height*3 bytes of RGB and is allocated only once.
	 */
	ByteBuffer pInbuf=null;
	ByteBuffer pOutbuf=null; 

    
	/**
	 * Taken from the intent extras and passed into every PTZ command.
	 */
	private byte[] userID;
	private byte[] chanNum;

	private PTZRight ptzRightCmd = null;        //init in onCreate()
	private PTZControl ptzControlCmd = null;
	/**
	 * A single worker, so PTZ commands run one at a time in the order they were queued.
	 */
	private ExecutorService ptzExecutor = Executors.newSingleThreadExecutor();    //PTZ命令的收发线程
	
	private float touchX = 0;
	private float touchY = 0;
	
	/**
	 * Holds the direction last sent on a move, so that ACTION_UP can send the stop command for
	 * that same direction.
	 */
	private byte[] iPTZAction = new byte[2];     //PTZControl.TILT_UP....

    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.realplay);
        
        //用户是否在远程监控
		SharedPreferences dvrClientInfo = getSharedPreferences("DvrClientInfo", MODE_PRIVATE);
		// Marks monitoring as active before the stream starts; uninit sets the close-monitor flag
		// back to true.
		SharedPreferences.Editor editor = dvrClientInfo.edit();
    	editor.putBoolean(GlobalInfo.INI_FILE_CLOSE_MONITOR, false);
    	editor.putBoolean(GlobalInfo.INI_FILE_LOGIN, false);
    	editor.commit();	
        	
        //初始化userID及chanNum
        Intent intent = getIntent();
        Bundle bl = intent.getExtras();
        // Both arrays are kept as given and used later by PTZAction.
        userID = bl.getByteArray("UserID");
        chanNum = bl.getByteArray("openChanNum");
        
        ptzRightCmd = new PTZRight();
        ptzControlCmd = new PTZControl();

		if(bInit) {
			bThread = true;		//change Thread status.
			imageLayout = (ImageView) findViewById(R.id.ImageView);
			init();
			
			// The Handler is created on the UI thread, so handleMessage runs there and decodes
			// whatever bmpBuf holds at that moment; the worker may already have replaced it.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					imageLayout.invalidate();
					imageLayout.setImageBitmap(BitmapFactory.decodeByteArray(bmpBuf, 0, bmpBuf.length));
				}
			};
			
			//接收，解码线程
			new Thread(new Runnable(){
				// Receive and decode alternate on this one thread, so recvBuf and frameBuf are
				// only advanced here. The value v is read once before the loop and is only
				// printed.
				public void run() {
	            	int i=1;  //调试log标记
	            	SharedPreferences dvrClientInfo = getSharedPreferences("DvrClientInfo", MODE_PRIVATE);
	            	Boolean v = dvrClientInfo.getBoolean(GlobalInfo.INI_FILE_CLOSE_MONITOR,true);
					while (bThread) {
					    SockRecLoop();
					    DecodeLoop();
					
					    System.out.println(" Round() -- "+i++ +"  "+v);     //调试loop
					}
				}           
			}).start();
			bInit = false;
		}

    }
    
    /*
     * 获得触摸事件
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
	    float x = event.getX();
	    float y = event.getY();
	    float xSub = 0;
	    float ySub = 0;
	    
	    // DOWN records the start point. Each MOVE measures its offset from that start point, not
	    // from the previous move, and queues a start command (onOff 1) on the dominant axis. For
	    // example, down at (100,200) and a move to (110,150) give xSub=-10 and ySub=50; since
	    // 50>10 and ySub>0, the result is TILT_UP. Every MOVE event queues one command.
	    switch(event.getAction()){
	    	case MotionEvent.ACTION_UP:
	    		touchX = 0;
	    		touchY = 0;
	    		// If no move came before this UP, iPTZAction is still its initial 2-byte array.
	    		PTZAction((byte) 0, iPTZAction);
	    		break;
	    		
	    	case MotionEvent.ACTION_DOWN:
	    		touchX = x;
	    		touchY = y;
	    		break;
	    		
	    	case MotionEvent.ACTION_MOVE:
	    		xSub = touchX - x;
	    		ySub = touchY - y;
	    		
	    		if (Math.abs(ySub) > Math.abs(xSub)) {
	    			if (ySub > 0) {  //上
	    				iPTZAction = PTZControl.TILT_UP;
	    				PTZAction((byte) 1, iPTZAction);
	    			} else {	    //下
	    				iPTZAction = PTZControl.TILT_DOWN;
	    				PTZAction((byte) 1, iPTZAction);
	    			}
	    		} else {
	    			if (xSub > 0) {  //左
	    				iPTZAction = PTZControl.PAN_LEFT;
	    				PTZAction((byte) 1, iPTZAction);
	    			} else {         //右
	    				iPTZAction = PTZControl.PAN_RIGHT;
	    				PTZAction((byte) 1, iPTZAction);
	    			}
	    		}
	    		break;
	    	default:
	    		break;
	    				
	    }
	    // Returns true so the rest of the gesture's events keep arriving.
	    return true;
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.realplay, menu);
        return true;
    }
    
    /*
     * 菜单选项，两个，返回，PTZ控制
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = false;
    	AlertDialog alt;
    	// Back finishes through uninit with RESULT_OK. PTZ only shows an information dialog. Other
    	// items return false, which leaves them to default handling.
    	switch (item.getItemId()) {
    	case R.id.Back_RealPlay:
    		uninit(Activity.RESULT_OK);
    		ret = true;
    		break;

    	case R.id.PTZ:
    		
    		alt = (AlertDialog)Tools.onCreateDialog(RealPlay.this, GlobalInfo.DIALOG_YES_MESSAGE, getText(R.string.alt_ptzControl).toString());
    		alt.show();
    		
    		ret = true;
    		break;

    	default:
    		break;
    	}

    	return ret;
    }
	
	/*
	 * 执行用户动作（触摸事件）
	 * 返回值无用
	 */
	public boolean PTZAction(final byte onOff, final byte[] action) {
		// Each queued task asks for PTZ rights first, and sends the control command only if
		// hasPTZRightServer returns true. All tasks share the DvrInfo socket and streams.
		ptzExecutor.execute(new Runnable() {    //网络收发不在界面线程，按顺序执行
			public void run() {
				ptzRightCmd.getPTZRightCommand(userID);
				
				if(ptzRightCmd.hasPTZRightServer(DvrInfo.socket, DvrInfo.in, DvrInfo.out)) {    //有权限则发送控制命令
					ptzControlCmd.getPTZControlCommand(userID, chanNum, onOff, action);
					ptzControlCmd.PTZControlServer(DvrInfo.socket, DvrInfo.in, DvrInfo.out);
				}
			}
		});
		
		// Always false; callers ignore it.
		return false;
	}
	
	/*
	 * @Description 从socket接收数据
     * 接收后存放于recvBuf中，以便解码 GetRGB() Function.
	 */
	public void SockRecLoop() {
    	// Reads at most 512 bytes per call.
    	byte[] rece = new byte[512];
    	
    	int ret = 0;
		// On an IOException, ret stays 0 and the call counts as an empty read.
		try {
			ret = ChannelList.in_realplay.read(rece);
		} catch (IOException e1) {
			System.out.println("in_realplay.read exception...");
			e1.printStackTrace();
		}
		if (ret <= 0) {   //未收到数据，累计超时次数
			// Because of the post-increment, uninit runs when the counter was 100 before this
			// read, that is, on the 101st empty read in a row. Further empty reads keep counting
			// past 101 and do not trigger it again until data resets the counter.
			if (iRecvIndex++ == 100) {
				uninit(Activity.RESULT_FIRST_USER);
			}
		} else {
			iRecvIndex = 0;   //清空“0”值
			// For example, with recvBufPos 10000 and ret 512, the total 10512 is at least 10240,
			// so the chunk is written at index 0 and the held bytes are dropped. A chunk that
			// would end exactly at 10240 also restarts at 0.
			if(recvBufPos + ret >= recvBuf.length){
				recvBufPos = 0;        //超溢了，存入不进去了，从头开始
			}
			System.arraycopy(rece, 0, recvBuf, recvBufPos, ret);
			recvBufPos = recvBufPos + ret;

			System.out.println("Recv(): ret = "+ret+" recvBufPos = "+recvBufPos);
		}
	}

	/*
	 * @Description 解码接口，解码开始设置图片
	 */
	public void DecodeLoop() {
		// getOneFrame appends after frameBufLen and returns the new total length.
		int vRet = this.getOneFrame(frameBuf,frameBufLen);
		
		System.out.println("DecodeLoop() getOneFrame() ret = "+vRet+" frameBufLen = "+frameBufLen);   //显示收帧结果
		
		if(vRet>0) {
			// Decoding runs only when the total has changed, meaning new payload was appended. An
			// unchanged leftover tail waits for more data.
			if(vRet != frameBufLen) {
				frameBufLen = vRet;
				pInbuf = ByteBuffer.allocate(frameBufLen);
				pInbuf.position(0);
				pInbuf.put(frameBuf,0, frameBufLen);
				pInbuf.position(0);

				int size= frameBufLen;

				// Sized once from play_width and play_height. Those are already set, because
				// appending a payload requires a header to have been parsed.
				if(pOutbuf==null){
					pOutbuf = ByteBuffer.allocate(play_width*play_height*3);
				}

				System.out.println("play_width: "+play_width+" play_height: "+play_height);

				this.initFrame(play_width, play_height);
				int DecodeLength;
				
				// DecodeLoop treats GetRGB's return as the number of bytes consumed. The loop
				// advances pInbuf by that amount and decodes again while more than 500 bytes
				// remain, and stops on zero or less.
				do {
					DecodeLength = GetRGB(pInbuf,pOutbuf,size,play_width, play_height);
					System.out.println("DecodeLoop() GetRGB() DecodeLength = "+ DecodeLength);
					
					if(DecodeLength<=0) {
						break;    // 出错了，退出解码
					}

					//设置Bmp图片数据
					bmp.putData(pOutbuf.array());
					bmpBuf = bmp.getByte();

					//启动设置图片
					handler.sendMessage(handler.obtainMessage());

					try {
						// Sleeps 1 ms so the UI thread gets a chance to run. It does not wait for
						// the message to be handled.
						Thread.sleep(1);  // 等待Handler线程处理
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					pInbuf.position(pInbuf.position() + DecodeLength);
					size=size-DecodeLength;
					// Resets position and limit for the next output; the content is not zeroed.
					pOutbuf.clear();

				} while (size > 500);		// 剩余数据不足500字节时停止
				
				//处理剩余数据
				if(size > 0) {
					// For example, with frameBufLen 3000 and decodes consuming 1800 and then 900,
					// size becomes 300 and the loop ends. The 300 bytes at position 2700 move to
					// the front and frameBufLen becomes 300. A return of -1 discards the tail,
					// while 0 or another negative value keeps it.
					if(DecodeLength == -1){                   // 解码出错，丢弃剩余数据
						frameBufLen=0;
					} else {                                  //将剩余数据移到缓存开头
						// pInbuf was filled from frameBuf index 0, so its position is also the
						// offset in frameBuf.
						System.arraycopy(frameBuf,pInbuf.position(),frameBuf,0,frameBufLen-pInbuf.position());
						frameBufLen = frameBufLen - pInbuf.position();
					}
				} else {
					frameBufLen=0;		              // 解码完毕
				}
				System.out.println("DecodeLoop()  frameBufLen = "+frameBufLen);
			}
		}

	}

	/*
	 * 设置thread轮训 bThread值，停止解码
	 */
	public void uninit(int vRet)
	{
		// The receive thread leaves its loop after finishing its current round.
		bThread = false;
		bInit = false;
		
		//用户退出监控
		SharedPreferences dvrClientInfo = getSharedPreferences("DvrClientInfo", MODE_PRIVATE);
	    SharedPreferences.Editor editor = dvrClientInfo.edit();
	    editor.putBoolean(GlobalInfo.INI_FILE_CLOSE_MONITOR, true);
	    editor.commit();
	    
	    try {
	    	// Sleeps on the calling thread, which is the UI thread for Back or the menu and the
	    	// receive thread itself after a timeout.
	    	Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    
		play_width = 0;
		play_height= 0;
		
		Intent intent = new Intent();	//返回给实时浏览主界面
		// RESULT_OK when the user leaves, RESULT_FIRST_USER when the receive loop timed out.
		setResult(vRet, intent);
        finish();
        System.out.println("===== RealPlay --> ChannelList =====");
	}

	/*
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	protected void onDestroy() {
		// Stops the loop and waits a second before destroy() releases the native decoder.
		bThread = false;
		bInit = false;
		
		play_width = 0;
		play_height= 0;
		
		try {
	    	Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		destroy();	//释放解码库
		// Already queued PTZ tasks may still run, but no new ones are accepted.
		ptzExecutor.shutdown();
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first Back press is handled, not auto-repeats.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			uninit(Activity.RESULT_OK);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 加载H264解码库，JNI
	 */
	static {System.loadLibrary("H264Code");}

	/**
	 * The static block loads the library before any of these run. init runs once in onCreate and
	 * destroy runs in onDestroy, while initFrame runs before each decode batch.
	 */
	public native void init();

	public native void destroy();

	public native int GetRGB(ByteBuffer inBuf, ByteBuffer outBuf, int size, int width, int height);

	public native void initFrame(int width,int height);
	
	/*
	 * 从网络接收数据，中帧解析，提取一帧数据
	 * frameBuf 提取到一帧数据，存入此Buf中，只从Buf数据头开始放置
	 * 每次recvData存放覆盖，一帧帧的读取，解析，同时进行recv, 只有一个线程进行recv，所以Buf会分区解析
	 */
	public int getOneFrame(byte [] outBuf, int outBufLen ) {		
		// ret starts at outBufLen, so payloads are appended after existing data and the return
		// value is the new total. With nothing new, the input length comes back unchanged.
		int ret = outBufLen; /* index of recv buffer */
		FrameHeaderCmd frameHeaderCmd = new FrameHeaderCmd(); /* result */
		int index = 0;
		byte[] frameHeaderBuf = new byte[FrameHeaderCmd.STRUCT_LENGTH]; /* 帧头的结构体所占的字节数 */
		
		// Searches recvBuf from index up to recvBufPos for a sync flag. A negative result leaves
		// recvBuf untouched.
		int nRet = Tools.FindSyncFlagIndex(recvBuf, index, recvBufPos); /* 获取一桢的开头 */
		if (nRet >= 0) {
			int[] whArray = new int[2];
			
			for (; ;) {   
				index = nRet;
				
				System.out.println("getOneFrame() for(;;) index= " + index);  //调试，数据交替使用解析 + 接收
				
				// The header is not complete yet, so parsing stops and the bytes from this sync
				// point on are kept.
				if (index + FrameHeaderCmd.STRUCT_LENGTH > recvBufPos) {
					break;
				}
				
				/* 接着解析帧头结构 */
				System.arraycopy(recvBuf, index, frameHeaderBuf, 0, FrameHeaderCmd.STRUCT_LENGTH);
				frameHeaderCmd.parseStruct(frameHeaderBuf);
				
				//首次获取播放窗口宽、高
				if(play_width==0||play_height==0) {
					Tools.getWidthHeight(frameHeaderCmd.getVideo_fmt(), frameHeaderCmd.getResolution(), whArray);
					play_width = whArray[0];
					play_height = whArray[1];
					
					if (bmp == null){                                        //判断是否进入，此句只进入一次
						bmp = new BMPImage(play_width, play_height);
					}
				}	
				
				int frameLength = Tools.bytesToint(frameHeaderCmd.getFrameLength());
				System.out.println("getOneFrame() frameLength = " + frameLength);

				/* P桢或I桢的数据都要 */
				if(frameHeaderCmd.getFrameType() == FrameHeaderCmd.VIDEO_P_FRAME 
						|| frameHeaderCmd.getFrameType() == FrameHeaderCmd.VIDEO_I_FRAME) {
					// Frames of other types are stepped over by their length but not copied. An
					// oversized frame drops all received data and returns without consuming any of
					// it.
					if (frameLength >= FrameHeaderCmd.MAX_FRAME_LENGTH) {		/* 当一帧的数据大于MAX_FRAME_LENGTH的话，则丢弃已接收数据 */
						recvBufPos = 0;
						return ret;
					}
	
					/* 判断一帧是否全部收到*/			
					if (frameLength+FrameHeaderCmd.STRUCT_LENGTH + index <= recvBufPos) {
						if (ret+frameLength <= outBuf.length) {	//当前存储帧的长度小于原数组长度
							System.arraycopy(recvBuf, index+FrameHeaderCmd.STRUCT_LENGTH, outBuf, ret, frameLength); //往数组放置数据
							ret += frameLength;  // 存放frameLength ，ret累加
						} else {
							// outBuf is full: index stays on this header, so the frame is kept and
							// read again on a later call.
							break;
						}
					}	
				}
				
				// The frame is incomplete, so parsing stops here and the bytes are kept for the
				// next call.
				if (frameLength+FrameHeaderCmd.STRUCT_LENGTH + index > recvBufPos) {
					break;
				}

				index += frameLength + FrameHeaderCmd.STRUCT_LENGTH;

				nRet = Tools.FindSyncFlagIndex(recvBuf, index, recvBufPos); /* 获取下一桢的开头 */
				// Stops when no further sync flag is found. index then still points just past the
				// last frame.
				if (nRet <= 0) {
					break;
				}
			}
			
			/* 取一桢的数据后，将剩余数据移到缓存开头*/
			System.arraycopy(recvBuf, index, recvBuf, 0, recvBufPos - index);
			// Moves the bytes from index onward to the front of recvBuf. For example, with
			// recvBufPos 6000 and index 5024, 976 bytes move and recvBufPos becomes 976.
			recvBufPos = recvBufPos - index;

		} else {
			System.out.println("FindSyncFlagIndex() Fail");
		}
		return ret;
	}
}
