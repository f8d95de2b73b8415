/*
 * Builds the four pages of a quick caption wizard: picking an image, typing the text, sizing the
 * stripe and text, and a final preview with a save button. Every page reads and writes the one
 * Caps object held by the adapter. Each edit redraws a scaled-down preview on the current page
 * through refreshDialogPreview, but only once the Caps reports an image as set. The image page
 * only launches gallery or camera requests from the hosting Activity. Saving renders the caption
 * to a PNG under TEMP_FILE_PATH, reports a statistic and opens SaveActivity with that file's path.
 */
package com.brisato.capsyapici2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.activities.SaveActivity;
import com.brisato.capsyapici2.models.Caps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class QuickCapsPagerAdapter extends PagerAdapter{

    /**
     * Must be an Activity, because the buttons cast it to start the gallery, camera and
     * SaveActivity intents.
     */
    private Context mContext;

    /**
     * Single model shared by all four pages; since pages are rebuilt often, each page restores its
     * controls from this object rather than keeping its own state.
     */
    private Caps mCaps;

    /**
     * When non-null, saving writes this bitmap as it is instead of rendering mCaps.
     */
    private Bitmap caps_preview_bitmap;

    /**
     * Directory for the camera's temp.cyt and the saved tempPreview.tmp; it has to be assigned
     * before the camera or save button is pressed, since both build their file paths from it.
     */
    public String TEMP_FILE_PATH;

    /**
     * Downsampling factor handed to Caps.toBitmap when saving; it is reset to 1 for each save and
     * doubled after each OutOfMemoryError.
     */
    private int sampleSize = 1;

    public QuickCapsPagerAdapter(Context context){
        this.mContext = context;
        mCaps = new Caps();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;

        // Page order is fixed as 0 image, 1 text, 2 sizes and 3 preview, matching the 4 from
        // getCount; any other position throws.
        switch(position){
            case 0:
                view = getImageGetView(container);
                container.addView(view);
                break;

            case 1:
                view = getImageTextView(container);
                container.addView(view);
                break;

            case 2:
                view = getImageSizeView(container);
                container.addView(view);
                break;

            case 3:
                view = getPreviewView(container);
                container.addView(view);
                break;
            default:
                throw new UnsupportedOperationException("This sector is 3 pages");
        }
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every page, so each
        // one is rebuilt from the current mCaps.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view itself, as instantiateItem returns it, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private View getImageGetView(ViewGroup container){
        View v = LayoutInflater.from(mContext).inflate(R.layout.quick_caps_take_image, container, false);

        final ImageView image = (ImageView)v.findViewById(R.id.previewTakenImage);
        Button btnGallery = (Button)v.findViewById(R.id.btnQCImageFromGallery);
        Button btnCamera = (Button)v.findViewById(R.id.btnQCImageFromCamera);

        // Shows the already chosen image when this page is rebuilt.
        if(mCaps.isImageSet()){
            image.setImageBitmap(mCaps.getImage());
        }

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Request code 0 marks a gallery pick in the host Activity's onActivityResult;
                // code 1 further down marks a camera shot.
                Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
                intentGallery.setType("image/*");
                intentGallery.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                ((Activity)mContext).startActivityForResult(intentGallery, 0);
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File dir = new File(TEMP_FILE_PATH);
                // The result of mkdirs is not checked; if the folder cannot be made, createNewFile
                // below fails with an IOException and the toast is shown.
                if(!dir.exists()) dir.mkdirs();

                try {
                    File temp = new File(TEMP_FILE_PATH + File.separator + "temp.cyt");
                    // createNewFile just returns false when temp.cyt already exists, so an earlier
                    // capture file is reused.
                    temp.createNewFile();
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT the camera app writes the full-size photo into temp.cyt
                    // instead of returning only a small thumbnail in the result.
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
                    ((Activity) mContext).startActivityForResult(intentCamera, 1);
                } catch (IOException e) {
                    // Shown when the temp file cannot be created; no camera intent is sent in that
                    // case.
                    Toast.makeText(mContext, "Bir G/\ufffd hatas\ufffd nedeniyle iste\ufffdiniz y\ufffdr\ufffdt\ufffdlemedi.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        return v;
    }

    private View getImageTextView(ViewGroup container){
        View v = LayoutInflater.from(mContext).inflate(R.layout.quick_caps_text, container, false);

        final ImageView image = (ImageView)v.findViewById(R.id.imageQCTextPreview);
        EditText edtText = (EditText)v.findViewById(R.id.editQCText);

        if(mCaps.isImageSet()){
            // Draws the preview at once when an image exists; later redraws come from the text
            // watcher.
            refreshDialogPreview(image);
        }

        edtText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke copies the whole current text into mCaps and redraws, so the
                // model always matches the field.
                if(s != null) {
                    mCaps.setText(s.toString());
                }
                if(mCaps.isImageSet()){
                    refreshDialogPreview(image);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // This runs after the watcher is attached: restoring the stored text fires onTextChanged,
        // which writes the text back and redraws the preview.
        edtText.setText(mCaps.getText());

        return v;
    }

    private View getImageSizeView(ViewGroup container){
        View v = LayoutInflater.from(mContext).inflate(R.layout.quick_caps_size, container, false);

        final ImageView image = (ImageView) v.findViewById(R.id.QCSizeImagePreview);
        final SeekBar stripeSizeChanger = (SeekBar) v.findViewById(R.id.QCseekBarStripeSize);
        final SeekBar textSizeChanger = (SeekBar) v.findViewById(R.id.QCseekBarTextSize);

        // Initial positions are set before the listeners are attached, so restoring them does not
        // write back into mCaps; SeekBar clamps values above its max, while the model keeps the
        // stored number.
        stripeSizeChanger.setProgress(mCaps.getValues().getStripeHeight());
        textSizeChanger.setProgress(mCaps.getValues().getTextSize());

        if(mCaps.isImageSet()){
            refreshDialogPreview(image);
        }

        stripeSizeChanger.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and programmatic changes alike; the stripe height is stored
                // in full-image pixels and divided by the preview scale only when drawn.
                mCaps.getValues().setStripeHeight(progress);
                if(mCaps.isImageSet()){
                    refreshDialogPreview(image);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        textSizeChanger.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Text size is likewise stored unscaled; refreshDialogPreview divides it by its
                // own scale factor.
                mCaps.getValues().setTextSize(progress);
                if(mCaps.isImageSet()){
                    refreshDialogPreview(image);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return v;
    }

    private View getPreviewView(ViewGroup container){
        View v = LayoutInflater.from(mContext).inflate(R.layout.quick_caps_preview, container, false);

        final ImageView image = (ImageView)v.findViewById(R.id.QCCapsPreview);
        Button btnSave = (Button)v.findViewById(R.id.btnQCSave);

        if(mCaps.isImageSet()){
            refreshDialogPreview(image);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An IOException from creating or writing the temp file ends the save with a
                    // toast, and SaveActivity is not started.
                    saveCapsActivityStart();
                } catch (IOException e) {
                    Toast.makeText(mContext, "Bir hata olu\ufffdtu. :/", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });


        return v;
    }


    /**
     * Saves Image as a temporary image and calls SaveActivity
     */
    private void saveCapsActivityStart() throws IOException {
        Intent i = new Intent(mContext, SaveActivity.class);
        // With a fixed name, each save overwrites the previous preview file, because
        // FileOutputStream truncates it before writing.
        File tempFile = new File(TEMP_FILE_PATH + File.separator + "tempPreview.tmp");
        if (!tempFile.exists()) tempFile.createNewFile();
        FileOutputStream outputStream = new FileOutputStream(tempFile);

        // Compress Bitmap
        if(caps_preview_bitmap != null){
            // PNG is lossless, so the quality argument 100 has no effect.
            caps_preview_bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }else {
            // Rendering is retried with ever coarser sampling: after an OutOfMemoryError the
            // factor doubles (1, 2, 4, 8 and so on) until toBitmap and compress succeed. The loop
            // has no upper bound.
            sampleSize = 1;
            boolean error = true;
            while(error) {
                try {
                    mCaps.toBitmap(sampleSize).compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    error = false;
                }catch(OutOfMemoryError e){
                    e.printStackTrace();
                    sampleSize *= 2;
                    error = true;
                }
            }
        }
        outputStream.close();
        // Only the file path travels in the Intent, not the bitmap.
        i.putExtra(SaveActivity.EXTRA_DATA_PATH, tempFile.getPath());
        // Reports a single-image save with autoSave false; the helper sends it on its own thread,
        // so this call does not block.
        StatisticsHelper.onSingleImageCapsSaved(mContext, false);
        ((Activity)mContext).startActivity(i);
    }

    /**
     * Exposes the shared model, the same instance that every page edits.
     */
    public Caps getCaps() {
        return mCaps;
    }

    private void refreshDialogPreview(ImageView preview){
        // The preview scale is the integer part of width / 200, so the preview is 200 to 399
        // pixels wide. A 1000-pixel image gives 5 and a 200-pixel preview, while an image narrower
        // than 200 gives 0, which is raised to 1 to avoid dividing by zero.
        int scaleFactor = mCaps.getImage().getWidth() / 200;
        if(scaleFactor <= 0) scaleFactor = 1;

        Paint p = new Paint();
        p.setColor(mCaps.getValues().getStripeColor());
        Paint text = new Paint();

        if(mCaps.getText() != null) text.setColor(mCaps.getValues().getTextColor());
        else text.setColor(Color.GRAY);

        // Sizes stored for the full image are divided by scaleFactor; for example, a text size of
        // 60 at scale 5 becomes 12.
        text.setTextSize(mCaps.getValues().getTextSize() / scaleFactor);
        text.setAntiAlias(true);
        text.setTextAlign(mCaps.getText_alignment());

        // Worked sizes for a 1000x800 image with a 150-pixel stripe: scale 5, scaledBitmap
        // 200x160, and drawableBitmap 200 wide by (800+150)/5 = 190 high, since the stripe is
        // added before dividing.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(mCaps.getImage(), mCaps.getImage().getWidth() / scaleFactor, mCaps.getImage().getHeight() / scaleFactor, true);
        Bitmap drawableBitmap = Bitmap.createBitmap(mCaps.getImage().getWidth() / scaleFactor, (mCaps.getImage().getHeight() + mCaps.getValues().getStripeHeight()) / scaleFactor, mCaps.getImage().getConfig());

        Canvas previewEditor = new Canvas(drawableBitmap);

        // With the stripe on top, the photo is shifted down by the scaled stripe height (30 in the
        // example) and the stripe fills rows 0 to 30. Otherwise the photo stays at the top and the
        // stripe fills rows 160 to 190.
        if (mCaps.getValues().isStripeOnTop()) {
            previewEditor.drawBitmap(scaledBitmap, 0, mCaps.getValues().getStripeHeight() / scaleFactor, null);
            previewEditor.drawRect(0, 0, scaledBitmap.getWidth(), mCaps.getValues().getStripeHeight() / scaleFactor, p);
        } else {
            previewEditor.drawBitmap(scaledBitmap, 0, 0, null);
            previewEditor.drawRect(0, scaledBitmap.getHeight(), scaledBitmap.getWidth(), scaledBitmap.getHeight() + mCaps.getValues().getStripeHeight() / scaleFactor, p);
        }

        text.setTextSize(mCaps.getValues().getTextSize() / scaleFactor);
        if(mCaps.getTypeface() != null) text.setTypeface(mCaps.getTypeface());

        // Set the text horizontal position
        final float sampleSize = 1;
        // text_x is computed in full-image pixels (5 from the left edge, the middle plus the X
        // offset, or 5 from the right) and divided by scaleFactor at draw time.
        float text_x = 0;

        if (mCaps.getText_alignment() == Paint.Align.LEFT)
            text_x = 5;
        else if (mCaps.getText_alignment() == Paint.Align.CENTER)
            text_x = ((float) mCaps.getImage_width() / sampleSize / 2) + mCaps.getValues().getTextXPositionOffset();
        else if (mCaps.getText_alignment() == Paint.Align.RIGHT)
            text_x = mCaps.getImage_width() - 5;

            /* text y depends on paint height
            1. Get text center
            2. Subtract paint height/2 to get right y position so text will be centered.
             */
        if (mCaps.getValues().isStripeOnTop()) {
            // Baseline y: half the canvas minus half the scaled photo lands on the stripe's
            // centre, 95 - 80 = 15 in the example. Subtracting (descent + ascent) / 2, which is
            // negative, pushes the baseline down so the glyphs are centred there, and then the
            // scaled Y offset is added.
            if (mCaps.getText() != null) {
                String[] spl = mCaps.getText().split("\n");
                int incr = 0;
                for (String str : spl) {
                    previewEditor.drawText(str, text_x / scaleFactor, (drawableBitmap.getHeight() / 2) - (mCaps.getImage().getHeight() / (scaleFactor * 2)) - (text.descent() + text.ascent()) / 2 + mCaps.getValues().getTextYPositionOffset() / scaleFactor - incr, text);
                    // Because ascent is negative, incr falls by about 1.5 text heights per line,
                    // and subtracting it moves later lines downward. The compound assignment
                    // truncates to int: ascent -10 and descent 3 give -10.5, stored as -10. The
                    // first line stays centred and the rest stack below it.
                    incr += 3 * (text.descent() + text.ascent()) / 2;
                }
            } else
                previewEditor.drawText("", text_x / scaleFactor, (drawableBitmap.getHeight() / 2) - (mCaps.getImage().getHeight() / (scaleFactor * 2)) - (text.descent() + text.ascent()) / 2 + mCaps.getValues().getTextYPositionOffset() / scaleFactor, text);
        } else {
            if (mCaps.getText() != null) {

                String[] spl = mCaps.getText().split("\n");
                int incr = 0;
                for (String str : spl) {
                    // With the stripe below, half the canvas plus half the scaled photo, 95 + 80 =
                    // 175, is the centre of the stripe that spans rows 160 to 190.
                    previewEditor.drawText(str, text_x / scaleFactor, (drawableBitmap.getHeight() / 2) + (mCaps.getImage().getHeight() / (scaleFactor * 2)) - (text.descent() + text.ascent()) / 2 + mCaps.getValues().getTextYPositionOffset() / scaleFactor - incr, text);
                    incr += 3 * (text.descent() + text.ascent()) / 2;
                }
            } else
                previewEditor.drawText("", text_x / scaleFactor, (drawableBitmap.getHeight() / 2) + (mCaps.getImage().getHeight() / (scaleFactor * 2)) - (text.descent() + text.ascent()) / 2 + mCaps.getValues().getTextYPositionOffset() / scaleFactor, text);
        }

        // A new bitmap is built and set on every call; nothing is reused between redraws.
        preview.setImageBitmap(drawableBitmap);
    }
}
