/*
 * Draws one frame of AR content from a viewer state. If there is a background quad, both GL
 * matrices are first reset and the quad is drawn; then the AR view's projection is loaded. The
 * state's transforms are written into a chain of nodes (root, modeling, scaling, rotation) and the
 * root is rendered. Lighting on each object's render settings is switched on before drawing and
 * forced off afterwards, with GL_LIGHT0 enabled only in between. Each object's node is pushed,
 * animated, rendered and popped, so animation offsets never pile up from one frame to the next.
 */
package com.welterel.areader.android

import android.opengl.GLES10.*

import com.welterel.areader.CGObject
import com.welterel.areader.cgObjects

import jp.torrerix.cg.Quad
import jp.torrerix.cg.StandardRenderSetting
import jp.torrerix.math.Matrix4x4
import jp.torrerix.math.Vector3
import jp.torrerix.math.Vector4

import kotlin.math.PI

/**
 * Per-frame render callback. It draws the optional background, then the 3D content under the AR
 * projection. Per-object animations are applied only while the state carries viewingTransformation.
 */
internal class AR3DContentRenderer(
    private val presenter: AR3DContentPresenter,
    private val backgroundQuad: Quad?,
    private val content: AR.AR3DContent,
    private val activityContent: ARActivity.Content,
    private val visibility: NodeVisibilityFilter
) : (AR3DContentViewer.State) -> Unit {
    override fun invoke(state: AR3DContentViewer.State) {
        // Destructuring takes State's component1 to component4 by position, so reordering those
        // components changes which value lands in which name.
        val (viewingTransformation, modeling, scale, rotation) = state

        // With both matrices at identity, the quad's coordinates act directly as clip-space
        // coordinates and do not depend on the camera pose.
        if (backgroundQuad != null) {
            glMatrixMode(GL_PROJECTION)
            glLoadIdentity()
            glMatrixMode(GL_MODELVIEW)
            glLoadIdentity()
            backgroundQuad.render()
        }

        glMatrixMode(GL_PROJECTION)
        // The modelview is then cleared so nothing left from the background pass affects the
        // content; pose and model transforms reach the scene only through the node transformations
        // set below.
        glLoadMatrixf(presenter.arView.getGLProjection(), 0)
        glMatrixMode(GL_MODELVIEW)
        glLoadIdentity()

        // The same flag drives the cleanup at the end of the frame, so exactly what is switched on
        // here is switched off there.
        val lighted = content.content.lighting != null && presenter.activity.lightingSwitch.isChecked()

        if (lighted) {
            glEnable(GL_LIGHT0)

            // Objects are flattened from each top-level entry; the !! throws if any flattened
            // object has no node in cgObjectToNode.
            content.content.cgObjects
                .flatMap { it.cgObjects }
                .forEach { cgObject ->
                    val node = activityContent.cgObjectToNode[cgObject]!!
                    for (element in node.elements) {
                        val setting = element.setting as? StandardRenderSetting
                        if (setting != null) {
                             // Each object's own lighted flag is copied onto every
                             // StandardRenderSetting element of its node; elements with other
                             // setting types keep their current value.
                             setting.isLightingEnabled = cgObject.lighted
                        }
                    }
                }
        }

        content.content.cgObjects
            .flatMap { it.cgObjects }
            .forEach { cgObject ->
                val node = activityContent.cgObjectToNode[cgObject]!!
                // This runs every frame before the animations below, so a Special "Visible"
                // animation can override the filter's result for the same frame.
                node.isEnabled = visibility(cgObject)
            }

        // With no viewingTransformation, the root node keeps its previous transformation and nothing is
        // rendered below.
        if (viewingTransformation != null) {
            activityContent.node.transformation = viewingTransformation
        }
        // These are set even when viewingTransformation is null. The uniform scaling is built from
        // one scalar, so scale 2 gives diagonal factors (2, 2, 2).
        activityContent.modelingNode.transformation = modeling
        activityContent.scalingNode.transformation = Matrix4x4.getScaling3(Vector3(scale, scale, scale))
        activityContent.rotationNode.transformation = rotation

        // Each Special identifier below reads exactly one of these keys from
        // state.additionalValues; if the entry is missing, the !! throws.
        val earthRevolutionSunRotation = EarthRevolutionAR3DContentViewer.sunRotationKey
        val earthRevolutionEarthRevolution =
            EarthRevolutionAR3DContentViewer.earthRevolutionKey
        val earthRevolutionEarthRotation =
            EarthRevolutionAR3DContentViewer.earthRotationKey
        val earthRevolutionJapanIndicatorVisible =
            EarthRevolutionAR3DContentViewer.japanIndicatorVisibleKey

        val moonPhaseRevolution = MoonPhaseAR3DContentViewer.revolutionKey
        val moonPhaseRotation = MoonPhaseAR3DContentViewer.rotationKey

        val earthRotationRotation = EarthRotationAR3DContentViewer.rotationKey
        val earthRotationPrecession = EarthRotationAR3DContentViewer.precessionKey
        val earthRotationNormalRotationVisible =
            EarthRotationAR3DContentViewer.normalRotationVisibleKey
        val earthRotationHighSpeedRotationVisible =
            EarthRotationAR3DContentViewer.highSpeedRotationVisibleKey

        if (viewingTransformation != null) {
            for ((cgObject, node) in activityContent.cgObjectToNode) {
                // Every node in the map is pushed, including nodes without an animation, so that
                // the pop loop after rendering stays paired one-to-one and restores each
                // pre-animation transformation.
                node.pushTransformation()

                val animation = cgObject.animation
                if (animation != null) {
                    if (animation is CGObject.Animation.Rotation) {
                        if (true) {
                            // This is the elapsed fraction of one period, wrapped to [0, 1). For
                            // example, elapsedTime 7.5 with period 2 gives periods 3.75, fraction 0.75, and a
                            // rotation of 1.5π.
                            val periods = state.elapsedTime / animation.period
                            val fraction = periods - Math.floor(periods)
                            // The angle is in radians; the fraction keeps it inside one turn.
                            node.rotate(fraction * 2 * PI, animation.axis.mathVector)
                        }
                    } else if (animation is CGObject.Animation.Revolution) {
                        if (true) {
                            // The angle is not wrapped: it is elapsedTime·2π/period +
                            // initialPhase. For example, elapsedTime 1, period 4 and phase 0 give
                            // π/2, and the point (radius, 0, 0) rotated by π/2 about the axis
                            // becomes the translation.
                            val elapsedAngle = state.elapsedTime * 2 * PI
                            val phase = animation.initialPhase
                            val rot = Matrix4x4.getRotation3(
                                elapsedAngle / animation.period + phase,
                                animation.axis.mathVector
                            )
                            // The w component of 1 makes the vector a point, so the rotated x, y
                            // and z give the orbit position directly.
                            val r = rot.multiply(Vector4(animation.radius, 0.0, 0.0, 1.0))
                            node.translate(r.x, r.y, r.z)
                        }
                    } else if (animation is CGObject.Animation.Special) {
                        // Identifiers are matched as exact strings; any identifier without a
                        // branch here throws Error, so new Special identifiers in content need a
                        // matching case.
                        when (animation.identifier) {
                            "EarthRevolution.Sun.Rotation" ->
                                if (true) {
                                    // The angle comes precomputed from the viewer through the
                                    // state, and the rotation is about the node's z axis; the
                                    // other angle cases below follow the same pattern.
                                    val angle =
                                        state.additionalValues[earthRevolutionSunRotation]?.double!!
                                    node.rotate(angle, Vector3(0.0, 0.0, 1.0))
                                }

                            "EarthRevolution.Earth.Revolution" ->
                                if (true) {
                                    // The offset is a ready-made translation vector taken from the
                                    // state, not computed here.
                                    val offset = state
                                        .additionalValues[earthRevolutionEarthRevolution]?.vector3!!
                                    node.translate(offset)
                                }

                            "EarthRevolution.Earth.Rotation" ->
                                if (true) {
                                    val angle =
                                        state.additionalValues[earthRevolutionEarthRotation]?.double!!
                                    node.rotate(angle, Vector3(0.0, 0.0, 1.0))
                                }

                            "EarthRevolution.JapanIndicator.Visible" ->
                                if (true) {
                                    val visible = state
                                        .additionalValues[earthRevolutionJapanIndicatorVisible]?.boolean!!
                                    // This replaces the value the visibility filter set earlier in
                                    // this frame.
                                    node.isEnabled = visible
                                }

                            "MoonPhase.Rotation" ->
                                if (true) {
                                    val angle = state
                                        .additionalValues[moonPhaseRotation]?.double!!
                                    node.rotate(angle, Vector3(0.0, 0.0, 1.0))
                                }

                            "MoonPhase.Revolution" ->
                                if (true) {
                                    val offset = state
                                        .additionalValues[moonPhaseRevolution]?.vector3!!
                                    node.translate(offset)
                                }

                            "EarthRotation.Rotation" ->
                                if (true) {
                                    val angle =
                                        state.additionalValues[earthRotationRotation]?.double!!
                                    node.rotate(angle, Vector3(0.0, 0.0, 1.0))
                                }

                            "EarthRotation.Precession" ->
                                if (true) {
                                    val angle =
                                        state.additionalValues[earthRotationPrecession]?.double!!
                                    node.rotate(angle, Vector3(0.0, 0.0, 1.0))
                                }

                            "EarthRotation.NormalRotation.Visible" ->
                                if (true) {
                                    val visible = state
                                        .additionalValues[earthRotationNormalRotationVisible]?.boolean!!
                                    node.isEnabled = visible
                                }

                            "EarthRotation.HighSppedRotation.Visible" ->
                                if (true) {
                                    val visible = state
                                        .additionalValues[earthRotationHighSpeedRotationVisible]?.boolean!!
                                    node.isEnabled = visible
                                }

                            else ->
                                throw Error("Unsupported")
                        }
                    }
                }
            }

            // Rendering must happen after every node has been animated and before the pops, or the
            // animation offsets would not be drawn.
            activityContent.node.render()

            // Popping every node undoes this frame's rotate and translate calls, so the next frame
            // starts from the same base transformations.
            for ((_, node) in activityContent.cgObjectToNode) {
                node.popTransformation()
            }
        }

        if (lighted) {
            content.content.cgObjects
                .flatMap { it.cgObjects }
                .forEach { cgObject ->
                    val node = activityContent.cgObjectToNode[cgObject]!!
                    for (element in node.elements) {
                        val setting = element.setting as? StandardRenderSetting
                        if (setting != null) {
                            // Lighting is forced off rather than restored to earlier values; the
                            // next lighted frame sets each object's flag again.
                            setting.isLightingEnabled = false
                        }
                    }
                }
            // Disabling the light keeps GL drawing that happens after this callback unlit.
            glDisable(GL_LIGHT0)
        }
    }
}
