package com.welterel.areader

/**
 * The first five arguments pass straight to Content. Only identifier and additionalResourceNames
 * are added here.
 */
class SpecialContent(
        remoteDirectoryUrl: String, localDirectoryName: String, name: Multilingual<String>, buttons: List<Button>, alert: Alert?,
        val identifier: String, val additionalResourceNames: List<Multilingual<String>>
): Content(remoteDirectoryUrl, localDirectoryName, name, buttons, alert)
