/*
 * Runs one camera on android.hardware.camera2 and keeps only the latest frame as an upright Bitmap
 * in mBitmapImage for callers to poll. Before opening, viewFormatSize may choose the format and
 * frame size; otherwise startCamera chooses them. Opening starts a background thread and an
 * ImageReader, then the device. When the device is open, createSession starts a repeating preview
 * request to the reader, and also to the TextureView's surface when a preview is wanted. Each
 * frame is decoded, rotated by the sensor orientation and published. closeCamera clears the open
 * flag first, so that callbacks still running on the camera thread drop their results.
 */
package com.prirator.Camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One camera on android.hardware.camera2. openCamera streams frames into an ImageReader and every
 * new frame, decoded and turned upright, lands in mBitmapImage. openCameraPreview does the same and
 * also shows the frames on the TextureView given by setTextureView. Camera callbacks and decoding
 * run on the helper's own background thread.
 */
public class CameraHelper {

    private static final String TAG = "CameraHelper";

    /**
     * The frame size asked for: 640x480, the size the preview transform of TakePhotosFragment
     * expects, or the nearest one the camera has.
     */
    private static final int FRAME_WIDTH = 640;
    /**
     * Only a target: viewFormatSize may replace it with the camera's nearest size, and the
     * ImageReader and preview buffer then use that size.
     */
    private static final int FRAME_HEIGHT = 480;

    private CameraManager mCameraManager;
    private String mCameraId;
    private TextureView mTextureView = null;

    private CameraDevice mCameraDevice = null;
    private CameraCaptureSession mCaptureSession = null;
    private ImageReader mImageReader = null;
    private HandlerThread mBackgroundThread = null;
    private Handler mBackgroundHandler = null;

    private int mFormat = -1;
    /**
     * Stays 640x480 until viewFormatSize finds an output size for the chosen format.
     */
    private Size mFrameSize = new Size(FRAME_WIDTH, FRAME_HEIGHT);
    /**
     * Degrees by which the sensor image is turned; each frame is rotated by this before it is
     * published. It stays 0 when the characteristics cannot be read.
     */
    private int mSensorOrientation = 0;
    /**
     * Chosen by openCamera or openCameraPreview; it decides whether createSession adds the
     * TextureView surface and which format startCamera picks by default.
     */
    private boolean mWithPreview = false;

    /**
     * True from openCamera/openCameraPreview until closeCamera, or until the device is lost.
     */
    private volatile boolean mOpen = false;

    /**
     * The latest frame, written on the camera thread and read by the callers' timers.
     */
    public volatile Bitmap mBitmapImage = null;

    public CameraHelper(CameraManager cameraManager, String cameraId, Context context) {
        mCameraManager = cameraManager;
        mCameraId = cameraId;
        try {
            // Read once here; a camera that reports no orientation keeps 0, and its frames are not
            // rotated.
            Integer orientation = mCameraManager.getCameraCharacteristics(mCameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orientation != null) mSensorOrientation = orientation;
        } catch (CameraAccessException e) {
            Log.e(TAG, "Characteristics: " + e.getMessage());
        }
    }

