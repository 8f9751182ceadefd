/*
 * Reads one boolean flag from the private preferences file "myPref". It returns false until the
 * "MOTION" key has been written.
 */
package com.drasavik.musicly.tiktok.remote;

import android.app.Activity;
import android.content.SharedPreferences;

import static android.content.Context.MODE_PRIVATE;

public class MotionSettings {
    Activity activity;
    public MotionSettings(Activity activity){
     this.activity = activity;
    }

    public Boolean isMotionEnabled(){
        SharedPreferences prefs = activity.getSharedPreferences("myPref", MODE_PRIVATE);
        return prefs.getBoolean("MOTION",false);
    }

}
