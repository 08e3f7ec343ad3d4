/*
 * Hosts the main screen: a drawer switches between two app-card lists and, when the pro check
 * passes, a group list, all filled from one retained loader fragment. Each onResume registers a
 * local receiver and starts an asynchronous shell check for root (and for a password if protection
 * is on). The answer comes back as a local broadcast, which either swaps in a no-root or password
 * fragment or calls onReady to enable the drawer. Package changes and progress events from the
 * cards reach the same receiver and end in refreshCards. The selected drawer item and spinner
 * state are kept in the saved bundle across recreation.
 */
package com.fenroza.aqlib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.view.CardView;

import java.util.ArrayList;

public class Main extends Activity implements AppCardsLoaderFragment.Listener {

	/**
	 * Public so other code can post it; the receiver reads a "packages" string list and an
	 * "action" int, compared against Freezer's enable and disable values.
	 */
	public static final String ACTION_PACKAGES_CHANGED = "action.fenroza.PACKAGES_CHANGED";
	private static final String ACTION_ROOT_AVAILABLE = "action.fenroza.ROOT_AVAILABLE";

	private static final String ACTION_UPDATE_PROGRESS = "action.fenroza.UPDATE_PROGRESS";

	/**
	 * Request codes handled in onActivityResult; a successful 102 leads straight to 104, so a new
	 * group goes on to app selection.
	 */
	public static final int RETURN_FROM_SETTINGS = 101;
	public static final int RETURN_FROM_ADD_GROUP = 102;
	public static final int RETURN_FROM_EDIT_GROUP = 103;
	public static final int RETURN_FROM_EDIT_GROUP_APPS = 104;
	/**
	 * Values of the "card" extra on a finished progress broadcast, naming the card the receiver
	 * hides; 0 hides none.
	 */
	private static final int CARD_AUTOQUARANTINE = 1;
	private static final int CARD_UNINSTALLFREE = 2;

	/**
	 * Drawer position: 0 the system_apps list, 1 the quarantine list, 2 groups; restored in
	 * onCreate and reselected in onReady.
	 */
	private int mSelectedItem = 0;
	/**
	 * Whether the title-bar spinner shows; saved so a recreated activity shows it again before
	 * anything loads.
	 */
	private boolean mShowProgress = false;
	/**
	 * Set by the settings result so the next onResume skips the password check once.
	 */
	private boolean mReturnFromSettings = false;
	private LocalBroadcastManager mLocalBroadcastManager;
	private AppCardsLoaderFragment mAppCardsLoaderFragment;
	private AppCardsFragment mLockFragment;
	private AppCardsFragment mUnlockFragment;
	private boolean mHasProVersion;
	private GroupCardsFragment mGroupViewFragment;

	private NavigationDrawer mNavigation;
	private PackageCache mPackageCache;
	private CardView mAutoQuarantineCard;
	private CardView mUninstallFreeCard;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Add-group shows only on position 2 and only with the pro check, since that drawer item
		// exists only then.
		boolean visible = mSelectedItem == 2;

		MenuItem menuItemAddGroup = menu.findItem(R.id.addGroup);
		if (menuItemAddGroup != null)
			menuItemAddGroup.setVisible(mHasProVersion && visible);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the item first, so the home button opens the drawer; only
		// unhandled items fall through.
		boolean handled = mNavigation.drawerToggle().onOptionsItemSelected(item);

