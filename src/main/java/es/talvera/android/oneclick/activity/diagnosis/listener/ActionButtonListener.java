package es.talvera.android.oneclick.activity.diagnosis.listener;

import android.view.View;

import es.talvera.android.oneclick.pojo.schamanws.Action;

/**
 * Callback for an action button; receives the clicked view, its Action and its position.
 */
public interface ActionButtonListener {
    void onActionButtonClick(final View clickedView, Action action, Integer actionPosition);
}
