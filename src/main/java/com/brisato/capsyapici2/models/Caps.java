/*
 * Holds a picture and a caption, and renders them as one bitmap with a coloured stripe above or
 * below the image and the caption lines inside the stripe. Sizes, colours and offsets come from
 * the CapsValues. setImage stores the bitmap and its width and height, and toBitmap reads both, so
 * setImage must run before rendering. The sign text and position are only stored here.
 */
package com.brisato.capsyapici2.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class Caps {

    private Bitmap image;
    private String text;
    private CapsValues values;

    public static final int SIGN_POSITION_UP = 0;
    public static final int SIGN_POSITION_MIDDLE = 1;
    public static final int SIGN_POSITION_DOWN = 2;

    /**
     * setImage fills these, but they can also be set on their own; toBitmap sizes the result from
     * the bitmap itself and places the stripe and text from these fields.
     */
    private int image_width;
    private int image_height;
    private String image_temp_path;

    private String image_name;

    private Typeface text_typeface;
    private Paint.Align text_alignment;

    /**
     * Becomes true in setImage; setImageSet can turn it back off without removing the image.
     */
    private boolean imageSet = false;

    private boolean signSet = false;
    private String signText;
    private int signPosition = SIGN_POSITION_MIDDLE;

    public Caps(){
        values = new CapsValues();
        text_alignment = Paint.Align.CENTER;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
        imageSet = true;
        this.image_width = image.getWidth();
        this.image_height = image.getHeight();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public CapsValues getValues() {
        return values;
    }

    public void setValues(CapsValues values) {
        this.values = values;
    }

    /**
     * Every size is divided by rate with integer division, so rate 2 on a 1000x800 image with
     * stripe height 200 gives a 500x500 bitmap. A rate of 0 throws ArithmeticException.
     */
    public Bitmap toBitmap(int rate) throws OutOfMemoryError {

        Bitmap result = Bitmap.createBitmap(image.getWidth()/rate, (image.getHeight() + values.getStripeHeight())/rate, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(result);
        if(values.isStripeOnTop()){
            // With the stripe on top, the scaled image is pushed down by the scaled stripe height,
            // leaving the top band free for the stripe.
            c.drawBitmap(Bitmap.createScaledBitmap(image, image.getWidth()/rate, image.getHeight()/rate, true),0, values.getStripeHeight()/rate, null);
        }else{
            c.drawBitmap(Bitmap.createScaledBitmap(image, image.getWidth()/rate, image.getHeight()/rate, true),0,0, null);
        }

        Paint stripePaint = new Paint();
        Paint textPaint = new Paint();
        stripePaint.setColor(values.getStripeColor());
        // With no caption the paint turns gray and only an empty string is drawn.
        if(text != null) {
            textPaint.setColor(values.getTextColor());
        }else{
            textPaint.setColor(Color.GRAY);
        }
        textPaint.setTextAlign(text_alignment);
        // Text size is scaled by rate, but the X and Y offsets from CapsValues are added later
        // without scaling.
        textPaint.setTextSize((float)values.getTextSize() /rate);
        textPaint.setAntiAlias(true);




        if(text_typeface != null) {
            textPaint.setTypeface(text_typeface);
        }

        // LEFT and RIGHT keep a 5-pixel margin from the edge. The X offset is applied only for
        // CENTER.
        float text_x = 0;
        if(text_alignment == Paint.Align.LEFT){
            text_x = 5;
        }else if(text_alignment == Paint.Align.CENTER){
            text_x = ((float)image_width/rate)/2 + values.getTextXPositionOffset();
        }else if(text_alignment == Paint.Align.RIGHT){
            text_x = (float)image_width/rate - 5;
        }
        if(values.isStripeOnTop()) {
            c.drawRect(0, 0, image_width / rate, values.getStripeHeight()/rate, stripePaint);
            if(text != null) {
                int incr = 0;
                for (String line : text.split("\n")) {
                    c.drawText(line, text_x,
                            0 + ((float) values.getStripeHeight() / rate / 2) - ((textPaint.ascent() + textPaint.descent()) / 2) + values.getTextYPositionOffset() - incr, textPaint);
                    // incr grows by 1.5 times (ascent + descent), which is negative, so each later
                    // line moves down. With ascent -30 and descent 8, incr goes 0, -33, -66, and
                    // the lines sit at y, y+33 and y+66. Only the first line is centred.
                    incr = (int) (incr + 3 * (textPaint.ascent() + textPaint.descent()) / 2);
                }
            }else{
                c.drawText("", text_x,
                        0 + ((float)values.getStripeHeight()/rate/2) - ((textPaint.ascent() + textPaint.descent())/2) + values.getTextYPositionOffset(), textPaint);


            }
        }else{
            // The stripe runs from the bottom of the scaled image to the bottom of the result.
            c.drawRect(0, image_height/rate, image_width/rate, result.getHeight(), stripePaint);
            if(text != null) {
                int incr = 0;
                for (String line : text.split("\n")) {
                    c.drawText(line, text_x,
                            (float) image_height / rate + ((float) values.getStripeHeight() / rate / 2) - ((textPaint.ascent() + textPaint.descent()) / 2) + values.getTextYPositionOffset() - incr, textPaint);
                    incr = (int) (incr + 3 * (textPaint.ascent() + textPaint.descent()) / 2);
                }
            }else{
                c.drawText("", text_x,
                        (float) image_height / rate + ((float)values.getStripeHeight()/rate/2) - ((textPaint.ascent() + textPaint.descent())/2) + values.getTextYPositionOffset(), textPaint);
            }
        }


        return result;
    }

    public boolean isImageSet() {
        return imageSet;
    }

    public void setImageSet(boolean imageSet) {
        this.imageSet = imageSet;
    }

    public String getImage_name() {
        return image_name;
    }

    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    public int getImage_width() {
        return image_width;
    }

    public void setImage_width(int image_width) {
        this.image_width = image_width;
    }

    public int getImage_height() {
        return image_height;
    }

    public void setImage_height(int image_height) {
        this.image_height = image_height;
    }

    public String getImage_temp_path() {
        return image_temp_path;
    }

    public void setImage_temp_path(String image_temp_path) {
        this.image_temp_path = image_temp_path;
    }

    public Typeface getTypeface() {
        return text_typeface;
    }

    public void setTypeface(Typeface text_typeface) {
        this.text_typeface = text_typeface;
    }

    public Paint.Align getText_alignment() {
        return text_alignment;
    }

    public void setText_alignment(Paint.Align text_alignment) {
        this.text_alignment = text_alignment;
    }

    public boolean isSignSet() {
        return signSet;
    }

    public String getSignText() {
        return signText;
    }

    /**
     * Setting any text, null included, marks the sign as set; no method here clears the flag.
     */
    public void setSignText(String signText) {
        this.signText = signText;
        signSet = true;
    }

    public int getSignPosition() {
        return signPosition;
    }

    public void setSignPosition(int signPosition) {
        this.signPosition = signPosition;
    }
}
