/*
 * Rates each face found in an image and returns a copy of the image with every face boxed and
 * labelled with its rating out of 10. The constructor picks one of two detectors by `useNet`: a
 * cascade classifier, or a `YoloDetector` whose raw outputs are decoded and merged here in
 * `scoreFaces`. Either way, each face box is cut from an unlabelled copy, letterboxed to 224x224,
 * turned to grayscale and run through the ONNX scoring net `net`. The raw output is then mapped
 * piecewise onto a 1–10 scale. `scores` and `faceCount` are overwritten by each `scoreFaces` call,
 * and callers read them after it returns.
 */
package app.face;

import android.util.Log;

import base.core.loader.NativeLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class FaceScorer {
    // CV 管线参数
    public YoloDetector detector;
    /**
     * Always constructed, but only loaded with a file when `useDnn` is false.
     */
    public CascadeClassifier cascade;
    /**
     * Scoring network run on every face crop in both modes; its first output value is the raw
     * rating.
     */
    public Net net;
    // 是否启用神经网络进行人脸检测
    public boolean useDnn;

    /**
     * One mapped rating per face, in the same order the boxes are drawn; cleared at the start of
     * each `scoreFaces` call.
     */
    public List<Double> scores;
    // 检测到的人脸数量
    public int faceCount;

    static {
        // Native OpenCV code must be loaded before any `Mat`, `Net` or classifier below is
        // created.
        NativeLoader.load();
    }

    /**
     * `model` is the scoring ONNX file; `yolo` is the cascade file when `useNet` is false and the
     * detector ONNX file when it is true.
     */
    public FaceScorer(String model, String yolo, boolean useNet) {
        this.cascade = new CascadeClassifier();
        this.net = Dnn.readNetFromONNX(model);
        // Removes the model file from disk once the net has been read from it, so the same path
        // cannot be read again.
        new File(model).delete();
        this.useDnn = useNet;
        this.scores = new ArrayList<>();
        if(!this.useDnn) {
            this.cascade.load(yolo);
        }else {
            // Detector input is 320x240, candidates need confidence above 0.8, and boxes merge
            // when their IoU exceeds 0.3.
            this.detector = new YoloDetector(yolo, 320, 240, 0.8f, 0.3f, -1);
        }
    }
    
    /**
     * Scales `input` in place so its longer side equals `dim`, then centres it on a white
     * `dim`x`dim` canvas. Callers pass a clone because the argument is resized.
     */
    public final Mat letterbox(Mat input, int dim) {
        int imageW = input.cols();
        int imageH = input.rows();

        // Example: a 300 wide, 150 high crop with dim 224 gives 224/300 ≈ 0.747, so it becomes
        // 224x112.
        double newScaleFactor = (imageH > imageW) ? (float) dim / imageH : (float) dim / imageW;

        // 原地缩放，之后的尺寸取缩放后的值
        Imgproc.resize(input, input, new Size(), newScaleFactor, newScaleFactor);

        // Four-channel canvas whose fourth channel is 0, since the `Scalar` gives only three
        // values.
        Mat image = new Mat(dim, dim, CvType.CV_8UC4, new Scalar(255, 255, 255));

        // For the 224x112 example, xOffset is 0 and yOffset is (224-112)/2 = 56, so the padding is
        // split evenly above and below.
        int xOffset = (int) ((dim - input.cols()) / 2f);
        int yOffset = (int) ((dim - input.rows()) / 2f);
        Mat input_roi = new Mat(image, new Rect(xOffset, yOffset, input.cols(), input.rows()));
        input.copyTo(input_roi);
        return image;
    }

    /**
     * Resizes the caller's `mat` in place, so it is changed after the call. All drawing goes to a
     * separate clone, which is returned.
     */
    public Mat scoreFaces(Mat mat) {
        // Scales the image so its height is 1500 px while keeping the aspect ratio, e.g. 3000 rows
        // gives a factor of 0.5.
        double tscale = 1500f / mat.rows();
        Imgproc.resize(mat, mat, new Size(), tscale, tscale);
        if(!useDnn) {
            this.scores.clear();
            Mat grayImage = new Mat();
            // `source` stays unlabelled so that later crops never include text or boxes already
            // drawn on `labeled`.
            Mat source = mat.clone();
            Mat labeled = mat.clone();
            int height = source.rows();
            int width = source.cols();
            // The label height is shorterSide/40 with integer division, capped at
            // 100. Example: 1500x1000 gives 25 px.
            int shorterSide = (height < width) ? height : width;
            int fontFace = Imgproc.FONT_ITALIC;
            double fontScale;
            int fontThickness = 3;
            int[] baseLine = new int[1];

            Imgproc.cvtColor(mat, grayImage, Imgproc.COLOR_BGR2GRAY);

            MatOfRect faceVector = new MatOfRect();
            // Scale step 1.3 between pyramid levels; a detection is kept only if it has at least 5
            // overlapping neighbours.
            cascade.detectMultiScale(grayImage, faceVector, 1.3, 5);
            int rectSize = (int) faceVector.total();
            Rect[] faces = new Rect[rectSize];
            if (rectSize != 0) {
                // The rects are read as one flat int buffer of x, y, width and height, four values
                // per face.
                int[] temp = new int[rectSize * 4];
                faceVector.get(0, 0, temp);
                for (int i = 0; i < rectSize; i++) {
                    faces[i] = new Rect(temp[i * 4], temp[i * 4 + 1], temp[i * 4 + 2], temp[i * 4 + 3]);
                }
            }
            faceCount = rectSize;
            for (int i = 0; i < rectSize; i++) {
                int os = 0;
                // `os` is a padding of 0; the corners are still clamped to the image so that
                // `submat` stays in bounds.
                int x1 = (faces[i].x - os > 0)?(faces[i].x - os):0,
                        y1 = (faces[i].y - os > 0)?(faces[i].y - os):0,
                        x2 = (faces[i].x + faces[i].width + os < width)?(faces[i].x + faces[i].width + os):width,
                        y2 = (faces[i].y + faces[i].height + os < height)?(faces[i].y + faces[i].height + os):height;
                // The submatrix is cloned so that the in-place resize in `letterbox` does not
                // write into `source`.
                Mat face = letterbox(source.submat(new Rect(x1, y1, x2 - x1, y2 - y1)).clone(), 224);
                Imgproc.cvtColor(face, face, Imgproc.COLOR_BGR2GRAY);
                double[] meanVal = {0f, 0f, 0f, 0f};
                // Pixels are scaled by 1/255 with zero mean, and no red/blue swap; the crop is
                // already 224x224.
                Mat blob = Dnn.blobFromImage(face, 0.00392156862745098, new Size(224, 224), new Scalar(meanVal[0], meanVal[1], meanVal[2], meanVal[3]), false, true);
                net.setInput(blob);
                Mat output = net.forward();
                // Flattens the output to one row and takes its first element as the raw rating.
                double score = output.reshape(1, 1).get(0, 0)[0];
                // Maps raw ranges onto display ranges: [1,2) goes to [1,3), [2,2.5) to [4,6),
                // [2.5,3) to [6,7.5), [3,3.7) to [7.5,8.5), [3.7,4.5) to [8.5,9.5) and [4.5,5) to
                // [9.5,10). Raw 5 or more gives 10, and values below 1 pass through unchanged.
                // Example: raw 3.35 gives 0.35/0.7 + 7.5 = 8.0.
                if (score >= 1 && score < 2) {
                    score = (score - 1) * 2 + 1;
                } else if (score >= 2 && score < 2.5) {
                    score = (score - 2) / 0.5 * 2 + 4;
                } else if (score >= 2.5 && score < 3) {
                    score = (score - 2.5) / 0.5 * 1.5 + 6;
                } else if (score >= 3 && score < 3.7) {
                    score = (score - 3) / 0.7 * 1 + 7.5;
                } else if (score >= 3.7 && score < 4.5) {
                    score = (score - 3.7) / 0.8 * 1 + 8.5;
                } else if (score >= 4.5 && score < 5) {
                    score = (score - 4.5) / 0.5 * 0.5 + 9.5;
                } else if (score >= 5) {
                    score = 10;
                }
                scores.add(score);
                fontScale = Imgproc.getFontScaleFromHeight(fontFace, shorterSide / 40 < 100?shorterSide/40:100, fontThickness);
                Size textSize= Imgproc.getTextSize(String.format("%.2f/10", score), fontFace, fontScale, fontThickness, baseLine);
                // Draws a filled white strip above the box behind the score text.
                Imgproc.rectangle(labeled, new Point(x1, y1 - textSize.height - 10), new Point(x1 + textSize.width, y1), new Scalar(255, 255, 255, 0), Imgproc.FILLED);
                // The text baseline sits 10 px above the box top, held at 0 so that faces at the
                // top edge still get a visible label.
                Imgproc.putText(labeled, String.format("%.2f/10", score), new Point(x1, ((y1 - 10 > 0)?(y1 - 10):0)), fontFace, fontScale, new Scalar(0, 0, 255, 255), fontThickness);
                // Green face box, 3 px thick, drawn after the label strip so the strip does not
                // cover the box top.
                Imgproc.rectangle(labeled, new Point(x1, y1), new Point(x2, y2), new Scalar(0, 255, 0, 255), 3);
            }
            return labeled;
        }else {
            this.scores.clear();
            Mat source = mat.clone();
            Mat labeled = mat.clone();
            int height = source.rows();
            int width = source.cols();
            int shorterSide = (height < width) ? height : width;
            int fontFace = Imgproc.FONT_ITALIC;
            double fontScale;
            int fontThickness = 3;
            int[] baseLine = new int[1];

            // Only `mat` is converted, and only after `source` and `labeled` were cloned, so those
            // two keep four channels; this conversion needs a four-channel input.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2BGR);

            List<YoloDetector.Detection> faceVector = new ArrayList<>();
            if (!mat.empty()) {
                // Decoded corners are normalised to [0,1] and multiplied by these sizes, so the
                // boxes come out in pixels of the resized image.
                detector.imageHeight = mat.rows();
                detector.imageWidth = mat.cols();
                List<YoloDetector.Detection> candidates = new ArrayList<>();
                // Pixels are scaled by 1/128 after subtracting 127, resized to the detector's
                // 320x240 input, with red and blue swapped.
                Mat inputBlob = Dnn.blobFromImage(mat, 0.0078125, new Size(detector.inputWidth, detector.inputHeight), new Scalar(127, 127, 127), true);
                detector.net.setInput(inputBlob);
                List<String> outNames = new ArrayList<>();
                outNames.add("scores");
                outNames.add("boxes");
                List<Mat> outputs = new ArrayList<>();
                // The outputs come back in the order of `outNames`: index 0 holds the scores and
                // index 1 the boxes.
                detector.net.forward(outputs, outNames);
                // Gives one column with two score rows per anchor and four box rows per anchor, in
                // the order of `detector.anchors`.
                Mat scoreMat = outputs.get(0).reshape(1, detector.anchorCount * 2);
                Mat boxMat = outputs.get(1).reshape(1, detector.anchorCount * 4);

                // 按锚框解码候选框
                for (int i = 0; i < detector.anchorCount; i++) {
                    // The second value of each anchor's pair is the face confidence.
                    float confidence = (float) scoreMat.get(i * 2 + 1, 0)[0];
                    if (confidence > detector.confidenceThreshold) {
                        YoloDetector.Detection det = detector.new Detection();
                        List<Float> anchor = detector.anchors.get(i);
                        // The centre moves by the offset times 0.1 times the anchor size, and the
                        // size is the anchor size times exp(0.2 × offset). Example: an anchor
                        // width of 0.1 with offsets 1 and 0 gives a centre shift of 0.01 and a
                        // width of 0.1.
                        float cx = (float) (anchor.get(0) + boxMat.get(i * 4, 0)[0] * detector.boxVariance * anchor.get(2));
                        float cy = (float) (anchor.get(1) + boxMat.get(i * 4 + 1, 0)[0] * detector.boxVariance * anchor.get(3));
                        float boxWidth = (float) (Math.exp(boxMat.get(i * 4 + 2, 0)[0] * detector.logScale) * anchor.get(2));
                        float boxHeight = (float) (Math.exp(boxMat.get(i * 4 + 3, 0)[0] * detector.logScale) * anchor.get(3));
                        // Each corner is clamped to [0,1] before scaling, so no box extends past
                        // the image.
                        det.x1 = detector.clamp((float) (cx - boxWidth / 2.0), 1F) * detector.imageWidth;
                        det.y1 = detector.clamp((float) (cy - boxHeight / 2.0), 1F) * detector.imageHeight;
                        det.x2 = detector.clamp((float) (cx + boxWidth / 2.0), 1F) * detector.imageWidth;
                        det.y2 = detector.clamp((float) (cy + boxHeight / 2.0), 1F) * detector.imageHeight;
                        det.score = detector.clamp(confidence, 1F);
                        candidates.add(det);
                    }
                }

                // 重叠框按得分加权融合
                if (candidates.size() > 0) {
                    // Sorting by descending score lets each unmerged box seed a group of the
                    // weaker boxes that overlap it.
                    Collections.sort(candidates, new ScoreComparator(detector));
                    int size = candidates.size();
                    int[] merged = new int[size];
                    for (int i = 0; i < size; i++) {
                        merged[i] = 0;
                    }
                    for (int i = 0; i < size; i++) {
                        if (merged[i] <= 0) {
                            List<YoloDetector.Detection> group = new ArrayList<>();
                            YoloDetector.Detection seed = candidates.get(i);
                            group.add(seed);
                            merged[i] = 1;
                            // Areas and overlaps count both edge pixels, hence the +1 on each
                            // side.
                            float seedArea = (seed.x2 - seed.x1 + 1) * (seed.y2 - seed.y1 + 1);
                            for (int j = i + 1; j < size; j++) {
                                if (merged[j] > 0) {
                                    continue;
                                }
                                YoloDetector.Detection other = candidates.get(j);
                                float left = Math.max(seed.x1, other.x1);
                                float top = Math.max(seed.y1, other.y1);
                                float right = Math.min(seed.x2, other.x2);
                                float bottom = Math.min(seed.y2, other.y2);
                                float interHeight = bottom - top + 1;
                                float interWidth = right - left + 1;
                                if (interHeight <= 0 || interWidth <= 0) {
                                    continue;
                                }
                                float inter = interHeight * interWidth;
                                float otherArea = (other.x2 - other.x1 + 1) * (other.y2 - other.y1 + 1);
                                // The other box joins the seed's group when their intersection
                                // over union exceeds `nmsThreshold`.
                                if (inter / (otherArea + seedArea - inter) > detector.nmsThreshold) {
                                    merged[j] = 1;
                                    group.add(other);
                                }
                            }
                            // Weights are a softmax of the scores. Example: scores 0.9 and 0.85
                            // give weights 0.5125 and 0.4875, and a blended score of about 0.876.
                            float total = 0;
                            for (int k = 0; k < group.size(); k++) {
                                total = (float) (Math.exp(group.get(k).score) + total);
                            }
                            YoloDetector.Detection blended = detector.new Detection();
                            for (int k = 0; k < group.size(); k++) {
                                float weight = (float) (Math.exp(group.get(k).score) / total);
                                blended.x1 += group.get(k).x1 * weight;
                                blended.y1 += group.get(k).y1 * weight;
                                blended.x2 += group.get(k).x2 * weight;
                                blended.y2 += group.get(k).y2 * weight;
                                blended.score += group.get(k).score * weight;
                            }
                            faceVector.add(blended);
                        }
                    }
                }
            }
            faceCount = faceVector.size();
            for (int i = 0; i < faceVector.size(); i++) {
                int os = 0;
                // Float corners are truncated to ints and clamped to the image before cropping.
                int x1 = (faceVector.get(i).x1 - os > 0) ? (int)(faceVector.get(i).x1 - os) : 0,
                        y1 = (faceVector.get(i).y1 - os > 0) ? (int)(faceVector.get(i).y1 - os) : 0,
                        x2 = (faceVector.get(i).x2 + os < width) ? (int)(faceVector.get(i).x2 + os) : width,
                        y2 = (faceVector.get(i).y2 + os < height) ? (int)(faceVector.get(i).y2 + os) : height;
                Mat face = letterbox(source.submat(new Rect(x1, y1, x2 - x1, y2 - y1)).clone(), 224);
                Imgproc.cvtColor(face, face, Imgproc.COLOR_BGR2GRAY);
                double[] meanVal = {1f, 1f, 1f, 0f};
                // This branch uses a mean of 1 and no cropping, unlike the cascade branch.
                Mat blob = Dnn.blobFromImage(face, 0.00392156862745098, new Size(224, 224), new Scalar(meanVal[0], meanVal[1], meanVal[2], meanVal[3]), false, false);
                net.setInput(blob);
                Mat output = net.forward();
                double score = output.reshape(1, 1).get(0, 0)[0];

                // Logs the raw value before it is mapped.
                Log.i("cnx", "score " + score);

                // Uses a different mapping from the cascade branch: [1,2) goes to [1,3), [2,2.5)
                // to [2.5,5.5), [2.5,3) to [5.5,7.5), [3,3.6) to [7.5,9.5) and [3.6,4.5) to
                // [9.5,10). Raw 4.5 or more gives 10. Example: raw 3.3 gives 0.3/0.6 × 2 + 7.5 =
                // 8.5.
                if (score >= 1 && score < 2) {
                    score = (score - 1) * 2 + 1;
                } else if (score >= 2 && score < 2.5) {
                    score = (score - 2) / 0.5 * 3 + 2.5;
                } else if (score >= 2.5 && score < 3) {
                    score = (score - 2.5) / 0.5 * 2 + 5.5;
                } else if (score >= 3 && score < 3.6) {
                    score = (score - 3) / 0.6 * 2 + 7.5;
                } else if (score >= 3.6 && score < 4.5) {
                    score = (score - 3.6) / 0.9 * 0.5 + 9.5;
                } else if (score >= 4.5) {
                    score = 10;
                }

                scores.add(score);
                fontScale = Imgproc.getFontScaleFromHeight(fontFace, shorterSide / 40 < 100 ? shorterSide / 40 : 100, fontThickness);
                Size textSize = Imgproc.getTextSize(String.format("%.2f/10", score), fontFace, fontScale, fontThickness, baseLine);
                // Here the label strip is drawn inside the top of the box, from y1 down by the
                // text height plus 10 px.
                Imgproc.rectangle(labeled, new Point(x1, y1), new Point(x1 + textSize.width, y1 + textSize.height + 10), new Scalar(255, 255, 255, 0), Imgproc.FILLED);
                Imgproc.putText(labeled, String.format("%.2f/10", score), new Point(x1, (((int) (y1 + textSize.height + 5) > 0) ? (int) (y1 + textSize.height + 5) : 0)), fontFace, fontScale, new Scalar(0, 0, 255, 255), fontThickness);
                Imgproc.rectangle(labeled, new Point(x1, y1), new Point(x2, y2), new Scalar(0, 255, 0, 255), 3);
            }
            return labeled;
        }
    }
}
