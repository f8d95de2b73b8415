package com.brisato.capsyapici2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brisato.capsyapici2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Extras: shows the id the premium and statistics systems know the user by, and opens the
 * contest screen.
 */
public class ExtrasActivity extends Activity {

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extras);

        ((TextView) findViewById(R.id.txt_user_id)).setText(id(this));
        Button btn_contest = (Button) findViewById(R.id.btn_contest);
        btn_contest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ExtrasActivity.this, GameActivity.class));
            }
        });
    }

    /**
     * A random id made once per install and kept in the preferences, so every call and every
     * restart gives the same one.
     */
    public static synchronized String id(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            sharedPrefs.edit().putString(PREF_UNIQUE_ID, uniqueID).commit();
        }
        return uniqueID;
    }

    /**
     * Parses the premium server's datetime (yyyy-MM-dd HH:mm:ss). A string that can't be parsed
     * gives the epoch, which is far too old to count as a recent subscription.
     */
    public static Date stringToDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}
