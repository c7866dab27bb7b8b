/*
 * Used with flatMap to keep only AlertAction items: each alert passes through as a one-item
 * stream, and anything else becomes empty.
 */
package com.welterel.areader.android

import com.welterel.areader.Action
import com.welterel.areader.AlertAction
import rx.Observable
import rx.functions.Func1

internal object AlertActionMapper: Func1<Action, Observable<AlertAction>>
{
    override fun call(action: Action): Observable<AlertAction>
    {
        return if (action is AlertAction) Observable.just(action) else Observable.empty<AlertAction>()
    }
}
