/*
 * Robolectric tests for the advanced wifi configuration screen. Each test opens the configuration
 * main screen, taps a card's configure action, edits one row through its dialog, and checks both
 * the action sent to the router and the row's new value. Dialogs are fetched as the latest alert
 * dialog, so each one must be read right after the click that shows it. A change goes through the
 * edit dialog, then a confirmation dialog, and the screen finishes afterwards. The static helpers
 * are also used by other test classes.
 */
package es.talvera.android.oneclick.activity.wifitools.confwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.wifitools.fragment.WifiToolsFragmentTest;
import es.talvera.android.oneclick.fragment.ConfWifiMainFragmentTest;

/** Each test that changes ana's router puts it back as wifi.xml has it. */
@RunWith(RobolectricTestRunner.class)
public class ConfWifiAdvancedActivityTest {

    @Test
    public void renamingTheNetworkReachesTheRouterAndTheCards() throws Exception {
        // Opened through the wifi tools menu, so the test holds the controller and can pause and
        // resume the main screen.
        ActivityController<ConfWifiMainActivity> main = WifiToolsFragmentTest.openTool("Configurar WiFi", ConfWifiMainActivity.class);
        ConfWifiMainActivity conf = main.get();
        ConfWifiMainFragmentTest.waitCards(conf);
        ConfWifiAdvancedActivity advanced = configure(conf, "MiCasa_2233");
        // Paused while the advanced screen is in front; resuming it later is what shows the new
        // name on the cards.
        main.pause();
        assertEquals("MiCasa_2233", text(advanced, R.id.headerText));
        try {
            // Row 1 is the network name.
            click(advanced, 1);
            AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
            EditText edit = (EditText) input.findViewById(R.id.inputmessage_edit);
            assertEquals("MiCasa_2233", edit.getText().toString());
            // An empty name disables OK and shows the 1 to 32 character rule.
            edit.setText("");
            assertFalse(input.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            assertEquals("El campo Nombre de la red debe tener entre 1 y 32 caracteres.",
                    ((TextView) input.findViewById(R.id.inputmessage_msg)).getText().toString());
            edit.setText("CasaNueva");
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // This second OK is on the confirmation dialog that follows the input.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            AppRun.idleUntil("the renamed screen to close", advanced::isFinishing);
            assertEquals("CasaNueva", text(advanced, R.id.headerText));
            // The last router action carries the new name in the #ssid#…# form.
            assertEquals("#ssid#CasaNueva#", ConfWifiMainFragmentTest.last().get("actIpt"));
            main.resume();
            AppRun.idleUntil("the new name on the cards", () -> ConfWifiMainFragmentTest.card(conf, "CasaNueva") != null);
        } finally {
            // Runs whether the assertions passed or not, so later tests find the original name.
            ConfWifiMainFragmentTest.router("wifi_ssid1_setssid", "#ssid#MiCasa_2233#");
        }
    }

    @Test
    public void encryptionListAsksThePasswordTheChosenTypeNeeds() throws Exception {
        ConfWifiAdvancedActivity advanced = advanced("MiCasa_2233");
        ListView rows = (ListView) advanced.findViewById(R.id.wtConfWifiAdvancedActivity_list);
        // The icon on row 2 opens a help dialog rather than an editor.
        rows.getChildAt(2).findViewById(R.id.listRowTitle2_icon).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) info.findViewById(R.id.dialogmessage_text)).getText().toString().startsWith("La seguridad protege tu red"));
        info.dismiss();
        try {
            // Row 3 is the encryption type; its dialog offers four types, with the current one
            // checked.
            click(advanced, 3);
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(4, ((ListView) list.findViewById(R.id.dialogradiolist_options)).getCount());
            assertEquals("WEP", checked(list));
            // Picking a type that needs a password opens an empty password input next, with the 8
            // to 63 character rule.
            choose(list, "WPA2-PSK");

            AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
            EditText edit = (EditText) input.findViewById(R.id.inputmessage_edit);
            assertEquals("", edit.getText().toString());
            assertEquals("El campo Contraseña debe tener entre 8 y 63 caracteres.",
                    ((TextView) input.findViewById(R.id.inputmessage_msg)).getText().toString());
            edit.setText("clave2024x");
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            AppRun.idleUntil("the screen to close after the change", advanced::isFinishing);
            // The password and the type travel in one action, password first.
            assertEquals("#pswd#clave2024x#,#scrt#WPA2-PSK#", ConfWifiMainFragmentTest.last().get("actIpt"));
            // row() builds the row again from the adapter, so it shows the updated data even
            // though the screen is finishing.
            assertEquals("WPA2-PSK", row(advanced, 3));
            assertEquals("clave2024x", row(advanced, 4));
        } finally {
            ConfWifiMainFragmentTest.router("wifi_ssid1_setsecurity", "#pswd#casa2233clave#,#scrt#WEP#");
        }
    }

    @Test
    public void passwordKeepsTheLengthOfItsTypeAndAnUnchangedOneIsNotSent() throws Exception {
        ConfWifiAdvancedActivity advanced = advanced("MiCasa_2233");
        // Router actions so far, so the test can prove that an unchanged password sends none.
        int before = AppRun.online().executedActions().size();
        try {
            click(advanced, 4);
            AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("casa2233clave", ((EditText) input.findViewById(R.id.inputmessage_edit)).getText().toString());
            // OK on the unchanged password closes the dialog without sending an action.
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.idleFor(300);
            assertEquals(before, AppRun.online().executedActions().size());
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

            click(advanced, 4);
            input = ShadowAlertDialog.getLatestAlertDialog();
            EditText edit = (EditText) input.findViewById(R.id.inputmessage_edit);
            // Twelve characters are rejected because the current type needs exactly 13; the next
            // value adds one digit to reach 13.
            edit.setText("clave1234567");
            assertFalse(input.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            assertEquals("El campo Contraseña debe tener 13 caracteres.",
                    ((TextView) input.findViewById(R.id.inputmessage_msg)).getText().toString());
            edit.setText("clave12345678");
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            AppRun.idleUntil("the screen to close after the change", advanced::isFinishing);
            // The type is sent again, unchanged, along with the new password.
            assertEquals("#pswd#clave12345678#,#scrt#WEP#", ConfWifiMainFragmentTest.last().get("actIpt"));
            assertEquals("clave12345678", row(advanced, 4));
        } finally {
            ConfWifiMainFragmentTest.router("wifi_ssid1_setsecurity", "#pswd#casa2233clave#,#scrt#WEP#");
        }
    }

    @Test
    public void channelListOffersTheRoutersChannelsAndAutomatic() throws Exception {
        ConfWifiAdvancedActivity advanced = advanced("MiCasa_2233");
        try {
            // Row 6 is the channel; its dialog has 14 options, the router's channels plus
            // Automático.
            click(advanced, 6);
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(14, ((ListView) list.findViewById(R.id.dialogradiolist_options)).getCount());
            assertEquals("6", checked(list));
            choose(list, "Automático");

            AppRun.idleUntil("the screen to close after the change", advanced::isFinishing);
            assertEquals("wifi_setchannel", ConfWifiMainFragmentTest.last().get("actId"));
            // Automático is sent as channel 0 and shown in the row as AUTO.
            assertEquals("#chnl#0#", ConfWifiMainFragmentTest.last().get("actIpt"));
            assertEquals("AUTO", row(advanced, 6));
        } finally {
            ConfWifiMainFragmentTest.router("wifi_setchannel", "#chnl#6#");
        }
    }

    /** ConfWifiAdvancedActivity opened from the card of this SSID on a fresh main screen. */
    static ConfWifiAdvancedActivity advanced(String ssid) throws Exception {
        return configure(ConfWifiMainFragmentTest.start().get(), ssid);
    }

    /**
     * Taps configure on the card for this SSID and returns the advanced screen it starts; the
     * short idle lets that screen fill its list.
     */
    static ConfWifiAdvancedActivity configure(ConfWifiMainActivity conf, String ssid) throws Exception {
        ConfWifiMainFragmentTest.card(conf, ssid).findViewById(R.id.action_configure).performClick();
        ConfWifiAdvancedActivity advanced = AppRun.next(conf, ConfWifiAdvancedActivity.class);
        AppRun.idleFor(100);
        return advanced;
    }

    static void click(ConfWifiAdvancedActivity advanced, int position) {
        ListView list = (ListView) advanced.findViewById(R.id.wtConfWifiAdvancedActivity_list);
        // Fails on a disabled row, because performItemClick calls the listener whether or not the
        // row is enabled.
        assertTrue(list.getAdapter().isEnabled(position));
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** The value a row of the list shows, drawn again from the adapter. */
    static String row(ConfWifiAdvancedActivity advanced, int position) {
        ListView list = (ListView) advanced.findViewById(R.id.wtConfWifiAdvancedActivity_list);
        // Builds a new view with no view to reuse, instead of taking the laid-out child, so it
        // reflects the adapter's current data.
        View row = list.getAdapter().getView(position, null, list);
        // Rows use one of two layouts, and the value sits in the bottom text of one or the
        // right-hand text of the other.
        TextView value = (TextView) row.findViewById(row.findViewById(R.id.listRow13_textBottom) != null
                ? R.id.listRow13_textBottom : R.id.listRow6_textRight);
        return value.getText().toString();
    }

    /** In a radio-list dialog, taps the option with this label (wherever the list scrolls) and OK. */
    public static void choose(AlertDialog list, String label) {
        ListView options = (ListView) list.findViewById(R.id.dialogradiolist_options);
        // Checks freshly built option views, so options off screen are found too; every option
        // with a matching label is clicked.
        for (int i = 0; i < options.getCount(); i++) {
            if (label.equals(option(options, i).getText().toString())) {
                options.performItemClick(null, i, i);
            }
        }
        // OK is pressed even if no label matched.
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The label of the option a radio-list dialog shows checked, or null. */
    public static String checked(AlertDialog list) {
        ListView options = (ListView) list.findViewById(R.id.dialogradiolist_options);
        for (int i = 0; i < options.getCount(); i++) {
            // Returns the first checked option it finds, scanning from the top.
            if (option(options, i).isChecked()) {
                return option(options, i).getText().toString();
            }
        }
        return null;
    }

    private static CheckedTextView option(ListView options, int position) {
        // Each option is built anew from the adapter, as in row(), so its checked state is
        // current.
        return (CheckedTextView) options.getAdapter().getView(position, null, options).findViewById(R.id.listRow2_checked);
    }

    static String text(ConfWifiAdvancedActivity advanced, int id) {
        return ((TextView) advanced.findViewById(id)).getText().toString();
    }
}
