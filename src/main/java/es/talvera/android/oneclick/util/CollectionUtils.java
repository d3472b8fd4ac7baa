/*
 * Treats null and empty collections alike as empty.
 */
package es.talvera.android.oneclick.util;

import java.util.Collection;

public abstract class CollectionUtils {

	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.isEmpty();
	}
	
}
