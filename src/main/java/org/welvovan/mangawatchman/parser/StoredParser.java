/*
 * Abstract parser built from one database row. The constructor reads fixed cursor columns, passes
 * the title, catalog and id to ParserClass, and then derives the directory and host from other
 * columns.
 */
package org.welvovan.mangawatchman.parser;

import android.content.ContentValues;
import android.database.Cursor;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.full.ApplicationEx;

public abstract class StoredParser extends ParserClass {
    /**
     * настройки этого парсера
     */
    public String config;

    public String uri;

    public String logo;

    public String language;

    public String folder;

    public static final String KEY_PARSER_ID="parser_id";

    public static final String KEY_URI="uri";
    public static final String KEY_LOGO="logo";
    public static final String KEY_CONFIG="config";
    public static final String KEY_TITLE="title";
    public static final String KEY_CATALOG="catalog";
    public static final String KEY_LANGUAGE="lang";
    public static final String KEY_FOLDER="folder";
    public static final String KEY_IS_MATURE="is_mature";

    /**
     * Expects columns in this order: 1 uri, 2 config, 3 id, 4 title, 5 catalog, 6 folder, 7 logo,
     * 8 mature flag, 9 language.
     */
    protected StoredParser(Cursor c) {
        super(
                c.getString(4), //String title,
                c.getString(5), //String catalog,
                "",//String directory,
                "",//String host,
                "",//String logo_location,
                c.getLong(3),//long id,
                0 //int image_id
        );
        uri=c.getString(1);
        config=c.getString(2);
        folder=c.getString(6);
        // Directory and host are set after super because they depend on the folder and catalog
        // values.
        directory=ApplicationEx.AppDir+folder;
        host= GlobalLinksUtils.getUrlHost(catalog);
        logo=c.getString(7);
        // Only the value 1 marks adult content; any other value counts as false.
        isAdultContent=c.getInt(8)==1;
        language=c.getString(9);
    }

    public void saveToDb(ContentValues values) {
    }

    @Override
    public String getDirectoryName() {
        return folder;
    }
}
