/*
 * Builds a flat square of side 1 centred on the local origin in the XY plane, split into a grid of
 * cells, and draws it through the GLES10 client arrays with per-vertex colors and an optional
 * texture. The constructor lays down one index strip for the whole grid, per-vertex lists, and
 * direct buffers that privateRefreshBuffers fills from those lists. Callers edit list elements in
 * place and then call refreshBuffers. While animating, renderInLocalCoords refills the buffers
 * itself, blending from the colors snapshotted in willAnimate. Texture coordinates follow the
 * texture's matrix, which is checked on every render.
 */
package jp.torrerix.cg;

import android.opengl.GLES10;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import jp.torrerix.math.Matrix3x3;
import jp.torrerix.math.Vector2;
import jp.torrerix.math.Vector3;

/**
 * 矩形の表面に相当する、色とテクスチャ付きの 3D の要素です。
 * 色は頂点ごとに保持され、コンストラクタで指定しなかった場合は白の不透明に設定されます。
 * 矩形の表面が分割された格子の三角形ストリップとして描画されます。
 */
public class Surface extends Element {
	/** X 方向・Y 方向の分割数 */
	private int numberOfXSubdivisions, numberOfYSubdivisions;
	/** 頂点の合計数とインデックス数 */
	private int numberOfVertices, numberOfIndices;
	/** インデックスバッファ */
	private ShortBuffer indices;
	/** 頂点・法線・色・テクスチャ座標のバッファ */
	private ByteBuffer colorBuffer;
	private FloatBuffer vertexBuffer, normalBuffer, texCoordBuffer;
	/** 各頂点の情報 */
	private java.util.List<Vector3> vertices, normals;
	/**
	 * startingColors stays null until the first willAnimate; after that it holds one Color per
	 * vertex, in the same order as colors, as the starting point for interpolation.
	 */
	private java.util.List<Color> colors, startingColors;
	private java.util.List<Vector2> texCoords;
	/** テクスチャとその座標変換 */
	private Texture texture;
	/**
	 * This is the texture transformation that texCoords currently include; updateTextureCoords
	 * compares the texture's matrix against it.
	 */
	private Matrix3x3 uvTransformation;
	/**
	 * 白色で要素を作成します。
	 * @param numberOfXSubdivisions 要素が X 軸方向に分割される数
	 * @param numberOfYSubdivisions 要素が Y 軸方向に分割される数
	 */
	public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions) {
		this(numberOfXSubdivisions, numberOfYSubdivisions, new Color(255, 255, 255, 255));
	}
	/**
	 * 指定した一色で、テクスチャなしの要素を作成します。
	 * @param numberOfXSubdivisions 要素が X 軸方向に分割される数
	 * @param numberOfYSubdivisions 要素が Y 軸方向に分割される数
	 * @param color レンダリング色を定めるための色
	 */
	public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions, Color color) {
		this(numberOfXSubdivisions, numberOfYSubdivisions, color, null);
	}
	/**
	 * 既定の色である白とテクスチャを設定して要素を生成します。
	 * @param numberOfXSubdivisions 要素が X 軸方向に分割される数
	 * @param numberOfYSubdivisions 要素が Y 軸方向に分割される数
	 * @param texture テクスチャ描画に使用するテクスチャオブジェクト
	 */
	public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions, Texture texture) {
		this(numberOfXSubdivisions, numberOfYSubdivisions, new Color(255, 255, 255, 255), texture);
	}
	/**
	 * 要素のすべての頂点を一色に設定して要素を生成します。
	 * @param numberOfXSubdivisions 要素が X 軸方向に分割される数
	 * @param numberOfYSubdivisions 要素が Y 軸方向に分割される数
	 * @param color 要素の頂点の色の初期値
	 * @param texture テクスチャ描画に使用するテクスチャオブジェクト
	 */
	public Surface(int numberOfXSubdivisions, int numberOfYSubdivisions, Color color, Texture texture) {
		// この要素に三次元レンダリングの標準設定を使う。
		super.setSetting(StandardRenderSetting.createStandardSetting());
		// インデックス配列を作成する。
		this.numberOfXSubdivisions = numberOfXSubdivisions;
		this.numberOfYSubdivisions = numberOfYSubdivisions;
		// Each of the Y cell rows contributes (X+1)*2 indices, and rows chain without extra
		// indices. For X=2, Y=2 that is 3*2*2 = 12 indices over (2+1)*(2+1) = 9 vertices. Both
		// counts must be at least 1: Y=0 leaves no indices, and X=0 makes x / X in the vertex loop
		// 0.0/0, which is NaN.
		numberOfIndices = (this.numberOfXSubdivisions + 1) * this.numberOfYSubdivisions * 2;
		// Short.SIZE / Byte.SIZE is 2 bytes per index, and GL reads the direct buffer in native
		// byte order. Indices are cast to short and drawn as unsigned short, so (X+1)*(Y+1) must
		// not exceed 65536.
		ByteBuffer indexBuffer = ByteBuffer.allocateDirect(numberOfIndices * Short.SIZE / Byte.SIZE);
		indexBuffer.order(ByteOrder.nativeOrder());
		indices = indexBuffer.asShortBuffer();
		// 行ごとに X 方向の向きを反転させ、一本の三角形ストリップとしてつなげる。
		for (int y = 0; y < this.numberOfYSubdivisions; y ++) {
			// Even rows run right to left and odd rows left to right, so each row starts in the
			// column where the last one ended. The turn forms degenerate triangles. Odd rows put
			// the upper vertex first, so every row keeps the same (counter-clockwise) winding. With
			// 2 X subdivisions the indices run 2, 5, 1, 4, 0, 3, 6, 3, 7, 4, 8, 5.
			if ((y % 2) == 1) {
				for (int x = 0; x <= this.numberOfXSubdivisions; x ++) {
					indices.put((short)((y + 1) * (this.numberOfXSubdivisions + 1) + x));
					indices.put((short)(y * (this.numberOfXSubdivisions + 1) + x));
				}
			} else {
				for (int x = this.numberOfXSubdivisions; x >= 0; x --) {
					indices.put((short)(y * (this.numberOfXSubdivisions + 1) + x));
					indices.put((short)((y + 1) * (this.numberOfXSubdivisions + 1) + x));
				}
			}
		}
		numberOfVertices = (this.numberOfXSubdivisions + 1) * (this.numberOfYSubdivisions + 1);
		// DirectBuffer を用いなければならない変数を初期化する。
		ByteBuffer buffer = ByteBuffer.allocateDirect(numberOfVertices * 3 * Float.SIZE / Byte.SIZE);
		buffer.order(ByteOrder.nativeOrder());
		vertexBuffer = buffer.asFloatBuffer();
		buffer = ByteBuffer.allocateDirect(numberOfVertices * 3 * Float.SIZE / Byte.SIZE);
		buffer.order(ByteOrder.nativeOrder());
		normalBuffer = buffer.asFloatBuffer();
		colorBuffer = ByteBuffer.allocateDirect(numberOfVertices * 4);
		buffer = ByteBuffer.allocateDirect(numberOfVertices * 2 * Float.SIZE / Byte.SIZE);
		buffer.order(ByteOrder.nativeOrder());
		texCoordBuffer = buffer.asFloatBuffer();
		// 頂点ごとの座標・法線・色・テクスチャ座標を作成する。
		java.util.List<Vector3> vs = new ArrayList<Vector3>(numberOfVertices), ns = new ArrayList<Vector3>(numberOfVertices);
		java.util.List<Color> cs = new ArrayList<Color>(numberOfVertices);
		java.util.List<Vector2> texs = new ArrayList<Vector2>(numberOfVertices);
		for (int y = 0; y <= this.numberOfYSubdivisions; y ++) {
			for (int x = 0; x <= this.numberOfXSubdivisions; x ++) {
				// Vertices are numbered row by row from the bottom, and vertex y*(X+1)+x sits at
				// (x/X - 0.5, y/Y - 0.5, 0). For X=Y=2, vertex 0 is (-0.5, -0.5), vertex 4 is (0,
				// 0) and vertex 8 is (0.5, 0.5); the index strip relies on this numbering. Every
				// normal faces +Z.
				vs.add(new Vector3((double)x / this.numberOfXSubdivisions - 0.5, (double)y / this.numberOfYSubdivisions - 0.5, 0));
				ns.add(new Vector3(0, 0, 1.0));
			}
		}
		for (int i = 0; i < numberOfVertices; i ++) {
			cs.add(new Color(0,0,0,0));
			texs.add(new Vector2());
		}
		Iterator<Vector2> itUV = texs.iterator();
		for (int y = 0; y <= numberOfYSubdivisions; y ++) {
			for (int x = 0; x <= numberOfXSubdivisions; x ++) {
				Vector2 uv = itUV.next();
				// u runs from 0 to 1 left to right, and v runs from 1 on the bottom row to 0 on
				// the top row; for X=2 the u values are 0, 0.5 and 1.
				uv.x = (double)x / numberOfXSubdivisions;
				uv.y = 1.0 - (double)y / numberOfYSubdivisions;
			}
		}
		// The unmodifiable wrappers keep the vertex count equal to what the buffers and indices
		// were sized for, while the elements stay mutable and are edited in place.
		vertices = Collections.unmodifiableList(vs);
		normals = Collections.unmodifiableList(ns);
		colors = Collections.unmodifiableList(cs);
		texCoords = Collections.unmodifiableList(texs);
		// Starting from identity makes the first updateTextureCoords apply the texture's whole
		// transformation to the raw grid coordinates.
		uvTransformation = Matrix3x3.getIdentity();
		this.texture = texture;
		updateTextureCoords();
		privateSetColor(color);
		privateRefreshBuffers();
	}
	/**
	 * 頂点リストを取得します。
	 * 内容を変更した場合は、refreshBuffers を使って反映する必要があります。
	 * @return 頂点のリスト（リスト自体は変更不可、各要素は変更可能）
	 */
	public java.util.List<Vector3> getVertices() {
		return vertices;
	}
	/**
	 * 法線ベクトルのリストを取得します。
	 * 内容を変更した場合は、refreshBuffers を使って反映する必要があります。
	 * @return 頂点法線ベクトルのリスト（リスト自体は変更不可、各要素は変更可能）
	 */
	public java.util.List<Vector3> getNormals() {
		return normals;
	}
	/**
	 * 頂点色のリストを取得します。
	 * 内容を変更した場合は、refreshBuffers を使って反映する必要があります。
	 * @return 色のリスト（リスト自体は変更不可、各要素は変更可能）
	 */
	public java.util.List<Color> getColors() {
		return colors;
	}
	/**
	 * テクスチャ座標のリストを取得します。
	 * 内容を変更した場合は、refreshBuffers を使って反映する必要があります。
	 * @return テクスチャ座標値のリスト（リスト自体は変更不可、各要素は変更可能）
	 */
	public java.util.List<Vector2> getTexCoords() {
		return texCoords;
	}
	/**
	 * テクスチャ参照を取得します。
	 * @return 貼り付け対象のテクスチャ、テクスチャなしのとき、null
	 */
	public Texture getTexture() {
		return texture;
	}
	/**
	 * テクスチャを設定し、テクスチャの変換行列に合わせてテクスチャ座標を更新します。
	 * @param texture テクスチャ、テクスチャを使わないときは null
	 */
	public void setTexture(Texture texture) {
		// テクスチャを設定する。テクスチャは破棄しない。
		this.texture = texture;
		// Only the lists change here, and the buffer picks them up on the next refresh. With null,
		// the coordinates keep their last transformation, and a later texture is converted
		// relative to it.
		updateTextureCoords();
	}
	@Override
	protected void willAnimate() {
		// The first call clones every color; later calls copy the current colors into those same
		// objects without allocating. Either way the snapshot holds the colors as they were when
		// willAnimate ran.
		super.willAnimate();
		if (startingColors == null) {
			startingColors = new ArrayList<Color>();
			for (Color c : colors) {
				startingColors.add(c.clone());
			}
		} else {
			Iterator<Color> it = colors.iterator();
			Iterator<Color> itBase = startingColors.iterator();
			while (it.hasNext()) {
				itBase.next().setColor(it.next());
			}
		}
	}
	/**
	 * 頂点の色をすべて一色に設定します。
	 * @param color 設定する色
	 */
	private void privateSetColor(Color color) {
		// アニメーションに登録する。
		registerInAnimation();
		// The existing Color objects receive the value through setColor rather than being
		// replaced, so references taken from getColors stay valid.
		Iterator<Color> itColor = colors.iterator();
		while (itColor.hasNext()) {
			itColor.next().setColor(color);
		}
		privateRefreshBuffers();
	}
	/**
	 * 頂点の色をすべて一色に設定します。
	 * @param color 設定する色
	 */
	public void setColor(Color color) {
		privateSetColor(color);
	}
	/**
	 * テクスチャ座標を、開始点 (u, v) と範囲の幅・高さから設定します。
	 * @param u テクスチャから色を使う範囲の u 方向の開始位置
	 * @param v テクスチャから色を使う範囲の v 方向の開始位置
	 * @param width テクスチャから色を使う範囲の幅
	 * @param height テクスチャから色を使う範囲の高さ
	 */
	public void setTextureCoords(float u, float v, float width, float height) {
		// テクスチャ座標を更新する。
		Iterator<Vector2> itUV = texCoords.iterator();
		// Writes raw values without touching uvTransformation, so these coordinates count as
		// already carrying the current texture transformation; the buffers are not refreshed here.
		// With X=2, u=0.25 and width=0.5, the columns get u values 0.25, 0.5 and 0.75.
		for (int y = 0; y <= numberOfYSubdivisions; y ++) {
			for (int x = 0; x <= numberOfXSubdivisions; x ++) {
				Vector2 uv = itUV.next();
				uv.x = (double)x / numberOfXSubdivisions * width + u;
				uv.y = (1.0 - (double)y / numberOfYSubdivisions) * height + v;
			}
		}
	}
	/**
	 * Converts each (u, v, 1) by m times the inverse of the previous matrix, which undoes the old
	 * transformation and applies the new one, then divides x and y by z. For example, if the old
	 * matrix was identity and the texture now scales by 0.5, (1, 1) becomes (0.5, 0.5), and
	 * switching back to identity later restores (1, 1).
	 */
	private void updateTextureCoords() {
		if (texture == null) return;
		Matrix3x3 m = getTexture().getTransformation();
		if (m.equals(uvTransformation)) return;
		Vector3 vIn = new Vector3(), vOut = new Vector3();
		vIn.z = 1.0;
		// 以前の変換を打ち消してから新しい変換を適用する。
		Matrix3x3 conversion = m.multiply(uvTransformation.invert());
		Iterator<Vector2> itUV = texCoords.iterator();
		while (itUV.hasNext()) {
			Vector2 uv = itUV.next();
			vIn.x = uv.x;
			vIn.y = uv.y;
			conversion.multiply(vIn, vOut);
			uv.x = vOut.x / vOut.z;
			uv.y = vOut.y / vOut.z;
		}
		// A clone is stored, so the next comparison is against the matrix exactly as it was
		// applied here.
		uvTransformation = m.clone();
	}
	/**
	 * 頂点の座標・法線ベクトル・色・テクスチャ座標を各バッファに書き込みます。
	 * アニメーション中は、開始時の色と現在の色を補間した色を書き込みます。
	 */
	private void privateRefreshBuffers() {
		vertexBuffer.position(0);
		for (Vector3 v : vertices) {
			vertexBuffer.put((float)v.x);
			vertexBuffer.put((float)v.y);
			vertexBuffer.put((float)v.z);
		}
		normalBuffer.position(0);
		for (Vector3 n : normals) {
			normalBuffer.put((float)n.x);
			normalBuffer.put((float)n.y);
			normalBuffer.put((float)n.z);
		}
		colorBuffer.position(0);
		// While animating, startingColors must already exist, as willAnimate provides it. Each
		// written color lies between the snapshot and the current color at getAnimationRate.
		if (isAnimating()) {
			// 色を線形補間する。
			Iterator<Color> it = colors.iterator();
			Iterator<Color> itBase = startingColors.iterator();
			while (it.hasNext()) {
				Color c = Color.interpolate(itBase.next(), it.next(), getAnimationRate());
				colorBuffer.put(c.getRed());
				colorBuffer.put(c.getGreen());
				colorBuffer.put(c.getBlue());
				colorBuffer.put(c.getAlpha());
			}
		} else {
			for (Color c : colors) {
				colorBuffer.put(c.getRed());
				colorBuffer.put(c.getGreen());
				colorBuffer.put(c.getBlue());
				colorBuffer.put(c.getAlpha());
			}
		}
		texCoordBuffer.position(0);
		for (Vector2 v : texCoords) {
			texCoordBuffer.put((float)v.x);
			texCoordBuffer.put((float)v.y);
		}
	}
	/**
	 * 構成情報が変化した際に、対応するバッファを変更後のデータに設定し直します。
	 */
	public void refreshBuffers() {
		privateRefreshBuffers();
	}
	@Override
	protected void renderInLocalCoords() {
		// Texture matrix changes are caught on every render, but they reach the buffer only
		// through a refresh; during animation the buffers are refilled every frame to carry the
		// interpolated colors.
		updateTextureCoords();
		if (isAnimating()) {
			refreshBuffers();
		}
		
		// 頂点配列を有効化する。
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		GLUtils.checkError("glEnableClientState");
		// 頂点配列の実データを設定する。
		GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, vertexBuffer.position(0));
		GLUtils.checkError("glVertexPointer");
		// 法線配列を有効化する。
		GLES10.glEnableClientState(GLES10.GL_NORMAL_ARRAY);
		GLUtils.checkError("glEnableClientState");
		// 法線配列の実データを設定する。
		GLES10.glNormalPointer(GLES10.GL_FLOAT, 0, normalBuffer.position(0));
		GLUtils.checkError("glNormalPointer");
		// 色配列を有効化する。
		GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
		GLUtils.checkError("glEnableClientState");
		// 色配列の実データを設定する。
		GLES10.glColorPointer(4, GLES10.GL_UNSIGNED_BYTE, 0, colorBuffer.position(0));
		GLUtils.checkError("glColorPointer");
		Texture texture = getTexture();
		// The texture coordinate array is enabled only when a texture is set and is disabled after
		// the draw, so an untextured surface sends no coordinates.
		if (texture != null) {
			// テクスチャを有効化する。
			GLES10.glEnable(texture.getTarget());
			GLUtils.checkError("glEnable");
			// テクスチャをレンダリング対象とする。
			texture.prepare();
			// テクスチャ座標配列を有効化する。
			GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
			GLUtils.checkError("glEnableClientState");
			// テクスチャ座標配列の実データを設定する。
			GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texCoordBuffer.position(0));
			GLUtils.checkError("glTexCoordPointer");
		}
		
		// 配列データの描画を実行する。
		GLES10.glDrawElements(GLES10.GL_TRIANGLE_STRIP, numberOfIndices, GLES10.GL_UNSIGNED_SHORT, indices.position(0));
		GLUtils.checkError("glDrawArrays");
		
		// テクスチャ座標配列とテクスチャを無効化する。
		if (texture != null) {
			GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
			GLUtils.checkError("glDisableClientState");
			GLES10.glDisable(texture.getTarget());
			GLUtils.checkError("glDisable");
		}
		
		// 基本の配列の有効化を解除する。
		GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
		GLUtils.checkError("glDisableClientState");
		GLES10.glDisableClientState(GLES10.GL_NORMAL_ARRAY);
		GLUtils.checkError("glDisableClientState");
		GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
		GLUtils.checkError("glDisableClientState");
	}
}
