/*
 * Shows a base bitmap with a second, same-sized layer of user edits on top, both drawn to the
 * surface through one scale-then-translate matrix. Touches are converted from screen to bitmap
 * coordinates, and the selected tool draws freehand strokes, ovals, rectangles, lines, arrows or
 * multi-line text into the edits layer. While a finger moves, a preview is drawn only on the
 * screen canvas; on lift-off the shape is committed to the layer and recorded as a memento. Undo
 * drops the last memento and replays the others onto a fresh layer. Redraws are posted to one
 * background thread, and saveImage flattens both layers into a JPEG.
 */
package com.brisato.capsyapici2.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brisato.capsyapici2.models.AdvancedEditMemento;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The public toggles pick the tool. onTouchEvent tests them in a fixed order and the first one set
 * wins; when none is set, one finger pans and two fingers zoom. setBitmap must run before any
 * drawing.
 */
public class AdvancedEditView extends SurfaceView implements SurfaceHolder.Callback{

    /**
     * Checked in this order: pencil, circle, filled circle, rect, filled rect, crop, line, arrow,
     * text.
     */
    public boolean pencilToggled = false;
    public boolean circleToggled = false;
    public boolean filledCircleToggled = false;
    public boolean rectToggled = false;
    public boolean filledRectToggled = false;
    public boolean cropToggled = false;
    public boolean lineToggled = false;
    public boolean arrowToggled = false;
    public boolean textToggled = false;

    /**
     * Stored here and copied into both paints by setSelectedColor.
     */
    private int selectedColor;

    private SurfaceHolder holder;
    /**
     * The original image; it is only read and is never drawn on.
     */
    private Bitmap bitmap;
    /**
     * Same width, height and config as bitmap, holding only the edits, in bitmap pixel
     * coordinates.
     */
    private Bitmap edits;
    /**
     * Used only by the pencil, both for the live segments and for the stored memento.
     */
    private Paint paint;
    /**
     * Shared by every other tool and by text. The UI thread sets its width and style before
     * posting a preview, and the draw thread then reads it.
     */
    private Paint circlePaint;

    /**
     * Draws into edits. setBitmap and undo replace it along with the layer.
     */
    private Canvas editsCanvas;

    /**
     * A single thread, so posted redraws run one at a time in the order they were posted.
     */
    private HandlerThread drawThread = new HandlerThread("DRAW_THREAD");
    private Handler drawHandler;

    /**
     * A new one is made on every ACTION_DOWN and filled during the gesture, then copied into
     * mementoList on ACTION_UP.
     */
    AdvancedEditMemento holderMemento;

    /**
     * Maps bitmap coordinates to the screen as screen = bitmap * scale + translate.
     */
    private Matrix matrix;

    /**
     * One entry per finished shape, in drawing order, which is the order undo replays them.
     */
    private ArrayList<AdvancedEditMemento> mementoList = new ArrayList<>();

    /**
     * Screen coordinates: the gesture's start for shapes and text, or the previous point for the
     * pencil.
     */
    float lastX, lastY;

    /**
     * Pointer indices used to measure the pinch spread.
     */
    int activeIndex = 0;
    int secondIndex = 0;

    /**
     * Baselines taken on ACTION_DOWN and on the second finger's ACTION_POINTER_DOWN; pan and pinch
     * values are computed relative to these.
     */
    float oldTX = 0, oldTY = 0;
    float oldTextSize;
    double oldDistance = 0;
    float oldScale = 0;

    /**
     * Zoom factor. It stays 0 until surfaceChanged runs with a bitmap set, and screen coordinates
     * are divided by it to get bitmap coordinates.
     */
    float scale;
    float textX = 0, textY = 0;

    /**
     * Split on newlines, with each piece drawn as its own line.
     */
    public String textToWrite = "Text";
    /**
     * In bitmap pixels; the on-screen preview multiplies it by scale.
     */
    float textSize = 10;
    /**
     * In bitmap pixels; previews multiply it by scale, and commits use it as is.
     */
    float strokeWidth = 1;

