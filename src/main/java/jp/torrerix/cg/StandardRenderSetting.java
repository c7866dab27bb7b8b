/*
 * Holds a full set of OpenGL ES 1.x fixed-function render state in plain fields and pushes it to
 * the GL context through GLES10 calls. The two factories start from the field defaults and change
 * only a few fields; the mask setting is built on top of the standard one. apply enables and
 * configures each feature whose flag is set, and clear disables those same capabilities, so the
 * two are meant to bracket a draw. Every GL call in both is followed by GLUtils.checkError with
 * that call's name.
 */
package jp.torrerix.cg;

import android.opengl.GLES10;

/**
 * 標準的なパラメータで RenderSetting を実装するクラスです。
 * 標準設定とマスク用設定を作成するファクトリーメソッドを備えています。
 * パラメータの初期設定は、ファクトリーメソッドでの設定のベースとなる既定状態を表しています。
 */
public class StandardRenderSetting implements RenderSetting {
	/**
	 * The initial values equal the OpenGL ES 1.x initial state for each setting: alpha function
	 * ALWAYS with reference 0, blend ONE/ZERO, depth LESS with writes on, stencil ALWAYS with
	 * all-ones masks and KEEP operations, and back-face culling. An untouched field therefore asks
	 * for the GL default.
	 */
	private boolean alphaTestEnabled = false;
	private int alphaFunc = GLES10.GL_ALWAYS;
	private float alphaFuncRef = 0;
	private boolean blendEnabled = false;
	private int blendFuncSfactor = GLES10.GL_ONE;
	private int blendFuncDfactor = GLES10.GL_ZERO;
	private boolean colorMaskRed = true;
	private boolean colorMaskGreen = true;
	private boolean colorMaskBlue = true;
	private boolean colorMaskAlpha = true;
	private boolean depthTestEnabled = false;
	private int depthFunc = GLES10.GL_LESS;
	private boolean depthMask = true;
	private boolean stencilTestEnabled = false;
	private int stencilFunc = GLES10.GL_ALWAYS;
	private int stencilFuncRef = 0;
	/**
	 * 0xffffffff is -1 as an int; all 32 bits set means every stencil bit is compared and every
	 * stencil bit is writable.
	 */
	private int stencilFuncMask = 0xffffffff;
	private int stencilMask = 0xffffffff;
	private int stencilOpFail = GLES10.GL_KEEP;
	private int stencilOpDepthFail = GLES10.GL_KEEP;
	private int stencilOpDepthPass = GLES10.GL_KEEP;
	private boolean normalizeEnabled = false;
	private boolean cullFaceEnabled = false;
	private int cullFace = GLES10.GL_BACK;
	private boolean lightingEnabled = false;
	/**
	 * 51 and 204 out of 255 give the GL default material ambient of 0.2 and diffuse of 0.8;
	 * specular and emission are black with full alpha.
	 */
	private Color materialAmbient = new Color(51, 51, 51, 255);
	private Color materialDiffuse = new Color(204, 204, 204, 255);
	private Color materialSpecular = new Color(0, 0, 0, 255);
	private Color materialEmission = new Color(0, 0, 0, 255);
	private float materialShininess = 0;
	/**
	 * 最も標準的な設定のインスタンスを作成します。
	 * アルファ値によるテスト及びブレンドと法線の正規化を有効にし、深度テストの比較は LEQUAL で、深度マスクは有効です。
	 * @return 3Dレンダリングのための標準設定
	 */
	public static StandardRenderSetting createStandardSetting() {
		// Only alpha test, blending, depth and normalization change, while stencil, culling,
		// lighting and the color masks keep the defaults. With GREATER and reference 0, fully
		// transparent fragments are discarded, and SRC_ALPHA / ONE_MINUS_SRC_ALPHA mixes the rest
		// by alpha: a fragment of alpha 0.25 contributes 25% of its color and keeps 75% of the
		// framebuffer.
		StandardRenderSetting setting = new StandardRenderSetting();
		setting.alphaTestEnabled = true;
		setting.alphaFunc = GLES10.GL_GREATER;
		setting.alphaFuncRef = 0;
		setting.blendEnabled = true;
		setting.blendFuncSfactor = GLES10.GL_SRC_ALPHA;
		setting.blendFuncDfactor = GLES10.GL_ONE_MINUS_SRC_ALPHA;
		setting.depthTestEnabled = true;
		// LEQUAL rather than LESS lets a later draw at exactly the same depth, such as a second
		// pass over the same surface, still pass.
		setting.depthFunc = GLES10.GL_LEQUAL;
		setting.depthMask = true;
		setting.normalizeEnabled = true;
		return setting;
	}
	/**
	 * マスクを作成するための設定のインスタンスを作成します。
	 * 標準設定を元に、カラーマスクを無効にし、αテストの基準値を 0.5 とします。
	 * 深度テスト及び深度マスクは無効化されません。
	 * @return 3Dでマスクを表現する際の標準設定
	 */
	public static StandardRenderSetting createMaskSetting() {
		// Building on the standard setting keeps its depth test and depth writes. Fragments that
		// pass the alpha test therefore write only depth: nothing shows on screen, but later draws
		// behind the mask fail the LEQUAL test.
		StandardRenderSetting setting = createStandardSetting();
		setting.colorMaskRed = false;
		setting.colorMaskGreen = false;
		setting.colorMaskBlue = false;
		setting.colorMaskAlpha = false;
		// Combined with GREATER from the standard setting, only fragments with alpha above 0.5
		// reach the depth buffer; a fragment with alpha exactly 0.5 is discarded.
		setting.alphaFuncRef = 0.5f;
		return setting;
	}
	public boolean isAlphaTestEnabled() {
		return alphaTestEnabled;
	}
	public void setAlphaTestEnabled(boolean alphaTestEnabled) {
		this.alphaTestEnabled = alphaTestEnabled;
	}
	public int getAlphaFunc() {
		return alphaFunc;
	}
	/**
	 * No range check happens here; the enum value is first passed to GL inside apply.
	 */
	public void setAlphaFunc(int alphaFunc) {
		this.alphaFunc = alphaFunc;
	}
	public float getAlphaFuncRef() {
		return alphaFuncRef;
	}
	public void setAlphaFuncRef(float alphaFuncRef) {
		this.alphaFuncRef = alphaFuncRef;
	}
	public boolean isBlendEnabled() {
		return blendEnabled;
	}
	public void setBlendEnabled(boolean blendEnabled) {
		this.blendEnabled = blendEnabled;
	}
	public int getBlendFuncSfactor() {
		return blendFuncSfactor;
	}
	public void setBlendFuncSfactor(int blendFuncSfactor) {
		this.blendFuncSfactor = blendFuncSfactor;
	}
	public int getBlendFuncDfactor() {
		return blendFuncDfactor;
	}
	public void setBlendFuncDfactor(int blendFuncDfactor) {
		this.blendFuncDfactor = blendFuncDfactor;
	}
	public boolean getColorMaskRed() {
		return colorMaskRed;
	}
	public void setColorMaskRed(boolean colorMaskRed) {
		this.colorMaskRed = colorMaskRed;
	}
	public boolean getColorMaskGreen() {
		return colorMaskGreen;
	}
	public void setColorMaskGreen(boolean colorMaskGreen) {
		this.colorMaskGreen = colorMaskGreen;
	}
	public boolean getColorMaskBlue() {
		return colorMaskBlue;
	}
	public void setColorMaskBlue(boolean colorMaskBlue) {
		this.colorMaskBlue = colorMaskBlue;
	}
	public boolean getColorMaskAlpha() {
		return colorMaskAlpha;
	}
	public void setColorMaskAlpha(boolean colorMaskAlpha) {
		this.colorMaskAlpha = colorMaskAlpha;
	}
	public boolean isDepthTestEnabled() {
		return depthTestEnabled;
	}
	public void setDepthTestEnabled(boolean depthTestEnabled) {
		this.depthTestEnabled = depthTestEnabled;
	}
	public int getDepthFunc() {
		return depthFunc;
	}
	public void setDepthFunc(int depthFunc) {
		this.depthFunc = depthFunc;
	}
	public boolean getDepthMask() {
		return depthMask;
	}
	public void setDepthMask(boolean depthMask) {
		this.depthMask = depthMask;
	}
	public boolean isStencilTestEnabled() {
		return stencilTestEnabled;
	}
	public void setStencilTestEnabled(boolean stencilTestEnabled) {
		this.stencilTestEnabled = stencilTestEnabled;
	}
	public int getStencilFunc() {
		return stencilFunc;
	}
	public void setStencilFunc(int stencilFunc) {
		this.stencilFunc = stencilFunc;
	}
	public int getStencilFuncRef() {
		return stencilFuncRef;
	}
	public void setStencilFuncRef(int stencilFuncRef) {
		this.stencilFuncRef = stencilFuncRef;
	}
	public int getStencilFuncMask() {
		return stencilFuncMask;
	}
	public void setStencilFuncMask(int stencilFuncMask) {
		this.stencilFuncMask = stencilFuncMask;
	}
	public int getStencilOpFail() {
		return stencilOpFail;
	}
	public void setStencilOpFail(int stencilOpFail) {
		this.stencilOpFail = stencilOpFail;
	}
	public int getStencilOpDepthFail() {
		return stencilOpDepthFail;
	}
	public void setStencilOpDepthFail(int stencilOpDepthFail) {
		this.stencilOpDepthFail = stencilOpDepthFail;
	}
	public int getStencilOpDepthPass() {
		return stencilOpDepthPass;
	}
	public void setStencilOpDepthPass(int stencilOpDepthPass) {
		this.stencilOpDepthPass = stencilOpDepthPass;
	}
	public int getStencilMask() {
		return stencilMask;
	}
	public void setStencilMask(int stencilMask) {
		this.stencilMask = stencilMask;
	}
	public boolean isNormalizeEnabled() {
		return normalizeEnabled;
	}
	public void setNormalizeEnabled(boolean normalizeEnabled) {
		this.normalizeEnabled = normalizeEnabled;
	}
	public boolean isCullFaceEnabled() {
		return cullFaceEnabled;
	}
	public void setCullFaceEnabled(boolean cullFaceEnabled) {
		this.cullFaceEnabled = cullFaceEnabled;
	}
	public int getCullFace() {
		return cullFace;
	}
	public void setCullFace(int cullFace) {
		this.cullFace = cullFace;
	}
	public boolean isLightingEnabled() {
		return lightingEnabled;
	}
	public void setLightingEnabled(boolean lightingEnabled) {
		this.lightingEnabled = lightingEnabled;
	}
	public Color getMaterialAmbient() {
		return materialAmbient;
	}
	/**
	 * The setter keeps the passed Color reference itself, and apply reads it through the getter
	 * each time, so changing that Color object later changes what the next apply sends.
	 */
	public void setMaterialAmbient(Color materialAmbient) {
		this.materialAmbient = materialAmbient;
	}
	public Color getMaterialDiffuse() {
		return materialDiffuse;
	}
	public void setMaterialDiffuse(Color materialDiffuse) {
		this.materialDiffuse = materialDiffuse;
	}
	public Color getMaterialSpecular() {
		return materialSpecular;
	}
	public void setMaterialSpecular(Color materialSpecular) {
		this.materialSpecular = materialSpecular;
	}
	public Color getMaterialEmission() {
		return materialEmission;
	}
	public void setMaterialEmission(Color materialEmission) {
		this.materialEmission = materialEmission;
	}
	public float getMaterialShininess() {
		return materialShininess;
	}
	public void setMaterialShininess(float materialShininess) {
		this.materialShininess = materialShininess;
	}
	/**
	 * Each block runs only when its flag is set, and a false flag issues no glDisable, so a
	 * capability left on by an earlier draw stays on until that earlier setting's clear turns it
	 * off. The color mask is the only state written unconditionally; an all-false mask from a mask
	 * setting therefore stays in effect until another apply writes the mask again.
	 */
	@Override
	public void apply() {
		// アルファテスト
		if (alphaTestEnabled) {
			GLES10.glEnable(GLES10.GL_ALPHA_TEST);
			GLUtils.checkError("glEnable");
			// The getters are used rather than the fields, so a subclass that overrides a getter
			// changes what is sent here.
			GLES10.glAlphaFunc(getAlphaFunc(), getAlphaFuncRef());
			GLUtils.checkError("glAlphaFunc");
		}
		// ブレンド
		if (blendEnabled) {
			GLES10.glEnable(GLES10.GL_BLEND);
			GLUtils.checkError("glEnable");
			GLES10.glBlendFunc(getBlendFuncSfactor(), getBlendFuncDfactor());
			GLUtils.checkError("glBlendFunc");
		}
		// カラーマスク
		GLES10.glColorMask(
				getColorMaskRed(), getColorMaskGreen(),
				getColorMaskBlue(), getColorMaskAlpha());
		GLUtils.checkError("glColorMask");
		// 深度
		if (depthTestEnabled) {
			GLES10.glEnable(GLES10.GL_DEPTH_TEST);
			GLUtils.checkError("glEnable");
			GLES10.glDepthFunc(getDepthFunc());
			GLUtils.checkError("glDepthFunc");
			// The depth function and depth mask are written only while the depth test is on. With
			// the test off, GL neither reads nor writes the depth buffer, so the stored depthFunc
			// and depthMask have no effect then.
			GLES10.glDepthMask(getDepthMask());
			GLUtils.checkError("glDepthMask");
		}
		// ステンシル
		if (stencilTestEnabled) {
			GLES10.glEnable(GLES10.GL_STENCIL_TEST);
			GLUtils.checkError("glEnable");
			// A fragment passes when (ref & mask) compares true against (stored value & mask)
			// under the chosen function.
			GLES10.glStencilFunc(getStencilFunc(), getStencilFuncRef(), getStencilFuncMask());
			GLUtils.checkError("glStencilFunc");
			GLES10.glStencilOp(getStencilOpFail(), getStencilOpDepthFail(), getStencilOpDepthPass());
			GLUtils.checkError("glStencilOp");
			GLES10.glStencilMask(getStencilMask());
			GLUtils.checkError("glStencilMask");
		}
		// 法線の正規化
		if (normalizeEnabled) {
			GLES10.glEnable(GLES10.GL_NORMALIZE);
			GLUtils.checkError("glEnable");
		}
		// カリング
		if (cullFaceEnabled) {
			GLES10.glEnable(GLES10.GL_CULL_FACE);
			GLUtils.checkError("glEnable");
			GLES10.glCullFace(getCullFace());
			GLUtils.checkError("glEnable");
		}
		// ライティングの有効化
		if (lightingEnabled) {
			GLES10.glEnable(GLES10.GL_LIGHTING);
			GLUtils.checkError("glEnable");
			// Material values are set for both faces; the trailing 0 is the offset at which
			// glMaterialfv starts reading the array.
			GLES10.glMaterialfv(
					GLES10.GL_FRONT_AND_BACK,
					GLES10.GL_AMBIENT,
					getMaterialAmbient().toGLColor(), 0);
			GLUtils.checkError("glMaterialfv");
			GLES10.glMaterialfv(
					GLES10.GL_FRONT_AND_BACK,
					GLES10.GL_DIFFUSE,
					getMaterialDiffuse().toGLColor(), 0);
			GLUtils.checkError("glMaterialfv");
			GLES10.glMaterialfv(
					GLES10.GL_FRONT_AND_BACK,
					GLES10.GL_SPECULAR,
					getMaterialSpecular().toGLColor(), 0);
			GLUtils.checkError("glMaterialfv");
			GLES10.glMaterialfv(
					GLES10.GL_FRONT_AND_BACK,
					GLES10.GL_EMISSION,
					getMaterialEmission().toGLColor(), 0);
			GLUtils.checkError("glMaterialfv");
			GLES10.glMaterialf(
					GLES10.GL_FRONT_AND_BACK,
					GLES10.GL_SHININESS,
					getMaterialShininess());
			GLUtils.checkError("glMaterialf");
		}
	}
	/**
	 * Disables just the capabilities whose flags are set, mirroring apply, so clear needs the same
	 * flags that apply saw. Functions, the color mask, the depth mask, stencil parameters and
	 * material values are not reset.
	 */
	@Override
	public void clear() {
		if (isAlphaTestEnabled()) {
			GLES10.glDisable(GLES10.GL_ALPHA_TEST);
			GLUtils.checkError("glDisable");
		}
		if (isBlendEnabled()) {
			GLES10.glDisable(GLES10.GL_BLEND);
			GLUtils.checkError("glDisable");
		}
		if (isDepthTestEnabled()) {
			GLES10.glDisable(GLES10.GL_DEPTH_TEST);
			GLUtils.checkError("glDisable");
		}
		if (isStencilTestEnabled()) {
			GLES10.glDisable(GLES10.GL_STENCIL_TEST);
			GLUtils.checkError("glDisable");
		}
		if (isNormalizeEnabled()) {
			GLES10.glDisable(GLES10.GL_NORMALIZE);
			GLUtils.checkError("glDisable");
		}
		if (isCullFaceEnabled()) {
			GLES10.glDisable(GLES10.GL_CULL_FACE);
			GLUtils.checkError("glDisable");
		}
		if (isLightingEnabled()) {
			GLES10.glDisable(GLES10.GL_LIGHTING);
			GLUtils.checkError("glDisable");
		}
	}
	/**
	 * 深度バッファの読み込み・書き込みの有無から深度の設定をまとめて行います。
	 * 読み込みありの場合は LEQUAL で比較し、書き込みのみの場合は常に描画して深度を書き込みます。
	 * どちらもなしの場合は深度テストを無効にします。
	 * @param reading 深度比較を行うか
	 * @param writing 深度バッファの値を書き込むか
	 */
	@Deprecated
	public void setDepthBufferReadingWriting(boolean reading, boolean writing) {
		// Traced cases: (true, false) compares with LEQUAL but leaves the buffer unchanged.
		// (false, true) passes every fragment with ALWAYS and overwrites the stored depth. (false,
		// false) only clears depthTestEnabled and leaves depthFunc and depthMask as they were,
		// which apply then skips.
		if (reading) {
			depthTestEnabled = true;
			depthFunc = GLES10.GL_LEQUAL;
			if (writing) {
				depthMask = true;
			} else {
				depthMask = false;
			}
		} else if (writing) {
			depthTestEnabled = true;
			depthFunc = GLES10.GL_ALWAYS;
			depthMask = true;
		} else {
			depthTestEnabled = false;
		}
	}
}
