/*
 * Static-only helper whose prepare passes the Activity's package name to License.setIdentifier.
 */
package jp.torrerix.ar;

import android.app.Activity;

/**
 * Activityの利便性を高めるヘルパーです。
 */
public class ActivityHelper {

	/**
	 * インスタンス変数を持たないクラスのため、コンストラクタを呼ばれないようにします。
	 */
	private ActivityHelper() {
	}

	/**
	 * Activityのパッケージ名をライセンスの識別子として設定します。
	 */
	public static void prepare(Activity activity) {
		License.setIdentifier(activity.getPackageName());
	}
}
