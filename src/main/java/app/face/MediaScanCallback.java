/*
 * Receives the file path and content URI when the media scanner finishes a file, keeps the main
 * activity, and does nothing with either.
 */
package app.face;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.app_cnx.attractive_score.MainActivity;

public class MediaScanCallback implements MediaScannerConnection.OnScanCompletedListener {
    public final MainActivity activity;

    public MediaScanCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {

    }
}
