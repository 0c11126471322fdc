/*
 * Tests FaceScorer with each detector and checks the detection order from ScoreComparator and the
 * letterbox padding. asset copies each model from the app's assets into the cache and returns the
 * path the constructors take. The first test uses the ONNX detector with true; the others use the
 * Haar cascade with false.
 */
package app.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceScorerTest {

    static String asset(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), name);
        // Without REPLACE_EXISTING, Files.copy throws if the file is already there, so each test
        // copies a name only once.
        Files.copy(context.getAssets().open(name), file.toPath());
        return file.getPath();
    }

    @Test
    public void detectorBoxesTheBrightRegionAndScoresEachBox() throws Exception {
        FaceScorer scorer = new FaceScorer(asset("face_score.onnx"), asset("face_detector.onnx"), true);
        // scoreFaces scales this 400x300 photo by 5, so the white square lands at 300..800, 200..700.
        Mat photo = new Mat(300, 400, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
        // Thickness -1 fills the rectangle, a 100-pixel white square at x 60..160, y 40..140.
        Imgproc.rectangle(photo, new Point(60, 40), new Point(160, 140), new Scalar(255, 255, 255, 255), -1);
        Mat labeled = scorer.scoreFaces(photo);

        assertTrue(scorer.faceCount > 0);
        assertEquals(scorer.faceCount, scorer.scores.size());
        Mat green = new Mat();
        // Equal lower and upper bounds keep only pixels that are exactly opaque green in BGRA, the
        // colour of the drawn boxes.
        Core.inRange(labeled, new Scalar(0, 255, 0, 255), new Scalar(0, 255, 0, 255), green);
        Mat points = new Mat();
        Core.findNonZero(green, points);
        // One rectangle bounds all green pixels, so every box together is checked against the
        // square.
        Rect boxes = Imgproc.boundingRect(points);
        // The boxes cover the square's centre and stay within the square widened by half its size.
        assertTrue(boxes.toString(), boxes.contains(new Point(550, 450)));
        // The scaled square is 500 pixels wide; widening each side by 250 gives x 50..1050 and a
        // bottom of 950. The top edge is not checked.
        assertTrue(boxes.toString(), boxes.x >= 50 && boxes.br().x <= 1050 && boxes.br().y <= 950);

        // The same scorer is reused, so faceCount and scores must be replaced, not added to, by
        // the second call.
        scorer.scoreFaces(new Mat(300, 400, CvType.CV_8UC4, new Scalar(0, 0, 0, 255)));
        assertEquals(0, scorer.faceCount);
        assertTrue(scorer.scores.isEmpty());
    }

    @Test
    public void cascadePathMapsATopRawScoreNearTen() throws Exception {
        FaceScorer scorer = new FaceScorer(asset("face_score.onnx"), asset("haarcascade_frontalface_default.xml"), false);
        byte[] jpeg = getClass().getResourceAsStream("/face.jpg").readAllBytes();
        Mat photo = Imgcodecs.imdecode(new MatOfByte(jpeg), Imgcodecs.IMREAD_COLOR);
        Imgproc.cvtColor(photo, photo, Imgproc.COLOR_BGR2BGRA);
        // Brightened with gamma 0.095, the face is still found and the scoring stand-in's raw
        // output (5 times the mean brightness) is about 4.58.
        Mat gamma = new Mat(1, 256, CvType.CV_8U);
        for (int v = 0; v < 256; v++) {
            // The table brightens dark values: v 10 maps to about 187, while 0 stays 0 and 255
            // stays 255.
            gamma.put(0, v, 255 * Math.pow(v / 255.0, 0.095));
        }
        Core.LUT(photo, gamma, photo);
        scorer.scoreFaces(photo);

        assertTrue(scorer.faceCount > 0);
        for (double score : scorer.scores) {
            // Every face found must score in 9.5..10, not only the first.
            assertTrue(String.valueOf(score), score >= 9.5 && score <= 10);
        }
    }

    @Test
    public void detectionsSortMostConfidentFirst() throws Exception {
        YoloDetector detector = new YoloDetector(asset("face_detector.onnx"), 320, 240, 0.8f, 0.3f, -1);
        List<YoloDetector.Detection> candidates = new ArrayList<>();
        for (float score : new float[]{0.85f, 0.95f, 0.9f}) {
            // Detection is an inner class, so each one is made through a YoloDetector instance.
            YoloDetector.Detection det = detector.new Detection();
            det.score = score;
            candidates.add(det);
        }
        // After sorting, the order must be descending by score: 0.95, 0.9, 0.85.
        Collections.sort(candidates, new ScoreComparator(detector));

        assertEquals(0.95f, candidates.get(0).score, 0);
        assertEquals(0.9f, candidates.get(1).score, 0);
        assertEquals(0.85f, candidates.get(2).score, 0);
    }

    @Test
    public void letterboxCentresTheScaledImageOnWhite() throws Exception {
        FaceScorer scorer = new FaceScorer(asset("face_score.onnx"), asset("haarcascade_frontalface_default.xml"), false);
        // 448x300 scaled to fit 224 gives 224x150, leaving (224 - 150) / 2 = 37 rows of padding
        // above and below. The picture therefore fills rows 37..186, which the four checks below
        // test at both edges.
        Mat canvas = scorer.letterbox(new Mat(300, 448, CvType.CV_8UC4, new Scalar(0, 0, 0, 255)), 224);

        assertEquals(224, canvas.rows());
        assertEquals(224, canvas.cols());
        // The padding is white with alpha 0, not opaque white.
        assertArrayEquals(new double[]{255, 255, 255, 0}, canvas.get(36, 100), 0);
        assertArrayEquals(new double[]{0, 0, 0, 255}, canvas.get(37, 0), 0);
        assertArrayEquals(new double[]{0, 0, 0, 255}, canvas.get(186, 223), 0);
        assertArrayEquals(new double[]{255, 255, 255, 0}, canvas.get(187, 100), 0);
    }
}
