package unnamed;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.SubMenuBuilder;
import android.view.SubMenu;

/**
 * MenuBuilder whose sub menus are SubMenuBuilder instances tied both to this menu and to the item
 * that opens them.
 */
public class MenuBuilderWithSubMenu extends MenuBuilder {
    public MenuBuilderWithSubMenu(Context context) {
        super(context);
    }

    @Override
    public SubMenu addSubMenu(int group, int id, int categoryOrder, CharSequence title) {
        // The item must exist before its sub menu, because the sub menu wraps it. The item is then
        // linked back so that it opens that sub menu.
        final MenuItemImpl item = (MenuItemImpl) addInternal(group, id, categoryOrder, title);
        final SubMenuBuilder subMenu = new SubMenuBuilder(getContext(), this, item);
        item.setSubMenu(subMenu);
        return subMenu;
    }

    /**
     * Declared public here because android-all's Menu carries a hidden public method of this
     * name, which the package-private one in MenuBuilder cannot implement. Nothing in the app
     * calls it, so it does nothing.
     */
    public void setOptionalIconsVisible(boolean visible) {
    }

}