    public AdvancedEditView(Context context) {
        super(context);
        initView();
    }

    public AdvancedEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AdvancedEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Called by every constructor. It creates the Handler on the draw thread's looper, so every
     * posted Runnable runs on that thread.
     */
    private void initView() {
        holder = getHolder();
        holder.addCallback(this);
        drawThread.start();
        drawHandler = new Handler(drawThread.getLooper());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4.0f);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.BLACK);
        circlePaint.setStrokeWidth(3.0f);
        circlePaint.setStyle(Paint.Style.STROKE);
        // scale is still 0 here, so the text size starts at 0 until surfaceChanged sets it from
        // the fitted scale.
        circlePaint.setTextSize(10 * scale);

        matrix = new Matrix();
    }

    /**
     * Screen offset of the bitmap's origin, used by the matrix and by the net-coordinate
     * conversion in onTouchEvent.
     */
    float translateX;
    float translateY;

    /**
     * Locks the surface and paints the background, the image and the edits layer through the
     * matrix. It returns the locked canvas, or null without a surface, so a caller can draw a
     * preview on top; every non-null result must be passed to updateViewEnd to post and unlock it.
     */
    public Canvas updateView() {
        Canvas c = holder.lockCanvas();
        if(c != null) {
            // Filling the whole canvas first wipes the previous frame, including any earlier
            // preview.
            c.drawColor(Color.parseColor("#84acb8"));

            c.drawBitmap(bitmap, matrix, null);
            c.drawBitmap(edits, matrix, null);

        }
        return c;
    }

    /**
     * Does nothing on an empty list. Otherwise it starts from a blank layer, removes the newest
     * memento, redraws every remaining one by its type in the original order, and then redraws the
     * screen directly on the calling thread.
     */
    public void undo() {
        if(!mementoList.isEmpty()) {
            // A new bitmap gives the replay an empty layer to start from.
            edits = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            editsCanvas = new Canvas(edits);

            mementoList.remove(mementoList.size() - 1);
            for (AdvancedEditMemento m : mementoList) {
                if (m.getEditType() == AdvancedEditMemento.EDIT_LINE_GROUP) {
                    // Joins consecutive stored points, so n points give n - 1 segments; for
                    // example, 4 points give 3 segments.
                    for (int i = 0; i < m.getxList().size() - 1; i++) {
                        editsCanvas.drawLine(m.getxList().get(i), m.getyList().get(i), m.getxList().get(i + 1), m.getyList().get(i + 1), m.getPaint());
                    }
                } else if (m.getEditType() == AdvancedEditMemento.EDIT_CIRCLE) {
                    // The two stored points are opposite corners of the bounding box; outline or
                    // fill comes from the stored paint's style.
                    RectF ovalFrame = new RectF(m.getxList().get(0), m.getyList().get(0), m.getxList().get(1), m.getyList().get(1));
                    editsCanvas.drawOval(ovalFrame, m.getPaint());
                } else if(m.getEditType() == AdvancedEditMemento.EDIT_RECTANGLE) {
                    RectF ovalFrame = new RectF(m.getxList().get(0), m.getyList().get(0), m.getxList().get(1), m.getyList().get(1));
                    editsCanvas.drawRect(ovalFrame, m.getPaint());
                } else if(m.getEditType() == AdvancedEditMemento.EDIT_LINE) {
                    Path line = new Path();
                    line.moveTo(m.getxList().get(0), m.getyList().get(0));
                    line.lineTo(m.getxList().get(1), m.getyList().get(1));
                    editsCanvas.drawPath(line, m.getPaint());
                } else if(m.getEditType() == AdvancedEditMemento.EDIT_ARROW) {
                    Path line = new Path();
                    line.moveTo(m.getxList().get(0), m.getyList().get(0));
                    line.lineTo(m.getxList().get(1), m.getyList().get(1));
                    editsCanvas.drawPath(line, m.getPaint());
                    // Draws the shaft again and adds the two barbs at the second point.
                    drawArrowHead(editsCanvas, m.getxList().get(0), m.getyList().get(0), m.getxList().get(1), m.getyList().get(1), m.getPaint());
                } else if(m.getEditType() == AdvancedEditMemento.EDIT_TEXT) {
                    // The first baseline is the stored y, and each later line sits one text size
                    // lower; with size 30 at y 100 the baselines are 100, 130 and 160.
                    String[] lines = m.getText().split("\n");
                    float yPos = m.getyList().get(0);
                    float textSize= m.getPaint().getTextSize();
                    for (String line : lines)
                    {
                        editsCanvas.drawText(line, m.getxList().get(0),
                                yPos, m.getPaint());
                        yPos+=textSize;
                    }
                }

            }

            updateViewEnd(updateView());
        }
    }

    public void updateViewEnd(Canvas c) {
        // Without a surface there was no canvas to post.
        if (c != null) {
            holder.unlockCanvasAndPost(c);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Screen to bitmap is (screen - translate) / scale; with scale 0.5 and translateX 40, a
        // touch at x 240 maps to 400. The 1 values come from lastX/lastY and the 2 values from the
        // current event.
        float netX1 = (lastX / scale) - (translateX / scale);
        float netX2 = (event.getX() / scale) - (translateX / scale);
        float netY1 = (lastY / scale) - (translateY / scale);
        float netY2 = (event.getY() / scale) - (translateY / scale);

        switch (event.getActionMasked()) {
            // Stores the start point and the current offset as the pan baseline, and begins a
            // fresh memento for the gesture.
            case MotionEvent.ACTION_DOWN:
                activeIndex = event.getActionIndex();
                lastX = event.getX();
                lastY = event.getY();
                oldTX = translateX;
                oldTY = translateY;
                holderMemento = new AdvancedEditMemento();
                break;
            // Commits the shape from start to end into the edits layer, posts a redraw, and
            // records a memento holding a Paint copy, so later changes to the shared paint leave
            // the record unchanged.
            case MotionEvent.ACTION_UP:
                if (pencilToggled) {
                    holderMemento.setEditType(AdvancedEditMemento.EDIT_LINE_GROUP);
                    // The last move's end point closes the stroke's final segment.
                    holderMemento.getxList().add(netX1);
                    holderMemento.getyList().add(netY1);
                    holderMemento.setPaint(new Paint(paint));
                    AdvancedEditMemento memento = new AdvancedEditMemento(holderMemento);
                    mementoList.add(memento);
                } else if(circleToggled){
                    // The width is unscaled because the layer is in bitmap pixels. The style is
                    // whatever the last preview move set.
                    RectF ovalFrame = new RectF(netX1, netY1, netX2, netY2);
                    circlePaint.setStrokeWidth(strokeWidth);
                    editsCanvas.drawOval(ovalFrame, circlePaint);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            updateViewEnd(c);
                        }
                    });
                    holderMemento.getxList().add(netX1);
                    holderMemento.getxList().add(netX2);
                    holderMemento.getyList().add(netY1);
                    holderMemento.getyList().add(netY2);
                    holderMemento.setEditType(AdvancedEditMemento.EDIT_CIRCLE);
                    holderMemento.setPaint(new Paint(circlePaint));
                    AdvancedEditMemento memento = new AdvancedEditMemento(holderMemento);
                    mementoList.add(memento);

                } else if(filledCircleToggled) {
                    RectF ovalFrame = new RectF(netX1, netY1, netX2, netY2);
                    circlePaint.setStrokeWidth(strokeWidth);
                    editsCanvas.drawOval(ovalFrame, circlePaint);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            updateViewEnd(c);
                        }
                    });
                    holderMemento.getxList().add(netX1);
                    holderMemento.getxList().add(netX2);
                    holderMemento.getyList().add(netY1);
                    holderMemento.getyList().add(netY2);
                    holderMemento.setEditType(AdvancedEditMemento.EDIT_CIRCLE);
                    holderMemento.setPaint(new Paint(circlePaint));
                    AdvancedEditMemento memento = new AdvancedEditMemento(holderMemento);
                    mementoList.add(memento);
                } else if(rectToggled) {
                    RectF ovalFrame = new RectF(netX1, netY1, netX2, netY2);
                    circlePaint.setStrokeWidth(strokeWidth);
                    editsCanvas.drawRect(ovalFrame, circlePaint);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            updateViewEnd(c);
                        }
                    });
                    holderMemento.getxList().add(netX1);
                    holderMemento.getxList().add(netX2);
                    holderMemento.getyList().add(netY1);
                    holderMemento.getyList().add(netY2);
                    holderMemento.setEditType(AdvancedEditMemento.EDIT_RECTANGLE);
                    holderMemento.setPaint(new Paint(circlePaint));
                    AdvancedEditMemento memento = new AdvancedEditMemento(holderMemento);
                    mementoList.add(memento);
                } else if(filledRectToggled) {
                    RectF ovalFrame = new RectF(netX1, netY1, netX2, netY2);
                    circlePaint.setStrokeWidth(strokeWidth);
                    editsCanvas.drawRect(ovalFrame, circlePaint);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            updateViewEnd(c);
                        }
                    });
                    holderMemento.getxList().add(netX1);
                    holderMemento.getxList().add(netX2);
                    holderMemento.getyList().add(netY1);
                    holderMemento.getyList().add(netY2);
                    holderMemento.setEditType(AdvancedEditMemento.EDIT_RECTANGLE);
                    holderMemento.setPaint(new Paint(circlePaint));
                    AdvancedEditMemento memento = new AdvancedEditMemento(holderMemento);
                    mementoList.add(memento);
                } else if(cropToggled) {
                    // cropping records nothing here
                } else if(lineToggled) {
                    Path line = new Path();
                    line.moveTo(netX1, netY1);
                    line.lineTo(netX2, netY2);
                    circlePaint.setStrokeWidth(strokeWidth);
                    editsCanvas.drawPath(line, circlePaint);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            updateViewEnd(c);
                        }
                    });
                    holderMemento.getxList().add(netX1);
                    holderMemento.getxList().add(netX2);
                    holderMemento.getyList().add(netY1);
                    holderMemento.getyList().add(netY2);
                    holderMemento.setEditType(AdvancedEditMemento.EDIT_LINE);
                    holderMemento.setPaint(new Paint(circlePaint));
                    AdvancedEditMemento memento = new AdvancedEditMemento(holderMemento);
                    mementoList.add(memento);
                } else if(arrowToggled) {
                    Path line = new Path();
                    line.moveTo(netX1, netY1);
                    line.lineTo(netX2, netY2);
                    circlePaint.setStrokeWidth(strokeWidth);
                    editsCanvas.drawPath(line, circlePaint);
                    // The barbs are 15 bitmap pixels long here, whereas the preview draws them 15
                    // screen pixels long.
                    drawArrowHead(editsCanvas, netX1, netY1, netX2, netY2, circlePaint);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            updateViewEnd(c);
                        }
                    });
                    holderMemento.getxList().add(netX1);
                    holderMemento.getxList().add(netX2);
                    holderMemento.getyList().add(netY1);
                    holderMemento.getyList().add(netY2);
                    holderMemento.setEditType(AdvancedEditMemento.EDIT_ARROW);
                    holderMemento.setPaint(new Paint(circlePaint));
                    AdvancedEditMemento memento = new AdvancedEditMemento(holderMemento);
                    mementoList.add(memento);
                } else if(textToggled) {
                    // Lifted by 40 screen pixels converted to bitmap pixels to match the preview's
                    // offset; at scale 0.5 that is 80.
                    textX = netX2;
                    textY = netY2 - (40 / scale);

                    lastX = event.getX();
                    lastY = event.getY();

                    String[] lines = textToWrite.split("\n");
                    float yPos = textY;
                    // Unscaled size because the layer is in bitmap pixels, while the preview used
                    // textSize * scale.
                    circlePaint.setTextSize(textSize);
                    for (String line : lines)
                    {
                        editsCanvas.drawText(line, textX,
                                yPos, circlePaint);
                        yPos+=textSize;
                    }

                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            updateViewEnd(c);
                        }
                    });

                    // Only the first line's position is stored; undo rebuilds the rest from the
                    // text and the paint's text size.
                    holderMemento.getxList().add(netX2);
                    holderMemento.getyList().add(textY);
                    holderMemento.setEditType(AdvancedEditMemento.EDIT_TEXT);
                    holderMemento.setPaint(new Paint(circlePaint));
                    holderMemento.setText(textToWrite);
                    AdvancedEditMemento memento = new AdvancedEditMemento(holderMemento);
                    mementoList.add(memento);
                }

            break;
            case MotionEvent.ACTION_MOVE:
                if(pencilToggled) {

                    // The segment goes straight into the layer. Advancing lastX/lastY afterwards
                    // makes the next move continue from this point.
                    editsCanvas.drawLine(netX1, netY1, netX2, netY2, paint);

                    lastX = event.getX();
                    lastY = event.getY();

                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            updateViewEnd(c);
                        }
                    });

                    // Each move records its segment's start; lift-off adds the stroke's end.
                    holderMemento.getxList().add(netX1);
                    holderMemento.getyList().add(netY1);

                } else if(circleToggled) {
                    // The shape previews capture the current point as finals but read lastX/lastY
                    // when they run, and they draw only on the locked screen canvas, so the next
                    // redraw erases them.
                    final float X = event.getX();
                    final float Y = event.getY();
                    // Scaled so the preview matches the committed width once the matrix scales it;
                    // width 4 at scale 0.5 shows as 2.
                    circlePaint.setStrokeWidth(strokeWidth * scale);
                    circlePaint.setStyle(Paint.Style.STROKE);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            // With no surface there is nothing to draw on and nothing to unlock.
                            if (c == null) return;
                            RectF ovalFrame = new RectF(lastX, lastY, X, Y);
                            c.drawOval(ovalFrame, circlePaint);
                            updateViewEnd(c);
                        }
                    });
                } else if(filledCircleToggled) {
                    final float X = event.getX();
                    final float Y = event.getY();
                    circlePaint.setStrokeWidth(strokeWidth * scale);
                    circlePaint.setStyle(Paint.Style.FILL);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            if (c == null) return;
                            RectF ovalFrame = new RectF(lastX, lastY, X, Y);
                            c.drawOval(ovalFrame, circlePaint);
                            updateViewEnd(c);
                        }
                    });
                } else if(rectToggled) {
                    final float X = event.getX();
                    final float Y = event.getY();
                    circlePaint.setStrokeWidth(strokeWidth * scale);
                    circlePaint.setStyle(Paint.Style.STROKE);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            if (c == null) return;
                            RectF ovalFrame = new RectF(lastX, lastY, X, Y);
                            c.drawRect(ovalFrame, circlePaint);
                            updateViewEnd(c);
                        }
                    });
                } else if(filledRectToggled) {
                    final float X = event.getX();
                    final float Y = event.getY();
                    circlePaint.setStrokeWidth(strokeWidth * scale);
                    circlePaint.setStyle(Paint.Style.FILL);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            if (c == null) return;
                            RectF ovalFrame = new RectF(lastX, lastY, X, Y);
                            c.drawRect(ovalFrame, circlePaint);
                            updateViewEnd(c);
                        }
                    });
                } else if(cropToggled) {
                    // no preview or panning while cropping
                } else if(lineToggled) {
                    final float X = event.getX();
                    final float Y = event.getY();
                    circlePaint.setStrokeWidth(strokeWidth * scale);
                    circlePaint.setStyle(Paint.Style.STROKE);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            if (c == null) return;
                            Path line = new Path();
                            line.moveTo(lastX, lastY);
                            line.lineTo(X, Y);
                            c.drawPath(line, circlePaint);
                            updateViewEnd(c);
                        }
                    });
                } else if(arrowToggled) {
                    final float X = event.getX();
                    final float Y = event.getY();
                    circlePaint.setStrokeWidth(strokeWidth * scale);
                    circlePaint.setStyle(Paint.Style.STROKE);
                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            if (c == null) return;
                            Path line = new Path();
                            line.moveTo(lastX, lastY);
                            line.lineTo(X, Y);
                            c.drawPath(line, circlePaint);
                            // The barbs are computed in screen coordinates, so at any zoom they
                            // measure 15 screen pixels.
                            drawArrowHead(c, lastX, lastY, X, Y, circlePaint);
                            updateViewEnd(c);
                        }
                    });
                } else if(textToggled) {
                    final float X = event.getX();
                    // Raised 40 pixels, the same offset the commit applies.
                    final float Y = event.getY() - 40;
                    circlePaint.setTextSize(textSize * scale);
                    circlePaint.setStyle(Paint.Style.FILL);

                    // The pinch resizes the text: new size = baseline size * current spread /
                    // baseline spread; 20 * 300 / 200 gives 30.
                    if(event.getPointerCount() > 1) {
                        double distance = calculateDistance(event.getX(secondIndex),
                                event.getX(activeIndex), event.getY(secondIndex), event.getY(activeIndex));

                        textSize = (float) ((oldTextSize * distance) / oldDistance);
                        circlePaint.setTextSize(textSize * scale);
                    }

                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            if (c == null) return;

                            String[] lines = textToWrite.split("\n");
                            float yPos = Y;
                            for (String line : lines)
                            {
                                c.drawText(line, X,
                                        yPos, circlePaint);
                                // Lines are spaced by the on-screen text size so the preview
                                // matches the scaled commit.
                                yPos += textSize * scale;
                            }

                            updateViewEnd(c);
                        }
                    });

                } else {


                    // With no tool chosen, a pinch sets scale to oldScale * spread / oldDistance,
                    // floored at 0.25; going from 1.0 with a spread of 200 to a spread of 100
                    // gives 0.5.
                    if (event.getPointerCount() > 1) {
                        double distance = calculateDistance(event.getX(secondIndex),
                                event.getX(activeIndex), event.getY(secondIndex), event.getY(activeIndex));

                        float newScale = (float) ((oldScale * distance) / oldDistance);
                        scale = Math.max(newScale, 0.25f);

                        // The new offset is the baseline plus how far the finger has moved since
                        // ACTION_DOWN, capped so the left edge stays at least 10 pixels inside the
                        // right edge. Only the upper bound is limited.
                        translateX = Math.min(oldTX - lastX + event.getX(activeIndex), getWidth() - 10);
                        translateY = Math.min(oldTY - lastY + event.getY(activeIndex), getHeight() - 10);

                        // Rebuilt as scale followed by translate, which is the inverse of the
                        // net-coordinate formula at the top of onTouchEvent.
                        matrix.reset();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(translateX, translateY);

                    } else {
                        translateX = Math.min(oldTX - lastX + event.getX(), getWidth() - 10);
                        translateY = Math.min(oldTY - lastY + event.getY(), getHeight() - 10);

                        matrix.reset();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(translateX, translateY);
                    }

                    drawHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Canvas c = updateView();
                            updateViewEnd(c);
                        }
                    });
                }
            break;
            // The pinch baseline (scale, spread, text size) is taken when the second finger lands;
            // later moves scale relative to it. A third finger leaves it as it is.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // On a pointer-down event this is the new finger's index.
                    secondIndex = event.getActionIndex();
                    oldScale = scale;
                    int pIndex = event.findPointerIndex(activeIndex);
                    oldDistance = calculateDistance(event.getX(secondIndex),
                            event.getX(pIndex), event.getY(secondIndex), event.getY(pIndex));

                    oldTextSize = textSize;
                }
                break;
        }


        return true;
    }

    /**
     * Works on a mutable copy, so the image held by the view is unchanged. The edits layer is
     * drawn at 0,0 because it shares the image's size and coordinates. The output is JPEG at
     * quality 10.
     */
    public void saveImage(String path) throws IOException {
        Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);
        Canvas c = new Canvas(mutableBitmap);
        c.drawBitmap(edits, 0, 0, null);
        FileOutputStream stream = new FileOutputStream(path);
        mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 10, stream);
        stream.close();
    }

    /**
     * Euclidean distance. The argument order is both x values and then both y values; 3, 0, 4, 0
     * gives 5.
     */
    public static double calculateDistance(float x1, float x2,
                                           float y1, float y2) {

        double x = x1 - x2;
        double y = y1 - y2;

        double distance = Math.sqrt(Math.pow(x, 2) +
                Math.pow(y, 2));
        return distance;
    }

    /**
     * Draws the shaft plus two barbs of length 15 that point back from the end at 30 degrees
     * either side of the line. For a rightward horizontal line the barb ends are near (x2 - 13, y2
     * + 7.5) and (x2 - 13, y2 - 7.5).
     */
    public void drawArrowHead(Canvas c, float x1, float y1, float x2, float y2, Paint p) {
        float h = 15;
        float phi = (float)Math.atan2(y2 - y1, x2 - x1);
        float angle1 = (float)(phi-Math.PI/6);
        float angle2 = (float)(phi+Math.PI/6);

        float x3 = (float)(x2 - h*Math.cos(angle1));
        float x4 = (float)(x2 - h*Math.cos(angle2));

        float y3 = (float)(y2 - h*Math.sin(angle1));
        float y4 = (float)(y2 - h*Math.sin(angle2));

        c.drawLine(x1, y1, x2, y2, p);
        c.drawLine(x2, y2, x3, y3, p);
        c.drawLine(x2, y2, x4, y4, p);
    }

    /**
     * Left empty; the first frame comes from surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    /**
     * Fits the bitmap inside the view using the smaller of the two ratios: a 1080x1920 view and a
     * 2160x2160 bitmap give 0.5. The vertical offset centres the bitmap height scaled by that
     * ratio: 960 - 2160 * 0.5 / 2 = 420.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Skipped until setBitmap has run; matrix is always set by initView.
        if(matrix != null && bitmap != null) {
            float w = ((float) getWidth() / bitmap.getWidth());
            float h = ((float) getHeight() / bitmap.getHeight());
            float min = w < h ? w : h;

            scale = min;
            translateY = ((float) getHeight() / 2) - ((((float) bitmap.getHeight() * scale)) / 2);

            matrix.reset();
            matrix.postScale(scale, scale);
            // translateX is not recomputed here and keeps its current value, which is 0 until a
            // pan.
            matrix.postTranslate(translateX, translateY);

            // Same base size as initView, now with a real scale.
            circlePaint.setTextSize(10 * scale);

            updateViewEnd(updateView());
        }
    }

    /**
     * Left empty. Redraws posted after this find no canvas and skip, because updateView then
     * returns null.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The draw thread ends with the view; redraws still queued are dropped.
        drawThread.quit();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Sets both paints at once. The previews later overwrite circlePaint's width with strokeWidth
     * * scale, and commits set it back from this field.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        circlePaint.setStrokeWidth(strokeWidth);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Call this before the surface is laid out or touched, because updateView, undo and every tool
     * draw with both bitmaps. Each call starts an empty edits layer sized to the new image.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        edits = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        editsCanvas = new Canvas(edits);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Besides the colour, this resets the widths to 4 and 3 and the style to STROKE, overriding
     * earlier setStrokeWidth values on the paints. The strokeWidth field itself is kept.
     */
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        paint.setColor(selectedColor);
        paint.setStrokeWidth(4.0f);

        circlePaint.setColor(selectedColor);
        circlePaint.setStrokeWidth(3.0f);
        circlePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws in bitmap coordinates. setBitmap and undo replace it, so a kept reference goes on
     * drawing into a layer that is no longer shown.
     */
    public Canvas getEditsCanvas() {
        return editsCanvas;
    }
}
