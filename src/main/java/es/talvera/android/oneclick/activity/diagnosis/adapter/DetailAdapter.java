/*
 * Shows the detail of one diagnosis from the session's current troubleshoot as an always-expanded
 * list. Group 0 is the conclusion. Next comes an actions group if the diagnosis has actions, then
 * a messages group if it has messages, so there are one to three groups. Each count and view
 * method looks the diagnosis up again from Session with the two stored indices, so it reflects the
 * session's current data. getGroupCount, getChildrenCount, getGroupView and getChildView must
 * agree on the position-to-section mapping. Action buttons forward clicks to the
 * ActionButtonListener.
 */
package es.talvera.android.oneclick.activity.diagnosis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.diagnosis.listener.ActionButtonListener;
import es.talvera.android.oneclick.enums.schamanws.ActionType;
import es.talvera.android.oneclick.enums.schamanws.MessageType;
import es.talvera.android.oneclick.enums.schamanws.SeverityType;
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.Category;
import es.talvera.android.oneclick.pojo.schamanws.Diagnosis;
import es.talvera.android.oneclick.pojo.schamanws.Message;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.CompatUtils;

public class DetailAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Passed to TextView.setTextSize(float), which interprets the value as scaled pixels (sp).
	 */
	private static final Integer SMALL_TEXT_SIZE = 16;
	
	private ActionButtonListener actionButtonListener;
	/**
	 * Index into getCategoriesWithDiagnoses(). The category's id then selects the diagnosis list
	 * in getDiagnosesWithResult().
	 */
	private Integer diagnosisGroupPosition;
	/**
	 * Index into that category's diagnosis list. Both indices must stay valid for as long as the
	 * adapter is in use.
	 */
	private Integer diagnosisChildPosition;
	
	public DetailAdapter(ActionButtonListener actionButtonListener, Integer diagnosisGroupPosition, Integer diagnosisChildPosition) {
		this.actionButtonListener = actionButtonListener;
		this.diagnosisGroupPosition = diagnosisGroupPosition;
		this.diagnosisChildPosition = diagnosisChildPosition;
	}

	@Override
	public int getGroupCount() {
			
		Category category = Session.getInstance().getCurrentTroubleShoot().getCategoriesWithDiagnoses().get(this.diagnosisGroupPosition);
		Diagnosis diagnosis = Session.getInstance().getCurrentTroubleShoot().getDiagnosesWithResult().get(category.getId()).get(this.diagnosisChildPosition);
		
		// The conclusion group is always present, and each non-empty list adds one group. Example:
		// 0 actions and 2 messages give 2 groups, 3 actions and 2 messages give 3 groups.
		int result = 1;
		
		if(!diagnosis.getActions().isEmpty()) {
			result++;
		}
		
		if(!diagnosis.getMessages().isEmpty()) {
			result++;
		}
		
		return result;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		Category category = Session.getInstance().getCurrentTroubleShoot().getCategoriesWithDiagnoses().get(this.diagnosisGroupPosition);
		Diagnosis diagnosis = Session.getInstance().getCurrentTroubleShoot().getDiagnosesWithResult().get(category.getId()).get(this.diagnosisChildPosition);
		
		int result = 0;
		
		// Mirrors the group layout from getGroupCount. Example: no actions and 2 messages makes
		// group 1 the messages group with 2 children. Example: 3 actions makes group 1 the actions
		// group with 3 children. Case 1 is only reached when at least one list is non-empty.
		switch (groupPosition) {
			case 0:
				result = 1;
				break;
			
			case 1:
				if(!diagnosis.getActions().isEmpty()) {
					result = diagnosis.getActions().size();
				}
				else {
					result = diagnosis.getMessages().size();
				}
				break;
				
			case 2:
				result = diagnosis.getMessages().size();
				break;
		}
			    
		return result;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they say nothing about content, which is also why
		// hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * A false result gives a green row with the ok icon. A true result with low severity gives
	 * yellow and the warning icon. Any other true result, including one with null severity, gives
	 * red and the error icon.
	 */
	private View getConclusionGroup(LayoutInflater inflater, Diagnosis diagnosis) {
		View convertView = inflater.inflate(R.layout.list_row10,null);
		TextView leftText = (TextView) convertView.findViewById(R.id.listRow10_text);
		leftText.setTypeface(Fonts.getInstance(convertView.getContext()).getTrebucBoldFont());
		ImageView imageViewRight = (ImageView) convertView.findViewById(R.id.listRow10_icon);
	    
	    leftText.setText(diagnosis.getDescr());
		
		if(diagnosis.getResult()) {
			
			if(diagnosis.getSeverity() != null && diagnosis.getSeverity() == SeverityType.low) {
				CompatUtils.setBackground(convertView, R.color.yellow);
				imageViewRight.setImageResource(R.drawable.result_warn);
			}
			else {
				CompatUtils.setBackground(convertView, R.color.red);
				imageViewRight.setImageResource(R.drawable.result_error);
			}
		}
		else {
			CompatUtils.setBackground(convertView, R.color.green);
			imageViewRight.setImageResource(R.drawable.result_ok);
		}
		
		return convertView;
	}
	
	/**
	 * A header row with title colours, an info icon and a fixed string. It differs from
	 * getActionsGroup only in text and icon.
	 */
	private View getMessagesGroup(LayoutInflater inflater) {
		
		View convertView = inflater.inflate(R.layout.list_row10,null);
		TextView leftText = (TextView) convertView.findViewById(R.id.listRow10_text);
		leftText.setTypeface(Fonts.getInstance(convertView.getContext()).getTrebucBoldFont());
		leftText.setTextColor(convertView.getResources().getColor(R.color.listview_title_text));
		ImageView imageViewRight = (ImageView) convertView.findViewById(R.id.listRow10_icon);
		
		convertView.setBackgroundResource(R.color.listview_title_bg);
		
		leftText.setText(convertView.getResources().getString(R.string.activityDiagDetail_info));
		
		imageViewRight.setImageResource(R.drawable.info_black);
		
		return convertView;
	}

	private View getActionsGroup(LayoutInflater inflater) {
		View convertView = inflater.inflate(R.layout.list_row10,null);
		TextView leftText = (TextView) convertView.findViewById(R.id.listRow10_text);
		leftText.setTypeface(Fonts.getInstance(convertView.getContext()).getTrebucBoldFont());
		leftText.setTextColor(convertView.getResources().getColor(R.color.listview_title_text));
		ImageView imageViewRight = (ImageView) convertView.findViewById(R.id.listRow10_icon);
		
		convertView.setBackgroundResource(R.color.listview_title_bg);
		
		leftText.setText(convertView.getResources().getString(R.string.activityDiagDetail_recomendaciones));
		imageViewRight.setImageResource(R.drawable.wrench_black);
		
		return convertView;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// Expands the group every time its header is drawn, so every section stays open.
		ExpandableListView mExpandableListView = (ExpandableListView) parent;
		mExpandableListView.expandGroup(groupPosition);
		
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Category category = Session.getInstance().getCurrentTroubleShoot().getCategoriesWithDiagnoses().get(this.diagnosisGroupPosition);
		Diagnosis diagnosis = Session.getInstance().getCurrentTroubleShoot().getDiagnosesWithResult().get(category.getId()).get(this.diagnosisChildPosition);
		
		// Uses the same mapping as getChildrenCount. Group 1 falls back to messages when there are
		// no actions.
		switch (groupPosition) {
			case 0: return getConclusionGroup(inflater, diagnosis);
			
			case 1:
				if(diagnosis.getActions().isEmpty()) {
					return getMessagesGroup(inflater);
				}
				else {
					return getActionsGroup(inflater);
				}
				
			case 2: return getMessagesGroup(inflater);
			
			default: return null;
		}
	}

	/**
	 * A true result shows the diagnosis's conclusion text. A false result shows a fixed string
	 * resource instead. The icon is hidden for this row.
	 */
	private View getConclusionChild(LayoutInflater inflater, Diagnosis diagnosis) {
		View convertView = inflater.inflate(R.layout.list_row11,null);
		
		ImageView imageView = (ImageView) convertView.findViewById(R.id.listRow11_icon);
		imageView.setVisibility(View.GONE);
		
		TextView leftText = (TextView) convertView.findViewById(R.id.listRow11_text); 
		leftText.setTypeface(Fonts.getInstance(convertView.getContext()).getVerdanaFont());
		leftText.setTextSize(SMALL_TEXT_SIZE);

		if(diagnosis.getResult()) {
			leftText.setText(diagnosis.getConclusion());
		}
		else {
			leftText.setText(convertView.getResources().getString(R.string.activityDiagDetail_satisfactorio));
		}
		
		return convertView;
	}

	private View getMessageChild(LayoutInflater inflater, Message message) {
		View convertView = inflater.inflate(R.layout.list_row11,null);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.listRow11_icon);
		TextView leftText = (TextView) convertView.findViewById(R.id.listRow11_text); 
		leftText.setTypeface(Fonts.getInstance(convertView.getContext()).getVerdanaFont());
		
		// Picks the icon by message type. Any other type keeps the layout's default image, since
		// the row is freshly inflated.
		if(message.getType() == MessageType.info) {
			imageView.setImageResource(R.drawable.icon_info);
		}
		else if(message.getType() == MessageType.warning) {
			imageView.setImageResource(R.drawable.icon_warning);
		}
		else if(message.getType() == MessageType.error) {
			imageView.setImageResource(R.drawable.icon_error);
		}
		
		leftText.setText(message.getValue());
		
		return convertView;
	}

	/**
	 * position is the index within the diagnosis's action list. It is captured, along with the row
	 * view, for the button callback.
	 */
	private View getActionChild(LayoutInflater inflater, final Action action, final Integer position) {
		final View convertView = inflater.inflate(R.layout.list_row12,null);
		
		TextView leftText = (TextView) convertView.findViewById(R.id.listRow12_text); 
		leftText.setTypeface(Fonts.getInstance(convertView.getContext()).getVerdanaFont());
		
		Button button = (Button) convertView.findViewById(R.id.listRow12_button); 
		button.setTypeface(Fonts.getInstance(convertView.getContext()).getVerdanaBoldFont());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionButtonListener.onActionButtonClick(convertView, action, position);
			}
		});
		
		convertView.findViewById(R.id.listRow12_icon).setVisibility(View.GONE);
		
		// For an action not yet executed, the button label depends on the type. Tutorial uses the
		// visualizar string. Config, button and deeplink use the ejecutar string. Any other type
		// hides the button. An executed action hides the button and shows the row icon instead.
		if(!action.getExecuted())
		{
			convertView.findViewById(R.id.listRow12_icon).setVisibility(View.GONE);
			
			if(action.getType() == ActionType.tutorial){
				button.setText(convertView.getResources().getString(R.string.activityDiagDetail_visualizar));
				button.setVisibility(View.VISIBLE);
			}
			else if(action.getType() == ActionType.config){
				button.setText(convertView.getResources().getString(R.string.activityDiagDetail_ejecutar));
				button.setVisibility(View.VISIBLE);
			}
			else if(action.getType() == ActionType.button){
				button.setText(convertView.getResources().getString(R.string.activityDiagDetail_ejecutar));
				button.setVisibility(View.VISIBLE);
			}
			else if(action.getType() == ActionType.deeplink){
				button.setText(convertView.getResources().getString(R.string.activityDiagDetail_ejecutar));
				button.setVisibility(View.VISIBLE);
			}
			else {
				button.setVisibility(View.GONE);
			}
		}
		else {
			button.setVisibility(View.GONE);
			convertView.findViewById(R.id.listRow12_icon).setVisibility(View.VISIBLE);
		}

		leftText.setText(action.getDescr());
		
		return convertView;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		// Every child view is inflated fresh, and the supplied convertView is ignored.
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Category category = Session.getInstance().getCurrentTroubleShoot().getCategoriesWithDiagnoses().get(this.diagnosisGroupPosition);
		Diagnosis diagnosis = Session.getInstance().getCurrentTroubleShoot().getDiagnosesWithResult().get(category.getId()).get(this.diagnosisChildPosition);
		
		switch (groupPosition) {
			case 0: return getConclusionChild(inflater, diagnosis);
			
			case 1:
				if(diagnosis.getActions().isEmpty()) {
					return getMessageChild(inflater, diagnosis.getMessages().get(childPosition));
				}
				else {
					return getActionChild(inflater, diagnosis.getActions().get(childPosition), childPosition);
				}
				
			// Group 2 exists only when both actions and messages are non-empty, so here it is
			// always messages.
			case 2: return getMessageChild(inflater, diagnosis.getMessages().get(childPosition));
			
			default: return null;
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows cannot be selected through the list. Interaction happens only through the action
		// buttons.
		return false;
	}
	
}
