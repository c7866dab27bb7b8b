/*
 * Applies a newly selected content part to the VR activity: it records the part as current, swaps
 * the scene texture, rebuilds the focus markers and refreshes the on-screen controls. The scene
 * file is resolved for the preferred languages, and if it is missing nothing past that check runs.
 * An .mp4 resource gets a prepared MediaPlayer wrapped in a texture animator that reports to the
 * activity; any other resource is loaded as a still image. Each focus point yields one copied,
 * translated node for the left focus node and one for the right, and all view updates run in one
 * block on the UI thread.
 */
package com.welterel.areader.android

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Build
import android.view.View
import com.welterel.areader.PartAction
import com.welterel.areader.VRContent
import java.io.FileInputStream
import jp.torrerix.cg.MediaPlayerTextureAnimator
import jp.torrerix.cg.Node
import jp.torrerix.math.Vector3

internal class PartSelectionHandler(private val vrActivity: VRActivity) : Function1<VRContent.Part, Unit> {

    override fun invoke(part: VRContent.Part) {
        // Set before the resource check, so currentPart changes even when the file is missing and
        // the rest is skipped.
        vrActivity.currentPart = VRActivity.Part(part)

        var sceneResource = vrActivity.service.createResourceManager().resourceFile(vrActivity.contentId, part.resourceName[vrActivity.preferredLanguages])
        if (sceneResource.exists()) {
            // The old video is paused and released before its animator is dropped, so it neither
            // keeps playing nor holds its decoder.
            vrActivity.textureAnimator?.let { animator -> animator.player?.let { player -> player.pause(); player.release() } }
            vrActivity.textureAnimator = null

            // The .mp4 suffix alone decides between video and still image; the same test is
            // repeated below for the playback controls.
            if (part.resourceName[vrActivity.preferredLanguages].endsWith(".mp4")) {
                // The thumbnail is taken before the player is set up and is later passed to
                // adjustTextCoords for the video's texture coordinates.
                val thumbnailImage = vrActivity.thumbnailImageFromVideo(sceneResource)

                val mediaPlayer = MediaPlayer()
                try {
                    // On JELLY_BEAN_MR1 and later the file path is passed directly; older versions
                    // open the file and hand over its descriptor instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mediaPlayer.reset()
                        mediaPlayer.setDataSource(sceneResource.path)
                        mediaPlayer.prepare()
                    } else {
                        val fileInputStream = FileInputStream(sceneResource)
                        // use closes the stream as soon as setDataSource returns, before prepare
                        // runs.
                        fileInputStream.use { mediaPlayer.setDataSource(it.fd) }
                        mediaPlayer.prepare()
                    }
                } catch (e: Exception) {
                    // A load failure frees the player and sends the activity back.
                    mediaPlayer.release()
                    vrActivity.doTransition(Transition.Back())
                    return
                }

                // The Android player is wrapped for the engine, given the activity as delegate and
                // the part's loop count before the animator is published on the activity.
                val textureAnimator = MediaPlayerTextureAnimator(jp.torrerix.cg.MediaPlayer(mediaPlayer))
                textureAnimator.player.delegate = vrActivity
                textureAnimator.player.numberOfLoops = part.numberOfLoops
                vrActivity.textureAnimator = textureAnimator

                vrActivity.adjustTextCoords(thumbnailImage, part.resourceType)
                // The new video's duration is pushed to the activity's duration subject.
                vrActivity.durationBehaviorSubject.onNext(textureAnimator.player.duration)
                vrActivity.firstPlay = true
            } else {
                val backgroundImage = vrActivity.loadImageFrom(sceneResource)
                vrActivity.textureAnimator = null

                // Still images fit the texture coordinates to the loaded bitmap instead of a video
                // thumbnail.
                vrActivity.adjustTextCoords(backgroundImage, part.resourceType)
            }

            // Copies the node and translates the copy, leaving the node built by focusNode
            // untouched.
            val moveNode: (Node, Vector3) -> Node = { node, sphereCoord ->
                val moved = Node(node)
                moved.translate(
                        sphereCoord.x,
                        sphereCoord.y,
                        sphereCoord.z)
                moved
            }

            // Both focus nodes are emptied first so markers from an earlier part don't pile up; a
            // part whose focuses are null ends with none.
            vrActivity.renderObject.focusLeftNode.removeAllChildren()
            vrActivity.renderObject.focusRightNode.removeAllChildren()
            part.focuses?.forEach {
                // One (theta, phi) pair per side: index 0 feeds the left node and index 1 the
                // right.
                val point2ds = it.point.geographicCoords()
                val thetas = point2ds.map { it.first }
                // Phi becomes pi/2 - phi; for example phi 0 gives pi/2 and phi pi/2 gives 0.
                val phis = point2ds.map { -(it.second - Math.PI / 2) }
                val resourceName = vrActivity.iconTypeToResourceName(it.iconType)
                // The icon is looked up by name at runtime among this package's drawables.
                val identifier = vrActivity.resources.getIdentifier(resourceName, "drawable", vrActivity.packageName)
                val iconImage = BitmapFactory.decodeResource(vrActivity.resources, identifier)

                val leftImageNode = it.focusNode(iconImage, thetas[0], phis[0])
                val rightImageNode = it.focusNode(iconImage, thetas[1], phis[1])

                // The model coordinates keep the same left-then-right order and become each copied
                // node's translation.
                val modelCoords = it.point.mapCoordsToModelCoords()
                val leftSphereCoord = modelCoords[0].modelCoordToSphereCoord()
                val rightSphereCoord = modelCoords[1].modelCoordToSphereCoord()

                vrActivity.renderObject.focusLeftNode.addChild(moveNode(leftImageNode, leftSphereCoord))
                vrActivity.renderObject.focusRightNode.addChild(moveNode(rightImageNode, rightSphereCoord))
            }

            // View changes must happen on the UI thread; this block uses the part captured from
            // this call.
            vrActivity.runOnUiThread {
                // Part switching needs more than one part and either selectable content or a
                // button whose action is a PartAction.
                vrActivity.switchPartButton.isEnabled = vrActivity.content.parts.size > 1 && (vrActivity.content.partSelectable || part.button?.action is PartAction)
                // Identity check: the style button is enabled only when the part supports Both
                // modes.
                vrActivity.switchStyleButton.isEnabled = part.supportedMode === VRContent.Part.SupportedMode.Both

                // 1: jump only, 2: focus only, 3: both
                var actionIndicator = 0

                if (part.jump == null) {
                    vrActivity.jumpIndicatorView.visibility = View.GONE
                } else {
                    vrActivity.jumpIndicatorView.visibility = View.VISIBLE
                    actionIndicator += 1
                }

                if (part.focuses == null) {
                    vrActivity.focusIndicatorView.visibility = View.GONE
                } else {
                    vrActivity.focusIndicatorView.visibility = View.VISIBLE
                    actionIndicator += 2
                }

                // This matches actionIndicator being 0, so the when below only ever sees 1, 2 or
                // 3.
                if (part.jump == null && part.focuses == null) {
                    vrActivity.actionIndicatorView.visibility = View.GONE
                } else {
                    when (actionIndicator) {
                        1 -> {
                            vrActivity.actionIndicatorImageViewLeft.setImageResource(R.drawable.vr_action_indicator_jump)
                            vrActivity.actionIndicatorImageViewRight.setImageResource(R.drawable.vr_action_indicator_jump)
                            vrActivity.actionIndicatorImageViewCenter.setImageResource(R.drawable.vr_action_indicator_jump)
                        }
                        2 -> {
                            vrActivity.actionIndicatorImageViewLeft.setImageResource(R.drawable.vr_action_indicator_focus)
                            vrActivity.actionIndicatorImageViewRight.setImageResource(R.drawable.vr_action_indicator_focus)
                            vrActivity.actionIndicatorImageViewCenter.setImageResource(R.drawable.vr_action_indicator_focus)
                        }
                        3 -> {
                            vrActivity.actionIndicatorImageViewLeft.setImageResource(R.drawable.vr_action_indicator_both)
                            vrActivity.actionIndicatorImageViewRight.setImageResource(R.drawable.vr_action_indicator_both)
                            vrActivity.actionIndicatorImageViewCenter.setImageResource(R.drawable.vr_action_indicator_both)
                        }
                    }

                    // An earlier part's fade left the alpha at 0.
                    vrActivity.actionIndicatorView.alpha = 1.0f
                    vrActivity.actionIndicatorView.visibility = View.VISIBLE

                    // After actionIndicatorAnimateDelay the indicator fades over
                    // actionIndicatorAnimateDuration and is then set GONE, so it stops taking
                    // layout space.
                    vrActivity.actionIndicatorView.animate()
                            .alpha(0.0f)
                            .setStartDelay(actionIndicatorAnimateDelay)
                            .setDuration(actionIndicatorAnimateDuration)
                            .withEndAction{ vrActivity.actionIndicatorView.visibility = View.GONE }
                            .start()
                }

                // Playback controls are enabled and the seek bar shown only for .mp4 parts.
                var isVideoResource = part.resourceName[vrActivity.preferredLanguages].endsWith(".mp4")

                vrActivity.playOrPauseButton.isEnabled = isVideoResource
                vrActivity.seekBarContainer.visibility = if (!isVideoResource) View.GONE else View.VISIBLE
            }
        }
    }

}
