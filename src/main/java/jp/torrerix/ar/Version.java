/*
 * Reports the library version from the constants in VersionDefinition. Instances come only from
 * getInstance, which builds a new one on each call. Equality and hashing follow the identifier.
 */
package jp.torrerix.ar;

/**
QoncART の現バージョンを表現するクラスです。
*/
public class Version {
	private String identifier;
	private int major;
	private int minor;
	private int revision;
	
	/**
	 * A null identifier is rejected so that equals and hashCode can use it without a check.
	 */
	private Version(String identifier, int major, int minor, int revision) {
		if (identifier == null) {
			throw new IllegalArgumentException("'identifier' cannot be null.");
		}
		this.identifier = identifier;
		this.major = major;
		this.minor = minor;
		this.revision = revision;
	}
	
	/**
	現在のバージョンのインスタンスを返します。
	@return 現在のバージョンのインスタンス。
	*/
	public static Version getInstance() {
		return new Version(
				VersionDefinition.COMMIT,
				VersionDefinition.MAJOR,
				VersionDefinition.MINOR,
				VersionDefinition.REVISION
		);
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public int getMajor() {
		return major;
	}
	
	public int getMinor() {
		return minor;
	}

	public int getRevision() {
		return revision;
	}

	/**
	２つのバージョンが等しいかどうかを返します。
	@return 等価ならtrue、そうでなければfalse。
	*/
	@Override
	public boolean equals(Object aOther) {
		if (!(aOther instanceof Version)) {
			return false;
		}
		return equals((Version)aOther);
	}
	
	/**
	２つのバージョンが等しいかどうかを返します。
	@return 等価ならtrue、そうでなければfalse。
	*/
	public boolean equals(Version aOther) {
		// Equality, like hashCode, depends only on identifier; major, minor and revision are not
		// compared.
		if (!identifier.equals(aOther.identifier)) {
			return false;
		}
		return true;
	}

	/**
	ハッシュ値を返します。
	*/
	@Override
	public int hashCode() {
		return identifier.hashCode();
	}

	public String toString() {
		// With the current constants this gives 2.0.322, followed by the identifier in
		// parentheses.
		return major + "." + minor + "." + revision + " (" + identifier + ")";
	}
}
