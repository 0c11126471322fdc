package app.face;

import java.util.Comparator;

/**
 * Compare result
 */
public class ScoreComparator implements Comparator {

    public ScoreComparator(YoloDetector detector) {}

    @Override
    public int compare(Object arg0, Object arg1) {

        YoloDetector.Detection det0 = (YoloDetector.Detection) arg0;
        YoloDetector.Detection det1 = (YoloDetector.Detection) arg1;

        // Returns det0.score minus det1.score, so higher-scoring detections sort later.
        return (int)(det0.score - det1.score);
    }

}
