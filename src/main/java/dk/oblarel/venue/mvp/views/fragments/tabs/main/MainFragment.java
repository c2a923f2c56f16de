/*
 * Renders the home tab: a presenter loads home elements, and the callback turns each one into a
 * card view that is appended to the merge adapter inherited from the swipe-to-refresh list base.
 * The floating camera button is styled only when cards exist. It takes the selected club's primary
 * colour and is shown only when the next game's start falls inside a configured time window.
 * Tapping it asks for camera permission through Dexter and launches the system video recorder,
 * whose result goes to the host activity under request code 9000.
 */
package dk.oblarel.venue.mvp.views.fragments.tabs.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.azurestorage.AzureStorageHelper;
import dk.oblarel.venue.models.appmodels.Onclick;
import dk.oblarel.venue.models.venueapi.HomeElements;
import dk.oblarel.venue.models.venueapi.NextGame;
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.models.venueapi.config.TabConfiguration;
import dk.oblarel.venue.models.venueapi.config.VideoRecorderConfig;
import dk.oblarel.venue.mvp.views.fragments.tabs.common.SwipeToRefreshListFragmentBase;
import dk.oblarel.venue.mvp.views.listitems.CountDownViewHolder;
import dk.oblarel.venue.mvp.views.listitems.NewsViewHolder;
import dk.oblarel.venue.mvp.views.listitems.NextGameViewHolder;
import dk.oblarel.venue.mvp.views.listitems.VoucherViewHolder;
import dk.oblarel.venue.mvp.views.listitems.base.BaseViewHolder;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;
import dk.oblarel.venue.utils.DateUtil;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class MainFragment extends SwipeToRefreshListFragmentBase {

    /**
     * Bundle key under which newInstance stores the tab configuration as a Parcelable.
     */
    private static final String EXTRAS_KEY_TABCONFIGURATION = "EXTRAS_KEY_TABCONFIGURATION";
    /**
     * Assigned in onCreateView; loadData dereferences it, so it relies on onCreateView having run
     * first.
     */
    private MainPresenter mPresenter;

    /**
     * Factory that passes the tab configuration through fragment arguments, which the framework
     * keeps when it recreates the fragment.
     */
    public static MainFragment newInstance(final TabConfiguration tabConfiguration) {
        final MainFragment fragment = new MainFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRAS_KEY_TABCONFIGURATION, tabConfiguration);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the base class is discarded; this fragment inflates its own
        // fragment_list layout below.
        super.onCreateView(inflater, container, savedInstanceState);

        this.mPresenter = new MainPresenter(getContext(), this);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    protected void loadData(boolean forceLoad) {
        // forceLoad is passed through unchanged; whether cached data is reused is decided by the
        // presenter.
        this.mPresenter.loadData(forceLoad);
    }

    /**
     * Rebuilds the whole list on each call, keeping the order of the given elements.
     */
    public void onHomeElementsLoaded(List<HomeElements> homeElements) {
        // Results can arrive after the fragment is detached; returning early avoids touching views
        // and calling getString without a host.
        if (!isAdded()) return;

        // Clearing first means a reload replaces the cards instead of appending duplicates.
        mMergeAdapter.clear();
        mNoElementsTextView.setVisibility(View.GONE);
        // Each element yields at most one card: the first non-null of next game, countdown, news
        // and voucher wins, in that order, and an element with none of them is skipped silently.
        for (HomeElements element : homeElements) {
            if (element.getNextgame() != null) {
                View nextgameView = new NextGameViewHolder(LayoutInflater.from(getContext())
                        .inflate(R.layout.listitem_next_game_card_view_item, null), element.getNextgame(), new BaseViewHolder.OnClickListener() {
                    @Override
                    public void onClick(Onclick clickType) {
                        try {
                            // Failures in the shared click listener are only logged as warnings,
                            // so a failing click does not propagate out of the card; the same
                            // applies to every card type below.
                            getGlobalClickListener().onClickItem(clickType);
                        } catch (Exception ex) {
                            Timber.w(ex);
                        }
                    }
                }).getView();

                mMergeAdapter.addView(nextgameView);
            } else if (element.getCountDown() != null) {
                View countdownView = new CountDownViewHolder(LayoutInflater.from(getContext())
                        .inflate(R.layout.listitem_count_down_card_view_item, null), element.getCountDown(), new BaseViewHolder.OnClickListener() {
                    @Override
                    public void onClick(Onclick clickType) {
                        try {
                            getGlobalClickListener().onClickItem(clickType);
                        } catch (Exception ex) {
                            Timber.w(ex);
                        }
                    }
                }).getView();

                mMergeAdapter.addView(countdownView);
            } else if (element.getNews() != null) {
                View newsView = new NewsViewHolder(LayoutInflater.from(getContext())
                        .inflate(R.layout.listitem_news_view_item, null), element.getNews(), new BaseViewHolder.OnClickListener() {
                    @Override
                    public void onClick(Onclick clickType) {
                        try {
                            getGlobalClickListener().onClickItem(clickType);
                        } catch (Exception ex) {
                            Timber.w(ex);
                        }
                    }
                }).getView();

                mMergeAdapter.addView(newsView);
            } else if (element.getVoucher() != null) {
                View voucherView = new VoucherViewHolder(LayoutInflater.from(getContext())
                        .inflate(R.layout.listitem_voucher_view_item, null), element.getVoucher(), new BaseViewHolder.OnClickListener() {
                    @Override
                    public void onClick(Onclick clickType) {
                        try {
                            getGlobalClickListener().onClickItem(clickType);
                        } catch (Exception ex) {
                            Timber.w(ex);
                        }
                    }
                }).getView();

                mMergeAdapter.addView(voucherView);
            }
        }

        // Counted after the loop, so a list whose elements all lacked a known payload also shows
        // the empty label.
        if (mMergeAdapter.getItemCount() == 0) {
            mNoElementsTextView.setText(getString(R.string.label_no_home_elements));
            mNoElementsTextView.setVisibility(View.VISIBLE);
        } else {
            // Tint, click handler and visibility are set again on every non-empty load, so a later
            // load can hide a button shown earlier; when the list is empty this branch is skipped
            // and the button keeps its previous visibility.
            FloatingActionButton fab = getView().findViewById(R.id.fragment_list_fab);
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(ClubConfigurationService.Companion.getSelectedClub(requireContext()).getPrimaryColor())));
            initFabClickListener(fab);
            // Only the first next-game element in list order decides whether the button shows.
            NextGame nextGame = getNextGame(homeElements);
            if (shouldShowFab(nextGame)) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }


        }

        // Runs on both the empty and the non-empty path.
        onLoadDone();
    }

    /**
     * The permission check runs on each tap, not once when the listener is attached.
     */
    private void initFabClickListener(FloatingActionButton fab) {
        fab.setOnClickListener(view ->
                Dexter.withActivity(requireActivity())
                        .withPermission(Manifest.permission.CAMERA)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                // Read again at tap time, so the currently selected club's
                                // recorder settings are used.
                                VideoRecorderConfig videoRecorderConfig = ClubConfigurationService.Companion.getSelectedClub(requireContext()).getVideoRecorder();
                                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                // Quality 1 requests high quality from the recorder.
                                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                // MediaStore reads the duration limit in seconds.
                                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoRecorderConfig.getTimeLimit());
                                intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                // The recorder writes into the temporary local file created here
                                // instead of choosing its own location.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, AzureStorageHelper.createTempLocalFile(requireContext()));
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // Started from the activity, not the fragment, so the recording
                                // result reaches the activity's onActivityResult with request code
                                // 9000.
                                requireActivity().startActivityForResult(intent, 9000);
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                // On denial only a short snackbar is shown and nothing is
                                // launched.
                                Snackbar.make(requireView(), getString(R.string.label_permission_camera_denied), Snackbar.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // No rationale is shown; the request goes straight on to the
                                // system dialog.
                                token.continuePermissionRequest();
                            }
                        }).check());
    }

    /**
     * True when now lies within the window on either side of the next game's start; a missing
     * game, club or recorder config hides the button.
     */
    private boolean shouldShowFab(NextGame nextGame) {
        if (nextGame == null) {
            return false;
        }

        ClubConfiguration clubConfiguration = ClubConfigurationService.Companion.getSelectedClub(requireContext());
        if (clubConfiguration == null) return false;

        VideoRecorderConfig videoRecorderConfig = clubConfiguration.getVideoRecorder();
        if (videoRecorderConfig == null) return false;

        Integer nullableGamestartOffsetInMinutes = videoRecorderConfig.getDisplayRelativeToGamestart();

        // Default window of 120 minutes, used when the configured value is null or zero.
        int decisionGamestartOffsetInMinutes = 120;

        if (nullableGamestartOffsetInMinutes != null && nullableGamestartOffsetInMinutes != 0) {
            decisionGamestartOffsetInMinutes = nullableGamestartOffsetInMinutes;
        }

        // With the default, 120 * 60 * 1000 = 7,200,000 ms. The product is computed in int before
        // widening to long, so it stays exact only up to 35,791 minutes.
        long gamestartOffsetInMilliseconds = decisionGamestartOffsetInMinutes * 60 * 1000;

        Date gameStartTime = DateUtil.getDate(nextGame.getStartTime());
        long now = System.currentTimeMillis();

        // The absolute difference makes the window symmetric: for a 19:00 start with the default
        // window, 17:30 gives 90 minutes and shows the button, while 21:01 gives 121 minutes and
        // hides it. A negative configured value can never be met.
        long diff = Math.abs(now - gameStartTime.getTime());

        return diff <= gamestartOffsetInMilliseconds;
    }

    /**
     * Returns the first next-game payload in list order, or null when there is none.
     */
    private NextGame getNextGame(List<HomeElements> homeElements) {
        for (HomeElements homeElement : homeElements) {
            if (homeElement.getNextgame() != null) {
                return homeElement.getNextgame();
            }
        }

        return null;
    }
}
