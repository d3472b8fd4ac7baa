/*
 * Shows one diagnosis of the current troubleshoot in an expandable list and runs the actions it
 * offers. A row's action button reaches onActionButtonClick, which records the tapped row and
 * action in currentRow and currentAction. The confirm callback, the deeplink runner, onRequestDone
 * and the wait task read those two fields later, so they rely on that call having happened first.
 * Button and tutorial actions go to the web service, config actions open DiagDetailConfigActivity
 * for a result, and deeplink actions open a URL. The 'Acción' analytics event is sent at most once
 * per screen, and actionClicked carries that state across recreation.
 */
package es.talvera.android.oneclick.activity.diagnosis;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.SchamanWsActivityBase;
import es.talvera.android.oneclick.activity.base.impl.SilentSchamanWsListenerImpl;
import es.talvera.android.oneclick.activity.diagnosis.adapter.DetailAdapter;
import es.talvera.android.oneclick.activity.diagnosis.listener.ActionButtonListener;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.enums.menu.MenuOptionType;
import es.talvera.android.oneclick.enums.schamanws.ActionType;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Category;
import es.talvera.android.oneclick.pojo.schamanws.Diagnosis;
import es.talvera.android.oneclick.singleton.AppStack;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.ws.response.ExecuteActionButtonOrConfigResponse;
import es.talvera.android.oneclick.ws.response.ExecuteActionTutorialResponse;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

public class DiagDetailActivity extends SchamanWsActivityBase implements ExpandableListView.OnGroupClickListener, ActionButtonListener, View.OnClickListener, DialogConfirmListener {

    /**
     * Bundle key under which actionClicked survives recreation of the activity.
     */
    private static final String ACTION_CLICKED= "ACTION_CLICKED";

    /**
     * Index of the category in getCategoriesWithDiagnoses; it is also forwarded to the config
     * screen so that screen can find the same diagnosis.
     */
    private Integer groupPosition;
    /**
     * Index of the diagnosis within its category's list in getDiagnosesWithResult, which is keyed
     * by category id.
     */
    private Integer childPosition;


    /**
     * Row view and action of the last tapped action button; both are null until the first tap.
     */
    private View currentRow;
    private Action currentAction;

