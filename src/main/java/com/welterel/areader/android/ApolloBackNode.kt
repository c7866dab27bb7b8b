/*
 * A scene node that drives ApolloBackContent with a real-time player lasting 36 seconds. Each
 * recursive transformation push advances the content to the player's current time.
 */
package com.welterel.areader.android

import jp.torrerix.cg.ActualTimePlayer
import jp.torrerix.cg.Node
import jp.torrerix.cg.Player
import jp.torrerix.cg.Texture

internal class ApolloBackNode(textures: List<Texture>): Node() {
    private val duration = 72.0 / 2.0

    val player: Player = ActualTimePlayer(duration)

    private var content: ApolloBackContent = ApolloBackContent(this, textures)

    override fun pushAnimatedTransformationRecursively() {
        super.pushAnimatedTransformationRecursively()
        content.update(player.currentTime)
    }
}
