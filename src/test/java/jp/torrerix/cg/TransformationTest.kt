/*
 * Checks how a node's matrix builds up from translate, scale and rotate calls, how push and pop
 * save and restore it, and how transformationToWorld composes the parent's matrix with the
 * child's. The apply helper maps a point through a matrix and rounds to nine decimals so that
 * exact list comparison works.
 */
package jp.torrerix.cg

import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector3
import jp.torrerix.math.Vector4
import org.junit.Assert.assertEquals
import org.junit.Test

/** Transformations of scene nodes: accumulated operations, push/pop, and world matrices. */
class TransformationTest {

    /**
     * Rounding turns leftovers such as cos(π/2) ≈ 6.1e-17 into 0.0.
     */
    private fun Matrix4x4.apply(x: Double, y: Double, z: Double): List<Double> =
        multiply(Vector4(x, y, z, 1.0)).let { v -> listOf(v.x, v.y, v.z).map { Math.round(it * 1e9) / 1e9 } }

    @Test
    fun operationsAccumulateAndPopRestoresThePushedTransformation() {
        val node = Node()
        node.translate(1.0, 0.0, 0.0)
        node.scale(2.0)
        // The last operation acts on the point first: (1,0,0) is scaled to (2,0,0), turned to
        // (0,2,0), then moved by 1 in x to (1,2,0).
        node.rotate(Math.PI / 2, Vector3(0.0, 0.0, 1.0))
        // Scaled, then turned about z; the translation is kept as it was.
        assertEquals(listOf(1.0, 2.0, 0.0), node.transformation.apply(1.0, 0.0, 0.0))

        val saved = node.transformation
        node.pushTransformation()
        node.translate(Vector3(0.0, 0.0, 5.0))
        node.scale(0.0)
        node.popTransformation()
        // Even a zero scale, which has no inverse, is undone by pop.
        assertEquals(saved, node.transformation)
    }

    @Test
    fun worldMatrixFollowsTheParentAndPushPop() {
        val parent = Node()
        val child = Node()
        parent.addChild(child)
        child.translate(1.0, 0.0, 0.0)
        assertEquals(listOf(1.0, 0.0, 0.0), child.transformationToWorld.apply(0.0, 0.0, 0.0))

        parent.translate(0.0, 3.0, 0.0)
        parent.scale(2.0)
        // The child's origin (1,0,0) is scaled by the parent to (2,0,0), then moved up 3 in y.
        assertEquals(listOf(2.0, 3.0, 0.0), child.transformationToWorld.apply(0.0, 0.0, 0.0))

        child.pushTransformation()
        child.translate(0.0, 0.0, 1.0)
        // The child's z move of 1 is scaled by the parent too, giving z 2.
        assertEquals(listOf(2.0, 3.0, 2.0), child.transformationToWorld.apply(0.0, 0.0, 0.0))
        child.popTransformation()
        assertEquals(listOf(2.0, 3.0, 0.0), child.transformationToWorld.apply(0.0, 0.0, 0.0))

        // A new parent takes the child in, and its moves reach the child.
        val other = Node()
        // Setting parent takes the child out of the old parent's list and into the new one's.
        child.parent = other
        assertEquals(listOf(emptyList<Node>(), listOf(child)), listOf(parent.children, other.children))
        other.translate(0.0, 0.0, 4.0)
        assertEquals(listOf(1.0, 0.0, 4.0), child.transformationToWorld.apply(0.0, 0.0, 0.0))
    }
}
