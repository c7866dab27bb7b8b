/*
 * Shows a two-row settings list and routes its clicks through Settings: the about row opens help
 * via makeTransition, and the delete row asks for confirmation in a dialog, then clears cached
 * media through ResourceManager. Both subscriptions end with the activity's lifecycle.
 */
package com.welterel.areader.android

import android.app.AlertDialog
import android.os.Bundle
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.ListView
import com.jakewharton.rxbinding.widget.RxAdapterView
import com.trello.rxlifecycle.components.RxActivity
import com.trello.rxlifecycle.kotlin.bindToLifecycle
import rx.Single

class SettingsActivity : RxActivity() {
    lateinit var service: AReaderService

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.areader_activity_settings)

        service = AReaderService.getFromIntent(this, intent)

        val resourceManager = service.createResourceManager()

        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        // Row order must match Settings.ListItem order, since clicks map to enum values by
        // position.
        adapter.add(getString(R.string.areader_settings_about_areader))
        adapter.add(getString(R.string.areader_settings_delete_cache))
        listView.adapter = adapter

        // Each subscription shows a new dialog; since deleteAll flatMaps per click, every
        // DeleteAll click opens its own confirmation.
        val confirmToDeleteAll = Single.create<Boolean> { subscriber ->
            AlertDialog.Builder(this).setMessage(getString(R.string.areader_settings_delete_cache_confirmation))
                .setNegativeButton(getString(R.string.areader_cancel), { dialogInterface, i ->
                    subscriber.onSuccess(false)
                }).setPositiveButton(getString(R.string.areader_ok), { dialogInterface, i ->
                subscriber.onSuccess(true)
            }).create().show()
        }

        // share lets transition and deleteAll use one click subscription instead of two.
        val selectedListItem = RxAdapterView.itemClickEvents(listView).map { Settings.ListItem.values()[it.position()] }.share()
        val settings = Settings(selectedListItem, confirmToDeleteAll)
        settings.transition.bindToLifecycle(this).subscribe { transitTo ->
            makeTransition(service, transitTo)
        }
        settings.deleteAll.bindToLifecycle(this).subscribe {
            resourceManager.deleteAll()
        }
    }

    val listView: ListView get() = findViewById<ListView>(R.id.listView)
}
