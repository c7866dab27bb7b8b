/*
 * Shows the help layout and fills its version label with this app's installed version name,
 * formatted through a string resource.
 */
package com.welterel.areader.android

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class HelpActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.areader_activity_help)
        // Flags 0 asks only for basic package info.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.versionLabel).text = getString(R.string.areader_help_version, versionName)
    }
}
