/*
 * Splits one action stream into transition and alert streams; share() lets both mappings use a
 * single upstream subscription.
 */
package com.welterel.areader.android

import com.welterel.areader.Action
import com.welterel.areader.Language
import rx.Observable

class ActionHandler(action: Observable<Action>, preferredLanguage: List<Language>)
{

    private val sharedAction = action.share()

    /** 画面遷移 */
    val transition = sharedAction
            .flatMap(TransitionMapper(preferredLanguage))

    /** アラート */
    val alert = sharedAction
            .flatMap(AlertActionMapper)

}
