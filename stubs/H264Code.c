/*
 * A replacement for the H264Code library (RealPlay's native H.264 decoder, which can't be had here).
 * It holds RealPlay's four natives only and hands the decoding on to libavcodec and the RGB
 * conversion to libswscale.
 *
 * GetRGB decodes the NAL unit that starts at inBuf's position (within size bytes) and returns how
 * many bytes it used. When that completes a picture, the picture is written into outBuf as RGB24,
 * width*height*3 bytes, top row first. It returns -1 only when the data can't be decoded.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

static AVCodecContext *ctx;
static AVPacket *pkt;
static AVFrame *frame;
static struct SwsContext *sws;
static uint8_t *rgb;
static int rgbWidth, rgbHeight;

JNIEXPORT void JNICALL Java_dali_ophone_RealPlay_destroy(JNIEnv *env, jobject thiz)
{
	avcodec_free_context(&ctx);
	av_packet_free(&pkt);
	av_frame_free(&frame);
	sws_freeContext(sws);
	sws = NULL;
	av_freep(&rgb);
	rgbWidth = rgbHeight = 0;
}

JNIEXPORT void JNICALL Java_dali_ophone_RealPlay_init(JNIEnv *env, jobject thiz)
{
	Java_dali_ophone_RealPlay_destroy(env, thiz);
	ctx = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_H264));
	ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	avcodec_open2(ctx, NULL, NULL);
	pkt = av_packet_alloc();
	frame = av_frame_alloc();
}

JNIEXPORT void JNICALL Java_dali_ophone_RealPlay_initFrame(JNIEnv *env, jobject thiz, jint width, jint height)
{
	if (width == rgbWidth && height == rgbHeight)
		return;
	av_freep(&rgb);
	rgb = av_malloc((size_t) width * height * 3);
	rgbWidth = width;
	rgbHeight = height;
}

/* A heap ByteBuffer's array, with its offset and position */
static jbyteArray bufferArray(JNIEnv *env, jobject buf, jint *start)
{
	jclass cls = (*env)->GetObjectClass(env, buf);
	jint offset = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
	jint position = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, cls, "position", "()I"));
	*start = offset + position;
	return (jbyteArray) (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, cls, "array", "()[B"));
}

/* Index of the next start code (00 00 01, or 00 00 00 01) at or after from, else size */
static int nextStartCode(const uint8_t *d, int from, int size)
{
	for (int i = from; i + 3 <= size; i++) {
		if (d[i] == 0 && d[i + 1] == 0 && (d[i + 2] == 1 || (i + 3 < size && d[i + 2] == 0 && d[i + 3] == 1)))
			return i;
	}
	return size;
}

JNIEXPORT jint JNICALL Java_dali_ophone_RealPlay_GetRGB(JNIEnv *env, jobject thiz, jobject inBuf, jobject outBuf,
		jint size, jint width, jint height)
{
	jint inStart, outStart;
	jbyteArray in = bufferArray(env, inBuf, &inStart);
	jbyteArray out = bufferArray(env, outBuf, &outStart);
	jint avail = (*env)->GetArrayLength(env, in) - inStart;
	if (ctx == NULL || size <= 0)
		return -1;
	if (size > avail)
		size = avail;

	uint8_t *data = malloc(size);
	(*env)->GetByteArrayRegion(env, in, inStart, size, (jbyte *) data);
	int begin = nextStartCode(data, 0, size);
	if (begin == size) {
		free(data);
		return -1;
	}
	int header = begin + (data[begin + 2] == 1 ? 3 : 4);
	int end = nextStartCode(data, header, size);
	int type = header < size ? data[header] & 0x1f : 0;

	av_new_packet(pkt, end - begin);
	memcpy(pkt->data, data + begin, end - begin);
	free(data);
	int ret = avcodec_send_packet(ctx, pkt);
	av_packet_unref(pkt);
	/* SPS, PPS and SEI sent alone are answered with AVERROR_INVALIDDATA, yet kept */
	if (ret < 0 && (type == 1 || type == 5))
		return -1;

	while (avcodec_receive_frame(ctx, frame) == 0) {
		if (rgb == NULL || width != rgbWidth || height != rgbHeight)
			Java_dali_ophone_RealPlay_initFrame(env, thiz, width, height);
		sws = sws_getCachedContext(sws, frame->width, frame->height, frame->format, width, height,
				AV_PIX_FMT_RGB24, SWS_BILINEAR, NULL, NULL, NULL);
		uint8_t *dst[1] = { rgb };
		int dstStride[1] = { width * 3 };
		sws_scale(sws, (const uint8_t *const *) frame->data, frame->linesize, 0, frame->height, dst, dstStride);
		if ((*env)->GetArrayLength(env, out) - outStart >= width * height * 3)
			(*env)->SetByteArrayRegion(env, out, outStart, width * height * 3, (jbyte *) rgb);
		av_frame_unref(frame);
	}
	return end;
}
