/*
 * Shows a dialog that lists the extension apps installed on the device and lets the user register
 * them as parsers. When the view is built it starts a background loader, which finds the
 * activities that answer the extension action and builds one ExtensionParser per match. Each is
 * wrapped, reusing the parser already registered in the application when one has the same global
 * URI, and the list is handed to the adapter. Registered entries are drawn in gray. Choosing an
 * unregistered one either adds it at once or opens its settings screen first, and a broadcast
 * receiver finishes the add once that screen confirms.
 */
package org.welvovan.mangawatchman.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.helpers.ThemeHelper;
import org.welvovan.mangawatchman.parser.ExtensionParser;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserItems;

class AddExtensionFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<AddExtensionFragment.WrapExtension>> {

    private View contentView;

    private ApplicationEx app;
    /**
     * The extension waiting on its settings screen; the receiver adds it when the confirm
     * broadcast arrives, and does nothing while this is null.
     */
    private ExtensionParser requestedExtension;
    private ExtensionAdapter adapter;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it only listens while the
     * dialog's view exists; notifyDataSetChanged redraws rows so a newly added entry turns gray.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (requestedExtension != null) {
                app.Parsers.addExtension(requestedExtension);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ThemeHelper.setTheme(this, inflater);

        contentView = inflater.inflate(R.layout.add_extention, null);
        app = (ApplicationEx) getActivity().getApplication();

        getDialog().setTitle(R.string.add_extension);
        final ListView list = (ListView) contentView.findViewById(R.id.list_exts);

