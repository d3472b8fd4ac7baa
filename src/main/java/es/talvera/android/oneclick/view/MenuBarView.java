package es.talvera.android.oneclick.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.enums.menu.MenuOptionType;
import es.talvera.android.oneclick.pojo.menu.MenuOption;
import es.talvera.android.oneclick.singleton.MenuBar;
import es.talvera.android.oneclick.singleton.Session;
import es.talvera.android.oneclick.util.AppFeatures;
import es.talvera.android.oneclick.util.ScreenUtils;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class MenuBarView extends LinearLayout implements View.OnClickListener, MenuBarItemView.OnSubmenuOptionClickedListener {

	// Class variables
	private final Object lock = new Object();
	
	// Content variables
	private LinearLayout menuBarContent;
	private HorizontalScrollView menuBarScroll;
	
	// Status variables
	private Integer currentPage;
	private Integer totalPages;
	private Integer lastScrollPosition;
	private Boolean isScrollerRunning;
	
	private MenuOption currentOption;
	
	// Layout variables
	private Integer iconsPerPage;
	
	/**
	 * Observer to track currentOption changes
	 */
	private Observable onOptionChangedObservable = new Observable() {

		@Override
		public boolean hasChanged() {
			// Always reporting a change, and setting it in notifyObservers below, lets every
			// notifyObservers call reach the observers whichever of the two the runtime reads.
			return true;
		}

		@Override
		public void notifyObservers(Object arg) {
			// A JVM's notifyObservers reads the changed flag, not hasChanged()
			setChanged();
			super.notifyObservers(arg);
		}
		
	};
	
	public void addObserver(Observer obs) {
		onOptionChangedObservable.addObserver(obs);
	}
	
	public void removeObserver(Observer obs) {
		onOptionChangedObservable.deleteObserver(obs);
	}
	
	// To catch left and right icon clicks
	@Override
	public void setOnClickListener(OnClickListener onClickListener){
		if (AppFeatures.FEATURE_SIDE_PANEL) {
			findViewById(R.id.viewMenubarLeftIcon).setOnClickListener(onClickListener);
		} else {
			findViewById(R.id.viewMenubarLeftIcon).setVisibility(View.GONE);
		}
		findViewById(R.id.viewMenubarRightIcon).setOnClickListener(onClickListener);
	}
	
	// Common init
	{
		// Instance initializers run after super(...) returns in each constructor, so every
		// constructor inflates the layout exactly once.
		init();
	}
	
	/**
	 * @see android.view.View#View(Context)
	 */
	public MenuBarView(Context context) {
		super(context);
	}
	
	/**
	 * @see android.view.View#View(Context, AttributeSet)
	 */
	public MenuBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * @see android.view.View#View(Context, AttributeSet, int)
	 */
	public MenuBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Initializes this component
	 */
	private void init() {
		View.inflate(getContext(), R.layout.view_menubar, this);
		this.menuBarContent = (LinearLayout) findViewById(R.id.viewMenubarContent);
		this.menuBarScroll = (HorizontalScrollView) findViewById(R.id.viewMenubarScroll);
		this.menuBarScroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch blocks manual scrolling, so pages only change through
				// nextPage.
				return true; // Disable touch on scroller
			}
		});
		if (!isInEditMode()) { // To avoid problems on IDE preview of elements
			this.iconsPerPage = ScreenUtils.getMenuNumberIcons(getContext());
			this.currentPage = 0;
			// Ceiling division: 10 items at 4 per page gives 2, then 3 once the remainder is
			// counted. iconsPerPage must be non-zero. A menu with nothing to show still gets one
			// (blank) page.
			this.totalPages = MenuBar.getInstance().getMenu().getMenuItemsToShow().size() / iconsPerPage;
			if (MenuBar.getInstance().getMenu().getMenuItemsToShow().size() % iconsPerPage != 0 || this.totalPages == 0) {
				this.totalPages++;
			}
			this.initScroll();
		}
	}
	
	/**
	 * Initializes the horizontal scroller
	 */
	private void initScroll() {
		// Wait until container is initialized or generate initial icons in it when ready
		if (this.menuBarScroll.getWidth() == 0) {
			// Width stays 0 until the first layout pass, so this retries every 100 ms until the
			// scroller is measured.
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					initScroll();
				}
			}, 100L);
		} else {
			// In case we have more than one page, we add a fake one to control end scrolling
			if (this.totalPages > 1) {
				// The extra page holds copies of the first page's icons, so scrolling past the
				// last real page shows the same icons before jumping back. Three pages become 4.
				this.totalPages++;
			}
			// Add all menu icons in there
			this.refresh(true);
			// And we notify to the pageMenu that the selected icon has changed
			if (this.menuBarContent.getChildCount() > 0) {
				// Blank padding views are skipped; observers get the first real option as the
				// initial selection.
				for (int i = 0; i < this.menuBarContent.getChildCount(); i++) {
					if (this.menuBarContent.getChildAt(i) instanceof MenuBarItemView) {
						this.currentOption = ((MenuBarItemView) this.menuBarContent.getChildAt(i)).getMenuOption();
						this.onOptionChangedObservable.notifyObservers(this.currentOption);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Waits until the scroller is not running
	 */
	private void waitScrollerNotRunning() {
		Boolean hasToWait;
		synchronized (this.lock) {
			hasToWait = this.isScrollerRunning;
		}
		// Polls every 10 ms on the timer thread. Interrupts are swallowed and polling continues.
		while (hasToWait) {
			try {
				Thread.sleep(10L);
				synchronized (this.lock) {
					hasToWait = this.isScrollerRunning;
				}
			} catch (InterruptedException e) {}
		}
	}
	
	/** 
	 * Scrolls to next page
	 */
	public void nextPage() {
		findViewById(R.id.viewMenubarRightIcon).setVisibility(View.INVISIBLE);
		// Kept so the scroller can jump straight back to the start after the extra page.
		final Integer initScrollX = this.menuBarContent.getChildAt(0).getLeft();
		currentPage++;
		this.isScrollerRunning = false;
		this.lastScrollPosition = null;
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// We wait until scroller is not running
				waitScrollerNotRunning();
				// We scroll to right until reach the end
				final int end = menuBarContent.getChildAt(currentPage * iconsPerPage).getLeft();
				// Stops when the target page is reached or the position did not move since the
				// last tick, meaning the scroller cannot go further.
				if (menuBarScroll.getScrollX() < end && (lastScrollPosition == null || lastScrollPosition != menuBarScroll.getScrollX())) {
					isScrollerRunning = true;
					lastScrollPosition = menuBarScroll.getScrollX();					
					// Scroll 1/20 part per 10ms. Total scroll time = 200ms
					post(new Runnable() {
						@Override
						public void run() {
							// A 400 px scroller gives 20 px steps, about 20 ticks of 10 ms. The
							// step is at least 1 px and is clamped so it never passes end.
							int step = menuBarScroll.getWidth() / 20;
							if (step < 1) {
								step = 1;
							}
							if (step > end - menuBarScroll.getScrollX()) {
								step = end - menuBarScroll.getScrollX();
							}
							menuBarScroll.scrollBy(step, 0);
							synchronized (lock) {
								isScrollerRunning = false;
							}
						}
					});
				} else { // End reached!
					timer.cancel();
					// totalPages includes the extra page, so with 4 pages only reaching page 3
					// wraps back to the start.
					if (currentPage < totalPages - 1) { // Not the last page
						post(new Runnable() {
							@Override
							public void run() {
								// Show right icon
								findViewById(R.id.viewMenubarRightIcon).setVisibility(View.VISIBLE);
							}
						});
					} else { // Last page, we need to go back to the start
						// Scrolling to first page and scroll to zero
						currentPage = 0;
						// Marked as running before posting, so the wait below blocks until
						// scrollTo has actually run on the UI thread.
						isScrollerRunning = true;
						post(new Runnable() {
							@Override
							public void run() {
								menuBarScroll.scrollTo(initScrollX, 0);
								synchronized (lock) {
									isScrollerRunning = false;
								}
							}
						});						
						waitScrollerNotRunning();
						post(new Runnable() {
							@Override
							public void run() {
								// Rebuilding with false skips restoring the session's saved
								// option.
								refresh(false);
							}
						});
					}
				}
			}
		};
		// Runs first at once, then every 10 ms on the Timer's own thread. UI changes are therefore
		// sent through post.
		timer.scheduleAtFixedRate(timerTask, 0l, 10l);
	}
	
	/**
	 * Scrolls immediately to specified page
	 * 
	 * @param page desired page
	 */
	private void setScrollPage(final Integer page) {
		// A left of 0 means the icons are not laid out yet. Callers pass only page > 0, whose
		// first icon cannot sit at 0 once laid out.
		if (this.menuBarContent.getChildAt(page * iconsPerPage).getLeft() == 0) {
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					setScrollPage(page);
				}
			}, 100L);
		} else {
			this.menuBarScroll.scrollTo(this.menuBarContent.getChildAt(page * iconsPerPage).getLeft(), 0);
		}
	}
	
	/**
	 * Refresh options in the main page
	 * 
	 * @param isOnCreated
	 *            True if the application just created
	 */
	public void refresh(Boolean isOnCreated) {
		// Remove all icons to re-create them
		this.menuBarContent.removeAllViews();
		// Calculate total content width
		int totalWidth = this.menuBarScroll.getWidth();
		// Each page is exactly one viewport wide. A 480 px scroller with 4 icons per page gives
		// 120 px icons.
		totalWidth = totalWidth * this.totalPages;
		ViewGroup.LayoutParams lp = this.menuBarContent.getLayoutParams();
		lp.width = totalWidth;
		this.menuBarContent.setLayoutParams(lp);
		// Width per icon
		int iconWidth = totalWidth / (this.iconsPerPage * this.totalPages);
		// Pages loop, the fake last page is left out
		int maxPages = 0;
		// The extra page is built separately below. A single page still needs one pass.
		if (this.totalPages > 1) {
			maxPages = this.totalPages - 1;
		} else {
			maxPages = 1;
		}
		// Generate icons
		for (int page = 0; page < maxPages; page++) { // Pages loop
			// Get the first option to show
			int iconsLoop = page * this.iconsPerPage;
			// Get the last option to show
			int endLoop = (iconsLoop + this.iconsPerPage - 1);
			// The final page may be partial, so the range is clamped to the last item.
			if (endLoop > MenuBar.getInstance().getMenu().getMenuItemsToShow().size() - 1) {
				endLoop = MenuBar.getInstance().getMenu().getMenuItemsToShow().size() - 1;
			}
			// Generate empty icons at the beginning
			for (int cont = endLoop - iconsLoop + 1; cont < this.iconsPerPage; cont++) {
				View v = new View(getContext());
				LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(iconWidth, LayoutParams.WRAP_CONTENT, 1);
				v.setLayoutParams(ivLp);
				this.menuBarContent.addView(v);
			}
			// Options loop
			for (int cont = iconsLoop; cont <= endLoop; cont++) {				
				MenuBarItemView mni = new MenuBarItemView(getContext(), MenuBar.getInstance().getMenu()
						.getMenuItemsToShow().get(cont));
				LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(iconWidth, LayoutParams.WRAP_CONTENT, 1);
				mni.setLayoutParams(ivLp);
				mni.setOnClickListener(this);
				mni.setOnSubmenuOptionClickedListener(this);
				this.menuBarContent.addView(mni);
			}
		}
		if (this.totalPages > 1) { // If only one page, we don't need to enable the next page icon
			// Enable next page button
			findViewById(R.id.viewMenubarRightIcon).setVisibility(View.VISIBLE);
			// And we add initial buttons
			for (int cont = 0; cont <= this.iconsPerPage - 1; cont++) {
				MenuBarItemView mni = new MenuBarItemView(getContext(), MenuBar.getInstance().getMenu()
						.getMenuItemsToShow().get(cont));
				LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(iconWidth, LayoutParams.WRAP_CONTENT, 1);
				mni.setLayoutParams(ivLp);
				mni.setOnClickListener(this);
				mni.setOnSubmenuOptionClickedListener(this);
				this.menuBarContent.addView(mni);
			}
			// Maybe app has been refreshed from outside (change config), so automatically open the last saved
			// menu option
			if (isOnCreated && Session.getInstance().getCurrentMenuOption() != null) {
				// Page to show
				int pageToScroll;
				// Index of the icon that is a parent of the current option
				Integer iconIndex = null;
				// Child indexes include the blank views, so index / iconsPerPage gives the page.
				// The first match is on a real page, because the copies come last.
				for (int i = 0; i < this.menuBarContent.getChildCount(); i++) {
					if (this.menuBarContent.getChildAt(i) instanceof MenuBarItemView) {
						// Each category on parents list
						String idIcon = ((MenuBarItemView) this.menuBarContent.getChildAt(i)).getMenuOption().getId();
						for (String parentId : Session.getInstance().getCurrentMenuOption().getParents()) {
							if (parentId.equals(idIcon)) {
								iconIndex = i;
								break;
							}
						}
					}
					if (iconIndex != null) {
						break;
					}
				}
				// We calculate what page shows this category and we scroll to it
				if (iconIndex != null) {
					pageToScroll = iconIndex / this.iconsPerPage;
					// Page 0 is already showing, so no scroll is needed.
					if (pageToScroll != 0) {
						this.currentPage = pageToScroll;
						this.setScrollPage(pageToScroll);
					}
				}
			}
		} else {
			// Otherwise, disable next page button
			findViewById(R.id.viewMenubarRightIcon).setVisibility(View.GONE);
		}
	}

	/**
	 * Manages when user clicks on an option
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof MenuBarItemView) {
			MenuBarItemView menuBarItemView = (MenuBarItemView) v;
			MenuOption optionSelected = menuBarItemView.getMenuOption();
			// Menu options only open their spinner. Observers are not notified until a suboption
			// is picked.
			if (optionSelected.getType() == MenuOptionType.menu) {
				// Options of type menu have suboptions, so we expand the spinner
				// associated to the selected icon to perform the option selection
				menuBarItemView.getSpinner().performClick();
			} else {
				// Change option
				this.currentOption = optionSelected;
				this.onOptionChangedObservable.notifyObservers(optionSelected);
			}
		}
	}

	/**
	 * Manages suboption selection
	 */
	@Override
	public void onSubmenuOptionClicked(MenuOption suboption) {
		// Change option
		this.currentOption = suboption;
		this.onOptionChangedObservable.notifyObservers(suboption);
	}
	
	/**
	 * Getter for current option
	 * 
	 * @return the option associated to the current selected option
	 */
	public MenuOption getCurrentOption() {
		return this.currentOption;
	}
	
	/**
	 * Setter for current option
	 * 
	 * @param obs observer that must not be notified of this change
	 * @param currentOption the new current option
	 */
	public void setCurrentOption(Observer obs, MenuOption currentOption) {
		this.currentOption = currentOption;
		// The given observer is temporarily removed so it is not notified of this change
		this.onOptionChangedObservable.deleteObserver(obs);
		this.onOptionChangedObservable.notifyObservers(currentOption);
		this.onOptionChangedObservable.addObserver(obs);
	}
	
}
