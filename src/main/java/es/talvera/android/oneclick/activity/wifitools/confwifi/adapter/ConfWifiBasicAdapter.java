/*
 * Lists the basic settings of one SSID, chosen by its index in the first Wifi of the session's
 * Wifi config. Every method looks up that Wifi and SSID again from the Session singleton, so the
 * list follows the current session data and the stored index must stay valid there. getCount sizes
 * the list from the Wifi's security-readable flag and the SSID's security type. getView uses the
 * same type to decide what row 2 shows. isEnabled allows the editable rows only when the Wifi's
 * action list contains an action whose id embeds the SSID id. Rows are inflated fresh on each
 * getView call.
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
import es.talvera.android.oneclick.pojo.schamanws.Action;
import es.talvera.android.oneclick.pojo.schamanws.SSID;
import es.talvera.android.oneclick.pojo.schamanws.Wifi;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.singleton.Session;

public class ConfWifiBasicAdapter extends BaseAdapter
{
	/**
	 * This is a position in the first Wifi's SSID list, not the SSID's own id; action ids are
	 * built from SSID.getId() instead.
	 */
	private Integer ssidPosition;

	public ConfWifiBasicAdapter( Integer ssidPosition )
	{
		this.ssidPosition = ssidPosition;
	}

	public int getCount()
	{
		// The base count of three covers the SSID row, the password row and one row at position 2.
		Integer numElems = 3;

		Wifi wifi = Session.getInstance().getWifiConfig().getWifis().get(0);
		if ( !wifi.getSecReadable() )
		{
			// When security is not readable, only the SSID row at position 0 is listed.
			numElems = 1;
		}
		else
		{
			SSID ssid = wifi.getSsids().get(ssidPosition);

			String secType = ssid.getSecType();

			// Open and WEP networks get a fourth row because position 2 holds the enable or
			// improve security prompt, which pushes advanced options to position 3. For example,
			// WEP gives 3 + 1 = 4 rows, while a type such as WPA stays at 3; the WEP test ignores
			// case and matches anywhere in the text.
			if ( "abierta".equalsIgnoreCase( secType ) )
			{
				numElems += 1;
			}
			else if ( secType.toUpperCase().contains( "WEP" ) )
			{
				numElems += 1;
				// A SSID con WEP hay que mostrarle el disclaimer que tiene que activar la seguridad
			}
		}

		return numElems;
	}

	public Object getItem( int position )
	{
		return null;
	}

	public long getItemId( int position )
	{
		return position;
	}

	@Override
	public boolean isEnabled( int position )
	{
		// Starts true, so position 3 and a non-open position 2, which are both advanced-options
		// rows, stay clickable without needing an action check.
		boolean isEnabled = true;
		SSID ssid = Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(ssidPosition);
		switch ( position )
		{
			case 0:
				// Builds a probe Action whose id has X replaced by the SSID id, so id 2 gives
				// wifi_ssid2_setssid. indexOf then finds it in the Wifi's actions through
				// Action.equals.
				Action actionToCheck = new Action();
				actionToCheck.setId("wifi_ssidX_setssid".replace( "X", String.valueOf( ssid.getId() ) ));
				isEnabled = Session.getInstance().getWifiConfig().getWifis().get(0).getActions().indexOf( actionToCheck ) != -1;
				break;

			case 1:
				actionToCheck = new Action();
				actionToCheck.setId("wifi_ssidX_setsecurity".replace( "X", String.valueOf( ssid.getId() ) ));
				// The password row is editable only when setsecurity exists and the network is not
				// open; open networks reach security through the prompt at row 2 instead.
				isEnabled = Session.getInstance().getWifiConfig().getWifis().get(0).getActions().indexOf( actionToCheck ) != -1 && !"abierta".equalsIgnoreCase( ssid.getSecType() );
				break;

			case 2:
				// On an open network, row 2 is the enable-security prompt and needs the
				// setsecurity action. For any other type the default true is kept.
				if ( "abierta".equalsIgnoreCase( ssid.getSecType() ) )
				{
					actionToCheck = new Action();
					actionToCheck.setId("wifi_ssidX_setsecurity".replace( "X", String.valueOf( ssid.getId() ) ));
					isEnabled = Session.getInstance().getWifiConfig()
							.getWifis().get(0).getActions().indexOf( actionToCheck ) != -1;
				}
				break;

			case 3:
				break;

			// Positions past the largest possible count of four are never enabled.
			default:
				isEnabled = false;
		}
		return isEnabled;
	}

	@SuppressLint("InflateParams")
	private View getSSIDView(LayoutInflater inflater)
	{
		View convertView;
		ImageView iconLeft, iconRight;
		TextView textViewTop, textViewBottom;
		
		// Long SSIDs use the two-line layout
		if (Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(ssidPosition).getSsid().length() > 10)
		{
			convertView = inflater.inflate( R.layout.list_row7, null );
			
			iconLeft = (ImageView) convertView.findViewById(R.id.listRow7_iconLeft);
			iconRight = (ImageView) convertView.findViewById(R.id.listRow7_iconRight);
			
			textViewTop = (TextView) convertView.findViewById(R.id.listRow7_textTop);
			textViewBottom = (TextView) convertView.findViewById(R.id.listRow7_textBottom);
		}
		else
		{
			convertView = inflater.inflate( R.layout.list_row5, null );
			
			iconLeft = (ImageView) convertView.findViewById(R.id.listRow5_iconLeft);
			iconRight = (ImageView) convertView.findViewById(R.id.listRow5_iconRight);
			
			textViewTop = (TextView) convertView.findViewById(R.id.listRow5_textLeft);
			textViewBottom = (TextView) convertView.findViewById(R.id.listRow5_textRight);
		}
		
		iconLeft.setVisibility( View.GONE );
		iconRight.setVisibility( View.VISIBLE );
		
		textViewTop.setTypeface(Fonts.getInstance( convertView.getContext() ).getTrebucBoldFont());
		textViewTop.setText(convertView.getContext().getResources().getString( R.string.activityWTBasic_ssid ));
		textViewTop.setVisibility( View.VISIBLE );
		
		textViewBottom.setTypeface(Fonts.getInstance( convertView.getContext() ).getVerdanaBoldFont());
		textViewBottom.setTextColor(convertView.getResources().getColor( R.color.listview_detail_text ));
		textViewBottom.setText(Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(ssidPosition).getSsid());
		textViewBottom.setVisibility( View.VISIBLE );
		
		return convertView;
	}

	@SuppressLint("InflateParams")
	private View getPasswdView(LayoutInflater inflater)
	{
		View convertView;
		ImageView iconLeft, iconRight;
		TextView textViewTop, textViewBottom;
		
		SSID ssid = Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(ssidPosition);

		// The two-line layout is used only for a non-open SSID whose readable password is longer
		// than 10 characters. For example, a 16-character password gets list_row7 and a
		// 6-character one gets list_row5.
		if (!"abierta".equalsIgnoreCase( ssid.getSecType() ) && Session.getInstance().getWifiConfig().getWifis().get(0).getPasswdRedeable() && Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(ssidPosition).getPasswd().length() > 10)
		{
			convertView = inflater.inflate( R.layout.list_row7, null );
			
			iconLeft = (ImageView) convertView.findViewById(R.id.listRow7_iconLeft);
			iconRight = (ImageView) convertView.findViewById(R.id.listRow7_iconRight);
			
			textViewTop = (TextView) convertView.findViewById(R.id.listRow7_textTop);
			textViewBottom = (TextView) convertView.findViewById(R.id.listRow7_textBottom);
		}
		else
		{
			convertView = inflater.inflate( R.layout.list_row5, null );
			
			iconLeft = (ImageView) convertView.findViewById(R.id.listRow5_iconLeft);
			iconRight = (ImageView) convertView.findViewById(R.id.listRow5_iconRight);
			
			textViewTop = (TextView) convertView.findViewById(R.id.listRow5_textLeft);
			textViewBottom = (TextView) convertView.findViewById(R.id.listRow5_textRight);
		}
		
		// The right icon is left alone here because its visibility depends on the branch taken
		// below.
		iconLeft.setVisibility( View.GONE );
		
		textViewTop.setTypeface(Fonts.getInstance( convertView.getContext() ).getTrebucBoldFont());
		textViewTop.setText(convertView.getContext().getResources().getString( R.string.activityWTBasic_passwd ));
		textViewTop.setVisibility( View.VISIBLE );
		
		textViewBottom.setTypeface(Fonts.getInstance( convertView.getContext() ).getVerdanaBoldFont());
		// An open network shows a red label and hides the arrow icon. A secured network shows
		// either the password or a fixed unreadable message, and keeps the icon in both cases.
		if ( "abierta".equalsIgnoreCase( ssid.getSecType() ) )
		{
			textViewBottom.setText(convertView.getContext().getResources().getString( R.string.activityWTBasic_abierta ));
			textViewBottom.setTextColor(convertView.getResources().getColor( R.color.red ));
			textViewBottom.setVisibility( View.VISIBLE );
			iconRight.setVisibility( View.GONE );
		}
		else
		{
			if ( Session.getInstance().getWifiConfig().getWifis().get(0).getPasswdRedeable() )
			{
				textViewBottom.setText(Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(ssidPosition).getPasswd());
				textViewBottom.setTextColor(convertView.getResources().getColor( R.color.listview_detail_text ));
				textViewBottom.setVisibility( View.VISIBLE );
				iconRight.setVisibility( View.VISIBLE );
			}
			else
			{
				textViewBottom.setText(convertView.getContext().getResources().getString( R.string.activityWTBasic_passwdnoredeable ));
				textViewBottom.setTextColor(convertView.getResources().getColor( R.color.listview_detail_text ));
				textViewBottom.setVisibility( View.VISIBLE );
				iconRight.setVisibility( View.VISIBLE );
			}
		}

		return convertView;
	}

	@SuppressLint("InflateParams")
	private View getOptAvanzadasView(LayoutInflater inflater)
	{
		// Single-line row showing only a title and the arrow icon; the right-hand value text is
		// hidden.
		View convertView = inflater.inflate( R.layout.list_row5, null );
		
		ImageView iconLeft, iconRight;
		TextView textViewLeft, textViewRight;
		
		iconLeft = (ImageView) convertView.findViewById(R.id.listRow5_iconLeft);
		iconRight = (ImageView) convertView.findViewById(R.id.listRow5_iconRight);
		
		textViewLeft = (TextView) convertView.findViewById(R.id.listRow5_textLeft);
		textViewRight = (TextView) convertView.findViewById(R.id.listRow5_textRight);
		
		iconLeft.setVisibility( View.GONE );
		iconRight.setVisibility( View.VISIBLE );
		
		textViewLeft.setTypeface(Fonts.getInstance( convertView.getContext() ).getTrebucBoldFont());
		textViewLeft.setText(convertView.getContext().getResources().getString( R.string.activityWTBasic_opcavanzadas ));
		textViewLeft.setVisibility( View.VISIBLE );
		
		textViewRight.setVisibility( View.GONE );
		
		return convertView;
	}
	
	@SuppressLint("InflateParams")
	private View getHabilitarSeguridadView(LayoutInflater inflater)
	{
		// Prompt shown at row 2 for open networks: a bold title with a disclaimer below it in the
		// two-line layout.
		View convertView = inflater.inflate( R.layout.list_row7, null );
		
		ImageView iconLeft, iconRight;
		TextView textViewTop, textViewBottom;
		
		iconLeft = (ImageView) convertView.findViewById(R.id.listRow7_iconLeft);
		iconRight = (ImageView) convertView.findViewById(R.id.listRow7_iconRight);
		
		textViewTop = (TextView) convertView.findViewById(R.id.listRow7_textTop);
		textViewBottom = (TextView) convertView.findViewById(R.id.listRow7_textBottom);
		
		iconLeft.setVisibility( View.GONE );
		iconRight.setVisibility( View.VISIBLE );
		
		textViewTop.setTypeface(Fonts.getInstance( convertView.getContext() ).getTrebucBoldFont());
		textViewTop.setText(convertView.getContext().getResources().getString( R.string.activityWTBasic_habseg ));
		textViewTop.setVisibility( View.VISIBLE );
		
		textViewBottom.setTypeface(Fonts.getInstance( convertView.getContext() ).getVerdanaFont());
		textViewBottom.setText(convertView.getContext().getResources().getString( R.string.activityWTBasic_habsegdisclaimer ));
		textViewBottom.setVisibility( View.VISIBLE );
		
		return convertView;
	}
	
	@SuppressLint("InflateParams")
	private View getMejorarSeguridadView(LayoutInflater inflater)
	{
		// Prompt shown at row 2 for WEP networks; it uses the same layout and fonts as the
		// enable-security row, with different texts.
		View convertView = inflater.inflate( R.layout.list_row7, null );
		
		ImageView iconLeft, iconRight;
		TextView textViewTop, textViewBottom;
		
		iconLeft = (ImageView) convertView.findViewById(R.id.listRow7_iconLeft);
		iconRight = (ImageView) convertView.findViewById(R.id.listRow7_iconRight);
		
		textViewTop = (TextView) convertView.findViewById(R.id.listRow7_textTop);
		textViewBottom = (TextView) convertView.findViewById(R.id.listRow7_textBottom);
		
		iconLeft.setVisibility( View.GONE );
		iconRight.setVisibility( View.VISIBLE );
		
		textViewTop.setTypeface(Fonts.getInstance( convertView.getContext() ).getTrebucBoldFont());
		textViewTop.setText(convertView.getContext().getResources().getString( R.string.activityWTBasic_mejseg ));
		textViewTop.setVisibility( View.VISIBLE );
		
		textViewBottom.setTypeface(Fonts.getInstance( convertView.getContext() ).getVerdanaFont());
		textViewBottom.setText(convertView.getContext().getResources().getString( R.string.activityWTBasic_mejsegdisclaimer ));
		textViewBottom.setVisibility( View.VISIBLE );
		
		return convertView;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// convertView is replaced rather than reused, because rows at different positions, and row
		// 2 for different security types, use different layouts.
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		// The SSID is resolved once here because only row 2 needs its security type to pick a
		// builder.
		SSID ssid = Session.getInstance().getWifiConfig().getWifis().get(0).getSsids().get(ssidPosition);

		switch ( position )
		{
			case 0:
				convertView = getSSIDView(inflater);
				break;
			case 1:
				convertView = (getPasswdView(inflater));
				break;

			case 2:
				// La opcion de aumentar seguridad solo se mostrara para SSIDs WEP.
				// Para seguridades distintas a abierta se podra mostrar Opciones Avanzadas
				if ( "abierta".equalsIgnoreCase( ssid.getSecType() ) )
				{
					convertView = getHabilitarSeguridadView(inflater);
				}
				else
				if ( ssid.getSecType().toUpperCase().contains( "WEP" ) )
				{
					convertView = getMejorarSeguridadView(inflater);
				}
				else
				{
					convertView = getOptAvanzadasView(inflater);
				}
				break;

			// Reached only when getCount returned 4, meaning open or WEP networks, whose advanced
			// options move here from row 2.
			case 3:
				convertView = getOptAvanzadasView(inflater);
				break;

			default:
				// Positions past getCount are not normally requested, and null covers them.
				convertView = null;
				break;
		}

		return convertView;
	}
}
