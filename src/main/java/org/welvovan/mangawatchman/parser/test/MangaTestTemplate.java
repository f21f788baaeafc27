package org.welvovan.mangawatchman.parser.test;

import org.junit.Assert;
import org.welvovan.mangawatchman.items.BaseMangaItem;

/**
 * Contains default testes for search manga on provider.
 * If some parameters in template is null, test can be ignored.
 */
public class MangaTestTemplate {
    public String title, cover, author, mangaLink;
    public int minChapters;
    /**
     * When true, at least one genre is required.
     */
    public boolean genres; //manga must have atleast 1
    /**
     * Null fields in the template skip their check.
     */
    public Boolean summary;
    public Boolean readRightToLeft;
    public Integer rating, status;

    /**
     * Default suit for symple typical manga.
     * Checks basic fields and requires more than minChapters chapters.
     *
     * @param manga Manga object for test
     */
    public void testMangaAllFields(BaseMangaItem manga) {
        // checkString and checkBoolean need exact equality unless the target is null.
        Assert.assertTrue(checkString(title, manga.Title));
        Assert.assertTrue(checkString(author, manga.Author));
        Assert.assertTrue(checkBoolean(summary, manga.Description != null && manga.Description.length() > 0));

        Assert.assertTrue(checkLink(cover, manga.ImageLink));
        // Only presence is checked: the value must be positive, whatever target number is set.
        Assert.assertTrue(checkInteger(rating, manga.Rating));
        Assert.assertTrue(checkInteger(status, manga.Status));
        Assert.assertTrue(!genres || manga.GenreList.size() > 0);
        // Strict comparison: needs more than minChapters chapters, unlike testMangaParsers, which
        // accepts equal.
        Assert.assertTrue(minChapters < manga.Chapters.size());
    }

    /**
     * Simpler version of test.
     * Checks only the summary and that there are at least minChapters chapters.
     *
     * @param manga Manga object for test
     */
    public void testMangaParsers(BaseMangaItem manga) {
        Assert.assertTrue(checkBoolean(summary, manga.Description != null && manga.Description.length() > 0));

        Assert.assertTrue(minChapters <= manga.Chapters.size());
    }

    /**
     * Checks the same fields as testMangaAllFields, except the chapters count.
     *
     * @param manga Manga object for test
     */
    public void testMangaAgregs(BaseMangaItem manga) {
        Assert.assertTrue(checkString(title, manga.Title));
        Assert.assertTrue(checkString(author, manga.Author));
        Assert.assertTrue(checkBoolean(summary, manga.Description != null && manga.Description.length() > 0));

        Assert.assertTrue(checkLink(cover, manga.ImageLink));
        Assert.assertTrue(checkInteger(rating, manga.Rating));
        Assert.assertTrue(checkInteger(status, manga.Status));
        Assert.assertTrue(!genres || manga.GenreList.size() > 0);
    }

    boolean checkLink(String targ, String value) {
        // An empty target accepts any value starting with "http"; a null value with a non-null,
        // non-empty target throws.
        return targ == null || (targ.length() == 0 && value.startsWith("http")) ||
                targ.equals(value);
    }

    boolean checkString(String targ, String value) {
        return targ == null || targ.equals(value);
    }

    boolean checkInteger(Integer targ, Integer value) {
        return targ == null || (value != null && value > 0);
    }

    boolean checkBoolean(Boolean targ, Boolean value) {
        return targ == null || targ.equals(value);
    }
}
