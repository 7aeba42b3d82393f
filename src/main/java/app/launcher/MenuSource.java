/*
 * A source of menu rows: fills parallel lists of titles and actions and returns the menu's title,
 * or null when the menu has nothing to show.
 */
package app.launcher;

import java.util.ArrayList;

public interface MenuSource {
    String buildItems(ArrayList titles, ArrayList actions);
}
