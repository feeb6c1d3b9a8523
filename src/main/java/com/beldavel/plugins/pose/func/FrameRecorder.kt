/*
 * Records camera frames into an MP4 file with microphone audio by drawing each frame's bitmap onto
 * a MediaRecorder input surface. Calls must run in order: create builds and prepares the renderer,
 * start begins encoding and raises the recording flag, paint draws frames only while that flag is
 * set, stop clears the flag and halts encoding, and close releases the recorder. The AtomicBoolean
 * is the only state that paint reads to decide whether to draw.
 */
package com.beldavel.plugins.pose.func

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.media.MediaRecorder
import android.util.Size
import android.view.Surface
import com.beldavel.plugins.pose.getShortestSide
import com.beldavel.plugins.pose.image.CameraFrame
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.min

class FrameRecorder(val mTargetSize: Size, val mSrcSize: Size, val rotate: Int) :
    AutoCloseable {
    private var mRenderer: FrameRecorderRenderer? = null
    val mRecording: AtomicBoolean = AtomicBoolean(false)

    /**
     * Must run before start or paint, because mRenderer stays null until here. The output's
     * shorter side is capped at the shortest side of mTargetSize.
     */
    fun create(absolutePath: String) {
        mRenderer = FrameRecorderRenderer(
            absolutePath, mSrcSize, rotate,
            width = getShortestSide(mTargetSize)
        ).apply {
            prepare()
        }
    }

    /**
     * The recorder starts before the flag is raised, so paint never draws into a recorder that has
     * not started.
     */
    fun start() {
        mRenderer?.start()
        mRecording.set(true)
    }

    /**
     * The flag is cleared first so paint stops drawing before the recorder stops. stop also resets
     * the recorder, and only create configures one again.
     */
    fun stop() {
        mRecording.set(false)
        mRenderer?.stop()
    }

    override fun close() {
        clearRenderer()
    }

    /**
     * Release errors are ignored. Nulling the renderer makes path return null afterwards.
     */
    private fun clearRenderer() {
        mRenderer?.let {
            try {
                it.release()
            } catch (e: Exception) {
            }
            mRenderer = null
        }
    }

    val path: String?
        get() = mRenderer?.path

    val isRecording: Boolean
        get() = mRecording.get()

    fun paint(frame: CameraFrame) {
        if (!mRecording.get()) {
            return
        }
        // The frame is retained during the draw and released in finally, even if drawing throws.
        frame.retain()
        try {
            mRenderer?.draw(frame.bitmap)
        } finally {
            frame.release()
        }
    }

    class FrameRecorderRenderer(
        val path: String,
        srcSize: Size,
        rotate: Int,
        rect: Rect? = null,
        width: Int = 240
    ) {
        val mMediaRecorder: MediaRecorder
        val mSrcRect: Rect
        var mSurface: Surface? = null
        val mScale: Float

        val mSize: Size

        companion object {
            // Scale factor that limits the shorter side to the given length, never upscaling.
            private fun calcScale(width: Int, srcWidth: Int, srcHeight: Int): Float {
                // Example: width 240 and source 640x480 give a scale of 240/480 = 0.5. A 320x200
                // source is already short enough, so the scale is 1.
                if (min(srcWidth, srcHeight) <= width) {
                    return 1f
                }
                return width.toFloat() / min(srcWidth, srcHeight)
            }

            fun calcBitrate(size: Size): Int {
                // Bits per second fall from 3 per pixel as the shorter side grows. 320x240 stays
                // at 230400, 640x480 gives 921600/2 = 460800, and 1280x720 gives 2764800/3 =
                // 921600.
                var bitrate = 3 * size.width * size.height
                if (min(size.width, size.height) >= 720) {
                    bitrate /= 3
                } else if (min(size.width, size.height) > 360) {
                    bitrate /= 2
                }
                return bitrate
            }

            fun createMediaRecorder(
                absolutePath: String, size: Size,
                orientation: Int,
            ): MediaRecorder {
                // MediaRecorder needs sources set before the output format, and encoders and sizes
                // set after it.
                val result = MediaRecorder()
                result.setAudioSource(MediaRecorder.AudioSource.MIC)
                result.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                result.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                result.setOutputFile(absolutePath)
                result.setVideoEncodingBitRate(calcBitrate(size))
                result.setVideoFrameRate(30)
                result.setVideoSize(size.width, size.height)
                result.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                result.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                result.setOrientationHint(orientation)
                return result
            }
        }

        init {
            if (rect != null) {
                mSrcRect = rect
            } else if (rotate % 180 == 0) {
                mSrcRect = Rect(0, 0, srcSize.width, srcSize.height)
            } else {
                mSrcRect = Rect(0, 0, srcSize.height, srcSize.width)
            }
            mScale = calcScale(width, mSrcRect.width(), mSrcRect.height())
            mSize = Size(
                ceil((mSrcRect.width() * mScale).toDouble()).toInt(),
                ceil((mSrcRect.height() * mScale).toDouble()).toInt()
            )
            mMediaRecorder = createMediaRecorder(path, mSize, 0)
        }

        fun prepare() {
            mMediaRecorder.prepare()
            // The input surface exists only after prepare. Until then draw does nothing.
            mSurface = mMediaRecorder.surface
        }

        fun start() {
            mMediaRecorder.start()
        }

        fun stop() {
            // Stop failures are swallowed so reset still returns the recorder to its initial
            // state.
            try {
                mMediaRecorder.stop()
            } catch (ignored: CameraAccessException) {
            } catch (ignored: IllegalStateException) {
            }
            mMediaRecorder.reset()
        }

        fun release() {
            try {
                mMediaRecorder.reset()
                mMediaRecorder.release()
            } catch (ignored: Exception) {
            }
        }

        fun draw(bitmap: Bitmap?) {
            if (bitmap == null) {
                return
            }
            val surface = mSurface
            if (surface != null) {
                // unlockCanvasAndPost sits in finally so the surface is never left locked.
                val canvas = surface.lockCanvas(null)
                try {
                    val matrix = Matrix()
                    matrix.postScale(mScale, mScale)
                    // createBitmap crops mSrcRect and scales it by mScale in one step. Drawing at
                    // the origin fills the mSize frame.
                    canvas.drawBitmap(
                        Bitmap.createBitmap(
                            bitmap, mSrcRect.left, mSrcRect.top, mSrcRect.width(),
                            mSrcRect.height(), matrix, false
                        ),
                        0f, 0f, null
                    )
                } finally {
                    surface.unlockCanvasAndPost(canvas)
                }
            }
        }
    }
}
