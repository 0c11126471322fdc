/*
 * Drives MainActivity under Robolectric through its button, source dialog, camera permission and
 * activity results. It checks the intents started, the dialogs shown, the bitmap displayed and the
 * paths handed to the media scanner. choose opens the source dialog, picks an item and returns the
 * intent it started. lastMessage closes the newest dialog through OK and returns its text.
 */
package com.app_cnx.attractive_score;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void start() {
        // setup runs the activity through create, start and resume, so onCreate has built the
        // scorer and set the button listener.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    AlertDialog openSourceDialog() {
        activity.findViewById(R.id.button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an item of the source dialog, which must start the activity for the request and close. */
    Intent choose(int item, String action, int requestCode) {
        AlertDialog dialog = openSourceDialog();
        shadowOf(dialog).clickOnItem(item);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        assertFalse(dialog.isShowing());
        return started.intent;
    }

    /** The message that the app shows last, closed with its OK button. */
    CharSequence lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the queued work from the click, so the dialog has closed
        // before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return shadowOf(dialog).getMessage();
    }

    @Test
    public void buttonOpensTheSourceDialog() {
        AlertDialog dialog = openSourceDialog();
        assertTrue(dialog.isShowing());
        // The items are the English values of the three string resources onCreate puts in the
        // dialog.
        assertArrayEquals(new CharSequence[]{"Take photo", "Choose from gallery", "Cancel"}, shadowOf(dialog).getItems());
    }

    @Test
    public void cancelClosesTheDialog() {
        AlertDialog dialog = openSourceDialog();
        shadowOf(dialog).clickOnItem(2);
        assertFalse(dialog.isShowing());
        // Cancel must close the dialog without starting anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void takePhotoWithoutThePermissionAsksForIt() {
        // With the camera permission denied, Take photo must request it instead of starting the
        // camera.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(openSourceDialog()).clickOnItem(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The code must be 100, the only one onRequestPermissionsResult answers.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Robolectric records a permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // A granted answer must go straight to the camera intent.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());

        // A denied answer must show the refusal message and start nothing.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.camera_refused), lastMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backKeyFinishesTheActivity() {
        // Activity finishes on the back key-up that follows a tracked key-down, so both events go
        // through the overridden dispatchKeyEvent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryPhotoWithAFaceIsScoredShownSavedAndScanned() throws Exception {
        Intent picker = choose(1, Intent.ACTION_PICK, MainActivity.REQUEST_GALLERY);
        File photo = new File(activity.getCacheDir(), "face.jpg");
        // The picker result is a file Uri, which getContentResolver().openInputStream can open.
        Files.copy(getClass().getResourceAsStream("/face.jpg"), photo.toPath());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertTrue(activity.scorer.faceCount > 0);
        assertEquals(activity.scorer.faceCount, activity.scorer.scores.size());
        for (double score : activity.scorer.scores) {
            // Each score must lie in 0..10.
            assertTrue(score >= 0 && score <= 10);
        }
        Bitmap shown = ((BitmapDrawable) activity.image.getDrawable()).getBitmap();
        // Scored at 1500 rows, with the green box drawn around the face.
        assertEquals(1500, shown.getHeight());
        Set<String> scanned = ShadowMediaScannerConnection.getSavedPaths();
        assertEquals(1, scanned.size());
        Bitmap saved = BitmapFactory.decodeFile(scanned.iterator().next());
        // The saved file and the shown bitmap come from the same PNG bytes, so they must match
        // pixel for pixel.
        assertTrue(saved.sameAs(shown));
        boolean green = false;
        // Every second row is sampled, and the search stops at the first opaque green pixel.
        for (int y = 0; y < saved.getHeight() && !green; y += 2) {
            for (int x = 0; x < saved.getWidth() && !green; x++) {
                green = saved.getPixel(x, y) == Color.GREEN;
            }
        }
        assertTrue(green);
    }

    @Test
    public void takePhotoStartsTheCameraAndAPhotoWithNoFaceShowsTheMessage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent camera = choose(0, MediaStore.ACTION_IMAGE_CAPTURE, MainActivity.REQUEST_CAMERA);
        // A plain grey 160x120 frame has no face to find.
        Bitmap blank = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.GRAY);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", blank));

        assertEquals(0, activity.scorer.faceCount);
        // Even without a face, the labeled picture is shown at 1500 rows.
        assertEquals(1500, ((BitmapDrawable) activity.image.getDrawable()).getBitmap().getHeight());
        assertEquals(activity.getString(R.string.no_face), lastMessage());
        // With no face nothing is saved, so the scanner receives no path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}
