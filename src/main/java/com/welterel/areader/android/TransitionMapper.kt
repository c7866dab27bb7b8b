/*
 * Turns web-page and app actions into Transition values for flatMap; any other action yields an
 * empty stream and is dropped.
 */
package com.welterel.areader.android

import com.welterel.areader.Action
import com.welterel.areader.AppAction
import com.welterel.areader.Language
import com.welterel.areader.WebPageAction
import rx.Observable
import rx.functions.Func1

internal class TransitionMapper(private val preferredLanguage: List<Language>): Func1<Action, Observable<Transition>>
{
    override fun call(action: Action): Observable<Transition>
    {
        if (action is WebPageAction) {
            // The URL is chosen with the preferred language list given at construction.
            return Observable.just(Transition.WebPage(action.url.get(preferredLanguage), action.externalBrowserForbidden))
        } else if (action is AppAction) {
            return Observable.just(Transition.App(action.apps))
        } else {
            return Observable.empty()
        }
    }
}
