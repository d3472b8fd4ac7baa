/*
 * Single callback answering a back click with a boolean result.
 */
package es.talvera.android.oneclick.listener;

public interface OnBackClickListener {

    boolean onActivityBackClick();

}
