/*
 * Constants that Version.getInstance reads. The private constructor prevents instances from being
 * created.
 */
package jp.torrerix.ar;

/**
バージョンの定義を持つ機械的なクラスです。修正不可です。
*/
public class VersionDefinition {

	private VersionDefinition() {}
	
	public static final int MAJOR = 2;

	public static final int MINOR = 0;

	public static final int REVISION = 322;
	
	public static final String COMMIT = "bfd3743549c723da664cb420faa13dc7eccaf6a9";

}
