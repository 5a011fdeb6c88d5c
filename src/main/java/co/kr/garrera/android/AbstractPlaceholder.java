/*
 * Declares an empty abstract class that has no members or behavior.
 */
package co.kr.garrera.android;

public abstract class AbstractPlaceholder {
}
