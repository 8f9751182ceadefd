/*
 * Screen that shows a fixed layout of usage steps under an action bar titled "How to use", whose
 * up arrow acts as the back button.
 */
package com.drasavik.musicly.tiktok.screens;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.drasavik.musicly.tiktok.R;

/**
 * Shows the steps of use.
 */
public class HowToUseActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("How to use");
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow. Returning true marks the event handled, so the
        // superclass never sees it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
