/*
 * Shows the game screen and fetches contest details in the background to fill its contest info
 * text. onCreate inflates the layout and calls getInformation, which covers the root view with a
 * loading overlay that swallows clicks. A worker thread then reads a JSON object and stores the
 * text, award and days left only when its "active" flag is true. Back on the UI thread the overlay
 * is removed, and updateText formats the stored fields into the contest_info view.
 */
package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisato.capsyapici2.R;
import com.brisato.capsyapici2.utils.StatisticsHelper;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class GameActivity extends Activity {
    private ViewGroup rootView;
    /**
     * Built lazily by the first showProgressBar call and reused afterwards, so it is null until
     * then.
     */
    private ViewGroup loadingLayout;

    //Yarisma Degiskenleri
    private int daysLeft = 0;
    /**
     * Stays null unless the server reported an active contest, which is how updateText decides
     * whether to touch the view.
     */
    private String contestText;
    private String contestAward;
    //Yarisma Degiskenleri - Son

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        // rootView must be assigned before getInformation runs, because showProgressBar adds the
        // overlay to it.
        rootView = (ViewGroup) findViewById(R.id.game_root_view);
        //Yarisma Almasi:
        getInformation();
    }

    private void updateText(){
        // With text "Cup", award "Ball" and 3 days left, the contestInfo resource receives those
        // three values as its format arguments in that order. With no active contest read, the
        // view keeps whatever text the layout gave it.
        if (contestText != null)
            ((TextView) findViewById(R.id.contest_info)).setText(getString(R.string.contestInfo, contestText, contestAward, daysLeft));
    }

    /**
     * Adds the loading overlay, then starts a worker that fetches the contest data.
     * hideProgressBar comes after the try, so within run() it is reached whether the request or
     * the parsing failed.
     */
    private void getInformation() {
        showProgressBar();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject resultJSON = StatisticsHelper.getJSONObject("http://www.orneksoft.example/capsyapicipremiumsystem/capsYapiciYarismaBilgi.php", null);
                    // getBoolean throws if "active" is missing or is not a boolean, and the empty
                    // catch then leaves all three fields unchanged.
                    if (resultJSON.getBoolean("active")) {
                        contestText = resultJSON.getString("text");
                        contestAward = resultJSON.getString("award");
                        daysLeft = resultJSON.getInt("time_left");
                    }
                } catch (Exception e) {
                }
                // View changes must run on the UI thread, so removing the overlay and updating the
                // text are posted there from the worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        updateText();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.game_activity_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void showPopup(String message, String title, final boolean finishGame) {
    }

    private void hideProgressBar() {
        rootView.removeView(loadingLayout);
    }

    private void showProgressBar() {
        // Creating the overlay once means repeated loads reuse the same FrameLayout and spinner.
        if (loadingLayout == null) {
            loadingLayout = new FrameLayout(this);
            loadingLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ProgressBar pgLoading = new ProgressBar(this);
            pgLoading.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadingLayout.addView(pgLoading);
            // Swallows clicks so the views underneath can't be touched while loading.
            loadingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // An alpha of 120 out of 255 dims the screen with black at just under half opacity.
            loadingLayout.setBackgroundColor(Color.argb(120, 0, 0, 0));
        }
        // Each call must be balanced by hideProgressBar before the next one, because
        // ViewGroup.addView rejects a child that already has a parent.
        rootView.addView(loadingLayout);
    }
}
