/*
 * Spinner adapter that shows each font name as a TextView and renders the entries at positions 1
 * and 2 in typefaces loaded from the app's assets, as a preview of those fonts.
 */
package com.brisato.capsyapici2.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisato.capsyapici2.R;

import java.util.ArrayList;
import java.util.List;

public class TypeFaceSelectSpinnerAdapter extends ArrayAdapter<String> {

    Context context;
    ArrayList<String> objectsList;
    public TypeFaceSelectSpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        this.context = context;
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        objectsList = (ArrayList<String>)objects;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v == null){
            LayoutInflater vi = LayoutInflater.from(context);
            // The root of the textview_spinner layout has to be a TextView, since the view is cast
            // to one below.
            v = vi.inflate(R.layout.textview_spinner, null);
        }

        String item = objectsList.get(position);
        if(item != null){
            TextView txt = (TextView)v;
            txt.setText(item);
        }
        // Only the closed spinner gets these fonts; dropdown rows come from ArrayAdapter's own
        // getDropDownView, using the constructor's resource.
        if(position == 1){
            ((TextView)v).setTypeface(Typeface.createFromAsset(context.getAssets(), "trarial.ttf"));
        }else if(position == 2){
            ((TextView)v).setTypeface(Typeface.createFromAsset(context.getAssets(), "comic.ttf"));
        }

        return v;
    }
}
