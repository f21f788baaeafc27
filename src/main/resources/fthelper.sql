-- Full-text database read by org.welvovan.mangawatchman.cloud.FTHelper (MariaDB).
-- The JDBC URL, user and password are the system properties fthelper.url, fthelper.user and
-- fthelper.password.

-- Titles such as "The Breaker" must be found word by word, so the full-text indexes below are
-- built without a stopword list.
SET SESSION innodb_ft_enable_stopword = OFF;

-- One row per manga of every catalog. parser_uri is ParserClass.getParserUri()
-- ("org.welvovan.mangawatchman:<parser id>"), lang its language code (EN, RU, ...), link and
-- cover as in the catalog dumps (relative to the parser's hostDump, or absolute), genres the
-- MangaGenre ordinals ("0,3"), status a BaseMangaItem.MANGA_STATUS_* value.
CREATE TABLE IF NOT EXISTS mangas (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	parser_uri VARCHAR(255) NOT NULL,
	lang VARCHAR(8) NOT NULL DEFAULT '',
	link VARCHAR(1024) NOT NULL,
	title VARCHAR(512) NOT NULL,
	author VARCHAR(512) NOT NULL DEFAULT '',
	cover VARCHAR(1024) NOT NULL DEFAULT '',
	rating INT NOT NULL DEFAULT 0,
	status INT NOT NULL DEFAULT 0,
	genres VARCHAR(255) NOT NULL DEFAULT '',
	FULLTEXT KEY ft_title (title),
	FULLTEXT KEY ft_author (author)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Characters; the columns are read in this order by CharacterItem.load(ResultSet).
-- manga_list holds the lower-case titles of the character's mangas as "[title],[title2]".
CREATE TABLE IF NOT EXISTS characters (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	summary TEXT,
	cover VARCHAR(1024),
	link VARCHAR(1024),
	manga_list TEXT NOT NULL,
	FULLTEXT KEY ft_manga_list (manga_list)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
