package com.welterel.areader.android

import rx.functions.Func1

internal object OnResumeVoidMapperB
    : Func1<Void?, Unit>
{
    // Drops the Void payload so the stream carries Unit instead.
    override fun call(v: Void?) : Unit = Unit
}
