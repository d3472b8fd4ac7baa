/*
 * Keeps a process-wide list of weak references to activities and uses it as a stack: push appends
 * to the end and pop works back from the end. Every method locks the single instance, so pushes
 * and pops from different threads do not interleave.
 */
package es.talvera.android.oneclick.singleton;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stack of the open activities. Activities push themselves when created; pop() finishes the top
 * one. Weak references, so activities that finish by themselves are not kept.
 */
public class AppStack {

	private static AppStack INSTANCE = null;

	/**
	 * Entries are removed only by pop or initialize; a cleared reference stays in the list until
	 * pop reaches it.
	 */
	private final List<WeakReference<Activity>> stack = new ArrayList<WeakReference<Activity>>();

	private AppStack() {
	}

	public static synchronized AppStack getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AppStack();
		}
		return INSTANCE;
	}

	/**
	 * Empties the stack.
	 */
	public synchronized void initialize() {
		stack.clear();
	}

	public synchronized void push(Activity activity) {
		stack.add(new WeakReference<Activity>(activity));
	}

	/**
	 * Removes the top activity and finishes it. Entries of activities already gone or finished are
	 * dropped on the way.
	 */
	public synchronized void pop() {
		while (!stack.isEmpty()) {
			// Each entry is removed before it is checked, so gone or finishing activities are
			// discarded. The loop ends after the first finish, or once the list is empty.
			Activity activity = stack.remove(stack.size() - 1).get();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
				return;
			}
		}
	}
}
