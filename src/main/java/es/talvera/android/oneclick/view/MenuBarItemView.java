/*
 * A menu bar entry that shows an icon and a label, plus a spinner of sub-options when the menu
 * option has any. While attached, it registers as an observer of a MenuBarView found four parents
 * up the view tree. Each notification carries the selected MenuOption, or null for none, and
 * switches the entry between its on and off icons and label states. Icons are decoded from an
 * icons folder in the app's private files directory, and the on icon is optionally tinted. Picking
 * a spinner row reports the matching sub-option to a listener.
 */
package es.talvera.android.oneclick.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.enums.menu.MenuOptionType;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.singleton.Fonts;
import es.talvera.android.oneclick.util.AppFeatures;
import es.talvera.android.oneclick.util.ScreenUtils;
import es.talvera.android.oneclick.view.adapter.SubmenuAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.IOUtils;

public class MenuBarItemView extends LinearLayout implements Observer, AdapterView.OnItemClickListener {

	public interface OnSubmenuOptionClickedListener {
        void onSubmenuOptionClicked(MenuOption menuSubOption);
	}

	private OnSubmenuOptionClickedListener mOnSubmenuOptionClickedListener;
	private Context context;
	private MenuOption menuOption;
	private Spinner spinner;
	private SubmenuAdapter spinnerAdapter;
	private ImageView image;
	private TextView text;
	private boolean selected;
	private Drawable iconOn;
	private Drawable iconOff;

