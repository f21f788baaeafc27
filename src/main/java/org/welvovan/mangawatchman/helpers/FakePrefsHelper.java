/*
 * Shows preference-style rows outside a preference screen. Each wrapper inflates a row layout,
 * fills its title and summary views and keeps the user's choice in a public value field that
 * callers read back. The list variant opens a single-choice dialog when its row is tapped and
 * stores the chosen item's id. The check box variant copies its check box state into its value.
 * Callers add the exposed layout to their own view hierarchy and toggle the whole row through
 * setEnabled.
 */
package org.welvovan.mangawatchman.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.welvovan.mangawatchman.R;

public class FakePrefsHelper {

    /**
     * The inflated view must be a ViewGroup containing views with ids pref_title and pref_summary,
     * otherwise the cast or the setText calls fail.
     */
    public static class BaseFakePref {
        public final TextView title;
        public final TextView summary;
        public final ViewGroup layout;


        BaseFakePref(View view, String _title, String _summary) {
            layout = (ViewGroup) view;
            title = (TextView) view.findViewById(R.id.pref_title);
            summary = (TextView) view.findViewById(R.id.pref_summary);
            title.setText(_title);
            summary.setText(_summary);
        }

        /**
         * Disables the text and the row container together, so the row both looks greyed and stops
         * reacting to clicks.
         */
        public void setEnabled(boolean value) {
            title.setEnabled(value);
            summary.setEnabled(value);
            layout.setEnabled(value);
        }
    }


    /**
     * itemsIds and itemsStr are parallel arrays: the label shown at position i selects the id at
     * position i, so both need the same length and order.
     */
    public static class ListFakePref extends BaseFakePref {

        public String[] itemsIds;
        public String[] itemsStr;
        public String value;
        Activity activity;

        public ListFakePref(Activity activity, String _title, String _summary, String[] _itemsIds, String[] _itemsStr) {
            // The row is inflated with a null parent, so it has no layout params until the caller
            // adds it to a container.
            super(activity.getLayoutInflater().inflate(R.layout.prefs_listbox, null), _title, _summary);
            this.activity = activity;
            itemsIds = _itemsIds;
            itemsStr = _itemsStr;
            init();
        }

        public ListFakePref(
                Activity activity,
                int _title, int _summary,
                String[] _itemsIds, String[] _itemsStr) {
            super(activity.getLayoutInflater().inflate(R.layout.prefs_listbox, null), activity.getString(_title), activity.getString(_summary));
            this.activity = activity;
            itemsIds = _itemsIds;
            itemsStr = _itemsStr;
            init();
        }

        private void init() {
            // Gives the row a pressable background and makes a tap anywhere on it open the choice
            // dialog.
            layout.setBackgroundResource(R.drawable.button_items_back);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog();
                }
            });
        }

        /**
         * Only records the id. The dialog reads it later to preselect an entry, and nothing shown
         * on the row changes.
         */
        public void setItem(String id){
            this.value = id;
        }

        public void showDialog() {
            // Finds the position of the current id to preselect. With no match or a null value,
            // select stays -1 and the dialog opens with nothing checked. For ids {"a","b","c"} and
            // value "b", select becomes 1.
            int select = -1;
            for (int i =0;i<itemsIds.length;i++){
                String eId = itemsIds[i];
                if (eId.equals(value)){
                    select = i;
                    break;
                }
            }

            AlertDialog dlg = new AlertDialog.Builder(activity)
                    .setTitle(title.getText().toString())
                    .setSingleChoiceItems(itemsStr, select, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking an entry stores its id and closes the dialog at once, with
                            // no confirm step. The Close button leaves value unchanged.
                            if (which >=0) {
                                ListFakePref.this.value = itemsIds[which];
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.close_caption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dlg.show();
        }
    }


    /**
     * value starts from the constructor argument and afterwards follows each check change, so
     * callers can read it without touching the check box.
     */
    public static class CheckBoxFakePref extends BaseFakePref {
        public CheckBox check;
        public boolean value;

        public CheckBoxFakePref(Activity activity, String _title, String _summary, boolean _checked) {
            super(activity.getLayoutInflater().inflate(R.layout.prefs_checkbox, null), _title, _summary);
            value = _checked;
            init();
        }

        public CheckBoxFakePref(Activity activity, int _title, int _summary, boolean _checked) {
            super(activity.getLayoutInflater().inflate(R.layout.prefs_checkbox, null), activity.getString(_title), activity.getString(_summary));
            value = _checked;
            init();
        }

        void init() {
            check = (CheckBox) layout.findViewById(R.id.pref_check);
            // The initial state is applied before the listener is attached, so setting it here
            // does not pass through the listener.
            check.setChecked(value);
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    value = isChecked;
                }
            });
        }

        /**
         * Also disables the check box itself, which the base class does not know about.
         */
        public void setEnabled(boolean value) {
            super.setEnabled(value);
            check.setEnabled(value);
        }

        /**
         * Goes through the check box, so when the state changes the listener updates value as
         * well.
         */
        public void setChecked(boolean value) {
            check.setChecked(value);
        }

    }


}
