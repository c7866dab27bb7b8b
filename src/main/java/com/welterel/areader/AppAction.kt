package com.welterel.areader

/**
 * Apps are grouped by platform, one list per platform key.
 */
class AppAction(val apps: Map<Platform, List<App>>) : Action()
