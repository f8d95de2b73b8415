/*
 * Binds CapsType entries to list rows, each showing the type's icon resource and its name.
 */
package com.brisato.capsyapici2.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.models.CapsType;

import java.util.ArrayList;

public class CapsTypeListAdapter extends ArrayAdapter<CapsType> {
    private Context context;

    private ArrayList<CapsType> objects;

    /**
     * Keeps the caller's list itself, so getView and the superclass read the same entries.
     */
    public CapsTypeListAdapter(Context context, int resource, ArrayList<CapsType> referencedCapsTypes) {
        super(context, resource, referencedCapsTypes);

        this.context = context;
        this.objects = referencedCapsTypes;

    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent){
        View v = convertView;

        if(v == null){
            // A new row is inflated only when there is no recycled view to reuse.
            v = LayoutInflater.from(context).inflate(R.layout.caps_type_list_item,null);
        }


        final CapsType type = objects.get(position);

        final ImageView type_icon = (ImageView)v.findViewById(R.id.caps_type_image);
        final TextView type_text = (TextView)v.findViewById(R.id.caps_type_text);

        // A null entry or a missing view is skipped, so a recycled row keeps the icon or text from
        // its last binding.
        if(type != null){

            if(type_icon != null) {
                type_icon.setImageResource(type.getIcon_id());
            }

            if(type_text != null) {
                type_text.setText(type.getName());
            }
        }

        return v;
    }
}