        View getMore = inflater.inflate(R.layout.get_more, null);
        assert getMore != null;
        getMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The footer row starts a search for more extension apps with this fixed query.
                AppUtils.searchInGooglePlay(getActivity(), "MangaWatcher Extension");
            }
        });

        adapter = new ExtensionAdapter(getActivity());

        // The footer is added before setAdapter so the list shows it below the loaded rows.
        list.addFooterView(getMore);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final WrapExtension extent = (WrapExtension) adapter.getItem(position);
                // Registered extensions only get a notice; the rest get a confirmation dialog
                // first.
                if (extent.exists())
                    Toast.makeText(getActivity(), R.string.extension_already_added, Toast.LENGTH_LONG).show();
                else
                    AppUtils.showYesNoDialog(getActivity(), getString(R.string.add_extension), getString(R.string.add_extension_text), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Without a prefs action the extension is added directly;
                                    // otherwise the prefs string is used as an intent action
                                    // naming its settings screen.
                                    if (GlobalStringUtils.isEmpty(extent.extension.prefs)) {
                                        app.Parsers.addExtension(extent.extension);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // Stored before startActivity so the receiver knows which
                                        // extension to add when the CONFIRM broadcast comes back.
                                        requestedExtension = extent.extension;
                                        Intent intent = new Intent(extent.extension.prefs);
                                        intent.putExtra("extension_uri", extent.extension.contentUri);
                                        // Needed because the intent may leave this app's task for
                                        // the extension's own screen.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }
                            }, null);
            }
        });

        // AsyncTaskLoader does not start loading by itself unless onStartLoading is overridden, so
        // forceLoad is what actually runs loadInBackground.
        getLoaderManager().initLoader(0, null, this).forceLoad();
        getActivity().registerReceiver(receiver, new IntentFilter("org.welvovan.mangawatchman.CONFIRM"));
        return contentView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public Loader<ArrayList<WrapExtension>> onCreateLoader(int i, Bundle bundle) {
        // The loading view stays up until onLoadFinished calls endSetEmptyView.
        ViewHelper.beginSetEmptyView(contentView, R.id.view_loading);
        return new LoaderExtensions(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<WrapExtension>> arrayListLoader, ArrayList<WrapExtension> wrapExtentions) {
        ViewHelper.endSetEmptyView(contentView, R.id.view_loading);
        // Clearing first means a second delivery replaces the rows instead of appending
        // duplicates.
        adapter.clear();
        for (WrapExtension e : wrapExtentions) {
            adapter.add(e);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<WrapExtension>> arrayListLoader) {

    }

    /////////////////////////// Helper Class ////////////////////////////////////////

    public static class WrapExtension {
        /**
         * May be null; every getter then falls back to a placeholder text instead of throwing.
         */
        ExtensionParser extension;

        public WrapExtension(ExtensionParser extension) {
            this.extension = extension;
        }

        public String getTitle() {
            return extension != null ? extension.title : "<Unknown extention>";
        }

        public String getLink() {
            return extension != null ? extension.getPublicCatalog() : "<Unknown extention>";
        }

        public String getLang() {
            return extension != null ? extension.getLanguage() : "<Unknown extention>";
        }

        /**
         * An extension counts as registered when its id is anything but Long.MAX_VALUE, which this
         * check treats as the id of a parser not yet added; the loader swaps in the registered
         * parser, so this becomes true for extensions already known to the app.
         */
        public boolean exists() {
            return extension != null && extension.id != Long.MAX_VALUE;
        }

        public void loadLogo(ImageView image) {
            if (extension != null)
                extension.loadLogo(image);
        }
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView text;
        TextView link;
        TextView lang;
        ImageView logo;
    }

    static class ExtensionAdapter extends ArrayAdapter<WrapExtension> {

        LayoutInflater inflater;

        public ExtensionAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout rather than
            // using ArrayAdapter's default.
            super(context, 0, new ArrayList<WrapExtension>());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WrapExtension ext = getItem(position);
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.catalog_row, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.catalog_text);
                holder.link = (TextView) convertView.findViewById(R.id.catalog_link);
                holder.lang = (TextView) convertView.findViewById(R.id.catalog_lang);
                holder.logo = (ImageView) convertView.findViewById(R.id.catalog_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(ext.getTitle());
            holder.link.setText(ext.getLink());
            holder.lang.setText(ext.getLang());
            // Gray marks extensions already registered and black marks the ones still available,
            // matching the toast shown on click.
            if (ext.exists()) {
                holder.text.setTextColor(Color.GRAY);
                holder.link.setTextColor(Color.GRAY);
                holder.lang.setTextColor(Color.GRAY);
            } else {
                holder.text.setTextColor(Color.BLACK);
                holder.link.setTextColor(Color.BLACK);
                holder.lang.setTextColor(Color.BLACK);
            }
            ext.loadLogo(holder.logo);

            return convertView;
        }
    }

    static class LoaderExtensions extends AsyncTaskLoader<ArrayList<WrapExtension>> {

        Activity activity;
        /**
         * Filled in the constructor, on the calling thread, with the app's current parsers, so
         * loadInBackground looks up existing parsers in this collection and not in app.Parsers.
         */
        ParserItems exists;

        public LoaderExtensions(Activity activity) {
            super(activity);
            this.activity = activity;

            ApplicationEx app = (ApplicationEx) activity.getApplication();
            exists = new ParserItems(app);
            exists.addAll(app.Parsers);
        }

        @Override
        public ArrayList<WrapExtension> loadInBackground() {
            PackageManager pm = activity.getPackageManager();
            assert pm != null;
            Intent installedTTSIntent = new Intent();
            installedTTSIntent.setAction("mangawatcher.extension.CHECK_EXTENTIONS");
            ArrayList<WrapExtension> result = new ArrayList<>();
            ArrayList<ExtensionParser> parsers = new ArrayList<>();

            // Each activity answering the extension action is one installed extension;
            // newExtensionParser receives the shared parsers list to build into.
            List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(installedTTSIntent, 0);
            for (ResolveInfo info : pkgAppsList)
                ExtensionParser.newExtensionParser(activity, info, parsers);
            for (ExtensionParser p : parsers) {
                // Matching is by global parser URI. Example: with two extensions installed and one
                // already registered, the result holds the registered parser (shown gray) and the
                // new one (shown black).
                ParserClass existParser = exists.getParserByGlobalUri(p.getParserUri());
                // Only a registered ExtensionParser replaces the fresh one; a match of any other
                // parser type is ignored and the fresh parser is kept.
                if (existParser instanceof ExtensionParser) {
                    result.add(new WrapExtension((ExtensionParser)existParser));
                }
                else
                    result.add(new WrapExtension(p));
            }
            return result;
        }
    }

    ////////////////////// Static Helper ///////////////////////////////

    public static void showDialog(FragmentActivity activity) {
        // Shown through the support fragment manager under the tag "AddExtension".
        AddExtensionFragment dialog = new AddExtensionFragment();
        dialog.show(activity.getSupportFragmentManager(), "AddExtension");
    }

}
