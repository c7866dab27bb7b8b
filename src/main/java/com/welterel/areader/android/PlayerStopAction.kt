/*
 * Wraps the player's stop call as a function value that takes no arguments.
 */
package com.welterel.areader.android

internal class PlayerStopAction(
    private val player: ARActivity.Content.Player
) : () -> Unit {
    override fun invoke() {
        player.stop()
    }
}
