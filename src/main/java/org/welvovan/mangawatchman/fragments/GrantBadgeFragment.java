/*
 * Shows one achievement as a themed dialog and marks it as shown. showDialog creates the fragment
 * only when no badge dialog is open, which a static flag tracks from onCreateView to onDestroy.
 * The caller's dismiss listener runs from onDestroy. The achievement id goes into the saved state
 * so a recreated fragment can find the same achievement again.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.achieves.BaseAchievement;
import org.welvovan.mangawatchman.full.ApplicationEx;

public class GrantBadgeFragment extends DialogFragment {
    static final String TAG = "GrantBadgeFragment";

    ApplicationEx app;
    /**
     * Shared by all instances; it is set when a badge view is created and cleared when that
     * fragment is destroyed.
     */
    private static boolean alreadyShowed;

    BaseAchievement achievement;
    View contentView;
    DialogInterface.OnDismissListener onDismissListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        alreadyShowed = true;
        app = (ApplicationEx) getActivity().getApplication();
        // Rebuilt by the system (e.g. a rotation): the achievement is found again by its saved id.
        if (achievement == null)
            for (BaseAchievement item : app.achievementHelper.achievements)
                if (item.id.equals(savedInstanceState.getString("achievement"))) achievement = item;
        // The layout is inflated through a themed context so it uses BadgeDialogTheme rather than
        // the activity's theme.
        Context context = new ContextThemeWrapper(getActivity(), R.style.BadgeDialogTheme);
        contentView = inflater.cloneInContext(context).inflate(R.layout.dialog_badge, null);

        initTile();

        Dialog dialog = getDialog();
        dialog.setTitle("New award");
        dialog.getWindow().setBackgroundDrawableResource(R.color.badge_background);

        return contentView;
    }

    void initTile() {
        // The tile is filled by the same view holder the achievements list uses.
        AchievesFragment.ViewHolder holder = new AchievesFragment.ViewHolder(contentView);
        holder.setAchievement(achievement);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("achievement", achievement.id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the achievement is marked as shown and saved each time the
        // dialog comes back to the front.
        achievement.showed = true;
        achievement.save();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        alreadyShowed = false;
        if (onDismissListener != null)
            onDismissListener.onDismiss(getDialog());
    }

    public static void showDialog(FragmentActivity context, BaseAchievement achievement, DialogInterface.OnDismissListener onDismissListener) {
        // A call made while a badge is already showing is dropped, and its dismiss listener is
        // never called.
        if (!alreadyShowed) {
            GrantBadgeFragment dialog = new GrantBadgeFragment();
            dialog.achievement = achievement;
            dialog.onDismissListener = onDismissListener;
            dialog.show(context.getSupportFragmentManager(), TAG);
        }
    }
}
