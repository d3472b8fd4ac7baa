/*
 * Builds a fixed seven-row settings list for one SSID of a Wifi: a name header, the SSID value, a
 * security header with an info icon, the security type, the password, a channel header and the
 * channel value. getView picks one builder per position. isEnabled makes a data row tappable only
 * when the Wifi offers the matching action, so header rows never respond. The Wifi and SSID passed
 * to the constructor are read again on every call. Each row is inflated anew instead of reusing
 * convertView, and the more-info listener can be set at any time because the icon's click handler
 * reads the field only when tapped.
 */
package es.talvera.android.oneclick.activity.wifitools.confwifi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.singleton.Fonts;

public class ConfWifiAdvancedAdapter extends BaseAdapter
{
	/**
	 * Supplies the actions, the password-readable flag and the channel; consulted on each getView
	 * and isEnabled call.
	 */
	private Wifi wifi;
	private SSID ssid;
	/**
	 * May stay null, in which case taps on the security header's icon do nothing.
	 */
	private OnMoreInfoClickListener listener;
	
	public ConfWifiAdvancedAdapter(Wifi wifi, SSID ssid)
	{
		this.wifi = wifi;
		this.ssid = ssid;
	}
	
	public void setOnMoreInfoClickListener(OnMoreInfoClickListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Always seven rows, matching positions 0 to 6 in getView and isEnabled; changing the row
	 * layout means updating all three methods together.
	 */
	public int getCount()
	{
		return 7;
	}
	
	/**
	 * Rows carry no item object, so anything reacting to a row must work from the position alone.
	 */
	public Object getItem(int position)
	{
		return null;
	}
	
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public boolean isEnabled( int position )
	{
		// Starts false, so the header rows at positions 0, 2 and 5 and any unexpected position are
		// never clickable.
		boolean enabled = false;
		
		switch(position)
		{
			case 1:
				enabled = wifi.findSsidActionById(ssid, "wifi_ssidX_setssid") != null;
				break;
			
			case 3:
				enabled = wifi.findSsidActionById(ssid, "wifi_ssidX_setsecurity") != null;
				break;
			
			case 4:
				// The password row needs both a secured SSID and the setsecurity action; on an
				// open network it only shows a warning and stays disabled even when the action
				// exists.
				enabled = !ssid.isSecurityOpen() && wifi.findSsidActionById(ssid, "wifi_ssidX_setsecurity") != null;
				break;
			
			case 6:
				// The channel is a setting of the whole Wifi, so it is looked up with
				// findActionById and no SSID.
				enabled = wifi.findActionById("wifi_setchannel") != null;
				break;
		}
		
		return enabled;
	}
	
	@SuppressLint("InflateParams")
	private View getSSIDView(LayoutInflater inflater)
	{
		View convertView;
		ImageView iconLeft, iconRight;
		TextView textViewTop, textViewBottom;
		
		// Long SSIDs use the two-line layout
		if (ssid.getSsid().length() > 10)
		{
			convertView = inflater.inflate( R.layout.list_row13, null );
			
			iconLeft = (ImageView) convertView.findViewById(R.id.listRow13_iconLeft);
			iconRight = (ImageView) convertView.findViewById(R.id.listRow13_iconRight);
			
			textViewTop = (TextView) convertView.findViewById(R.id.listRow13_textTop);
			textViewBottom = (TextView) convertView.findViewById(R.id.listRow13_textBottom);
		}
		else
		{
			convertView = inflater.inflate( R.layout.list_row6, null );
			
			iconLeft = (ImageView) convertView.findViewById(R.id.listRow6_iconLeft);
			iconRight = (ImageView) convertView.findViewById(R.id.listRow6_iconRight);
			
			textViewTop = (TextView) convertView.findViewById(R.id.listRow6_textLeft);
			textViewBottom = (TextView) convertView.findViewById(R.id.listRow6_textRight);
		}
		
		// The left icon is hidden and the right icon shown whichever layout was chosen above.
		iconLeft.setVisibility( View.GONE );
		iconRight.setVisibility( View.VISIBLE );
		
		textViewTop.setTypeface(Fonts.getInstance( convertView.getContext() ).getVerdanaFont());
		textViewTop.setText(convertView.getContext().getResources().getString( R.string.activityWTAdvanced_ssid ));
		textViewTop.setVisibility( View.VISIBLE );
		
		textViewBottom.setTypeface(Fonts.getInstance( convertView.getContext() ).getVerdanaBoldFont());
		textViewBottom.setTextColor(convertView.getResources().getColor( R.color.listview_detail_text ));
		textViewBottom.setText(ssid.getSsid());
		textViewBottom.setVisibility( View.VISIBLE );
		
		return convertView;
	}
	
	@SuppressLint("InflateParams")
	private View getNormalCell(LayoutInflater inflater, int strTitleResId, String strCellValue)
	{
		// Shared by the security-type and channel rows: the title comes from a string resource id
		// and the value is a plain string shown in bold on the right.
		View convertView = inflater.inflate( R.layout.list_row6, null );
		
		ImageView iconLeft, iconRight;
		TextView textViewLeft, textViewRight;
		
		iconLeft = (ImageView) convertView.findViewById(R.id.listRow6_iconLeft);
		iconRight = (ImageView) convertView.findViewById(R.id.listRow6_iconRight);
		
		textViewLeft = (TextView) convertView.findViewById(R.id.listRow6_textLeft);
		textViewRight = (TextView) convertView.findViewById(R.id.listRow6_textRight);
		
		iconLeft.setVisibility( View.GONE );
		iconRight.setVisibility( View.VISIBLE );
		
		textViewLeft.setTypeface(Fonts.getInstance( convertView.getContext() ).getVerdanaFont());
		textViewLeft.setText( strTitleResId );
		textViewLeft.setVisibility( View.VISIBLE );
		
		textViewRight.setTypeface(Fonts.getInstance( convertView.getContext() ).getVerdanaBoldFont());
		textViewRight.setText( strCellValue );
		textViewRight.setVisibility( View.VISIBLE );
		
		return convertView;
	}
	
	@SuppressLint("InflateParams")
	private View getPasswdView(LayoutInflater inflater)
	{
		View convertView;
		ImageView iconLeft, iconRight;
		TextView textViewTop, textViewBottom;
		
		// The two-line layout is used only for a readable password longer than 10 characters; open
		// networks, unreadable, null or short passwords keep the one-line row. For example, a
		// readable 12-character password gets list_row13 and an 8-character one gets list_row6.
		if (ssid.isSecurityOpen() || !wifi.getPasswdRedeable() || ssid.getPasswd() == null  || ssid.getPasswd().length() <= 10)
		{
			convertView = inflater.inflate( R.layout.list_row6, null );
			
			iconLeft = (ImageView) convertView.findViewById(R.id.listRow6_iconLeft);
			iconRight = (ImageView) convertView.findViewById(R.id.listRow6_iconRight);
			
			textViewTop = (TextView) convertView.findViewById(R.id.listRow6_textLeft);
			textViewBottom = (TextView) convertView.findViewById(R.id.listRow6_textRight);
		}
		else
		{
			convertView = inflater.inflate( R.layout.list_row13, null );
			
			iconLeft = (ImageView) convertView.findViewById(R.id.listRow13_iconLeft);
			iconRight = (ImageView) convertView.findViewById(R.id.listRow13_iconRight);
			
			textViewTop = (TextView) convertView.findViewById(R.id.listRow13_textTop);
			textViewBottom = (TextView) convertView.findViewById(R.id.listRow13_textBottom);
		}
		
		// The right icon is not set here because each branch below decides it, and open networks
		// hide it.
		iconLeft.setVisibility( View.GONE );
		
		textViewTop.setTypeface(Fonts.getInstance( convertView.getContext() ).getVerdanaFont());
		textViewTop.setText(convertView.getContext().getResources().getString( R.string.activityWTAdvanced_passwd ));
		textViewTop.setVisibility( View.VISIBLE );
		
		textViewBottom.setTypeface(Fonts.getInstance( convertView.getContext() ).getVerdanaBoldFont());
		// There are three outcomes: an open network gets a red label and no icon, a readable
		// password is shown as is, and otherwise a fixed not-readable message appears.
		if ( ssid.isSecurityOpen() )
		{
			textViewBottom.setText(convertView.getContext().getResources().getString( R.string.activityWTAdvanced_abierta ));
			textViewBottom.setTextColor(convertView.getResources().getColor( R.color.red ));
			textViewBottom.setVisibility( View.VISIBLE );
			iconRight.setVisibility( View.GONE );
		}
		else
		{
			if ( wifi.getPasswdRedeable() )
			{
				textViewBottom.setText(ssid.getPasswd());
				textViewBottom.setTextColor(convertView.getResources().getColor( R.color.listview_detail_text ));
				textViewBottom.setVisibility( View.VISIBLE );
				iconRight.setVisibility( View.VISIBLE );
			}
			else
			{
				textViewBottom.setText(convertView.getContext().getResources().getString( R.string.activityWTAdvanced_passwdnoredeable ));
				textViewBottom.setTextColor(convertView.getResources().getColor( R.color.listview_detail_text ));
				textViewBottom.setVisibility( View.VISIBLE );
				iconRight.setVisibility( View.VISIBLE );
			}
		}
		
		return convertView;
	}
	
	@SuppressLint("InflateParams")
	private View getTitleNombreView(LayoutInflater inflater, int stringId)
	{
		// Plain header used for positions 0 and 5, with no click handling.
		View convertView = inflater.inflate( R.layout.list_row_title1, null );
		
		TextView textView = (TextView) convertView.findViewById(R.id.listRowTitle1_text);
		textView.setTypeface(Fonts.getInstance( convertView.getContext() ).getTrebucBoldFont());
		textView.setText( stringId );
		
		return convertView;
	}
	
	@SuppressLint("InflateParams")
	private View getTitleSeguridad(LayoutInflater inflater)
	{
		View convertView = inflater.inflate( R.layout.list_row_title2, null );
		
		TextView textView = (TextView) convertView.findViewById(R.id.listRowTitle2_text);
		textView.setTypeface(Fonts.getInstance( convertView.getContext() ).getTrebucBoldFont());
		textView.setText(convertView.getResources().getString( R.string.activityWTAdvanced_seguridad ));
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.listRowTitle2_icon);
		// Because the listener field is read at tap time, a listener set after this view was built
		// still receives the click.
		icon.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if ( listener != null )
				{
					listener.onMoreInfoClicked();
				}
			}
		});
		
		return convertView;
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// The recycled convertView is ignored and a new row is built, since each position uses its
		// own layout.
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
		switch(position)
		{
			case 0:
				convertView = getTitleNombreView(inflater, R.string.activityWTAdvanced_ssid_title);
				break;
			
			case 1:
				convertView = getSSIDView(inflater);
				break;
				
			case 2:
				convertView = getTitleSeguridad(inflater);
				break;
			
			case 3:
				convertView = getNormalCell(inflater,  R.string.activityWTAdvanced_seguridad, ssid.getSecType());
				break;
				
			case 4:
				convertView = getPasswdView(inflater);
				break;
			
			case 5:
				convertView = getTitleNombreView(inflater, R.string.activityWTAdvanced_channel_title);
				break;
				
			case 6:
				// A channel of 0 is shown as AUTO and any other value as its number, so channel 6
				// becomes "6".
				convertView = getNormalCell(inflater, R.string.activityWTAdvanced_channel, wifi.getChannel() == 0 ? "AUTO" : "" + wifi.getChannel());
				break;
				
			default:
				// Reached only for positions beyond the seven counted rows.
				convertView = null;
				break;
		}
		
		return convertView;
	}
	
	/**
	 * Registered through setOnMoreInfoClickListener and called with no arguments when the icon on
	 * the security header is tapped.
	 */
	public interface OnMoreInfoClickListener
	{
		public void onMoreInfoClicked();
	}
}
