package unnamed;

import java.util.Collection;

public class CollectionUtils {

	/**
	 * convenience method for {@link Collection#isEmpty()} that handles null
	 * collections AND empty collections.
	 * 
	 * @param collection
	 *            the input collection (can be <code>null</code>)
	 * @return <code>true</code> is the {@link Collection} object is
	 *         <code>null</code> or contains no elements.
	 */
	public static boolean isEmpty(Collection<?> collection) {
		// The null test short-circuits, so isEmpty() is never called on null.
		return collection == null || collection.isEmpty();
	}
}
