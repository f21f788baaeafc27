/*
 * Holds one accumulated total, a time sum plus an event count, under a storage key, and moves it
 * between the preference store and a StringKeyValues parameter set. The count is stored under the
 * key with "_count" appended, so st_today also uses st_today_count.
 */
package org.welvovan.mangawatchman.stat;

import org.welvovan.common.StringKeyValues;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class StatField {

    public long value;
    public int count;
    final String key;

    public StatField(String key) {
        this.key = key;
    }

    public void clear() {
        value = 0;
        count = 0;
    }

    public void incValues(long period, int diffCount) {
        value += period;
        count += diffCount;
    }

    /**
     * Missing preferences read as 0.
     */
    public void loadFromPrefs(ApplicationEx app) {
        value = app.prefStore.getPrefLong(key, 0);
        count = app.prefStore.getPrefInt(key + "_count", 0);
    }

    public void saveToPrefs(ApplicationEx app) {
        app.prefStore.setPrefLong(key, value);
        app.prefStore.setPrefInt(key + "_count", count);
    }

    /**
     * The current values are the defaults, so missing parameters leave the field unchanged;
     * MangaStatArray.load clears first for that reason.
     */
    public void loadFromParams(StringKeyValues params) {
        value = params.getParam(key, value);
        count = params.getParam(key + "_count", count);
    }

    public void saveToParams(StringKeyValues params) {
        params.setParam(key, value);
        params.setParam(key + "_count", count);
    }

    @Override
    public String toString() {
        return String.format("%s: %d (%d_", key, value, count);
    }

}
