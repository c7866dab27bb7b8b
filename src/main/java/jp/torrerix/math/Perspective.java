package jp.torrerix.math;

/**
 * The class handles a distortion by the perspective quadrilateral transformation.<br>
 * <br>
 * A quadrilateral field structure is defined for the specified quadrilateral shape.
 * A generic point in the field coordinate can be calculated and converted to the generic point in the space coordinate
 * by the perspective quadrilateral transformation.
 */
public class Perspective {
    /**
     * the left-top point.
     */
    private Vector2 vertex00;

    /**
     * the right-top point.
     */
    private Vector2 vertex10;

    /**
     * the right-bottom point.
     */
    private Vector2 vertex11;

    /**
     * the left-bottom point.
     */
    private Vector2 vertex01;

    /** the line vertex00 -> vertex10. */
    private Line2 ab;

    /** the line vertex00 -> vertex01. */
    private Line2 ad;

    /**
     * Vanishing points: xInf is where ab meets dc, and yInf is where ad meets bc.
     */
    private Vector2 xInf;
    private Vector2 yInf;

    /**
     * True when vertex00 is farther from xInf than vertex10. lx is the farther distance, lx1 the
     * side length between the two vertices, and ax the nearer distance divided by lx1; for
     * example, distances 3 and 2 give lx = 3, lx1 = 1 and ax = 2. Equal distances make lx1 zero
     * and ax not finite.
     */
    private boolean xPositive;
    private double lx;
    private double lx1;
    private double ax;

    private boolean yPositive;
    private double ly;
    private double ly1;
    private double ay;

    /**
     * Creates a perspective converter with a quad2.
     * @param quad the quadrilateral shape.
     * @throws IllegalArgumentException if a line can't be made through the vertices.
     */
    public Perspective(final Quad2 quad) throws IllegalArgumentException {
        // Vertices 0 to 3 of the quad become a, b, c and d.
        this(quad.getVertices().get(0), quad.getVertices().get(1), quad.getVertices().get(2), quad.getVertices().get(3));
    }

    /**
     * Creates a perspective converter which converts the point distortion according to the given 4 coordinate points.
     * @param a the left-top 2D vector (0, 0).
     * @param b the right-top 2D vector (1, 0).
     * @param c the right-bottom 2D vector (1, 1).
     * @param d the left-bottom 2D vector (0, 1).
     * @throws IllegalArgumentException if a line can't be made through the given points.
     */
    public Perspective(final Vector2 a, final Vector2 b, final Vector2 c, final Vector2 d)
        throws IllegalArgumentException {
        vertex00 = a;
        vertex10 = b;
        vertex11 = c;
        vertex01 = d;
        ab = new Line2(vertex00, vertex10);
        final Line2 dc = new Line2(vertex01, vertex11);
        ad = new Line2(vertex00, vertex01);
        final Line2 bc = new Line2(vertex10, vertex11);
        xInf = Line2.getIntersection(ab, dc);
        yInf = Line2.getIntersection(ad, bc);
        final double ax0 = vertex00.getDistance(xInf);
        final double ax1 = vertex10.getDistance(xInf);
        final double ay0 = vertex00.getDistance(yInf);
        final double ay1 = vertex01.getDistance(yInf);
        xPositive = ax0 > ax1;
        if (xPositive) {
            lx = ax0;
            lx1 = ax0 - ax1;
            ax = ax0 / lx1 - 1.0;
        } else {
            lx = ax1;
            lx1 = ax1 - ax0;
            ax = ax1 / lx1 - 1.0;
        }
        // Parallel sides have no vanishing point (xInf is not finite): the side is then divided
        // evenly, lx1 being its length.
        if (!xInf.isFinite()) {
            lx1 = vertex00.getDistance(vertex10);
        }
        yPositive = ay0 > ay1;
        if (yPositive) {
            ly = ay0;
            ly1 = ay0 - ay1;
            ay = ay0 / ly1 - 1.0;
        } else {
            ly = ay1;
            ly1 = ay1 - ay0;
            ay = ay1 / ly1 - 1.0;
        }
        if (!yInf.isFinite()) {
            ly1 = vertex00.getDistance(vertex01);
        }
    }

    /**
     * Retrieves the first vertex of Quad2. It corresponds to (0, 0) in the field coordinate.
     * @return the first vertex of Quad2.
     */
    public Vector2 getVertex00() {
        return vertex00;
    }

    /**
     * Retrieves the second vertex of Quad2. It corresponds to (1, 0) in the field coordinate.
     * @return the second vertex of Quad2.
     */
    public Vector2 getVertex10() {
        return vertex10;
    }

    /**
     * Retrieves the third vertex of Quad2. It corresponds to (1, 1) in the field coordinate.
     * @return the third vertex of Quad2.
     */
    public Vector2 getVertex11() {
        return vertex11;
    }

    /**
     * Retrieves the fourth vertex of Quad2. It corresponds to (0, 1) in the field coordinate.
     * @return the fourth vertex of Quad2.
     */
    public Vector2 getVertex01() {
        return vertex01;
    }

    /**
     * Converts a point in the virtual field coordinate to the corresponding point in the world coordinate.
     * @param fieldPoint the virtual field coordinate point.
     * @return the corresponding point to the virtual field coordinate.
     */
    public Vector2 getConvertedPoint(final Vector2 fieldPoint) {
        double x = fieldPoint.x;
        double y = fieldPoint.y;
        // Mirrors the coordinate so the formula below always measures from the vertex farther from
        // the vanishing point.
        if (!xPositive) {
            x = -x + 1.0;
        }
        if (!yPositive) {
            y = -y + 1.0;
        }
        // Gives a foreshortened distance along the side. With lx = 3 and ax = 2, x = 0 gives 0, x
        // = 1 gives lx1 = 1, and x = 0.5 gives 0.6.
        final double cx1 = xInf.isFinite() ? lx * (x / (ax + x)) : lx1 * x;
        final double cy1 = yInf.isFinite() ? ly * (y / (ay + y)) : ly1 * y;
        double cx = cx1;
        // Converts the distance back to one measured from vertex00.
        if (!xPositive) {
            cx = -(cx1 - lx1);
        }
        double cy = cy1;
        if (!yPositive) {
            cy = -(cy1 - ly1);
        }
        final Vector2 xx = vertex00.add(ab.getDirection().multiply(cx));
        final Vector2 yy = vertex00.add(ad.getDirection().multiply(cy));
        // The result is where the line from xx toward yInf crosses the line from yy toward xInf.
        // Without a vanishing point, that line runs parallel to the sides.
        Line2 xxyInf;
        Line2 yyxInf;
        try {
            xxyInf = new Line2(xx, yInf.isFinite() ? yInf : xx.add(ad.getDirection()));
            yyxInf = new Line2(yy, xInf.isFinite() ? xInf : yy.add(ab.getDirection()));
        } catch (final IllegalArgumentException e) {
            // An IllegalArgumentException from Line2 becomes an Error here instead of being passed
            // on.
            throw new Error("Never happens.", e);
        }
        return Line2.getIntersection(xxyInf, yyxInf);
    }
}
