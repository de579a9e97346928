/*
 * Fills the picker's first row with a placeholder that gives a fixed, neutral answer to every
 * WeightedItem query. It never reports itself as flagged, hidden or selectable.
 */
package unnamed;

import java.util.Random;

/**
 * The blank first row of the friends picker, which lies under the floating invite button. Name and
 * phone are empty rather than null, because the picker filters and spans them.
 */
public class HeaderItem implements WeightedItem {

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getPhone() {
        return "";
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public void setFlagged(boolean flagged) {
        //noop
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public int pick(Random random) {
        // The random source is ignored and colour 0 is always returned.
        return 0;
    }
}
