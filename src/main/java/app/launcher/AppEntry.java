/*
 * Holds one launchable activity for a given user, with a key built from the component name and
 * user serial, and derives the shown name from a changeable label plus dual and work suffixes.
 */
package app.launcher;

import android.content.ComponentName;
import android.os.UserHandle;

/** A launchable app. The key combines the component and a user serial. */
public final class AppEntry {
    public final ComponentName component;
    public final UserHandle user;
    public final String key;
    public final String baseLabel;
    public final boolean work;
    public final boolean dual;
    public final boolean hidden;
    public String label;

    public AppEntry(ComponentName cn, UserHandle u, long serial, String name, boolean work, boolean dual, boolean hidden) {
        component = cn;
        user = u;
        // E.g. a component flattening to pkg/.Main with serial 10 gives pkg/.Main#10, so the same
        // app in two profiles gets two keys.
        key = cn.flattenToString() + "#" + serial;
        baseLabel = name;
        this.work = work;
        this.dual = dual;
        this.hidden = hidden;
        label = name;
    }

    public String getLabel() {
        // label may change after construction, while baseLabel keeps the name given here.
        if (dual) return label + " (dual)";
        return label;
    }

    public String getDisplayName() {
        // A dual work entry shows both suffixes: label (dual) · work.
        return work ? getLabel() + " \u00b7 work" : getLabel();
    }

    public boolean isManaged() { return work || dual; }
}
