/*
 * Shows a terms screen whose accept button stays hidden until a Google Mobile Ads interstitial has
 * loaded, failed to load, or been closed. Each of those callbacks runs `openMain`, which reveals
 * the button. Pressing it starts `MainActivity`, passing the launch intent's data URI as the "url"
 * extra, plus all launch extras when "url2" is present. It then shows the interstitial if it is
 * loaded and finishes this screen.
 */
package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.brisato.capsyapici2.R;

public class SplashScerenActivityTerm extends Activity {

	private ImageButton ibAccept;
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_sceren_term);
		

	    ibAccept = (ImageButton) findViewById(R.id.ibAccept);

        loadInterstitialAd();
	}
	
	// Shows the accept button, which forwards the launch data to MainActivity
	public void openMain() {
        // `openMain` can run more than once, for example on load and again on close; each call
        // just replaces the click listener.
        ibAccept.setVisibility(View.VISIBLE);
        ibAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SplashScerenActivityTerm.this, MainActivity.class);
                // Extras are forwarded only when a data URI exists; a "url2" extra without data is
                // dropped.
                if (getIntent().getData() != null) {
                    intent.putExtra("url", getIntent().getData().toString());
                    if (getIntent().hasExtra("url2")) {
                        intent.putExtras(getIntent().getExtras());
                    }
                }
                startActivity(intent);
                try {

                    // Shown after `MainActivity` has been started; a failing `show` is caught so
                    // `finish` still runs.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finish();
            }
        });
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void loadInterstitialAd() {
	    interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");

        // The listener is set before `loadAd`, so all three outcomes reach `openMain`.
        interstitialAd.setAdListener(new AdListener()
        {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                openMain();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                openMain();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                openMain();
            }

        });

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
        }

    @Override
	protected void onResume() {
		super.onResume();
        }

	@Override
	public void onPause() {
		super.onPause();
	}
	
}
