/* Stand-in for CityEngine's org.corebounce.math.Vector2D (the host's API, not published): a mutable 2D double vector;
 * methods ending in Eq change this vector and return it, the others return a new one. */
package org.corebounce.math;

public class Vector2D {
	private double x;
	private double y;

	public Vector2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Vector2D(Vector2D v) {
		this(v.x, v.y);
	}

	public double x() {
		return x;
	}

	public double y() {
		return y;
	}

	public void set(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Vector2D sub(Vector2D v) {
		return new Vector2D(x - v.x, y - v.y);
	}

	/** Component-wise quotient. */
	public Vector2D div(Vector2D v) {
		return new Vector2D(x / v.x, y / v.y);
	}

	public Vector2D addEq(Vector2D v) {
		x += v.x;
		y += v.y;
		return this;
	}

	/** Component-wise division in place. */
	public Vector2D divEq(Vector2D v) {
		x /= v.x;
		y /= v.y;
		return this;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
