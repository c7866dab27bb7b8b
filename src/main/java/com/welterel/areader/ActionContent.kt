package com.welterel.areader

/**
 * Content that only carries an action. Its button list is always empty.
 */
class ActionContent(
    remoteDirectoryUrl: String, localDirectoryName: String,
    name: Multilingual<String>, alert: Alert?,
    val action: Action) : Content(remoteDirectoryUrl, localDirectoryName, name, emptyList(), alert) {
}
