package com.welterel.areader.android

/**
 * Forwards the content's action to presenter.action. Content without an action emits nothing.
 */
internal class ContentActionForwarder(
    private val presenter: AR3DContentPresenter,
    private val content: AR.AR3DContent
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        val action = content.content.action
        if (action != null) {
            presenter.action.onNext(action)
        }
    }
}
