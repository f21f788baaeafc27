package org.welvovan.mangawatchman.cloud;

import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.CharacterItem;
import org.welvovan.mangawatchman.items.LightManga;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * Full-text index of all catalogs and of manga characters, kept in a MariaDB database (schema in
 * fthelper.sql). Every call opens its own connection, so it must run off the UI thread; null
 * means the database could not be read.
 */
public class FTHelper {
	private static final String TAG = "FTHelper";

	/**
	 * Each connection setting can be set through a system property. Otherwise the default given
	 * here is used.
	 */
	static final String DB_URL = System.getProperty("fthelper.url", "jdbc:mariadb://localhost:3306/mangawatchman");
	static final String DB_USER = System.getProperty("fthelper.user", "mangawatchman");
	static final String DB_PASSWORD = System.getProperty("fthelper.password", "");

	static final int MAX_RESULTS = 200;
	// InnoDB leaves shorter words out of its full-text index; they are matched with LIKE instead.
	static final int MIN_FT_WORD = 3;

	ApplicationEx app;

	public FTHelper(ApplicationEx app) {
		this.app = app;
	}

	/**
	 * Mangas whose title and author contain every word given, in any of the languages and with
	 * all of the genres. status 0 means any status.
	 */
	public ArrayList<LightManga> getSearchMangas2(String title, String author, ArrayList<String> langs, ArrayList<BaseMangaItem.MangaGenre> genres, int status) {
		// "WHERE 1=1" lets every optional condition below begin with " AND".
		StringBuilder sql = new StringBuilder("SELECT parser_uri, link, title, author, cover, rating, status, genres FROM mangas WHERE 1=1");
		ArrayList<Object> args = new ArrayList<Object>();

		addWordsWhere(sql, args, "title", title);
		addWordsWhere(sql, args, "author", author);
		if (langs != null && langs.size() > 0) {
			sql.append(" AND lang IN (");
			for (int i = 0; i < langs.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
				args.add(langs.get(i));
			}
			sql.append(")");
		}
		if (genres != null) {
			for (BaseMangaItem.MangaGenre genre : genres) {
				sql.append(" AND FIND_IN_SET(?, genres) > 0");
				// The genres column holds genre ordinals separated by commas. FIND_IN_SET matches
				// whole items, so ordinal 1 does not match "11,4".
				args.add(String.valueOf(genre.ordinal()));
			}
		}
		if (status != 0) {
			sql.append(" AND status = ?");
			args.add(status);
		}
		// The limit is a constant, so it is appended rather than bound as a parameter.
		sql.append(" ORDER BY rating DESC, title LIMIT " + MAX_RESULTS);

		ArrayList<LightManga> result = null;
		Connection con = null;
		try {
			con = connect();
			PreparedStatement st = con.prepareStatement(sql.toString());
			for (int i = 0; i < args.size(); i++)
				st.setObject(i + 1, args.get(i));
			ResultSet rs = st.executeQuery();
			HashMap<String, ParserClass> parsers = new HashMap<String, ParserClass>();
			result = new ArrayList<LightManga>();
			while (rs.next()) {
				String uri = rs.getString(1);
				ParserClass parser = parsers.get(uri);
				// An unknown uri is cached as null, so containsKey prevents looking it up again
				// for every row.
				if (parser == null && !parsers.containsKey(uri)) {
					parser = app.Parsers.getParserByGlobalUri(uri);
					parsers.put(uri, parser);
				}
				// Rows of sources this install does not have cannot be opened, so they are left out.
				if (parser == null)
					continue;
				LightManga light = new LightManga(parser);
				light.link = rs.getString(2);
				light.title = rs.getString(3);
				light.author = rs.getString(4);
				light.cover = rs.getString(5);
				// getInt gives 0 for SQL NULL, so a missing rating or status shows as "0".
				light.rating = String.valueOf(rs.getInt(6));
				light.status = String.valueOf(rs.getInt(7));
				String genreLine = rs.getString(8);
				light.setGenres(genreLine == null ? "" : genreLine);
				result.add(light);
			}
		} catch (Exception e) {
			Log.e(TAG, "getSearchMangas2: " + e);
			result = null;
		} finally {
			close(con);
		}
		return result;
	}

	/**
	 * Characters whose manga list holds the title; manga_list is stored as "[title],[title2]" in
	 * lower case.
	 */
	public ArrayList<CharacterItem> getCharsForManga(String mangaTitle) {
		if (mangaTitle == null)
			return null;
		// Example: " One Piece " gives "%[one piece]%". The brackets require the whole title, so
		// "One" alone does not match "[one piece]". escapeLike makes '%' and '_' in a title
		// literal.
		String pattern = "%[" + escapeLike(mangaTitle.trim().toLowerCase()) + "]%";

		ArrayList<CharacterItem> result = null;
		Connection con = null;
		try {
			con = connect();
			PreparedStatement st = con.prepareStatement("SELECT id, name, summary, cover, link, manga_list FROM characters WHERE manga_list LIKE ? ORDER BY name");
			st.setString(1, pattern);
			ResultSet rs = st.executeQuery();
			result = new ArrayList<CharacterItem>();
			while (rs.next()) {
				CharacterItem item = new CharacterItem();
				item.load(rs);
				// The caller stores the list in t_character, where a new row needs the unset id.
				item.id = Long.MAX_VALUE;
				result.add(item);
			}
		} catch (Exception e) {
			Log.e(TAG, "getCharsForManga: " + e);
			result = null;
		} finally {
			close(con);
		}
		return result;
	}

	static Connection connect() throws ClassNotFoundException, SQLException {
		Class.forName("org.mariadb.jdbc.Driver");
		return DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
	}

	static void close(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each word must be found: long words through the FULLTEXT index, short ones with LIKE.
	 */
	static void addWordsWhere(StringBuilder sql, ArrayList<Object> args, String column, String text) {
		if (text == null)
			return;
		StringBuilder ftQuery = new StringBuilder();
		// Only runs of letters and digits survive, so no FULLTEXT operator in the input reaches
		// AGAINST. Example: "Ao no Exorcist" gives LIKE '%Ao%', LIKE '%no%' and "+Exorcist*".
		for (String word : text.trim().split("[^\\p{L}\\p{N}]+")) {
			if (word.length() == 0)
				continue;
			if (word.length() >= MIN_FT_WORD) {
				// '+' makes each word required, and '*' lets it match as a word prefix.
				ftQuery.append(" +").append(word).append('*');
			} else {
				sql.append(" AND ").append(column).append(" LIKE ?");
				args.add("%" + word + "%");
			}
		}
		if (ftQuery.length() > 0) {
			sql.append(" AND MATCH(").append(column).append(") AGAINST(? IN BOOLEAN MODE)");
			args.add(ftQuery.toString().trim());
		}
	}

	static String escapeLike(String s) {
		// The backslash is escaped first, so the backslashes added for '%' and '_' are not
		// doubled. Backslash is the default LIKE escape in MariaDB.
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}
