/*
 * Holds a 3D line as a base point and the normalized difference of two points, measures a point's
 * distance from its perpendicular foot, and maps the line through a 4x4 matrix.
 */
package jp.torrerix.math;

public class Line3 {
  private Vector3 point;
  private Vector3 direction;

  public Line3(Vector3 point1, Vector3 point2) throws IllegalArgumentException {
    try {
      initialize(point1, point2.subtract(point1).normalize());
    } catch (ZeroVectorException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private void initialize(Vector3 point, Vector3 direction) {
    this.point     = point;
    this.direction = direction;
  }

  public Vector3 getPoint() {
    return point;
  }

  public Vector3 getDirection() {
    return direction;
  }

  public double getDistanceFromPoint(Vector3 vector) {
    return Math.sqrt(getSquareDistanceFromPoint(vector));
  }

  public double getSquareDistanceFromPoint(Vector3 vector) {
    // foot of the perpendicular: point + k * direction,
    // k = (vector - point).dot(direction) / direction.getSquareLength()

    double k = vector.subtract(point).getDotProduct(direction) / direction.getSquareLength();
    return vector.getSquareDistance(point.add(direction.multiply(k)));
  }

  public Line3 multiply(Matrix4x4 matrix) throws IllegalArgumentException {
    // Transforms two points on the line, the base and base plus direction, and rebuilds through
    // the two-point constructor, so a matrix that merges them surfaces as its
    // IllegalArgumentException.
    return new Line3(matrix.multiply(Vector4.getFrom3(point)).extract3(),
                     matrix.multiply(Vector4.getFrom3(point.add(direction))).extract3());
  }
}
