/*
 * Loads a user-chosen image into the Caps model held by the pager adapter and shows the pager of
 * caps pages with next and previous buttons. An image can arrive three ways: as a shared
 * ACTION_SEND stream at creation, as a picked content Uri (request 0), or as a file already
 * written to temp.cyt (request 1). Each is decoded on a worker thread, scaled down to about 1000
 * px wide, saved as PNG to temp.cyt, and copied into the Caps with derived stripe and text sizes.
 * Once the billing service connects, a thread checks owned purchases and loads an interstitial ad
 * unless "removeads" is owned.
 */
package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.models.Caps;
import com.brisato.capsyapici2.utils.QuickCapsPagerAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class QuickCapsActivity extends Activity{

    /**
     * Null until onServiceConnected runs and again after a disconnect. The purchase-check thread
     * dereferences it, so that thread is started from the connection callback and not from
     * onCreate.
     */
    IInAppBillingService mService;
    /**
     * On connection, wraps the binder and starts the purchase-check thread. The threadStarted
     * check matters because calling start() a second time on the same Thread throws
     * IllegalThreadStateException, so a reconnect must not start it again.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            if(!threadStarted){
                t.start();
            }
        }
    };

    /**
     * Built by checkAdRemoverBought during onCreate, before bindService is called, so it is
     * already assigned when the connection callback runs on the main thread.
     */
    Thread t;

    private ViewPager quickCapsViewPager;
    private QuickCapsPagerAdapter quickCapsPagerAdapter;
    private Button btn_next;
    private Button btn_previous;
    /**
     * True while a worker thread decodes an image. It is set on the main thread and cleared only
     * inside runOnUiThread blocks, so refreshViews always reads it on the main thread.
     */
    private boolean loadingImage = false;
    private ViewGroup loadingView;

    /**
     * App-specific external files directory plus "temp" and a trailing separator. It is handed to
     * the adapter so both sides use the same folder for temp.cyt.
     */
    private String TEMP_FILE_PATH;

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_caps);
        // Only builds the purchase-check thread. It must run before bindService so t exists by the
        // time the service connects.
        checkAdRemoverBought();
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // An explicit package is required because bindService rejects implicit intents on Android
        // 5.0 and later.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        quickCapsViewPager = (ViewPager) findViewById(R.id.quickCapsViewPager);
        btn_next = (Button) findViewById(R.id.btnNext);
        btn_previous = (Button) findViewById(R.id.btnPrevious);
        loadingView = (ViewGroup) findViewById(R.id.loadingIconContainer);

        quickCapsPagerAdapter = new QuickCapsPagerAdapter(this);
        quickCapsViewPager.setAdapter(quickCapsPagerAdapter);

        TEMP_FILE_PATH = this.getExternalFilesDir(null) + File.separator + "temp" + File.separator;
        // Copied into the adapter right after it is created, before any image load can use it.
        quickCapsPagerAdapter.TEMP_FILE_PATH = TEMP_FILE_PATH;

        quickCapsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Refreshing only when the scroll settles to idle re-notifies the adapter once per
                // page change rather than on every scroll frame.
                if(state == ViewPager.SCROLL_STATE_IDLE){
                    refreshViews();
                }
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 3 acts as the upper bound: from page 2 this moves to 3, and from page 3 it
                // stays at 3.
                quickCapsViewPager.setCurrentItem(quickCapsViewPager.getCurrentItem() != 3 ? quickCapsViewPager.getCurrentItem() + 1 : 3, true);
            }
        });

        btn_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lower bound at page 0: from page 1 this moves to 0, and from page 0 it stays at
                // 0.
                quickCapsViewPager.setCurrentItem(quickCapsViewPager.getCurrentItem() == 0 ? 0 : quickCapsViewPager.getCurrentItem() - 1, true);
            }
        });

        Intent i = getIntent();
        String action = i.getAction();
        String type = i.getType();
        // Only an ACTION_SEND intent with a non-null MIME type starts an image load. Any other
        // launch shows the adapter's current Caps unchanged.
        if(action != null && action.equals(Intent.ACTION_SEND)){
            if(type != null){
                handleActionSendIntent(i);
            }
        }
    }

    /**
     * Loading is asynchronous, and the ad is shown from the onAdLoaded callback, so this only
     * starts the load.
     */
    private void loadAndDisplayInterstitial(){
        initializeInterstitialFBAd();
    }
    private void initializeInterstitialFBAd(){
        // A new ad object and listener are created on each call.
        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Shows the ad as soon as loading completes. Error and dismissal callbacks are
                // empty, so a failed load simply shows nothing.
                showInterstitialFBAd();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }
        });
        interstitialAd.loadAd();
    }
    private void showInterstitialFBAd(){
        // Guards show() so it runs only on an ad that finished loading.
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Sets the loading state on the main thread before starting the worker, so the overlay appears
     * at once. The Caps is captured once; the worker changes its fields off the main thread, and
     * the UI is refreshed only through runOnUiThread.
     */
    private void handleActionSendIntent(Intent data){
        final Caps caps = quickCapsPagerAdapter.getCaps();

        loadingImage = true;
        refreshViews();

        final Uri imageData = (Uri) data.getParcelableExtra(Intent.EXTRA_STREAM);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The image-set flag is cleared before any image field is rewritten; nothing
                    // in this method sets it again.
                    if(caps.isImageSet()) caps.setImageSet(false);
                    InputStream stream = getContentResolver().openInputStream(imageData);
                    // The stream overload buffers the whole input and applies no EXIF rotation,
                    // unlike the path overload used for request 1.
                    Bitmap bitmap = getScaledDownBitmap(stream);
                    stream.close();

                    // BitmapFactory returns null for data it cannot decode. Throwing here routes
                    // that case into the photoNotFound branch below.
                    if(bitmap == null) throw new IllegalStateException("Could not find bitmap");

                    // These are the sizes after sampling. For example, a 4000x3000 source with
                    // sample size 4 is stored as 1000x750.
                    caps.setImage_width(bitmap.getWidth());
                    caps.setImage_height(bitmap.getHeight());

                    File dir = new File(TEMP_FILE_PATH);
                    if(!dir.exists()){
                        dir.mkdirs();
                    }

                    // The file name is always the same, so each load overwrites the previous one.
                    // The file holds PNG data whatever its extension.
                    final File f = new File(dir + File.separator + "temp.cyt");
                    if(!f.exists()){
                        f.createNewFile();
                    }

                    FileOutputStream outstream = new FileOutputStream(f);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                    outstream.close();

                    caps.setImage(bitmap);
                    // Integer division: a height of 750 gives a stripe height of 125 and a text
                    // size of 115, and a height of 100 gives 16 and 6.
                    caps.getValues().setStripeHeight(caps.getImage_height() / 6);
                    caps.getValues().setTextSize(caps.getValues().getStripeHeight() - 10);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // CHANGE THINGS IN THE UI (LIKE THE CAPS IMAGE)
                            loadingImage = false;
                            refreshViews();
                        }
                    });
                }
                catch (final FileNotFoundException e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // DISPLAY ERROR TOAST
                            Toast.makeText(getApplicationContext(), getString(R.string.fileNotFound), Toast.LENGTH_SHORT).show();
                            loadingImage = false;
                            refreshViews();
                        }
                    });
                }
                catch (final IOException e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // DISPLAY ERROR TOAST
                            Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound), Toast.LENGTH_SHORT).show();
                            loadingImage = false;
                            refreshViews();
                        }
                    });

                }
                catch (final IllegalStateException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound), Toast.LENGTH_SHORT).show();
                            loadingImage = false;
                            refreshViews();
                        }
                    });
                }
                catch (final NullPointerException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                            loadingImage = false;
                            refreshViews();
                        }
                    });
                }
            }
        })).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 expects a content Uri in data.getData(). Request 1 expects the image already
        // written to temp.cyt under TEMP_FILE_PATH. Any other code, or a result other than
        // RESULT_OK, does nothing.
        final Caps caps = quickCapsPagerAdapter.getCaps();
        switch (requestCode){
            case 0: if(resultCode == RESULT_OK){
                //From Device
                loadingImage = true;
                refreshViews();

                // Read on the main thread before the worker starts, then captured as a final
                // variable for the Runnable.
                final Uri imageData = data.getData();

                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(caps.isImageSet()) caps.setImageSet(false);
                            InputStream stream = getContentResolver().openInputStream(imageData);
                            Bitmap bitmap = getScaledDownBitmap(stream);
                            stream.close();

                            // A null result from decoding becomes an IllegalStateException here,
                            // which shows the photoNotFound toast.
                            if(bitmap == null) throw new IllegalStateException("Could not find bitmap.");

                            caps.setImage_width(bitmap.getWidth());
                            caps.setImage_height(bitmap.getHeight());

                            File dir = new File(TEMP_FILE_PATH);
                            if(!dir.exists()){
                                dir.mkdirs();
                            }

                            // Same fixed temp file as in the share path, so both paths leave their
                            // output in one place.
                            final File f = new File(dir + File.separator + "temp.cyt");
                            if(!f.exists()){
                                f.createNewFile();
                            }

                            FileOutputStream outstream = new FileOutputStream(f);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                            outstream.close();

                            caps.setImage(bitmap);
                            // Same sizing rule as the share path: the stripe is one sixth of the
                            // scaled image height, and the text is 10 px smaller.
                            caps.getValues().setStripeHeight(caps.getImage_height() / 6);
                            caps.getValues().setTextSize(caps.getValues().getStripeHeight() - 10);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // CHANGE THINGS IN THE UI (LIKE THE CAPS IMAGE)
                                    loadingImage = false;
                                    refreshViews();
                                }
                            });
                        }
                        catch (final FileNotFoundException e){
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // DISPLAY ERROR TOAST
                                    Toast.makeText(getApplicationContext(), getString(R.string.fileNotFound), Toast.LENGTH_SHORT).show();
                                    loadingImage = false;
                                    refreshViews();
                                }
                            });
                        }
                        catch (final IOException e){
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // DISPLAY ERROR TOAST
                                    Toast.makeText(getApplicationContext(), getString(R.string.fileNotFound), Toast.LENGTH_SHORT).show();
                                    loadingImage = false;
                                    refreshViews();
                                }
                            });

                        }
                        catch (final IllegalStateException e){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound), Toast.LENGTH_SHORT).show();
                                    loadingImage = false;
                                    refreshViews();
                                }
                            });
                        }
                        catch (final NullPointerException e){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                    loadingImage = false;
                                    refreshViews();
                                }
                            });
                        }
                    }
                })).start();


            } break;
            // Reads by file path, so the EXIF orientation is applied here, and the scaled, rotated
            // PNG then overwrites the source file.
            case 1: if(resultCode == RESULT_OK){
                loadingImage = true;
                refreshViews();

                // read the image from the temp file, scale it down and write it back
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(caps.isImageSet()) caps.setImageSet(false);

                            File dir = new File(TEMP_FILE_PATH);
                            if(!dir.exists()){
                                dir.mkdirs();
                            }

                            // Sampling and rotation happen inside this call; the returned bitmap
                            // already has its final width and height.
                            Bitmap bitmap = getScaledDownBitmap(TEMP_FILE_PATH + File.separator + "temp.cyt");

                            if(bitmap == null) throw new IllegalStateException("Could not find Bitmap.");

                            caps.setImage_width(bitmap.getWidth());
                            caps.setImage_height(bitmap.getHeight());

                            final File f = new File(dir + File.separator + "temp.cyt");
                            if(!f.exists()){
                                f.createNewFile();
                            }

                            FileOutputStream outstream = new FileOutputStream(f);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                            outstream.close();

                            caps.setImage(bitmap);
                            caps.getValues().setStripeHeight(caps.getImage_height() / 6);
                            caps.getValues().setTextSize(caps.getValues().getStripeHeight() - 10);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // CHANGE THINGS IN THE UI (LIKE THE CAPS IMAGE)
                                    loadingImage = false;
                                    refreshViews();
                                }
                            });
                        }
                        catch (final FileNotFoundException e){
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // DISPLAY ERROR TOAST
                                    Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound), Toast.LENGTH_SHORT).show();
                                    loadingImage = false;
                                    refreshViews();
                                }
                            });
                        }
                        catch (final IOException e){
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // DISPLAY ERROR TOAST
                                    Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound), Toast.LENGTH_SHORT).show();
                                    loadingImage = false;
                                    refreshViews();
                                }
                            });

                        }
                        catch (final IllegalStateException e){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound), Toast.LENGTH_SHORT).show();
                                    loadingImage = false;
                                    refreshViews();
                                }
                            });
                        }
                        catch (final NullPointerException e){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.photoNotFound), Toast.LENGTH_SHORT).show();
                                    loadingImage = false;
                                    refreshViews();
                                }
                            });
                        }
                    }
                })).start();
            } break;
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding happens only while mService is set, that is, after a connection and before any
        // disconnect.
        if(mService != null){
            unbindService(mServiceConnection);
        }
    }

    /**
     * Set from inside t's run method and read by the connection callback to decide whether t has
     * already been started.
     */
    boolean threadStarted = false;

    /**
     * Builds t but does not start it. It needs mService to be non-null, so the connection callback
     * is what starts it.
     */
    private void checkAdRemoverBought(){
        // started once the billing service is connected
        t = (new Thread(new Runnable() {
            @Override
            public void run() {
                threadStarted = true;
                boolean adsremoved = false;
                try {
                    // API version 3, item type "inapp", and a null continuation token, so only the
                    // first batch of owned items is returned.
                    Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // A response code of 0 means success. Any other code, or a RemoteException,
                    // leaves adsremoved false, so the ad is loaded.
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        for(int i = 0; i < ownedSkus.size(); i++){
                            // A match anywhere in the list sets the flag, and later items cannot
                            // clear it.
                            if(ownedSkus.get(i).equals("removeads")) adsremoved = true;
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if(!adsremoved) {
                    // Ad creation and loading are moved to the main thread because this code runs
                    // on t.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadAndDisplayInterstitial();
                        }
                    });
                }
            }
        }));
    }

    /**
     * Shows or hides the loading overlay from loadingImage, then notifies the adapter so the pager
     * asks it for pages again.
     */
    private void refreshViews(){
        if(loadingImage){
            loadingView.setVisibility(View.VISIBLE);
        }
        else{
            loadingView.setVisibility(View.GONE);
        }
        quickCapsPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the whole stream into memory so it can be decoded twice: once for bounds only and
     * once for pixels. The caller still owns the stream and closes it.
     */
    private Bitmap getScaledDownBitmap(InputStream stream)throws NullPointerException{
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        byte[] bytes = null;
        try {
            // The whole input is copied into memory once, so it can be decoded twice: first for
            // bounds, then for pixels. It is read to its end, whatever available() reports.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            bytes = buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        // With inJustDecodeBounds set, only outWidth and outHeight are filled in. If the bounds
        // cannot be read, outWidth is -1 and the sample size stays 1.
        BitmapFactory.decodeStream(bais, null, opts);
        opts.inSampleSize = 1;

        if(opts.outWidth > 1000){
            // For example, a width of 2600 gives 2.6, which rounds to 3. The decoder rounds that
            // down to a power of two, 2, so the result is 1300 px wide. A width of 1400 rounds to
            // 1, so no reduction happens.
            opts.inSampleSize = Math.round((float) opts.outWidth / 1000f);
        }

        opts.inJustDecodeBounds = false;
        // reset() returns to the default mark at position 0, so the second decode reads the same
        // bytes from the start.
        bais.reset();

        return BitmapFactory.decodeStream(bais, null, opts);
    }

    /**
     * Decodes the file at a reduced size using the same sample rule as the stream overload, then
     * rotates it by its EXIF orientation.
     */
    private Bitmap getScaledDownBitmap(String path) throws NullPointerException{
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // original bounds; opts.outWidth/outHeight change after the second decode
        int width = opts.outWidth;
        int height = opts.outHeight;
        opts.inSampleSize = 1;
        if(width > 1000){
            opts.inSampleSize = Math.round((float) width / 1000f);
        }

        opts.inJustDecodeBounds = false;
        Bitmap originalScaledBitmap = BitmapFactory.decodeFile(path, opts);
        Matrix rotate = new Matrix();
        // The pivot is the centre of the sampled bitmap. For example, a 4000x3000 file with sample
        // size 4 gives a pivot of (500, 375).
        rotate.setRotate(getRotationAngle(path), (width / (opts.inSampleSize * 2)), (height / (opts.inSampleSize * 2)));
        // Because the matrix includes rotation, createBitmap returns the bounding box of the
        // rotated image. A 1000x750 bitmap rotated by 90 degrees comes back as 750x1000.
        Bitmap scaledBitmap = Bitmap.createBitmap(originalScaledBitmap, 0, 0, opts.outWidth, opts.outHeight, rotate, true);
        return scaledBitmap;
    }

    /**
     * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees. A missing tag, a mirrored
     * orientation, or an IOException while reading all give 0.
     */
    private int getRotationAngle(String filePath){
        int returnVal = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

            if(orientation == ExifInterface.ORIENTATION_ROTATE_90) returnVal = 90;
            if(orientation == ExifInterface.ORIENTATION_ROTATE_180) returnVal = 180;
            if(orientation == ExifInterface.ORIENTATION_ROTATE_270) returnVal = 270;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnVal;
    }
}
