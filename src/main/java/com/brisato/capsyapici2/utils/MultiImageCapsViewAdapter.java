/*
 * Drives a collage-building screen. It keeps a grid of image paths for the chosen layout, draws
 * that grid into the parent LinearLayout with a save button and a layout button, and merges the
 * chosen photos into one PNG. setCapsType fills rowOfImagesList with "empty" slots for a layout
 * and redraws the screen. Tapping an empty slot opens SingleImageCapsActivity for that row and
 * column. Saving either writes the merged PNG to a timestamped file on external storage and has it
 * media-scanned, or writes a temporary preview and hands its path to SaveActivity. An
 * OutOfMemoryError during a merge halves the shared static cell size and retries, and saveInstance
 * and getSavedInstance store and reload the layout and paths through SharedPreferences.
 */
package com.brisato.capsyapici2.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.activities.MultiImageCapsActivity;
import com.brisato.capsyapici2.activities.SaveActivity;
import com.brisato.capsyapici2.activities.SingleImageCapsActivity;
import com.brisato.capsyapici2.models.CapsType;
import com.brisato.capsyapici2.models.MultiImageRow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Holds the state of one collage screen. The Context must be an Activity, because the code casts
 * it to finish, to post to the UI thread and to start activities. For the layout button it must be
 * a MultiImageCapsActivity.
 */
public class MultiImageCapsViewAdapter {

    /**
     * Folder for per-slot temporary files: the app's external files directory, then "temp", then a
     * trailing separator. Every constructor call rebuilds it, and because it is static, the
     * adapter built last sets it for all of them.
     */
    public static String TEMP_FILE_PATH;
    /**
     * Size of one grid cell in the fixed layouts, and the target width or height in the vertical
     * and horizontal ones. It is static and is halved together with MERGED_IMAGES_HEIGHT on each
     * OutOfMemoryError, so a halved size stays for later merges in the same process. After two
     * failures the width goes 640, 320, 160.
     */
    public static int MERGED_IMAGES_WIDTH = 640;
    public static int MERGED_IMAGES_HEIGHT = 480;

    private CapsType capsType;
    /**
     * Factor by which this adapter has reduced the cell size. It starts at 1, doubles on each
     * memory retry, and is only read to decide whether to log the reduction.
     */
    private int shrinkSize = 1;

    /**
     * The layout model: one entry per displayed row, each holding image paths in column order,
     * with the string "empty" marking an unfilled slot. Positions matter, because the merges and
     * the slot launches both address images by row and column index.
     */
    private ArrayList<MultiImageRow> rowOfImagesList;

    private Context context;

    private LinearLayout mainParent;

    private SharedPreferences mSharedPreferences;

