/*
 * Implements MenuItem as a plain holder. Each setter stores its value in a field and returns the
 * item itself, so calls can be chained, and each getter returns what was stored. Setters that take
 * a resource id, a listener, an action view or an action provider accept the value and drop it, so
 * the matching getters give null or false. Group id and order are always 0, and there is never a
 * submenu.
 */
package org.welvovan.common.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A menu item that belongs to no menu: it carries an item id so that a click somewhere else (the
 * slide menu) can be handed to onOptionsItemSelected like a click on the options menu. It keeps
 * what is set on it and does nothing else.
 */
public class ActionMenuItem implements MenuItem {
	/**
	 * Fixed at construction. It is the only value a receiver such as onOptionsItemSelected needs
	 * in order to tell items apart.
	 */
	private final int mId;
	private CharSequence mTitle;
	private CharSequence mTitleCondensed;
	private Drawable mIcon;
	private Intent mIntent;
	private char mShortcutNumericChar;
	private char mShortcutAlphabeticChar;
	/**
	 * A new item starts as not checkable, unchecked, visible and enabled.
	 */
	private boolean mCheckable = false;
	private boolean mChecked = false;
	private boolean mVisible = true;
	private boolean mEnabled = true;

	public ActionMenuItem(int id) {
		mId = id;
	}

	public int getItemId() {
		return mId;
	}

	public int getGroupId() {
		return 0;
	}

	public int getOrder() {
		return 0;
	}

	public MenuItem setTitle(CharSequence title) {
		mTitle = title;
		return this;
	}

	/**
	 * The resource id is ignored because the item holds no Context to look the string up. The
	 * title stays as it was, which is null until setTitle(CharSequence) is called.
	 */
	public MenuItem setTitle(int title) {
		return this;
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	public MenuItem setTitleCondensed(CharSequence title) {
		mTitleCondensed = title;
		return this;
	}

	public CharSequence getTitleCondensed() {
		// Falls back to the full title when no condensed title was set, so the result is null only
		// when both are unset.
		return mTitleCondensed != null ? mTitleCondensed : mTitle;
	}

	public MenuItem setIcon(Drawable icon) {
		mIcon = icon;
		return this;
	}

	/**
	 * The resource id is ignored, so getIcon keeps returning the last Drawable set, or null.
	 */
	public MenuItem setIcon(int iconRes) {
		return this;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public MenuItem setIntent(Intent intent) {
		mIntent = intent;
		return this;
	}

	public Intent getIntent() {
		return mIntent;
	}

	/**
	 * Sets both chars at once. A later setNumericShortcut or setAlphabeticShortcut overwrites only
	 * its own char.
	 */
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		mShortcutNumericChar = numericChar;
		mShortcutAlphabeticChar = alphaChar;
		return this;
	}

	public MenuItem setNumericShortcut(char numericChar) {
		mShortcutNumericChar = numericChar;
		return this;
	}

	public char getNumericShortcut() {
		return mShortcutNumericChar;
	}

	public MenuItem setAlphabeticShortcut(char alphaChar) {
		mShortcutAlphabeticChar = alphaChar;
		return this;
	}

	public char getAlphabeticShortcut() {
		return mShortcutAlphabeticChar;
	}

	public MenuItem setCheckable(boolean checkable) {
		mCheckable = checkable;
		return this;
	}

	public boolean isCheckable() {
		return mCheckable;
	}

	public MenuItem setChecked(boolean checked) {
		mChecked = checked;
		return this;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public MenuItem setVisible(boolean visible) {
		mVisible = visible;
		return this;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public MenuItem setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public boolean hasSubMenu() {
		return false;
	}

	public SubMenu getSubMenu() {
		return null;
	}

	/**
	 * The listener is not kept, so clicking this item never calls back. Whoever receives the item
	 * works from getItemId instead.
	 */
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		return this;
	}

	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	/**
	 * Does nothing. setShowAsActionFlags below does the same but returns the item for chaining.
	 */
	public void setShowAsAction(int actionEnum) {
	}

	public MenuItem setShowAsActionFlags(int actionEnum) {
		return this;
	}

	public MenuItem setActionView(View view) {
		return this;
	}

	public MenuItem setActionView(int resId) {
		return this;
	}

	public View getActionView() {
		return null;
	}

	public MenuItem setActionProvider(ActionProvider actionProvider) {
		return this;
	}

	public ActionProvider getActionProvider() {
		return null;
	}

	/**
	 * With no action view to expand, expanding and collapsing both report false.
	 */
	public boolean expandActionView() {
		return false;
	}

	public boolean collapseActionView() {
		return false;
	}

	public boolean isActionViewExpanded() {
		return false;
	}

	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return this;
	}
}
