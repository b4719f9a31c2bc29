package com.brivatix.ai.data.projection;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import java.nio.ByteBuffer;

/**
 * The projection token is taken once in the constructor, so a stopped instance cannot be restarted
 * with new consent data.
 */
public class MediaProjectionApi extends ScreenProjection {
    private static final String TAG = "MediaProjectionApi";
    private static final String SCREEN_CAP_TAG = "screencap";
    /**
     * Declared but never read in this class.
     */
    private static final long SCREENSHOT_DELAY_MS = 30000; // 30 seconds

    private Handler screenshotHandler;
    private OrientationChangeCallback mOrientationChangeCallback;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjection mMediaProjection;
    private final Context mContext;
    private int mWidth;
    private int mHeight;
    private int mDensity;
    private int mRotation;
    private boolean isActive = false;
    private ImageReader mImageReader;
    private Display mDisplay;

    private IScreenCapture iScreenCapture;
    private final MediaProjectionStopCallback mStopCallback = new MediaProjectionStopCallback();

    public MediaProjectionApi(Context context, Intent resultData, int resultCode) {
        super();
        mContext = context;
        // resultCode and resultData must come from the screen-capture consent result, or no
        // projection is returned.
        mMediaProjection = manager().getMediaProjection(resultCode, resultData);
    }

    private static int getVirtualDisplayFlags() {
        return DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    }

    /**
     * Size is read fresh on each call, so a rebuild after rotation picks up the swapped width and
     * height.
     */
    private void createVirtualDisplay() {
        mWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        mHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        final ImageReader oldReader = mImageReader;
        // Two buffered images let one be processed while the next arrives.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
        // mDensity must be set before this call; startProjection does that first.
        if (mVirtualDisplay == null) {
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(SCREEN_CAP_TAG, mWidth, mHeight, mDensity,
                    getVirtualDisplayFlags(), mImageReader.getSurface(), null, getHandler());
        } else {
            // Android 14 allows one virtual display per projection: a rotation resizes it onto the new reader.
            mVirtualDisplay.resize(mWidth, mHeight, mDensity);
            mVirtualDisplay.setSurface(mImageReader.getSurface());
        }
        if (oldReader != null) {
            oldReader.close();
        }
        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), getHandler());
    }

    private MediaProjectionManager manager() {
        return (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Order matters: density and display are read before the virtual display is built, and
     * mDisplay must exist before orientation events call getRotation.
     */
    private void startProjection() {
        mDensity = Resources.getSystem().getDisplayMetrics().densityDpi;
        mDisplay = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Android 14 refuses a virtual display from a projection without a registered callback.
        mMediaProjection.registerCallback(mStopCallback, getHandler());
        createVirtualDisplay();
        mOrientationChangeCallback = new OrientationChangeCallback(mContext);
        if (mOrientationChangeCallback.canDetectOrientation()) {
            mOrientationChangeCallback.enable();
        }
        isActive = true;
    }

    /**
     * Teardown runs on the base handler; with no handler only the flag is cleared.
     */
    private void stopProjection() {
        if (getHandler() != null) {
            getHandler().post(() -> {
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                }
                if (mImageReader != null) {
                    mImageReader.setOnImageAvailableListener(null, null);
                    mImageReader.close();
                }
                if (mOrientationChangeCallback != null) {
                    mOrientationChangeCallback.disable();
                }
                if (mMediaProjection != null) {
                    mMediaProjection.unregisterCallback(mStopCallback);
                    mMediaProjection.stop();
                }
            });
        }
        // The flag drops at once, before the posted teardown has run.
        isActive = false;
    }

    @Override
    public void configure() {
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public void setNewScreenListener(IScreenCapture iScreenCapture) {
        this.iScreenCapture = iScreenCapture;
    }

    @Override
    public void start() throws Throwable {
        // The base start calls stop() first, then creates the handler that createVirtualDisplay
        // and the callbacks rely on.
        super.start();
        // Initialize the screenshot handler
        try {
            // Handler() binds to the calling thread's Looper and throws if it has none; the catch
            // below logs that and start returns normally with isActive still false.
            screenshotHandler = new Handler();

            startProjection();
        } catch (Exception e) {
            Log.e(TAG, "start:", e);
        }
    }

    @Override
    public void stop() {
        // The base stop clears callbacks already posted on the base handler, but stopProjection
        // posts its own teardown after that.
        super.stop();
        // Cancel any pending screenshot tasks
        if (screenshotHandler != null) {
            screenshotHandler.removeCallbacksAndMessages(null);
        }
        stopProjection();
    }

    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            isActive = false;
            // Cleanup is posted to the handler so it runs on the thread that owns the display and
            // reader.
            getHandler().post(() -> {
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                }
                if (mImageReader != null) {
                    mImageReader.setOnImageAvailableListener(null, null);
                    mImageReader.close();
                }
                if (mOrientationChangeCallback != null) {
                    mOrientationChangeCallback.disable();
                }
                mMediaProjection.unregisterCallback(this);
            });
        }
    }

    private class OrientationChangeCallback extends OrientationEventListener {
        OrientationChangeCallback(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            final int rotation = mDisplay.getRotation();
            if (rotation != mRotation) {
                if (mImageReader != null) {
                    mImageReader.setOnImageAvailableListener(null, null);
                }
                mRotation = rotation;
                createVirtualDisplay();
            }
        }
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                // acquireLatestImage drops older frames, and try-with-resources closes the image
                // so the two-slot reader never fills up.
                try (Image image = mImageReader.acquireLatestImage()) {
                    if (image != null) {
                        final Image.Plane[] planes = image.getPlanes();
                        final ByteBuffer buffer = planes[0].getBuffer();
                        final int pixelStride = planes[0].getPixelStride();
                        final int rowStride = planes[0].getRowStride();
                        // Rows may be padded: e.g. width 1080 at 4 bytes per pixel with rowStride
                        // 4352 gives 4352 - 4320 = 32 bytes, so 8 extra pixels.
                        final int rowPadding = rowStride - pixelStride * mWidth;
                        // create bitmap
                        Bitmap bitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
                        // The wider bitmap matches the padded rows byte for byte, so
                        // copyPixelsFromBuffer fills it without overrun.
                        bitmap.copyPixelsFromBuffer(buffer);

                        // Crop the bitmap to remove extra space
                        if (bitmap.getWidth() > mWidth) {
                            // The crop removes the padding pixels; the padded original is recycled
                            // right after.
                            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight);
                            bitmap.recycle(); // Recycle the original bitmap to free up memory
                            bitmap = croppedBitmap;
                        }
                        // Send new screen via `iScreenCapture`, we have `bitmap` extracted successfully
                        if (iScreenCapture != null && bitmap != null) {
                            // The listener receives the bitmap and keeps it; this class does not
                            // recycle it.
                            iScreenCapture.onScreenCaptured(bitmap);
                        }
                        Log.d(TAG, "onImageAvailable: bitmap size " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error processing image", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on the handler thread for each frame captured.
     */
    public interface IScreenCapture {
        void onScreenCaptured(Bitmap bitmap);
    }
}
