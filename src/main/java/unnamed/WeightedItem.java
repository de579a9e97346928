/*
 * The shared row contract for the friends picker, so molers, contacts and the header can sit in
 * one list.
 */
package unnamed;

import java.util.Random;

/**
 * One row of the friends picker: a moler, a device contact or the header row.
 */
public interface WeightedItem {
    String getName();

    String getPhone();

    /**
     * Photo uri of the row's avatar, or null to draw initials instead.
     */
    String getLabel();

    boolean isFlagged();

    /**
     * An implementation may ignore this call, as the header row does.
     */
    void setFlagged(boolean flagged);

    /**
     * The picker reads this flag to decide whether to hide the row.
     */
    boolean isHidden();

    /**
     * Only selectable rows can be picked as targets; the others show the SMS invite.
     */
    boolean isSelectable();

    /**
     * Background colour of the initials avatar.
     */
    int pick(Random random);
}
