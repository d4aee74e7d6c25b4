/*
 * Stand-in for SwipeRevealLayout's ViewBinderHelper (com.chauthai.swipereveallayout; library not
 * served): only the members this app calls. Keeps each row's open/closed state by id across
 * recycled SwipeRevealLayouts, and with openOnlyOne closes the other rows when one opens.
 */
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Map;

public class ViewBinderHelper {

    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout swipeLayout, String id) {
        // a recycled layout drops the row it showed before
        layouts.values().remove(swipeLayout);
        layouts.put(id, swipeLayout);
        swipeLayout.stateListener = null;
        if (Boolean.TRUE.equals(openStates.get(id))) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
        swipeLayout.stateListener = (layout, opened) -> {
            openStates.put(id, opened);
            if (opened && openOnlyOne) {
                for (Map.Entry<String, Boolean> state : openStates.entrySet()) {
                    if (!state.getKey().equals(id)) {
                        state.setValue(false);
                    }
                }
                for (Map.Entry<String, SwipeRevealLayout> other : layouts.entrySet()) {
                    if (!other.getKey().equals(id)) {
                        other.getValue().close(true);
                    }
                }
            }
        };
    }
}
