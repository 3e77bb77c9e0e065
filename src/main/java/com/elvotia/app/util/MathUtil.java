/*
 * Does 2D line geometry on float arrays holding slope A at index 0 and intercept B at index 1 of y
 * = A*x + B. A vertical line is stored as NaN slope with its x position at index 1. Two-point
 * lines and polar (rho, theta) lines are both converted to this form, and intersectPoint then
 * solves for the crossing. Also includes a round-half-away-from-zero helper and a
 * radians-to-degrees helper.
 */
package com.elvotia.app.util;

import com.elvotia.app.model.Line;
import com.elvotia.app.model.Point;

public class MathUtil {

	public static float cartesianEquationGetX(float[] equationResult, float y) {

		if (Float.isNaN(equationResult[0])) {
			// For a vertical line, slot 1 already holds x, so y is ignored.
			return equationResult[1];

		} else {
			return (y - equationResult[1]) / equationResult[0];

		}
	}

	// y=Ax+B
	public static float cartesianEquationGetY(float[] equationResult, float x) {

		if (Float.isNaN(equationResult[0])) {
			// A vertical line has no single y for a given x.
			return Float.NaN;

		} else {
			return equationResult[0] * x + equationResult[1];

		}
	}

	/**
	 * Writes the crossing into resultPoint and returns true. It returns false when both lines are
	 * vertical or when their slopes are equal. For y=2x+1 and y=-x+4, x = 3/3 = 1 and y = 3.
	 */
	public static boolean intersectPoint(float[] equationResult1,
			float[] equationResult2, Point resultPoint) {

		float a1 = equationResult1[0];
		float a2 = equationResult2[0];

		float b1 = equationResult1[1];
		float b2 = equationResult2[1];

		if (Float.isNaN(a1) && Float.isNaN(a2)) {

			return false;

		} else if (Float.isNaN(a1)) {

			resultPoint.x = b1;
			resultPoint.y = a2 * b1 + b2;

		} else if (Float.isNaN(a2)) {

			resultPoint.x = b2;
			resultPoint.y = a1 * b2 + b1;

		} else {

			float deno = (a1 - a2);

			if (deno == 0) {
				return false;
			}

			resultPoint.x = (b2 - b1) / deno;

			// y is taken from the line with the smaller slope magnitude, which limits how much
			// rounding error in x is amplified.
			if (Math.abs(a1) < 1) {
				resultPoint.y = a1 * resultPoint.x + b1;
			} else {
				resultPoint.y = a2 * resultPoint.x + b2;
			}
		}

		return true;
	}

	public static boolean lineIntersect(Line line1, Line line2, Point interceptPoint) {

		float[] result1 = new float[3];
		float[] result2 = new float[3];

		MathUtil.lineToCartesianLineEquation(line1.p1, line1.p2, result1);
		MathUtil.lineToCartesianLineEquation(line2.p1, line2.p2, result2);

		return MathUtil.intersectPoint(result1, result2, interceptPoint);
	}

	public static void lineToCartesianLineEquation(Point point1, Point point2,
			float[] resultLine) {

		// For points (0,0) and (2,4), k = 2 and b = 0.
		float k = 0;

		float b = 0;

		if(point2.x - point1.x == 0){
			// vertical line: the x position is kept in place of the offset
			k = Float.NaN;
			b = point1.x;
		}else {
			k = (point2.y - point1.y) / (point2.x - point1.x);// dy / dx;
			b = point1.y - k * point1.x;
		}

		resultLine[0] = k;
		resultLine[1] = b;
	}

	public static boolean polarIntersect(float[] polarLine1,
			float[] polarLine2, Point point) {

		float[] result1 = new float[3];
		float[] result2 = new float[3];

		polarToCartesianLineEquation(polarLine1, result1);
		polarToCartesianLineEquation(polarLine2, result2);

		return MathUtil.intersectPoint(result1, result2, point);
	}

	public static void polarToCartesianLineEquation(float[] polarLine,
			float[] cartesianLine) {

		// The foot of the perpendicular (x0, y0) is moved 1000 units each way along (-sin, cos) to
		// get two integer points. For theta 0 and rho 5, both points have x = 5, giving a vertical
		// line at x = 5.
		float rho = polarLine[0]; // x*cos + y*sin = rho
		float theta = polarLine[1];

		double a = Math.cos(theta), b = Math.sin(theta);

		double x0 = a * rho, y0 = b * rho;

		int a1 = (int) Math.round(x0 - 1000 * b), a2 = (int) Math
				.round(y0 + 1000 * a), a3 = (int) Math.round(x0 + 1000 * b), a4 = (int) Math
				.round(y0 - 1000 * a);

		// y = A * x + B

		float A = 0;
		float B = 0;
		if(a3-a1 == 0){
			A = Float.NaN;
			B = a1;
		}else{
			A = (float) (a4 - a2) / (a3 - a1);
			B = a2 - a1 * A;
		}

		cartesianLine[0] = A;
		cartesianLine[1] = B;

	}

	public static double round(double d) {
		// Halves round away from zero: 2.5 gives 3 and -2.5 gives -3.
		if (d > 0) {
			return Math.floor(d + 0.5);
		} else {
			return Math.ceil(d - 0.5);
		}
	}

	public static float radiansToDegrees(float radians) {

		return (float) (radians * (180) / Math.PI);
	}

}
