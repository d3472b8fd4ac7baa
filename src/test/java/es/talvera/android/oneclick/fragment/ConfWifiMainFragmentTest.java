/*
 * Drives the Wi-Fi configuration screen under Robolectric against the server returned by
 * AppRun.online(). It checks that the router's bands appear as cards, that resolving an alert or
 * switching a band sends the expected action ids and inputs, and that the config is cached until
 * the header refresh. It also covers token renewal, a refused login, starting offline and leaving
 * mid-change. The static helpers are shared with other tests: start builds a fresh screen, card
 * finds a card by SSID, last reads the newest executed action, and router changes the server
 * directly. The server keeps the router's state between tests, so any test that changes it
 * restores it in a finally block.
 */
package es.talvera.android.oneclick.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;
import es.talvera.android.oneclick.activity.wifitools.confwifi.ConfWifiMainActivity;
import es.talvera.android.oneclick.activity.wifitools.confwifi.adapter.ConfWifiMainAdapter;
import es.talvera.android.oneclick.activity.wifitools.fragment.WifiToolsFragmentTest;
import es.talvera.android.oneclick.enums.schamanws.ActionType;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.listener.WebServiceListener;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.WsResponse;
import standin.StandInServer;

/**
 * The stand-in keeps ana's router for the whole run, so every test that changes it puts it back
 * (router(...)) as wifi.xml has it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfWifiMainFragmentTest {

    @Test
    public void cardsShowTheRouterAndResolveRaisesTheSecurity() throws Exception {
        final ConfWifiMainActivity conf = WifiToolsFragmentTest.openTool("Configurar WiFi", ConfWifiMainActivity.class).get();
        waitCards(conf);
        // The SSID without suffix is the 2.4 GHz band and its 5 GHz twin is a separate card; only
        // the first carries the low-security alert checked next.
        View card = card(conf, "MiCasa_2233");
        assertNotNull(card(conf, "MiCasa_2233_5G"));
        assertEquals("2.4 GHz", text(card, R.id.bandLabel));
        assertEquals("La seguridad de tu red es baja.", text(card, R.id.alertBodyLabel));
        try {
            card.findViewById(R.id.action_alert_resolve).performClick();
            AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
            // "corta" has 5 characters, below the 8 to 63 range, so the accept button stays
            // disabled and the dialog's message names the range; "nuevaclave1" has 11 and passes.
            EditText edit = (EditText) input.findViewById(R.id.inputmessage_edit);
            edit.setText("corta");
            assertFalse(input.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            assertEquals("El campo Contraseña debe tener entre 8 y 63 caracteres.", text(input.getWindow().getDecorView(), R.id.inputmessage_msg));
            edit.setText("nuevaclave1");
            // The first positive click submits the password; the screen then opens a second
            // dialog, whose positive button must also be pressed before the change is sent.
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The change is applied asynchronously, so the test waits until the list is rebuilt
            // and the 2.4 GHz card no longer shows its alert layout.
            AppRun.idleUntil("the list reloaded without the alert", () -> card(conf, "MiCasa_2233") != null
                    && card(conf, "MiCasa_2233").findViewById(R.id.alertLayout).getVisibility() == View.GONE);
            // The server records each request as fields: the inputs arrive as #key#value# pairs
            // joined by commas, with WPA2-PSK chosen by the screen rather than typed, and "wifi"
            // as the source.
            Map<String, String> sent = last();
            assertEquals("wifi_ssid1_setsecurity", sent.get("actId"));
            assertEquals("#pswd#nuevaclave1#,#scrt#WPA2-PSK#", sent.get("actIpt"));
            assertEquals("wifi", sent.get("actSrc"));
        } finally {
            // Puts back WEP with the original password, so later tests still see the low-security
            // alert whatever happened above.
            router("wifi_ssid1_setsecurity", "#pswd#casa2233clave#,#scrt#WEP#");
        }
    }

    @Test
    public void switchOffRunsTheDisableActionOnlyOnceConfirmed() throws Exception {
        ConfWifiMainActivity conf = start().get();
        // The count taken before any click is what lets the cancel branch prove that nothing was
        // sent.
        int before = AppRun.online().executedActions().size();
        View off = card(conf, "MiCasa_2233_5G").findViewById(R.id.action_switch_off);
        try {
            off.performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Los dispositivos conectados a esta red perderán la conexión.", text(confirm.getWindow().getDecorView(), R.id.dialogmessage_text));
            // After the negative button and 300 ms of idling the count must be unchanged, which
            // shows the disable action waits for confirmation.
            confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppRun.idleFor(300);
            assertEquals(before, AppRun.online().executedActions().size());

            off.performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.idleUntil("the disable action", () -> AppRun.online().executedActions().size() > before);
            assertEquals("wifi_ssid1_disable_5", last().get("actId"));
            // Once the disable is done the list reloads and the 5 GHz card's message switches to
            // the off text; only then is the switch-on control visible.
            AppRun.idleUntil("the network off", () -> card(conf, "MiCasa_2233_5G") != null
                    && "La red WiFi está apagada.".equals(text(card(conf, "MiCasa_2233_5G"), R.id.messageBody)));

            View on = card(conf, "MiCasa_2233_5G").findViewById(R.id.action_switch_on);
            assertEquals(View.VISIBLE, on.getVisibility());
            // Unlike switching off, switching on asks nothing: one click runs the enable action
            // for the 5 GHz band.
            on.performClick();
            AppRun.idleUntil("the network on again", () -> card(conf, "MiCasa_2233_5G") != null
                    && "La red WiFi está encendida.".equals(text(card(conf, "MiCasa_2233_5G"), R.id.messageBody)));
            assertEquals("wifi_ssid1_enable_5", last().get("actId"));
        } finally {
            // A null input makes router send it as a button action, so the 5 GHz band is on again
            // even if an assertion failed midway.
            router("wifi_ssid1_enable_5", null);
        }
    }

    @Test
    public void theConfigIsCachedUntilTheHeaderRefresh() throws Exception {
        ActivityController<ConfWifiMainActivity> controller = start();
        ConfWifiMainActivity conf = controller.get();
        try {
            // The 5 GHz security is made open on the server behind the screen, so only a fresh
            // fetch can reveal it.
            router("wifi_ssid1_setsecurity_5", "#scrt#abierta#");
            // Pause and resume reload from the session cache: the status view goes away while the
            // 5 GHz card still has no alert, proving no new request reached the server.
            controller.pause().resume();
            AppRun.idleUntil("the cached cards", () -> conf.findViewById(R.id.wtConfWifiMainActivity_status).getVisibility() == View.GONE);
            assertEquals(View.GONE, card(conf, "MiCasa_2233_5G").findViewById(R.id.alertLayout).getVisibility());

            // The header refresh skips the cache and fetches again, so the open network's alert
            // now shows.
            conf.findViewById(R.id.headerRefresh).performClick();
            AppRun.idleUntil("the open 5 GHz network", () -> card(conf, "MiCasa_2233_5G") != null
                    && card(conf, "MiCasa_2233_5G").findViewById(R.id.alertLayout).getVisibility() == View.VISIBLE);
            assertEquals("Tu red está abierta: cualquiera puede conectarse.", text(card(conf, "MiCasa_2233_5G"), R.id.alertBodyLabel));
        } finally {
            router("wifi_ssid1_setsecurity_5", "#pswd#casa2233clave#,#scrt#WPA2-PSK#");
        }
    }

    @Test
    public void anExpiredTokenIsRenewedSilentlyAndARefusedLoginGoesToTheLoginScreen() throws Exception {
        ConfWifiMainActivity conf = start().get();
        // With its tokens forgotten the server rejects the current one; the refresh must log in
        // again with the stored credentials, show nothing, and bring the cards back.
        AppRun.online().forgetTokens();
        conf.findViewById(R.id.headerRefresh).performClick();
        AppRun.idleFor(300);
        AppRun.idleUntil("the cards after a new login", () -> card(conf, "MiCasa_2233") != null);

        // Stores a different password for the same user and empties the cache, so the new screen
        // must log in; the server refuses, the screen starts MainActivity and the user is logged
        // out.
        LoginUtils.loginUser(RuntimeEnvironment.getApplication(), "ana", "cambiada1", "Calle Mayor 10, 2º B, 28013 Madrid", "00A0C5112233");
        Session.getInstance().clearCache();
        ConfWifiMainActivity again = Robolectric.buildActivity(ConfWifiMainActivity.class).setup().get();
        AppRun.idleUntil("the login screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(LoginUtils.isUserLogged(again));
    }

    @Test
    public void withoutConnectionTheScreenSaysSoAndCloses() throws Exception {
        // A stored session but no connection; resetting the dialog shadow makes
        // getLatestAlertDialog see only the panel this screen opens.
        AppRun.storeSession();
        AppRun.offline();
        ShadowAlertDialog.reset();
        ConfWifiMainActivity conf = Robolectric.buildActivity(ConfWifiMainActivity.class).setup().get();
        AppRun.idleUntil("the no-connection panel", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(conf.getString(R.string.activityNoConnection_text1),
                text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.dialogmessage_text));
        // Accepting the no-connection panel is what finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(conf.isFinishing());
    }

    @Test
    public void leavingWhileAChangeIsAppliedClosesQuietly() throws Exception {
        ActivityController<ConfWifiMainActivity> controller = start();
        int before = AppRun.online().executedActions().size();
        try {
            card(controller.get(), "MiCasa_2233_5G").findViewById(R.id.action_switch_off).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.idleUntil("the disable action", () -> AppRun.online().executedActions().size() > before);
            // Into the action's 3 s wait
            AppRun.idleFor(1000);
            // The screen is destroyed during that wait and the test idles past its end; there is
            // no assertion, so the test passes as long as the late callback throws nothing.
            controller.pause().stop().destroy();
            AppRun.idleFor(3000);
        } finally {
            router("wifi_ssid1_enable_5", null);
        }
    }

    @Test
    public void theOldListsNetworkSwitchActsOnlyWhenTurned() throws Exception {
        // One Wifi holding only a wifi_enable action is placed in an emptied session config, so it
        // becomes row 0 of ConfWifiMainAdapter.
        Action enable = new Action();
        enable.setId("wifi_enable");
        Wifi wifi = new Wifi();
        wifi.addAction(enable);
        Session.getInstance().clearCache();
        Session.getInstance().getWifiConfig().addWifi(wifi);
        // A one-element array lets the lambda count callback runs, since a lambda cannot assign a
        // local variable.
        final int[] runs = {0};
        ConfWifiMainAdapter adapter = new ConfWifiMainAdapter(() -> runs[0]++, null);
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, list);
        ((CompoundButton) row.findViewById(R.id.listRow4_compound)).setChecked(true);
        adapter.getView(0, row, list);
        // Clears the hand-built config again so it does not leak into later tests.
        Session.getInstance().clearCache();
        assertEquals(1, runs[0]);
    }

    /** ConfWifiMainActivity started with ana's session and no cached config, once it shows the cards. */
    public static ActivityController<ConfWifiMainActivity> start() throws Exception {
        // The session is stored before the server is chosen, and the cache is emptied so the
        // screen must fetch; resetting the dialog shadow keeps dialogs of earlier tests out of
        // getLatestAlertDialog.
        AppRun.storeSession();
        AppRun.online();
        Session.getInstance().clearCache();
        ShadowAlertDialog.reset();
        // setup() drives the activity through create, start and resume before the wait for its
        // cards.
        ActivityController<ConfWifiMainActivity> controller = Robolectric.buildActivity(ConfWifiMainActivity.class).setup();
        waitCards(controller.get());
        return controller;
    }

    public static void waitCards(final ConfWifiMainActivity conf) throws Exception {
        // Only the 2.4 GHz SSID is awaited; callers look up the 5 GHz card right after, relying on
        // both arriving in the same load.
        AppRun.idleUntil("the router's cards", () -> card(conf, "MiCasa_2233") != null);
    }

    /** The card of the SSID with this name, once the list shows it, or null. */
    public static View card(ConfWifiMainActivity conf, String ssid) {
        RecyclerView list = (RecyclerView) conf.findViewById(R.id.wtConfWifiMainActivity_list);
        // findText returns the view inside a row that shows the SSID, or null while the list is
        // not yet bound, which is why the idle conditions test for null first.
        View text = AppRun.findText(list, ssid);
        if (text == null) {
            return null;
        }
        // Climbing until the parent is the RecyclerView itself gives the whole card, so its other
        // views can be found by id.
        while (text.getParent() != list) {
            text = (View) text.getParent();
        }
        return text;
    }

    public static String text(View root, int id) {
        // Throws NullPointerException if no view with that id exists under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The last executeAction the stand-in applied. */
    public static Map<String, String> last() throws Exception {
        StandInServer server = AppRun.online();
        // Executed actions are kept in order, so the last entry is the newest; with none executed
        // this throws IndexOutOfBoundsException.
        return server.executedActions().get(server.executedActions().size() - 1);
    }

    /**
     * Runs a Wi-Fi action on the router of the session's service through the app's own client, with
     * no screen: to change the router behind a screen, or to put it back as it was.
     */
    public static void router(String actionId, String inputs) throws Exception {
        Action action = new Action();
        action.setId(actionId);
        // Null inputs mean a plain button action, otherwise a config action carrying the inputs.
        action.setType(inputs == null ? ActionType.button : ActionType.config);
        // The flag is an array so the anonymous listener can set it.
        final boolean[] done = {false};
        // Uses the session's token, so a session must already be stored when this is called.
        WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(), action, inputs, "wifi",
                new WebServiceListener() {
                    public void onRequestDone(WsResponse wsResponse) {
                        done[0] = true;
                    }

                    public void onRequestError(WsRequest wsRequest, WsException ex) {
                        // A failed action fails the test from inside the callback, naming the
                        // action id.
                        throw new AssertionError(actionId + ": " + ex);
                    }
                });
        // Blocks until the response arrives, so the router is changed before the caller goes on.
        AppRun.idleUntil(actionId, () -> done[0]);
    }
}
