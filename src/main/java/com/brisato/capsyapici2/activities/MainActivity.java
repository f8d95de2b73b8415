/*
 * Runs the home screen: it wires five buttons, loads announcement messages from a web service on a
 * worker thread, and shows ads and a remotely configured dialog. onCreate loads an interstitial,
 * sets up the buttons and starts the message fetch, starts Presage, adds a banner, and reads a
 * Firebase node once. That node may pop up a dialog. Four buttons show the interstitial first when
 * one is loaded and then open their screen, and dismissing the ad reloads it for the next click.
 * onResume opens an http or https URL carried in a push notification extra, and onDestroy releases
 * both ads.
 */
package com.brisato.capsyapici2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.models.Duyuru;
import com.brisato.capsyapici2.utils.DuyuruListAdapter;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class MainActivity extends ActionBarActivity {
    AdView adView;
    AlertDialog alertDialog;
    private ListView duyuruListView;
    private DuyuruListAdapter duyuruListAdapter;
    /**
     * Created in loadInterstitialAd during onCreate and read by every navigation button's click
     * listener, so it is set before any button can be pressed.
     */
    private InterstitialAd interstitialAd;

    private Button btn_single_image;
    private Button btn_multi_image;
    private Button btn_info;
    private Button btn_extras;
    private Button btn_quick_caps;

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Reloading on dismissal gives the next button click a fresh ad to show; without
                // it isAdLoaded would stay false after the first display.
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });
        // The first load is started here, and its result is checked lazily through isAdLoaded when
        // a button is clicked.
        interstitialAd.loadAd();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Get Bundle
        Bundle bundle = getIntent().getExtras();
        // Check if it is not null
        if (bundle != null) {
            // Get the JSON data
            String notificationData = bundle.getString("com.parse.Data");
            // Check again if the JSON is not null
            if (notificationData != null) {
                // The extra is removed only after this call returns, so a handled notification is
                // not opened again on a later onResume of the same intent.
                handlePushNotificationMessage(notificationData);
                //If handling the message is finished, we should remove the extra because we won't use use it again.
                //Even onResume occurs several times during activity lifecycle, getIntent() will return the Intent that we can handle.
                getIntent().removeExtra("com.parse.Data");
            }
        }
    }

    private void handlePushNotificationMessage(String dataString) {
        try {
            // Parse the message
            JSONObject root = new JSONObject(dataString);
            // Start intent with internet url from root
            Uri url = Uri.parse(root.getString("url"));
            // Uri.parse does not validate, so a value such as "example.com/page" has a null scheme
            // and fails both checks below. Only absolute http and https links are opened, and
            // anything else returns silently.
            String scheme = url.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return;
            }
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(url);
            // NEW_TASK lets the viewer open in its own task rather than on this activity's stack.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
        } catch (JSONException e) {
            // Handle any error
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadInterstitialAd();
        initializeUI();

        Log.d("","mainActivityOnCreate");
        // Presage is a process-wide singleton started here; onBackPressed later asks the same
        // instance for an interstitial.
        Presage presage = Presage.getInstance();
        presage.setContext(getBaseContext());
        presage.start();

        // The banner is added programmatically to the activityLayout container, and onDestroy
        // destroys it.
        adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // Find the Ad Container
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.activityLayout);
        // Add the ad view to your activity layout
        adContainer.addView(adView);
        // Request an ad
        adView.loadAd();

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        alertDialog = builder.create();



        Log.d("","onDismissEntered");
        Firebase userad = new Firebase("https://caps-app.firebaseio.example/userad");
        // The userad node is read once per onCreate; no listener stays attached, so later changes
        // to the node are not picked up until the activity is created again.
        userad.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                    // The dialog is built only when isEnable is true; a missing value counts as false.
                    if (Boolean.TRUE.equals(dataSnapshot.child("isEnable").getValue(Boolean.class))) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                        // Title, message, both button labels and the target URL all come from
                        // children of the same snapshot, so the dialog is configured entirely from
                        // the remote data.
                        builder.setTitle(dataSnapshot.child("Title").getValue(String.class));
                        builder.setMessage(dataSnapshot.child("Message").getValue(String.class));
                        builder.setPositiveButton(dataSnapshot.child("yes").getValue(String.class), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The URL is read when the button is pressed, from the snapshot
                                // captured by this callback.
                                String url = dataSnapshot.child("url").getValue(String.class);
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            }
                        });
                        builder.setNegativeButton(dataSnapshot.child("no").getValue(String.class), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        try {
                            // The read completes asynchronously and may arrive after the user has
                            // left the screen; showing a dialog on a finishing activity can throw,
                            // hence this check and the surrounding catch.
                            if (!isFinishing()) {
                                builder.create().show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }

            }

            // A cancelled read is ignored, so the screen simply shows no dialog.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
            });

    }

    /**
     * Created on the first getJSONObject call and reused for every later request from this
     * activity.
     */
    private HttpClient httpClient;

    /**
     * Posts an empty parameter list and maps each element of the response's "result" array to a
     * Duyuru, keeping the server's order. An empty array yields an empty list. If any element
     * lacks one of the four keys, or action_type is not an int, the whole result is discarded and
     * null is returned.
     */
    private ArrayList<Duyuru> getMessageOfTheDay() {
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        try {
            // getJSONArray throws JSONException when the response has no "result" array, which
            // lands in the catch below and makes the method return null.
            JSONArray array = getJSONObject("http://www.orneksoft.example/capsyapicipremiumsystem/capsYapiciGetMessages.php", postParameters).getJSONArray("result");
            ArrayList<Duyuru> result = new ArrayList<Duyuru>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Duyuru d = new Duyuru();
                d.setMessage(obj.getString("message"));
                d.setActionType(obj.getInt("action_type"));
                d.setActionLink(obj.getString("action_link"));
                d.setDate(obj.getString("datetime"));
                result.add(d);
            }
            return result;

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null signals failure to initializeMessages, which then leaves the list view without an
        // adapter.
        return null;

    }

    private JSONObject getJSONObject(String url, ArrayList<NameValuePair> postParameters) throws ClientProtocolException, IOException, URISyntaxException, JSONException {
        // Going through URL and then toURI rejects a malformed address with MalformedURLException
        // (an IOException) or URISyntaxException before any request is made.
        HttpPost request = new HttpPost(new URL(url).toURI());
        // The parameters are form-encoded into the POST body; an empty list sends an empty body.
        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);

        request.setEntity(formEntity);

        // These parameters only take effect when the client is first created; later calls build
        // them and discard them.
        HttpParams httpParameters = new BasicHttpParams();
        if (httpClient == null) {
            httpClient = new DefaultHttpClient(httpParameters);
        }
        HttpResponse response = httpClient.execute(request);
        InputStream stream = response.getEntity().getContent();

        BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder str = new StringBuilder();
        String line = null;
        try {
            // Lines are joined without separators; this is harmless for JSON, because line breaks
            // outside string values are only whitespace.
            while ((line = streamReader.readLine()) != null) {
                str.append(line);
            }
        } finally {
            // Closing in finally releases the response stream even when reading fails midway.
            stream.close();
        }
        String responseStr = str.toString();

        // Throws JSONException if the body is not a single JSON object, for example an HTML error
        // page.
        JSONObject json = new JSONObject(responseStr);

        return json;
    }

    private void initializeUI(){
        btn_single_image = (Button)findViewById(R.id.btn_single_image);
        btn_multi_image = (Button)findViewById(R.id.btn_multi_image);
        btn_info = (Button)findViewById(R.id.btn_info);
        btn_extras = (Button)findViewById(R.id.btn_extras);
        btn_quick_caps = (Button)findViewById(R.id.btn_quick_caps);

        //Mesajlar burada yuklenir asenkron olarak.
        new Thread(new Runnable() {

            @Override
            public void run() {
                initializeMessages();
            }
        }).start();

        btn_single_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The ad is optional: when none is loaded the click goes straight to the next
                // screen, and when one is loaded it is shown and the screen is still started.
                if(interstitialAd.isAdLoaded()){
                    interstitialAd.show();
                }
                startSingleImage();
            }
        });
        btn_multi_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(interstitialAd.isAdLoaded()){
                    interstitialAd.show();
                }
                startMultiImage();
            }
        });
        btn_info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(interstitialAd.isAdLoaded()){
                    interstitialAd.show();
                }
                TextView tv = new TextView(MainActivity.this);
                // WEB_URLS makes the address at the end of the text tappable inside the dialog.
                tv.setAutoLinkMask(Linkify.WEB_URLS);
                tv.setText("Bu uygulama OrnekSoft deste\u011fiyle Ali Veli Ayd\u0131n(@aliveliaydin)'\u0131n fikri \u00fczerine "
                        + "yap\u0131lm\u0131\u015ft\u0131r. \n\nD\u00fcz Kaynaklar:\nExampleDev(github) Vertical-SeekBar\n\n "
                        + "http://www.orneksoft.example/");
                // Padding is given in raw pixels, so its visual size varies with screen density.
                tv.setPadding(20, 20, 20, 20);
                tv.setTextColor(Color.BLACK);
                AlertDialog.Builder info_dialog = new AlertDialog.Builder(MainActivity.this);
                info_dialog.setTitle(getString(R.string.infoApp))
                        .setView(tv)
                        .show();
            }
        });
        btn_extras.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(interstitialAd.isAdLoaded()){
                    interstitialAd.show();
                }
                startExtras();
            }
        });
        btn_quick_caps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(interstitialAd.isAdLoaded()){
                    interstitialAd.show();
                }
                startQuickCaps();
            }
        });
    }
    private void startSingleImage(){
        // The application context is enough here because each target is an explicit activity
        // class.
        Intent i = new Intent(getApplicationContext(), SingleImageCapsActivity.class);
        startActivity(i);
    }
    private void startMultiImage(){
        Intent i = new Intent(getApplicationContext(), MultiImageCapsActivity.class);
        startActivity(i);
    }
    private void startExtras(){
        Intent i = new Intent(getApplicationContext(), ExtrasActivity.class);
        startActivity(i);
    }
    private void startQuickCaps(){
        Intent i = new Intent(getApplicationContext(), QuickCapsActivity.class);
        startActivity(i);
    }
    /**
     * Called on the worker thread started by initializeUI; the network call blocks that thread,
     * not the UI.
     */
    private void initializeMessages() {
        duyuruListView = (ListView) findViewById(R.id.duyuruListView);
        final ArrayList<Duyuru> liste = getMessageOfTheDay();
        // The adapter is built even when liste is null; it is only attached below, on the UI
        // thread, after the null and empty checks.
        duyuruListAdapter = new DuyuruListAdapter(MainActivity.this, R.layout.duyuru_list_item, liste);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (liste != null) {
                    if (!liste.isEmpty()) {
                        duyuruListView.setAdapter(duyuruListAdapter);
                        // Scrolls to the last item, so with 5 messages position 4 is selected and
                        // the newest entry in the server's order is in view.
                        duyuruListView.setSelection(duyuruListAdapter.getCount() - 1);
                    }

                }

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Releases the interstitial and the banner before the activity is destroyed.
        if(interstitialAd != null){
            interstitialAd.destroy();
        }
        if(adView != null){
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first and the Presage request follows it, so the ad
        // request is made while the activity is finishing.
        super.onBackPressed();

        Presage presage = Presage.getInstance();
        // None of these callbacks changes app state; they only log the outcome of the interstitial
        // request.
        presage.adToServe("interstitial", new IADHandler() {

            @Override
            public void onAdNotFound() {
                Log.i("PRESAGE", "ad not found");
            }

            @Override
            public void onAdFound() {
                Log.i("PRESAGE", "ad found");
            }

            @Override
            public void onAdError(int errorCode) {
            }

            @Override
            public void onAdDisplayed() {
            }

            @Override
            public void onAdClosed() {
                Log.i("PRESAGE", "ad closed");

            }
        });
    }

}
