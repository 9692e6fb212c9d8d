/*
 * Keeps payloads that could not be delivered yet, as a list per target code in one shared static
 * map. getCache must run once before addData, getList or RemoveData, because those read the field
 * directly. The three data methods are synchronized on the class, and getList returns a copy so
 * callers can loop over it while entries are removed.
 */
package cache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 缓存，当暂时无法与目标单片机建立连接而无法发送数据时，保存数据
 */
public class Cache {
    public static volatile HashMap<String, ArrayList<String>> cache = null;

    private Cache() {
    }

    public static HashMap<String, ArrayList<String>> getCache() {
        if (cache == null) {
            synchronized (Cache.class) {
                if (cache == null) {
                    cache = new HashMap<>();
                }
            }
        }
        return cache;
    }

    /**
     * The first payload for a code creates its list; later ones are appended, and duplicates are
     * kept.
     */
    public static synchronized void addData(String code, String data) {
        ArrayList<String> change = cache.get(code);
        if (change == null) {
            ArrayList<String> list = new ArrayList<>();
            list.add(data);
            cache.put(code, list);
        } else {
            change.add(data);
        }
    }


    public static synchronized ArrayList<String> getList(String code) {
        ArrayList<String> list = cache.get(code);
        return list == null ? null : new ArrayList<>(list);
    }

    /**
     * Expects a list to exist for code; an emptied list is dropped so getList returns null again.
     */
    public static synchronized void RemoveData(String code, String data) {
        ArrayList<String> change = cache.get(code);
        change.remove(data);
        if (change.size() == 0) {
            cache.remove(code);
        }
    }
}
