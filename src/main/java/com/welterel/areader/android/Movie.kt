/*
 * Turns the finish events of a movie into screen transitions. When the content has an action, each
 * finish goes through ActionHandler; otherwise each finish yields a Back transition.
 */
package com.welterel.areader.android

import com.welterel.areader.Action
import com.welterel.areader.Language
import com.welterel.areader.MovieContent
import rx.Observable

class Movie(content: MovieContent,
            preferredLanguage: List<Language>,
            finishPlaying: Observable<Unit>) {
  /**
   * Shared so that the action stream and the Back filter both use one upstream subscription.
   */
  private val finishPlaying: Observable<Unit> = finishPlaying.share()

  private val action: Observable<Action> = this.finishPlaying.flatMap {
    val action = content.action
    if (action == null) {
      Observable.empty<Action>()
    } else {
      Observable.just(action)
    }
  }.share()

  private val actionHandler = ActionHandler(action, preferredLanguage)

  // Without an action, finishing the movie goes back
  val transition: Observable<Transition> =
      Observable.merge(actionHandler.transition,
          this.finishPlaying.filter { content.action == null }.map { Transition.Back() }).share()
}
