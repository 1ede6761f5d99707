/*
 * Makes a SupportSubMenu usable through the platform SubMenu interface by forwarding every header,
 * icon and item call to the delegate held in the superclass's mWrapped. Each setter returns this
 * wrapper, not the delegate's own return value, so chained calls stay on the SubMenu view. getItem
 * passes the delegate's item through wrapMenuItem so callers get a wrapped MenuItem.
 */
package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.internal.view.SupportSubMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

class SubMenuWrapper extends MenuWrapper implements SubMenu {
   SubMenuWrapper(Context context, SupportSubMenu subMenu) {
      super(context, subMenu);
   }

   @Override
   public void clearHeader() {
      this.getSupportSubMenu().clearHeader();
   }

   @Override
   public MenuItem getItem() {
      // The delegate's raw item goes through wrapMenuItem so callers receive a platform MenuItem.
      return this.wrapMenuItem(this.getSupportSubMenu().getItem());
   }

   public SupportSubMenu getSupportSubMenu() {
      // This cast only holds while mWrapped is the SupportSubMenu handed to the superclass by the
      // constructor.
      return (SupportSubMenu)this.mWrapped;
   }

   @Override
   public SubMenu setHeaderIcon(int iconRes) {
      this.getSupportSubMenu().setHeaderIcon(iconRes);
      // Returning this, not the delegate's result, keeps builder-style chains on the wrapper.
      return this;
   }

   @Override
   public SubMenu setHeaderIcon(Drawable icon) {
      this.getSupportSubMenu().setHeaderIcon(icon);
      return this;
   }

   @Override
   public SubMenu setHeaderTitle(int titleRes) {
      this.getSupportSubMenu().setHeaderTitle(titleRes);
      return this;
   }

   @Override
   public SubMenu setHeaderTitle(CharSequence title) {
      this.getSupportSubMenu().setHeaderTitle(title);
      return this;
   }

   @Override
   public SubMenu setHeaderView(View view) {
      this.getSupportSubMenu().setHeaderView(view);
      return this;
   }

   @Override
   public SubMenu setIcon(int iconRes) {
      this.getSupportSubMenu().setIcon(iconRes);
      return this;
   }

   @Override
   public SubMenu setIcon(Drawable icon) {
      this.getSupportSubMenu().setIcon(icon);
      return this;
   }
}
