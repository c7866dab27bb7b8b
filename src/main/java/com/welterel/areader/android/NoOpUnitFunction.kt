/*
 * A Unit-to-Unit function that does nothing, for places that need a callback.
 */
package com.welterel.areader.android

private object NoOpUnitFunction : Function1<Unit, Unit> {

    override fun invoke(unit: Unit) {}

}