    /**
     * Picks the frame size for the format (ImageFormat.JPEG, ImageFormat.YUV_420_888): the output
     * size nearest in area to 640x480. A camera that lists no sizes keeps 640x480.
     */
    public void viewFormatSize(int format) {
        mFormat = format;
        try {
            StreamConfigurationMap map = mCameraManager.getCameraCharacteristics(mCameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(format);
            if (sizes != null && sizes.length > 0) {
                Size best = sizes[0];
                for (Size size : sizes) {
                    // Compares pixel areas. With sizes 1920x1080, 720x480 and 352x288, the
                    // differences from 307200 are 1766400, 38400 and 205824, so 720x480 is picked.
                    // Because the test is strict, a tie keeps the earlier size.
                    if (Math.abs(size.getWidth() * size.getHeight() - FRAME_WIDTH * FRAME_HEIGHT)
                            < Math.abs(best.getWidth() * best.getHeight() - FRAME_WIDTH * FRAME_HEIGHT))
                        best = size;
                }
                mFrameSize = best;
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Sizes: " + e.getMessage());
        }
        Log.i(TAG, "Frame size " + mFrameSize.getWidth() + "x" + mFrameSize.getHeight() + " format " + format);
    }

    public void setTextureView(TextureView textureView) {
        mTextureView = textureView;
    }

    public void openCamera() {
        // The flag is set before startCamera because startCamera uses it to pick a default format.
        mWithPreview = false;
        startCamera();
    }

    public void openCameraPreview() {
        mWithPreview = true;
        startCamera();
    }

    /**
     * The latest frame, or null while the camera has delivered none.
     */
    public Bitmap captureImagePreview() {
        return mBitmapImage;
    }

    public boolean isOpen() {
        return mOpen;
    }

    /**
     * Stops the stream, frees the device, the reader and the camera thread, and drops the last
     * frame so a reopened camera starts without a stale one.
     */
    public void closeCamera() {
        // Cleared first, so a frame being decoded on the camera thread is dropped and an onOpened
        // that comes late closes its device instead of keeping it.
        mOpen = false;
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mBackgroundThread != null) {
            // quitSafely lets messages already queued on the camera thread run before the looper
            // stops.
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
        mBitmapImage = null;
    }

    private void startCamera() {
        // A format is chosen only once. A later open keeps the first one, so openCamera after
        // openCameraPreview still streams YUV frames.
        if (mFormat == -1) {
            // Without a format from viewFormatSize, the preview uses YUV frames, which the camera
            // can stream next to a preview at full rate.
            viewFormatSize(mWithPreview ? ImageFormat.YUV_420_888 : ImageFormat.JPEG);
        }
        // Must be true before openCamera, or onOpened would close the device as soon as it
        // arrives.
        mOpen = true;
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        // Room for two images, so acquireLatestImage can drop an older frame while a newer one is
        // being filled.
        mImageReader = ImageReader.newInstance(mFrameSize.getWidth(), mFrameSize.getHeight(), mFormat, 2);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
        try {
            // Every device, session and image callback runs on the background handler, so decoding
            // never blocks the caller's thread.
            mCameraManager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Open: " + e.getMessage());
            closeCamera();
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // closeCamera may have run while the device was opening.
            if (!mOpen || mImageReader == null) {
                camera.close();
                return;
            }
            Log.i(TAG, "Opened " + camera.getId());
            mCameraDevice = camera;
            createSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.i(TAG, "Disconnected");
            camera.close();
            // Tears the helper down only when the lost device is the current one or none is set
            // yet, so a late callback from an earlier device does not close a newer one.
            if (mCameraDevice == null || camera == mCameraDevice) closeCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "Device error " + error);
            camera.close();
            if (mCameraDevice == null || camera == mCameraDevice) closeCamera();
        }
    };

    private void createSession() {
        try {
            // The repeating request uses the preview template, which aims at a steady stream of
            // frames rather than single stills.
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            final List<Surface> surfaces = new ArrayList<>();
            surfaces.add(mImageReader.getSurface());
            // The TextureView is added only if its SurfaceTexture already exists. If it appears
            // later, this session runs without a preview for as long as it lives.
            if (mWithPreview && mTextureView != null && mTextureView.getSurfaceTexture() != null) {
                SurfaceTexture texture = mTextureView.getSurfaceTexture();
                // The preview buffer gets the reader's size, so both outputs show the same frame
                // shape.
                texture.setDefaultBufferSize(mFrameSize.getWidth(), mFrameSize.getHeight());
                surfaces.add(new Surface(texture));
            }
            for (Surface surface : surfaces) builder.addTarget(surface);
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // mCameraDevice is null once closeCamera has run during configuration, so the
                    // new session is closed rather than started.
                    if (mCameraDevice == null) {
                        session.close();
                        return;
                    }
                    Log.i(TAG, "Session configured with " + surfaces.size() + " targets");
                    mCaptureSession = session;
                    try {
                        // A null capture callback means frames reach the app only through the
                        // ImageReader listener.
                        mCaptureSession.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "Repeating request: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "Session configuration failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Session: " + e.getMessage());
        }
    }

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Takes the newest queued frame and discards older ones, so a slow decode skips frames
            // rather than falling behind; the result is null when nothing is queued.
            Image image = reader.acquireLatestImage();
            if (image == null) return;
            Bitmap frame;
            try {
                frame = decode(image);
            } finally {
                image.close();
            }
            if (frame == null || !mOpen) return;
            // Rotating a 640x480 frame from a sensor at 90 degrees gives a 480x640 Bitmap.
            if (mSensorOrientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(mSensorOrientation);
                frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
            }
            // A volatile write, so a caller's thread reading mBitmapImage sees the whole new
            // frame.
            mBitmapImage = frame;
        }
    };

    /**
     * JPEG frames are decoded as they are; YUV_420_888 frames are packed to NV21 and go through
     * YuvImage's JPEG encoder first.
     */
    private static Bitmap decode(Image image) {
        if (image.getFormat() == ImageFormat.JPEG) {
            // A JPEG image has a single plane holding the compressed bytes, so they are decoded as
            // they are.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            int width = image.getWidth();
            int height = image.getHeight();
            // NV21 holds a full-size Y plane followed by interleaved V and U at a quarter of the
            // pixel count each: 640x480 gives 307200 + 153600 = 460800 bytes.
            byte[] nv21 = new byte[width * height * 3 / 2];
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer y = planes[0].getBuffer();
            int rowStride = planes[0].getRowStride();
            // Copied row by row because a row stride can be wider than the image; each row's
            // padding is skipped.
            for (int row = 0; row < height; row++) {
                y.position(row * rowStride);
                y.get(nv21, row * width, width);
            }
            ByteBuffer u = planes[1].getBuffer();
            ByteBuffer v = planes[2].getBuffer();
            int chromaRowStride = planes[1].getRowStride();
            int chromaPixelStride = planes[1].getPixelStride();
            int out = width * height;
            // Chroma is subsampled by two in each direction, so 640x480 has 320x240 samples. V is
            // written before U as NV21 requires, and both are read with plane 1's strides.
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    int index = row * chromaRowStride + col * chromaPixelStride;
                    nv21[out++] = v.get(index);
                    nv21[out++] = u.get(index);
                }
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Encoded at JPEG quality 90 and then decoded back into a Bitmap.
            new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 90, jpeg);
            return BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        }
        // Any other format gives null, and onImageAvailable drops the frame without publishing it.
        Log.e(TAG, "Unsupported frame format " + image.getFormat());
        return null;
    }
}
