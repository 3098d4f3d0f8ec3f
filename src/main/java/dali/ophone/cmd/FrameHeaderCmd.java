/*
 * Splits the fixed 24-byte video frame header that precedes each payload into its fields.
 * parseStruct copies the bytes into frameHeaderStruct and then slices that buffer by fixed offsets
 * into the fields, and RealPlay reuses one instance for every header in a pass. The getters return
 * the internal arrays, so the next parseStruct overwrites what an earlier caller holds.
 */
package dali.ophone.cmd;

public class FrameHeaderCmd {
	public static final byte VIDEO_I_FRAME = 0;				/*视频关键帧*/ 
	public static final byte VIDEO_P_FRAME = 1;              /*视频帧*/   
	/**
	 * 131072 bytes; RealPlay drops all received data when a frame length is at or above this.
	 */
	public static final int MAX_FRAME_LENGTH = 128 * 1024;		//一帧数据的最大长度 
	public static final byte STRUCT_LENGTH = 24;                /*结构大小*/  
	
	//偏移量
	private static final byte SYNCFLAG_INDEX = 0;
	/**
	 * The offsets are: sync flag 0–3, preLength 4–7, recv 8–9, video_fmt 10, framerate 11, channel
	 * 12, resolution 13, frameType 14, mtime 15, seconds 16–19 and frameLength 20–23. Together
	 * they fill STRUCT_LENGTH, 24 bytes.
	 */
	private static final byte PRELENGTH_INDEX = SYNCFLAG_INDEX + 4;
	private static final byte RECV_INDEX = PRELENGTH_INDEX + 4;
	private static final byte VIDEO_FMT_INDEX = RECV_INDEX + 2;
	private static final byte FRAMERATE_INDEX = VIDEO_FMT_INDEX + 1;
	private static final byte CHANNEL_INDEX = FRAMERATE_INDEX + 1;
	private static final byte RESOLUTION_INDEX = CHANNEL_INDEX + 1;
	private static final byte FRAMETYPE_INDEX = RESOLUTION_INDEX + 1;
	private static final byte MTIME_INDEX = FRAMETYPE_INDEX + 1;
	private static final byte SECONDS_INDEX = MTIME_INDEX +1;
	private static final byte FRAMELENGTH_INDEX = SECONDS_INDEX + 4;
	
	//视频帧头结构
	private byte frameHeaderStruct[] = new byte[STRUCT_LENGTH];
	private byte syncFlag[] = new byte[4];            //H264DATA_SYNCFLAG
	private byte preLength[] = new byte[4];
	private byte recv[] = new byte[2];
	private byte video_fmt = 0;                             //数据格式
	private byte framerate = 0;                             //帧率
	private byte channel = 0;                               //通道
	private byte resolution = 0;                            //分辨率
	private byte frameType = 0;                             //帧类型 0:关键帧(I) 1:帧(P)
	private byte mtime = 0;                                 //毫秒
	private byte seconds[] = new byte[4];                   //时间
	private byte frameLength[] = new byte[4];               //帧长
	
	public FrameHeaderCmd() {
	}
	
	public FrameHeaderCmd(byte[] buf) {
		parseStruct(buf);
	}
	
	public void parseStruct(byte[] buf) {
		// buf must be no longer than 24 bytes, or arraycopy throws. A shorter buf leaves earlier
		// bytes in the tail of the struct.
		System.arraycopy(buf, 0, frameHeaderStruct, 0, buf.length);
		System.arraycopy(frameHeaderStruct, SYNCFLAG_INDEX, syncFlag, 0, syncFlag.length);
		System.arraycopy(frameHeaderStruct, PRELENGTH_INDEX, preLength, 0, preLength.length);
		System.arraycopy(frameHeaderStruct, RECV_INDEX, recv, 0, recv.length);
		
		// Single-byte fields are read directly; the multi-byte fields are copied as raw byte
		// arrays without conversion.
		video_fmt = frameHeaderStruct[VIDEO_FMT_INDEX];
		framerate = frameHeaderStruct[FRAMERATE_INDEX];
		channel = frameHeaderStruct[CHANNEL_INDEX];
		resolution = frameHeaderStruct[RESOLUTION_INDEX];
		frameType = frameHeaderStruct[FRAMETYPE_INDEX];
		mtime = frameHeaderStruct[MTIME_INDEX];
		
		System.arraycopy(frameHeaderStruct, SECONDS_INDEX, seconds, 0, seconds.length);
		System.arraycopy(frameHeaderStruct, FRAMELENGTH_INDEX, frameLength, 0, frameLength.length);
	}

	public byte[] getFrameHeaderStruct() {
		return frameHeaderStruct;
	}

	public byte[] getSyncFlag() {
		return syncFlag;
	}

	public byte[] getPreLength() {
		return preLength;
	}

	public byte[] getRecv() {
		return recv;
	}

	public byte getVideo_fmt() {
		return video_fmt;
	}
	
	public byte getFramerate() {
		return framerate;
	}

	public byte getChannel() {
		return channel;
	}

	public byte getResolution() {
		return resolution;
	}

	public byte getFrameType() {
		return frameType;
	}

	public byte getMtime() {
		return mtime;
	}

	public byte[] getSeconds() {
		return seconds;
	}

	public byte[] getFrameLength() {
		return frameLength;
	}
	
}
