/*
 * Holds a character record loaded from a JDBC ResultSet, with two string lists. Those lists
 * flatten to and parse from a bracketed line such as "[one],[two]".
 */
package org.welvovan.mangawatchman.items;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class CharacterItem {

    //region static keys for db
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_COVER = "cover";
    public static final String KEY_COVER_FILE = "file";
    public static final String KEY_LINK = "link";
    public static final String KEY_MAIN_LIST = "manga_list";
    public static final String KEY_SECOND_LIST = "second_list";
    //endregion

    //region public members
    public long id = Long.MAX_VALUE;

    public String mangaId = "";
    public String name = "";
    public String summary = "";
    public String cover = "";
    public String file = "";
    public String link = "";
    public ArrayList<String> mainList = new ArrayList<>();
    public ArrayList<String> secondList = new ArrayList<>();
    //endregion

    public String getMainListLine() {
        return getListLine(this.mainList);
    }

    public String getSecondListLine() {
        return getListLine(this.secondList);
    }

    public void setMainListLine(String str) {
        setListLine(this.mainList, str);
    }

    public void setSecondListLine(String str) {
        setListLine(this.secondList, str);
    }


    /**
     * Reads columns 1 to 6 in fixed order, since JDBC indexes start at 1. Null name, summary and
     * cover become empty, and name and summary are trimmed.
     */
    public void load(ResultSet rs) throws SQLException {
        this.id = rs.getLong(1);
        this.name = rs.getString(2);
        this.summary = rs.getString(3);
        this.cover = rs.getString(4);
        this.link = rs.getString(5);
        this.setMainListLine(rs.getString(6));
        this.name = this.name == null ? "" : this.name.trim();
        this.summary = this.summary == null ? "" : this.summary.trim();
        this.cover = this.cover == null ? "" : this.cover;
    }

    //region static methods
    public static CharacterItem getCharacterByLink(ArrayList<CharacterItem> characters, String link) {
        CharacterItem result = null;
        for (CharacterItem item : characters) {
            if (item.link.equals(link)) {
                result = item;
                break;
            }
        }
        return result;
    }

    public static String getListLine(ArrayList<String> source) {
        StringBuilder builder = new StringBuilder();
        for (String i : source) {
            if (builder.length() != 0)
                builder.append(",");
            // Each element is lowercased and bracketed. For example ["One","Two"] gives
            // "[one],[two]", so parsing it back yields lowercase values.
            builder.append("[" + i.toLowerCase() + "]");
        }
        return builder.toString();
    }

    public static void setListLine(ArrayList<String> source, String str) {
        source.clear();
        // Null or empty text leaves the list empty.
        if (str != null && !str.equals("")) {
            // Drops the outer brackets and splits on "],[". For example "[one],[two]" becomes
            // "one],[two", then "one~~~two", then ["one","two"].
            String[] array = str.substring(1, str.length() - 1).replace("],[", "~~~").split("~~~");
            for (String i : array) {
                source.add(i);
            }
        }
    }
    //endregion
}
