/*
 * Relabels the click action of a view's accessibility node so that screen readers announce tapping
 * as showing another quote.
 */
package app.launcher;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class QuoteAccessibilityDelegate extends View.AccessibilityDelegate {
    public QuoteAccessibilityDelegate() {
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // 16 is the standard click action id, so labelling it renames the existing click action.
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(16, "Show another quote"));
    }
}
