#!/usr/bin/env python3
"""Stand-ins for the app's two trained ONNX networks, which no registry serves.

Writes into the folder named on the command line:
- face_score.onnx: the scoring network. A 1x1x224x224 grey face in [0,1] gives one raw score,
  5 x the mean of the input (about 1 to 5 for real faces).
- face_detector.onnx: the face detector. A 1x3x240x320 image gives "scores" [1,4420,2]
  (background, face) and "boxes" [1,4420,4]. An anchor's face probability is the brightness of
  its cell, mapped from the blob's [-1,1] to [0,1]; the box deltas are zero.
The ONNX protobuf is written by hand, since no onnx package is at hand."""
import os
import struct
import sys


def varint(n):
    out = b""
    n &= (1 << 64) - 1
    while True:
        byte = n & 0x7F
        n >>= 7
        if n:
            out += bytes([byte | 0x80])
        else:
            return out + bytes([byte])


def field(number, value):
    """One protobuf field: ints as varints, str and bytes length-delimited."""
    if isinstance(value, int):
        return varint(number << 3) + varint(value)
    if isinstance(value, str):
        value = value.encode()
    return varint(number << 3 | 2) + varint(len(value)) + value


def tensor(name, dims, values, int64=False):
    raw = struct.pack("<%d%s" % (len(values), "q" if int64 else "f"), *values)
    return b"".join(field(1, d) for d in dims) + field(2, 7 if int64 else 1) + field(8, name) + field(9, raw)


def attribute(name, value):
    if isinstance(value, list):
        return field(1, name) + b"".join(field(8, v) for v in value) + field(20, 7)
    return field(1, name) + field(3, value) + field(20, 2)


def node(op, inputs, output, **attributes):
    return (b"".join(field(1, i) for i in inputs) + field(2, output) + field(3, output) + field(4, op)
            + b"".join(field(5, attribute(k, v)) for k, v in attributes.items()))


def value_info(name, dims):
    shape = b"".join(field(1, field(1, d)) for d in dims)
    return field(1, name) + field(2, field(1, field(1, 1) + field(2, shape)))


def model(nodes, initializers, inputs, outputs):
    graph = (b"".join(field(1, n) for n in nodes) + field(2, "stand_in")
             + b"".join(field(5, t) for t in initializers)
             + b"".join(field(11, value_info(*i)) for i in inputs)
             + b"".join(field(12, value_info(*o)) for o in outputs))
    return field(1, 7) + field(2, "make_models.py") + field(7, graph) + field(8, field(1, "") + field(2, 13))


def score_model():
    nodes = [node("ReduceMean", ["input"], "mean", axes=[1, 2, 3], keepdims=1),
             node("Mul", ["mean", "five"], "score")]
    return model(nodes, [tensor("five", [1], [5.0])], [("input", [1, 1, 224, 224])], [("score", [1, 1, 1, 1])])


def detector_model():
    nodes = [node("ReduceMean", ["input"], "grey", axes=[1], keepdims=1)]
    inits = [tensor("half", [1], [0.5]), tensor("one", [1], [1.0]), tensor("zero", [1], [0.0])]
    levels = []
    # Strides and anchors per cell as YoloDetector builds them, in its order: level, row, column, size.
    for stride, sizes in ((8, 3), (16, 2), (32, 2), (64, 3)):
        cells = -(-240 // stride) * -(-320 // stride)
        s = str(stride)
        nodes += [node("AveragePool", ["grey"], "pool" + s, kernel_shape=[stride, stride],
                       strides=[stride, stride], ceil_mode=1),
                  node("Reshape", ["pool" + s, "cells" + s], "cell" + s),
                  node("Concat", ["cell" + s] * sizes, "copies" + s, axis=2),
                  node("Reshape", ["copies" + s, "anchors" + s], "level" + s)]
        inits += [tensor("cells" + s, [3], [1, cells, 1], True), tensor("anchors" + s, [3], [1, cells * sizes, 1], True)]
        levels.append("level" + s)
    nodes += [node("Concat", levels, "bright", axis=1),
              node("Mul", ["bright", "half"], "halved"),
              node("Add", ["halved", "half"], "face"),
              node("Sub", ["one", "face"], "background"),
              node("Concat", ["background", "face"], "scores", axis=2),
              node("Mul", ["bright", "zero"], "zeros"),
              node("Concat", ["zeros"] * 4, "boxes", axis=2)]
    return model(nodes, inits, [("input", [1, 3, 240, 320])], [("scores", [1, 4420, 2]), ("boxes", [1, 4420, 4])])


if __name__ == "__main__":
    os.makedirs(sys.argv[1], exist_ok=True)
    for name, data in (("face_score.onnx", score_model()), ("face_detector.onnx", detector_model())):
        with open(os.path.join(sys.argv[1], name), "wb") as f:
            f.write(data)
