/*
 * Keeps a stack of screen names and renders it as a path: pushing A then B gives "/A/B/", and an
 * empty stack gives "/".
 */
package de.norlalin.htd.android.lib.analytics.navigation;

import android.app.Activity;

import java.util.Stack;

public final class NavigationStackTracker implements NavigationTracker {

    private Stack stack = new Stack();

    @Override
    public void pop(Activity activity) {
        if (!stack.empty()) {
            stack.pop();
        }
    }

    @Override
    public void push(Activity activity, String screenName) {
        // Only the top entry is compared, so pushing the current screen again is dropped, while A,
        // B, A still stacks three entries.
        if (stack.empty() || !screenName.equals(stack.peek())) {
            stack.push(screenName);
        }
    }

    @Override
    public void clear() {
        stack.clear();
    }

    @Override
    public String toString() {
        return buildPath(stack);
    }

    private String buildPath(Stack stack) {
        StringBuilder path = new StringBuilder("/");
        for (Object element : stack) {
            path.append(element).append("/");
        }
        return path.toString();
    }
}
