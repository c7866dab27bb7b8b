package jp.torrerix.math;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * a quadrilateral shape defined by 2D vectors of the rectangular coordinate.
 * @see Perspective
 */
public class Quad2 {
    private List<Vector2> vertices;

    /**
     * Creates a quadrilateral shape by the given vertices arranged clock-wise.
     * @param topLeft the top-left corner.
     * @param topRight the top-right corner.
     * @param bottomRight the bottom-right corner.
     * @param bottomLeft the bottom-left corner.
     */
    public Quad2(Vector2 topLeft, Vector2 topRight, Vector2 bottomRight, Vector2 bottomLeft) {
        // The list is fixed in size and rejects changes, but it holds the caller's own Vector2
        // objects in the order given. Perspective reads them as top-left, top-right, bottom-right,
        // bottom-left.
        vertices =
            Collections.unmodifiableList(Arrays.asList(new Vector2[] {
                topLeft, topRight, bottomRight, bottomLeft
            }));
    }

    /**
     * Retrieves an unmodifiable list of the vertices in the order given to the constructor: top-left, top-right,
     * bottom-right and bottom-left.
     * @return a list of points represents a quadrilateral shape.
     */
    public List<Vector2> getVertices() {
        return vertices;
    }

    @Override
    public String toString() {
        // Prints as [v0, v1, v2, v3], using each vertex's toString.
        StringBuilder s = new StringBuilder();
        s.append("[");
        boolean isFirst = true;
        for (Vector2 vertex : vertices) {
            if (isFirst) {
                isFirst = false;
            } else {
                s.append(", ");
            }
            s.append(vertex);
        }
        s.append("]");
        return s.toString();
    }
}
