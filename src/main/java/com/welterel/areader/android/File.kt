/*
 * Creates a directory, making missing parents first only for relative paths; true means it exists
 * as a directory.
 */
package com.welterel.areader.android

import java.io.File

fun File.createDirectoryRecursively(): Boolean {
    when {
        exists() -> return isDirectory
        !isRooted -> {
            if (parentFile?.createDirectoryRecursively() == false) { return false }
        }
    }
    return mkdir()
}
