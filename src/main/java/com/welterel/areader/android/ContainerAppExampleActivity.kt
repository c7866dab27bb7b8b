/*
 * Shows a host screen with two buttons. One opens the AReader splash through AReaderService; the
 * other only writes a debug log entry.
 */
package com.welterel.areader.android

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button

class ContainerAppExampleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_app_example)

        getOpenAReaderButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AReaderService(this@ContainerAppExampleActivity).openSplashActivity()
            }
        })

        getInfoButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d("areader", "ok")
            }
        })
    }

    /**
     * Looks the view up on each call, so it works only after setContentView in onCreate.
     */
    fun getOpenAReaderButton(): Button {
        return findViewById<Button>(R.id.openAReaderButton)
    }

    fun getInfoButton(): Button {
        return findViewById<Button>(R.id.infoButton)
    }
}
