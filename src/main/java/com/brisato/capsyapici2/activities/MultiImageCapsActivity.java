/*
 * Hosts the multi-image collage screen and only routes lifecycle events and results to a
 * MultiImageCapsViewAdapter, which holds the rows of image paths and the chosen layout type. On
 * creation it restores saved work when the "savedInstanceReady" preference is true. Otherwise, or
 * when the restored work has no layout type, it asks the user to pick one. onPause saves the
 * adapter's state every time the screen is left. onActivityResult replaces one image path at the
 * returned row and column and redraws.
 */
package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.models.CapsType;
import com.brisato.capsyapici2.utils.CapsTypeListAdapter;
import com.brisato.capsyapici2.utils.MultiImageCapsViewAdapter;

import java.util.ArrayList;

/**
 * Bu aktivitede birden fazla resim alarak kolaj/caps/sikistirma
 * yapmamizi saglayan kompanent bizim icin bulunmaktadir.
 *
 * Bu activite burada yapilan adimlari yonetmenin disinda hicbir
 * kod-mantik islemi yapmamalidir. Kodun buraya tamamen yazilmasi
 * kod yazim ve bakim zorlugu dogurur.
 */
@SuppressWarnings("ALL")
public class MultiImageCapsActivity extends Activity{

    /**
     * Opened from the file named by the sharedPrefKey string in private mode; this activity only
     * reads the savedInstanceReady flag from it.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Results for this request code are read for EXTRA_IMAGE_ROW, EXTRA_IMAGE_COLUMN and the
     * SaveActivity.EXTRA_DATA_PATH string.
     */
    public static final int REQUEST_SINGLE_IMAGE = 9;
    public static final int REQUEST_CROP = 10;

    /**
     * Keys under which a returned result reports the row and column of the image it replaces; both
     * default to 0 when absent.
     */
    public static final String EXTRA_IMAGE_ROW = "com.brisato.capsyapici2.extraImageRow";
    public static final String EXTRA_IMAGE_COLUMN = "com.brisato.capsyapici2.extraImageColumn";

    MultiImageCapsViewAdapter viewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_caps);

        mSharedPreferences =
                getSharedPreferences(getString(R.string.sharedPrefKey), Context.MODE_PRIVATE);

        LinearLayout mainParent = (LinearLayout)findViewById(R.id.multi_image_main_parent);
        // The adapter draws the collage into mainParent and owns all editing state, so every later
        // step goes through it.
        viewAdapter = new MultiImageCapsViewAdapter(this, mainParent);

        // Kaydedilmeye hazir instance var mi?
        if(mSharedPreferences.getBoolean("savedInstanceReady", false)){
            viewAdapter.getSavedInstance();
            // An icon id of -1 means the restored state has no layout type, so the picker is shown
            // just as for a new collage.
            if(viewAdapter.getCapsType().getIcon_id() == -1){
                setCapsTypeList();
            }
        }else{
            // Yeni instance baslatalim.
            setCapsTypeList();
        }
        // Aktivite yeniden baslatilinca view'lar sifirlaniyor.
        viewAdapter.refreshViews();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so any result that carries an intent is applied.
        if(requestCode == REQUEST_SINGLE_IMAGE){
            if(data != null){
                // A missing row or column extra falls back to 0, so such a result replaces the
                // first image of the first row. An index outside the adapter's lists throws
                // IndexOutOfBoundsException.
                int resultRow = data.getIntExtra(EXTRA_IMAGE_ROW, 0);
                int resultCol = data.getIntExtra(EXTRA_IMAGE_COLUMN, 0);

                String saveData = data.getStringExtra(SaveActivity.EXTRA_DATA_PATH);

                // Removing and then inserting at the same index replaces the entry in place. For
                // example, a row [a, b, c, d] with column 2 becomes [a, b, d] and then [a, b,
                // saved, d].
                viewAdapter.getRowOfImagesList().get(resultRow).getImageList().
                        remove(resultCol);
                viewAdapter.getRowOfImagesList().get(resultRow).getImageList().
                        add(resultCol, saveData);

                // Redrawing is required because the list was changed directly, without going
                // through the adapter.
                viewAdapter.refreshViews();
            }
        }
    }

    /**
     * Bu method caps turu(ayri ayri,yan yana,ust uste gibi) tercih etmemizi
     * kullaniciya sunmaktadir.
     */
    public void setCapsTypeList(){
        AlertDialog.Builder caps_type_selector_builder =
                new AlertDialog.Builder(MultiImageCapsActivity.this);
        // Seven layout types are offered, each pairing a label resource with a preview drawable.
        CapsType type_horizontal = new CapsType(
                getString(R.string.horizontalCaps),
                R.drawable.yanyana);
        CapsType type_vertical = new CapsType(
                getString(R.string.vertical),
                R.drawable.ustuste);
        CapsType type_quadro = new CapsType(
                getString(R.string.fourInARow),
                R.drawable.dortlu);
        CapsType type_six_images_1 = new CapsType(
                getString(R.string.sixInARow),
                R.drawable.altili1);
        CapsType type_six_images_2 = new CapsType(
                getString(R.string.six2),
                R.drawable.altili2);
        CapsType type_eight_images_1 = new CapsType(
                getString(R.string.eight_1),
                R.drawable.sekizli1);
        CapsType type_eight_images_2 = new CapsType(
                getString(R.string.eight_2),
                R.drawable.sekizli2);

        // The dialog adapter is built from this same list, so the clicked position indexes it
        // directly; for example, which = 2 picks the fourInARow type.
        final ArrayList<CapsType> objects = new ArrayList<CapsType>();
        objects.add(type_horizontal);
        objects.add(type_vertical);
        objects.add(type_quadro);
        objects.add(type_six_images_1);
        objects.add(type_six_images_2);
        objects.add(type_eight_images_1);
        objects.add(type_eight_images_2);
        CapsTypeListAdapter adapter = new CapsTypeListAdapter(this,
                R.layout.caps_type_list_item, objects);
        // Closing the dialog without a choice leaves the adapter's current type unchanged.
        caps_type_selector_builder.setTitle(getString(R.string.capsStyle))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CapsType type = objects.get(which);
                        // Aktif caps turu guncelleniyor.
                        viewAdapter.setCapsType(type);
                    }
                })
                .show();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Saving on every pause, not only on finish, keeps the collage when the user leaves for
        // another screen; onCreate later restores it through getSavedInstance.
        viewAdapter.saveInstance();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

}
