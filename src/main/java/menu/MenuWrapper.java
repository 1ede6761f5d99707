/*
 * Presents an object as an android.view.Menu by casting it to Menu on every call and forwarding
 * the call unchanged. Calls that return a MenuItem pass the result through wrapMenuItem, which
 * here hands it back as is. Calls that return a SubMenu or a plain value give back the wrapped
 * menu's result directly. The wrapper keeps no state besides the wrapped object, so every change
 * lives in the wrapped menu.
 */
package menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * Delegates every Menu call to the wrapped menu.
 */
class MenuWrapper implements Menu {
   /**
    * Held as Object and cast on each use, so a wrapped value that is not a Menu is accepted by the
    * constructor and fails with ClassCastException only at the first forwarded call.
    */
   final Object mWrapped;

   /**
    * The context is not kept: passing calls on needs only the wrapped menu.
    */
   MenuWrapper(Context context, Object wrapped) {
      this.mWrapped = wrapped;
   }

   /**
    * The cast is repeated on every call rather than stored, so the only state is mWrapped.
    */
   private Menu getWrappedMenu() {
      return (Menu)this.mWrapped;
   }

   /**
    * Hands the caller a framework MenuItem for an item of the wrapped menu.
    */
   MenuItem wrapMenuItem(MenuItem item) {
      // Returns its argument unchanged, including null, so findItem on a missing id still gives
      // the caller null.
      return item;
   }

   @Override
   public MenuItem add(CharSequence title) {
      return this.wrapMenuItem(this.getWrappedMenu().add(title));
   }

   @Override
   public MenuItem add(int titleRes) {
      return this.wrapMenuItem(this.getWrappedMenu().add(titleRes));
   }

   @Override
   public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
      return this.wrapMenuItem(this.getWrappedMenu().add(groupId, itemId, order, title));
   }

   @Override
   public MenuItem add(int groupId, int itemId, int order, int titleRes) {
      return this.wrapMenuItem(this.getWrappedMenu().add(groupId, itemId, order, titleRes));
   }

   /**
    * Submenus skip wrapMenuItem, so the caller receives the wrapped menu's own SubMenu object.
    */
   @Override
   public SubMenu addSubMenu(CharSequence title) {
      return this.getWrappedMenu().addSubMenu(title);
   }

   @Override
   public SubMenu addSubMenu(int titleRes) {
      return this.getWrappedMenu().addSubMenu(titleRes);
   }

   @Override
   public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
      return this.getWrappedMenu().addSubMenu(groupId, itemId, order, title);
   }

   @Override
   public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
      return this.getWrappedMenu().addSubMenu(groupId, itemId, order, titleRes);
   }

   @Override
   public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
         Intent intent, int flags, MenuItem[] outSpecificItems) {
      // The outSpecificItems array is handed straight to the wrapped menu, so any items it fills
      // in reach the caller without going through wrapMenuItem.
      return this.getWrappedMenu().addIntentOptions(groupId, itemId, order, caller, specifics, intent, flags,
            outSpecificItems);
   }

   @Override
   public void removeItem(int id) {
      this.getWrappedMenu().removeItem(id);
   }

   @Override
   public void removeGroup(int groupId) {
      this.getWrappedMenu().removeGroup(groupId);
   }

   @Override
   public void clear() {
      this.getWrappedMenu().clear();
   }

   @Override
   public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
      this.getWrappedMenu().setGroupCheckable(group, checkable, exclusive);
   }

   @Override
   public void setGroupVisible(int group, boolean visible) {
      this.getWrappedMenu().setGroupVisible(group, visible);
   }

   @Override
   public void setGroupEnabled(int group, boolean enabled) {
      this.getWrappedMenu().setGroupEnabled(group, enabled);
   }

   @Override
   public boolean hasVisibleItems() {
      return this.getWrappedMenu().hasVisibleItems();
   }

   @Override
   public MenuItem findItem(int id) {
      // A null from the wrapped findItem for an unknown id goes through wrapMenuItem and comes
      // back as null.
      return this.wrapMenuItem(this.getWrappedMenu().findItem(id));
   }

   @Override
   public int size() {
      return this.getWrappedMenu().size();
   }

   @Override
   public MenuItem getItem(int index) {
      // Index range checks are left to the wrapped menu, so an out-of-range index fails there.
      return this.wrapMenuItem(this.getWrappedMenu().getItem(index));
   }

   @Override
   public void close() {
      this.getWrappedMenu().close();
   }

   @Override
   public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
      return this.getWrappedMenu().performShortcut(keyCode, event, flags);
   }

   @Override
   public boolean isShortcutKey(int keyCode, KeyEvent event) {
      return this.getWrappedMenu().isShortcutKey(keyCode, event);
   }

   @Override
   public boolean performIdentifierAction(int id, int flags) {
      return this.getWrappedMenu().performIdentifierAction(id, flags);
   }

   @Override
   public void setQwertyMode(boolean isQwerty) {
      this.getWrappedMenu().setQwertyMode(isQwerty);
   }
}
