package app.face;

import java.util.Comparator;

/**
 * Compare result
 */
public class ScoreComparator implements Comparator<YoloDetector.Detection> {

    public ScoreComparator(YoloDetector detector) {}

    @Override
    public int compare(YoloDetector.Detection det0, YoloDetector.Detection det1) {

        // Higher-scoring detections sort first, so each group is seeded by its most confident box.
        return Float.compare(det1.score, det0.score);
    }

}
