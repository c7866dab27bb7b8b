/*
 * Shows the alert of an AlertAction, and only when the alert yields true and an action is attached
 * does it push that action into the shared subject.
 */
package com.welterel.areader.android

import com.welterel.areader.Action
import com.welterel.areader.AlertAction
import rx.subjects.PublishSubject

internal class AlertActionHandler(
    private val activity: ARActivity,
    private val actionSubject: PublishSubject<Action>)
        : (AlertAction) -> Unit
{
    override fun invoke(alertAction: AlertAction) {
        activity.showAlert(alertAction.alert).subscribe {
            if (it) {
                val action = alertAction.action
                if (action != null) {
                    actionSubject.onNext(action)
                }
            }
        }
    }
}
