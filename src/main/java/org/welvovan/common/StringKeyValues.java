package org.welvovan.common;

import java.util.HashMap;
import java.util.Set;

/**
 * support loading/saving string of string key-valued sequences
 * saving format is
 * key===value pairs separated by ~~~
 */
public class StringKeyValues {
    /**
     * Keys and values must not contain these separators. A value containing "===" is dropped on
     * reload.
     */
    private static final String SEPARATOR_PARAM = "~~~";
    private static final String SEPARATOR_VALUE = "===";
    private HashMap<String, String> mParams = new HashMap<String, String>();

    public StringKeyValues() {

    }

    public StringKeyValues(String uri) {
        fromString(uri);
    }

    /**
     * get string value
     *
     * @param name param name
     * @return string value
     */
    public synchronized String getParam(final String name) {
        // A missing key returns "" and never null.
        String value = "";
        if (mParams.containsKey(name)) {
            value = mParams.get(name);
        }
        return value;
    }

    /**
     * get boolean value
     *
     * @param name param name
     * @return boolean value
     */
    public synchronized boolean getParam(final String name, boolean def) {
        if (mParams.containsKey(name)) {
            def = GlobalTypeUtils.getBoolDef(mParams.get(name), def);
        }
        return def;
    }

    /**
     * get integer value
     *
     * @param name param name
     * @return integer value
     */
    public synchronized int getParam(final String name, int def) {
        if (mParams.containsKey(name)) {
            def = GlobalTypeUtils.getIntDef(mParams.get(name), def);
        }
        return def;
    }

    /**
     * get long value
     *
     * @param name param name
     * @return long value
     */
    public synchronized long getParam(final String name, long def) {
        if (mParams.containsKey(name)) {
            def = GlobalTypeUtils.getLongDef(mParams.get(name), def);
        }
        return def;
    }

    /**
     * write string value
     *
     * @param name  param name
     * @param value string value
     */
    public synchronized void setParam(String name, String value) {
        // Setting null removes the key, so toString never writes a null value.
        if (value == null) {
            mParams.remove(name);
        } else {
            mParams.put(name, value);
        }
    }

    /**
     * write long value
     *
     * @param name  param name
     * @param value long value
     */
    public synchronized void setParam(String name, long value) {
        setParam(name, String.valueOf(value));
    }

    /**
     * write integer value
     *
     * @param name  param name
     * @param value integer value
     */
    public synchronized void setParam(String name, int value) {
        setParam(name, String.valueOf(value));
    }

    /**
     * write boolean value
     *
     * @param name  param name
     * @param value boolean value
     */
    public synchronized void setParam(String name, boolean value) {
        setParam(name, String.valueOf(value));
    }

    // ===========================================================================================================
    // string save/load functions
    // ===========================================================================================================

    /**
     * convert this class data into string
     *
     * @return string
     */
    public synchronized String toString() {
        StringBuilder str = new StringBuilder();
        // HashMap order is unspecified, so the saved string's pair order can vary between runs.
        Set<String> keyset = mParams.keySet();
        for (String key : keyset) {
            if (str.length() > 0)
                str.append(SEPARATOR_PARAM);
            str.append(key + SEPARATOR_VALUE + getParam(key));
        }
        return str.toString();
    }

    /**
     * set string value for this class
     *
     * @param value stirng param
     */
    public synchronized void fromString(String value) {
        fromStringVersion2(value);
    }

    /**
     * set string value for this class
     *
     * @param value stirng param
     */
    private void fromStringVersion2(String value) {
        mParams.clear();
        // The separators are regex literals with no special characters. An empty input gives one
        // empty entry, which is ignored.
        String[] ss = value.split(SEPARATOR_PARAM);
        for (String s : ss) {
            String[] vals = s.split(SEPARATOR_VALUE);
            // Pairs with an empty key or value, or with extra separators, are skipped. "a==="
            // splits into one element and is lost.
            if (vals.length == 2) {
                mParams.put(vals[0], vals[1]);
            }
        }
    }
}
