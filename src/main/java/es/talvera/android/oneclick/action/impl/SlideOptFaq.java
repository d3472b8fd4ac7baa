/*
 * Menu action that only posts a FAQ transition event on the shared bus; whatever listens to that
 * bus performs the screen change.
 */
package es.talvera.android.oneclick.action.impl;

import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.TransitionEvent;

public class SlideOptFaq implements Action {

  @Override
  public void execute() {
    BusProvider.getInstance().post(new TransitionEvent(TransitionEvent.TransitionEventType.FAQ));
  }

}
