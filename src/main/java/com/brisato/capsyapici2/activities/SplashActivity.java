/*
 * Shows an animated splash screen while interstitial ads load, then hands off to
 * `SplashScerenActivityTerm`. On creation it initializes the OneAudience SDK and starts loading a
 * Facebook Audience Network interstitial and a Google Mobile Ads interstitial. It also chains the
 * logo animations. Only the Google ad's load or load-failure callback triggers `openMain`.
 * `openMain` starts the next screen, shows whichever interstitial has loaded by then and finishes
 * with a custom transition. The Facebook listener does nothing, so that ad is shown only if it
 * happens to be loaded when the Google callback fires.
 */
package com.brisato.capsyapici2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.brisato.capsyapici2.R;
import com.oneaudience.sdk.OneAudience;

public class SplashActivity extends Activity{

    public static final String ADUNITID1 = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
    InterstitialAd interstitial;

    private com.facebook.ads.InterstitialAd interstitialAd;

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        
        OneAudience.init(this, "YOUR_ONEAUDIENCE_API_KEY");
        
        Display disp = getWindowManager().getDefaultDisplay();
        int width = 0, height = 0;
        // `getSize` is used from API 13 on; older devices fall back to `getWidth`/`getHeight`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	Point size = new Point();
            disp.getSize(size);
            width = size.x;
            height = size.y;
        }else{
        	width = disp.getWidth();
        	height = disp.getHeight();
        }
        
        // Starts the Facebook load before the Google one; nothing waits on its result.
        loadInterstitialAd();


        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(ADUNITID1);
        AdRequest req = new AdRequest.Builder().build();
        interstitial.loadAd(req);
        // The next screen opens once the interstitial has loaded or failed to load
        interstitial.setAdListener(new AdListener()
         {
         	
         	@Override
         	public void onAdClosed() {
         		super.onAdClosed();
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
        
        
        final ImageView logo		= (ImageView) findViewById(R.id.logo);
        final ImageView logo2		= (ImageView) findViewById(R.id.logo2);
        TextView text1				= (TextView) findViewById(R.id.txtInfoImza1);
        TextView text2				= (TextView) findViewById(R.id.txtInfoImza2);
        RelativeLayout splash		= (RelativeLayout) findViewById(R.id.splash);
        
        final Animation splashScale 		= AnimationUtils.loadAnimation(this, R.anim.splash_scale);
        
        splash.setBackgroundResource(R.drawable.splash_transition);
        
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_blink);
        final Animation splashConsistent = AnimationUtils.loadAnimation(this, R.anim.logo2anim);
        final Animation splashConsistentBeat = AnimationUtils.loadAnimation(this, R.anim.logo1anim);
        
        // When the scale-in ends, the logo starts its beat and `logo2` becomes visible with its
        // own animation.
        splashScale.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
            	logo.startAnimation(splashConsistentBeat);
            	logo2.setVisibility(View.VISIBLE);
            	logo2.startAnimation(splashConsistent);
            }
        });
        
        splashConsistentBeat.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            // Each repeat of the beat restarts `logo2`'s animation, keeping the two logos in step.
            @Override public void onAnimationRepeat(Animation animation) {
            	logo2.startAnimation(splashConsistent);
            }
            @Override public void onAnimationEnd(Animation animation) {
            }
        });
        
        
        logo.startAnimation(splashScale);
        // `logo2` stays hidden until the scale-in ends.
        logo2.setVisibility(View.GONE);
        text2.startAnimation(anim);
        
    }

    private void loadInterstitialAd() {

        // All listener callbacks are empty, so this ad's loading or failing never moves the screen
        // forward.
        interstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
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
        interstitialAd.loadAd();
    }
    
    

    @Override
    protected void onStop() {

        super.onStop();
        Log.d("", "SplashActivity.OnStop");
    }

    private void openMain()
    {
        // The next screen is started first, then any loaded interstitial is shown, then this
        // screen finishes. The try/catch keeps a failing `show` from skipping `finish`.
        Intent intent = new Intent(this, SplashScerenActivityTerm.class);
        startActivity(intent);

        try {
            // If both ads are loaded, both `show` calls are made.
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            }
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finish();
        // Called right after `finish` so the custom enter/exit animations replace the default
        // transition.
        overridePendingTransition(R.anim.transition_enter, R.anim.transition_exit);
    }
}
