/*
 * Binds each ParserClass in the list to a reused catalog row that shows its title, language,
 * public catalog link and logo. A null entry in the list is drawn as an "add extension" row with a
 * plus icon instead. Row backgrounds alternate one row at a time, or in pairs when collumns is set
 * to 2, so both cells of a two-column grid row share a shade. A logo comes from a resource id when
 * that id is positive; otherwise an ExtensionParser loads its own logo into the view.
 */
package org.welvovan.mangawatchman.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.welvovan.mangawatchman.R;
import org.welvovan.mangawatchman.parser.ExtensionParser;
import org.welvovan.mangawatchman.parser.ParserClass;

public class CatalogAdapter extends ArrayAdapter<ParserClass>{
	private static final String TAG = "CatalogAdapter";
	/**
	 * Same list handed to the superclass; getView reads from it directly, and entries may be null.
	 */
	private ArrayList<ParserClass> pItems;
	private LayoutInflater mInflater;
	/**
	 * Read on every getView call: the value 2 switches striping to pairs, and any other value
	 * stripes row by row.
	 */
	public int collumns = 1;
	public CatalogAdapter(Context context, ArrayList<ParserClass> objects) {
		super(context, 0, objects);
		pItems = objects;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// A null parser selects the "add extension" branch below.
		final ParserClass parser = pItems.get(position);
		ViewHolder holder;
		if (convertView == null) {			
			// Inflated once per new row; the holder caches the child lookups so recycled rows skip
			// findViewById.
			convertView = mInflater.inflate(R.layout.catalog_row, null);			
			holder = new ViewHolder();
			holder.layout = (ViewGroup) convertView.findViewById(R.id.catalog_row_layout);
			holder.title = (TextView) convertView.findViewById(R.id.catalog_text);
			holder.lang = (TextView) convertView.findViewById(R.id.catalog_lang);
			holder.link = (TextView) convertView.findViewById(R.id.catalog_link);
			holder.logo = (ImageView) convertView.findViewById(R.id.catalog_img);
			convertView.setTag(holder);        
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// In two-column mode rows are striped in pairs
		boolean gray;
		if (collumns == 2) {
			// Positions 0 and 1 give p 0 and 1 (gray), 2 and 3 are white, and 4 starts gray again.
			int p = position % 4;
			if (p == 0 || p == 1) gray = true;
			else gray = false;
		}
		else gray = position % 2 == 0;
		if (gray) {
			holder.layout.setBackgroundResource(R.drawable.list_color_grayed);
		}
		else {
			holder.layout.setBackgroundResource(R.drawable.list_color_white);
		}
		
		if (parser != null) {
			holder.title.setText(parser.title);
			holder.lang.setText(parser.getLanguage());
			holder.title.setTextColor(Color.BLACK);
			holder.link.setTextColor(Color.BLACK);
			String s_link = parser.getPublicCatalog();
			holder.link.setText(s_link);
			
			// A positive resource id takes priority over loading an extension's logo.
			if (parser.imageID > 0) {
				holder.logo.setTag(null);
				holder.logo.setImageResource(parser.imageID);
			}
			else if (parser instanceof ExtensionParser) {
				ExtensionParser extParser = (ExtensionParser)parser;
				extParser.loadLogo(holder.logo);
			}
		} else {
			// Every field is reset because a recycled row may still show another parser's text and
			// logo.
			holder.title.setText(R.string.add_extension);
			holder.lang.setText("");
			holder.link.setText("");
			holder.logo.setImageResource(R.drawable.ic_add);
			holder.title.setTextColor(Color.BLACK);
	    	holder.link.setTextColor(Color.BLACK);			
		}
		return convertView;
	}
	

	/**
	 * Caches a row's child views and is stored as that row's tag.
	 */
	public static class ViewHolder {
		public ViewGroup layout;
		public TextView title;
		public TextView link;
		public TextView lang;
		public ImageView logo;
	}
}