    /**
     * True once the 'Acción' event has been sent for this screen.
     */
    private boolean actionClicked = false;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_detail);

        // Missing extras read as 0, so a bare intent shows the first category and its first
        // diagnosis.
        groupPosition = getIntent().getExtras().getInt("diagnosis_group_position_extra");
        childPosition = getIntent().getExtras().getInt("diagnosis_child_position_extra");
        Category category = Session.getInstance().getCurrentTroubleShoot().getCategoriesWithDiagnoses().get(groupPosition);

        findViewById(R.id.headerBackButton).setOnClickListener(this);

        TextView headerText = (TextView)findViewById(R.id.headerText);
        headerText.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());
        headerText.setText(category.getName());

        findViewById(R.id.headerRefresh).setOnClickListener(this);
        findViewById(R.id.headerProgress).setVisibility(View.GONE);

        ExpandableListView table = (ExpandableListView) findViewById(R.id.diagnosisActivityDetail_table);
        table.setAdapter(new DetailAdapter(this, groupPosition, childPosition));
        table.setOnGroupClickListener(this);


        // The screen view and the visit event are sent only on first creation, not after rotation;
        // the event value is 0 when the diagnosis offers no actions and 1 otherwise.
        if (savedInstanceState == null) {
            Diagnosis diagnosis = Session.getInstance().getCurrentTroubleShoot().getDiagnosesWithResult().get(category.getId()).get(childPosition);
            TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();
            t.setScreenName("Diagnóstico Detalle");
            t.send(new HitBuilders.AppViewBuilder().build());
            t.send(new HitBuilders.EventBuilder().setCategory("Diagnóstico").setAction("Diagnóstico Detalle").setLabel("Visita").setValue(diagnosis.getActions().isEmpty()?0:1).build());
        }else {
            // Restoring the flag stops a recreated screen from sending the one-time event again.
            actionClicked = savedInstanceState.getBoolean(ACTION_CLICKED, false);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ACTION_CLICKED, actionClicked);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //Header
            case R.id.headerRefresh:
                startActivity(new Intent(DiagDetailActivity.this, DiagSummaryActivity.class));
                AppStack.getInstance().pop();
                AppStack.getInstance().pop();
                break;

            default:
                // Every view other than refresh lands here, including the header back button. The
                // first such click sends the one-time event, then ActionFactory builds an action
                // for the view and runs it.
                if (!actionClicked) {
                    actionClicked = true;
                    TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();
                    t.send(new HitBuilders.EventBuilder().setCategory("Diagnóstico").setAction("Diagnóstico Detalle").setLabel("Acción").build());
                }
                ActionFactory.getInstance(DiagDetailActivity.this, v).execute();
                break;
        }

    }

    /**
     * Returning true marks the group click as handled, so tapping a group never collapses or
     * expands it.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }

    /**
     * Needs currentAction to be set. With a URL, the survey is first recorded as unanswered, both
     * in analytics and on the server through a silent listener. The URL is then opened as a
     * web_out menu option that needs no login. Without a URL, an error panel shows the action's
     * own message, or the generic one when that message is empty.
     */
    private void executeCurrentDeeplinkAction(){
        String actionURL = currentAction.getUrl();

        if(StringUtils.hasText(actionURL)){
            //Silently register the survey as unanswered
            TrackerAdapter tracker = OneClickApp.getInstance().getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("Diagnóstico").setAction("Encuesta").setLabel("Enviada").build());
            tracker.send(new HitBuilders.EventBuilder().setCategory("Diagnóstico").setAction("Encuesta").setLabel("SINRESPUESTA").build());
            WebService.getInstance().registerSurvey(DiagDetailActivity.this, Session.getInstance().getSchamanWsToken(), "SINRESPUESTA", "", new SilentSchamanWsListenerImpl(getApplicationContext()));
            //Run the deeplink
            MenuOption menuOption = new MenuOption(null);
            menuOption.setEnabled(true);
            menuOption.setType(MenuOptionType.web_out);
            menuOption.setNeedLogin(false);
            menuOption.setLink(actionURL);
            es.talvera.android.oneclick.action.Action deeplinkAction = ActionFactory.getInstance(DiagDetailActivity.this, menuOption);
            // ActionFactory may return null here, and then nothing is opened.
            if(deeplinkAction!=null){
                deeplinkAction.execute();
            }
        }else{
            ModalPanelUtils.showInfoMP(DiagDetailActivity.this,
                    R.string.error,
                    (StringUtils.hasText(currentAction.getErrorMsg())?currentAction.getErrorMsg():getString(R.string.schamanws_genericerror)),
                    Boolean.TRUE,
                    Boolean.FALSE,
                    null);
        }
    }

    @Override
    public void onDialogConfirmClick(Integer idDialog, Boolean value) {
        // The confirm panels in this class are shown only for button and deeplink actions that
        // carry a warning; a refusal does nothing.
        if (value) {
            pDialogMP.setMessage(getResources().getString(R.string.activityDiagDetail_ejecutando));
            pDialogMP.show();
            // Anything but a deeplink reaching this point is a button action, and it is sent
            // exactly as an unconfirmed one would be.
            if(currentAction.getType()!=ActionType.deeplink){
                // Ids such as 'wifi_ssid2_enable', or exactly 'wifi_enable', clear the cached
                // Wi-Fi config before the request is sent; 'wifi_ssid2_disable' does not match.
                if((currentAction.getId().startsWith("wifi_ssid") && currentAction.getId().endsWith("_enable")) ||
                        (currentAction.getId().equals("wifi_enable"))){
                    Session.getInstance().getWifiConfig().clearCache();
                }
                WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(), currentAction, null, "troubleshoot" ,this);
            }else{
                // A deeplink action sends no request, so nothing else closes the spinner
                pDialogMP.dismiss();
                executeCurrentDeeplinkAction();
            }
        }
    }

    @Override
    public void onActionButtonClick(View view, Action action, Integer actionPosition) {
        if (!actionClicked) {
            actionClicked = true;
            TrackerAdapter t = ((OneClickApp) getApplication()).getTracker();
            t.send(new HitBuilders.EventBuilder().setCategory("Diagnóstico").setAction("Diagnóstico Detalle").setLabel("Acción").build());
        }
        // Stored before the dispatch because the reply, the confirm callback and the config result
        // all act on this row and action afterwards.
        this.currentRow = view;
        this.currentAction = action;

        // Tutorial actions are fetched under a downloading message, and the reply opens the
        // tutorial screen.
        if (action.getType() == ActionType.tutorial) {
            pDialogMP.setMessage(getResources().getString(R.string.activityDiagDetail_descargando));
            pDialogMP.show();
            WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(), action, null, "troubleshoot" ,this);
        }else if (action.getType() == ActionType.button) {
            // Without a warning the button runs at once; with one, the request waits for the
            // user's confirmation in onDialogConfirmClick.
            if(!StringUtils.hasText(action.getWarningMsg())){
                pDialogMP.setMessage(getResources().getString(R.string.activityDiagDetail_ejecutando));
                pDialogMP.show();
                if((currentAction.getId().startsWith("wifi_ssid") && currentAction.getId().endsWith("_enable")) ||
                        (currentAction.getId().equals("wifi_enable"))){
                    Session.getInstance().getWifiConfig().clearCache();
                }
                WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(), action, null, "troubleshoot" ,this);
            }else{
                ModalPanelUtils.showConfirmMP(null, this, getResources().getString(R.string.confirmation), action.getWarningMsg(), this);
            }
        }else if (action.getType() == ActionType.config) {
            // The three positions let the config screen find this same action; its result code
            // comes back in onActivityResult.
            Intent intent = new Intent(this, DiagDetailConfigActivity.class);
            intent.putExtra("diagnosis_group_position_extra", groupPosition);
            intent.putExtra("diagnosis_child_position_extra", childPosition);
            intent.putExtra("diagnosis_action_position_extra", actionPosition);
            startActivityForResult(intent, 0);
        }else if (action.getType() == ActionType.deeplink) {
            if(!StringUtils.hasText(action.getWarningMsg())){
                executeCurrentDeeplinkAction();
            }else{
                ModalPanelUtils.showConfirmMP(null, this, getResources().getString(R.string.confirmation), action.getWarningMsg(), this);
            }
        }
    }

    /**
     * The config screen returns 0 after its action was executed and 1 when the user backs out.
     * Only 0 swaps the row's button for the done icon. A screen recreated meanwhile has no tapped
     * row: its list, built anew, already shows the executed action done.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, because 0 is the only request this screen starts.
        if (resultCode == 0 && currentRow != null) {
            currentRow.findViewById(R.id.listRow12_button).setVisibility(View.GONE);
            currentRow.findViewById(R.id.listRow12_icon).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestDone(WsResponse wsResponse) {
        // Replies that arrive after the screen has started finishing are ignored, so no dialog or
        // row of a closing screen is touched.
        if(!isFinishing()) {
            super.onRequestDone(wsResponse);

            if (wsResponse instanceof ExecuteActionTutorialResponse) { //Tutorial
                pDialogMP.dismiss();
                // The tutorial is handed over through Session. Only its title travels as an extra,
                // built as 'Ver tutorial ' plus the action's description.
                Session.getInstance().setCurrentTutorial(((ExecuteActionTutorialResponse) wsResponse).getTutorial());
                Intent intent = new Intent(this, DiagDetailTutorialActivity.class);
                intent.putExtra("diagnosis_tutorial_name_extra", "Ver tutorial " + currentAction.getDescr());
                startActivity(intent);

            } else if (wsResponse instanceof ExecuteActionButtonOrConfigResponse) { //Button
                // A button reply keeps the spinner up for the reply's wait time before the row is
                // marked done.
                new ExecuteActionWaitTask(((ExecuteActionButtonOrConfigResponse) wsResponse).getWait()).execute();

            } else if (wsResponse instanceof LoginResponse) { //LoginResponse
                WebService.getInstance().reThrow(Session.getInstance().getSchamanWsToken(), getWsRequestToRethrow());
            }
        }
    }

    /**
     * Holds the spinner off the UI thread for the server's wait time. It then marks currentAction
     * executed and swaps currentRow's button for the done icon.
     */
    private class ExecuteActionWaitTask extends AsyncTask<Void, Void, Boolean> {

        private Integer wait;

        private ExecuteActionWaitTask(Integer wait) {
            this.wait = wait;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (wait !=null && wait !=0) {
                try {
                    // wait is in seconds, so a wait of 3 sleeps 3000 ms. Null or 0 skips the
                    // sleep, and an interrupt only cuts it short, so the action is still marked
                    // done.
                    Thread.sleep(wait * 1000);
                } catch (InterruptedException e) { }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            pDialogMP.dismiss();
            currentAction.setExecuted(true);
            currentRow.findViewById(R.id.listRow12_button).setVisibility(View.GONE);
            currentRow.findViewById(R.id.listRow12_icon).setVisibility(View.VISIBLE);
        }
    }
}
