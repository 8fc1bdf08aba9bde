/*
 * Builds a smooth easing curve as a natural cubic spline through five knots at inputs 0, 0.25,
 * 0.5, 0.75 and 1. The three inner outputs are moved up or down by the control values. The
 * constructor solves each piece's coefficients once, and evaluate then only picks a piece by
 * quarter and computes a cubic.
 */
package com.valrolia.candycamera.util;

public class EaseCurve {
  private CurveSegment[] segments;

  public EaseCurve(float control1, float control2, float control3) {
    // These are the knot outputs. With all controls at 0 they equal the inputs, g and m come out
    // zero, every slope is 1, and the curve is the identity.
    float[] x = {0, 0.25f + control1, 0.5f + control2, 0.75f + control3, 1};
    float[] m = new float[5];

    // Precalculation
    float[] d = new float[4];
    float[] u = {0, 0.25f, 0.5f, 0.75f, 1};
    float[] h = {0.25f, 0.25f, 0.25f, 0.25f};
    float[] g = new float[4];
    for (int i = 1; i < 4; ++i) {
      g[i] = 3 / h[i] * (x[i + 1] - x[i]) - 3 / h[i - 1] * (x[i] - x[i - 1]);
    }

    // Gaussian Elimination
    float[] e = new float[5];
    float[] Z = new float[4];
    float[] q = new float[5];
    float[] p = new float[5];
    e[0] = 1;
    q[0] = 0;
    p[0] = 0;
    for (int i = 1; i < 4; i++) {
      e[i] = 2 * (u[i + 1] - u[i - 1]) - h[i - 1] * q[i - 1];
      q[i] = h[i] / e[i];
      p[i] = (g[i] - h[i - 1] * p[i - 1]) / e[i];
    }
    e[4] = 1;
    q[4] = 0;
    p[4] = 0;
    // Back substitution: m[4] stays 0, and m[0] works out to 0 because p[0] and q[0] are 0, which
    // gives zero curvature at both ends.
    for (int i = 3; i >= 0; --i) {
      m[i] = p[i] - q[i] * m[i + 1];

      // Store segment constants
      d[i] = (x[i + 1] - x[i]) / h[i] - h[i] * (m[i + 1] + 2 * m[i]) / 3;
      Z[i] = (m[i + 1] - m[i]) / (3 * h[i]);
    }

    segments = new CurveSegment[4];
    for (int i = 0; i < 4; ++i) {
      segments[i] = new CurveSegment();
      segments[i].start = x[i];
      segments[i].slope = d[i];
      segments[i].curvature = m[i];
      segments[i].cubicTerm = Z[i];
      segments[i].startX = u[i];
    }
  }

  public float evaluate(float x) {
    float output;
    // Boundary inputs use the lower piece, e.g. 0.25 uses segment 0. Inputs below 0 or above 1
    // extrapolate the end pieces and are then clamped.
    if (x <= 0.5f) {
      if (x <= 0.25f) {
        output = segments[0].evaluate(x);
      } else {
        output = segments[1].evaluate(x);
      }
    } else {
      if (x <= 0.75f) {
        output = segments[2].evaluate(x);
      } else {
        output = segments[3].evaluate(x);
      }
    }
    return output;
  }
}
