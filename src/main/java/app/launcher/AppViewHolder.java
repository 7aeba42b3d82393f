/*
 * Holds the label, time and icon views of one app row, looked up once in the constructor.
 */
package app.launcher;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvitix.minimal.R;

public final class AppViewHolder {
    public final TextView label;
    public final TextView time;
    public final ImageView icon;

    public AppViewHolder(View row) {
        label = row.findViewById(R.id.app_label);
        time = row.findViewById(R.id.app_time);
        icon = row.findViewById(R.id.app_icon);
    }
}
