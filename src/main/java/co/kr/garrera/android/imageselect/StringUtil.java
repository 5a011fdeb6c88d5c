/*
 * Builds the JSON error payload with Gson through one static method; the private constructor
 * leaves the shared instance field as the only object.
 */
package co.kr.garrera.android.imageselect;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;


public final class StringUtil {

        public static final StringUtil instance = new StringUtil();

        /**
         * Serializes an empty uploadedFiles list plus the given error value, so "denied" gives
         * {"uploadedFiles":[],"error":"denied"}.
         */
        public static String buildErrorJson(String type) {
                Gson gson = new Gson();
                Map<String, Object> appMap = kotlin.collections.MapsKt.mapOf(new kotlin.Pair<String, Object>("uploadedFiles", new ArrayList<>()), new kotlin.Pair<String, Object>("error", type));
                String json = gson.toJson(appMap);
                return json;
        }

        private StringUtil() {
        }
}
