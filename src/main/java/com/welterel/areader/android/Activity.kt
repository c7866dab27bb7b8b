/*
 * Extension members on Activity for navigation, alerts and language choice. makeTransition turns
 * each Transition variant into an Intent for a target activity, copies the service state into it
 * with putIntoIntent and starts it. onCompletion runs right after the start, except for the VR and
 * App branches that show a dialog first; there it runs only when the user picks an item or presses
 * OK. showAlert wraps a dialog in a Single that reports which button was pressed.
 * preferredLanguages ranks every Language from the device locale, and the code here uses that
 * ranking to pick localized strings and URLs.
 */
package com.welterel.areader.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

import com.welterel.areader.Alert
import com.welterel.areader.Language
import com.welterel.areader.Platform
import com.welterel.areader.VRContent

import java.util.Locale

import rx.Single

/**
 * onCompletion runs after startActivity or finish. When a dialog is shown, it runs only if the
 * user makes a choice, so cancelling the dialog leaves it uncalled.
 */
internal fun Activity.makeTransition(service: AReaderService, transition: Transition, onCompletion: (()->Unit)? = null) {
    when (transition) {
        is Transition.AR -> {
            val intent = Intent(this, ARActivity::class.java)
            service.putIntoIntent(intent)
            this.startActivity(intent)
            onCompletion?.invoke()
        }
        // VR
        is Transition.VR -> {
            val manager = service.createResourceManager()
            // The id must resolve to a VRContent, because the cast throws for any other content
            // type.
            val content = manager.content(transition.contentId) as VRContent

            // These ids serve both as the dialog's item labels and as the PARAM_PART_ID value, so
            // the chosen index maps straight back to an id.
            val partIds = content.parts.map { it.id }
            val intent = Intent(this, VRActivity::class.java)
            service.putIntoIntent(intent)
            intent.putExtra(VRActivity.PARAM_CONTENT_ID, transition.contentId)
            if (content.initialPartSelectable) {
                // The dialog is built on the UI thread. Starting VRActivity waits for the item
                // click, and a cancel starts nothing.
                this.runOnUiThread {
                    AlertDialog.Builder(this)
                            .setTitle(this.title)
                            .setItems(partIds.toTypedArray(), { _, i ->
                                intent.putExtra(VRActivity.PARAM_PART_ID, partIds[i])
                                this.startActivity(intent)
                                onCompletion?.invoke()
                            })
                            .setCancelable(true)
                            .create()
                            .show()
                }
            } else {
                // Without a selectable initial part, the first part is used, so the content needs
                // at least one part.
                intent.putExtra(VRActivity.PARAM_PART_ID, partIds[0])
                this.startActivity(intent)
                onCompletion?.invoke()
            }
        }
        // MOVIE
        is Transition.Movie -> {
            val intent = Intent(this, MovieActivity::class.java)
            service.putIntoIntent(intent)
            intent.putExtra(MovieActivity.PARAM_CONTENT_ID, transition.contentId)
            this.startActivity(intent)
            onCompletion?.invoke()
        }
        // COSMIC
        is Transition.Cosmic -> {
            val intent = Intent(this, CosmicActivity::class.java)
            service.putIntoIntent(intent)
            intent.putExtra(CosmicActivity.PARAM_CONTENT_ID, transition.contentId)
            this.startActivity(intent)
            onCompletion?.invoke()
        }
        // SETTINGS
        is Transition.Settings -> {
            val intent = Intent(this, SettingsActivity::class.java)
            service.putIntoIntent(intent)
            this.startActivity(intent)
            onCompletion?.invoke()
        }
        // HELP
        is Transition.Help -> {
            val intent = Intent(this, HelpActivity::class.java)
            service.putIntoIntent(intent)
            this.startActivity(intent)
            onCompletion?.invoke()
        }
        // APP
        is Transition.App -> {
            // Each Android entry is tried in turn, so several matching entries can start several
            // activities and call onCompletion more than once. If there is no Android entry or no
            // entry resolves, nothing starts and onCompletion is never called.
            transition.apps[Platform.Android]?.forEach {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it.url[this.preferredLanguages]))
                service.putIntoIntent(intent)
                // An entry is used only if some installed activity can handle its VIEW intent.
                if (this.packageManager.queryIntentActivities(intent, 0).size > 0) {
                    val message = it.message
                    if (message != null) {
                        this.runOnUiThread {
                            AlertDialog.Builder(this)
                                    .setMessage(message[this.preferredLanguages])
                                    .setPositiveButton(R.string.areader_ok, { _, _ ->
                                        this.startActivity(intent)
                                        onCompletion?.invoke()
                                    })
                                    .setNegativeButton(R.string.areader_cancel, { _, _ -> })
                                    .setCancelable(true)
                                    .create()
                                    .show()
                        }
                    } else {
                        this.startActivity(intent)
                        onCompletion?.invoke()
                    }
                }
            }
        }
        // WEB
        is Transition.WebPage -> {
            val intent = Intent(this.application, WebActivity::class.java)
            service.putIntoIntent(intent)
            intent.putExtra(WebActivity.PARAM_URL, transition.url)
            intent.putExtra(WebActivity.PARAM_EXTERNAL_BROWSER_FORBIDDEN, transition.externalBrowserForbidden)
            this.startActivity(intent)
            onCompletion?.invoke()
        }
        // BACK
        is Transition.Back -> {
            // Back starts nothing. It finishes this activity and still reports completion.
            this.finish()
            onCompletion?.invoke()
        }
    }
}

// Alert
internal fun Activity.showAlert(alert: Alert): Single<Boolean> {
    // The Single emits true for the OK button and false for the optional cancel button. Dismissing
    // the dialog without a button, for example with the back key, emits nothing.
    return Single.create { subscriber ->
        this.runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(alert.title.get(this.preferredLanguages))
            builder.setMessage(alert.message.get(this.preferredLanguages))
            val cancel = alert.cancel
            // A negative button appears only when the alert defines cancel text.
            if (cancel != null) {
                builder.setNegativeButton(cancel.get(this.preferredLanguages), { _, _ ->
                    subscriber.onSuccess(false)
                })
            }
            builder.setPositiveButton(alert.ok.get(this.preferredLanguages), { _, _ ->
                subscriber.onSuccess(true)
            })
            builder.create().show()
        }
    }
}

// Language
val Activity.language: Language
get() {
    val locale = Locale.getDefault()
    // The match uses exact Locale equality, so regional variants such as zh_HK or ko_KP match no
    // branch and fall back to English, like any unlisted locale.
    return when {
        locale == Locale.ENGLISH -> Language.English
        locale == Locale.JAPAN || locale == Locale.JAPANESE -> Language.Japanese
        locale == Locale.SIMPLIFIED_CHINESE || locale == Locale.CHINA || locale == Locale.CHINESE -> Language.SimplifiedChinese
        locale == Locale.TRADITIONAL_CHINESE || locale == Locale.TAIWAN -> Language.TraditionalChinese
        locale == Locale.KOREA || locale == Locale.KOREAN -> Language.Korean
        else -> Language.English
    }
}

val Activity.preferredLanguages: List<Language>
get() {
    val language = this.language
    // sortedBy is stable, so items with equal rank keep their enum order. For Korean, Korean ranks
    // 0, English 1 and Japanese 2, then the rest follow at 3. For English, English ranks 0 and
    // Japanese 2.
    return Language.values().sortedBy {
        when {
            it == language -> 0
            it == Language.English -> 1
            it == Language.Japanese -> 2
            else -> 3
        }
    }
}
