/*
 * Adapts MenuEntry items into reused TextViews; pinned entries get a check mark, a "done"
 * description and half alpha, and cannot be clicked.
 */
package app.launcher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvitix.minimal.R;

import java.util.ArrayList;

/**
 * Renders checklist menu rows; finished rows are dimmed and disabled.
 */
public final class MenuAdapter extends BaseAdapter {
        public final ArrayList items;
        public final LayoutInflater inflater;
        public MenuAdapter(ArrayList items, LayoutInflater inflater) { this.items = items; this.inflater = inflater; }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int p) { return items.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int p, View convert, ViewGroup parent) {
            // A recycled view is cast straight to TextView, which relies on item_menu inflating to
            // a TextView.
            TextView tv = convert != null ? (TextView) convert
                : (TextView) inflater.inflate(R.layout.item_menu, parent, false);
            MenuEntry m = (MenuEntry) items.get(p);
            tv.setText((m.pinned ? "✓  " : "○  ") + m.title);
            // The state is spelled out in words so a screen reader does not depend on the symbol.
            tv.setContentDescription(m.title + (m.pinned ? ", done" : ", to do"));
            tv.setAlpha(m.pinned ? 0.5f : 1f);
            return tv;
        }
        @Override public boolean isEnabled(int p) { return !((MenuEntry) items.get(p)).pinned; }
        /**
         * Returning false makes the list ask isEnabled for each row.
         */
        @Override public boolean areAllItemsEnabled() { return false; }
    }
