/*
 * Holds the configuration and the prior boxes for a multi-level face detector, and loads its ONNX
 * net. The constructor builds one normalised anchor [cx, cy, w, h] for each level, grid row, grid
 * column and anchor size, in that order, which must match the row order of the net's score and box
 * outputs. `FaceScorer.scoreFaces` reads these anchors and thresholds, and it sets `imageWidth`
 * and `imageHeight` before decoding each image.
 */
package app.face;

import base.core.loader.NativeLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;

public class YoloDetector{

    static {
        NativeLoader.load();
    }

    public int[] inputSize;
    public int inputWidth;
    public int inputHeight;
    /**
     * Compared with the second score value of each anchor; only larger values become candidates.
     */
    public float confidenceThreshold;
    /**
     * IoU above which a lower-scoring box is merged into a higher-scoring seed.
     */
    public float nmsThreshold;
    /**
     * Set per image by the caller, so decoded corners in [0,1] can be scaled to pixels.
     */
    public int imageWidth;
    public int imageHeight;
    /**
     * Multiplies the width and height offsets inside `exp` when decoding box sizes.
     */
    public float logScale = 0.2F;
    public float[] strides = new float[]{8F, 16F, 32F, 64F};
    /**
     * Multiplies the centre offsets when decoding box centres.
     */
    public float boxVariance = 0.1F;
    /**
     * Entry 0 holds the grid columns per level (from the width) and entry 1 holds the grid rows
     * (from the height).
     */
    public ArrayList<List<Float>> gridSizes = new ArrayList<>();
    public ArrayList<float[]> levelStrides = new ArrayList<>();
    public List<List<Float>> anchorSizes = new ArrayList<>();
    public List<List<Float>> anchors = new ArrayList<>();
    public Net net;
    /**
     * 4420 for a 320x240 input: 40x30x3 + 20x15x2 + 10x8x2 + 5x4x3.
     */
    public int anchorCount;

    /**
     * Corners are in image pixels after decoding and the score is in [0,1]; all fields start at
     * zero, which the weighted merge relies on when it accumulates into a new instance.
     */
    public class Detection {
        public float[] landmarks = new float[10];
        public float x1 = 0;
        public float y1 = 0;
        public float x2 = 0;
        public float y2 = 0;
        public float score = 0;

        public Detection() {
            for (int i = 0; i < 10; i++) {
                landmarks[i] = 0;
            }
        }
    }

    public YoloDetector(final String model, final int inputWidth, final int inputHeight, float confidenceThreshold, float nmsThreshold, final int gpuId) {
        this.confidenceThreshold = confidenceThreshold;
        this.nmsThreshold = nmsThreshold;
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        this.inputSize = new int[]{inputWidth, inputHeight};

        // Levels 0 to 3 have 3, 2, 2 and 3 anchor sizes, in pixels of the network input.
        ArrayList<Float> anchor = new ArrayList<>();
        anchor.add(10f);
        anchor.add(16f);
        anchor.add(24f);
        anchorSizes.add(anchor);
        anchor = new ArrayList<>();
        anchor.add(32f);
        anchor.add(48f);
        anchorSizes.add(anchor);
        anchor = new ArrayList<>();
        anchor.add(64f);
        anchor.add(96f);
        anchorSizes.add(anchor);
        anchor = new ArrayList<>();
        anchor.add(128f);
        anchor.add(192f);
        anchor.add(256f);
        anchorSizes.add(anchor);

        ArrayList<Float> gridSize = new ArrayList<>();
        for (int j = 0; j < 2; ++j) {
            for (int i = 0; i < 4; ++i) {
                // Example for a 240 px height and stride 32: ceil(7.5) gives 8 rows.
                gridSize.add((float) Math.ceil(this.inputSize[j] / strides[i]));
            }
            gridSizes.add(gridSize);
            gridSize = new ArrayList<>();
        }

        for (int i = 0; i < 2; ++i) {
            // Both entries share the same `strides` array, so x and y use identical strides.
            levelStrides.add(strides);
        }

        for (int k = 0; k < 4; ++k) {
            // Not rounded, so centres divide by 7.5 rather than 8 for a 240 px height at stride
            // 32.
            float cellCountX = this.inputWidth / levelStrides.get(0)[k];
            float cellCountY = this.inputHeight / levelStrides.get(1)[k];

            for (int i = 0; i < gridSizes.get(1).get(k); ++i) {
                for (int j = 0; j < gridSizes.get(0).get(k); ++j) {

                    for (int m = 0; m < anchorSizes.get(k).size(); m++) {
                        // Example: size 10 on a 320x240 input gives 0.03125 across and about
                        // 0.0417 down.
                        float s_kx = anchorSizes.get(k).get(m) / this.inputWidth;
                        float s_ky = anchorSizes.get(k).get(m) / this.inputHeight;

                        // Example: row 7 at that level gives 7.5/7.5 = 1.0, and a would-be 1.07
                        // would be clamped to 1.
                        float center_x = (float) ((j + 0.5) / cellCountX);
                        float center_y = (float) ((i + 0.5) / cellCountY);
                        ArrayList<Float> ach = new ArrayList<>();

                        ach.add(clamp(center_x, 1F));
                        ach.add(clamp(center_y, 1F));
                        ach.add(clamp(s_kx, 1F));
                        ach.add(clamp(s_ky, 1F));

                        anchors.add(ach);
                    }
                }
            }
        }

        anchorCount = anchors.size();

        this.net = Dnn.readNetFromONNX(model);
        // Removes the model file from disk after the net has been read from it.
        new File(model).delete();
    }

    /**
     * Limits value to [0, max]; anything below 0 becomes 0.
     */
    public float clamp(float value, float max) {
        if (value < 0F) {
            return 0F;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
