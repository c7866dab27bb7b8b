/*
 * Simple pixel buffer holding a width, a height, a PixelFormat and a raw byte array, with
 * conversion to and from Android ARGB_8888 bitmaps. Conversions use RGBA byte order, four bytes
 * per pixel, rows top to bottom.
 */
package jp.torrerix.ar;

import android.graphics.Bitmap;

import jp.torrerix.validation.Nulls;

public class Image {
    private int width;
    private int height;
    private PixelFormat format;
    private byte[] bytes;

    public Image(int width, int height, PixelFormat format) {
        // Allocates a zero-filled buffer sized by the format.
        this(width, height, format, new byte[format.getByteLength(width, height)]);
    }

    /**
     * The array is stored as given, without copying or checking its length.
     */
    public Image(int width, int height, PixelFormat format, byte[] bytes) {
        super();
        this.width = width;
        this.height = height;
        this.format = format;
        this.bytes = bytes;
    }

    /**
     * Bitmap クラスから Image を作成します。
     * Bitmap は ARGB_8888 の形式である必要があります。
     * 
     * @param bitmap 変換を行う Bitmap クラス
     * @throws NullPointerException bitmap が null の場合
     * @see Bitmap.Config
     * @see Image#toBitmap()
     */
    public Image(Bitmap bitmap) {
        Nulls.discardNull(bitmap, "bitmap");

        width = bitmap.getWidth();
        height = bitmap.getHeight();
        format = PixelFormat.RGBA;
        bytes = new byte[width * height * 4];
        int k = 0;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int color = bitmap.getPixel(x, y);
                // Unpacks ARGB into R, G, B, A bytes, and the byte cast keeps the low 8 bits. For
                // example, 0x80FF2010 gives FF, 20, 10, 80.
                bytes[k++] = (byte)(color >>> 16);
                bytes[k++] = (byte)(color >>> 8);
                bytes[k++] = (byte)(color >>> 0);
                bytes[k++] = (byte)(color >>> 24);
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PixelFormat getFormat() {
        return format;
    }

    /**
     * Returns the internal array, so writes to it change this image.
     */
    public byte[] getBytes() {
        return bytes;
    }
    
    /**
     * Image クラスから Bitmap を作成します。
     * Image は RGBA 形式である必要があります。
     *
     * @return 変換した BItmap クラス
     * @throws UnsupportedOperationException RGBA 形式でない場合
     * @see Bitmap
     * @see Image#Image(Bitmap)
     */
    public Bitmap toBitmap() {
        if (format != PixelFormat.RGBA) {
            throw new UnsupportedOperationException("Unsupported format: " + format.toString());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int numberOfChannels = format.getNumberOfChannels();
        for (int y = 0, k = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Masking with 0xff stops sign extension; otherwise the byte -1 would become
                // 0xFFFFFFFF and overwrite the other channels.
                int color = (bytes[k] & 0xff) << 16
                        | (bytes[k + 1] & 0xff) << 8
                        | (bytes[k + 2] & 0xff)
                        | (bytes[k + 3] & 0xff) << 24;
                bitmap.setPixel(x, y, color);
                k += numberOfChannels;
            }
        }
        return bitmap;
    }
}
