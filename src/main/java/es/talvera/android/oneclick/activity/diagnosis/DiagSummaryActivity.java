/*
 * Runs a diagnosis on a remote web service, shows its progress and results, and then asks the user
 * a short survey before the screen is left. A refresh or a first launch checks connectivity,
 * clears the session's current troubleshoot, and calls startDiagnosis, or hands off to the
 * token-expiry flow when no token is held. Each response is stored in the Session singleton and
 * redrawn by the fragment. While the result is not complete, a Timer polls getDiagnosis, and back
 * presses on a complete result open the survey. The survey answer is sent with registerSurvey and
 * ends in the app-rating flow or an AppStack pop.
 */
package es.talvera.android.oneclick.activity.diagnosis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.Action;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.SchamanWsActivityBase;
import es.talvera.android.oneclick.activity.base.impl.SilentSchamanWsListenerImpl;
import es.talvera.android.oneclick.enums.menu.MenuOptionType;
import es.talvera.android.oneclick.enums.valoracionapp.ValoracionAppFrom;
import es.talvera.android.oneclick.fragment.DiagSummaryFragment;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.pojo.schamanws.Activity;
import es.talvera.android.oneclick.singleton.AppStack;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.CompatUtils;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.Constants;
import es.talvera.android.oneclick.util.MarketUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInfoListener;
import es.talvera.android.oneclick.util.valoracion.ValoracionFactory;
import es.talvera.android.oneclick.util.valoracion.listener.ValoracionAppListener;
import es.talvera.android.oneclick.view.HeaderView;
import es.talvera.android.oneclick.ws.exception.WsException;
import es.talvera.android.oneclick.ws.request.RegisterSurveyRequest;
import es.talvera.android.oneclick.ws.request.WsRequest;
import es.talvera.android.oneclick.ws.response.GetDiagnosisResponse;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.RegisterSurveyResponse;
import es.talvera.android.oneclick.ws.response.StartDiagnosisResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives header back and refresh events, info-panel clicks, the rating flow's result, and
 * web-service callbacks that arrive through the base class.
 */
public class DiagSummaryActivity extends SchamanWsActivityBase implements View.OnClickListener, DialogInfoListener, ValoracionAppListener, HeaderView.OnRefreshClickedListener, HeaderView.OnBackClickedListener {

    /**
     * Tag under which the fragment is added, so onCreate can tell a recreated screen, where the
     * fragment already exists, from a first launch.
     */
    private static final String CONTENT_FRAGMENT_TAG = "DIAG_SUMMARY";
    /**
     * Bundle key that carries refreshClicked across recreation, so the refresh analytics event is
     * sent once per screen and not once per rotation.
     */
    private static final String REFRESH_CLICKED = "REFRESH_CLICKED";

    /**
     * Time of the latest startDiagnosis or getDiagnosis call. It is set before each call so that
     * requestComplete can subtract the elapsed time from the retry timeout.
     */
    private Date lastRequestToWs;
    private HeaderView mHeaderView;
    /**
     * One of "SOLUCIONADO", "PERSISTE" or "PRUEBA" once the survey is answered, and null before
     * that. onRequestDone also reads it to choose between re-sending a request and relaunching the
     * diagnosis after a silent login.
     */
    private String surveyState;
    private String surveyComments;
    /**
     * Becomes true on the first refresh tap and stays true, so only the first tap is tracked.
     */
    private boolean refreshClicked = false;
    /**
     * The one timer of this screen's retries. onDestroy cancels it and clears it, so a destroyed
     * screen polls no more.
     */
    private Timer retryTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout
        setContentView(R.layout.activity_fragment_empty);

        // Header
        mHeaderView = (HeaderView) findViewById(R.id.headerview);
        mHeaderView.setTitle(R.string.activityDiagSummary_title);
        mHeaderView.setOnBackClickedListener(this);
        mHeaderView.setOnRefreshClickedListener(this);

