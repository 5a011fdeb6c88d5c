/*
 * A custom view that draws a horizontal strip of video thumbnails across its padded area. Drawing
 * drives loading: onDraw works out how many height-sized tiles fit, then starts a ThumbnailLoader
 * for videoPath when no list is cached. On later passes it paints whichever bitmaps the thumbnails
 * list holds, center-cropped into equal-width slots. A change in padded bounds, a new file from
 * setVideoFile, or detaching from the window discards the list and cancels any running loader.
 */
package co.kr.garrera.android.imageselect.util.videoConverter;

import thumbnail.ThumbnailLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class VideoThumbnailsView extends View {
    public String videoPath;
    public ArrayList<Bitmap> thumbnails;
    public ThumbnailLoader loadTask;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF thumbnailBounds = new RectF();
    public final Rect viewBounds = new Rect();
    /**
     * frameBounds is scratch space: it first holds the current padded area, then the source crop
     * rectangle inside each bitmap.
     */
    public final Rect frameBounds = new Rect();

    public VideoThumbnailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The next onDraw after reattaching finds no list and no loader, so loading starts again
        // for the same path.
        thumbnails = null;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn or loaded until setVideoFile provides a non-null path.
        if (videoPath == null) return;

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int width = getWidth();
        int height = getHeight();

        frameBounds.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);

        // Bounds changed: drop cached thumbnails and restart loading.
        if (!viewBounds.equals(frameBounds)) {
            viewBounds.set(frameBounds);
            thumbnails = null;
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }

        if (thumbnails == null) {
            if (loadTask == null) {
                // The tile count is how many height-sized squares fit the width, rounded down. For
                // example, 500x100 gives 5 tiles 100 wide, and 550x100 gives 5 tiles 110 wide.
                // This needs a nonzero padded height, and a width below the height yields 0.
                int count = viewBounds.width() / viewBounds.height();
                float thumbnailSize = (float) viewBounds.width() / count;
                float size = viewBounds.height();
                // Installing an empty list before the loader starts means later draws take the
                // painting branch instead of starting another load.
                thumbnails = new ArrayList<>(count);
                loadTask = new ThumbnailLoader(this, videoPath, thumbnailSize, size, count);
                loadTask.execute(new Void[0]);
            }
        } else {
            // Slot geometry is recomputed from viewBounds, the same bounds the loader was given.
            int count = viewBounds.width() / viewBounds.height();
            float thumbnailSize = (float) viewBounds.width() / count;
            float size = viewBounds.height();

            thumbnailBounds.top = viewBounds.top;
            thumbnailBounds.bottom = viewBounds.bottom;

            for (int i = 0; i < thumbnails.size(); i++) {
                // Slot i starts i slot-widths from the left edge; with 110-wide slots, slot 2
                // starts 220 pixels in.
                thumbnailBounds.left = viewBounds.left + (i * thumbnailSize);
                thumbnailBounds.right = thumbnailBounds.left + thumbnailSize;
                Bitmap thumbnail = thumbnails.get(i);
                // Null entries are skipped, which leaves their slot blank.
                if (thumbnail != null) {
                    canvas.save();
                    frameBounds.set(0, 0, thumbnail.getWidth(), thumbnail.getHeight());

                    // Center-crop the bitmap to the thumbnail's aspect ratio.
                    if (frameBounds.width() * size > frameBounds.height() * thumbnailSize) {
                        float newW = frameBounds.height() * thumbnailSize / size;
                        frameBounds.left = frameBounds.centerX() - (int) (newW / 2f);
                        frameBounds.right = frameBounds.left + (int) newW;
                    } else {
                        // Otherwise the bitmap is too tall, so its height is cut to
                        // width*size/thumbnailSize and centered vertically.
                        float newH = frameBounds.width() * size / thumbnailSize;
                        frameBounds.top = frameBounds.centerY() - (int) (newH / 2f);
                        frameBounds.bottom = frameBounds.top + (int) newH;
                    }

                    canvas.drawBitmap(thumbnail, frameBounds, thumbnailBounds, paint);
                    canvas.restore();
                }
            }
        }
    }

    public void setVideoFile(String filePath) {
        videoPath = filePath;
        // Clearing the list and cancelling the loader before invalidate makes the next onDraw load
        // thumbnails for the new path; a null path stops drawing entirely.
        thumbnails = null;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        invalidate();
    }
}
