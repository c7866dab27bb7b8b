package com.welterel.areader

class PlayerAction(val controlType: Type): Action() {
    /**
     * Parsing uses the constant name via valueOf. Keep each value equal to its name.
     */
    enum class Type(val value: String) {
        Play("Play"),
        Pause("Pause"),
        Both("Both"),
        Close("Close")
    }
}
