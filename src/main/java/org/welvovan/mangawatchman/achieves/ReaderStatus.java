/*
 * Ranks the reader by total reading time from the common statistics and persists the rank as the
 * enum ordinal. calc() maps the total to a level, and on any change it resets showed and saves.
 * needShow() then reports a new rank above novice until showed is set.
 */
package org.welvovan.mangawatchman.achieves;

import org.welvovan.mangawatchman.full.ApplicationEx;

public class ReaderStatus {
    final static String ReaderStatusId="reader_status_";
    /**
     * In milliseconds, 30 × 60 × 1000 × 1000 = 1,800,000,000 ms, which is 500 hours. The constants
     * below give 250, 100 and 50 hours.
     */
    static final long DONO_LEVEL = 30*60*1000L*1000L;
    static final long SAN_LEVEL = 15*60*1000L*1000L;
    static final long PRO_LEVEL = 6*60*1000L*1000L;
    static final long KUN_LEVEL = 3*60*1000L*1000L;

    protected final ApplicationEx app;
    private ReaderLevel level;
    public boolean showed;

    public ReaderStatus(ApplicationEx app) {
        this.app = app;
    }

    public void load() {
        int val = app.prefStore.getPrefInt(ReaderStatusId,0);
        // An out-of-range stored ordinal is ignored, which leaves both level and showed as they
        // were.
        if (val>=0 && val<ReaderLevel.values().length) {
            this.level = ReaderLevel.values()[val];
            showed = app.prefStore.getPrefBool(ReaderStatusId+"_showed", showed);
        }
    }

    public void save(){
        app.prefStore.setPrefInt(ReaderStatusId, level.ordinal());
        app.prefStore.setPrefBool(ReaderStatusId+"_showed", showed);
    }

    public boolean needShow()
    {
        return level.ordinal()>0 && !showed;
    }

    public ReaderStatus.ReaderLevel getLevel()
    {return level;}

    public enum ReaderLevel{
        // must not change order, the ordinal is saved
        // less than 50 hours all read
        novice,
        // 50 - 100 hours
        kun,
        // 100 - 250 hours
        pro,
        // 250 - 500 hours
        san,
        // more 500 hours
        dono
    }

    public void calc() {
        long allTime = app.statListening.commonStatArray.getAllTime();
        ReaderLevel newLevel = ReaderLevel.novice;

        // Thresholds are checked from the highest level down, so the first one reached wins. For
        // example, 120 hours (432,000,000 ms) reaches PRO_LEVEL but not SAN_LEVEL, so the level is
        // pro.
        if (allTime>=DONO_LEVEL) {newLevel = ReaderLevel.dono;}
        else if (allTime>=SAN_LEVEL) {newLevel = ReaderLevel.san;}
        else if (allTime>=PRO_LEVEL) {newLevel = ReaderLevel.pro;}
        else if (allTime>=KUN_LEVEL) {newLevel = ReaderLevel.kun;}

        if (newLevel != level) {
            showed = false;
            level = newLevel;
            save();
        }
    }
}
