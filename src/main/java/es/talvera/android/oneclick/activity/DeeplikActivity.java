package es.talvera.android.oneclick.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.singleton.DeepLink;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.ScreenUtils;
import es.talvera.android.oneclick.util.StringUtils;

/**
 * El propósito de esta activity únicamente consiste en interceptar
 * el evento generado por el DEEPLINK.
 * Una vez hecho esto se guarda el contenido del DEEPLINK para más
 * adelante, y se invoca inmediatamente el evento normal de Arranque
 * de la aplicación (Splash Activity)
 */
public class DeeplikActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DeepLink deepLinkSingleton = DeepLink.getInstance();
    Intent intent = getIntent();
    Uri data = intent.getData();
    // Only the query part of the link is kept in the singleton for later use.
    deepLinkSingleton.setQueryDeepLink(data.getQuery());

    // An empty hash gives the category suffix "[]" and the action "desconocido".
    String deepLinkHashCode = deepLinkSingleton.getQueryDeepLinkHash();
    String deeplinkCategorySuffix = StringUtils.hasText(deepLinkHashCode)
        ? "[" + deepLinkHashCode + "]"
        : "[]";
    String deeplinkAction = "desconocido";
    if (StringUtils.hasText(deepLinkHashCode)) {
      deeplinkAction = deepLinkSingleton.getOption();
    }

    TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();
    // Evento de Label
    t.send(
        new HitBuilders.EventBuilder()
            .setCategory("Deeplink " + deeplinkCategorySuffix)
            .setAction(deeplinkAction)
            .setLabel(ScreenUtils.getDeviceTypeToString().equals("tablet") ? "Tableta" : "Móvil")
            .setValue(LoginUtils.isUserLogged(this) ? 100L : 0L)
            .build());
    // The second event records the session state as its label.
    t.send(
        new HitBuilders.EventBuilder()
            .setCategory("Deeplink " + deeplinkCategorySuffix)
            .setAction(deeplinkAction)
            .setLabel(LoginUtils.isUserLogged(this) ? "Con Sesión" : "Sin Sesión")
            .build());

    // Normal startup then continues through SplashActivity, while the stored query stays in the
    // DeepLink singleton.
    intent = new Intent(this, SplashActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }
}
