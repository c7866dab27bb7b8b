package com.welterel.areader

/**
 * Parsing matches constant names via valueOf, not value. The two are identical here.
 */
enum class ActionType(val value: String) {
    WebPage("WebPage"),
    App("App"),
    Part("Part"),
    Player("Player"),
    Alert("Alert")
}
