package com.welterel.areader

public data class Button(
        public val upImageResourceName: Multilingual<String>,
        public val downImageResourceName: Multilingual<String>?,
        public val position: Point,
        public val size: Size,
        public val referencePoint: Point,
        public val action: Action?
) {
    /**
     * Either dimension alone or both. createButtonSize only builds these from non-negative values.
     */
    public sealed class Size {
        public class Width(public val value: Double): Size()
        public class Height(public val value: Double): Size()
        public class Both(public val value: com.welterel.areader.Size): Size()
    }
}