        // Fragments
        DiagSummaryFragment contentFragment = getContentFragment();
        // An existing fragment means the screen was recreated. Its view is reattached and the
        // header spinner is stopped, and no new request is started.
        if (contentFragment != null) {
            // Attach
            getSupportFragmentManager().beginTransaction().attach(contentFragment).commit();
            mHeaderView.stop();
        } else {
            // Add
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new DiagSummaryFragment(), CONTENT_FRAGMENT_TAG).commit();

            // Launch Task
            onCreateOrRefresh();
        }

        // The flag is restored after the fragment branch. This is harmless because
        // onCreateOrRefresh never reads it.
        if (savedInstanceState != null) {
            refreshClicked = savedInstanceState.getBoolean(REFRESH_CLICKED, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(REFRESH_CLICKED, refreshClicked);
    }

    /**
     * The dialog listener is registered again on every resume, so info panels from the base
     * class's listener report their clicks to onDialogInfoClick on this instance.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Gestion Dialogos
        schamanWsListenerImpl.setDialogInfoListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated screen does not resume these retries (see onCreate)
        retryTimer.cancel();
        // Clearing the field makes requestComplete skip scheduling. A response that arrives after
        // destruction would otherwise schedule on a cancelled Timer, which throws
        // IllegalStateException.
        retryTimer = null;
    }

    private DiagSummaryFragment getContentFragment() {
        return (DiagSummaryFragment) getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
    }

    /**
     * Puts the screen in loading mode by hiding the refresh button and showing the fragment's
     * loading view. It is called before every request, and it is harmless to call twice.
     */
    private void initView() {
        // Oculto boton de refresco
        mHeaderView.hideRefresh();

        // Muestro el loading
        DiagSummaryFragment contentFragment = getContentFragment();
        if (contentFragment != null) contentFragment.showLoadingView();
    }

    /**
     * Redraws the table and then decides whether to keep polling. A null troubleshoot or a null or
     * true complete flag stops the header spinner. Only an explicit false complete schedules
     * another getDiagnosis through WsRetry.
     */
    private void requestComplete() {
        // Actualizamos la tabla
        DiagSummaryFragment contentFragment = getContentFragment();
        if (contentFragment != null) contentFragment.updateTable();

        // Si no hemos terminado "retry" si no "stop"
        if (Session.getInstance().getCurrentTroubleShoot() == null || Session.getInstance().getCurrentTroubleShoot().getComplete() == null || Session.getInstance().getCurrentTroubleShoot().getComplete()) {
            mHeaderView.stop();
        } else if (retryTimer != null) {
            // Esperamos para realizar la peticion
            long milisToWait = Constants.WEBSERVICE_GETDIAGNOSIS_RETRY_TIMEOUT - (new Date().getTime() - lastRequestToWs.getTime());
            retryTimer.schedule(new WsRetry(), (milisToWait > 0 ? milisToWait : 0));
        }
    }


    /**
     * Used after startDiagnosis and after errors. It starts the header spinner and hides the
     * loading view, and then requestComplete may stop the spinner again when nothing more is
     * pending. For example, an error path sets the troubleshoot to null first, so the spinner
     * stops and no retry is scheduled.
     */
    private void requestStartDiagnosisComplete() {
        mHeaderView.start();

        // Oculto el loading
        DiagSummaryFragment contentFragment = getContentFragment();
        if (contentFragment != null) contentFragment.hideLoadingView();

        // Terminamos las operaciones
        requestComplete();
    }

    /**
     * Stamps lastRequestToWs before the call, because the response's requestComplete uses it to
     * time the first retry. The activity is passed as the listener, so the reply comes back to
     * onRequestDone.
     */
    private void launchDiagnosis() {
        // Ponemos la vista en modo carga
        initView();

        // Lanzamos la tarea
        lastRequestToWs = new Date();
        WebService.getInstance().startDiagnosis(this, Session.getInstance().getSchamanWsToken(), this);
    }

    /**
     * Every start or refresh goes through the connectivity check in CreateOrRefreshTask, never
     * straight to the web service.
     */
    public void onCreateOrRefresh() {
        // Verificamos la conectividad
        new CreateOrRefreshTask().execute();
    }

    /**
     * Requires surveyState to be set by one of the survey buttons. "SOLUCIONADO" and "PRUEBA" are
     * sent straight away with a silent listener and a thank-you toast. "PERSISTE" first shows a
     * confirmation dialog that may open a follow-up web page.
     */
    private void finishSurvey() {
        getTracker().send(new HitBuilders.EventBuilder().setCategory("Diagn\u00f3stico").setAction("Encuesta").setLabel("Enviada").build());

        // Si la has pulsado SI o NO notificar con texto y agradecer
        if (surveyState.equals("SOLUCIONADO") || surveyState.equals("PRUEBA")) {
            WebService.getInstance().registerSurvey(this, Session.getInstance().getSchamanWsToken(), surveyState, surveyComments, new SilentSchamanWsListenerImpl(this.getApplicationContext()));
            Toast.makeText(this, getString(R.string.activityDiagSurveyFinish_thanks), Toast.LENGTH_LONG).show();

            // Only a solved diagnosis offers the app-rating flow. "PRUEBA" goes directly to
            // onValoracionFinishAppListener(false), which pops the AppStack without opening the
            // market.
            if (surveyState.equals("SOLUCIONADO")) {
                ValoracionFactory.getInstance(this, ValoracionAppFrom.DIAGNOSIS_OK).execute();
            } else {
                onValoracionFinishAppListener(false);
            }
        }
        // Si has pulsado NOK notificar con texto
        else {
            // Reached only for "PERSISTE". The dialog uses a custom title view so that the app's
            // font and colours can be applied.
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View content = inflater.inflate(R.layout.activity_diagnosis_survey_finish, null);
            ((TextView) content.findViewById(R.id.diagnosisActivitySurveyFinish_text)).setTypeface(Fonts.getInstance(this).getVerdanaFont());

            // Construimos el titulo customizado del dialogo
            View customTitle = inflater.inflate(R.layout.dialog_header, null);
            ((TextView) customTitle.findViewById(R.id.dialogheader_text)).setText(R.string.activityDiagSurveyFinish_header);
            ((TextView) customTitle.findViewById(R.id.dialogheader_text)).setTextColor(getResources().getColor(R.color.mp_header_text));
            ((TextView) customTitle.findViewById(R.id.dialogheader_text)).setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());
            ((TextView) customTitle.findViewById(R.id.dialogheader_text)).setGravity(Gravity.CENTER_HORIZONTAL);

            // Construimos el Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCustomTitle(customTitle);
            builder.setView(content);
            builder.setCancelable(true);
            // The builder's listeners are empty placeholders that only make the buttons appear.
            // Their real handlers are set after show().
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            // Mostramos el Dialog
            final AlertDialog dialog = builder.create();
            dialog.show();
            // getButton returns the buttons only after show(). A listener set directly on the View
            // replaces the builder's auto-dismiss, so each handler calls dismiss itself.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // Si no hay url en el ws, notificamos regular
                    if (!StringUtils.hasText(Session.getInstance().getCurrentTroubleShoot().getUrlSurveyNoOk())) {
                        // Code 0 is meant to reach the survey branch of onDialogInfoClick, as long
                        // as none of the REQ_CODE constants equals 0. With "PERSISTE", that branch
                        // pops the AppStack, and the survey is registered afterwards with a
                        // listener that reports nothing here.
                        onDialogInfoClick(0);
                        WebService.getInstance().registerSurvey(DiagSummaryActivity.this, Session.getInstance().getSchamanWsToken(), surveyState, surveyComments, new SilentSchamanWsListenerImpl(DiagSummaryActivity.this.getApplicationContext()));
                    }
                    // Si tenemos la url, realizamos la accion
                    else {
                        WebService.getInstance().registerSurvey(DiagSummaryActivity.this, Session.getInstance().getSchamanWsToken(), surveyState, surveyComments, new SilentSchamanWsListenerImpl(DiagSummaryActivity.this.getApplicationContext()));

                        // A one-off menu option of type web_out, with no login required, lets
                        // ActionFactory open the troubleshoot's "not solved" URL. When the factory
                        // returns null, nothing is opened, but the survey has still been
                        // registered.
                        MenuOption menuOption = new MenuOption(null);
                        menuOption.setEnabled(true);
                        menuOption.setType(MenuOptionType.web_out);
                        menuOption.setNeedLogin(false);
                        menuOption.setLink(Session.getInstance().getCurrentTroubleShoot().getUrlSurveyNoOk());

                        Action action = ActionFactory.getInstance(view.getContext(), menuOption);
                        if (action != null) action.execute();
                    }
                }
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Fonts.getInstance(this).getVerdanaFont());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(16);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.mp_button_text));
            CompatUtils.setBackground(dialog.getButton(AlertDialog.BUTTON_POSITIVE), R.drawable.selector_button_dialog);
            // Cancel still records the answer. It leaves the screen through onDialogInfoClick(0)
            // and then registers the survey, just as the no-URL path does.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onDialogInfoClick(0);
                    WebService.getInstance().registerSurvey(DiagSummaryActivity.this, Session.getInstance().getSchamanWsToken(), surveyState, surveyComments, new SilentSchamanWsListenerImpl(DiagSummaryActivity.this.getApplicationContext()));
                }
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Fonts.getInstance(this).getVerdanaFont());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(16);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.mp_button_text));
            CompatUtils.setBackground(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), R.drawable.selector_button_dialog);
            // Looks up the platform's own title-divider id by name. That id or view may not exist
            // on every Android version, so the recolouring happens only when the view is found.
            int titleDividerId = Resources.getSystem().getIdentifier("titleDivider", "id", "android");
            View titleDivider = dialog.findViewById(titleDividerId);
            if (titleDivider != null) titleDivider.setBackgroundColor(getResources().getColor(R.color.cabecera_bg));
        }
    }

    private void commentsSurvey() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View content = inflater.inflate(R.layout.activity_diagnosis_survey_comments, null);

        ((TextView) content.findViewById(R.id.diagnosisActivitySurveyComments_text)).setTypeface(Fonts.getInstance(this).getVerdanaFont());
        ((EditText) content.findViewById(R.id.diagnosisActivitySurveyComments_textarea)).setTypeface(Fonts.getInstance(this).getVerdanaFont());
        Button button = (Button) content.findViewById(R.id.diagnosisActivitySurveyComments_button);
        button.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surveyComments = ((EditText) content.findViewById(R.id.diagnosisActivitySurveyComments_textarea)).getText().toString();
                dialog.dismiss();
                finishSurvey();
            }
        });
    }

    private void launchSurvey() {
        // Reseteo las variables
        surveyState = null;
        // Answers from an earlier survey are cleared so that finishSurvey and the LoginResponse
        // branch of onRequestDone act only on this round's choice.
        surveyComments = null;

        // Inflo el layout para la encuesta
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View content = inflater.inflate(R.layout.activity_diagnosis_survey_state, null);

        ((TextView) content.findViewById(R.id.diagnosisActivitySurvey_text)).setTypeface(Fonts.getInstance(this).getVerdanaFont());
        Button button1 = (Button) content.findViewById(R.id.diagnosisActivitySurvey_button1);
        Button button2 = (Button) content.findViewById(R.id.diagnosisActivitySurvey_button2);
        Button button3 = (Button) content.findViewById(R.id.diagnosisActivitySurvey_button3);
        button1.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());
        button2.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());
        button3.setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);
        // The survey dialog cannot be cancelled, so the screen can only be left by choosing one of
        // the three answers.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surveyState = "SOLUCIONADO";
                dialog.dismiss();
                finishSurvey();
                // The answer is tracked after finishSurvey, which has already sent its own
                // "Enviada" event. The two events therefore arrive in that order.
                getTracker().send(new HitBuilders.EventBuilder().setCategory("Diagn\u00f3stico").setAction("Encuesta").setLabel("OK").build());
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surveyState = "PERSISTE";
                // "PERSISTE" sends an empty comment instead of null.
                surveyComments = "";
                dialog.dismiss();
                finishSurvey();
                getTracker().send(new HitBuilders.EventBuilder().setCategory("Diagn\u00f3stico").setAction("Encuesta").setLabel("KO").build());
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surveyState = "PRUEBA";
                dialog.dismiss();
                finishSurvey();
                getTracker().send(new HitBuilders.EventBuilder().setCategory("Diagn\u00f3stico").setAction("Encuesta").setLabel("Test").build());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.headerRefresh:
                break;
        }
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void onRefresh() {
        // Analytics tracker
        if (!refreshClicked) {
            // Set before tracking, and saved in onSaveInstanceState, so later taps only refresh.
            refreshClicked = true;
            getTracker().send(new HitBuilders.EventBuilder().setCategory("Diagn\u00f3stico").setAction("Diagn\u00f3stico Resumen").setLabel("Actualizar").build());
        }

        onCreateOrRefresh();
    }

    @Override
    public void onBackPressed() {
        //Aqui mostramos la encuesta o salimos de la app
        Activity act = Session.getInstance().getCurrentTroubleShoot();

        // Boolean.TRUE.equals treats a null complete flag as not complete. In that case back
        // leaves normally, and the survey is only offered for a finished diagnosis.
        if (act != null && Boolean.TRUE.equals(act.getComplete())) {
            launchSurvey();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * InnerClass Tasks
     *
     */

    /**
     * ********************************************************************************
     * Request of create or refresh
     * ********************************************************************************
     */
    private class CreateOrRefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the check, so the loading view appears while the
            // connectivity probe runs in the background.
            initView();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread because a connectivity check may block.
            return ConnectivityUtils.isThereConnectivity();
        }

        @Override
        protected void onPostExecute(Boolean isThereConnectivity) {
            // The screen may be closing by the time the check returns, and in that case no request
            // or panel is started.
            if (!isFinishing()) {
                if (isThereConnectivity) {
                    // The previous result is dropped before a new diagnosis, so the next response
                    // decides on polling from fresh data.
                    Session.getInstance().setCurrentTroubleShoot(null);

                    // Without a token, the base class's token-expiry handling takes over. A later
                    // LoginResponse then reaches onRequestDone, which calls launchDiagnosis
                    // because no survey is pending.
                    if (Session.getInstance().getSchamanWsToken() == null) {
                        // Ponemos la vista en modo carga
                        initView();
                        // Gestion del evento token caducado
                        onTokenExpired(null);
                    }
                    // Hay token cargamos el diagnostico
                    else {
                        launchDiagnosis();
                    }
                } else {
                    // REQ_CODE_NO_CONNECTIVITY makes onDialogInfoClick pop the AppStack when the panel is
                    // dismissed.
                    ModalPanelUtils.showInfoMP(DiagSummaryActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.activityNoConnection_text1), false, false, DiagSummaryActivity.this, Constants.REQ_CODE_NO_CONNECTIVITY);
                }
            }
        }
    }


    @Override
    public void onValoracionFinishAppListener(Boolean lauchMarket) {
        AppStack.getInstance().pop();
        if (lauchMarket) {
            MarketUtils.lauchMarket(this);
        }
    }

    @Override
    public void onDialogInfoClick(int requestCode) {
        // Sent by the no-connection panel in CreateOrRefreshTask.
        if (requestCode == Constants.REQ_CODE_NO_CONNECTIVITY) {
            //Esto en un onclick del botón de la alerta
            //Cierro la aplicación
            AppStack.getInstance().pop();
        } else if (requestCode == Constants.REQ_CODE_WS_OTHER_ERR || requestCode == Constants.REQ_CODE_ERROTHER) {
            // A short delay lets the error panel finish closing before the screen is popped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppStack.getInstance().pop();
                }
            }, 200);
        } else {
            // Any other code, including the 0 passed by the survey paths, counts as the end of the
            // survey. A solved diagnosis opens the rating flow, and any other answer pops the
            // screen.
            if (surveyState.equals("SOLUCIONADO")) {
                ValoracionFactory.getInstance(this, ValoracionAppFrom.DIAGNOSIS_OK).execute();
            } else {
                onValoracionFinishAppListener(false);
            }
        }
    }

    /*
     * CallBacks WebSevice
     *
     */

    @SuppressWarnings("deprecation")
    @Override
    public void onRequestDone(WsResponse wsResponse) {
        // Each callback returns early on a closing screen, so late responses do not touch the UI
        // or schedule retries.
        if (isFinishing())
            return;

        // The base class handles the response first. Only then is the result stored in the Session
        // and the table redrawn.
        super.onRequestDone(wsResponse);

        if (wsResponse instanceof StartDiagnosisResponse) {
            Session.getInstance().setCurrentTroubleShoot(((StartDiagnosisResponse) wsResponse).getActivity());
            requestStartDiagnosisComplete();
        } else if (wsResponse instanceof GetDiagnosisResponse) {
            Session.getInstance().setCurrentTroubleShoot(((GetDiagnosisResponse) wsResponse).getActivity());
            requestComplete();
        } else if (wsResponse instanceof RegisterSurveyResponse) {
            // A confirmed survey registration takes the same exit as the survey dialogs.
            onDialogInfoClick(0);
        }
        // Si es un login by silence y estamos indicando una encuesta, se relanza la peticion
        // Si no, se vuelve a lanzar el diagnostico
        else if (wsResponse instanceof LoginResponse) {
            // RETHROW
            if (StringUtils.hasText(surveyState)) {
                // A silent login during the survey re-sends the request that needed a token, while
                // a login at any other time restarts the diagnosis from scratch.
                WebService.getInstance().reThrow(Session.getInstance().getSchamanWsToken(), getWsRequestToRethrow());
            }
            // NORMAL REQUEST
            else {
                launchDiagnosis();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onRequestError(WsRequest wsRequest, WsException wsException) {
        if (isFinishing())
            return;

        // Survey failures only show a panel that leaves the troubleshoot untouched. The request
        // code is not passed here, so the panel's click is handled by the overload's own default.
        if (wsRequest instanceof RegisterSurveyRequest) {
            ModalPanelUtils.showInfoMP(this, getResources().getString(R.string.error), (StringUtils.hasText(wsException.getMessage()) ? wsException.getMessage() : getResources().getString(R.string.schamanws_genericerror)), true, false, this);
        } else {
            // Clearing the troubleshoot makes requestComplete stop the spinner and schedule no
            // retry after a failed diagnosis request. The base class then reports the error.
            Session.getInstance().setCurrentTroubleShoot(null);
            requestStartDiagnosisComplete();
            super.onRequestError(wsRequest, wsException);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onRequestTokenFailed(WsRequest wsRequest) {
        if (isFinishing())
            return;

        // Follows the same split as onRequestError: survey requests get a token-failure panel, and
        // any other request ends polling and is passed to the base class.
        if (wsRequest instanceof RegisterSurveyRequest) {
            ModalPanelUtils.showInfoMP(this, getResources().getString(R.string.error), getResources().getString(R.string.schamanws_tokenfailed), true, false, this);
        } else {
            Session.getInstance().setCurrentTroubleShoot(null);
            requestStartDiagnosisComplete();
            super.onRequestTokenFailed(wsRequest);
        }
    }

    /**
     * ********************************************************************************
     * Retry Timer task
     * ********************************************************************************
     */

    private class WsRetry extends TimerTask {
        @Override
        public void run() {
            lastRequestToWs = new Date();
            WebService.getInstance().getDiagnosis(Session.getInstance().getSchamanWsToken(), DiagSummaryActivity.this);
        }
    }
}
