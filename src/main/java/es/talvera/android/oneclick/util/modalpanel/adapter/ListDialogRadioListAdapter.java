/*
 * Feeds the rows of a radio-list dialog. labels are what each row shows, values are what
 * getSelectedValue returns, and the optional subLabels add a second line. A non-empty subLabels
 * list switches every row to a two-text layout with a RadioButton. Otherwise each row is a single
 * CheckedTextView. The row count comes from values alone, so labels, and subLabels when given,
 * must hold at least as many entries. Only the row whose position equals selectedIndex is drawn as
 * checked.
 */
package es.talvera.android.oneclick.util.modalpanel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RadioButton;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.singleton.Fonts;

import java.util.List;

/**
 * Adaptador para un ModalPanelRadioList.
 * Muestra un listado de etiquetas, opcionalmente con subetiquetas.
 *
 */
public class ListDialogRadioListAdapter extends DialogRadioListAdapter {

    private List<String> labels;
    private List<String> subLabels;
    private List<String> values;

    /**
     * The same list serves as both labels and values, so each row shows exactly the string it
     * returns.
     */
    public ListDialogRadioListAdapter(Integer selectedIndex, List<String> values) {
        super(selectedIndex);
        this.labels = values;
        this.values = values;
    }


    public ListDialogRadioListAdapter(Integer selectedIndex, List<String> labels, List<String> values) {
        super(selectedIndex);
        this.labels = labels;
        this.values = values;
    }

    public ListDialogRadioListAdapter(Integer selectedIndex, List<String> labels, List<String> subLabels, List<String> values) {
        super(selectedIndex);
        this.labels = labels;
        this.subLabels = subLabels;
        this.values = values;
    }

    /**
     * Devuelve el String relativo al elemento seleccionado.
     */
    @Override
    public String getSelectedValue() {
        // A null selectedIndex means nothing is chosen and gives null. Otherwise the index must
        // lie within values.
        return ((selectedIndex != null) ? (values.get(selectedIndex.intValue())) : (null));
    }

    @Override
    public int getCount() {
        // A null values list gives zero rows rather than an exception.
        return((values != null) ? (values.size()) : (0));
    }

    @Override
    public Object getItem(int position) {
        // Always returns null, so callers read the choice through getSelectedValue instead.
        return(null);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The choice depends on the whole list, not the row. An empty subLabels list uses the
        // single-line layout, just like a null one.
        if ((subLabels != null) && (!subLabels.isEmpty())) {

            view = li.inflate(R.layout.list_row_interf2, null);

            TextView text = (TextView) view.findViewById(R.id.listRowInterf2_text1);
            text.setTypeface(Fonts.getInstance(view.getContext()).getVerdanaFont());
            text.setText(labels.get(position));

            text = (TextView) view.findViewById(R.id.listRowInterf2_text2);
            text.setTypeface(Fonts.getInstance(view.getContext()).getVerdanaFont());
            text.setText(subLabels.get(position));

            RadioButton radioButton = (RadioButton) view.findViewById(R.id.listRowInterf2_radio);
            // The checked state is set in both branches so that every row reflects only the
            // current selectedIndex.
            if ((selectedIndex != null) && (selectedIndex.intValue() == position)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }

        } else {

            view = li.inflate(R.layout.list_row2, null);

            CheckedTextView text = (CheckedTextView) view.findViewById(R.id.listRow2_checked);
            text.setTypeface(Fonts.getInstance(view.getContext()).getVerdanaFont());
            text.setText(labels.get(position));

            // This row is checked only when its position matches selectedIndex. A null
            // selectedIndex leaves every row unchecked.
            if ((selectedIndex != null) && (selectedIndex.intValue() == position)) {
                text.setChecked(true);
            } else {
                text.setChecked(false);
            }

        }

        return (view);
    }


}
