package jp.torrerix.math;

/**
 * Plain holder that does no validation; majorRadius is never checked against minorRadius. center
 * is stored by reference, so later changes to that Vector2 show through here.
 */
public class Ellipse2 {
  private Vector2 center;
  private double majorRadius;
  private double minorRadius;
  private double orientation;

  /**
   * コンストラクタ
   *
   * @param  center       中心点
   * @param  majorRadius  長径
   * @param  minorRadius  短径
   * @param  orientation  向き
   *
   */
  public Ellipse2(Vector2 center, double majorRadius, double minorRadius, double orientation) {
    this.center      = center;
    this.majorRadius = majorRadius;
    this.minorRadius = minorRadius;
    this.orientation = orientation;
  }

  /**
   * 中心点を返す
   *
   * @return  中心点
   */
  public Vector2 getCenter() {
    return center;
  }

  /**
   * 長径を返す
   *
   * @return  長径
   */
  public double getMajorRadius() {
    return majorRadius;
  }

  /**
   * 短径を返す
   *
   * @return  短径
   */
  public double getMinorRadius() {
    return minorRadius;
  }

  /**
   * 向きを返す
   *
   * @return  向き
   */
  public double getOrientation() {
    return orientation;
  }
}
