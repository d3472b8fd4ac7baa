/*
 * Hosts one fragment whose class arrives as a Serializable Class extra. The activity creates that
 * class through its no-argument constructor, gives it the optional argument bundle and adds it to
 * the container. Back presses go to the fragment when it implements OnBackClickListener.
 */
package es.talvera.android.oneclick.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.listener.OnBackClickListener;

/**
 * Activity contenedor de un Fragment. La clase del fragment a instanciar se recibe en el extra
 * {@link #ARG_CLASS} y sus argumentos, opcionalmente, en el extra {@link #ARG_BUNDLE}
 */
public class OneFragmentActivity extends FragmentActivity {

    public static final String ARG_CLASS = "class";
    public static final String ARG_BUNDLE = "fgArgs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_fragment);

		// Only on first creation, because after recreation the fragment manager restores the
		// fragment itself and adding it again would stack a duplicate.
		if(savedInstanceState == null) {
			try {
				Fragment fgInstance = (Fragment) ((Class<?>) getIntent().getExtras().getSerializable(ARG_CLASS)).newInstance();
                if(getIntent().hasExtra(ARG_BUNDLE)){
                    fgInstance.setArguments(getIntent().getBundleExtra(ARG_BUNDLE));
                }
				getSupportFragmentManager().beginTransaction().add(R.id.container, fgInstance).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed(){
		Fragment fg = getSupportFragmentManager().findFragmentById(R.id.container);
		// When the fragment handles the press, super is not called, so the activity closes only if
		// the fragment makes it.
		if(fg instanceof OnBackClickListener){
			((OnBackClickListener)fg).onActivityBackClick();
		} else {
			super.onBackPressed();
		}
	}
}
