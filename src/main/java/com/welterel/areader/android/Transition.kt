/*
 * Defines the closed set of navigation targets. Each variant carries only what its destination
 * needs, such as a content id, a URL with a browser flag, or per-platform app lists.
 */
package com.welterel.areader.android

import com.welterel.areader.Platform

sealed class Transition {
    class AR : Transition()
    class VR(val contentId: Int) : Transition()
    class Movie(val contentId: Int) : Transition()
    class App(val apps: Map<Platform, List<com.welterel.areader.App>>) : Transition()
    class WebPage(val url: String, val externalBrowserForbidden: Boolean) : Transition()
    class Cosmic(val contentId: Int) : Transition()
    class Settings : Transition()
    class Help : Transition()
    class Back : Transition()
}
