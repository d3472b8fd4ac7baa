/*
 * Shows one row per input of the given action and passes row clicks to the listener. Each row has
 * the input's description on the left. On the right it shows the value stored under that input's
 * id in the map, or hides that text when the map has no entry. The adapter keeps a reference to
 * the map and reads it every time a row is drawn. Values put into that same map therefore show up
 * the next time the list redraws the row.
 */
package es.talvera.android.oneclick.activity.diagnosis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.diagnosis.listener.InputRowListener;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Input;
import es.talvera.android.oneclick.singleton.Fonts;

import java.util.Map;

public class ConfigAdapter extends BaseAdapter {
	
	private Action action;
	/**
	 * Keyed by input id. Reads go through the reference passed to the constructor, so this map is
	 * shared with the caller.
	 */
	private Map<String, String> inputValues;
	private InputRowListener inputRowListener;
	
	public ConfigAdapter(Action action, Map<String, String> inputValues, InputRowListener inputRowListener) {
		this.action = action;
		this.inputValues = inputValues;
		this.inputRowListener = inputRowListener;
	}

	@Override
	public int getCount() {
		return this.action.getInputs().size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are looked up by position in action.getInputs() rather than through this method.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Reuses a recycled row when the list offers one. Every widget state below is therefore
		// set again on each call.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_row5,null);
		}
		
		final Input input = this.action.getInputs().get(position);

		convertView.findViewById(R.id.listRow5_iconLeft).setVisibility(View.GONE);
		
		TextView tvTextLeft = (TextView) convertView.findViewById(R.id.listRow5_textLeft);
		tvTextLeft.setTypeface(Fonts.getInstance(convertView.getContext()).getTrebucBoldFont());
		tvTextLeft.setText(input.getDescr());
		
		TextView tvTextRight = (TextView) convertView.findViewById(R.id.listRow5_textRight);
		tvTextRight.setTypeface(Fonts.getInstance(convertView.getContext()).getTrebucBoldFont());
		
		// Both branches set visibility on purpose. A recycled row may still show the previous
		// input's value, and it must be cleared when this input has no entry.
		if(this.inputValues.containsKey(input.getId())) {
			tvTextRight.setText(this.inputValues.get(input.getId()));
			tvTextRight.setVisibility(View.VISIBLE);
		}
		else {
			tvTextRight.setVisibility(View.GONE);
		}
	    
		// Final copy so the listener can capture it. The listener is replaced on every bind, so a
		// click always reports the input and position currently shown.
		final View view = convertView;
		
	    convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputRowListener.onInputRowClick(view, input, position);
			}
		});
	    
	    return convertView;
	}
	
}
