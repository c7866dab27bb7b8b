package com.welterel.areader.android

import com.welterel.areader.AR3DContent
import com.welterel.areader.ActionContent
import com.welterel.areader.Button
import com.welterel.areader.CGObject
import com.welterel.areader.Content
import com.welterel.areader.Language
import com.welterel.areader.MovieContent
import com.welterel.areader.SpecialContent
import com.welterel.areader.VRContent

internal val <C : Content> Identified<C>.content: C
    get() = value

/**
 * Order is button resources first, then the content's own; any Content subtype not listed below
 * throws an Error.
 */
private fun resourceNames(content: Content, preferredLanguages: List<Language>): List<String> {
        val buttonResourceNames = content.buttons.flatMap { resourceNames(it, preferredLanguages) }
        val additionalResourceNames = when (content) {
            is AR3DContent -> additionalResourceNames(content, preferredLanguages)
            is MovieContent -> additionalResourceNames(content, preferredLanguages)
            is VRContent -> additionalResourceNames(content, preferredLanguages)
            is ActionContent -> emptyList()
            is SpecialContent -> content.additionalResourceNames.map { it.get(preferredLanguages) }
            else -> throw Error("Never reaches here.")
        }
        return buttonResourceNames + additionalResourceNames
}

private fun additionalResourceNames(content: AR3DContent, preferredLanguages: List<Language>): List<String> {
    // A missing navigation image becomes a null entry that flatten drops, so it adds nothing.
    val extraNavigationImageResourceNames = listOf(content.extraNavigationImageResourceName?.get(preferredLanguages))
    val cgObjectResourceNames = content.cgObjects.flatMap { resourceNames(it, preferredLanguages) }
    val targetResourceNames = resourceNames(content.target, preferredLanguages)

    // Order: navigation image, then CG object resources, then target resources.
    return extraNavigationImageResourceNames.flatten() + cgObjectResourceNames + targetResourceNames
}

private fun additionalResourceNames(content: MovieContent, preferredLanguages: List<Language>): List<String> {
    return listOf(content.resourceName.get(preferredLanguages))
}

private fun additionalResourceNames(content: VRContent, preferredLanguages: List<Language>): List<String> {
    return content.parts.map { it.resourceName.get(preferredLanguages) }
}

private fun resourceNames(target: AR3DContent.Target, preferredLanguages: List<Language>): List<String> {
    // No else branch, so a new Target subtype will not compile until it gets a branch here.
    return when (target) {
        is AR3DContent.Target.Sensor -> emptyList()
        is AR3DContent.Target.TexturedRect -> additionalResourceNames(target, preferredLanguages)
        is AR3DContent.Target.CodedRect -> additionalResourceNames(target, preferredLanguages)
        is AR3DContent.Target.FeaturePoints -> additionalResourceNames(target, preferredLanguages)
    }
}

private fun additionalResourceNames(target: AR3DContent.Target.TexturedRect, preferredLanguages: List<Language>): List<String> {
    return listOf(target.resourceName.get(preferredLanguages))
}

/**
 * A coded rect target needs no resource file.
 */
private fun additionalResourceNames(target: AR3DContent.Target.CodedRect, preferredLanguages: List<Language>): List<String> {
    return emptyList()
}

private fun additionalResourceNames(target: AR3DContent.Target.FeaturePoints, preferredLanguages: List<Language>): List<String> {
    return listOf(target.resourceName.get(preferredLanguages))
}

private fun resourceNames(cgObject: CGObject, preferredLanguages: List<Language>): List<String> {
    val audioResourceName = listOf(cgObject.audioResourceName?.get(preferredLanguages))

    // The optional audio name comes first; Node recurses through its children, so nested nodes are
    // all included.
    return audioResourceName.flatten() + when (cgObject) {
        is CGObject.Node -> cgObject.children.flatMap { resourceNames(it, preferredLanguages) }
        is CGObject.Rect -> resouceNames(cgObject.texture, preferredLanguages)
        is CGObject.Circle -> emptyList()
        is CGObject.Sphere -> resouceNames(cgObject.texture, preferredLanguages)
        is CGObject.Complex -> listOf(cgObject.resourceName.get(preferredLanguages))
        is CGObject.Line -> emptyList()
        is CGObject.Light -> emptyList()
        is CGObject.Special -> cgObject.resourceNames.map { it.get(preferredLanguages) }
    }
}

private fun resouceNames(texture: CGObject.Texture, preferredLanguages: List<Language>): List<String> {
    return when (texture) {
        is CGObject.Texture.Image -> listOf(texture.resourceName.get(preferredLanguages))
        is CGObject.Texture.Movie -> listOf(texture.resourceName.get(preferredLanguages))
        is CGObject.Texture.Color -> emptyList()
    }
}

private fun resourceNames(button: Button, preferredLanguages: List<Language>): List<String> {
    // The up image is required, the down image optional; an absent down image adds nothing.
    return listOf(button.upImageResourceName.get(preferredLanguages), button.downImageResourceName?.get(preferredLanguages)).flatten()
}

/**
 * Keeps the non-null elements in order, e.g. [a, null, b] becomes [a, b].
 */
private fun <T: Any> List<T?>.flatten(): List<T> {
    return flatMap { listOf(it).filterNotNull() }
}
