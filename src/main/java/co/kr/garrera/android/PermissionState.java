package co.kr.garrera.android;

/** Tri-state permission result. */
public enum PermissionState {
    NOT_DETERMINED("notDetermined"),
    DENIED("denied"),
    GRANTED("granted");

    public static final common.AnalyticsConfiguration LABEL_FACTORY = new common.AnalyticsConfiguration(26);
    public final String label;

    PermissionState(String str) {
        this.label = str;
    }

}
