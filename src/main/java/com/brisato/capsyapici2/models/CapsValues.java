/*
 * Mutable render settings for a Caps. Stripe height and text size are in full-resolution pixels,
 * and colours are packed ARGB ints. Defaults are a red stripe, white text, the stripe below the
 * image and zero offsets. Stripe height and text size start at 0 until they are set.
 */
package com.brisato.capsyapici2.models;

import android.graphics.Color;

public class CapsValues {
    /**
     * Caps.toBitmap adds this to the image height and divides it by rate. At 0 the stripe has no
     * height.
     */
    private int stripeHeight;
    private int textSize;

    /**
     * Caps.toBitmap never reads these two flags. It applies the colours and offsets whatever they
     * hold.
     */
    private boolean usingCustomColors = true;

    private int stripeColor = Color.RED;
    private int textColor = Color.WHITE;

    private boolean usingCustomizedTextPosition = false;

    /**
     * Pixel shifts added to the text position after scaling. The X shift counts only for centred
     * text.
     */
    private int textXPositionOffset = 0;
    private int textYPositionOffset = 0;

    private boolean stripeOnTop = false;


    public int getStripeHeight() {
        return stripeHeight;
    }

    public void setStripeHeight(int stripeHeight) {
        this.stripeHeight = stripeHeight;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getStripeColor() {
        return stripeColor;
    }

    public void setStripeColor(int stripeColor) {
        this.stripeColor = stripeColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextXPositionOffset() {
        return textXPositionOffset;
    }

    public void setTextXPositionOffset(int textXPositionOffset) {
        this.textXPositionOffset = textXPositionOffset;
    }

    public int getTextYPositionOffset() {
        return textYPositionOffset;
    }

    public void setTextYPositionOffset(int textYPositionOffset) {
        this.textYPositionOffset = textYPositionOffset;
    }

    public boolean isUsingCustomColors() {
        return usingCustomColors;
    }

    public void setUsingCustomColors(boolean usingCustomColors) {
        this.usingCustomColors = usingCustomColors;
    }

    public boolean isUsingCustomizedTextPosition() {
        return usingCustomizedTextPosition;
    }

    public void setUsingCustomizedTextPosition(boolean usingCustomizedTextPosition) {
        this.usingCustomizedTextPosition = usingCustomizedTextPosition;
    }

    public boolean isStripeOnTop() {
        return stripeOnTop;
    }

    public void setStripeOnTop(boolean stripeOnTop) {
        this.stripeOnTop = stripeOnTop;
    }
}
