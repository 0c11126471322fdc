/*
 * Drives the gallery path of MainActivity on any photo file and prints what happened instead of
 * asserting it. It reads the photo path from the system property, so without -Dphoto, new
 * File(null) throws a NullPointerException.
 */
package com.app_cnx.attractive_score;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Runs the app in its host, Robolectric, on the photo named by -Dphoto: it starts MainActivity,
 * presses the button, picks "Choose from gallery", answers the picker with the photo and prints
 * where it keeps the saved labeled picture, or the app's message. Kept out of the test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button).performClick();
        // Item 1 of the source dialog is the gallery entry, which starts the picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The photo is given to the app as a file Uri carrying its absolute path.
        Uri photo = Uri.fromFile(new File(System.getProperty("photo")).getAbsoluteFile());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        if (activity.scorer.faceCount > 0) {
            // The host's storage goes when it stops, so the picture is kept in target/.
            File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
            File kept = new File("target", saved.getName());
            // Files.copy fails if a file of that name is already in target/ or the directory does
            // not exist.
            Files.copy(saved.toPath(), kept.toPath());
            System.out.println("Scores " + activity.scorer.scores + ", saved " + kept.getAbsolutePath());
        } else {
            // With no face found, the newest dialog is the app's no-face message.
            System.out.println(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }
}
