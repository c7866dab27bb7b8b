package com.welterel.areader

import kotlin.collections.first

data class Multilingual<T>(private val values: Map<Language, T>) :Sequence<Map.Entry<Language, T>> {
    init {
        // At least one entry is required, so the fallback in get always finds a value.
        if (values.size == 0) throw Throwable()
    }

    public fun getExactly(language: Language) : T? {
        return values[language]
    }

    public operator fun get(preferredLanguages: List<Language>) : T {
        // The first preferred language present wins. Otherwise the map's first entry is used.
        preferredLanguages.firstNotNullOfOrNull { values[it] }?.let { return it }
        return values.values.first()
    }

    override fun iterator(): Iterator<Map.Entry<Language, T>> {
        return values.iterator()
    }
}
