/*
 * Holds one drawing edit: a type code from the EDIT_* constants, parallel x and y point lists,
 * optional text and the Paint to draw with. The copy constructor takes the source's own list and
 * Paint objects through its getters and field, so the copy and the source share them and a change
 * made through one shows in the other.
 */
package com.brisato.capsyapici2.models;

import android.graphics.Paint;

import java.util.ArrayList;

public class AdvancedEditMemento {
    public static final int EDIT_LINE_GROUP = 0;
    public static final int EDIT_CIRCLE = 1;
    public static final int EDIT_RECTANGLE = 2;
    public static final int EDIT_LINE = 3;
    public static final int EDIT_ARROW = 4;
    public static final int EDIT_TEXT = 5;

    private int editType;

    /**
     * Callers fill these through the getters; nothing here keeps xList and yList the same length.
     */
    private ArrayList<Float> xList = new ArrayList<Float>();
    private ArrayList<Float> yList = new ArrayList<Float>();

    private String text;

    private Paint paint = new Paint();


    public AdvancedEditMemento(){}

    public AdvancedEditMemento(AdvancedEditMemento memento){
        this.xList = memento.getxList();
        this.yList = memento.getyList();
        this.editType = memento.getEditType();
        this.paint = memento.paint;
        this.text = memento.getText();
    }

    public int getEditType() {
        return editType;
    }

    public void setEditType(int editType) {
        this.editType = editType;
    }

    public ArrayList<Float> getxList() {
        return xList;
    }

    public ArrayList<Float> getyList() {
        return yList;
    }

    public Paint getPaint(){
        return paint;
    }
    public void setPaint(Paint paint){
        this.paint = paint;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
