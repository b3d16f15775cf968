/*
 * Freehand drawing view that paints strokes into an offscreen bitmap of fixed size and shows it at
 * the view origin. Callers run startStroke to pick colour or texture, then startPath, addPoints
 * and endStroke as a gesture goes on; endStroke copies the stroke into the committed list.
 * Normally onDraw paints only the stroke in progress over the cache; when redrawAll is set by
 * undo, clear, setIsUndo or detachment it wipes the cache and repaints every committed stroke.
 * Textures sit in a fixed array and are reference-counted by committed strokes.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.alraro.lollicam.R;

import java.util.ArrayList;

public class DoodlingDrawView extends AppCompatImageView {
    /**
     * color holds a resource id: a color resource when mode is not TYPE_TEXTURE, or the texture
     * drawable when it is. A textureIndex of -1 means the stroke holds no texture reference.
     */
    private static class Stroke {
        public final Path path = new Path();
        public int size;
        public int brushType = 0;
        public int mode;
        public int textureIndex;
        public int color;
        /**
         * Filled only by updateBounds; the copy constructor leaves it empty.
         */
        public RectF bounds = new RectF();

        public Stroke() {

        }

        /**
         * Does not copy bounds; endStroke calls updateBounds on the copy right after.
         */
        public Stroke(Stroke src) {
            path.set(src.path);
            size = src.size;
            brushType = src.brushType;
            color = src.color;
            mode = src.mode;
            textureIndex = src.textureIndex;
        }

        public void resetPath() {
            path.reset();
        }

        public void setTextureIndex(int textureIndex) {
            this.textureIndex = textureIndex;
        }

        public void updateBounds() {
            this.path.computeBounds(bounds, false);
        }
    }

    /**
     * Offscreen cache; null until the first onDraw and again after detachment.
     */
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Canvas canvas = new Canvas();
    private ArrayList<Stroke> strokes = new ArrayList<>();
    private Stroke currentStroke = new Stroke();
    /**
     * When true the next onDraw clears the cache and redraws every committed stroke, then resets
     * it.
     */
    Boolean redrawAll = false;

    final int TYPE_COLOR = 0;
    final int TYPE_TEXTURE = 1;
    final int TYPE_NORMAL = 0;
    final int TYPE_SOFT = 1;
    final int TYPE_GLOW = 2;
    final int MAX_TEXTURES = 21;

    public DoodlingDrawView(Context context) {
        this(context, null);
    }

    public DoodlingDrawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoodlingDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Default brush width is 14dp in pixels, for example 42 at a density of 3.
        currentStroke.size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        currentStroke.brushType = TYPE_NORMAL;

        // Paint
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Allocated here because clear, undo, loadTexture and the release methods index it
        // directly.
        textures = new BrushTexture[MAX_TEXTURES];
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // redrawAll makes the next onDraw rebuild the recreated cache from the committed strokes.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            redrawAll = true;
        }
    }

    /**
     * Sets only colour, mode and texture; size and brush type stay as set. Any points of a stroke
     * in progress are dropped.
     */
    public void startStroke(int mode, int colorIndex, int textureIndex) {
        currentStroke.resetPath();
        currentStroke.mode = mode;
        currentStroke.color = colorIndex;
        currentStroke.setTextureIndex(textureIndex);
    }

    /**
     * Changing the size, like the brush type below, drops any points already in the stroke in
     * progress.
     */
    public void setBrushSize(int size) {
        currentStroke.resetPath();
        currentStroke.size = size;
    }

    public void setBrushType(int brushType) {
        currentStroke.resetPath();
        currentStroke.brushType = brushType;
    }

    public void clear() {
        // Counts drop one stroke at a time before the list is emptied; with three strokes on
        // texture 5 the count goes 3, 2, 1, 0 and the bitmap is recycled on the last one unless
        // marked in use.
        for (int i = 0; i < strokes.size(); i++) {
            int lastIndexOfTexture = strokes.get(i).textureIndex;
            if (lastIndexOfTexture != -1) {
                textures[lastIndexOfTexture].changeRefCount(-1);
                releaseTexture(lastIndexOfTexture);
            }
        }

        strokes.clear();
        currentStroke.resetPath();

        redrawAll = true;
        invalidate();
    }

    public void undo() {
        if (strokes.size() > 0) {
            // Only the removed stroke's reference is dropped, so a texture other strokes still use
            // stays loaded.
            int lastIndexOfTexture = strokes.get(strokes.size()-1).textureIndex;
            if (lastIndexOfTexture != -1) {
                textures[lastIndexOfTexture].changeRefCount(-1);
                releaseTexture(lastIndexOfTexture);
            }

            strokes.remove(strokes.size() - 1);
            redrawAll = true;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap == null) {
            // The cache size comes from dimension resources, not from the view's own size.
            int drawImgWidth = getResources().getDimensionPixelSize(R.dimen.doodling_capture_img_width);
            int drawImgHeight = getResources().getDimensionPixelSize(R.dimen.doodling_capture_img_height);

            bitmap = Bitmap.createBitmap(drawImgWidth, drawImgHeight, Bitmap.Config.ARGB_8888);
            this.canvas.setBitmap(bitmap);
        }

        // A layout editor preview stops after creating the cache and paints no strokes.
        if (isInEditMode()) {
            return;
        }

        if (redrawAll) {
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (Stroke stroke : strokes) {
                drawStroke(this.canvas, stroke);
            }
            redrawAll = false;
        } else {
            // The cache already holds committed strokes, so only the stroke in progress is painted
            // on top; its whole path is repainted each frame.
            drawStroke(this.canvas, currentStroke);
        }

        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * Always paints on the cached canvas field; both callers pass that same canvas.
     */
    private void drawStroke(Canvas canvas, Stroke stroke) {

        if (stroke.path.isEmpty()) {
            return;
        }

        // Every case clears the mask filter, so brushType does not change the paint here.
        switch (stroke.brushType) {
            case 0:
                paint.setMaskFilter(null);
                break;
            case 1:
                paint.setMaskFilter(null);
                break;
            case 2:
                paint.setMaskFilter(null);
                break;
            default:
                paint.setMaskFilter(null);
                break;
        }

        // For texture strokes color holds the drawable resource; loadTexture decodes it if needed
        // and the shader tiles it over the path. The colour branch clears the shader so a previous
        // texture does not carry over on the shared paint.
        if (stroke.mode == TYPE_TEXTURE) {
            loadTexture(stroke.textureIndex, stroke.color);
            paint.setShader(textures[stroke.textureIndex].getShader());
        } else {
            paint.setShader(null);
            paint.setColor(getResources().getColor(stroke.color));
        }

        paint.setStrokeWidth(stroke.size);

        this.canvas.drawPath(stroke.path, paint);
    }

    /**
     * Returns the live list, not a copy; changes to it alter what a full redraw paints.
     */
    public ArrayList<Stroke> getBrushStroke() {
        return strokes;
    }

    /**
     * Holds one decoded texture; resourceId survives release so ensureTextures can decode it
     * again.
     */
    public class BrushTexture {
        private Bitmap bitmap;
        private BitmapShader shader;
        private boolean inUse = false;
        private int resourceId = -1;
        private int refCount = 0;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public BitmapShader getShader() {
            return shader;
        }

        public void setShader(BitmapShader shader) {
            this.shader = shader;
        }

        public boolean isInUse() {
            return inUse;
        }

        public void setInUse(boolean inUse) {
            this.inUse = inUse;
        }

        public int getResourceId() {
            return resourceId;
        }

        public void setResourceId(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getRefCount() {
            return refCount;
        }

        /**
         * Clamped at zero, so extra decrements cannot make the count negative.
         */
        public void changeRefCount(int count) {
            refCount += count;

            if (refCount < 0) {
                refCount = 0;
            }
        }
    }

    public BrushTexture[] textures;

    /**
     * Indexes of MAX_TEXTURES or more return untouched without loading; a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public int loadTexture(int index, int resId) {
        if (index >= MAX_TEXTURES) {
            return index;
        }

        if (textures[index] == null) {
            textures[index] = new BrushTexture();
            textures[index].setBitmap(BitmapFactory.decodeResource(getResources(), resId));
            textures[index].setShader(new BitmapShader(textures[index].getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            textures[index].setResourceId(resId);
        } else {
            // An existing entry whose bitmap was released is decoded again from resId; its stored
            // resourceId is not updated.
            if (textures[index].getBitmap() == null) {
                textures[index].setBitmap(BitmapFactory.decodeResource(getResources(), resId));
                textures[index].setShader(new BitmapShader(textures[index].getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }
        }

        return index;
    }

    /**
     * Reloads released bitmaps for up to two indexes from their stored resource ids; -1 skips a
     * slot. Each other index must already have an entry, since it is dereferenced directly.
     */
    public void ensureTextures (int index0, int index1) {
        if (index0 != -1) {
            if (textures[index0].getBitmap() == null) {
                loadTexture(index0, textures[index0].getResourceId());
            }
        }

        if (index1 != -1) {
            if (textures[index1].getBitmap() == null) {
                loadTexture(index1, textures[index1].getResourceId());
            }
        }
    }

    public void setIsUndo(boolean isUndo) {
        redrawAll = isUndo;
    }

    public void startPath(int touchX, int touchY) {
        currentStroke.path.moveTo(touchX, touchY);
        invalidate();
    }

    public void addPoints(MotionEvent event, int touchX, int touchY) {
        // Batched intermediate samples are appended first so the path keeps the gesture's order
        // before the current point.
        for (int i = 0; i < event.getHistorySize(); i++) {
            currentStroke.path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
        }

        currentStroke.path.lineTo(touchX, touchY);
        invalidate();
    }

    public void endStroke(int touchX, int touchY) {
        currentStroke.path.lineTo(touchX, touchY);

        // The copy keeps the finished path; resetting currentStroke afterwards leaves the next
        // incremental draw nothing new to paint.
        strokes.add(new Stroke(currentStroke));
        strokes.get(strokes.size()-1).updateBounds();
        int lastIndexOfTexture = strokes.get(strokes.size()-1).textureIndex;
        if (lastIndexOfTexture != -1) {
            // Each committed stroke holds one reference on its texture, released by undo or clear.
            textures[lastIndexOfTexture].changeRefCount(1);
        }
        currentStroke.path.reset();

        invalidate();
    }

    /**
     * Union of committed stroke bounds widened by half the stroke width, clamped to the cache
     * size. With bounds.left 10 and size 42, left becomes -11 and is clamped to 0. With no strokes
     * the sentinels stay, left greater than right.
     */
    public float[] getDrawDoodleRegion() {
        float[] rect = new float[]{
                99999, 99999, -99999, -99999
        }; // left, top, right, bottom
        for (int i = 0; i < strokes.size(); i++) {
            float half = strokes.get(i).size / 2.0f;
            if (rect[0] > strokes.get(i).bounds.left - half) rect[0] = strokes.get(i).bounds.left - half;
            // Top, right and bottom truncate the bound to an int before adding half; left does
            // not.
            if (rect[1] > strokes.get(i).bounds.top - half) rect[1] = (int)strokes.get(i).bounds.top - half;
            if (rect[2] < strokes.get(i).bounds.right + half) rect[2] = (int)strokes.get(i).bounds.right + half;
            if (rect[3] < strokes.get(i).bounds.bottom + half) rect[3] = (int)strokes.get(i).bounds.bottom + half;
        }

        if (rect[0] < 0) rect[0] = 0;
        if (rect[1] < 0) rect[1] = 0;
        if (rect[2] > canvas.getWidth()) rect[2] = canvas.getWidth();
        if (rect[3] > canvas.getHeight()) rect[3] = canvas.getHeight();

        return rect;
    }

    /**
     * Recycles a texture only when it is loaded, not marked in use and unreferenced; the entry and
     * its resourceId stay for reloading. Index -1 and indexes of MAX_TEXTURES or more are ignored.
     */
    public void releaseTexture(int index) {
        if (index == -1) {
            return;
        }

        if (index < MAX_TEXTURES) {
            if (textures[index] == null || textures[index].getBitmap() == null) {
                return;
            }

            if (textures[index].isInUse() || textures[index].getRefCount() != 0) {
                return;
            } else {
                textures[index].bitmap.recycle();
                textures[index].setBitmap(null);
                textures[index].setShader(null);

                return;
            }
        }
    }

    /**
     * Recycles every loaded texture regardless of references or inUse; entries stay, and
     * drawStroke reloads a needed one through loadTexture on its next draw.
     */
    public void releaseAllTextures() {
        for (int i = 0; i < MAX_TEXTURES; i++) {
            if (textures[i] != null) {
                if (textures[i].bitmap != null) {
                    textures[i].bitmap.recycle();
                    textures[i].setBitmap(null);
                    textures[i].setShader(null);
                }
            }
        }
    }
}
