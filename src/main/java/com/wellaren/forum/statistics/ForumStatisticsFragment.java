/*
 * Loads one forum module's statistics in the background and shows them as a card of labelled rows,
 * or shows an empty view when nothing comes back. onCreate caches the application context.
 * onActivityCreated reads the module id, looks up the forum, hides the card and the empty view,
 * and starts LoadStatisticsTask. That task's onPostExecute turns each non-null count into a
 * StatisticsItem, hands the list to a StatisticsCard, and fades out the progress bar. The refresh
 * menu item and onActivityResult start new loads, and a theme PrimaryBgColor of "DARK" selects the
 * dark layouts and colours throughout.
 */
package com.wellaren.forum.statistics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.model.forum.ForumData;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.model.StatisticsItem;
import com.wellaren.context.ApplicationContext;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.wellaren.service.forum.ServiceResult;
import com.wellaren.task.BaseTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.itsbollywood.stars.R;

import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

    /**
     * Set in onCreate. onCreateView and every later callback read it, so onCreate must run before
     * any of them.
     */
    protected ApplicationContext appContext;
    /**
     * Comes from the "ARG_MODULE_ID" argument and keys every forumManager call. Bundle.getLong
     * yields 0 when the key is absent.
     */
    protected long moduleId;
    /**
     * Looked up once in onActivityCreated. fetchStatistics checks its config on the background
     * thread to decide whether to load config first.
     */
    private ForumData forumData;
    private CardViewNative statisticsCard;
    private TextView emptyView;
    /**
     * Holds the most recent load. The refresh item checks its status so that a second load is not
     * started while this one is still running.
     */
    private LoadStatisticsTask loadTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Any PrimaryBgColor other than exactly "DARK" gets the light layout.
        if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumData = appContext.forumManager.getForum(moduleId);

        // Both views are found through the activity's view hierarchy rather than getView().
        statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        // The card stays hidden until onPostExecute decides whether the card or the empty view is
        // shown.
        statisticsCard.setVisibility(View.GONE);

        // Empty View
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        loadTask = new LoadStatisticsTask();
        loadTask.execute();
    }

    /**
     * Builds the statistics card from items: a header titled with the statistics string, and one
     * StatisticsRow per item drawn with the theme's row layout.
     */
    public final class StatisticsCard extends a_2 {

        List<StatisticsItem> items;
        private List<c_2> cards;


        public StatisticsCard(Context context) {
            super(context);

        }

        @Override
        protected final it.gmariotti.cardslib.library.a.i a() {
            // The header reads A when it binds its view, so the title has to be set here before
            // the header is returned.
            StatisticsCardHeader header = new StatisticsCardHeader(v);
            header.A = ForumStatisticsFragment.this.getString(R.string.statistics);
            return header;

        }

        @Override
        protected final void b() {
            a(false);
        }

        @Override
        protected final List<c_2> c() {
            // Init the list
            cards = new ArrayList<c_2>();

            // For each item creates a StatisticsRow
            for (StatisticsItem item : items) {
                // Rows appear in the same order as items, which onPostExecute fills in a fixed
                // order. items must be assigned before this loop runs, otherwise iterating it
                // throws.
                StatisticsRow card = new StatisticsRow(this);

                //Set information to the row
                card.title = item.title;
                card.value = item.value;
                // Every row uses the same list icon, whatever the statistic.
                card.iconRes = R.drawable.ic_view_list_grey600_18dp;

                //Add Row to cards
                cards.add(card);
            }

            return cards;
        }

        @Override
        public final int d() {
            if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public final View a(c_2 card, View view) {
            TextView textTitle = (TextView) view.findViewById(R.id.row_label);
            TextView textValue = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            StatisticsRow sRow= (StatisticsRow) card;

            //Set information to the views
            textTitle.setText(sRow.title);
            // Values longer than 20 characters are cut to their first 19 plus "...". For example,
            // a 25-character value shows as 22 characters, while a 20-character value is shown
            // whole. Clicking the row shows the full value.
            if (sRow.value.length() > 20) {
                textValue.setText(sRow.value.substring(0, 19) + "...");
            } else {
                textValue.setText(sRow.value);
            }

            //Set the icon
            icon.setImageResource(sRow.iconRes);
            // Tints the icon with a light blue at alpha 200 of 255.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        /**
         * Header that binds an optional image from imageUrl and a theme-coloured title.
         */
        public final class StatisticsCardHeader extends it.gmariotti.cardslib.library.a.i {

            public String imageUrl;

            public StatisticsCardHeader(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void a(View view) {
                if (view == null) return;


                SimpleDraweeView icon = (SimpleDraweeView)view.findViewById(R.id.card_header_ico);
                if (icon != null) {
                    // A null or empty imageUrl hides the icon, so the title keeps the space.
                    if (TextUtils.isEmpty(imageUrl)) {
                        icon.setVisibility(View.GONE);
                    } else {

                        try {
                            // Passing the old controller lets Fresco reuse it instead of building
                            // a new one each time the header is bound.
                            icon.setController(Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setAutoPlayAnimations(false)
                                    .setOldController(icon.getController()).build());
                        } catch (Exception ex) {
                            // A failed request build, such as one from a bad URI, is only logged
                            // and leaves the icon as it was.
                            ErrorLogger.log(ex);
                        }
                    }
                }
                TextView textHeader = (TextView) view.findViewById(R.id.card_header_title);
                if (textHeader != null) {
                    textHeader.setText(A);
                    if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                        textHeader.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        textHeader.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        public final class StatisticsRow extends a_3 {

            public String title;
            public String value;
            public int iconRes;

            public StatisticsRow(it.gmariotti.cardslib.library.a.b_2 parentCard) {
                super(parentCard);

                //Set a OnClick listener
                a(new d_2() {
                    @Override
                    public final void a(c_2 card) {
                        StatisticsRow sRow = (StatisticsRow) card;

                        Toast.makeText(appContext, sRow.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Shows the progress bar, fetches statistics off the UI thread, then fills the card and fades
     * the bar out.
     */
    private final class LoadStatisticsTask extends BaseTask {

        @Override
        protected final void onPreExecute() {
            try {
                // Any failure here, such as getView() returning null, is logged and the load still
                // goes ahead.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            return fetchStatistics();
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            ServiceResult<ForumStatistics> statResult = (ServiceResult<ForumStatistics>) result;
            // getString throws once the fragment is detached, so the result is dropped unless the
            // fragment is still added.
            if (!isAdded()) return;
            if (statResult != null && statResult.success && statResult.data != null)
            {
                // Uses the default locale's grouping. In an English locale, 1234567 becomes
                // "1,234,567".
                DecimalFormat format = new DecimalFormat();
                List<StatisticsItem> items = new ArrayList<StatisticsItem>();
                // Each of the six counts is added only when non-null, in a fixed order. A result
                // with every count null falls through to the empty view.
                if (statResult.data.totalThreads != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.title = getString(R.string.total_threads);
                    item.value = format.format(statResult.data.totalThreads);
                    items.add(item);
                }
                if (statResult.data.totalPosts != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.title = getString(R.string.total_posts);
                    item.value = format.format(statResult.data.totalPosts);
                    items.add(item);
                }
                if (statResult.data.totalMembers != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.title = getString(R.string.total_members);
                    item.value = format.format(statResult.data.totalMembers);
                    items.add(item);
                }
                if (statResult.data.activeMembers != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.title = getString(R.string.active_members);
                    item.value = format.format(statResult.data.activeMembers);
                    items.add(item);
                }
                if (statResult.data.totalOnline != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.title = getString(R.string.total_online);
                    item.value = format.format(statResult.data.totalOnline);
                    items.add(item);
                }
                if (statResult.data.guestOnline != null) {
                    StatisticsItem item = new StatisticsItem();
                    item.title = getString(R.string.guest_online);
                    item.value = format.format(statResult.data.guestOnline);
                    items.add(item);
                }

                if (items.size() > 0) {
                    StatisticsCard statisticsCardWithList = new StatisticsCard(appContext);
                    statisticsCardWithList.items= items;
                    statisticsCardWithList.w();

                    // The first load attaches the card with setCard. Later loads, such as a
                    // refresh, pass the new card to a(...) instead.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(statisticsCardWithList);
                    } else {
                        statisticsCard.a(statisticsCardWithList);
                    }
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // Also reached when fetchStatistics returned null after an exception, in which
                // case no toast is shown.
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // A toast appears only for a non-null, non-empty message.
                if (statResult != null && statResult.message != null && statResult.message.length() > 0)
                {
                    Toast.makeText(getActivity(), statResult.message, Toast.LENGTH_LONG).show();
                }
            }

            try {
                // FadeOutListener hides the bar only when the fade ends. If there is no view, the
                // bar is left as it was.
                if (getView() != null) {
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                    Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    fadeOutAnimation.setAnimationListener(new FadeOutListener(progressBar));
                    progressBar.startAnimation(fadeOutAnimation);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Runs on the background thread and returns null if config loading or the statistics call
         * throws, which onPostExecute treats as a failure.
         */
        private ServiceResult<ForumStatistics> fetchStatistics() {
            ServiceResult<ForumStatistics> result = null;
            try {
                // Load the module's forum data first when it is missing
                if (forumData.config == null)
                    appContext.forumManager.loadConfig(moduleId);

                result = appContext.forumManager.getForumStatistics(moduleId);

            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
            return result;
        }
    }

    /**
     * Sets the given progress bar to GONE once its fade-out animation ends. The other callbacks do
     * nothing.
     */
    final class FadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            // Picks a white or black refresh icon by the contrast colour of the action bar
            // background. A colour string that Color.parseColor rejects throws, is logged, and
            // leaves the menu's own icon.
            int color = ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor));
            if (color == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_refresh:
                // A tap while the current task is not FINISHED is ignored.
                if (loadTask == null || loadTask.status == BaseTask.Status.FINISHED) {
                    loadTask = new LoadStatisticsTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }

        // The super result is returned whether or not the refresh item was handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 111 starts a new load unconditionally, without the status check the refresh
        // item uses.
        if (requestCode == 111) {
            loadTask = new LoadStatisticsTask();
            loadTask.execute();
        }
    }
}
