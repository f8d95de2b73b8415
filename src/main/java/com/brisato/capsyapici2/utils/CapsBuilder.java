/*
 * Fluent setters that fill one Caps and hand it out from build.
 */
package com.brisato.capsyapici2.utils;

import android.graphics.Bitmap;

import com.brisato.capsyapici2.models.Caps;
import com.brisato.capsyapici2.models.CapsValues;

public class CapsBuilder {

    /**
     * build returns this same instance every time, so setter calls after build change the Caps
     * already returned.
     */
    private Caps caps = new Caps();

    public CapsBuilder setImage(Bitmap image){
        caps.setImage(image);
        return this;
    }

    public CapsBuilder setText(String text){
        caps.setText(text);
        return this;
    }

    public CapsBuilder setValues(CapsValues values){
        caps.setValues(values);
        return this;
    }

    public Caps build(){
        return caps;
    }
}
