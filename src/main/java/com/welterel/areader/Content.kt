package com.welterel.areader

/**
 * Base type for parsed content; createContent builds one per ContentType.
 */
abstract class Content(
	val remoteDirectoryUrl: String,
	val localDirectoryName: String,
	val name: Multilingual<String>,
	val buttons: List<Button>,
	val alert: Alert?
)