		if (!handled) {
			if (item.getItemId() == R.id.addGroup) {
				Intent i = new Intent(this, GroupWizardActivity.class);
				startActivityForResult(i, RETURN_FROM_ADD_GROUP);
				handled = true;
			} else
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/** Receives events from package changes, root checks and progress updates */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each listed package is wrapped in a new AppEntry and passed to the loader as
			// disabled or enabled; any other action value is skipped. Both lists are then rebuilt,
			// not only the visible one.
			if (intent.getAction() == ACTION_PACKAGES_CHANGED) {
				ArrayList<String> packages = intent.getStringArrayListExtra("packages");

				for (String packageName : packages) {
					int action = intent.getIntExtra("action", 0);
					if (action == Freezer.ACTION_DISABLE)
						mAppCardsLoaderFragment.onDisabledApp(new AppEntry(getPackageManager(), packageName));
					else if (action == Freezer.ACTION_ENABLE)
						mAppCardsLoaderFragment.onEnabledApp(new AppEntry(getPackageManager(), packageName));
				}

				refreshCards(true);

			} else if (intent.getAction() == ACTION_ROOT_AVAILABLE) {
				// Any root answer ends the startup spinner phase. Without root the main area is
				// replaced and onReady is not called, so the drawer stays disabled.
				mShowProgress = false;

				AsyncShellResult result = intent.getParcelableExtra("result");
				if (!result.hasRootAccess) {
					setProgressBarIndeterminateVisibility(false);
					getFragmentManager().beginTransaction().replace(R.id.mainFragment, new NoRootFragment()).commit();
				} else if (result.hasPassword()) {
					// A password is needed: its prompt replaces the main area and calls onReady
					// only after the user enters it.
					setProgressBarIndeterminateVisibility(false);
					AskPasswordFragment f = AskPasswordFragment.newInstance(result.password, new AskPasswordCard.Listener() {
						@Override
						public void onEnteredPassword() {
							onReady();
						}
					});
					getFragmentManager().beginTransaction().replace(R.id.mainFragment, f).commit();
				} else
					onReady();

			} else if (intent.getAction() == ACTION_UPDATE_PROGRESS) {
				// A missing "finished" extra counts as unfinished, which keeps the spinner on.
				mShowProgress = !intent.getBooleanExtra("finished", false);
				setProgressBarIndeterminateVisibility(mShowProgress);

				/* hide card after execution is finished */
				if (!mShowProgress) {
					// A missing "card" extra reads as 0, so neither card is hidden. The cards are
					// looked up, as a recreated activity has not set up the card that reports.
					if (intent.getIntExtra("card", 0) == CARD_AUTOQUARANTINE)
						findViewById(R.id.auto_quarantine_card).setVisibility(View.GONE);
					else if (intent.getIntExtra("card", 0) == CARD_UNINSTALLFREE) {
						findViewById(R.id.uninstall_free_card).setVisibility(View.GONE);

						// remove the free app package from the list
						mAppCardsLoaderFragment.removeApp("com.fenroza.appquarantine");
					}
					// Rebuilds both lists, for example after the free package was dropped above.
					refreshCards(true);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// One process-wide manager carries every broadcast this activity sends to itself.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

		// hide the undo bar
		findViewById(R.id.list_card_undobar).setVisibility(View.GONE);

		mNavigation = new NavigationDrawer(this);

		if (savedInstanceState != null) {
			mSelectedItem = savedInstanceState.getInt("selectedItem");
			mShowProgress = savedInstanceState.getBoolean("showProgress");
		}

		// set progress activity state here to avoid flicker
		setProgressBarIndeterminateVisibility(mShowProgress);

		// load default preferences
		PreferenceManager.setDefaultValues(this, R.xml.preferences_advanced, false);
		// import legacy setting if still existing (advanced option only!)
		Settings.importLegacySettings(this);

		// load app loading fragment which persists across config changes
		mAppCardsLoaderFragment = (AppCardsLoaderFragment) getFragmentManager().findFragmentByTag(
				"AppCardsLoaderFragment");
		// Added without a view under a tag, so findFragmentByTag finds the same instance after
		// recreation.
		if (mAppCardsLoaderFragment == null) {
			mAppCardsLoaderFragment = new AppCardsLoaderFragment();
			getFragmentManager().beginTransaction().add(mAppCardsLoaderFragment, "AppCardsLoaderFragment").commit();
		}

		// load locked apps fragment
		mLockFragment = (AppCardsFragment) getFragmentManager().findFragmentByTag(
				"" + R.string.system_apps);
		// The tag is the string resource id as decimal text; when nothing is found under it, a new
		// fragment is made with argument 1.
		if (mLockFragment == null)
			mLockFragment = AppCardsFragment.newInstance(1);

		// load unlocked apps fragment
		mUnlockFragment = (AppCardsFragment) getFragmentManager().findFragmentByTag(
				"" + R.string.quarantine);
		if (mUnlockFragment == null)
			mUnlockFragment = AppCardsFragment.newInstance(2);

		// Read once per creation; decides whether the groups fragment and drawer item exist.
		mHasProVersion = Versions.isPro(this);

		// load group view item
		if (mHasProVersion) {
			mGroupViewFragment = (GroupCardsFragment) getFragmentManager().findFragmentByTag(
					"" + R.string.groups);
			if (mGroupViewFragment == null)
				mGroupViewFragment = GroupCardsFragment.newInstance();
		}

		// set up drawer items
		mNavigation.setFragment(0, mLockFragment, R.string.system_apps, R.drawable.ic_action_android);
		mNavigation.setFragment(1, mUnlockFragment, R.string.quarantine, R.drawable.ic_action_lock_closed);
		// Position 2 is registered only with the pro check, matching the add-group menu rule.
		if (mHasProVersion)
			mNavigation.setFragment(2, mGroupViewFragment, R.string.groups, R.drawable.ic_action_folder_open);

		// build navigation drawer
		mNavigation.build(new NavigationDrawer.Listener() {
			@Override
			public void onClickedItem(int position) {
				// Only the chosen list is rebuilt; the other keeps its cards until a full refresh.
				mSelectedItem = position;
				refreshCards(false);
			}

			@Override
			public void onClickedMore(int position) {
				// Position 0 opens settings for a result, 1 opens about; any other position does
				// nothing.
				if (position == 0) {
					Intent i = new Intent(Main.this, SettingsActivity.class);
					startActivityForResult(i, RETURN_FROM_SETTINGS);
				} else if (position == 1) {
					Intent i = new Intent(Main.this, AboutActivity.class);
					startActivity(i);
				}
			}
		});

		// check for AutoQuarantine
		checkAutoQuarantine(savedInstanceState);
	}

	/**
	 * Both branches run the shell check asynchronously and post the result as
	 * ACTION_ROOT_AVAILABLE. The receiver therefore handles it in whatever state the activity is
	 * then in. An answer that arrives while the activity is paused reaches no receiver.
	 */
	private void checkRootAndPassword(boolean passwordOnly) {
		if (passwordOnly)
			AsyncShell.checkPassword(new AsyncShell.Listener() {
				@Override
				public void onResult(AsyncShellResult result) {
					mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_ROOT_AVAILABLE).putExtra("result", result));
				}
			});
		else
			AsyncShell.available(new AsyncShell.Listener() {
				@Override
				public void onResult(AsyncShellResult result) {
					mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_ROOT_AVAILABLE).putExtra("result", result));
				}
			});
	}

	private void checkAutoQuarantine(Bundle savedInstanceState) {
		// only show the auto quarantine card on first activity
		// creation
		if (savedInstanceState != null)
			return;

		// check from activity extras, if AutoQuarantine should be skipped
		boolean noAutoQuarantine = false;
		// The launching intent may carry "NoAutoQuarantine" to skip the card.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			noAutoQuarantine = extras.getBoolean("NoAutoQuarantine", false);

		// enable auto quarantine progress card if there is something to do
		if (!noAutoQuarantine && new Quarantine().check(getApplicationContext())) {
			// Shown only when Quarantine.check returns true. Start and finish go out as progress
			// broadcasts, and the finish is tagged CARD_AUTOQUARANTINE so the receiver hides the
			// card.
			mAutoQuarantineCard = (CardView) findViewById(R.id.auto_quarantine_card);
			mAutoQuarantineCard.setVisibility(View.VISIBLE);
			mAutoQuarantineCard.setCard(new AutoQuarantineCard(this, new AutoQuarantineCard.Listener() {
				@Override
				public void onAutoQuarantineStarted() {
					mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_UPDATE_PROGRESS).putExtra("finished", false));
				}

				@Override
				public void onAutoQuarantineFinished() {
					mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_UPDATE_PROGRESS).putExtra("finished", true)
							.putExtra("card", CARD_AUTOQUARANTINE));
				}
			}));
		}
	}

	/**
	 * Runs after root, and any password, is confirmed; since onResume repeats the root check, this
	 * can run on each resume.
	 */
	void onReady() {
		// show home icon after verifying that root is available
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// enable drawer if root is available
		mNavigation.setEnabled();

		// load last selected drawer item again
		mNavigation.select(mSelectedItem);

		// show UninstallFreeCard if appropriate
		if (askRemoveFreeVersionAfterPurchase()) {
			mUninstallFreeCard = (CardView) findViewById(R.id.uninstall_free_card);
			mUninstallFreeCard.setVisibility(View.VISIBLE);
			mUninstallFreeCard.setCard(new UninstallFreeCard(this, new UninstallFreeCard.Listener() {
				@Override
				public void onStarted() {
					mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_UPDATE_PROGRESS).putExtra("finished", false));
				}

				@Override
				public void onFinished() {
					mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_UPDATE_PROGRESS).putExtra("finished", true)
							.putExtra("card", CARD_UNINSTALLFREE));
				}
			}));
		}
	}

	/** returns true if we need to ask the user about deleting the free version */
	private boolean askRemoveFreeVersionAfterPurchase() {
		boolean uninstallFreeApp = false;

		// do not ask for uninstall on devices where the pro
		// version is not available
		if (Helper.askRemovalAfterPurchase(this) && Versions.isPro(this)) {
			// Each package flag stays false when the lookup throws NameNotFoundException; the
			// result is true only if both packages are installed.
			boolean hasProVersion = false;
			try {
				getPackageManager().getApplicationInfo("com.fenroza.appquarantinepro", 0);
				hasProVersion = true;
			} catch (PackageManager.NameNotFoundException e) {
			}

			boolean hasFreeVersion = false;
			try {
				getPackageManager().getApplicationInfo("com.fenroza.appquarantine", 0);
				hasFreeVersion = true;
			} catch (PackageManager.NameNotFoundException e) {
			}

			uninstallFreeApp = hasProVersion && hasFreeVersion;
		}

		return uninstallFreeApp;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so broadcasts only reach a resumed
		// activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PACKAGES_CHANGED);
		filter.addAction(ACTION_ROOT_AVAILABLE);
		filter.addAction(ACTION_UPDATE_PROGRESS);
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);

		// check password if protection is enabled
		if (!mReturnFromSettings && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_protection_enabled", false))
			checkRootAndPassword(true);
		// Clears the one-shot flag from the settings result, so later resumes check the password
		// again.
		mReturnFromSettings = false;

		// refresh app list
		mAppCardsLoaderFragment.refresh();

		// always ask for root status when entering the activity
		checkRootAndPassword(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer toggle after onCreate's state restore has finished.
		mNavigation.sync();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mNavigation.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RETURN_FROM_SETTINGS:
			// return from settings
			// refresh apps only if required, because there is nothing else
			// to do here
			mReturnFromSettings = true;
			// The flag is cleared before refreshing, so one settings change causes one reload.
			if (Helper.getNeedRefreshApps(this)) {
				Helper.needRefreshApps(this, false);
				mAppCardsLoaderFragment.refresh();
			}
			break;
		case RETURN_FROM_ADD_GROUP:
			// continue with choosing the apps of the new group
			if (resultCode == RESULT_OK) {
				// The new group's id goes on with deleteOnCancel, so cancelling app selection
				// removes the group that was just created.
				Intent i = new Intent(this, ManageGroupAppsActivity.class);
				i.putExtra("id", data.getLongExtra("id", 0));
				i.putExtra("deleteOnCancel", true);
				startActivityForResult(i, RETURN_FROM_EDIT_GROUP_APPS);
			}
			break;
		case RETURN_FROM_EDIT_GROUP:
			// update groups list on returning to groups view
			mGroupViewFragment.refresh();
			break;
		case RETURN_FROM_EDIT_GROUP_APPS:
			// On cancel the group is removed only if the returned data carries deleteOnCancel; a
			// missing id reads as 0.
			if (resultCode == RESULT_CANCELED) {
				boolean deleteOnCancel = data.getBooleanExtra("deleteOnCancel", false);

				if (deleteOnCancel) {
					// back from add group
					long groupId = data.getLongExtra("id", 0);
					GroupsDatabase db = new GroupsDatabase(this);
					db.open(true);
					db.removeGroup(groupId);
					db.close();
				}
			}

			// update groups list on returning to groups view
			mGroupViewFragment.refresh();
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read back in onCreate.
		outState.putInt("selectedItem", mSelectedItem);
		outState.putBoolean("showProgress", mShowProgress);
	}

	void refreshCards(boolean refreshAll) {
		// With refreshAll both lists are rebuilt; otherwise only the list at the selected
		// position, so on position 2 neither list is rebuilt.
		if (mSelectedItem == 0 || refreshAll)
			mLockFragment.addCards(mAppCardsLoaderFragment.installedAppCards());

		if (mSelectedItem == 1 || refreshAll)
			mUnlockFragment.addCards(mAppCardsLoaderFragment.disabledAppCards());
	}

	/** The older screens' package lists. */
	PackageCache getPackageCache() {
		// Created on the first call and reused after that.
		if (mPackageCache == null)
			mPackageCache = new PackageCache(this);
		return mPackageCache;
	}

	@Override
	public void onCardsReady() {
		// The loader has finished: the spinner goes off and both lists are rebuilt from its cards.
		mShowProgress = false;
		setProgressBarIndeterminateVisibility(false);
		refreshCards(true);
	}
}
