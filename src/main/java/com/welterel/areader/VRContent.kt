package com.welterel.areader

class VRContent(
    remoteDirectoryUrl: String,
    localDirectoryName: String,
    name: Multilingual<String>,
    buttons: List<Button>,
    alert: Alert?,
    val initialPartSelectable: Boolean,
    val partSelectable: Boolean,
    val parts: List<Part>
) : Content(remoteDirectoryUrl, localDirectoryName, name, buttons, alert) {
    class Part(
        val id: String,
        val resourceName: Multilingual<String>,
        val resourceType: Style,
        val initialVisualStyle: Style,
        val supportedMode: SupportedMode,
        val numberOfLoops: Int,
        val completion: Completion?,
        val button: Button?,
        val jump: Jump?,
        val focuses: List<Focus>?
    ) {
        enum class Style {
            Monocular,
            Binocular
        }

        /**
         * Unlike Style, this adds Both, for parts usable in either mode.
         */
        enum class SupportedMode {
            Monocular,
            Binocular,
            Both
        }

        class Completion(val action: Action)
        class Button(val action: Action)
        class Jump(val action: Action)
        class Focus(
            val point: Point,
            val action: Action,
            val iconType: IconType
        ) {
            /**
             * Every point exposes xLeft and xRight, so callers read per-eye x the same way for
             * both kinds.
             */
            sealed class Point(val y: Double, val allowableAngle: Double) {
                abstract val xLeft: Double
                abstract val xRight: Double
                /**
                 * One x serves both eyes, so xLeft and xRight always return the same value.
                 */
                class Monocular(val x: Double, y: Double, allowableAngle: Double) : Point(y, allowableAngle) {
                    override val xLeft: Double
                        get() = x
                    override val xRight: Double
                        get() = x
                }

                class Binocular(override val xLeft: Double, override val xRight: Double, y: Double, allowableAngle: Double) : Point(y, allowableAngle)
            }

            /**
             * Each value string equals the constant's name, e.g. Play has "Play".
             */
            enum class IconType(val value: String) {
                Play("Play"),
                Pause("Pause"),
                Both("Both"),
                Top("Top"),
                Back("Back"),
                Next("Next"),
                Warp("Warp")
            }
        }
    }
}
