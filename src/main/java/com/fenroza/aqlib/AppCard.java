/*
 * Builds a swipeable card for one app. The card has a header titled with the app's display text
 * and a popup menu in a pro or standard variant, a thumbnail whose bitmap comes from the app
 * entry, and inner text marking it as a system or user app plus its package name. Swiping disables
 * an enabled app or enables a disabled one through Freezer without a password check, and undoing
 * the swipe runs the opposite action. The listener learns of the new state only when Freezer
 * reports success. mIsInstalled is fixed at construction, so every action is chosen from the state
 * the card was created with.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.internal.base.BaseCard;

import java.util.ArrayList;

/**
 * A Card representing one application. 
 */
public class AppCard extends Card
{
	protected AppEntry mAppEntry;
	/**
	 * State at construction; nothing in this class updates it, so the card has to be rebuilt to
	 * reflect a change.
	 */
	protected Boolean mIsInstalled;
	protected PackageManager mPm;
	
	/**
	 * Told about enable and disable results; AppCardsLoaderFragment, which passes itself here,
	 * moves the entry between its enabled and disabled maps.
	 */
	protected Listener mListener;

	/**
	 * Creates a new card object representing an application
	 *
	 * @param context        Application context
	 * @param appEntry    Application object
	 * @param isInstalled    yes, if application is enabled, otherwise disabled
	 * @param listener    notified when the application gets enabled or disabled
	 */
	public AppCard(Context context, AppEntry appEntry, boolean isInstalled, Listener listener)
	{
		super(context, R.layout.app_card);
		
		mAppEntry = appEntry;
		mIsInstalled = isInstalled;
		mListener = listener;
		
		mPm = mContext.getPackageManager();
		
		CardHeader header = new AppCardHeader(getContext(), R.layout.app_card_inner_header);
		header.setTitle(mAppEntry.toString());
		
		// Pro versions get a different menu resource, and the click handler below handles items
		// from either one.
		header.setPopupMenu(Versions.isPro(mContext) ? R.menu.app_card_pro : R.menu.app_card,
			new CardHeader.OnClickCardHeaderPopupMenuListener()
			{
				@Override
				public void onMenuItemClick(BaseCard card, MenuItem item)
				{
					if (item.getItemId() == R.id.launch) {
						if (mIsInstalled) {
							Tools.launchPackage(mContext, mAppEntry.getPackageName());
						} else {
							// For a disabled app the listener is told first, then the package is
							// started through the disabled-package launch path.
							mListener.onEnabledApp(mAppEntry);
							Tools.launchDisabledPackage(mContext, mAppEntry.getPackageName(), true, true);
						}
					} else if (item.getItemId() == R.id.appinfo) Tools.showApplicationInfo(mContext, mAppEntry.getPackageName());
					else if (item.getItemId() == R.id.playstore) Tools.showGooglePlayPage(mContext, mAppEntry.getPackageName());
					else if (item.getItemId() == R.id.add_to_group)
					{
						Intent intent = new Intent(AppCard.this.mContext, GroupListActivity.class);
						// mContext need not be an Activity, since the loader passes the
						// application context, and starting an activity from a non-Activity
						// context requires FLAG_ACTIVITY_NEW_TASK.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("packageName",mAppEntry.getPackageName());
						mContext.startActivity(intent);
					}
				}
			});
		addCardHeader(header);

		CardThumbnail cardThumbnail = new CardThumbnail(mContext);
		cardThumbnail.setCustomSource(new CardThumbnail.CustomSource()
		{
			public String getTag()
			{
				return mAppEntry.getPackageName();
			}
			
			public Bitmap getBitmap()
			{
				return mAppEntry.getIcon(mContext);
			}
		});
		addCardThumbnail(cardThumbnail);

		setSwipeable(true);
		
		// The package name serves as the card id, which gives each app its own id.
		setId(mAppEntry.getPackageName());
		setOnSwipeListener(new OnSwipeListener()
		{
			@Override
			public void onSwipe(Card card)
			{
				ArrayList<String> list = new ArrayList<String>();
				list.add(mAppEntry.getPackageName());

				// Example: a card built with isInstalled true disables the app on swipe and
				// enables it again on undo; a card for a disabled app does the reverse.
				final int action = mIsInstalled ? Freezer.ACTION_DISABLE : Freezer.ACTION_ENABLE;
				Freezer.work(mContext, list, action, Freezer.FLAG_SKIPPASSWORD, new Freezer.Listener()
				{
					@Override
					public void OnFinished(boolean successful)
					{
						if (successful) {
							if (action == Freezer.ACTION_DISABLE) {
								mListener.onDisabledApp(mAppEntry);
							} else if (action == Freezer.ACTION_ENABLE) {
								mListener.onEnabledApp(mAppEntry);
							}
						}
					}

					@Override
					public void OnWrongPassword()
					{ }
				});
			}
		});
		
		setOnUndoSwipeListListener(new OnUndoSwipeListListener()
		{
			@Override
			public void onUndoSwipe(Card card)
			{
				ArrayList<String> list = new ArrayList<String>();
				list.add(mAppEntry.getPackageName());

				// The inverse of the swipe action, chosen from the same unchanged mIsInstalled.
				final int action = (!mIsInstalled) ? Freezer.ACTION_DISABLE : Freezer.ACTION_ENABLE;
				Freezer.work(mContext, list, action, Freezer.FLAG_SKIPPASSWORD, new Freezer.Listener()
				{
					@Override
					public void OnFinished(boolean successful)
					{
						if (successful) {
							if (action == Freezer.ACTION_DISABLE) {
								mListener.onDisabledApp(mAppEntry);
							} else if (action == Freezer.ACTION_ENABLE) {
								mListener.onEnabledApp(mAppEntry);
							}
						}
					}

					@Override
					public void OnWrongPassword()
					{ }
				});
			}
		});

		setBackgroundResourceId(R.drawable.card_selector_color);
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view)
	{
		TextView txt = (TextView) parent.findViewById(R.id.app_card_inner_title);
		txt.setText(mAppEntry.isSystemApp() ? R.string.system_app : R.string.user_app);
		// System apps are labelled and coloured red; user apps use the default colour.
		txt.setTextColor(mAppEntry.isSystemApp() ? mContext.getResources().getColor(R.color.red) : mContext.getResources().getColor(R.color.default_color));
		
		txt = (TextView) parent.findViewById(R.id.app_card_inner_secondaryTitle);
		txt.setText(mAppEntry.getPackageName());
	}

	@Override
	public String toString()
	{
		// The loader sorts cards by this text, ignoring case.
		return mAppEntry.toString();
	}

	public interface Listener
	{
		void onEnabledApp(AppEntry app);

		void onDisabledApp(AppEntry app);
	}
}
