/*
 * Lets the user take or pick a photo, scores the faces in it with FaceScorer, shows the labeled
 * picture and saves and scans it when a face was found. onCreate builds the scorer and wires the
 * button to a source dialog. Its CameraDialogListener leads to launchCamera or pickImage, or
 * through the camera permission answer to launchCamera. Both results come back to
 * onActivityResult, which turns each into encoded image bytes for score. score reads
 * scorer.faceCount, which is only meaningful after the scoreFaces call just before it.
 */
package com.app_cnx.attractive_score;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.SupportActivity;
import android.util.Log;
import android.widget.ImageView;

import app.face.CameraDialogListener;
import app.face.DefaultDialogListener;
import app.face.FaceScorer;
import app.face.FallbackDialogListener;
import app.face.MediaScanCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class MainActivity extends SupportActivity {
    /**
     * onActivityResult tells the two sources apart by these request codes.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_GALLERY = 2;

    public FaceScorer scorer;
    public ImageView image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        image = findViewById(R.id.image);
        try {
            // FaceScorer deletes the model file once it has read it, so each start copies it anew.
            scorer = new FaceScorer(copyAsset("face_score.onnx"), copyAsset("haarcascade_frontalface_default.xml"), false);
        } catch (IOException e) {
            // Without a scorer the activity cannot work, so a failed asset copy stops it here.
            throw new IllegalStateException(e);
        }
        findViewById(R.id.button).setOnClickListener(v -> {
            CharSequence[] options = {getString(R.string.take_photott), getString(R.string.Choose_tt),
                    getString(R.string.Cancel_tt)};
            new AlertDialog.Builder(this).setItems(options, new CameraDialogListener(this, options)).show();
        });
    }

    public static void launchCamera(MainActivity activity) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void pickImage() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                REQUEST_GALLERY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 100 is answered; MainActivityTest shows the camera permission is requested
        // with it.
        if (requestCode != 100) {
            return;
        }
        // An empty result array, as when the request is cancelled, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera(this);
        } else {
            message(R.string.camera_refused, new FallbackDialogListener(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture, or one with no Intent, is ignored without a message.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            if (requestCode == REQUEST_CAMERA) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.PNG, 100, png);
                score(png.toByteArray());
            } else if (requestCode == REQUEST_GALLERY) {
                score(read(getContentResolver().openInputStream(data.getData())));
            }
        } catch (IOException e) {
            // Read failures are only logged; the user sees no message.
            Log.e("cnx", "photo", e);
        }
    }

    /**
     * Scores an encoded photo as a 4-channel Mat and shows the labeled picture. A picture with
     * faces is saved as PNG and handed to the media scanner; one without shows a message.
     */
    public void score(byte[] photo) throws IOException {
        // IMREAD_COLOR yields 3-channel BGR, which is converted in place to the 4-channel BGRA
        // that scoreFaces receives.
        Mat mat = Imgcodecs.imdecode(new MatOfByte(photo), Imgcodecs.IMREAD_COLOR);
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2BGRA);
        MatOfByte png = new MatOfByte();
        Imgcodecs.imencode(".png", scorer.scoreFaces(mat), png);
        byte[] labeled = png.toArray();
        // The labeled picture is shown before the face check, so a photo with no face is displayed
        // too.
        image.setImageBitmap(BitmapFactory.decodeByteArray(labeled, 0, labeled.length));
        if (scorer.faceCount == 0) {
            message(R.string.no_face, new DefaultDialogListener(this));
            return;
        }
        // The millisecond timestamp gives each scoring its own file in the app's pictures
        // directory.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "score_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(labeled);
        }
        MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, new MediaScanCallback(this));
    }

    public void message(int text, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).show();
    }

    public String copyAsset(String name) throws IOException {
        // An earlier copy of the same name is overwritten; the returned path is what FaceScorer is
        // given.
        File file = new File(getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(read(getAssets().open(name)));
        }
        return file.getPath();
    }

    public static byte[] read(InputStream in) throws IOException {
        // read closes the stream it is passed, so callers hand it freshly opened streams.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops at end of stream, when read returns -1.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
