/*
 * Draws a green box and a text label for each face result over a camera preview, mapping face
 * rectangles from preview-frame pixels to view pixels. setCameraInfo records the frame size and
 * mirroring and posts updateTransformation, and onLayout reruns it when the view's bounds change.
 * updateTransformation fits the frame inside the view without distortion and centres it. drawRect
 * and clearRect replace or empty the result list and request a redraw. onDraw then mirrors, scales
 * and offsets each rectangle using the shared scale and offset fields.
 */
package com.ai.face.faceSearch.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Draw Face Detection rectangle
 */
public class GraphicOverlay extends View {

    public int previewWidth;
    public int previewHeight;
    public final Paint boxPaint = new Paint();
    public final Paint textPaint = new Paint();
    /**
     * After drawRect runs this is the caller's own list, not a copy, so clearRect empties that
     * same list.
     */
    public List faceResults = new ArrayList<>();
    public int matchedTextColor = Color.GREEN;
    public boolean mirrored = true;
    public float scale = 1.f;
    public float offsetX = 0.f;
    public float offsetY = 0.f;
    public boolean isPortrait = true;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(3.0f);

        textPaint.setColor(Color.RED);
        textPaint.setTextSize(36);  //设置报错信息的字体size
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * 根据预览大小和View大小更新缩放比例与偏移
     */
    public final void updateTransformation() {
        // A zero size would give a scale of zero or infinity, so the earlier scale and offsets are
        // kept instead.
        if (previewWidth == 0 || previewHeight == 0 || getWidth() == 0 || getHeight() == 0) return;

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        isPortrait = viewHeight > viewWidth;    //view 高度>宽度，即竖屏

        //根据横竖屏转置预览宽高
        float previewW = isPortrait ? previewHeight : previewWidth;
        float previewH = isPortrait ? previewWidth : previewHeight;


        // Example in portrait: a 1080x1920 view and a 640x480 frame give previewW 480 and previewH
        // 640, so scaleX is 2.25 and scaleY is 3.0; the smaller, 2.25, wins, offsetX is 0 and
        // offsetY is (1920 - 1440) / 2 = 240.
        float scaleX = viewWidth / previewW; //取最小比例值，适应手机
        float scaleY = viewHeight / previewH;

        this.scale = Math.min(scaleX, scaleY);//当前画面不变形前提下最大比例

        this.offsetX = (viewWidth - previewW * scale) / 2f; //预览画面缩放后，view中居中的偏移
        this.offsetY = (viewHeight - previewH * scale) / 2f;
    }

    public final void clearRect() {
        if (faceResults != null) faceResults.clear();
        postInvalidate();
    }

    public final void drawRect(List<FaceSearchResult> faceResults) {
        this.faceResults = faceResults;
        postInvalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (faceResults == null || faceResults.isEmpty()) return;
        FaceSearchResult faceResult;

        for (Iterator iterator = faceResults.iterator(); iterator.hasNext(); ) {
            faceResult = (FaceSearchResult) iterator.next();

            Rect rect = faceResult.getRect();
            if (rect == null) continue;

            //镜像翻转，计算
            float left = rect.left;
            // Mirroring reflects x across the frame width, which is previewHeight in portrait
            // because the frame is rotated; y is never mirrored.
            if (mirrored) {
                if (isPortrait) {
                    //竖屏水平镜像
                    left = previewHeight - rect.left;
                } else {
                    //横屏水平镜像
                    left = previewWidth - rect.left;
                }

            }

            float right = rect.right;
            if (mirrored) {
                if (isPortrait) {
                    right = previewHeight - rect.right;
                } else {
                    right = previewWidth - rect.right;
                }

            }

            left = left * scale + offsetX;
            float top = rect.top * scale + offsetY;
            right = right * scale + offsetX;
            float bottom = rect.bottom * scale + offsetY;

            // Mirroring swaps the sides, so min and max rebuild an ordered rectangle: with
            // previewHeight 480, left 100 and right 300 become 380 and 180, then 855 and 405 at
            // scale 2.25, so the box spans 405 to 855.
            RectF rectF = new RectF(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));


            // The box is drawn before the label checks, so a result with neither name nor message
            // still gets a box, only without text.
            boxPaint.setColor(Color.GREEN);

            canvas.drawRect(rectF, boxPaint);

            String text;
            //绘制文字区分出命中和错误message
            if (!TextUtils.isEmpty(faceResult.getFaceName())) {
                text = faceResult.getFaceName().replace(".jpg", " ") + "," + faceResult.getFaceScore();
                textPaint.setColor(matchedTextColor);
            } else if (!TextUtils.isEmpty(faceResult.getMessage())) {
                text = faceResult.getMessage();
                textPaint.setColor(Color.RED);
            } else {
                continue;
            }

            float textWidth = textPaint.measureText(text);
            // Keeps the label start at 0 or more and at most the view width minus the text width,
            // so the end of the text stays visible unless the text is wider than the view.
            float x = Math.min(Math.max(rectF.left, 0), Math.max(0, this.getWidth() - textWidth));

            float padding = 10f;
            // The baseline sits 10 px above the box but never less than one text size from the
            // top, so a box at the top edge keeps its label on screen.
            float y = Math.max(rectF.top - padding, textPaint.getTextSize());

            canvas.drawText(text, x, y, textPaint);
        }

    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) updateTransformation();
    }

    /**
     * Set Detection Image's size. for frames mapping
     */

    public final void setCameraInfo(int previewWidth, int previewHeight, boolean mirrored) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.mirrored = mirrored; //镜像显示
        post(this::updateTransformation);
    }

    public void setMatchedTextColor(int color) {
        matchedTextColor = color;
        postInvalidate();
    }
}
