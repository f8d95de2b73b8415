/*
 * Shows announcements as rows with their message and date. Tapping the message runs that
 * announcement's action with the adapter's context.
 */
package com.brisato.capsyapici2.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.models.Duyuru;

import java.util.ArrayList;

public class DuyuruListAdapter extends ArrayAdapter<Duyuru> {

    /**
     * The empty list is replaced in the constructor by the caller's list, which is then shared
     * with the superclass.
     */
    private ArrayList<Duyuru> duyurular = new ArrayList<>();

    private Context mContext;

    public DuyuruListAdapter(Context context, int resource, ArrayList<Duyuru> objects) {
        super(context, resource, objects);

        mContext = context;

        duyurular = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;

        if(v == null){
            // Passing the parent with attachToRoot false gives the row layout params from the list
            // without adding it.
            v = LayoutInflater.from(mContext).inflate(R.layout.duyuru_list_item, parent, false);
        }

        final Duyuru d = duyurular.get(position);

        TextView tv = (TextView)v.findViewById(R.id.txtMessageText);
        TextView dateTime = (TextView)v.findViewById(R.id.txtDateTime);
        tv.setText(d.getMessage());
        // The listener is set again on every bind, so a recycled row always acts on the
        // announcement now at its position.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.doAction(mContext);
            }
        });
        dateTime.setText(d.getDate());

        return v;
    }
}
