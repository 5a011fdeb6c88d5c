package co.kr.garrera.android.imageselect;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

import z9.o;

public final class StringUtil {

        public static final StringUtil instance = new StringUtil();

        /**
         * Returns a JSON object with an empty "uploadedFiles" array and "error" holding the given
         * type.
         */
        public static String buildErrorJson(String type) {
                Gson gson = new Gson();
                Map<String, Object> appMap = o.G(new y9.e_2<String, Object>("uploadedFiles", new ArrayList<>()), new y9.e_2<String, Object>("error", type));
                String json = gson.toJson(appMap);
                return json;
        }

        private StringUtil() {
        }
}
