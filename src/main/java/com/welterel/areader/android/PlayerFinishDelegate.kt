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
        // Throws if this player was never registered in playerToFinished.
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
