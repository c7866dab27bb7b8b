package jp.torrerix.cg;

/**
 * GL state set up before an element renders (apply) and undone after it (clear).
 */
public interface RenderSetting {
	void apply();

	void clear();
}
