/*
 * Shows files as rows with a name and an icon. Directories get a folder drawable and other files
 * get a downscaled thumbnail. Both are loaded on a HandlerThread, and the result is posted back
 * with runOnUiThread, so the context must be an Activity. The thread runs until quit is called.
 */
package com.brisato.capsyapici2.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisato.capsyapici2.R;

import java.io.File;
import java.util.ArrayList;

public class DirectoryListAdapter extends ArrayAdapter<File> {

    Context context;

    ArrayList<File> objects;

    private HandlerThread bgThread;
    private Handler imageLoader;

    public DirectoryListAdapter(Context context, int resource, ArrayList<File> objects) {
        super(context, resource, objects);

        this.context = context;
        this.objects = objects;

        // One background thread per adapter, until quit. Every icon and thumbnail load is queued
        // on it and runs in posting order.
        bgThread = new HandlerThread("imageLoaderThread");
        bgThread.start();
        imageLoader = new Handler(bgThread.getLooper());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;

        if(v == null){
            v = LayoutInflater.from(context).inflate(R.layout.directory_list_item,null);
        }

        final File f = objects.get(position);

        TextView dir_name = (TextView)v.findViewById(R.id.dir_name);
        final ImageView file_icon = (ImageView)v.findViewById(R.id.file_icon);

        if(dir_name != null){
            dir_name.setText(f.getName());
        }

        // Loads for one recycled ImageView run and post their results in posting order, so the
        // load for the row's newest position finishes last and its image stays.
        if(f != null && f.isDirectory()){
            imageLoader.post(new Runnable() {
                @Override
                public void run() {
                    final Drawable b = context.getResources().getDrawable(R.drawable.directory_icon);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            file_icon.setImageDrawable(b);
                        }
                    });
                }
            });
        }else {
            // A placeholder is shown at once, so a recycled row does not show the previous file's
            // thumbnail while decoding runs.
            file_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.x));
            imageLoader.post(new Runnable() {
                @Override
                public void run() {
                    final Bitmap b = getThumbnailFromFile(f);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            file_icon.setImageBitmap(b);
                        }
                    });
                }
            });
        }

        return v;
    }

    /** Ends the background thread; loads still queued are dropped. */
    public void quit() {
        bgThread.quit();
    }

    /**
     * The first decode reads only the bounds, then the sample size is set to width / 100. A
     * 4000-pixel-wide image gives 40, which the decoder lowers to the power of two 32, giving a
     * 125-pixel-wide thumbnail. Widths under 200 give 0 or 1, which decode at full size. If the
     * file cannot be decoded, null is returned and the icon is cleared.
     */
    private Bitmap getThumbnailFromFile(File f){
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(f.getPath(), opts);

        int width = opts.outWidth;

        int sampleSize = width / 100;

        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize;
        Bitmap b = BitmapFactory.decodeFile(f.getPath(), opts);

        return b;
    }
}
