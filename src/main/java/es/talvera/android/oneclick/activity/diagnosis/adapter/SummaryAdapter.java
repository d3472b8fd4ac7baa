/*
 * Lists the categories of the session's current troubleshoot as groups, with each category's
 * diagnoses as children. Each group header aggregates its diagnoses into a spinner, or a coloured
 * badge once they are complete. Children appear only after the troubleshoot is complete. Each
 * group position is auto-expanded once, the first time its header is drawn, and remembered in
 * alreadyOpened. A child is selectable exactly when its row shows the right-hand icon, that is
 * when its result is true or it has messages.
 */
package es.talvera.android.oneclick.activity.diagnosis.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.enums.schamanws.DiagnosisStatus;
import es.talvera.android.oneclick.enums.schamanws.SeverityType;
import es.talvera.android.oneclick.pojo.schamanws.Category;
import es.talvera.android.oneclick.pojo.schamanws.Diagnosis;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;

import java.util.List;

public class SummaryAdapter extends BaseExpandableListAdapter{
	
	/**
	 * Group positions already auto-expanded. Checking it lets expandGroup run once per position,
	 * so a later collapse by the user is not undone on redraw.
	 */
	private SparseBooleanArray alreadyOpened;
	
	public SummaryAdapter() {
		this.alreadyOpened = new SparseBooleanArray();
	}
	
	@Override
	public int getGroupCount() {
		// Returns 0 when there is no current troubleshoot. The other methods assume one exists and
		// are only reached when this count is positive.
		return Session.getInstance().getCurrentTroubleShoot() != null ? Session.getInstance().getCurrentTroubleShoot().getCategoriesWithDiagnoses().size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Headers can show progress while diagnoses run, but children stay hidden until the whole
		// troubleshoot is marked complete.
		if(!Session.getInstance().getCurrentTroubleShoot().getComplete()) {
			return 0;
		}
	    return Session.getInstance().getCurrentTroubleShoot().getDiagnosesWithResult().get(((Category)this.getGroup(groupPosition)).getId()).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return Session.getInstance().getCurrentTroubleShoot().getCategoriesWithDiagnoses().get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
	    return Session.getInstance().getCurrentTroubleShoot().getDiagnosesWithResult().get(((Category)this.getGroup(groupPosition)).getId()).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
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
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		
		Diagnosis diagnosis = (Diagnosis) this.getChild(groupPosition, childPosition);
		
		// The second condition reduces to "has messages". Example: result false with no messages
		// is not selectable, while result false with one message is.
		if(diagnosis.getResult()) return true;
		if(!diagnosis.getResult() && !diagnosis.getMessages().isEmpty()) return true;
		
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		GroupViewHolder vh;

		// View-holder pattern. The holder's constructor stores itself as the view's tag, so a
		// recycled view hands back its cached widgets.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row8, null);
			vh = new GroupViewHolder(convertView);
		} else {
			vh = (GroupViewHolder) convertView.getTag();
		}

		Category category = Session.getInstance().getCurrentTroubleShoot().getCategoriesWithDiagnoses().get(groupPosition);
		
		List<Diagnosis> diagnoses = Session.getInstance().getCurrentTroubleShoot().getDiagnosesWithResult().get(category.getId());
		
		// Aggregation over the category's diagnoses. diagnosisResult becomes true if any result is
		// true, false if all are false, and stays null for an empty list. severity starts from the
		// first true result, is replaced while it is still null, and only upgrades from low to
		// high. Example: [true/low, false, true/high] gives true and high. status is running if
		// any diagnosis runs, otherwise complete if any is complete, otherwise null.
		Boolean diagnosisResult = null;
		SeverityType severity = null;
		DiagnosisStatus status = null;
		
		for(Diagnosis diagnosis : diagnoses) {
			
			if(diagnosis.getResult()) {
				
				diagnosisResult = true;
				
				if(severity != null) {
					if(severity == SeverityType.low && diagnosis.getSeverity() != null && diagnosis.getSeverity() == SeverityType.high) {
						severity = diagnosis.getSeverity();
					}
				}
				else {
					severity = diagnosis.getSeverity();
				}
			}
			else if(!diagnosis.getResult() && diagnosisResult == null) {
				diagnosisResult = false;
			}
			
			if(diagnosis.getStatus() == DiagnosisStatus.running) {
				status = diagnosis.getStatus();
			}
			else if(diagnosis.getStatus() == DiagnosisStatus.complete && status == null) {
				status = diagnosis.getStatus();
			}
		}
		
		Integer resId_icon;
		// getIdentifier returns 0 when no drawable has that name. INVISIBLE rather than GONE keeps
		// the icon's space so the text stays aligned.
		resId_icon = convertView.getResources().getIdentifier(category.getIconName(), "drawable", convertView.getContext().getPackageName());
		
