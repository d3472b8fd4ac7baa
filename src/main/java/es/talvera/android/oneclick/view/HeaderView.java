/*
 * A header bar that inflates its own layout of back, refresh, share, progress and title views, and
 * forwards clicks on the three buttons to optional listeners. The show, hide, start and stop
 * methods only change the visibility of the progress indicator and the refresh button, so callers
 * drive the loading state themselves, for example start() before work and stop() after. Child
 * views are looked up only outside edit mode, so in the layout preview these fields stay null.
 */
package es.talvera.android.oneclick.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.singleton.Fonts;

public class HeaderView extends RelativeLayout implements View.OnClickListener {

    private View backButton;
    private TextView titleTextView;
    private View progressBar;
    private View refreshButton;
    private View shareButton;

    private OnRefreshClickedListener onRefreshClickedListener;
    private OnShareClickedListener onShareClickedListener;
    private OnBackClickedListener onBackClickedListener;

    public interface OnRefreshClickedListener {
        public void onRefresh();
    }
    
    public interface OnShareClickedListener {
    	public void onShare();
    }

    public interface OnBackClickedListener {
        public void onBack();
    }

    public HeaderView(Context context) {
        super(context);
        init();
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /*
     * MÉTODOS DE INICIALIZACIÓN
     */

    private void init() {
        // Inflates into this view itself, so the header's views become direct children of this
        // RelativeLayout.
        inflate(getContext(), R.layout.header_v2, this);

        //Separación con respecto al body
        int sep = (int) getResources().getDimension(R.dimen.separator_tiny);
        setPadding(sep, sep, sep, sep);
        setBackgroundColor(getResources().getColor(R.color.cabecera_bg));

        // The layout editor skips the child lookups and the custom font loading, leaving the
        // fields null there.
        if (!isInEditMode()) {
            this.backButton = findViewById(R.id.headerBackButton);
            this.backButton.setOnClickListener(this);
            this.progressBar = findViewById(R.id.headerProgress);
            this.refreshButton = findViewById(R.id.headerRefresh);
            this.refreshButton.setOnClickListener(this);
            this.shareButton = findViewById(R.id.headerShare);
            this.shareButton.setOnClickListener(this);
            // Share starts hidden; setOnShareClickedListener shows it once a non-null listener is
            // set.
            this.shareButton.setVisibility(View.GONE);
            this.titleTextView = (TextView) findViewById(R.id.headerText);
            this.titleTextView.setTypeface(Fonts.getInstance(getContext()).getTrebucBoldFont());
        }
    }

    /**
     * Unlike hideRefresh, this uses GONE, so hidden views give up their space; showing makes
     * progress and refresh visible together.
     */
    public void showRefresh(boolean show) {
        this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        this.refreshButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showBackButton(boolean show) {
        this.backButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * INVISIBLE keeps the space of both views reserved instead of collapsing it.
     */
    public void hideRefresh() {
        this.progressBar.setVisibility(View.INVISIBLE);
        this.refreshButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Progress and refresh swap visibility here and in stop(), so only one of them is visible at a
     * time.
     */
    public void start() {
        this.progressBar.setVisibility(View.VISIBLE);
        this.refreshButton.setVisibility(View.INVISIBLE);
    }

    public void stop() {
        this.progressBar.setVisibility(View.INVISIBLE);
        this.refreshButton.setVisibility(View.VISIBLE);
    }

    public void setTitle(int resTitleId) {
        setTitle(getContext().getString(resTitleId));
    }

    public void setTitle(String title) {
        this.titleTextView.setText(title);
    }

    public void setOnRefreshClickedListener(
            OnRefreshClickedListener listener) {
        this.onRefreshClickedListener = listener;
    }

    public void setOnBackClickedListener(
            OnBackClickedListener listener) {
        this.onBackClickedListener = listener;
    }
    
    /**
     * A listener shows share and hides progress; clearing it with null hides share and copies the
     * refresh button's current visibility onto progress.
     */
    public void setOnShareClickedListener(
            OnShareClickedListener listener) {
        this.shareButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
        this.progressBar.setVisibility(listener != null ? View.INVISIBLE : this.refreshButton.getVisibility());
    	this.onShareClickedListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id; a click on a button with no listener set does nothing.
        switch (v.getId()) {
            case R.id.headerBackButton:
                if (this.onBackClickedListener != null) {
                    this.onBackClickedListener.onBack();
                }
                break;
            case R.id.headerRefresh:
                if (this.onRefreshClickedListener != null) {
                    this.onRefreshClickedListener.onRefresh();
                }
                break;
            case R.id.headerShare:
                if (this.onShareClickedListener != null) {
                    this.onShareClickedListener.onShare();
                }
                break;
        }

    }

}
