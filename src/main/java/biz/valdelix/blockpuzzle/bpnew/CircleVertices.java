/*
 * Computes points evenly spaced around a circle centred at the origin, as x, y float pairs.
 */
package biz.valdelix.blockpuzzle.bpnew;

public class CircleVertices {
	public static float[][] circlePoints(float radius, int points) {
		float[][] setOfCircles = new float[points][2];
		for (int i = 0; i < points; i++) {
			// With points 4, the angles are 0, π/2, π and 3π/2 radians.
			double angle = 2 * Math.PI * i / points;
			double x = radius * Math.cos(angle);
			double y = radius * Math.sin(angle);
			setOfCircles[i][0] = (float) x;
			setOfCircles[i][1] = (float) y;
		}
		return setOfCircles;
	}
}
