/*
 * Marker type combining support-library menu and platform submenu contracts, adding no members.
 */
package menu;

import android.view.SubMenu;

import androidx.annotation.RestrictTo;
import androidx.core.internal.view.SupportMenu;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface GroupedSubMenu extends SupportMenu, SubMenu {
}
