/*
 * Lists media files in a folder named after the app at the root of external storage, newest first.
 * listDownloads sorts the folder's entries by modification time, then keeps only paths whose
 * lowercased extension is in AppUtils.supportedExtensions. A missing folder, or one that cannot be
 * read, gives an empty list rather than null.
 */
package com.drasavik.musicly.tiktok.remote;

import android.content.Context;
import android.os.Environment;

import com.drasavik.musicly.tiktok.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class DownloadedFilesLister {

    private Context context;

    public DownloadedFilesLister(Context context){
        this.context = context;
    }

    private boolean isSupportedFile(String path) {
        // Takes the text after the last dot, so "/x/clip.MP4" is tested as "mp4". A name with no
        // dot gets -1 from lastIndexOf, so the whole path is tested as its extension.
        String ext = path.substring(path.lastIndexOf(".") + 1, path.length());
        return  AppUtils.supportedExtensions.contains(ext.toLowerCase(Locale.getDefault()));
    }

    public ArrayList<String> listDownloads(Context context) {
        ArrayList<String> downloadedFiles = new ArrayList<>();

        File directory = new File(
                String.valueOf(Environment.getExternalStorageDirectory())
                + "/" +
                context.getString(R.string.app_name));

        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            // listFiles returns null when the directory cannot be read, and this return comes
            // before the sort so it is never given null.
            if (files == null) {
                return downloadedFiles;
            }
            // newest first
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // The timestamps are compared rather than subtracted, since the difference of
                    // two longs could overflow an int. The later timestamp sorts first.
                    return f1.lastModified() > f2.lastModified() ? -1 : (f1.lastModified() < f2.lastModified() ? 1 : 0);
                }
            });

            if (files.length > 0) {
                for (File file : files) {
                    String path = file.getAbsolutePath();
                    if(isSupportedFile(path)){
                        downloadedFiles.add(path);
                    }
                }
            }
        }
        return downloadedFiles;
    }
}
