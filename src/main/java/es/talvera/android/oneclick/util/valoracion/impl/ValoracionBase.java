package es.talvera.android.oneclick.util.valoracion.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.enums.valoracionapp.ValoracionAppState;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.MarketUtils;
import es.talvera.android.oneclick.util.valoracion.Valoracion;
import es.talvera.android.oneclick.util.valoracion.listener.ValoracionAppListener;

/**
 * Implementación basica para el banner de valoración.
 * 
 * @see Valoracion
 *
 */
public abstract class ValoracionBase implements Valoracion, View.OnClickListener {
	// Context 
	protected Context context;
	// Dialog para la Valoracion
	private AlertDialog dialog;

	/**
	 * Constructor por defecto.
	 * 
	 * @param context Context.
	 */
	protected ValoracionBase(Context context) {
		// The context also receives the result callback when it implements ValoracionAppListener.
		this.context = context;
	}
	
	/**
	 * Ejecutar la funcionalidad concreta del banner de valoración.
	 */
	protected abstract void concreteExecute();
	
	/**
	 * Muestra el panel de valoracion.
	 */
	protected void showPanel() { 				
		// Crear nuevo dialog
		LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.dialog_valoracionapp, null);
		// Configurar la fuente del texto
		TextView text = (TextView) layout.findViewById(R.id.valoracionAppDialog_text);
		text.setTypeface(Fonts.getInstance(context).getVerdanaFont());
				
		Button button1 = (Button) layout.findViewById(R.id.valoracionAppDialog_button1);
		Button button2 = (Button) layout.findViewById(R.id.valoracionAppDialog_button2);
		Button button3 = (Button) layout.findViewById(R.id.valoracionAppDialog_button3);
		
		// Configurar las fuentes de los botones
		button1.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
		button2.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
		button3.setTypeface(Fonts.getInstance(context).getVerdanaBoldFont());
		
		// Mostramos el panel
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		// Not cancelable, so the dialog closes only through one of the three buttons. That means
		// onClick always runs and a state is always written.
		builder.setCancelable(false);
		dialog = builder.create();
		dialog.show();
		
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
	}

	@Override
	public void execute() {
		// Ejecutar valoración solo si no ha sido valorada ya
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Runs when no state is stored yet or the user chose "later". DONE and NEVER stop the
		// banner for good and report false to a listening context.
		if (!sp.contains("valoracionapp_state")
				|| ValoracionAppState.FUTURE.name().equals(sp.getString("valoracionapp_state", ""))) {
			// Ejecutamos la valoración
			concreteExecute();
		} else {
			// Estamos diciendo que no ha sido valorada (siempre y cuando la activity implemente el listener)
			if (context instanceof ValoracionAppListener) {
				((ValoracionAppListener) context).onValoracionFinishAppListener(false);
			}
		}
	}

	/**
	 * Escribe el estado en las SharedPreferences.
	 * 
	 * @param state Estado de la valoración a guardar: NEVER/DONE/FUTURE.
	 * @param clearFuture Indica si hay que borrar la información sobre el numero de veces que se elgio valorar más tarde.
	 */
	private void writeState(ValoracionAppState state, Boolean clearFuture) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Any answer removes all three per-trigger counters, so the next count starts from 0. The
		// "later" count survives only when clearFuture is false.
		sp.edit().putString("valoracionapp_state", state.name()).commit();
		sp.edit().remove("valoracionapp_counter_sec").commit();
		sp.edit().remove("valoracionapp_counter_channel").commit();
		sp.edit().remove("valoracionapp_counter_diagnosisok").commit();
		
		// clearFuture is a Boolean, so null would throw on unboxing.
		if(clearFuture) {
			sp.edit().remove("valoracionapp_counter_future").commit();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Stays false for buttons 2 and 3 and for any other id.
		Boolean lauchMarket = false;
		SharedPreferences sp;
		
		// Realizar acción en el panel dependiendo de donde se haya pulsado
		switch (v.getId()) {
			// The market opens here only when the context is not a listener. A listening context
			// gets true in the callback and the market is not opened here.
			case R.id.valoracionAppDialog_button1:
					// Escribiendo estado como valorada
					writeState(ValoracionAppState.DONE, true);
					lauchMarket = true;
					// Lanzar el mercado
					if (!(context instanceof ValoracionAppListener))
						MarketUtils.lauchMarket(context);
				break;
			// FUTURE is written first with clearFuture false to keep the count, then the count
			// goes up by one (e.g. 0 to 1). The subclasses use it to space out the next banner.
			case R.id.valoracionAppDialog_button2:
					// Escribiendo estado para dentro de una temporadas
					writeState(ValoracionAppState.FUTURE, false);
					// Recuperar el contador "Futuro"
					sp = PreferenceManager.getDefaultSharedPreferences(context);
					Integer futureCounter = sp.getInt("valoracionapp_counter_future", 0);
					sp.edit().putInt("valoracionapp_counter_future", ++futureCounter).commit();
				break;
			case R.id.valoracionAppDialog_button3:
					// Escribiendo estado como nunca valorará
					writeState(ValoracionAppState.NEVER, true);
				break;
		}
		// Cerramos el panel
		dialog.dismiss();
		
		// Notificamos al programador
		if (context instanceof ValoracionAppListener) {
			((ValoracionAppListener) context).onValoracionFinishAppListener(lauchMarket);
		}
		
	}

}
