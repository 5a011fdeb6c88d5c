/*
 * Five states in declared order, so the ordinal runs from IDLE at 0 to COMPLETE at 4.
 */
package co.kr.garrera.android;

public enum PlayerState {
    IDLE,
    THUMBNAIL,
    PLAYING,
    KEY_VISUAL_FALLBACK,
    COMPLETE
}
