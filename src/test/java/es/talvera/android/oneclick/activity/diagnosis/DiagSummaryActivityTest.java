/*
 * Drives the summary screen of the diagnosis flow and supplies the shared helpers that the detail,
 * config and tutorial tests use. start logs a user in, or stores the ANA session, and opens the
 * summary; tapRow waits for a row and taps it. received and find look up requests that the
 * StandInServer recorded. A diagnosis starts with startDiagnosis and is polled until Session holds
 * a complete troubleshoot. The tests check that polling, its stop on close or on an error reply,
 * the new login on a refused token, and the survey answers sent on leaving a complete summary.
 */
package es.talvera.android.oneclick.activity.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.LoginUtils;
import standin.StandInServer;

/**
 * The stand-in keeps each service's state for the whole run, and an executed button or config
 * action clears its diagnosis for good. So the tests that execute actions run on luis's services
 * (Sevilla: buttons and the config rules, Zaragoza: the summary and the config form), each action
 * once; ana's line and router diagnoses are never executed and stay found. Ana's Wi-Fi rows are
 * not read: the Wi-Fi tools tests change her router.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagSummaryActivityTest {

    /**
     * Null acts as a marker: start compares by identity and, for this value, stores AppRun's
     * session instead of logging in.
     */
    static final String[] ANA = null;
    /**
     * Fields are passed in order to LoginUtils.loginUser; the last is also the service value the
     * tests match against idfValue in requests.
     */
    static final String[] LUIS_SEVILLA = {"luis", "luis12345", "Avenida de la Constitución 22, 41004 Sevilla", "00A0C5445566"};
    static final String[] LUIS_ZARAGOZA = {"luis", "luis12345", "Plaza del Pilar 3, 50003 Zaragoza", "00A0C5778899"};

    /** With this user's session stored, opens the diagnosis tab and taps its start button. */
    static DiagSummaryActivity start(String[] user) throws Exception {
        // Because ANA is null, this is true for any null argument.
        if (user == ANA) {
            AppRun.storeSession();
        } else {
            LoginUtils.loginUser(RuntimeEnvironment.getApplication(), user[0], user[1], user[2], user[3]);
        }
        return startFrom(AppRun.startMain());
    }

    private static DiagSummaryActivity startFrom(final MainActivity main) throws Exception {
        // The start button is looked up only after untilDiagnosisTab returns.
        AppRun.tapMenu(main, "Diagnóstico");
        AppRun.untilDiagnosisTab(main);
        main.findViewById(R.id.diagnosisActivityMain_startbutton).performClick();
        return AppRun.next(main, DiagSummaryActivity.class);
    }

    /** Waits until the activity shows this text. */
    static void untilShown(final android.app.Activity activity, final String text) throws Exception {
        AppRun.idleUntil("\"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.findText(activity.getWindow().getDecorView(), text) != null;
            }
        });
    }

    /** Waits until the startDiagnosis reply is in. */
    static void untilStarted() throws Exception {
        // A non-null current troubleshoot in Session means the startDiagnosis reply has been
        // handled.
        AppRun.idleUntil("the started diagnosis", new Callable<Boolean>() {
            public Boolean call() {
                return Session.getInstance().getCurrentTroubleShoot() != null;
            }
        });
    }

    /** Waits for the complete summary, then taps the diagnosis row showing this text. */
    static void tapRow(DiagSummaryActivity summary, String text) throws Exception {
        // Both waits finish before the lookup, so findText does not return null below.
        untilStarted();
        untilShown(summary, text);
        ExpandableListView table = (ExpandableListView) summary.findViewById(R.id.diagnosisActivitySummary_table);
        View row = (View) AppRun.findText(table, text).getParent();
        // Clicks through the list's item-click path, using the row's position from
        // getPositionForView and id 0.
        table.performItemClick(row, table.getPositionForView(row), 0);
    }

    /**
     * The request of this kind from this service that the stand-in received, once there is one;
     * then runs the looper a second more, so that the app has handled the reply before the test
     * ends (a silent survey reply handled in the next test would hand it a token without service).
     */
    static Map<String, String> received(final java.util.List<Map<String, String>> requests, final String key,
            final String value, final String service) throws Exception {
        AppRun.idleUntil(key + " " + value, new Callable<Boolean>() {
            public Boolean call() {
                return find(requests, key, value, service) != null;
            }
        });
        AppRun.idleFor(1000);
        // Looks again after idling, so a later match that arrived in that second is the one
        // returned.
        return find(requests, key, value, service);
    }

    /** The latest request with that value for that service. */
    static Map<String, String> find(java.util.List<Map<String, String>> requests, String key, String value, String service) {
        // Scans from the end so the latest match wins. value.equals is called on the argument, so
        // requests lacking the key are skipped, not failed on. An empty list or no match gives
        // null.
        for (int i = requests.size() - 1; i >= 0; i--) {
            Map<String, String> request = requests.get(i);
            if (value.equals(request.get(key)) && service.equals(request.get("idfValue"))) {
                return request;
            }
        }
        return null;
    }

    private static int ball(DiagSummaryActivity summary, String text) {
        View row = (View) AppRun.findText(summary.getWindow().getDecorView(), text).getParent();
        ImageView ball = (ImageView) row.findViewById(R.id.listRow9_iconBall);
        // The resource id the drawable was created from, compared by the tests with
        // R.drawable.result_ok, result_warn or result_error.
        return shadowOf(ball.getDrawable()).getCreatedFromResId();
    }

    private static void untilComplete(final DiagSummaryActivity summary) throws Exception {
        untilStarted();
        AppRun.idleUntil("a complete diagnosis", new Callable<Boolean>() {
            public Boolean call() {
                // Requires both a complete session and a hidden header spinner, so the screen has
                // finished as well as the session.
                return Session.getInstance().getCurrentTroubleShoot() != null
                        && Session.getInstance().getCurrentTroubleShoot().getComplete()
                        && summary.findViewById(R.id.headerProgress).getVisibility() == View.INVISIBLE;
            }
        });
    }

    /**
     * The first reply shows only some rows with the spinner still on. The last row arrives from a
     * later poll at least 4 s on, when the spinner hides, refresh appears and each ball reflects
     * its result.
     */
    @Test
    public void startButtonPollsUntilTheSummaryIsComplete() throws Exception {
        final DiagSummaryActivity summary = start(LUIS_ZARAGOZA);
        final View spinner = summary.findViewById(R.id.headerProgress);
        untilStarted();
        untilShown(summary, "Línea");
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertFalse(Session.getInstance().getCurrentTroubleShoot().getComplete());
        assertNull(AppRun.findText(summary.getWindow().getDecorView(), "Analizando…"));

        // Two getDiagnosis polls, 4 s apart, after startDiagnosis
        long started = System.currentTimeMillis();
        untilShown(summary, "Red WiFi activa");
        // At least one 4-second poll interval must pass before the final row arrives.
        assertTrue(System.currentTimeMillis() - started > 4000);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.headerRefresh).getVisibility());
        assertEquals(R.drawable.result_ok, ball(summary, "Red WiFi activa"));
        assertEquals(R.drawable.result_error, ball(summary, "Velocidad de línea por debajo de lo contratado"));
        assertEquals(R.drawable.result_warn, ball(summary, "Router sin reiniciar desde hace tiempo"));
        assertNotNull(AppRun.findText(summary.getWindow().getDecorView(), "Router"));
    }

    /**
     * Refresh starts a new troubleshoot with another id and shows it as incomplete with the
     * spinner. It clears the old rows and then fills them again.
     */
    @Test
    public void headerRefreshStartsTheDiagnosisAgain() throws Exception {
        final DiagSummaryActivity summary = start(ANA);
        untilComplete(summary);
        final String first = Session.getInstance().getCurrentTroubleShoot().getId();

        summary.findViewById(R.id.headerRefresh).performClick();
        AppRun.idleUntil("a new running diagnosis", new Callable<Boolean>() {
            public Boolean call() {
                return Session.getInstance().getCurrentTroubleShoot() != null
                        && !first.equals(Session.getInstance().getCurrentTroubleShoot().getId());
            }
        });
        assertFalse(Session.getInstance().getCurrentTroubleShoot().getComplete());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.headerProgress).getVisibility());
        // The old row is gone at once, before the new diagnosis reports it.
        assertNull(AppRun.findText(summary.getWindow().getDecorView(), "Router sin reiniciar desde hace tiempo"));
        untilShown(summary, "Router sin reiniciar desde hace tiempo");
    }

    @Test
    public void closedSummaryPollsNoMore() throws Exception {
        start(ANA);
        untilStarted();
        // Kept by reference, so assertSame detects any replacement, even by an equal object.
        Object started = Session.getInstance().getCurrentTroubleShoot();

        AppRun.closeStarted();
        // A poll would come 4 s after the start, and its reply would replace the diagnosis
        AppRun.idleFor(6000);
        assertSame(started, Session.getInstance().getCurrentTroubleShoot());
    }

    @Test
    public void errbddReplyShowsItsPanelAndStopsPolling() throws Exception {
        final DiagSummaryActivity summary = start(ANA);
        untilStarted();
        // The next poll names a service with no diagnosis running on the stand-in
        Session.getInstance().getSchamanWsToken().setIdValue("00A0C5000000");

        // The poll for that service gets an error reply, which shows this panel and hides the
        // spinner.
        AlertDialog panel = AppRun.panel(null);
        assertEquals("Diagnóstico", ((TextView) panel.findViewById(R.id.dialogheader_text)).getText().toString());
        assertEquals("No hay ningún diagnóstico en curso.",
                ((TextView) panel.findViewById(R.id.dialogmessage_text)).getText().toString());
        assertEquals(View.INVISIBLE, summary.findViewById(R.id.headerProgress).getVisibility());
        // Five seconds would cover another 4-second poll; the latest dialog staying the same panel
        // shows that no further reply opened another one.
        AppRun.idleFor(5000);
        assertSame(panel, ShadowAlertDialog.getLatestAlertDialog());

        panel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleFor(300);
        // OK on the panel finishes the summary.
        assertTrue(summary.isFinishing());
    }

    /**
     * After forgetTokens, the app must log in again and start a new diagnosis with a fresh token,
     * without showing any dialog.
     */
    @Test
    public void expiredTokenWhilePollingLogsInAgainAndStartsAnew() throws Exception {
        final DiagSummaryActivity summary = start(ANA);
        untilStarted();
        final String first = Session.getInstance().getCurrentTroubleShoot().getId();
        final String token = Session.getInstance().getSchamanWsToken().getValue();
        AppRun.online().forgetTokens();

        AppRun.idleUntil("a new diagnosis", new Callable<Boolean>() {
            public Boolean call() {
                return Session.getInstance().getCurrentTroubleShoot() != null
                        && !first.equals(Session.getInstance().getCurrentTroubleShoot().getId());
            }
        });
        assertFalse(token.equals(Session.getInstance().getSchamanWsToken().getValue()));
        untilShown(summary, "Router sin reiniciar desde hace tiempo");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Leaving a complete summary through the header back button asks the survey. The first answer
     * sends SOLUCIONADO with the session's current token, shows a thank-you toast and finishes the
     * summary.
     */
    @Test
    public void solvedAnswerToTheSurveyIsSentAndThanked() throws Exception {
        DiagSummaryActivity summary = start(ANA);
        untilComplete(summary);

        summary.findViewById(R.id.headerBackButton).performClick();
        AlertDialog survey = AppRun.panel(null);
        survey.findViewById(R.id.diagnosisActivitySurvey_button1).performClick();

        StandInServer server = AppRun.online();
        Map<String, String> sent = received(server.surveys(), "result", "SOLUCIONADO", "00A0C5112233");
        assertEquals(Session.getInstance().getSchamanWsToken().getValue(), sent.get("token"));
        assertEquals("Gracias por tu respuesta.", ShadowToast.getTextOfLatestToast());
        assertTrue(summary.isFinishing());
    }

    /**
     * The second answer first asks for confirmation and sends nothing yet. Confirming opens the
     * survey page on the server and then sends PERSISTE.
     */
    @Test
    public void persistingProblemConfirmsAndOpensTheSurveyPage() throws Exception {
        DiagSummaryActivity summary = start(ANA);
        untilComplete(summary);
        StandInServer server = AppRun.online();
        int before = server.surveys().size();

        summary.onBackPressed();
        AlertDialog survey = AppRun.panel(null);
        survey.findViewById(R.id.diagnosisActivitySurvey_button2).performClick();
        AlertDialog confirm = AppRun.panel(survey);
        assertNotNull(confirm.findViewById(R.id.diagnosisActivitySurveyFinish_text));
        // The counts are compared, so no survey of any kind was sent before the confirmation.
        assertEquals(before, server.surveys().size());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent page = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.getHttpBase() + "/survey", page.getDataString());
        received(server.surveys(), "result", "PERSISTE", "00A0C5112233");
    }

    /**
     * Back on a running diagnosis leaves without asking the survey; on a complete one, the third
     * answer sends PRUEBA.
     */
    @Test
    public void backWhileRunningLeavesAndATestAnswerIsSent() throws Exception {
        AppRun.storeSession();
        // One MainActivity serves both runs, so startFrom is called on it twice.
        MainActivity main = AppRun.startMain();
        DiagSummaryActivity running = startFrom(main);
        untilStarted();
        running.onBackPressed();
        assertTrue(running.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        DiagSummaryActivity summary = startFrom(main);
        untilComplete(summary);
        summary.onBackPressed();
        AppRun.panel(null).findViewById(R.id.diagnosisActivitySurvey_button3).performClick();
        received(AppRun.online().surveys(), "result", "PRUEBA", "00A0C5112233");
        assertEquals("Gracias por tu respuesta.", ShadowToast.getTextOfLatestToast());
        assertTrue(summary.isFinishing());
    }
}
