package es.talvera.android.oneclick.util.valoracion.listener;

public interface ValoracionAppListener {
	/**
	 * launchMarket is a boxed Boolean, so implementations should handle null before unboxing it.
	 */
	void onValoracionFinishAppListener(Boolean launchMarket);
}
