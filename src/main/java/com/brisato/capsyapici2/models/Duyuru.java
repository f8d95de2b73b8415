/*
 * An announcement with a message, a date string and an action code. doAction carries out the
 * action: ACTION_INTERNET opens mActionLink in a browser, ACTION_NOTHING and ACTION_GAME do
 * nothing, and any other code throws UnsupportedOperationException.
 */
package com.brisato.capsyapici2.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Duyuru {

    public static final int ACTION_NOTHING = 0;
    public static final int ACTION_INTERNET = 1;
    public static final int ACTION_GAME = 2;

    private String mMessage;
    private int mActionType = ACTION_NOTHING;
    private String mActionLink;
    private String mDate;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public int getActionType() {
        return mActionType;
    }

    public void setActionType(int actionType) {
        this.mActionType = actionType;
    }

    public String getActionLink() {
        return mActionLink;
    }

    public void setActionLink(String actionLink) {
        this.mActionLink = actionLink;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public void doAction(Context context){
        switch (mActionType){
            case ACTION_NOTHING:
                break;
            case ACTION_INTERNET:
                // The context is cast to Activity before startActivity, so any other Context type
                // throws ClassCastException.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mActionLink));
                ((Activity)context).startActivity(browserIntent);
                break;
            case ACTION_GAME:
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
