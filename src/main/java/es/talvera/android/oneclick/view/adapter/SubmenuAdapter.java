/*
 * Backs a list with one blank leading row followed by one row per MenuOption, so adapter position
 * p shows options.get(p - 1). Each getView call inflates list_row1, wires the optional item-click
 * listener, then fills the icon and the label. The icon file is read from the app's files
 * directory under icons, under the name picked by ScreenUtils.getMenuIconName, and the selected
 * row may get a colour tint. setSelectedIndex and setOnItemClickListener only store values, so
 * they affect only rows built afterwards.
 */
package es.talvera.android.oneclick.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.AppFeatures;
import es.talvera.android.oneclick.util.ScreenUtils;
import es.talvera.android.oneclick.util.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SubmenuAdapter extends BaseAdapter {
	private List<MenuOption> options ;
	/**
	 * Adapter position of the highlighted row, counted with the blank row included; the initial -1
	 * matches no row because positions start at 0.
	 */
	private int selectedIndex = -1;
	private AdapterView.OnItemClickListener onItemClickListener;

	public SubmenuAdapter(List<MenuOption> options) {
		this.options = options;
	}

	public void setSelectedIndex(int sIndex){
		this.selectedIndex = sIndex ; 
	}
	
	@Override
	public int getCount() {
		// One extra entry for the blank row at position 0, so an empty option list still yields a
		// count of 1.
		return this.options.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// No tiene sentido
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Obtenemos el inflater del context
		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Como se trata de un custom view, tendremos que crearlo desde el inflater
		View myLayout = inflater.inflate(R.layout.list_row1, null);
		
		// Le asignamos el Listener
		if (onItemClickListener != null) {
			// A fresh row is inflated on every call rather than reusing convertView, so listeners
			// and visibility never carry over from another position. The listener gets a null
			// parent and the position as both position and id, and the blank row 0 triggers it
			// too.
			if (VersionUtils.isIceCreamSandwichOrHigher()) {
				myLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Definimos que el elemento pinchado sera el 
						// elemento en el que se produce el evento
						onItemClickListener.onItemClick(null, v, position, position);
					}
				});
			} else {
				myLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Fires on the first finger contact instead of waiting for the release of
						// a full click.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// Definimos que el elemento pinchado sera el 
							// elemento en el que se produce el evento
							onItemClickListener.onItemClick(null, v, position,
									position);
						}
						// Returning false leaves the touch unconsumed, so the event still goes on
						// to the view's other handling.
						return false;
					}
				});
			}
		}
		
		// Recuperamos los objetos usados en la presentacion del menu
		ImageView img = (ImageView) myLayout.findViewById(R.id.listRow1_icon);
		TextView txt = (TextView)myLayout.findViewById(R.id.listRow1_text);
		
		// Si la posicion es la 0, no pintamos nada
		if (position == 0) {
			// Row 0 shows neither icon nor text and, unlike the other rows, gets no fixed 48
			// height.
			hideIcon(img, txt);
		} else {
			// Invertimos el offset (-1)
			MenuOption curOption = this.options.get(position-1);
			// Compared against the raw adapter position: with selectedIndex 2, the row showing
			// options.get(1) is the selected one.
			Boolean isImageSelected = (position == selectedIndex) ;
			
			Context ctx = myLayout.getContext(); 
			
			// This branch asks for the selected icon variant (true) and tints it with the
			// botonera_filter colour, which LightingColorFilter uses as both the multiply and the
			// add value.
			if (isImageSelected && AppFeatures.FEATURE_BOTONERA_FILTER) {
				String imgName = ScreenUtils.getMenuIconName(ctx, curOption.getIcon(), true) ;
				try {
					// Obtenemos imagen
					FileInputStream in = new FileInputStream(new File(new File(ctx.getFilesDir(), "icons"), imgName));
					Bitmap imageBitmap = BitmapFactory.decodeStream(in);
					IOUtils.closeQuietly(in);
					int color = ctx.getResources().getColor(R.color.botonera_filter);
					Drawable myIcon =  new BitmapDrawable(ctx.getResources(), imageBitmap);
					// Aplicamos el filtro de color
					myIcon.setColorFilter(new LightingColorFilter(color, color));
					
					// Aplicamos la imagen
					img.setImageDrawable(myIcon);
				} catch (Exception e) {}
			}else {
				// Comprobamos el nombre de la imagen a usar
				String sImgName = ScreenUtils.getMenuIconName(myLayout.getContext(), curOption.getIcon(), isImageSelected) ;
				// A null name hides the icon and the label, but the label is made visible again
				// further down, so for positions above 0 only the icon stays hidden.
				if (sImgName != null) {
					try {
						// Obtenemos imagen
						FileInputStream in = new FileInputStream(new File(new File(myLayout.getContext().getFilesDir(), "icons"), sImgName));
						Bitmap selectedImageBitmap = BitmapFactory.decodeStream(in);
						IOUtils.closeQuietly(in);
						// Aplicamos la imagen
						img.setImageBitmap(selectedImageBitmap);
						img.setVisibility(View.VISIBLE);
					} catch (FileNotFoundException e) {
						// A missing icon file is handled the same way as a missing name.
						hideIcon(img, txt);
					}
				} else {
					hideIcon(img, txt);
				}
			}
			
			
			// Aplicamos tipo de fuente
			txt.setTypeface(Fonts.getInstance(myLayout.getContext()).getVerdanaFont());
			// texto
			txt.setText(curOption.getText());
			// Undoes any hideIcon call above for the label only.
			txt.setVisibility(View.VISIBLE);
			
			// Aplicamos LayoutParams con el alto correspondiente
			myLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenUtils.getPixels(myLayout.getContext(), 48)));
		}

		return myLayout;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		onItemClickListener = l;
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden views take no space in the row.
	 */
	private void hideIcon(ImageView icon, TextView label) {
		icon.setVisibility(View.GONE);
		label.setVisibility(View.GONE);
	}
}
