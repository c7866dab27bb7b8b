/*
 * Holds a 2D line as a base point and direction, built from two points (normalized difference) or
 * from a point and a radian angle, and answers intersection and point-distance queries.
 */
package jp.torrerix.math;

public class Line2 {
  private Vector2 point;
  private Vector2 direction;

  public Line2(Vector2 point1, Vector2 point2) throws IllegalArgumentException {
    try {
      initialize(point1, point2.subtract(point1).normalize());
    } catch (ZeroVectorException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public Line2(Vector2 point, double angle) {
    initialize(point, new Vector2(Math.cos(angle), Math.sin(angle)));
  }

  private void initialize(Vector2 point, Vector2 direction) {
    this.point     = point;
    this.direction = direction;
  }

  public Vector2 getPoint() {
    return point;
  }

  public Vector2 getDirection() {
    return direction;
  }

  public static Vector2 getIntersection(Line2 line1, Line2 line2) {
    Vector2 u = line1.point;
    Vector2 p = line1.direction;
    Vector2 v = line2.point;
    Vector2 q = line2.direction;

    // Cramer's rule for u + s*p = v + t*q: u=(0,0), p=(1,0), v=(2,-1), q=(0,1) give det 1, s 2,
    // point (2,0); parallel lines make det 0 and an infinite or NaN result.
    double det = p.x * q.y - q.x * p.y;
    double s = 1.0 / det * (q.y * (v.x - u.x) - q.x * (v.y - u.y));

    return p.multiply(s).add(u);
  }

  public double getDistanceFromPoint(Vector2 vector) {
    return Math.sqrt(getSquareDistanceFromPoint(vector));
  }

  public double getSquareDistanceFromPoint(Vector2 vector) {
    // Implicit form A x + B y + C = 0 with normal (dir.y, -dir.x); dividing by A²+B² removes any
    // dependence on direction length.
    double A = direction.y;
    double B = - direction.x;
    double C = - direction.y * point.x + direction.x * point.y;
    double n = A * vector.x + B * vector.y + C;
    return n * n / (A * A + B * B);
  }
}