    /**
     * Only stores references and prepares the preferences. The grid stays empty until setCapsType
     * or setRowOfImagesList fills it, so calling addViews before that shows just the two buttons.
     */
    public MultiImageCapsViewAdapter(Context context, LinearLayout parent) {
        this.context = context;
        mainParent = parent;
        // Preferences file named by R.string.sharedPrefKey, private to the app; saveInstance and
        // getSavedInstance read and write it.
        mSharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPrefKey), Context.MODE_PRIVATE);
        rowOfImagesList = new ArrayList<>();
        TEMP_FILE_PATH = context.getExternalFilesDir(null) + File.separator + "temp" + File.separator;
    }

    /**
     * Appends one inflated view per row, then the save and layout buttons. It does not clear
     * mainParent first, so a second call without refreshViews would add a second set of rows and
     * buttons.
     */
    public void addViews() {
        for (int i = 0, size = rowOfImagesList.size(); i < size; i++) {
            View view = getRowView(i);
            mainParent.addView(view);
        }

        Button btnSave = new Button(context);

        btnSave.setText(context.getString(R.string.save));

        // The save listener refuses when no layout is chosen. Otherwise it offers an automatic
        // save or a chosen-destination save, and it disables itself with a wait label until
        // refreshViews rebuilds the button.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no layout chosen, only the alert appears: the button stays enabled and
                // nothing is merged.
                if (getCapsType() == null) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getString(R.string.didNotChoseCapsStyle)).setMessage(context.getString(R.string.capsStyle)).show();
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Item order matters: index 0 runs the automatic save and index 1 the
                            // SaveActivity path, matching the switch below.
                            String[] actions = {context.getString(R.string.saveAutomatically), context.getString(R.string.chooseDestination)};

                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle(context.getString(R.string.whatToDo)).setItems(actions, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0: {
                                            try {
                                                // The merge shows its own dialogs for incomplete
                                                // grids. It finishes the Activity only once a PNG
                                                // has been written, and that finishing state is what
                                                // the checks after it read.
                                                mergeImagesAndSaveAuto();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // An IOException, for example when the folder or
                                                // file cannot be created, shows a short generic
                                                // error toast, and the screen stays open.
                                                Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
                                            }
                                            // Only a written collage finishes the screen.
                                            if (((Activity) context).isFinishing()) {
                                                ((Activity) context).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, context.getString(R.string.savedSuccessfully), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                        break;
                                        case 1: {
                                            try {
                                                // On success this starts SaveActivity and finishes
                                                // the Activity. An IOException here is only printed,
                                                // with no toast, unlike the automatic branch.
                                                mergeImagesAndSave();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                        default: {
                                            // Not reached with the two-item list above. It makes
                                            // any extra item without a matching case fail loudly.
                                            throw new UnsupportedOperationException();
                                        }
                                    }
                                    // A save that did not go through gives the save button back.
                                    if (!((Activity) context).isFinishing()) {
                                        refreshViews();
                                    }
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog with back or an outside touch rebuilds
                                    // the views, which brings back the save button that was
                                    // disabled after the click.
                                    refreshViews();
                                }
                            }).show();
                        }
                    });
                    ((Button) v).setText(context.getString(R.string.pleaseWait));
                    ((Button) v).setEnabled(false);
                }
            }
        });

        // Asks the host MultiImageCapsActivity to show its layout list. The cast fails if context
        // is any other Activity.
        Button btnChangeCapsType = new Button(context);
        btnChangeCapsType.setText(context.getString(R.string.capsStyle));
        btnChangeCapsType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MultiImageCapsActivity) context).setCapsTypeList();
                    }
                });
            }
        });

        // The buttons are added after all row views, so they sit below the grid in mainParent.
        mainParent.addView(btnSave);
        mainParent.addView(btnChangeCapsType);
    }

    /**
     * Builds the view for row index pos of rowOfImagesList, with one freshly inflated image layout
     * per slot. A filled slot shows a thumbnail and offers removal. An "empty" slot shows an add
     * icon and opens the single-image editor for that row and column.
     */
    public View getRowView(final int pos) {
        LayoutInflater li = LayoutInflater.from(context);
        final MultiImageRow row = rowOfImagesList.get(pos);
        // Inflated with a null parent, so the XML root's layout params are not resolved against a
        // parent here; mainParent.addView applies its own defaults later.
        View row_layout_scroll = li.inflate(R.layout.multi_image_row, null);
        LinearLayout row_layout = (LinearLayout) row_layout_scroll.findViewById(R.id.row_linear_layout_container);
        for (int i = 0, size = row.getImageList().size(); i < size; i++) {
            View image_layout = li.inflate(R.layout.multi_image_image, null);
            // Compares against the sentinel by value; any other string is treated as a file path
            // and decoded.
            if(!row.getImage(i).equals("empty")) {
                ImageButton image = (ImageButton) image_layout.findViewById(R.id.multi_image_image_thumbnail);

                // Decoded synchronously on the UI thread, once per filled slot on every refresh,
                // because refreshViews rebuilds all rows.
                image.setImageBitmap(getThumbnail(row.getImage(i)));

                // Copied into a final local so the listener keeps the column of this loop
                // iteration.
                final int currentImage = i;
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AlertDialog.Builder actionList = new AlertDialog.Builder(context);

                        String[] actions = {context.getString(R.string.remove), context.getString(R.string.cancel)};

                        actionList.setItems(actions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: {
                                        // Removing and then re-inserting "empty" at the same index
                                        // keeps the row length and every later column in place.
                                        // For example, removing column 1 of [a, b, c] gives [a,
                                        // empty, c].
                                        row.getImageList().remove(currentImage);
                                        row.getImageList().add(currentImage, "empty");
                                        // Redraws the whole screen so that this slot now shows the
                                        // add icon.
                                        refreshViews();
                                    }
                                    break;
                                }
                            }
                        }).show();
                    }
                });
            }else{
                ImageButton image = (ImageButton) image_layout.findViewById(R.id.multi_image_image_thumbnail);
                // Centred rather than scaled, so the add icon keeps its own size inside the
                // button.
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_new));
                final int currentImage = i;
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, SingleImageCapsActivity.class);
                        intent.putExtra("useDefaultTempFile", false);
                        // Each slot gets its own temp folder: TEMP_FILE_PATH, then the row, "x",
                        // the column and "temp". Row 1, column 0 gives .../temp/1x0temp/, so every
                        // slot's path differs.
                        intent.putExtra("TEMP_FILE_PATH", TEMP_FILE_PATH + pos + "x" + currentImage + "temp" + File.separator);
                        // The row and column extras name the tapped slot. pos is the row index
                        // captured from getRowView's argument, which is why the parameter is
                        // final.
                        intent.putExtra(MultiImageCapsActivity.EXTRA_IMAGE_ROW, pos);
                        intent.putExtra(MultiImageCapsActivity.EXTRA_IMAGE_COLUMN, currentImage);
                        ((Activity) context).startActivityForResult(intent, MultiImageCapsActivity.REQUEST_SINGLE_IMAGE);
                    }
                });
            }
            row_layout.addView(image_layout);
        }
        return row_layout_scroll;
    }

    /**
     * Discards every child of mainParent and rebuilds them from rowOfImagesList. Because the save
     * button is recreated, this is how the code re-enables it after a click.
     */
    public void refreshViews() {
        mainParent.removeAllViews();
        addViews();
    }

    /**
     * Makes a thumbnail about 200 pixels wide: it reads only the bounds first, then decodes with
     * inSampleSize = width / 200. A photo 4000 pixels wide gives 20, which the decoder rounds down
     * to the power of two 16, so the result is 250 pixels wide. Images under 200 pixels wide give
     * 0, which the decoder treats as 1. Whatever decodeFile returns, null included, is passed on.
     */
    public Bitmap getThumbnail(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        // A bounds-only pass allocates no pixels; it only fills outWidth and outHeight.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        int width = opts.outWidth;

        int sampleSize = width / 200;

        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize;

        Bitmap b = BitmapFactory.decodeFile(path, opts);

        return b;
    }

    public CapsType getCapsType() {
        return capsType;
    }

    /**
     * Replaces the whole grid with new "empty" slots shaped for the layout's icon id, then
     * redraws, so any photos already chosen are dropped. An id that matches no case still stores
     * the type but leaves rowOfImagesList as it was. capstype must not be null, because its id is
     * read at once.
     */
    public void setCapsType(CapsType capstype) {
        this.capsType = capstype;
        // Grid shapes, as rows by columns: altili1 3x2, altili2 2x3, dortlu 2x2, sekizli1 4x2,
        // sekizli2 2x4, ustuste 5x1, yanyana 1x5. The fixed-grid merges index exactly these
        // shapes.
        switch (capstype.getIcon_id()) {
            case R.drawable.altili1: {
                MultiImageRow siximages1row1 = new MultiImageRow();
                siximages1row1.getImageList().add("empty");
                siximages1row1.getImageList().add("empty");
                MultiImageRow siximages1row2 = new MultiImageRow();
                siximages1row2.getImageList().add("empty");
                siximages1row2.getImageList().add("empty");
                MultiImageRow siximages1row3 = new MultiImageRow();
                siximages1row3.getImageList().add("empty");
                siximages1row3.getImageList().add("empty");
                // Cleared inside each case rather than before the switch, so an unknown id keeps
                // the current grid.
                rowOfImagesList.clear();
                rowOfImagesList.add(siximages1row1);
                rowOfImagesList.add(siximages1row2);
                rowOfImagesList.add(siximages1row3);
            }
            break;
            case R.drawable.altili2: {
                MultiImageRow siximages2row1 = new MultiImageRow();
                siximages2row1.getImageList().add("empty");
                siximages2row1.getImageList().add("empty");
                siximages2row1.getImageList().add("empty");
                MultiImageRow siximages2row2 = new MultiImageRow();
                siximages2row2.getImageList().add("empty");
                siximages2row2.getImageList().add("empty");
                siximages2row2.getImageList().add("empty");
                rowOfImagesList.clear();
                rowOfImagesList.add(siximages2row1);
                rowOfImagesList.add(siximages2row2);
            }
            break;
            case R.drawable.dortlu: {
                MultiImageRow quadrorow1 = new MultiImageRow();
                quadrorow1.getImageList().add("empty");
                quadrorow1.getImageList().add("empty");
                MultiImageRow quadrorow2 = new MultiImageRow();
                quadrorow2.getImageList().add("empty");
                quadrorow2.getImageList().add("empty");
                rowOfImagesList.clear();
                rowOfImagesList.add(quadrorow1);
                rowOfImagesList.add(quadrorow2);
            }
            break;
            case R.drawable.sekizli1: {
                MultiImageRow eightimages1row1 = new MultiImageRow();
                eightimages1row1.getImageList().add("empty");
                eightimages1row1.getImageList().add("empty");
                MultiImageRow eightimages1row2 = new MultiImageRow();
                eightimages1row2.getImageList().add("empty");
                eightimages1row2.getImageList().add("empty");
                MultiImageRow eightimages1row3 = new MultiImageRow();
                eightimages1row3.getImageList().add("empty");
                eightimages1row3.getImageList().add("empty");
                MultiImageRow eightimages1row4 = new MultiImageRow();
                eightimages1row4.getImageList().add("empty");
                eightimages1row4.getImageList().add("empty");
                rowOfImagesList.clear();
                rowOfImagesList.add(eightimages1row1);
                rowOfImagesList.add(eightimages1row2);
                rowOfImagesList.add(eightimages1row3);
                rowOfImagesList.add(eightimages1row4);
            }
            break;
            case R.drawable.sekizli2: {
                MultiImageRow eightimages2row1 = new MultiImageRow();
                eightimages2row1.getImageList().add("empty");
                eightimages2row1.getImageList().add("empty");
                eightimages2row1.getImageList().add("empty");
                eightimages2row1.getImageList().add("empty");
                MultiImageRow eightimages2row2 = new MultiImageRow();
                eightimages2row2.getImageList().add("empty");
                eightimages2row2.getImageList().add("empty");
                eightimages2row2.getImageList().add("empty");
                eightimages2row2.getImageList().add("empty");
                rowOfImagesList.clear();
                rowOfImagesList.add(eightimages2row1);
                rowOfImagesList.add(eightimages2row2);
            }
            break;
            // Vertical layout: five single-slot rows. The merge drops rows left empty, so anywhere
            // from one to five photos can be used.
            case R.drawable.ustuste: {
                MultiImageRow verticalrow1 = new MultiImageRow();
                verticalrow1.getImageList().add("empty");
                MultiImageRow verticalrow2 = new MultiImageRow();
                verticalrow2.getImageList().add("empty");
                MultiImageRow verticalrow3 = new MultiImageRow();
                verticalrow3.getImageList().add("empty");
                MultiImageRow verticalrow4 = new MultiImageRow();
                verticalrow4.getImageList().add("empty");
                MultiImageRow verticalrow5 = new MultiImageRow();
                verticalrow5.getImageList().add("empty");
                rowOfImagesList.clear();
                rowOfImagesList.add(verticalrow1);
                rowOfImagesList.add(verticalrow2);
                rowOfImagesList.add(verticalrow3);
                rowOfImagesList.add(verticalrow4);
                rowOfImagesList.add(verticalrow5);
            }
            break;
            // Horizontal layout: one row of five slots. The merge drops the empty slots, so
            // anywhere from one to five photos can be used.
            case R.drawable.yanyana: {
                MultiImageRow horizontalrow1 = new MultiImageRow();
                horizontalrow1.getImageList().add("empty");
                horizontalrow1.getImageList().add("empty");
                horizontalrow1.getImageList().add("empty");
                horizontalrow1.getImageList().add("empty");
                horizontalrow1.getImageList().add("empty");
                rowOfImagesList.clear();
                rowOfImagesList.add(horizontalrow1);
            }
            break;
        }
        // Runs even when no case matched, so the screen always reflects the current list.
        refreshViews();
    }

    /**
     * Builds a file name from the current local time to the second, shaped
     * day_month_year_hour_minute_second_Caps.png without zero padding. Two automatic saves within
     * the same second get the same name, and the second one overwrites the first file.
     */
    private String generateName() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added to write the first month as 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        String name = day + "_" + month + "_" + year + "_" + hour + "_" + minute + "_" + second + "_Caps.png";
        return name;
    }

    /**
     * Merges the grid into one PNG in the "Capsler" folder on external storage. The file is
     * created before the code knows whether the merge will succeed. If the merge is refused,
     * because of an incomplete grid or no photos, the Activity is not finishing, and that is the
     * signal to delete the file after the switch. Success finishes the Activity, requests a media
     * scan and reports the save. An OutOfMemoryError halves the cell size and calls this method
     * again, and a failed decode removes the file and shows a toast.
     */
    private void mergeImagesAndSaveAuto() throws IOException {
        File tempFile = null;
        FileOutputStream outputStream = null;
        try {
            // The result of mkdirs is not checked; a folder that already exists is fine.
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Capsler");
            dir.mkdirs();
            tempFile = new File(dir.getPath() + File.separator + generateName());
            // An existing file with the same name is not recreated. The FileOutputStream below
            // truncates it and writes over it.
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            outputStream = new FileOutputStream(tempFile);
            Bitmap result;
            switch (capsType.getIcon_id()) {
                case R.drawable.altili1: {
                    // The fixed grids need every slot filled. If any slot holds "empty", only the
                    // dialog is shown and nothing is drawn, so the Activity keeps running and the
                    // empty file is deleted after the switch.
                    if (checkEmpty()) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                    } else {
                        // The canvas is 2 cells wide and 3 high, which is 1280x1440 at the default
                        // 640x480. Cell (row r, column c) is drawn at (c*640, r*480), and each
                        // photo is stretched to exactly one cell.
                        result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH * 2, MERGED_IMAGES_HEIGHT * 3, Bitmap.Config.ARGB_8888);
                        Canvas editSixImages1 = new Canvas(result);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, 0, null);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, 0, null);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT, null);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT, null);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(2).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT * 2, null);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(2).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT * 2, null);
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        ((Activity) context).finish();
                    }
                }
                break;
                case R.drawable.altili2: {
                    if (checkEmpty()) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                    } else {
                        // Three columns by two rows: 1920x960 at the default cell size. Row 0
                        // fills x = 0, 640 and 1280 at y = 0.
                        result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH * 3, MERGED_IMAGES_HEIGHT * 2, Bitmap.Config.ARGB_8888);
                        Canvas editSixImages2 = new Canvas(result);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, 0, null);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, 0, null);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(2), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 2, 0, null);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT, null);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT, null);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(2), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 2, MERGED_IMAGES_HEIGHT, null);
                        result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        ((Activity) context).finish();
                    }
                }
                break;
                case R.drawable.dortlu: {
                    if (checkEmpty()) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                    } else {
                        // Two columns by two rows: 1280x960 at the default cell size.
                        result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH * 2, MERGED_IMAGES_HEIGHT * 2, Bitmap.Config.ARGB_8888);
                        Canvas editQuadro = new Canvas(result);
                        editQuadro.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, 0, null);
                        editQuadro.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, 0, null);
                        editQuadro.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT, null);
                        editQuadro.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT, null);
                        result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        ((Activity) context).finish();
                    }
                }
                break;
                case R.drawable.sekizli1: {
                    if (checkEmpty()) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                    } else {
                        // Two columns by four rows: 1280x1920 at the default cell size. The fourth
                        // row starts at y = 3*480 = 1440.
                        result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH * 2, MERGED_IMAGES_HEIGHT * 4, Bitmap.Config.ARGB_8888);
                        Canvas editEightImages1 = new Canvas(result);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, 0, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, 0, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(2).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT * 2, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(2).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT * 2, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(3).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT * 3, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(3).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT * 3, null);
                        result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        ((Activity) context).finish();
                    }
                }
                break;
                case R.drawable.sekizli2: {
                    if (checkEmpty()) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                    } else {
                        // Four columns by two rows: 2560x960 at the default cell size. The last
                        // column starts at x = 3*640 = 1920.
                        result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH * 4, MERGED_IMAGES_HEIGHT * 2, Bitmap.Config.ARGB_8888);
                        Canvas editEightImages2 = new Canvas(result);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, 0, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, 0, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(2), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 2, 0, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(3), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 3, 0, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(2), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 2, MERGED_IMAGES_HEIGHT, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(3), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 3, MERGED_IMAGES_HEIGHT, null);
                        result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        ((Activity) context).finish();
                    }
                }
                break;
                case R.drawable.ustuste: {
                    // Removes each row that holds an "empty" from the adapter's own list, so the
                    // model itself shrinks to the filled rows. If the merge is then refused,
                    // refreshViews shows only those rows. With rows [a, empty, b, empty, empty],
                    // two rows remain.
                    for (Iterator<MultiImageRow> iterator = rowOfImagesList.iterator(); iterator.hasNext(); ) {
                        MultiImageRow row = iterator.next();
                        boolean emptyFound = false;
                        for (String s : row.getImageList()) {
                            if (s.equals("empty")) {
                                emptyFound = true;
                            }
                        }
                        if (emptyFound) {
                            iterator.remove();
                        }
                    }
                    // No photo left at all: after the error, a new five-slot vertical layout is
                    // built, which also redraws the screen.
                    if (rowOfImagesList.size() <= 0) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                        CapsType type_vertical = new CapsType(context.getString(R.string.vertical), R.drawable.ustuste);
                        setCapsType(type_vertical);
                    } else {
                        // The canvas height is the sum of each photo's height when scaled to the
                        // cell width, read from bounds only. The drawing loop uses the same
                        // formula through getScaledImage, so the photos stack without gaps. For
                        // example, 4000x3000 and 3000x4000 at width 640 give 480 + 853 = 1333.
                        int totalHeight = getTotalMergedImageHeight(MERGED_IMAGES_WIDTH);
                        // A total of zero or less skips drawing and shows an error dialog instead;
                        // cancelling that dialog finishes the Activity.
                        if (totalHeight > 0) {
                            result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH, totalHeight, Bitmap.Config.ARGB_8888);
                            Canvas editVertical = new Canvas(result);
                            int positionV = 0;
                            for (MultiImageRow row : rowOfImagesList) {
                                for (String path : row.getImageList()) {
                                    Bitmap toBeAdded = getScaledImage(path, MERGED_IMAGES_WIDTH, true);
                                    // Any photo that fails to decode stops the merge. The catch
                                    // at the end of the method removes the empty file and shows
                                    // the toast.
                                    if (toBeAdded != null && !toBeAdded.isRecycled()) {
                                        editVertical.drawBitmap(toBeAdded, 0, positionV, null);
                                        // Moves down by the height just drawn, so the next photo
                                        // starts directly below this one.
                                        positionV += toBeAdded.getHeight();
                                    } else {
                                        outputStream.close();
                                        throw new IllegalStateException(context.getString(R.string.photoNotFound));
                                    }
                                }
                            }
                            result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            ((Activity) context).finish();
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.tryAgain)).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ((Activity) context).finish();
                                }
                            }).show();
                        }
                    }
                }
                break;
                case R.drawable.yanyana: {
                    // Drops every "empty" entry from each row's list in place. This layout has
                    // only row 0, and its remaining photos keep their left-to-right order.
                    for (MultiImageRow row : rowOfImagesList) {
                        for (Iterator<String> iterator = row.getImageList().iterator(); iterator.hasNext(); ) {
                            String s = iterator.next();
                            if (s.equals("empty")) {
                                iterator.remove();
                            }
                        }
                    }
                    // No photo left: after the error, a new five-slot horizontal layout replaces
                    // the emptied row.
                    if (rowOfImagesList.get(0).getImageList().size() <= 0) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                        CapsType type_horizontal = new CapsType(context.getString(R.string.horizontalCaps), R.drawable.yanyana);
                        setCapsType(type_horizontal);
                    } else {
                        // The canvas width is the sum of each photo's width when scaled to the
                        // cell height. At height 480, a 4000x3000 photo adds 640 and a 3000x4000
                        // photo adds 360, for a total of 1000.
                        int totalWidth = getTotalMergedImageWidth(rowOfImagesList.get(0), MERGED_IMAGES_HEIGHT);
                        if (totalWidth > 0) {
                            result = Bitmap.createBitmap(totalWidth, MERGED_IMAGES_HEIGHT, Bitmap.Config.ARGB_8888);
                            Canvas editHorizontal = new Canvas(result);
                            int position = 0;
                            for (String path : rowOfImagesList.get(0).getImageList()) {
                                Bitmap toBeAdded = getScaledImage(path, MERGED_IMAGES_HEIGHT, false);
                                if (toBeAdded != null && !toBeAdded.isRecycled()) {
                                    editHorizontal.drawBitmap(toBeAdded, position, 0, null);
                                    // Moves right by the width just drawn, so each photo starts
                                    // where the previous one ended.
                                    position += toBeAdded.getWidth();
                                } else {
                                    // Stops the horizontal merge the same way as the vertical one:
                                    // the thrown exception reaches the handler at the end, which
                                    // deletes the file.
                                    outputStream.close();
                                    throw new IllegalStateException(context.getString(R.string.photoNotFound));
                                }
                            }
                            result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            ((Activity) context).finish();
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.tryAgain)).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ((Activity) context).finish();
                                }
                            }).show();
                        }
                    }
                }
                break;
            }
            // Closed on every path through the switch that did not throw, before the code decides
            // whether to keep the file.
            outputStream.close();
            // A refused merge wrote nothing: its empty file is removed, not scanned and not counted.
            if (!((Activity) context).isFinishing()) {
                tempFile.delete();
                return;
            }
            // shrinkSize is above 1 only after at least one memory retry in this adapter; the log
            // records the factor.
            if (shrinkSize != 1) {
                Log.d("ResimKalitesi", "\ufffdoklu caps resim kalitesi haf\ufffdza yetersizli\ufffdi nedeniyle " + shrinkSize + " kat azalt\ufffdld\ufffd.");
            }
            // Asks the media scanner to index the new PNG so that media apps can list it.
            Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri content = Uri.fromFile(tempFile);
            mediaScannerIntent.setData(content);
            context.sendBroadcast(mediaScannerIntent);
            // Counted once the file is written; a retried call counts its own save.
            StatisticsHelper.onMultiImageCapsSaved(context, true);
        } catch (OutOfMemoryError e) {
            // Retry at half the resolution when memory runs out
            MERGED_IMAGES_HEIGHT /= 2;
            // Both static sizes are halved, so each layout's canvas needs a quarter of the pixels:
            // 640x480 becomes 320x240. The retry opens a new stream on a freshly generated file
            // name.
            MERGED_IMAGES_WIDTH /= 2;
            // Doubled alongside the halving, so after two retries it reads 4 and the cells are
            // 160x120.
            shrinkSize *= 2;
            mergeImagesAndSaveAuto();
        } catch (IllegalStateException e) {
            // A photo that could not be decoded: the unfinished file is closed and removed.
            if (outputStream != null) {
                // Closes the stream and deletes the partly written file when the stream had been
                // opened.
                outputStream.close();
                tempFile.delete();
            }
            // The Activity is not finished on this path, so the dialog handler's refreshViews
            // brings back the save button.
            Toast.makeText(context, context.getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same merge as mergeImagesAndSaveAuto, but it writes to "tempPreview.tmp" under
     * TEMP_FILE_PATH and passes that path to SaveActivity in the
     * SaveActivity.EXTRA_DATA_PATH extra. It then finishes this activity, so
     * SaveActivity takes over.
     */
    private void mergeImagesAndSave() throws IOException {
        // Declared outside the try so the IllegalStateException handler can close it.
        FileOutputStream outputStream = null;
        try {
            Intent i = new Intent(context, SaveActivity.class);
            // The name is fixed, so each preview overwrites the previous one at the same path.
            File tempFile = new File(TEMP_FILE_PATH + File.separator +  "tempPreview.tmp");
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            outputStream = new FileOutputStream(tempFile);
            Bitmap result;
            // Each case mirrors mergeImagesAndSaveAuto. The difference is the success steps: put
            // the path extra, start SaveActivity, report statistics with false, finish. A refused
            // merge leaves the preview file in place.
            switch (capsType.getIcon_id()) {
                case R.drawable.altili1: {
                    if (checkEmpty()) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                    } else {
                        result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH * 2, MERGED_IMAGES_HEIGHT * 3, Bitmap.Config.ARGB_8888);
                        Canvas editSixImages1 = new Canvas(result);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, 0, null);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, 0, null);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT, null);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT, null);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(2).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT * 2, null);
                        editSixImages1.drawBitmap(getScaledImage(rowOfImagesList.get(2).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT * 2, null);
                        result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        // The extra carries the preview's path. startActivity comes before finish,
                        // so SaveActivity is launched while this Activity is still running.
                        i.putExtra(SaveActivity.EXTRA_DATA_PATH, tempFile.getPath());
                        ((Activity) context).startActivity(i);
                        // false marks a chosen-destination save, where the automatic path passes
                        // true.
                        StatisticsHelper.onMultiImageCapsSaved(context, false);
                        ((Activity) context).finish();
                    }
                }
                break;
                case R.drawable.altili2: {
                    if (checkEmpty()) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                    } else {
                        result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH * 3, MERGED_IMAGES_HEIGHT * 2, Bitmap.Config.ARGB_8888);
                        Canvas editSixImages2 = new Canvas(result);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, 0, null);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, 0, null);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(2), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 2, 0, null);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT, null);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT, null);
                        editSixImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(2), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 2, MERGED_IMAGES_HEIGHT, null);
                        result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        i.putExtra(SaveActivity.EXTRA_DATA_PATH, tempFile.getPath());
                        ((Activity) context).startActivity(i);
                        StatisticsHelper.onMultiImageCapsSaved(context, false);
                        ((Activity) context).finish();
                    }
                }
                break;
                case R.drawable.dortlu: {
                    if (checkEmpty()) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                    } else {
                        result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH * 2, MERGED_IMAGES_HEIGHT * 2, Bitmap.Config.ARGB_8888);
                        Canvas editQuadro = new Canvas(result);
                        editQuadro.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, 0, null);
                        editQuadro.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, 0, null);
                        editQuadro.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT, null);
                        editQuadro.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT, null);
                        result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        i.putExtra(SaveActivity.EXTRA_DATA_PATH, tempFile.getPath());
                        ((Activity) context).startActivity(i);
                        StatisticsHelper.onMultiImageCapsSaved(context, false);
                        ((Activity) context).finish();
                    }
                }
                break;
                case R.drawable.sekizli1: {
                    if (checkEmpty()) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                    } else {
                        result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH * 2, MERGED_IMAGES_HEIGHT * 4, Bitmap.Config.ARGB_8888);
                        Canvas editEightImages1 = new Canvas(result);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, 0, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, 0, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(2).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT * 2, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(2).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT * 2, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(3).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT * 3, null);
                        editEightImages1.drawBitmap(getScaledImage(rowOfImagesList.get(3).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT * 3, null);
                        result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        i.putExtra(SaveActivity.EXTRA_DATA_PATH, tempFile.getPath());
                        ((Activity) context).startActivity(i);
                        StatisticsHelper.onMultiImageCapsSaved(context, false);
                        ((Activity) context).finish();
                    }
                }
                break;
                case R.drawable.sekizli2: {
                    if (checkEmpty()) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                    } else {
                        result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH * 4, MERGED_IMAGES_HEIGHT * 2, Bitmap.Config.ARGB_8888);
                        Canvas editEightImages2 = new Canvas(result);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, 0, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, 0, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(2), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 2, 0, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(0).getImage(3), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 3, 0, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(0), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), 0, MERGED_IMAGES_HEIGHT, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(1), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(2), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 2, MERGED_IMAGES_HEIGHT, null);
                        editEightImages2.drawBitmap(getScaledImage(rowOfImagesList.get(1).getImage(3), MERGED_IMAGES_WIDTH, MERGED_IMAGES_HEIGHT), MERGED_IMAGES_WIDTH * 3, MERGED_IMAGES_HEIGHT, null);
                        result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        i.putExtra(SaveActivity.EXTRA_DATA_PATH, tempFile.getPath());
                        ((Activity) context).startActivity(i);
                        StatisticsHelper.onMultiImageCapsSaved(context, false);
                        ((Activity) context).finish();
                    }
                }
                break;
                case R.drawable.ustuste: {
                    // As in the automatic save, rows holding "empty" are removed from the model
                    // itself, so the grid shown afterwards has only the filled rows.
                    for (Iterator<MultiImageRow> iterator = rowOfImagesList.iterator(); iterator.hasNext(); ) {
                        MultiImageRow row = iterator.next();
                        boolean emptyFound = false;
                        for (String s : row.getImageList()) {
                            if (s.equals("empty")) {
                                emptyFound = true;
                            }
                        }
                        if (emptyFound) {
                            iterator.remove();
                        }
                    }
                    if (rowOfImagesList.size() <= 0) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                        CapsType type_vertical = new CapsType(context.getString(R.string.vertical), R.drawable.ustuste);
                        setCapsType(type_vertical);
                    } else {
                        // Same bounds-only height sum as the automatic save. It must use the same
                        // width that the drawing loop passes to getScaledImage, or the stack would
                        // not fill the canvas exactly.
                        int totalHeight = getTotalMergedImageHeight(MERGED_IMAGES_WIDTH);
                        if (totalHeight > 0) {
                            result = Bitmap.createBitmap(MERGED_IMAGES_WIDTH, totalHeight, Bitmap.Config.ARGB_8888);
                            Canvas editVertical = new Canvas(result);
                            int positionV = 0;
                            for (MultiImageRow row : rowOfImagesList) {
                                for (String path : row.getImageList()) {
                                    Bitmap toBeAdded = getScaledImage(path, MERGED_IMAGES_WIDTH, true);
                                    if (toBeAdded != null && !toBeAdded.isRecycled()) {
                                        editVertical.drawBitmap(toBeAdded, 0, positionV, null);
                                        positionV += toBeAdded.getHeight();
                                    } else {
                                        outputStream.close();
                                        throw new IllegalStateException(context.getString(R.string.photoNotFound));
                                    }
                                }
                            }
                            result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            i.putExtra(SaveActivity.EXTRA_DATA_PATH, tempFile.getPath());
                            ((Activity) context).startActivity(i);
                            StatisticsHelper.onMultiImageCapsSaved(context, false);
                            ((Activity) context).finish();
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            // This zero-size dialog shows the choseOne message, where the
                            // automatic path shows tryAgain; cancelling still finishes the
                            // Activity.
                            alert.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ((Activity) context).finish();
                                }
                            }).show();
                        }
                    }
                }
                break;
                case R.drawable.yanyana: {
                    for (MultiImageRow row : rowOfImagesList) {
                        for (Iterator<String> iterator = row.getImageList().iterator(); iterator.hasNext(); ) {
                            String s = iterator.next();
                            if (s.equals("empty")) {
                                iterator.remove();
                            }
                        }
                    }
                    if (rowOfImagesList.get(0).getImageList().size() <= 0) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                        errorDialog.setTitle(context.getString(R.string.error)).setMessage(context.getString(R.string.choseOne)).show();
                        CapsType type_horizontal = new CapsType(context.getString(R.string.horizontalCaps), R.drawable.yanyana);
                        setCapsType(type_horizontal);
                    } else {
                        int totalWidth = getTotalMergedImageWidth(rowOfImagesList.get(0), MERGED_IMAGES_HEIGHT);
                        if (totalWidth > 0) {
                            result = Bitmap.createBitmap(totalWidth, MERGED_IMAGES_HEIGHT, Bitmap.Config.ARGB_8888);
                            Canvas editHorizontal = new Canvas(result);
                            int position = 0;
                            for (String path : rowOfImagesList.get(0).getImageList()) {
                                Bitmap toBeAdded = getScaledImage(path, MERGED_IMAGES_HEIGHT, false);
                                if (toBeAdded != null && !toBeAdded.isRecycled()) {
                                    editHorizontal.drawBitmap(toBeAdded, position, 0, null);
                                    position += toBeAdded.getWidth();
                                } else {
                                    outputStream.close();
                                    throw new IllegalStateException("Resimlerden biri al\ufffdnamad\ufffd.");
                                }
                            }
                            result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            i.putExtra(SaveActivity.EXTRA_DATA_PATH, tempFile.getPath());
                            ((Activity) context).startActivity(i);
                            StatisticsHelper.onMultiImageCapsSaved(context, false);
                            ((Activity) context).finish();
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Hata").setMessage("Bir hata olu\ufffdtu. L\ufffdtfen tekrar deneyiniz.").setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ((Activity) context).finish();
                                }
                            }).show();
                        }
                    }
                }
                break;
            }
            // There is no deletion or media scan here. The preview stays at its fixed path whether
            // or not the merge went through.
            outputStream.close();
            if (shrinkSize != 1) {
                Log.d("ResimKalitesi", "\ufffdoklu caps resim kalitesi haf\ufffdza yetersizli\ufffdi nedeniyle " + shrinkSize + " kat azalt\ufffdld\ufffd.");
            }
        } catch (OutOfMemoryError e) {
            // Retry at half the resolution when memory runs out
            MERGED_IMAGES_HEIGHT /= 2;
            MERGED_IMAGES_WIDTH /= 2;
            shrinkSize *= 2;
            // Retries the whole preview at half size. The new attempt reopens the same preview
            // file and truncates whatever the failed attempt wrote.
            mergeImagesAndSave();
        } catch (IllegalStateException e) {
            // Only the stream is closed. The partial preview stays on disk until the next attempt
            // overwrites it.
            if (outputStream != null) {
                outputStream.close();
            }
            // The Activity is not finished here, so the dialog handler's refreshViews brings back
            // the save button.
            Toast.makeText(context, context.getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes a photo for a fixed grid cell and stretches it to exactly reqWidth x reqHeight,
     * whatever its aspect ratio. The sample size comes from the longer side: a 4000x3000 photo for
     * a 640x480 cell gives 4000/640 = 6, which the decoder rounds down to 4, so it decodes
     * 1000x750 before the final scale. A portrait 3000x4000 photo uses 4000/480 = 8. Throws
     * IllegalStateException when decoding fails.
     */
    private Bitmap getScaledImage(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        int width = opts.outWidth;
        int height = opts.outHeight;
        int sampleSize = 0;
        // Landscape photos are sampled by width; square and portrait ones are sampled by height.
        if (width > height) {
            sampleSize = width / reqWidth;
        } else {
            sampleSize = height / reqHeight;
        }

        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize;

        Bitmap b = BitmapFactory.decodeFile(path, opts);

        // A photo that is gone or cannot be decoded stops the merge; its catch shows the toast.
        if (b == null) {
            throw new IllegalStateException(context.getString(R.string.photoNotFound));
        }
        // Filtering is on, so the stretch to the cell size is smoothed rather than
        // nearest-neighbour.
        return Bitmap.createScaledBitmap(b, reqWidth, reqHeight, true);
    }

    /**
     * Decodes a photo and scales it to one target side while keeping its aspect ratio: the width
     * when dimensionWidth is true (vertical layout), the height otherwise (horizontal layout). A
     * 3000x4000 photo at width 640 is sampled by 3000/640 = 4, which the decoder keeps as 4, and
     * then scaled to 640x853. If decoding fails it shows a toast and returns null, and the callers
     * turn that into an IllegalStateException.
     */
    private Bitmap getScaledImage(String path, int reqDimension, boolean dimensionWidth) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        int width = opts.outWidth;
        int height = opts.outHeight;

        int sampleSize;

        if (dimensionWidth) {
            sampleSize = width / reqDimension;
        } else {
            sampleSize = height / reqDimension;
        }

        opts.inJustDecodeBounds = false;

        opts.inSampleSize = sampleSize;

        Bitmap b = BitmapFactory.decodeFile(path, opts);

        int newWidth = 0;
        int newHeight = 0;
        if (dimensionWidth) {
            newWidth = reqDimension;
            // Computed from the size found in the bounds pass, not from the sampled bitmap, with
            // the same formula as getTotalMergedImageHeight, so the drawn heights add up exactly
            // to the canvas height.
            newHeight = (int) (height * ((float) reqDimension / (float) width));
        } else {
            newHeight = reqDimension;
            // Same rounding as getTotalMergedImageWidth, so the drawn widths add up exactly to the
            // canvas width.
            newWidth = (int) (width * ((float) reqDimension / (float) height));
        }

        if (b != null) {
            b = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
        } else {
            Toast.makeText(context, context.getString(R.string.tryAgain), Toast.LENGTH_LONG).show();
        }

        return b;
    }

    /**
     * Sums the widths that the photos of a row will have when scaled to reqHeight, reading only
     * their bounds. Each term truncates the same way as getScaledImage, so the sum equals the
     * width actually drawn.
     */
    private int getTotalMergedImageWidth(MultiImageRow row, int reqHeight) {
        int totalWidth = 0;
        for (String path : row.getImageList()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            int width = opts.outWidth;
            int height = opts.outHeight;

            int newWidth = (int) (width * ((float) reqHeight / (float) height));

            totalWidth += newWidth;
        }
        return totalWidth;
    }

    /**
     * Sums the scaled heights over every row of rowOfImagesList at width reqWidth. It is called
     * after the rows holding "empty" were removed, so no "empty" entry is measured.
     */
    private int getTotalMergedImageHeight(int reqWidth) {
        int totalHeight = 0;
        for (MultiImageRow row : rowOfImagesList) {
            for (String path : row.getImageList()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);

                int width = opts.outWidth;
                int height = opts.outHeight;

                int newHeight = (int) (height * ((float) reqWidth / (float) width));

                totalHeight += newHeight;
            }
        }
        return totalHeight;
    }

    /**
     * True when any slot in any row holds "empty". A grid with no rows yields false, so the
     * fixed-grid merges would go on to index rows that are not there.
     */
    private boolean checkEmpty() {
        boolean foundEmpty = false;
        for (MultiImageRow row : rowOfImagesList) {
            for (String s : row.getImageList()) {
                if (s.equals("empty")) {
                    foundEmpty = true;
                }
            }
        }
        return foundEmpty;
    }

    /**
     * Returns the live list, not a copy. Changes made by the caller show on screen after the next
     * refreshViews.
     */
    public ArrayList<MultiImageRow> getRowOfImagesList() {
        return rowOfImagesList;
    }

    /**
     * Replaces the model without redrawing and without changing capsType. refreshViews must be
     * called afterwards to show the new grid.
     */
    public void setRowOfImagesList(ArrayList<MultiImageRow> rowOfImagesList){
        this.rowOfImagesList = rowOfImagesList;
    }

    /**
     * Stores the layout id, or -1 with no layout, and each slot's path under savedImage{i}_{j}. i
     * is the row, and j is a running slot count that is not reset per row, so a 2x2 grid writes
     * savedImage0_0, 0_1, 1_2 and 1_3. getSavedInstance reads back with the same scheme.
     */
    public void saveInstance() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("savedInstanceReady", true);
        if (capsType != null) {
            editor.putInt("savedCapsType", capsType.getIcon_id());
        } else {
            editor.putInt("savedCapsType", -1);
        }
        int i = 0;
        int j = 0;
        for (MultiImageRow row : rowOfImagesList) {
            for (String image : row.getImageList()) {
                editor.putString("savedImage" + i + "_" + j, image);
                j++;
            }
            i++;
        }
        // commit writes synchronously, so the values are stored when this method returns.
        editor.commit();
    }

    /**
     * Rebuilds the saved layout through setCapsType, which creates an empty grid of the right
     * shape. It then fills each slot from preferences in the same order saveInstance used,
     * defaulting to "empty", and finally clears the savedInstanceReady flag.
     */
    public void getSavedInstance() {
        CapsType type = new CapsType();
        type.setName("savedInstance");
        // Gives -1 when no id was saved. That matches no layout case, so setCapsType keeps the
        // current grid.
        type.setIcon_id(mSharedPreferences.getInt("savedCapsType", -1));
        setCapsType(type);
        ArrayList<String> imageList = new ArrayList<>();
        int i = 0;
        int j = 0;
        for (MultiImageRow row : rowOfImagesList) {
            // Walks the rebuilt row so that exactly as many keys are read as the layout has slots,
            // with j continuing across rows as in saveInstance.
            for (String s : row.getImageList()) {
                imageList.add(mSharedPreferences.getString("savedImage" + i + "_" + j, "empty"));
                j++;
            }
            // Each row gets its own copy, and imageList is then replaced with a new list, so no
            // two rows share a list.
            row.setImageList((ArrayList) imageList.clone());
            imageList = new ArrayList<>();
            i++;
        }
        // Clears the flag synchronously once the slots are restored.
        mSharedPreferences.edit().putBoolean("savedInstanceReady", false).commit();
    }
}
