package support;

import android.view.SubMenu;

/**
 * The sub menu type that menu.SubMenuWrapper wraps.
 */
public interface SupportSubMenu extends SubMenu {
}
