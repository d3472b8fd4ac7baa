/*
 * Checks the screen that opens from a Wi-Fi card's share action, which shows the network, its
 * security and its password. Each test opens the Wi-Fi configuration screen, clicks the card's
 * share button and waits for the OneFragmentActivity that follows. The text is then checked, along
 * with its copying to the clipboard and the chooser that sends it. Two tests change the router
 * through ConfWifiMainFragmentTest.router and set it back in a finally block, so later tests read
 * the router's usual networks.
 */
package es.talvera.android.oneclick.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.OneFragmentActivity;
import es.talvera.android.oneclick.activity.wifitools.confwifi.ConfWifiMainActivity;
import es.talvera.android.oneclick.activity.wifitools.fragment.WifiToolsFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class SharePasswordFragmentTest {

    /**
     * Expected text for the MiCasa_2233 network with the router as usually set up. It is compared
     * after trim(), so surrounding whitespace in the view or in the sent text does not count.
     */
    private static final String SHOWN = "Red: MiCasa_2233\nSeguridad: WEP\nContraseña: casa2233clave";

    @Test
    public void theCardsShareShowsCopiesAndSendsThePassword() throws Exception {
        ConfWifiMainActivity conf = WifiToolsFragmentTest.openTool("Configurar WiFi", ConfWifiMainActivity.class).get();
        ConfWifiMainFragmentTest.waitCards(conf);
        OneFragmentActivity share = share(conf, "MiCasa_2233");
        TextView info = (TextView) share.findViewById(R.id.wtSendPasswdActivity_sendText2);
        assertEquals(SHOWN, info.getText().toString().trim());

        // A plain click copies the text and shows a toast. The clipboard is emptied before the
        // long click, so the next assertion proves the long click copies the text on its own and
        // is not reading the first copy.
        info.performClick();
        assertEquals("Copiado al portapapeles", ShadowToast.getTextOfLatestToast());
        assertEquals(SHOWN, clipboard(share).getText().toString().trim());
        clipboard(share).setText("");
        info.performLongClick();
        assertEquals(SHOWN, clipboard(share).getText().toString().trim());

        share.findViewById(R.id.wtSendPasswdActivity_ButtonSend).performClick();
        // The send button starts a chooser rather than ACTION_SEND directly; the ACTION_SEND
        // intent with the plain text travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(SHOWN, send.getStringExtra(Intent.EXTRA_TEXT).trim());
    }

    @Test
    public void anOpenNetworkHasNothingToSend() throws Exception {
        ConfWifiMainActivity conf = ConfWifiMainFragmentTest.start().get();
        try {
            // Makes the 5 GHz network open. An open network's card shows its alert, so the wait is
            // for a VISIBLE alert on that card.
            change(conf, "wifi_ssid1_setsecurity_5", "#scrt#abierta#", "MiCasa_2233_5G", View.VISIBLE);
            OneFragmentActivity share = share(conf, "MiCasa_2233_5G");
            assertEquals("Esta red está abierta y no tiene contraseña.",
                    ((TextView) share.findViewById(R.id.wtSendPasswdActivity_sendText2)).getText().toString());
            assertEquals(View.GONE, share.findViewById(R.id.wtSendPasswdActivity_ButtonSend).getVisibility());
        } finally {
            // Restores the WPA2-PSK password in finally so a failed assertion still leaves the
            // router as other tests expect it.
            ConfWifiMainFragmentTest.router("wifi_ssid1_setsecurity_5", "#pswd#casa2233clave#,#scrt#WPA2-PSK#");
        }
    }

    @Test
    public void aPasswordWithMarkupCharactersIsShownAsItIs() throws Exception {
        ConfWifiMainActivity conf = ConfWifiMainFragmentTest.start().get();
        try {
            // Sets a password containing markup characters. With WPA2-PSK this card's alert is
            // expected to be hidden.
            change(conf, "wifi_ssid1_setsecurity", "#pswd#cl<b>ve&amp;1#,#scrt#WPA2-PSK#", "MiCasa_2233", View.GONE);
            // The password must come out character for character, with the tag and the entity not
            // read as HTML.
            assertEquals("Red: MiCasa_2233\nSeguridad: WPA2-PSK\nContraseña: cl<b>ve&amp;1",
                    ((TextView) share(conf, "MiCasa_2233").findViewById(R.id.wtSendPasswdActivity_sendText2)).getText().toString().trim());
        } finally {
            // Sets the network back to WEP with its usual password, which is what SHOWN expects.
            ConfWifiMainFragmentTest.router("wifi_ssid1_setsecurity", "#pswd#casa2233clave#,#scrt#WEP#");
        }
    }

    /** Changes ana's router, refreshes the screen and waits until the card of this SSID shows or hides its alert. */
    private static void change(ConfWifiMainActivity conf, String actionId, String inputs, String ssid, int alert) throws Exception {
        ConfWifiMainFragmentTest.router(actionId, inputs);
        conf.findViewById(R.id.headerRefresh).performClick();
        // The card is checked for null before its alert is read, because the lookup can find no
        // card while the refreshed list is still being built.
        AppRun.idleUntil("the changed " + ssid, () -> ConfWifiMainFragmentTest.card(conf, ssid) != null
                && ConfWifiMainFragmentTest.card(conf, ssid).findViewById(R.id.alertLayout).getVisibility() == alert);
    }

    private static OneFragmentActivity share(ConfWifiMainActivity conf, String ssid) throws Exception {
        ConfWifiMainFragmentTest.card(conf, ssid).findViewById(R.id.action_share).performClick();
        // The share action opens a new activity. AppRun.next picks it up, and the short idle lets
        // its fragment fill in the text before callers read it.
        OneFragmentActivity share = AppRun.next(conf, OneFragmentActivity.class);
        AppRun.idleFor(100);
        return share;
    }

    private static ClipboardManager clipboard(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
