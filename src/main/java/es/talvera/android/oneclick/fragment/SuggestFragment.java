/*
 * Lets a logged-in user type a suggestion and send it to the web service. A tap on the button
 * stops text that StringUtils.hasText rejects and shows an error panel. Otherwise an AsyncTask
 * shows the base class's progress dialog, waits a second and checks connectivity off the main
 * thread. With connectivity it logs an analytics event, calls registerSuggest with the user's
 * name, MAC and text, naming this fragment as the receiver of the reply, and hides the keyboard.
 * onRequestDone closes the dialog, shows the server's message and, after 300 ms, posts an event to
 * switch to the first menu option and clears the text. Without connectivity the dialog closes and
 * a no-connection panel appears.
 */
package es.talvera.android.oneclick.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import es.talvera.android.oneclick.OneClickApp;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.analytics.TrackerAdapter;
import es.talvera.android.oneclick.pojo.loginapp.UserLogged;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.WebService;
import es.talvera.android.oneclick.util.ConnectivityUtils;
import es.talvera.android.oneclick.util.LoginUtils;
import es.talvera.android.oneclick.util.StringUtils;
import es.talvera.android.oneclick.util.bus.BusProvider;
import es.talvera.android.oneclick.util.bus.TransitionEvent;
import es.talvera.android.oneclick.util.modalpanel.ModalPanelUtils;
import es.talvera.android.oneclick.view.HeaderView;
import es.talvera.android.oneclick.ws.response.RegisterSuggestResponse;
import es.talvera.android.oneclick.ws.response.WsResponse;

public class SuggestFragment extends SchamanFragmentBase implements View.OnClickListener {

    private EditText textarea;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pDialogMP comes from SchamanFragmentBase and is used right after super.onCreate; only
        // its message is set here.
        pDialogMP.setMessage(getResources().getString(R.string.enviando_sug));
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_suggest, container, false);

		HeaderView headerView = (HeaderView)view.findViewById(R.id.headerview);
		headerView.setTitle(R.string.activitySuggest_title);
		headerView.showRefresh(false);
		headerView.showBackButton(false);

		Fonts fontsSingleton = Fonts.getInstance(inflater.getContext());

		Button button = (Button)view.findViewById(R.id.suggestActivity_button);
		button.setTypeface(fontsSingleton.getVerdanaBoldFont());
		button.setOnClickListener(this);

		TextView tv = (TextView)view.findViewById(R.id.suggestActivity_text);
		tv.setTypeface(fontsSingleton.getVerdanaFont());

		textarea = (EditText)view.findViewById(R.id.suggestActivity_textarea);
		textarea.setTypeface(fontsSingleton.getVerdanaFont());

        return view;
	}

	@Override
	public void onClick(View v) {
        String suggestionText = textarea.getText().toString();
        if (validateSuggest(suggestionText)) {
            // The text is read from the view a second time; both reads happen in the same click,
            // so they give the same string.
            new CheckConnectivityBeforeSendSuggest(v.getContext(), textarea.getText().toString()).execute();
        }
	}

    @Override
    public void onResume() {
        // Runs on every resume, so the screen view and visit event are sent each time the screen
        // comes back, not only on first creation.
        super.onResume();

        // Metemos un evento en Analytics
        TrackerAdapter t = OneClickApp.getInstance().getTracker();
        t.setScreenName("Tus sugerencias");
        t.send(new HitBuilders.AppViewBuilder().build());
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Tus sugerencias")
                .setAction("Tus sugerencias")
                .setLabel("Visita")
                .build());

    }

    /**
     * The StringBuilder gathers the message of each failed rule into one error panel; the only
     * rule is that the text has content according to StringUtils.hasText. Returns true when every
     * rule passes.
     */
    private Boolean validateSuggest(String suggestion) {
        Boolean correcto = true;
        StringBuilder sb = new StringBuilder();

        if (!StringUtils.hasText(suggestion)) {
            correcto = false;
            sb.append(getResources().getString(R.string.activitySuggest_required));
        }

        // Si la sugerencia no es correcta se muestra un MP con el mensaje de error
        if (!correcto) {
            ModalPanelUtils.showInfoMP(getActivity(), R.string.error, sb.toString(), true, false, null);
        }

        return correcto;
    }

    /**
     * Asynctask para comprobar si hay conectividad antes de enviar la sugerencia
     */
    private class CheckConnectivityBeforeSendSuggest extends AsyncTask<Void,Void,Boolean> {

        /**
         * Captured when the task is created, so later edits in the text area do not change what is
         * sent.
         */
        private final String suggestionText;
        private Context context;

        public CheckConnectivityBeforeSendSuggest(Context context, String suggestionText) {
            this.suggestionText = suggestionText;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the background check; it is closed in onPostExecute
            // when there is no connectivity, or in onRequestDone after a reply.
            pDialogMP.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Waits one second before the check; an interrupt just ends the wait early.
            try { Thread.sleep(1000); } catch (InterruptedException e) {} // Lag
            // Runs off the main thread, and the result is handed to onPostExecute on the main
            // thread.
            return ConnectivityUtils.isThereConnectivity();
        }

        @Override
        protected void onPostExecute(Boolean isThereConnectivity) {
            // On this branch the dialog stays up until the web service reply reaches
            // onRequestDone.
            if (isThereConnectivity) {
                // Enviamos la sugerencia del usuario
                TrackerAdapter t = OneClickApp.getInstance().getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Tus sugerencias")
                        .setAction("Tus sugerencias")
                        .setLabel("Enviado")
                        .build());
                UserLogged user = LoginUtils.getUserLogged(context);
                // Passing this fragment as the last argument sends the reply back through
                // onRequestDone.
                WebService.getInstance().registerSuggest(context, user.getUser(), user.getMac(), suggestionText, SuggestFragment.this);
                // Ocultamos el teclado
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the text area's window token to close the soft keyboard.
                imm.hideSoftInputFromWindow(textarea.getWindowToken(), 0);
            } else {
                pDialogMP.dismiss();
                ModalPanelUtils.showInfoMP(context, R.string.error, R.string.activityNoConnection_text1, false, false, null);
            }

        }
    }

    @Override
    public void onRequestDone(WsResponse wsResponse) {
        final Activity act = getActivity();
        // The reply can arrive after the user has left; with no activity, or one that is
        // finishing, nothing is shown and the text is not cleared.
        if (act != null && !act.isFinishing()) {
            pDialogMP.dismiss();
            // The cast requires the response given here to be a RegisterSuggestResponse; its ok
            // message is shown as the toast.
            Toast.makeText(getActivity(), ((RegisterSuggestResponse) wsResponse).getOkmessage(), Toast.LENGTH_LONG).show();
            // Tras un breve retardo volvemos a la primera opción del menú
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getInstance().post(new TransitionEvent(TransitionEvent.TransitionEventType.FIRST_MENUBAR_OPTION, true));
                    textarea.setText("");
                }
            }, 300);
        }
    }

}
