/*
 * Backs an expandable list from a JSON array. The group count is the array length, each group row
 * shows an element's question, and its single child row shows the same element's answer. Rows are
 * inflated from platform layouts and then reused.
 */
package es.talvera.android.oneclick.fragment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import es.talvera.android.oneclick.singleton.Fonts;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline FAQ list. Each element of the array is {"question": "...", "answer": "..."}: one group
 * per question, with its answer as the only child.
 */
public class FAQAdapter extends BaseExpandableListAdapter {

    private JSONArray faqs;

    public FAQAdapter(JSONArray faqs) {
        this.faqs = faqs;
    }

    @Override
    public int getGroupCount() {
        return faqs.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child, the answer, so childPosition is always 0.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // optJSONObject returns null for an element that isn't an object, and the view methods
        // cast it and call optString on it, so every element must be an object.
        return faqs.optJSONObject(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the same object as the group; the view reads the answer field from it.
        return faqs.optJSONObject(groupPosition);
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
        // Ids are positions, which change when the array does, so they are declared unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are plain text, and taps on them do nothing.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The font is applied only when a row is first inflated. Recycled rows keep it, so
            // only the text is reset below.
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
            ((TextView) convertView).setTypeface(Fonts.getInstance(parent.getContext()).getTrebucBoldFont());
        }
        ((TextView) convertView).setText(((JSONObject) getGroup(groupPosition)).optString("question"));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            ((TextView) convertView).setTypeface(Fonts.getInstance(parent.getContext()).getVerdanaFont());
        }
        ((TextView) convertView).setText(((JSONObject) getChild(groupPosition, childPosition)).optString("answer"));
        return convertView;
    }

}
