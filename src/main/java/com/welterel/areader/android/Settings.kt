/*
 * Turns list selections into two streams: ShowHelp becomes a Help transition, and DeleteAll emits
 * only when confirmation yields true.
 */
package com.welterel.areader.android

import rx.Observable
import rx.Single

class Settings(selectedListItem: Observable<Settings.ListItem>, confirmToDeleteAll: Single<Boolean>) {
    enum class ListItem {
        ShowHelp,
        DeleteAll
    }

    val transition = selectedListItem.filter({ it == ListItem.ShowHelp }).map({ Transition.Help() as Transition })

    val deleteAll = selectedListItem.filter({ it == ListItem.DeleteAll }).flatMap { confirmToDeleteAll.toObservable() }.filter { it }
}
