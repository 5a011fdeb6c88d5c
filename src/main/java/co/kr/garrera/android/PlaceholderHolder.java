/*
 * A final class with no fields or methods, so its instances carry no state.
 */
package co.kr.garrera.android;

public final class PlaceholderHolder {
}
