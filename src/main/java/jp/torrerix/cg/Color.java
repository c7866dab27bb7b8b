/*
 * Holds a mutable RGBA color as four bytes read as unsigned 0 to 255, and converts it to OpenGL
 * floats or blends two colors. The int overloads keep only the low 8 bits.
 */
package jp.torrerix.cg;

/**
 * 色
 *
 * 色へ値に代入、色の値を取得、色の値を数値に変換することが出来る。
 */
public class Color {

    /**
     * RGBAをint値で指定できる便利なコンストラクタ。
     *
     * @param red   赤
     * @param green 緑
     * @param blue  青
     * @param alpha アルファ (0が透明、255は不透明)
     */
    public Color(int red, int green, int blue, int alpha) {
        // The byte cast keeps the low 8 bits, so 300 is stored as 44 and 255 as byte -1, which
        // getters read back as 255 through & 0xFF.
        this((byte) red, (byte) green, (byte) blue, (byte) alpha);
    }
    /**
     * RGBAをbyte値で指定できるコンストラクタ。値は符号なしとして扱われる。
     *
     * @param red   赤
     * @param green 緑
     * @param blue  青
     * @param alpha アルファ
     */
    public Color(byte red, byte green, byte blue, byte alpha) {
        this.red = red; this.green = green; this.blue = blue; this.alpha = alpha;
    }

    /**
     * 赤色の値。
     *
     * @return 赤の値。符号なしとして扱う。
     */
    public byte getRed() {
        return red;
    }
    public void setRed(byte red) {
        this.red = red;
    }
    public void setRed(int red) {
        setRed((byte) red);
    }

    /**
     * 緑色の値。
     *
     * @return 緑の値。符号なしとして扱う。
     */
    public byte getGreen() {
        return green;
    }
    public void setGreen(byte green) {
        this.green = green;
    }
    public void setGreen(int green) {
        setGreen((byte) green);
    }

    /**
     * 青色の値。
     *
     * @return 青の値。符号なしとして扱う。
     */
    public byte getBlue() {
        return blue;
    }
    public void setBlue(byte blue) {
        this.blue = blue;
    }
    public void setBlue(int blue) {
        setBlue((byte) blue);
    }

    /**
     * アルファの値。
     *
     * @return 透過具合の値。符号なしとして扱う。
     */
    public byte getAlpha() {
        return alpha;
    }
    public void setAlpha(byte alpha) {
        this.alpha = alpha;
    }
    public void setAlpha(int alpha) {
        setAlpha((byte) alpha);
    }

    /**
     * Copies all four channels from other into this object, which changes this color in place.
     */
    public void setColor(Color other) {
        this.red = other.red;
        this.green = other.green;
        this.blue = other.blue;
        this.alpha = other.alpha;
    }

    @Override
    protected Color clone() {
        return new Color(red, green, blue, alpha);
    }

    /**
     * GLES2の色数値に変換して返す。RGBは0〜255だが、GLES2の色数値は0.0〜1.0である為、変換が必要。
     * @return GLES2の色数値
     */
    public float[] toGLColor() {
        // Masking with 0xFF undoes the byte sign, so 128 maps to about 0.502 and 255 to 1.0.
        return new float[] { (red & 0xFF) / 255.0f, (green & 0xFF) / 255.0f, (blue & 0xFF) / 255.0f, (alpha & 0xFF) / 255.0f };
    }

    /**
     * 2つのcolorを内分した色を作成し返す。
     *
     * @param color0 rateが0.0の時の色
     * @param color1 rateが1.0の時の色
     * @param rate 1.0で完全にcolor1と等しくなり、0.0で完全にcolor0と等しくなる。クランプされないので注意。
     * @return 内分した色
     */
    public static Color interpolate(Color color0, Color color1, double rate) {
        // Blends each channel as unsigned and rounds by adding 0.5: red 0 and 255 at rate 0.5 give
        // 128. Out-of-range rates wrap through the byte cast: rate 2 gives 510, stored as 254.
        double rest = 1.0 - rate;
        int red = (int) ((color0.red & 0xff) * rest + (color1.red & 0xff) * rate + 0.5);
        int green = (int) ((color0.green & 0xff) * rest + (color1.green & 0xff) * rate + 0.5);
        int blue = (int) ((color0.blue & 0xff) * rest + (color1.blue & 0xff) * rate + 0.5);
        int alpha = (int) ((color0.alpha & 0xff) * rest + (color1.alpha & 0xff) * rate + 0.5);
        return new Color(red, green, blue, alpha);
    }

    private byte red, green, blue, alpha;

}
