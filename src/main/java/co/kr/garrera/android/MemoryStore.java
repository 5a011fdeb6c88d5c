/*
 * Holds one shared raw HashMap that is created and logged once, when the class is initialized.
 */
package co.kr.garrera.android;

import android.util.Log;

import java.util.HashMap;

public abstract class MemoryStore {

    public static final HashMap store;

    static {
        HashMap hashMap = new HashMap();
        store = hashMap;
        Log.i("MemoryStore", "Create Memory Store");
    }
}
