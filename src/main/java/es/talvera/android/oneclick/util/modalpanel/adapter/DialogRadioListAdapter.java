package es.talvera.android.oneclick.util.modalpanel.adapter;

import android.widget.BaseAdapter;

/**
 * Clase abstracta que ha de ser extendida por cualquier adaptador que se use de un ModalPanelRadioList.
 *
 */
public abstract class DialogRadioListAdapter extends BaseAdapter {

    /**
     * null means no row is selected. Otherwise it is a row position used by subclasses to mark the
     * selected row.
     */
    protected Integer selectedIndex = null;

    protected DialogRadioListAdapter(Integer selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public Integer getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(Integer selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public abstract Object getSelectedValue();
}