	public MenuBarItemView(Context context, MenuOption menuOption) {
		super(context);
		this.context = context;
		this.menuOption = menuOption;
		init();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		try {
			// Relies on a fixed nesting of four parents; any other ancestor type is ignored, and a
			// missing parent throws a NullPointerException, which is caught and printed.
			Object parent = getParent().getParent().getParent().getParent();
			if (parent instanceof MenuBarView) {
				((MenuBarView) parent).addObserver(this);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			// Undoes the registration from onAttachedToWindow, using the same four-level lookup.
			Object parent = getParent().getParent().getParent().getParent();
			if (parent instanceof MenuBarView) {
				((MenuBarView) parent).removeObserver(this);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Null means nothing is selected: a selected entry clears its spinner highlight and
		// switches to the off icon, while an unselected entry ignores it.
		if (data == null && this.selected) {
			if (this.spinnerAdapter != null) {
				this.spinnerAdapter.setSelectedIndex(-1);
				this.spinnerAdapter.notifyDataSetInvalidated();
			}
			this.selected = false;
			refreshViewState();
		} else {
			if (data instanceof MenuOption) {
				MenuOption selectedOption = (MenuOption) data;
				// The entry counts as selected when it is the chosen option or that option's
				// parent, so choosing a sub-option lights up its menu entry.
				boolean isSelected = (this.menuOption.equals(selectedOption) || this.menuOption.equals(selectedOption.getParent()));
				// The view is refreshed only when the selection state actually changes.
				if (isSelected != this.selected) {
					this.selected = isSelected;
					// For menu-type entries, deselecting also clears the spinner highlight; this
					// relies on spinnerAdapter having been created for such entries.
					if (!this.selected && this.menuOption.getType() == MenuOptionType.menu) {
						this.spinnerAdapter.setSelectedIndex(-1);
						this.spinnerAdapter.notifyDataSetInvalidated();
						this.selected = false;
					}
					refreshViewState();
				}
			}
		}
	}

	public void setOnSubmenuOptionClickedListener(OnSubmenuOptionClickedListener listener) {
		this.mOnSubmenuOptionClickedListener = listener;
	}

	@Override
	public boolean isSelected() {
		return this.selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		// For menu types, only the spinner highlight is cleared on deselect and the icon is not
		// refreshed; other types refresh both icon and label.
		if (this.getMenuOption().getType() == MenuOptionType.menu) {
			if (!this.selected) {
				this.spinnerAdapter.setSelectedIndex(-1);
				this.spinnerAdapter.notifyDataSetInvalidated();
			}
		} else {
			refreshViewState();
		}
	}

	private void refreshViewState() {
		this.image.setImageDrawable(this.selected ? this.iconOn : this.iconOff);
		this.text.setSelected(this.selected);
	}

	private void init() {
		// Icons are loaded before inflating; a missing file leaves the drawable null, so the
		// ImageView shows nothing.
		iconOff = loadIcon(ScreenUtils.getMenuIconName(this.getContext(), menuOption.getIcon(), false));
		String nombreFichero = ScreenUtils.getMenuIconName(this.getContext(), menuOption.getIcon(), true);
		// With the feature flag on, the on icon is tinted with the botonera_filter colour
		// resource.
		if ( AppFeatures.FEATURE_BOTONERA_FILTER ) {
			iconOn = loadColoredIcon(nombreFichero, R.color.botonera_filter);
		} else {
			iconOn = loadIcon(nombreFichero);
		}
		inflate(this.getContext(), R.layout.view_menubar_item, this);
		image = (ImageView) findViewById(R.id.viewMenubarItemIcon);
		text = (TextView) findViewById(R.id.viewMenubarItemlabel);
		image.setImageDrawable(iconOff);
		text.setSelected(false);
		text.setTypeface(Fonts.getInstance(getContext()).getVerdanaFont());
		text.setText(this.menuOption.getText());
		// Only options with sub-options get a working spinner; otherwise the spinner view from the
		// layout is hidden.
		if (!this.menuOption.getSubmenuOptionsToShow().isEmpty()) {
			spinner = (Spinner) findViewById(R.id.viewMenubarItemlabelSpinner);
            // Moves the dropdown up by 45 dp, applied only on Android N and later.
            int dropDownVerticalOffset = -ScreenUtils.getPixels(context, 45);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (dropDownVerticalOffset != 0) {
                    spinner.setDropDownVerticalOffset(dropDownVerticalOffset);
                }
            }
			spinnerAdapter = new SubmenuAdapter(this.menuOption.getSubmenuOptionsToShow());
			spinnerAdapter.setOnItemClickListener(this);
			spinner.setAdapter(spinnerAdapter);
		} else {
			findViewById(R.id.viewMenubarItemlabelSpinner).setVisibility(View.GONE);
		}
	}

	public MenuOption getMenuOption() {
		return this.menuOption;
	}

	public Spinner getSpinner() {
		return this.spinner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 is ignored, and row n maps to sub-option n - 1.
		if (position == 0) {
			return;
		}
		this.spinnerAdapter.setSelectedIndex(position);
		this.spinnerAdapter.notifyDataSetInvalidated();
		if (this.mOnSubmenuOptionClickedListener != null) {
			this.mOnSubmenuOptionClickedListener.onSubmenuOptionClicked(this.menuOption.getSubmenuOptionsToShow().get(position - 1));
		}
	}

    private Drawable loadIcon(String name) {
        Drawable drawable = null;
        if (name != null) {
            try {
                File dir = new File(getContext().getFilesDir(), "icons");
                File image = new File(dir, name);
                // A FileNotFoundException yields a null drawable; on success the stream is closed
                // after decoding.
                FileInputStream in = new FileInputStream(image);
                drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(in));
                IOUtils.closeQuietly(in);
            } catch (FileNotFoundException e) {
            }
        }
        return drawable;
    }

    private Drawable loadColoredIcon(String name, int colorResId) {
        Drawable drawable = null;
        if (name != null) {
            try {
                File dir = new File(getContext().getFilesDir(), "icons");
                File image = new File(dir, name);
                FileInputStream in = new FileInputStream(image);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                IOUtils.closeQuietly(in);
                int color = getResources().getColor(colorResId);
                drawable = new BitmapDrawable(getResources(), bitmap);
                // LightingColorFilter multiplies each channel by the colour and adds the same
                // colour, pushing the icon toward it; any exception in this block returns null.
                drawable.setColorFilter(new LightingColorFilter(color, color));
            } catch (Exception e) {
            }
        }
        return drawable;
    }

}
