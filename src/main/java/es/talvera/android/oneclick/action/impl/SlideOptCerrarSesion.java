/*
 * Signs the user out after a confirmation dialog. A Logout analytics event is sent as soon as
 * execute runs. The dialog's callback then sends a second one, labelled by the answer. On
 * acceptance, the stored user credential, the Session service cache and, where supported, the web
 * cookies are cleared, and then a LoginEvent(false) is posted on the bus.
 */
package es.talvera.android.oneclick.action.impl;

import android.content.Context;
import android.webkit.CookieManager;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.VersionUtils;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.LoginEvent;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;

/**
 * Action for closing session.
 */
public class SlideOptCerrarSesion implements Action {

    private Context context;

    public SlideOptCerrarSesion(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        // Analytics.
        final TrackerAdapter tracker = OneClickApp.getInstance().getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Sesi\u00f3n")
                .setAction("Logout")
                .setLabel("Cerrar Sesi\u00f3n").build());

        // Confirma el cierre de sesión.
        ModalPanelUtils.showConfirmMP(
                null,
                context,
                context.getResources().getString(R.string.confirmation),
                context.getResources().getString(R.string.slide_cerrarSesionConfirm),
                new DialogConfirmListener() {
                    @Override
                    public void onDialogConfirmClick(Integer idDialog, Boolean value) {
                        // Cierra sesión.
                        if (value) {
                            // Accepting sends this second event before any state is cleared.
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Sesi\u00f3n")
                                    .setAction("Logout")
                                    .setLabel("Aceptar").build());

                            // Borra el credential del usuario.
                            LoginUtils.removeUserLogged(context);

                            // Limpia el caché de los servicios.
                            Session.getInstance().clearCache();

                            // Borra cookies.
                            if (VersionUtils.isGingerbreadOrHigher()) {
                                // Runs only on Gingerbread or newer, as VersionUtils decides; on
                                // older versions the cookies stay.
                                CookieManager.getInstance().removeAllCookie();
                            }

                            // Callback.
                            BusProvider.getInstance().post(new LoginEvent(false));
                        } else {
                            // Cancelling only logs the answer; the credential, cache and cookies
                            // are left untouched.
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Sesi\u00f3n")
                                    .setAction("Logout")
                                    .setLabel("Cancelar").build());
                        }
                    }
                });
    }

}
