package com.welterel.areader

/**
 * Name, buttons and alert go to Content. All other fields are AR-specific, and every nullable one
 * may be left null.
 */
class AR3DContent(
    remoteDirectoryUrl: String, localDirectoryName: String,
    name: Multilingual<String>, buttons: List<Button>, alert: Alert?,
    val target: Target,
    val extraNavigationImageResourceName: Multilingual<String>?,
    val cgObjects: List<CGObject>,
    val arTransformation: Matrix4x4,
    val viewerTransformation: Matrix4x4,
    val minScale: Double,
    val maxScale: Double,
    val event: Event?,
    val lighting: Lighting?,
    val backgroundColor: Color?,
    val contentSelectionType: ContentSelectionType?,
    val sensorComplement: SensorComplement?,
    val action: Action?,
    val navigationMessage: Multilingual<String>?
    ) : Content(remoteDirectoryUrl, localDirectoryName, name, buttons, alert) {
    class SensorComplement {

    }

    data class Lighting(
        val always: Boolean
    )
    /**
     * Tap and DoubleTap each carry an Action: either Viewer, or Special with an identifier string.
     */
    sealed class Event {
        sealed class Action {
            class Viewer: Action()
            class Special(val identifier: String): Action()
        }
        class Tap(val action: Action): Event()
        class DoubleTap(val action: Action): Event()
    }
    sealed class Target {
        enum class Mode {
            Black,
            White,
            BlackEdge,
            WhiteEdge
        }
        class TexturedRect(val resourceName: Multilingual<String>, mode: Mode): Target()
        class CodedRect: Target()
        class FeaturePoints(val resourceName: Multilingual<String>): Target()
        class Sensor: Target()
    }
    /**
     * Each value string is identical to its constant's name.
     */
    enum class ContentSelectionType(val value: String) {
        Switch("Switch"),
        List("List"),
    }
}
