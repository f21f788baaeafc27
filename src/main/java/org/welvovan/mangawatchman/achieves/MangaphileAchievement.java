/*
 * Grants the collection achievement once the collection list holds 50 or more mangas, counting
 * entries regardless of reading stats.
 */
package org.welvovan.mangawatchman.achieves;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class MangaphileAchievement extends BaseAchievement {
    public MangaphileAchievement(ApplicationEx app) {
        super(app, "mangaphile", R.string.achieve_title_mangaphile, R.string.achieve_short_mangaphile);
        iconGranted = R.drawable.mangaphile;
        iconNotGranted = R.drawable.achieve_empty;
    }

    @Override
    protected String calcCondition() {
        return app.globalData.mangas1.size() >= 50 ? "The award for making a large collection of manga." : null;
    }
}
