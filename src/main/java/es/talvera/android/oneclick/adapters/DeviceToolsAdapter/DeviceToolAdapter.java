/*
 * Feeds a list of DeviceTool rows into a ListView and turns row taps into callbacks carrying the
 * tapped tool's identifier. The constructor registers the adapter as the list's item click
 * handler, so taps reach onItemClick and go on to the current listener. getView inflates a row
 * layout only when no recycled view is given, caches its widgets in a DeviceToolHolder stored as
 * the view's tag, then fills icon and text from the item at that position.
 */
package es.talvera.android.oneclick.adapters.DeviceToolsAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.singleton.Fonts;

import java.util.List;

public class DeviceToolAdapter extends BaseAdapter
        implements AdapterView.OnItemClickListener {

    private OnDeviceToolClickListener listener;
    private List<DeviceTool> deviceTools;

    public DeviceToolAdapter(List<DeviceTool> data, ListView listView,
                             OnDeviceToolClickListener listener) {
        this.deviceTools = data;
        this.listener = listener;
        // Because this sets the ListView's single item click listener, setting another one on the
        // same list afterwards stops onDeviceToolClick from firing.
        listView.setOnItemClickListener(this);
    }

    public void setListener(OnDeviceToolClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return deviceTools == null ? 0 : deviceTools.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceTools.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DeviceToolHolder holder;

        if(convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.list_row3, null);
            holder = new DeviceToolHolder(convertView);

        } else {
            // A recycled view already carries the holder that the DeviceToolHolder constructor
            // stored as its tag.
            holder = (DeviceToolHolder) convertView.getTag();
        }

        DeviceTool deviceTool = (DeviceTool) getItem(position);
        holder.leftIcon.setImageResource(deviceTool.iconResourceId);
        holder.leftText.setText(deviceTool.textResourceId);

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a null listener, for example after setListener(null), taps are ignored.
        if(listener != null) {
            listener.onDeviceToolClick(view.getContext(), deviceTools.get(position).deviceToolId);
        }
    }

    static class DeviceToolHolder {

        // Left part
        ImageView leftIcon;
        TextView leftText;

        public DeviceToolHolder(View view) {

            leftIcon = (ImageView) view.findViewById(R.id.listRow3_iconLeft);
            leftText = (TextView) view.findViewById(R.id.listRow3_text);
            leftText.setTypeface(Fonts.getInstance(view.getContext()).getTrebucBoldFont());

            view.setTag(this);
        }
    }

    public interface OnDeviceToolClickListener {
        void onDeviceToolClick(Context context, String deviceToolId);
    }
}
