package com.welterel.areader.android

import jp.torrerix.cg.Player

internal class PlayerFinishDelegate(
    val player: Player,
    val owner: ARActivity.Content.Player)
        : Player.Delegate
{
    override fun didLoop(_player: Player) {
    }

    override fun didFinishPlaying(_player: Player) {
        // finishCount is -1 before the first play() and 0 after the set has completed, so finish
        // callbacks that arrive then are ignored.
        if (owner.finishCount <= 0) {
            return
        }

        val isFinished = owner.playerToFinished[player]!!

        // A repeated finish callback for one player must not decrement finishCount twice.
        if (!isFinished) {
            owner.playerToFinished[player] = true

            owner.finishCount--

            if (owner.finishCount == 0) {
                // Completion is reported once the last player has finished.
                owner.post {
                    owner._isPlaying = false
                    owner._completed.onNext(Unit)
                }
            }
        }
    }
}
