/*
 * Sets up one detected 3D AR content. It builds its ARActivity.Content and wires the detection,
 * viewer rate and viewer state streams to the player, navigation, selection UI, buttons and
 * renderer, then stores the result as the activity's content state. Every stream subscription goes
 * into one CompositeSubscription, and each teardown step is queued as a closure in a disposers
 * list. That list is handed to ReleaseOperationsAction, which is attached with doOnUnsubscribe to
 * the span subscription held in the same composite, so unsubscribing the stored composite starts
 * the teardown. UI changes are posted with runOnUiThread.
 */
package com.welterel.areader.android

import com.welterel.areader.AR3DContent
import com.welterel.areader.Action
import jp.torrerix.ar.ARView
import jp.torrerix.cg.Quad
import jp.torrerix.cg.StandardRenderSetting
import jp.torrerix.cg.WebMPlayer
import kotlin.jvm.internal.Ref
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

/**
 * Used as a function value: each call sets up one content and replaces activity.contentState.
 */
internal class AR3DContentPresenter(val activity: ARActivity, val arView: ARView<*>, val action: PublishSubject<Action>): (AR.AR3DContent) -> Unit
{
    override fun invoke(content: AR.AR3DContent) {
        // Kept in the content state; unsubscribing it ends all the streams below, including the
        // span.
        val contentSubscription = CompositeSubscription()
        // Teardown closures, added in setup order and handed to ReleaseOperationsAction at the
        // end.
        val disposers = ArrayList<(() -> Unit)>()

        // コンテンツ準備
        val activityContent = ARActivity.Content(
                activity,
                activity.service.createResourceManager(),
                activity.preferredLanguages,
                content.id,
                arView.videoStream.cameraProperty,
                content.content)

        // プレーヤー監視開始
        activityContent.player?.let { player ->
            val playerSubscription = player.completed
                    .subscribeNext(ContentActionForwarder(this, content))
            // プレーヤー監視を終了
            disposers.add(fun() { playerSubscription.unsubscribe() })
            // 検出状態の変化でプレーヤーを制御
            contentSubscription.add(
                    content.detection.map(TargetFoundFunc(content)).distinctUntilChanged()
                            .withLatestFrom(content.viewer.rate, ZeroPairPredicate)
                            .filter(IdentityBooleanFunc)
                            .subscribeNext(PlayerPlayAction(player)))
            // プレーヤーの後処理
            disposers.add(PlayerStopAction(player))
            // Posted like the stop, so the audio's media players and the WebM movies are released
            // after they pause.
            disposers.add(fun() { player.post {
                activityContent.mediaPlayers.forEach { it.release() }
                activityContent.textureAnimators.forEach { (it.player as? WebMPlayer)?.release() }
            } })
        }

        // 初回の有効な検出を監視
        val validDetection = content.detection
                .flatMap(DetectionObservableFunc(content))
        // Because of first(), only the earliest valid detection triggers the navigation fade-out.
        contentSubscription.add(validDetection
                .first()
                .subscribeNext(FadeOutNavigationFunction(this)))

        // 追加のナビゲーション画像を設定
        content.content.extraNavigationImageResourceName?.let { imageResourceName ->
            activity.runOnUiThread(LoadNavigationImageRunnable(this, content, imageResourceName))
            // The hide step is queued only when an extra navigation image was requested.
            disposers.add(HideNavigationFunction(this))
        }

        // 背景色
        val colorQuad = content.content.backgroundColor?.cgColor?.let { color ->
            val quad = Quad(color)
            quad.scale(2.0)
            val setting = StandardRenderSetting.createStandardSetting()
            // Depth writes are turned off for the background colour quad.
            setting.depthMask = false
            quad.setting = setting
            quad
        }

        // 光源
        content.content.lighting?.let { lighting ->
            if (!lighting.always) {
                // 常時点灯でない場合
                activity.runOnUiThread(LightingOnRunnable(this))
                // Turning the light off is queued only in the case that turned it on here.
                disposers.add(LightingOffAction(this))
            }
            // マテリアルを変更
            activityContent.getElements().forEach { element ->
                (element.setting as? StandardRenderSetting)?.let { setting ->
                    setting.materialDiffuse = jp.torrerix.cg.Color(255, 255, 255, 255)
                    // Only elements with a StandardRenderSetting get these fixed colours, and
                    // getElements throws if a CG object has no node.
                    setting.materialAmbient = jp.torrerix.cg.Color(255, 255, 255, 255)
                    setting.materialSpecular = jp.torrerix.cg.Color(255, 255, 255, 255)
                }
            }
        }

        // 選択状態（未選択はnull）
        val selectedIndex = Ref.ObjectRef<Int?>()
        // Boxed so that the visibility filter and the selection handler read and write the same
        // index.
        selectedIndex.element = null

        val isNodeVisible = NodeVisibilityFilter(this, content, selectedIndex)

        // 選択可能コンテンツ
        content.content.contentSelectionType?.let { type ->
            val cgObjects = content.content.cgObjects
            // One handler serves whichever selector UI the selection type picks.
            val cgObjectSelectHandler = SelectionHandler(selectedIndex, cgObjects, activityContent, isNodeVisible)
            when (type) {
                // Switch
                AR3DContent.ContentSelectionType.Switch -> {
                    // 選択UIを表示
                    activity.runOnUiThread(ShowSwitchSelectorRunnable(this, cgObjects, cgObjectSelectHandler))
                    disposers.add(HideSwitchSelectorFunction(this))
                }
                AR3DContent.ContentSelectionType.List -> {
                    // 選択UIを表示
                    activity.runOnUiThread(ShowListSelectorRunnable(this, cgObjects, cgObjectSelectHandler))
                    disposers.add(HideListSelectorFunction(this))
                }
            }
        }

        // ボタンを設定
        val buttons = content.content.buttons
        // ボタンを表示
        activity.runOnUiThread(ShowButtonsRunnable(this, buttons, content))
        // Buttons are shown for every content, so their removal is always queued.
        disposers.add(RemoveButtonsFunction(this))

        // コンテンツ全体の表示状態
        contentSubscription.add(content.viewer.state.subscribeNext(
                AR3DContentRenderer(this, colorQuad, content, activityContent, isNodeVisible)))

        // センサー監視を開始
        activityContent.rotationDetector?.let { rotationDetector ->
            rotationDetector.start()
            // The stop is queued right after the start, so teardown undoes it.
            disposers.add(StopRotationDetectorAction(rotationDetector))
        }

        // コンテンツの期間を監視
        val timeSubscription = content.span
                .doOnUnsubscribe (ReleaseOperationsAction(disposers))
                .subscribe()
        // Adding the span subscription to the composite ties the teardown to it.
        contentSubscription.add(timeSubscription)

        // コンテンツ状態を保持
        activity.contentState = ARActivity.ContentState(activityContent, contentSubscription)
    }

}
