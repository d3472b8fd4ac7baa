/*
 * Collects the input values that a config action needs and sends them to the web service. The
 * action is found from the three positions in the intent. Each row listed by ConfigAdapter opens a
 * dialog chosen by input type, and the answers come back keyed by input id into the inputs map,
 * which the adapter shares and redraws from. The send button checks that every input has a value,
 * asks for confirmation when the action carries a warning, and sends all values encoded as one
 * string. After the reply and its wait, the action is marked executed, result 0 is set and
 * AppStack is popped; backing out sets result 1.
 */
package es.talvera.android.oneclick.activity.diagnosis;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.action.ActionFactory;
import es.talvera.android.oneclick.activity.base.SchamanWsActivityBase;
import es.talvera.android.oneclick.activity.diagnosis.adapter.ConfigAdapter;
import es.talvera.android.oneclick.activity.diagnosis.listener.InputRowListener;
import es.talvera.android.oneclick.enums.schamanws.InputType;
import es.talvera.android.oneclick.enums.schamanws.ValueType;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Category;
import es.talvera.android.oneclick.pojo.schamanws.Diagnosis;
import es.talvera.android.oneclick.pojo.schamanws.Input;
import es.talvera.android.oneclick.pojo.schamanws.Value;
import es.talvera.android.oneclick.singleton.AppStack;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.util.modalpanel.adapter.ListDialogRadioListAdapter;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogCheckListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogConfirmListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogInputListener;
import es.talvera.android.oneclick.util.modalpanel.listener.DialogRadioListListener;
import es.talvera.android.oneclick.ws.response.ExecuteActionButtonOrConfigResponse;
import es.talvera.android.oneclick.ws.response.LoginResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiagDetailConfigActivity extends SchamanWsActivityBase implements View.OnClickListener, InputRowListener, DialogInputListener, DialogRadioListListener, DialogConfirmListener, DialogCheckListener {

    private ConfigAdapter configAdapter;

    /**
     * Maps input id to entered value. The same map instance is given to ConfigAdapter, so each
     * dialog callback only has to update it and call notifyDataSetChanged.
     */
    private Map<String, String> inputs;
    /**
     * The action being configured, taken from the session's current troubleshoot by position.
     */
    private Action action;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_detail_config);

        // These are the same positions DiagDetailActivity passes; missing extras read as 0.
        Integer groupPosition = getIntent().getExtras().getInt("diagnosis_group_position_extra");
        Integer childPosition = getIntent().getExtras().getInt("diagnosis_child_position_extra");
        Integer actionPosition = getIntent().getExtras().getInt("diagnosis_action_position_extra");
        Category category = Session.getInstance().getCurrentTroubleShoot().getCategoriesWithDiagnoses().get(groupPosition);
        Diagnosis diagnosis = Session.getInstance().getCurrentTroubleShoot().getDiagnosesWithResult().get(category.getId()).get(childPosition);
        action = diagnosis.getActions().get(actionPosition);

        inputs = new HashMap<String, String>();


        findViewById(R.id.headerBackButton).setOnClickListener(this);

        TextView headerText = (TextView)findViewById(R.id.headerText);
        headerText.setTypeface(Fonts.getInstance(this).getTrebucBoldFont());
        headerText.setText(action.getDescr());

        findViewById(R.id.headerRefresh).setVisibility(View.GONE);
        findViewById(R.id.headerProgress).setVisibility(View.GONE);

        ListView table = (ListView)findViewById(R.id.diagnosisActivityConfig_list);
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.activity_diagnosis_detail_config_button, null, false);
        ((Button) footerView.findViewById(R.id.diagnosisActivityConfig_button)).setTypeface(Fonts.getInstance(this).getVerdanaBoldFont());
        footerView.findViewById(R.id.diagnosisActivityConfig_button).setOnClickListener(this);
        configAdapter = new ConfigAdapter(action, inputs, this);
        // addFooterView comes before setAdapter, which older Android versions require.
        table.addFooterView(footerView);
        table.setAdapter(configAdapter);

        // The message is set only once, so every later show of the spinner displays the executing
        // text.
        pDialogMP.setMessage(getResources().getString(R.string.activityDiagConfig_ejecutando));
    }

    @Override
    public void onDialogCheckClick(String idDialog, Boolean value) {
        // Check values are stored as the strings 'true' or 'false'.
        inputs.put(idDialog, String.valueOf(value));
        configAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogInputClick(String idDialog, String value) {
        // Empty text is not stored, and clears a value entered before, so the input stays unset
        // and blocks sending.
        if (StringUtils.hasText(value)) {
            inputs.put(idDialog, value);
        } else {
            inputs.remove(idDialog);
        }
        configAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogRadioListClick(String idDialog, Object value) {
        inputs.put(idDialog, (String)value);
        configAdapter.notifyDataSetChanged();
    }

    @Override
    public void onInputRowClick(View view, Input input, Integer inputPosition) {
        String textDefValue;
        switch (input.getType()) {
            case check:
                // The start value is the input's default when that default has text, overridden by
                // any value already chosen. Boolean.valueOf yields true only for 'true' in any
                // letter case, so a default of 'yes' starts unchecked.
                Boolean checkDefValue = false;
                if(StringUtils.hasText(input.getDef())){
                    checkDefValue = Boolean.valueOf(input.getDef());
                }
                if (inputs.containsKey(input.getId())) {
                    checkDefValue = Boolean.valueOf(inputs.get(input.getId()));
                }
                ModalPanelUtils.showCheckMP(input.getId(), this, input.getDescr(), input.getDescr(), checkDefValue, this);
                break;
            case password:
            case text:
                // Text and password inputs share one dialog; the password flag, the length limits
                // and the ASCII-only flag all come from the input.
                textDefValue = input.getDef();
                if (inputs.containsKey(input.getId())) {
                    textDefValue = inputs.get(input.getId());
                }
                ModalPanelUtils.showInputMP(input.getId(), this, input.getDescr(), (input.getType() == InputType.password), textDefValue, input.getLength(), input.getMinLength(), input.getMaxLength(), (input.getValueType() == ValueType.ascii), this);
                break;
            case list:
                String listDefValue = input.getDef();
                if (inputs.containsKey(input.getId())) {
                    listDefValue = inputs.get(input.getId());
                }
                // selectedIndex stays null when no value matches, so no radio is preselected. The
                // loop does not stop at a match, so with duplicate values the last one wins; for
                // example, values a, b, c with current 'b' give index 1.
                Integer selectedIndex = null;
                List<String> values = new ArrayList<String>();
                for (int i=0;i<input.getValues().size();i++) {
                    Value value = input.getValues().get(i);
                    values.add(value.getValue());
                    if(value.getValue().equals(listDefValue)){
                        selectedIndex = i;
                    }
                }
                ModalPanelUtils.showRadioListMP(input.getId(), this, input.getDescr(), new ListDialogRadioListAdapter(selectedIndex, values), true, this);
                break;
        }
    }

    /**
     * Encodes each entry as #id#value# and joins the entries with commas, so ssid=Home and key=abc
     * give '#ssid#Home#,#key#abc#'. Entry order follows HashMap iteration and is not fixed, and an
     * empty map gives an empty string.
     */
    private String getInputsToString() {
        String inputsToString;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : inputs.entrySet()) {
            sb.append("#").append(entry.getKey()).append("#").append(entry.getValue()).append("#").append(",");
        }
        inputsToString = sb.toString();
        if (inputsToString.endsWith(",")) {
            inputsToString = inputsToString.substring(0, inputsToString.length() - 1);
        }
        return inputsToString;
    }

    @Override
    public void onDialogConfirmClick(Integer idDialog, Boolean value) {
        // Only the warning panel opened by enviarClick leads here; a refusal leaves the inputs in
        // place for another try.
        if (value) {
            pDialogMP.show();
            // Ids containing '_setsecurity_' after a 'wifi_ssid' prefix, or exactly
            // 'wifi_setchannel', clear the cached Wi-Fi config before the request is sent.
            if((action.getId().startsWith("wifi_ssid") && action.getId().contains("_setsecurity_"))  ||
                    (action.getId().equals("wifi_setchannel"))){
                Session.getInstance().getWifiConfig().clearCache();
            }
            WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(), action, getInputsToString(), "troubleshoot" , this);
        }
    }

    private Boolean validateEnviar() {
        Boolean correcto = true;
        StringBuilder sb = new StringBuilder();

        //Every input must have been given a value
        if (action.getInputs().size() != inputs.size()) {
            sb.append(getResources().getString(R.string.activityDiagConfig_errorRequired));
            correcto = false;
        }
        if (!correcto) {
            ModalPanelUtils.showInfoMP(this, getResources().getString(R.string.info), sb.toString(), Boolean.TRUE, Boolean.FALSE, null);
        }
        return correcto;
    }

    private void enviarClick() {
        // Follows the same flow as onDialogConfirmClick, with the confirm panel placed in between
        // when the action has a warning.
        if (validateEnviar()) {
            if(!StringUtils.hasText(action.getWarningMsg())){
                pDialogMP.show();
                if((action.getId().startsWith("wifi_ssid") && action.getId().contains("_setsecurity_"))  ||
                        (action.getId().equals("wifi_setchannel"))){
                    Session.getInstance().getWifiConfig().clearCache();
                }
                WebService.getInstance().executeAction(Session.getInstance().getSchamanWsToken(), action, getInputsToString(), "troubleshoot" , this);
            }else{
                ModalPanelUtils.showConfirmMP(null, this, getResources().getString(R.string.confirmation), action.getWarningMsg(), this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.diagnosisActivityConfig_button) {
            enviarClick();
        } else {
            // Other views, such as the header back button, are handed to ActionFactory.
            ActionFactory.getInstance(this, v).execute();
        }
    }

    public void onBackPressed() {
        // Result 1 tells DiagDetailActivity that the action was not run, so its row keeps the
        // button.
        setResult(1);
        super.onBackPressed();
    }

    @Override
    public void onRequestDone(WsResponse wsResponse) {
        // Replies that arrive after the screen has started finishing are ignored.
        if(!isFinishing()) {
            super.onRequestDone(wsResponse);

            if (wsResponse instanceof ExecuteActionButtonOrConfigResponse) { //Button
                new ExecuteActionWaitTask(((ExecuteActionButtonOrConfigResponse) wsResponse).getWait()).execute();

            } else if (wsResponse instanceof LoginResponse) { //LoginResponse
                WebService.getInstance().reThrow(Session.getInstance().getSchamanWsToken(), getWsRequestToRethrow());
            }
        }
    }

    /**
     * Keeps the spinner up off the UI thread for the reply's wait in seconds. Null or 0 means no
     * wait, and an interrupt only ends the wait early.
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
                    // For example, a wait of 5 sleeps 5000 ms.
                    Thread.sleep(wait * 1000);
                } catch (InterruptedException e) { }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Marks the session's action object done and sets result 0 before popping AppStack.
            // DiagDetailActivity then swaps the row's button for the done icon in
            // onActivityResult.
            pDialogMP.dismiss();
            action.setExecuted(true);
            setResult(0);
            AppStack.getInstance().pop();
        }
    }
}
