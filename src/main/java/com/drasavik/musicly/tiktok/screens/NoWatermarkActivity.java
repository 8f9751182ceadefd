/*
 * Screen with a link field and a download button. Each click reads and trims the field, then
 * either shows a toast asking for a link or sends a start intent to ClipboardDownloadService
 * carrying the link under "url". The action bar's up arrow behaves like back.
 */
package com.drasavik.musicly.tiktok.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drasavik.musicly.tiktok.R;
import com.drasavik.musicly.tiktok.core.ClipboardDownloadService;

/**
 * Takes a pasted link and hands it to ClipboardDownloadService, which downloads it as it does a
 * copied one.
 */
public class NoWatermarkActivity extends AppCompatActivity {

    /**
     * Read on every click, so the text present at click time is what gets sent, not the text at
     * creation.
     */
    EditText linkField;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_watermark);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Download without watermark");
        linkField = findViewById(R.id.et_link);
        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Because of the trim, a field holding only spaces counts as empty and gets the
                // toast.
                String link = linkField.getText().toString().trim();
                if (link.isEmpty()) {
                    Toast.makeText(NoWatermarkActivity.this, "Please paste a link first", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(NoWatermarkActivity.this, ClipboardDownloadService.class);
                // The key has to match what the service reads. DownloadTest runs the service from
                // exactly this intent and expects a download.
                intent.putExtra("url", link);
                startService(intent);
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrow behaves like the back key; true stops further handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
