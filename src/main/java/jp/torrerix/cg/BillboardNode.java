package jp.torrerix.cg;

import java.util.List;

import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

/**
 * Transformationを持ち子ノードを持つクラスであるとともに、
 * 自身の変換を伴うことなくTransformationToWorldの回転成分に対しカメラ視線方向の逆向きの回転が適用されることにより、
 * 常にカメラの視線方向を向くように変換するクラス。
 *
 * xyStickingRateプロパティで回転の補間率を制御することが出来る。
 */
public class BillboardNode extends Node {

    /**
     * 空のノードを作成する。xyStickingRateは0。
     */
    public BillboardNode() {}

    /**
     * 与えられた要素を子とするノードを作成する。
     *
     * @param element Elementオブジェクト
     */
    public BillboardNode(Element element) {
        super(element);
    }

    /**
     * New node with given elements as its children.
     * @see Node#Node(List)
     * @param elements List of elements to be added to the new node's children
     */
    public BillboardNode(List<Element> elements) { super(elements); }

    /**
     * New node with given node as its child.
     * @see Node#Node(Node)
     * @param node Node to be added as a child of this node
     */
    public BillboardNode(Node node) {
        super(node);
    }

    /**
     * xyStickingRateの値を返す。
     * @return xyStickingRateの値
     */
    public double getXyStickingRate() {
        return xyStickingRate;
    }

    /**
     * Sets the rate used to interpolate between the billboard rotation (0)
     * and the node's own rotation (1).
     *
     * @param xyStickingRate the interpolation rate
     */
    public void setXyStickingRate(double xyStickingRate) {
        this.xyStickingRate = xyStickingRate;
    }

    /**
     * Keeps the world translation and turns the rotation toward the node's flipped z axis, blended
     * with xyStickingRate (0 gives the full billboard, 1 gives the node's own rotation).
     */
    @Override
    public Matrix4x4 getTransformationToWorld() {
        Matrix4x4 transform = super.getTransformationToWorld();
        Vector3 translation = transform.extractTranslation3();
        Matrix3x3 rot1 = transform.extract3x3();
        // Negating y and z is a 180-degree turn about x, so dir2 points along the node's negative
        // z axis.
        Matrix3x3 rot2 = getTransformation().extract3x3().multiply(new Matrix3x3(
            1, 0, 0,
            0, -1, 0,
            0, 0, -1
        ));
        // Rotate the world z axis onto the node's flipped z axis, then blend by xyStickingRate.
        Vector3 dir1 = rot1.multiply(new Vector3(0, 0, 1));
        Vector3 dir2 = rot2.multiply(new Vector3(0, 0, 1));
        double angle = dir1.getAngleBetween(dir2);
        // The axis is zero when dir1 and dir2 are parallel.
        Vector3 axis = dir1.getCrossProduct(dir2);
        try {
            Matrix3x3 correction = Matrix3x3.getRotation(angle, axis);
            rot1 = correction.multiply(rot1);
        } catch (jp.torrerix.math.IllegalArgumentException e) {}
        Matrix3x3 result = Matrix3x3.interpolateRotations(rot1, rot2, xyStickingRate);
        // Only the rotation is replaced; the translation comes from the world transform.
        return Matrix4x4.getTransformation3(result, translation);
    }


    /**
     * Defaults to 0.
     */
    private double xyStickingRate;
}
