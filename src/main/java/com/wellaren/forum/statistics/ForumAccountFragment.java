/*
 * Shows a forum module's account screen as two cards. The account card lists actions that depend
 * on sign-in state and the forum config, and the forum card lists forum-wide actions. Once the
 * activity exists, the fragment reads the module id from its arguments, looks up the ForumData,
 * hides both cards and starts LoadCardsTask. That task fills in a missing config and user in the
 * background, then builds fresh cards, shows them and refreshes the menu. Each card row maps its
 * action string to an activity, and sign-out clears local login state and then reloads the cards
 * through SignOutTask.
 */
package com.wellaren.forum.statistics;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.model.forum.ForumData;
import com.wellaren.task.BaseTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.itsbollywood.stars.R;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener,
		SearchView.OnQueryTextListener {
	/**
	 * Cast in onCreate; supplies themeManager, forumManager and loginStore to the fragment, the
	 * cards and both tasks.
	 */
	protected ApplicationContext context;
	/**
	 * Read from the ARG_MODULE_ID argument and passed as ARG_MODULE_ID to each activity started
	 * from this fragment.
	 */
	protected long moduleId;
	/**
	 * Last card-loading task started; the refresh item checks its status so two loads do not
	 * overlap from that path.
	 */
	private LoadCardsTask loadTask;
	/**
	 * Shared with the cards and tasks: syncAccount asks forumManager to load config and user when
	 * they are null, and sign-out sets user to null, so the cards read it again each time they are
	 * built.
	 */
	private ForumData account;
	/**
	 * Both card views are found in onActivityCreated and stay hidden until the first load has
	 * built content for them.
	 */
	private CardViewNative accountCard;
	private CardViewNative forumCard;
	/**
	 * Stays null until the menu is built; onQueryTextSubmit collapses it, and that listener is
	 * attached only on the path that set this field.
	 */
	protected MenuItem searchItem = null;
	private SearchView searchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for
		// refresh and search.
		this.setHasOptionsMenu(true);
		// The cast requires the app's application object to be an ApplicationContext; otherwise it
		// throws ClassCastException.
		this.context = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		// Only the exact string DARK selects the dark layout; any other value, including another
		// case, gives the light one.
		if (context.themeManager.theme.PrimaryBgColor.equals("DARK"))
			rootView = inflater.inflate(R.layout.forum_account_dark, null);
		else
			rootView = inflater.inflate(R.layout.forum_account_light, null);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requires arguments to be set; if the key is missing, getLong returns 0.
		this.moduleId = getArguments().getLong("ARG_MODULE_ID");
		this.account = context.forumManager.getForum(moduleId);
		// Looked up through the activity, not the inflated view, so these ids must be present in
		// the activity's view tree once the fragment view is attached.
		accountCard = (CardViewNative) getActivity().findViewById(
				R.id.card_account);
		accountCard.setVisibility(View.GONE);
		forumCard = (CardViewNative) getActivity().findViewById(
				R.id.card_forum);
		forumCard.setVisibility(View.GONE);

		// Runs on every activity creation, without the running-task check that the refresh item
		// applies.
		this.loadTask = new LoadCardsTask();
		loadTask.execute();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);

		// Any failure here, such as a null account or a missing item, is logged and skips the rest
		// of this setup.
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			searchItem = menu.findItem(R.id.menu_search);
			// Search is offered only when guests may search or a user is signed in, and only
			// inside MainActivity. Because LoadCardsTask invalidates the menu, this check runs
			// again once config and login are loaded.
			if ((account.isGuestSearchEnabled() || account.isSignedIn())) {
				if (this.getActivity() instanceof MainActivity) {
					searchItem.setVisible(true);
					searchView = (SearchView) searchItem.getActionView();
					// SearchView setup errors are logged without stopping the icon tinting below.
					try {
						searchView.setIconifiedByDefault(true);
						searchView.setQueryHint(this
								.getString(R.string.search_hint));
						SearchManager searchManager = (SearchManager) context
								.getSystemService(Context.SEARCH_SERVICE);
						// Without a search service, the view gets no searchable info, and only the
						// listeners below act on queries.
						if (null != searchManager) {
							SearchableInfo info = searchManager
									.getSearchableInfo(getActivity()
											.getComponentName());
							searchView.setSearchableInfo(info);
						}

						searchView.setOnQueryTextListener(this);
						searchView.setOnCloseListener(this);
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}

					// Icon color
					int actionbarForegroundColor = ColorUtils.getContrastColor(Color
							.parseColor(context.themeManager.theme.ActionBarBgColor));

					if (actionbarForegroundColor == Color.WHITE) {
						refreshItem
								.setIcon(R.drawable.ic_refresh_white_24dp);
						searchItem
								.setIcon(R.drawable.ic_search_white_24dp);
					} else {
						refreshItem
								.setIcon(R.drawable.ic_refresh_black_24dp);
						searchItem
								.setIcon(R.drawable.ic_search_black_24dp);
					}
				} else {
					searchItem.setVisible(false);
				}
			} else {
				searchItem.setVisible(false);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A new load starts only when none exists or the last one has finished; taps during a
			// running load are ignored.
			if (loadTask == null || loadTask.status == BaseTask.Status.FINISHED) {
				this.loadTask = new LoadCardsTask();
				loadTask.execute();

			}
			break;
		}
		// The item is always passed on to super, so the return value comes from the base class
		// even for refresh.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Forum card whose header shows the forum title and whose rows are rebuilt from the current
	 * account.
	 */
	public final class ForumInfoCard extends a_2 {

		public ForumInfoCard(Context context) {
			super(context);
		}

		@Override
		protected i a() {
			// imageUrl is not assigned here, so the header's icon view ends up hidden by the
			// empty-URL check.
			ForumCardHeader header = new ForumCardHeader(v);
			header.A = getString(R.string.forum);
			return header;
		}

		private List<c_2> items;

		@Override
		protected final void b() {
			a(false);
		}

		@Override
		protected final List<c_2> c() {
			// A new list is made on each call, so the rows reflect the account as it stands at
			// that moment.
			items = new ArrayList<c_2>();
			// People: needs the forum config and either guest access or a signed-in user
			if (account.config != null
					&& !account.isPeopleHidden()
					&& ((account.config.guestPeopleEnabled != null && account.config.guestPeopleEnabled
							.equals("1")) || account.isSignedIn())) {
				ForumCardItem item1 = new ForumCardItem(this);
				item1.label = getString(R.string.people);
				item1.action = "PEOPLE";
				item1.icon = R.drawable.ic_group_grey600_48dp;
				items.add(item1);
			}
			// Statistics is added unconditionally, so this card always has at least one row; when
			// People is shown, the order is People then Statistics.
			ForumCardItem item1 = new ForumCardItem(this);
			item1.label = getString(R.string.statistics);
			item1.action = "STATISTICS";
			item1.icon = R.drawable.ic_view_list_grey600_18dp;
			items.add(item1);
			return items;
		}

		@Override
		public final View a(c_2 card, View convertView) {
			TextView labelView = (TextView) convertView
					.findViewById(R.id.row_label);
			TextView valueView = (TextView) convertView
					.findViewById(R.id.row_value);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.icon);

			// Retrieve data
			ForumCardItem item1 = (ForumCardItem) card;

			// Rows here never set value, so the value view receives null and shows empty text.
			labelView.setText(item1.label);

			// Apply inner values
			valueView.setText(item1.value);

			imageView.setImageResource(item1.icon);

			// The same fixed tint is used under both themes, at alpha 200 of 255.
			imageView.setColorFilter(Color.argb(200, 60, 178, 239));

			return convertView;
		}

		public final class ForumCardItem extends a_3 {
			public String label;
			public String value;
			public int icon;
			public String action;

			/**
			 * The click handler is attached when the item is built and dispatches on action; an
			 * unrecognized action does nothing.
			 */
			public ForumCardItem(b_2 card) {
				super(card);
				this.a(new d_2() {
					@Override
					public void a(c_2 card) {
						ForumCardItem item = (ForumCardItem) card;
						// Both branches start their activity through the application context and
						// pass only the module id.
						if (item.action.equals("STATISTICS")) {
							Intent intent = new Intent(context,
									ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(context,
									ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						}
					}
				});
			}
		}

		public final class ForumCardHeader extends i {

			public String imageUrl;

			public ForumCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void a(View view) {
				// The null checks let this header bind to a layout that lacks the icon or title
				// view.
				if (view != null) {
					SimpleDraweeView imgView = (SimpleDraweeView) view
							.findViewById(R.id.card_header_ico);
					if (imgView != null) {
						// An empty or null URL hides the icon; AccountCardHeader shows a default
						// avatar in that case instead.
						if (TextUtils.isEmpty(imageUrl)) {
							imgView.setVisibility(View.GONE);
						} else {
							try {
								// setOldController lets Fresco reuse the view's current controller
								// when the header is bound again; autoplay off keeps animated
								// images still.
								imgView.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(imgView.getController())
										.build());
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					TextView textView = (TextView) view
							.findViewById(R.id.card_header_title);
					if (textView != null) {
						textView.setText(A);

						// The title color follows the same DARK string check used to choose the
						// layouts.
						if (context.themeManager.theme.PrimaryBgColor
								.equals("DARK"))
							textView.setTextColor(context.getResources()
									.getColor(R.color.theme_dark_title));
						else
							textView.setTextColor(context.getResources()
									.getColor(R.color.theme_light_title));
					}
				}
			}
		}

		@Override
		public int d() {
			// The row layout is chosen by theme, matching the fragment layout choice in
			// onCreateView.
			if (context.themeManager.theme.PrimaryBgColor.equals("DARK"))
				return R.layout.forum_account_cardwithlist_item_dark;
			else
				return R.layout.forum_account_cardwithlist_item_light;
		}
	}

	/**
	 * Account card whose header names the signed-in user and whose rows depend on sign-in state
	 * and forum config.
	 */
	public final class AccountCard extends a_2 {

		public AccountCard(Context context) {
			super(context);
		}

		@Override
		protected i a() {
			AccountCardHeader header = new AccountCardHeader(v);
			// The user's name and avatar are used only when signed in with a non-empty user name.
			// A signed-in user without a name gets the generic title and the default avatar.
			if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
				header.A = account.user.userName;
				header.avatarUrl = account.user.avatarUrl;
			} else
				header.A = getString(R.string.account);
			return header;
		}

		private List<c_2> items;

		@Override
		protected final void b() {
			a(false);
		}

		@Override
		protected final List<c_2> c() {
			// Example: signed out with signUpEnabled "1" gives Sign in, Sign up. Signed in with
			// messages and conversations enabled gives Messages, Conversations, Profile, Sign out.
			// Signed out with no config gives only Sign in.
			items = new ArrayList<c_2>();
			// Not signin
			if (!account.isSignedIn()) {
				AccountCardItem item1 = new AccountCardItem(this);
				item1.label = getString(R.string.sign_in);
				item1.action = "SIGNIN";
				item1.icon = R.drawable.ic_person_grey600_18dp;
				items.add(item1);
			}
			// Not signin and sign up allowed by the forum config
			if (!account.isSignedIn() && account.config != null
					&& account.config.signUpEnabled != null
					&& account.config.signUpEnabled.equals("1")) {
				AccountCardItem item1 = new AccountCardItem(this);
				item1.label = getString(R.string.sign_up);
				item1.action = "SIGNUP";
				item1.icon = R.drawable.ic_person_grey600_18dp;
				items.add(item1);
			}
			// Messages
			if (account.isSignedIn() && account.isMessageEnabled()) {
				AccountCardItem item1 = new AccountCardItem(this);
				item1.label = getString(R.string.messages);
				item1.action = "MESSAGE";
				item1.icon = R.drawable.ic_message_grey600_18dp;
				items.add(item1);
			}
			// Conversations
			if (account.isSignedIn() && account.isConversationEnabled()) {
				AccountCardItem item1 = new AccountCardItem(this);
				item1.label = getString(R.string.conversations);
				item1.action = "CONVERSATION";
				item1.icon = R.drawable.ic_message_grey600_18dp;
				items.add(item1);
			}
			// Profile
			if (account.isSignedIn()) {
				AccountCardItem item1 = new AccountCardItem(this);
				item1.label = getString(R.string.profile);
				item1.action = "PROFILE";
				item1.icon = R.drawable.ic_account_circle_grey600_48dp;
				items.add(item1);
			}
			// Sign out
			if (account.isSignedIn()) {
				AccountCardItem item1 = new AccountCardItem(this);
				item1.label = getString(R.string.sign_out);
				item1.action = "SIGNOUT";
				item1.icon = R.drawable.ic_person_grey600_18dp;
				items.add(item1);
			}

			return items;
		}

		@Override
		public final View a(c_2 card, View convertView) {
			TextView labelView = (TextView) convertView
					.findViewById(R.id.row_label);
			TextView valueView = (TextView) convertView
					.findViewById(R.id.row_value);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.icon);

			// Retrieve data
			AccountCardItem item1 = (AccountCardItem) card;

			labelView.setText(item1.label);

			// Apply inner values
			valueView.setText(item1.value);

			imageView.setImageResource(item1.icon);

			// Same fixed tint as the forum card rows, whatever the theme.
			imageView.setColorFilter(Color.argb(200, 60, 178, 239));

			return convertView;
		}

		@Override
		public int d() {
			if (context.themeManager.theme.PrimaryBgColor.equals("DARK"))
				return R.layout.forum_account_cardwithlist_item_dark;
			else
				return R.layout.forum_account_cardwithlist_item_light;
		}

		public final class AccountCardItem extends a_3 {
			public String label;
			public String value;
			public int icon;
			public String action;

			/**
			 * The handler dispatches on the row's action string; an unrecognized action does
			 * nothing.
			 */
			public AccountCardItem(b_2 card) {
				super(card);
				this.a(new d_2() {

					@Override
					public void a(c_2 card) {
						AccountCardItem item = (AccountCardItem) card;
						if (item.action.equals("MESSAGE")) {
							Intent intent = new Intent(context,
									ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (item.action.equals("CONVERSATION")) {
							Intent intent = new Intent(context,
									ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (item.action.equals("SETTINGS")) {
							Intent intent = new Intent(context,
									ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(context,
									ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (item.action.equals("PROFILE")) {
							// Re-checked because sign-out rebuilds the cards only once the forum's
							// sign-out returns. Until then a stale Profile row can still be tapped
							// after account.user has been set to null.
							if (account.isSignedIn()) {
								Intent intent = new Intent(context,
										ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME",
										account.user.userName);
								intent.putExtra("ARG_USER_ID",
										account.user.userId);
								context.startActivity(intent);
							}
						} else if (item.action.equals("SIGNIN")) {
							Intent intent = new Intent(context,
									ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Sign-in and sign-up start for result on the host activity with
							// request codes 3 and 7, so their results are delivered to that
							// activity.
							getActivity().startActivityForResult(intent, 3);
						} else if (item.action.equals("SIGNUP")) {
							Intent intent = new Intent(context,
									ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (item.action.equals("SIGNOUT")) {
							// Sign-out asks for confirmation first; No closes the dialog and
							// changes nothing.
							new AlertDialog.Builder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(
											getString(R.string.sign_out_prompt))
									.setPositiveButton(
											getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Local sign-out clears the user and the stored
													// token and secret first. The server sign-out then
													// runs off the UI thread and also clears the
													// manager's in-memory token and secret. Only
													// MainActivity has a drawer to refresh.
													account.user = null;
													context.loginStore.setLoginToken(
															account, null);
													context.loginStore.setLoginSecret(
															account, null);
													new SignOutTask()
															.execute();

													if (getActivity() instanceof MainActivity)
														((MainActivity) getActivity())
																.refreshDrawer();
												}

											})
									.setNegativeButton(getString(R.string.no),
											null).show();

						}
					}
				});
			}
		}

		public final class AccountCardHeader extends i {

			public String avatarUrl;

			public AccountCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			/**
			 * Unlike the forum header, this header never hides its icon view.
			 */
			@SuppressWarnings("deprecation")
			@Override
			public void a(View view) {
				if (view != null) {
					SimpleDraweeView imgView = (SimpleDraweeView) view
							.findViewById(R.id.card_header_ico);
					if (imgView != null) {
						try {
							// With no avatar URL, a bundled default avatar matching the theme is
							// shown.
							if (TextUtils.isEmpty(avatarUrl)) {
								if (context.themeManager.theme.PrimaryBgColor
										.equals("DARK"))
									imgView.setController(Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
											.setAutoPlayAnimations(false)
											.setOldController(imgView.getController())
											.build());
								else
									imgView.setController(Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
											.setAutoPlayAnimations(false)
											.setOldController(imgView.getController())
											.build());
							} else {
								imgView.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(imgView.getController())
										.build());
							}
						} catch (Exception ex) {
							// Image setup failures are logged, and the title below is still bound.
							ErrorLogger.log(ex);
						}

					}

					TextView textView = (TextView) view
							.findViewById(R.id.card_header_title);
					if (textView != null) {
						textView.setText(A);

						if (context.themeManager.theme.PrimaryBgColor
								.equals("DARK"))
							textView.setTextColor(context.getResources()
									.getColor(R.color.theme_dark_title));
						else
							textView.setTextColor(context.getResources()
									.getColor(R.color.theme_light_title));
					}
				}
			}
		}
	}

	/**
	 * Removes the progress bar only when its fade-out ends, so it stays visible while fading.
	 */
	final class HideProgressListener implements Animation.AnimationListener {
		private ProgressBar progressBar = null;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE also frees the space the bar took in the layout.
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads whatever the account lacks in the background, then replaces the content of both card
	 * views on completion.
	 */
	private final class LoadCardsTask extends BaseTask {

		@Override
		protected final void onPostExecute(Object result) {
			// Skips all UI work if the fragment was detached during the load, because getString,
			// getActivity and getView need an attached fragment.
			if (isAdded()) {
				// It is active
				AccountCard accountCard = new AccountCard(context);
				accountCard.w();
				// The first load sets the card; a view that already holds a card receives the new
				// one through a instead of setCard.
				if (ForumAccountFragment.this.accountCard.getCard() != null)
					ForumAccountFragment.this.accountCard
							.a(accountCard);
				else
					ForumAccountFragment.this.accountCard
							.setCard(accountCard);
				ForumAccountFragment.this.accountCard
						.setVisibility(View.VISIBLE);

				ForumInfoCard card = new ForumInfoCard(context);
				card.w();
				if (forumCard.getCard() != null)
					forumCard.a(card);
				else
					forumCard.setCard(card);
				forumCard.setVisibility(View.VISIBLE);
				// Search shows by config and sign-in, both known only now
				getActivity().supportInvalidateOptionsMenu();

				// The progress bar fades out instead of disappearing at once. A missing progress
				// view throws, and the exception is logged.
				try {
					if (getView() != null) {
						ProgressBar progressBar = (ProgressBar) getView()
								.findViewById(R.id.progress);
						Animation outAnimation = AnimationUtils.loadAnimation(
								getActivity(), R.anim.fade_out_fast);
						outAnimation
								.setAnimationListener(new HideProgressListener(
										progressBar));
						progressBar.startAnimation(outAnimation);

					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}

		@Override
		protected final Object doInBackground() {
			// onPostExecute does not read this result, so a failed sync still rebuilds the cards
			// from whatever the account holds.
			return syncAccount();
		}

		@Override
		protected final void onCancelled() {

		}

		private Boolean syncAccount() {
			Boolean result = true;
			try {
				// Config is fetched only while it is null, so later loads reuse it.
				if (account.config == null) {
					context.forumManager.loadConfig(moduleId);
				}
				// Runs only while no user is known. It restores the stored token and secret into
				// the manager if it has no login, then loads the user. After sign-out this path
				// runs again, now with the cleared stored values.
				if (account.user == null) {
					if (!context.forumManager.hasLogin())
						context.forumManager.setLogin(
								context.loginStore.getLoginToken(account),
								context.loginStore
										.getLoginSecret(account));
					context.forumManager.loadUser(moduleId);
				}
			} catch (Exception ex) {
				// An exception stops the remaining steps; for example, a failed config load also
				// skips loading the user.
				ErrorLogger.log(ex);
				result = false;
			}

			return result;
		}

		@Override
		protected final void onPreExecute() {
			try {
				// If the view does not exist yet, getView returns null; the resulting exception is
				// logged and the progress bar is left as it is.
				getView().findViewById(R.id.progress)
						.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Server-side sign-out, followed by a reload of the cards for the signed-out account.
	 */
	private final class SignOutTask extends BaseTask {

		private boolean signedOut;

		@Override
		protected final void onPostExecute(Object result) {
			try {
				// Nothing is reloaded if the fragment was detached while signing out.
				if (!isAdded())
					return;
				// Rebuild the cards for the signed-out account
				loadTask = new LoadCardsTask();
				loadTask.execute();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final Object doInBackground() {
			// The manager's token and secret are cleared whatever signOut returns, as long as it
			// returns normally.
			this.signedOut = context.forumManager.signOut(moduleId);

			context.forumManager.loginToken = null;
			context.forumManager.loginSecret = null;
			return null;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPreExecute() {

		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 triggers a reload, whatever the resultCode; any other code only
		// reaches super.
		if (requestCode == 111) {
			this.loadTask = new LoadCardsTask();
			loadTask.execute();
		}
	}
	@Override
	public boolean onClose() {
		// Returning false leaves closing to the SearchView's default behaviour.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// There is no live filtering; text changes are left to default handling.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The search activity starts through the application context with the module id and the
		// query. Collapsing the item then returns the action bar to icons, and returning true
		// marks the submit as handled.
		Intent intent = new Intent(context, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		context.startActivity(intent);
		searchItem.collapseActionView();
		return true;
	}
}
