/*
 * One cubic piece of EaseCurve: it computes start + slope·t + curvature·t² + cubicTerm·t³ with t =
 * x − startX, clamped to [0, 1]. For example, start 0.25, slope 1 and t 0.1 give 0.35.
 */
package com.valrolia.candycamera.util;

class CurveSegment {
  float start;
  float slope;
  float curvature;
  float cubicTerm;
  float startX;

  float evaluate(float x) {
    float stateX = x - startX;
    float output = start + slope * stateX + curvature * stateX * stateX;
    return Math.min(1, Math.max(0, stateX * (cubicTerm * stateX * stateX) + output));
  }
}