		if(resId_icon.intValue() != 0) {
			vh.icon.setImageResource(resId_icon);
			vh.icon.setVisibility(View.VISIBLE);
		}
		else {
			vh.icon.setVisibility(View.INVISIBLE);
		}
		
		vh.leftText.setText(category.getName());

		// Any status other than complete, including null, shows the progress bar. When complete, a
		// true result with high severity shows red with status2. A true result with any other
		// severity, null included, shows yellow with status3. A false result shows green with
		// status1.
		if(status == DiagnosisStatus.complete) {
			vh.rightProgress.setVisibility(View.GONE);
			vh.rightText.setVisibility(View.VISIBLE);
			
			if(diagnosisResult) {
				if(severity == SeverityType.high) {
					vh.rightText.setBackgroundResource(R.drawable.rectangle_red);
					vh.rightText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status2, 0, R.drawable.arrow_white, 0);
				}
				else {
					vh.rightText.setBackgroundResource(R.drawable.rectangle_yellow);
					vh.rightText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status3, 0, R.drawable.arrow_white, 0);
				}
			}
			else {
				vh.rightText.setBackgroundResource(R.drawable.rectangle_green);
				vh.rightText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status1, 0, R.drawable.arrow_white, 0);
			}
		}
		else {
			vh.rightProgress.setVisibility(View.VISIBLE);
			vh.rightText.setVisibility(View.GONE);
		}

	    // indexOfKey is negative when this position has never been recorded.
	    if(this.alreadyOpened.indexOfKey(groupPosition) < 0) {
	    	ExpandableListView mExpandableListView = (ExpandableListView) parent;
	    	mExpandableListView.expandGroup(groupPosition);
	    	this.alreadyOpened.put(groupPosition, true);
	    }

	    return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder vh;

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row9, null);
			vh = new ChildViewHolder(convertView);
		} else {
			vh = (ChildViewHolder) convertView.getTag();
		}
	    
	    Diagnosis diagnosis = (Diagnosis) this.getChild(groupPosition, childPosition);
	    
	    vh.leftText.setText(diagnosis.getDescr());
	    vh.ballIcon.setVisibility(View.VISIBLE);
	    
	    // The right icon follows the same rule as isChildSelectable, so it marks exactly the rows
	    // that can be selected. The ball icon reuses the result/severity colours of the detail
	    // screen.
	    if(diagnosis.getResult()) {
			vh.rightIcon.setVisibility(View.VISIBLE);

	    	if(diagnosis.getSeverity() != null && diagnosis.getSeverity() == SeverityType.low) {
				vh.ballIcon.setImageResource(R.drawable.result_warn);
			}
			else {
				vh.ballIcon.setImageResource(R.drawable.result_error);
			}
	    }
	    else {
	    	vh.ballIcon.setImageResource(R.drawable.result_ok);
	    	if(diagnosis.getMessages().isEmpty()) {
				vh.rightIcon.setVisibility(View.INVISIBLE);
			}
			else {
				vh.rightIcon.setVisibility(View.VISIBLE);
			}
	    }
	    return convertView;
	}
	
	/**
	 * Caches the row's widget lookups and sets the font once, when the row is first inflated.
	 */
	static class GroupViewHolder {

		ImageView icon;
		TextView leftText;
		TextView rightText;
		ProgressBar rightProgress;

		public GroupViewHolder(View view) {
			this.icon = (ImageView) view.findViewById(R.id.listRow8_icon);
			this.leftText = (TextView) view.findViewById(R.id.listRow8_textLeft);
			this.rightText = (TextView) view.findViewById(R.id.listRow8_textRigth);
			this.rightProgress = (ProgressBar) view.findViewById(R.id.listRow8_progress);

			this.leftText.setTypeface(Fonts.getInstance(view.getContext()).getTrebucBoldFont());

			view.setTag(this);
		}
	}

	/**
	 * Same role for diagnosis rows: the text with its font, the result ball and the right-hand
	 * icon.
	 */
	static class ChildViewHolder {

		TextView leftText;
		ImageView ballIcon;
		ImageView rightIcon;

		public ChildViewHolder(View view) {

			this.leftText = (TextView) view.findViewById(R.id.listRow9_text);
			this.ballIcon = (ImageView) view.findViewById(R.id.listRow9_iconBall);
			this.rightIcon = (ImageView) view.findViewById(R.id.listRow9_iconRight);

			this.leftText.setTypeface(Fonts.getInstance(view.getContext()).getVerdanaFont());

			view.setTag(this);
		}
	}
	
}
