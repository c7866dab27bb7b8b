/*
 * A scene node that drives ApolloContent from a real-time player. Each time animated transforms
 * are pushed, it runs the base pass first and then advances the content to the player's current
 * time.
 */
package com.welterel.areader.android

import jp.torrerix.cg.ActualTimePlayer
import jp.torrerix.cg.Node
import jp.torrerix.cg.Player
import jp.torrerix.cg.Texture

class ApolloNode(textures: List<Texture>) : Node() {

    private val duration = 1.0e100

    private val content: ApolloContent

    val player: Player = ActualTimePlayer(duration)

    init {
        content = ApolloContent(this, textures)
    }

    override fun pushAnimatedTransformationRecursively() {
        super.pushAnimatedTransformationRecursively()
        content.update(player.currentTime)
    }

}
