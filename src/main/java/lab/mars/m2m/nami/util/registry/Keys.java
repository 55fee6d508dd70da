/*
 * Encodes keys through a per-class encoder table and parses slash-separated strings back into key
 * chains.
 */
package lab.mars.m2m.nami.util.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Function;

public class Keys {
    private static final Map<Class<? extends Key>, Function<Key, String>> encoder = new HashMap<>();

    static {
        encoder.put(StringKey.class, StringKey::encode);
        encoder.put(HierarchyKey.class, HierarchyKey::encode);
    }

    public static final int MARK_length = 2;

    /**
     * Each token becomes a StringKey nested under the previous result. StringTokenizer skips empty
     * tokens, so "/a//b" decodes like "a/b", and one token gives a plain StringKey.
     */
    public static Key decode(String url) {
        Key key = null;

        if (url != null && !url.isEmpty()) {
            StringTokenizer tokenizer = new StringTokenizer(url, HierarchyKey.slash);

            int i = 0;
            Key tmp;
            while (tokenizer.hasMoreTokens()) {
                url = tokenizer.nextToken();
                tmp = new StringKey(url);
                if (i > 0) {
                    key = new HierarchyKey(key, tmp);
                } else {
                    key = tmp;
                }
                ++i;
            }
            return key;
        }
        return null;
    }

    public static String encode(Key key) {
        // The lookup uses the exact class, so a subclass gets no encoder and returns null.
        Function<Key, String> en = encoder.get(key.getClass());
        if (en == null) return null;
        return en.apply(key);
    }
}
