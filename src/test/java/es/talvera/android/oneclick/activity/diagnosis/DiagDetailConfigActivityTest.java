/*
 * Exercises the config form that a detail's config action opens. Inputs are filled through their
 * own dialogs, and the send button checks the required fields and shows a warning. The executed
 * request then carries all inputs in actIpt. The form finishes with result code 0 on success and 1
 * on back, and the tests hand that result back to the detail with receiveResult before checking
 * its row.
 */
package es.talvera.android.oneclick.activity.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DiagDetailConfigActivityTest {

    private static final String SECURITY = "Cambiar la seguridad de la red";

    /** Opens the weak security diagnosis of the user and taps its config action. */
    private static DiagDetailConfigActivity open(String[] user, DiagDetailActivity[] detailOut, View[] rowOut)
            throws Exception {
        DiagDetailActivity detail = DiagDetailActivityTest.open(user, "Seguridad WiFi débil");
        View row = DiagDetailActivityTest.actionRow(detail, SECURITY);
        row.findViewById(R.id.listRow12_button).performClick();
        // Out parameters: the caller keeps the detail and row to deliver the form's result and
        // check the done mark.
        detailOut[0] = detail;
        rowOut[0] = row;
        return AppRun.next(detail, DiagDetailConfigActivity.class);
    }

    /** Taps the input row showing this description and returns the dialog it opens. */
    private static AlertDialog tapInput(DiagDetailConfigActivity config, String description, AlertDialog before)
            throws Exception {
        // Waits until the input row is drawn, then clicks the row that is the parent of its label
        // inside the form list.
        DiagSummaryActivityTest.untilShown(config, description);
        ((View) AppRun.findText(config.findViewById(R.id.diagnosisActivityConfig_list), description).getParent())
                .performClick();
        // Passes the dialog from the previous step, or null when none was shown, to AppRun.panel.
        return AppRun.panel(before);
    }

    /**
     * Reads the text of a TextView inside a dialog by view id.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Fills the three inputs, sends after the warning, and checks the request and the row marked
     * done after the reply's wait.
     */
    @Test
    public void inputsFilledThroughTheirDialogsAreSent() throws Exception {
        DiagDetailActivity[] detail = new DiagDetailActivity[1];
        View[] row = new View[1];
        final DiagDetailConfigActivity config = open(DiagSummaryActivityTest.LUIS_ZARAGOZA, detail, row);
        View form = config.findViewById(R.id.diagnosisActivityConfig_list);

        AlertDialog list = tapInput(config, "Tipo de seguridad", null);
        ListView options = (ListView) list.findViewById(R.id.dialogradiolist_options);
        // Item 1 of the radio list is the option that appears later as WPA-PSK/WPA2-PSK in the
        // form and in actIpt.
        shadowOf(options).performItemClick(1);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog secret = tapInput(config, "Nueva contraseña", list);
        ((EditText) secret.findViewById(R.id.secretmessage_edit)).setText("Clave-Nueva-2024");
        secret.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog check = tapInput(config, "Enviarme un aviso cuando el cambio esté hecho", secret);
        // The checkbox input starts checked; it is turned off so the sent value is false.
        assertTrue(((CheckBox) check.findViewById(R.id.checkmessage_check)).isChecked());
        ((CheckBox) check.findViewById(R.id.checkmessage_check)).setChecked(false);
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the looper redraw the form list before it is searched for the chosen values.
        AppRun.idleFor(200);
        assertNotNull(AppRun.findText(form, "WPA-PSK/WPA2-PSK"));
        assertNotNull(AppRun.findText(form, "false"));

        config.findViewById(R.id.diagnosisActivityConfig_button).performClick();
        AlertDialog warning = AppRun.panel(check);
        assertEquals("Los dispositivos conectados tendrán que volver a conectarse con la nueva contraseña.",
                text(warning, R.id.dialogmessage_text));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServer server = AppRun.online();
        // Matched by action id and this service; actType config separates this request from button
        // actions.
        Map<String, String> sent = DiagSummaryActivityTest.received(server.executedActions(), "actId",
                "wifi_ssid1_setsecurity", "00A0C5778899");
        assertEquals("config", sent.get("actType"));
        assertEquals("troubleshoot", sent.get("actSrc"));
        assertEquals("00:A0:C5:11:22:33", sent.get("actMac"));
        // Each input is sent as #id#value#, with items joined by commas. Wrapping the whole string
        // in commas lets contains match one whole item wherever it sits: "#a#1#,#b#2#" becomes
        // ",#a#1#,#b#2#,", where both ",#a#1#," and ",#b#2#," match.
        String inputs = "," + sent.get("actIpt") + ",";
        // Exactly three items, so no input is sent twice or left out.
        assertEquals(3, sent.get("actIpt").split(",").length);
        assertTrue(inputs, inputs.contains(",#scrt#WPA-PSK/WPA2-PSK#,"));
        assertTrue(inputs, inputs.contains(",#pswd#Clave-Nueva-2024#,"));
        assertTrue(inputs, inputs.contains(",#avisar#false#,"));

        // <wait>5</wait>, then back to the detail with the row done
        AppRun.idleUntil("the form to close", new Callable<Boolean>() {
            // Polls until the form finishes itself after the reply's wait.
            public Boolean call() {
                return config.isFinishing();
            }
        });
        // 0 marks success; delivered to the detail, it must hide the row's button and show its
        // done mark.
        assertEquals(0, shadowOf(config).getResultCode());
        shadowOf(detail[0]).receiveResult(config.getIntent(), shadowOf(config).getResultCode(), null);
        assertEquals(View.VISIBLE, row[0].findViewById(R.id.listRow12_icon).getVisibility());
        assertEquals(View.GONE, row[0].findViewById(R.id.listRow12_button).getVisibility());
    }

    /**
     * The send button refuses an empty form, and the password dialog keeps OK disabled while its
     * value breaks a rule. Cancel leaves the form value unset, and back finishes without executing
     * anything.
     */
    @Test
    public void valuesBreakingTheRulesAreRefused() throws Exception {
        DiagDetailActivity[] detail = new DiagDetailActivity[1];
        View[] row = new View[1];
        DiagDetailConfigActivity config = open(DiagSummaryActivityTest.LUIS_SEVILLA, detail, row);
        View form = config.findViewById(R.id.diagnosisActivityConfig_list);

        // Nothing filled yet
        config.findViewById(R.id.diagnosisActivityConfig_button).performClick();
        AlertDialog required = AppRun.panel(null);
        assertEquals("Rellena los campos obligatorios.", text(required, R.id.dialogmessage_text));
        required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog secret = tapInput(config, "Nueva contraseña", required);
        EditText edit = (EditText) secret.findViewById(R.id.secretmessage_edit);
        View ok = secret.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        assertEquals("El campo Nueva contraseña debe tener entre 8 y 63 caracteres.",
                text(secret, R.id.secretmessage_msg));
        // "contraseña" has an allowed length but holds ñ, so the character rule reports. "corta"
        // has 5 characters, under the minimum of 8. "larga-y-buena" has 13 and passes both rules.
        edit.setText("contraseña");
        assertFalse(ok.isEnabled());
        assertEquals("El campo Nueva contraseña no admite el caracter: ñ", text(secret, R.id.secretmessage_msg));
        edit.setText("corta");
        assertFalse(ok.isEnabled());
        assertEquals("El campo Nueva contraseña debe tener entre 8 y 63 caracteres.",
                text(secret, R.id.secretmessage_msg));
        edit.setText("larga-y-buena");
        assertTrue(ok.isEnabled());
        assertEquals(View.GONE, secret.findViewById(R.id.secretmessage_msg).getVisibility());
        secret.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idleFor(200);
        // The cancelled dialog must leave its value out of the form.
        assertNull(AppRun.findText(form, "larga-y-buena"));

        // Back leaves the action undone
        config.onBackPressed();
        assertTrue(config.isFinishing());
        // Back finishes with result code 1. Delivered to the detail, this keeps the button
        // visible, and nothing was sent for this service.
        assertEquals(1, shadowOf(config).getResultCode());
        shadowOf(detail[0]).receiveResult(config.getIntent(), shadowOf(config).getResultCode(), null);
        assertEquals(View.VISIBLE, row[0].findViewById(R.id.listRow12_button).getVisibility());
        assertNull(DiagSummaryActivityTest.find(AppRun.online().executedActions(), "actId", "wifi_ssid1_setsecurity",
                "00A0C5445566"));
    }
}
