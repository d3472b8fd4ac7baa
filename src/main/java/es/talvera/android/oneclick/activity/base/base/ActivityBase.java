package es.talvera.android.oneclick.activity.base.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.singleton.AppStack;

/**
 * <p> Base class used by <b>all</b> the activities from this application.
 * 
 */
public abstract class ActivityBase extends Activity {
	/* ***************************************************************************** */
	/* ******************** ATTRIBUTES ********************* */
	/* ***************************************************************************** */
	// Progress Dialog
	protected ProgressDialog pDialogMP;
	
	/* ***************************************************************************** */
	/* ******************** METHODS ********************* */
	/* ***************************************************************************** */
	/**
	 * Priority: 1
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Add activity to the AppStack and initialize all the variables with the
	 * information that is available for all the activities.
	 * 
	 * @Override
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every activity registers itself on the shared AppStack when created, and back presses
		// pop it from there.
		AppStack.getInstance().push(this);
		pDialogMP = new ProgressDialog(this);
		pDialogMP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialogMP.setMessage(getResources().getString(R.string.aplicando_cambios));
		// Not cancelable, so the spinner stays until code dismisses it.
		pDialogMP.setCancelable(false);
	}
    
	
	/**
	 * Priority: 5
	 * <p>
	 * Component: Activity
	 * <p>
	 * Layer: UI
	 * <p>
	 * Pops an element from the AppStack.
	 * 
	 * @Override
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called; AppStack alone decides what back does.
		AppStack.getInstance().pop();
	}
	
}
