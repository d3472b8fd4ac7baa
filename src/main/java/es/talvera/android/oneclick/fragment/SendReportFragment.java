/*
 * Shows a report produced by ReportService and lets the user send it by email. Each resume
 * registers a receiver for the report broadcast, shows a blocking spinner and asks the service for
 * a new report. The receiver puts the report text in the message view and closes the spinner. Each
 * pause unregisters the receiver and closes the spinner. The share button first asks for
 * confirmation, then opens a chooser with an email intent whose body is the shown report, or an
 * error text when no report has arrived yet.
 */
package es.talvera.android.oneclick.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.services.ReportService;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.view.HeaderView;

public class SendReportFragment extends Fragment implements HeaderView.OnShareClickedListener {

	/**
	 * Created once in onCreate, so onResume registers and onPause unregisters the same instance;
	 * unregisterReceiver needs the exact instance that was registered.
	 */
	private ReportBroadcastReceiver broadcastReceiver;
	private TextView textView;
	/**
	 * Built in onCreateView and shared by onResume, onPause and the receiver.
	 */
	private ProgressDialog pDialogMP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastReceiver = new ReportBroadcastReceiver();
    }

    @Override
    public void onResume() {
        // Only broadcasts with this action reach the receiver, which then reads the report from an
        // extra under the same prefix.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("es.talvera.android.oneclick.services.broadcast.report");
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
        // pDialogMP exists here because onCreateView runs before onResume. It cannot be cancelled,
        // so only the receiver's dismiss, or a pause, closes it.
        pDialogMP.show();
        // The receiver is registered before the report is requested, so a reply that comes back
        // quickly still finds it listening.
        ReportService.generateReport(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume.
        getActivity().unregisterReceiver(broadcastReceiver);
        // The next resume shows it again and asks for a new report
        pDialogMP.dismiss();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_report, container, false);
        HeaderView headerView = (HeaderView) rootView.findViewById(R.id.headerview);
        headerView.setTitle(R.string.activityDebugTools_sendReport);
        headerView.showRefresh(false);
        headerView.showBackButton(true);
        headerView.setOnShareClickedListener(this);
        headerView.setOnBackClickedListener(new HeaderView.OnBackClickedListener() {
            @Override
            public void onBack() {
                // Back closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
        textView = (TextView) rootView.findViewById(R.id.messageBody);
        pDialogMP = new ProgressDialog(inflater.getContext());
        pDialogMP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialogMP.setMessage(getResources().getString(R.string.generando_informe));
        pDialogMP.setCancelable(false);
        return rootView;
    }

    @Override
    public void onShare() {
        // Monstramos un cuadro de dialogo para advertir al usuario
        // de la información compartida con el informe
        ModalPanelUtils.showConfirmMP(
                0,
                getActivity()
                , R.string.info
                , R.string.activityDebugTools_warningData
                , new DialogConfirmListener() {
            @Override
            public void onDialogConfirmClick(Integer idDialog, Boolean value) {
                // value is the user's answer in the confirmation panel; only a true answer builds
                // and starts the email, and any other answer does nothing.
                if (value) {
                    try {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type limits the chooser to apps that handle email
                        // messages.
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.activityDebugTools_emailTo)});
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activityDebugTools_emailSubject));
                        // An empty view means no report broadcast has filled it yet, so an error
                        // text is sent instead of an empty body.
                        CharSequence body = (textView.getText().length() == 0)
                                ? getString(R.string.activityDebugTools_errorNoReport)
                                : textView.getText()
                        ;
                        i.putExtra(Intent.EXTRA_TEXT   , body);

                        Intent chooserIntent = Intent.createChooser(i, getString(R.string.activityDebugTools_chooserIntentTitle));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(chooserIntent);

                        // Metemos un evento en Analytics
                        TrackerAdapter t = ((OneClickApp)getActivity().getApplication()).getTracker();
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Herramientas Debug")
                                .setAction("Herramientas Debug")
                                .setLabel("Enviar informe")
                                .build());
                    } catch (ActivityNotFoundException ex) {
                        // startActivity throws this when no activity can handle the intent.
                        Toast.makeText(getActivity(), R.string.activityDebugTools_noEmailClient, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Any other failure shows the generic error text with the exception's
                        // class name appended, for the longer toast duration.
                        Toast.makeText(
                                getActivity()
                                , getString(R.string.activityDebugTools_unknownError) + e.getClass().getName()
                                , Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
        });

    }

    /**
     * BroadcastReceiver para escuchar el mensaje broadcast de la generación del informe
     */
    private final class ReportBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which is replaced with the same error text onShare uses
            // for an empty report.
            String reportStr = intent.getStringExtra("es.talvera.android.oneclick.services.broadcast.reportMessage");
            reportStr = (reportStr == null)
                    ? getString(R.string.activityDebugTools_errorNoReport)
                    : reportStr;
            textView.setText(reportStr);
            // The spinner opened in onResume closes once the report arrives.
            pDialogMP.dismiss();
        }
    }
}
