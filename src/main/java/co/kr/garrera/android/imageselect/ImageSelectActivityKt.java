/*
 * Holds one package-wide static flag, selectionEnabled, which starts false.
 */
package co.kr.garrera.android.imageselect;

public final class ImageSelectActivityKt {
    public static boolean selectionEnabled;
}
