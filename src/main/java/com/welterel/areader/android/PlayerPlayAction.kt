/*
 * Starts the player whenever it is invoked, ignoring the Boolean argument, null included.
 */
package com.welterel.areader.android

internal class PlayerPlayAction(
    private val player: ARActivity.Content.Player
) : (Boolean?) -> Unit {
    override fun invoke(ignored: Boolean?) {
        player.play()
    }
}
