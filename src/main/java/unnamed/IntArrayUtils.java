/*
 * Reports whether an int array is non-empty and holds only zeros; an empty array gives false.
 */
package unnamed;

public class IntArrayUtils {

    public static boolean isAllZero(int[] intArray) {
        if (intArray.length < 1)
            return false;

        for (int i: intArray) {
            if ( i != 0)
                return false;
        }
        return true;
    }
}
