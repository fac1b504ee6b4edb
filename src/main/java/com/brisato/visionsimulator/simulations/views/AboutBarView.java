/*
 * Collapsible bar that can slide down out of sight, hosts child views in an inner content layout,
 * and shows one of three fading thumbnails chosen by a simulation's severity. init inflates the
 * layout, wires the clicks, and schedules an automatic hide five seconds later on mHandler.
 * setBarVisible drives every slide animation and cancels that pending hide. setSimulation must be
 * called before setSimulationSeverity, which does nothing while no simulation is set. Button and
 * thumbnail taps change local state first and then notify the optional AboutBarViewListener, so
 * its callbacks can read the new state through isBarVisible.
 */
package com.brisato.visionsimulator.simulations.views;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.simulations.NVSSimulation;

public class AboutBarView extends LinearLayout implements View.OnClickListener {

    /**
     * The listener may be null, as every call site checks it, and each callback runs after any
     * local state change that its click causes.
     */
    public interface AboutBarViewListener {

        public void onAboutBarViewOpenStateChange();

        public void onAboutBarShareButtonClick();

        public void onAboutBarViewOCTSizeChange();
    }

    /**
     * Turns true only at the end of init, after inflation has added the layout's own views to this
     * bar; from then on the addView and removeView overrides send children to mLinearLayoutContent
     * instead.
     */
    private boolean mIsInit = false;

    private boolean mBarIsVisible = true;

    private Button mBtnSwitch;

    private AboutBarViewListener mAboutBarViewListener;

    private LinearLayout mLinearLayoutContent;

    private LinearLayout mLinearLayoutHideable;

    private FrameLayout mFrameLayoutOCTContainer;

    private ImageView mImageViewOCT1;

    private ImageView mImageViewOCT2;

    private ImageView mImageViewOCT3;

    /**
     * The thumbnail currently faded in and, below, the resource id it shows, where 0 means none;
     * setSimulation resets both so that the next severity call always redraws.
     */
    private ImageView mCurrentOCTImageView = null;

    private int mCurrentOCTResource = 0;

    private TextView mAboutAddressTv;

    private NVSSimulation mNvsSimulation;

    /**
     * Starts false, but init never sets the container height, so the first thumbnail tap applies
     * the normal height whatever height the layout gave.
     */
    private boolean mOCTIsBig = false;

    /** Handler used to auto hide the bar. */
    private final Handler mHandler = new Handler();

    /** Auto hide stuff. */

    private Runnable mRunnableAutoHide = new Runnable() {
        @Override
        public void run() {
            // This goes through the normal setBarVisible path with the default 300 ms slide, so it
            // also nulls this runnable.
            setBarVisible(false);
        }
    };

    public AboutBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AboutBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AboutBarView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The layout is inflated into this view, so the lookups below find its children; mIsInit is
     * set only afterwards, so inflation's own addView calls reach this LinearLayout directly
     * rather than the content layout.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_about_bar, this);
        mBtnSwitch = findViewById(R.id.btnSwitch);
        Button btnShare = findViewById(R.id.btnShare);
        mLinearLayoutContent = findViewById(R.id.linearLayoutContent);
        mLinearLayoutHideable = findViewById(R.id.linearLayoutHideable);
        btnShare.setOnClickListener(this);
        mBtnSwitch.setOnClickListener(this);
        mFrameLayoutOCTContainer = findViewById(R.id.frameLayoutOCTContainer);
        mImageViewOCT1 = findViewById(R.id.imageViewOCT1);
        mImageViewOCT2 = findViewById(R.id.imageViewOCT2);
        mImageViewOCT3 = findViewById(R.id.imageViewOCT3);
        mImageViewOCT1.setOnClickListener(this);
        mImageViewOCT2.setOnClickListener(this);
        mImageViewOCT3.setOnClickListener(this);
        mAboutAddressTv = findViewById(R.id.about_bar_address);
        mIsInit = true;
        // Gives the switch button its accessibility label for the initial shown state.
        changeContentDescription();
        // Hides the bar 5000 ms after creation unless pauseAutoHide or a setBarVisible call
        // cancels it first.
        mHandler.postDelayed(mRunnableAutoHide, 5000);
    }

    public boolean isBarVisible() {
        return mBarIsVisible;
    }

    /**
     * Once any setBarVisible call has nulled the runnable, this does nothing.
     */
    public void pauseAutoHide() {
        if (mRunnableAutoHide != null) {
            mHandler.removeCallbacks(mRunnableAutoHide);
        }
    }

    /**
     * Restarts the full 5000 ms delay rather than the time that was left; it does nothing once
     * setBarVisible has nulled the runnable.
     */
    public void resumeAutoHide() {
        if (mRunnableAutoHide != null) {
            mHandler.postDelayed(mRunnableAutoHide, 5000);
        }
    }

    public void setAboutBarViewListener(AboutBarViewListener listener) {
        mAboutBarViewListener = listener;
    }

    public AboutBarViewListener getAboutBarViewListener() {
        return mAboutBarViewListener;
    }

    /**
     * Stops any fade on the thumbnail that is showing and hides it at once, then forgets it, so
     * the next setSimulationSeverity treats every slot as new.
     */
    public void setSimulation(NVSSimulation nvsSimulation) {
        if (mCurrentOCTImageView != null) {
            mCurrentOCTImageView.animate().cancel();
            mCurrentOCTImageView.setAlpha(0f);
            mCurrentOCTResource = 0;
            mCurrentOCTImageView = null;
        }
        mNvsSimulation = nvsSimulation;
    }

    /**
     * Severity picks a slot: below 33 the first thumbnail, 33 to 65 the second, and 66 or more the
     * third. For example, 50 loads the middle thumb into mImageViewOCT2. Nothing happens when the
     * chosen resource id equals the one already shown.
     */
    public void setSimulationSeverity(int severity) {
        if (mNvsSimulation != null) {
            int thumbResId;
            ImageView imageView;
            if (severity < 33) {
                // low state thumb
                thumbResId = mNvsSimulation.getLeftThumb();
                imageView = mImageViewOCT1;
            } else if (severity < 66) {
                // middle state thumb
                thumbResId = mNvsSimulation.getMiddleThumb();
                imageView = mImageViewOCT2;
            } else {
                // high state thumb
                thumbResId = mNvsSimulation.getRightThumb();
                imageView = mImageViewOCT3;
            }
            if (thumbResId != mCurrentOCTResource) {
                mCurrentOCTResource = thumbResId;
                // With the same slot and a new non-zero image, the drawable is swapped in place.
                // Otherwise the old view fades out and a non-zero image takes over the new slot; a
                // zero id leaves nothing visible while mCurrentOCTImageView still points at the
                // faded view.
                if (imageView == mCurrentOCTImageView && thumbResId != 0) {
                    mCurrentOCTImageView.setImageResource(mCurrentOCTResource);
                    mCurrentOCTImageView.animate().alpha(1f).start();
                } else {
                    if (mCurrentOCTImageView != null) {
                        mCurrentOCTImageView.animate().alpha(0f).start();
                    }
                    if (thumbResId != 0) {
                        mCurrentOCTImageView = imageView;
                        mCurrentOCTImageView.setImageResource(mCurrentOCTResource);
                        mCurrentOCTImageView.animate().alpha(1f).start();
                    }
                }
            }
        }
    }

    /**
     * Skipped when the inflated layout has no about_bar_address TextView.
     */
    public void setCopyright(int resId) {
        if (mAboutAddressTv != null) {
            mAboutAddressTv.setText(resId);
        }
    }

    @Override
    public void addView(View child) {
        // Before init finishes, children go to this LinearLayout itself; after that they go to the
        // inner content layout. Children added later, such as ones declared inside this view in a
        // layout file, therefore land in the bar's content area.
        if (mIsInit) {
            mLinearLayoutContent.addView(child);
        } else {
            super.addView(child);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mIsInit) {
            mLinearLayoutContent.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (mIsInit) {
            mLinearLayoutContent.addView(child, index);
        } else {
            super.addView(child, index);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if (mIsInit) {
            mLinearLayoutContent.addView(child, width, height);
        } else {
            super.addView(child, width, height);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (mIsInit) {
            mLinearLayoutContent.addView(child, params);
        } else {
            super.addView(child, params);
        }
    }

    @Override
    public void removeAllViews() {
        // The removal overrides use the same switch, so after init their indexes count the
        // children of mLinearLayoutContent, not the bar's own inflated views.
        if (mIsInit) {
            mLinearLayoutContent.removeAllViews();
        } else {
            super.removeAllViews();
        }
    }

    @Override
    public void removeView(View view) {
        if (mIsInit) {
            mLinearLayoutContent.removeView(view);
        } else {
            super.removeView(view);
        }
    }

    @Override
    public void removeViewAt(int index) {
        if (mIsInit) {
            mLinearLayoutContent.removeViewAt(index);
        } else {
            super.removeViewAt(index);
        }
    }

    @Override
    public void removeViews(int start, int count) {
        if (mIsInit) {
            mLinearLayoutContent.removeViews(start, count);
        } else {
            super.removeViews(start, count);
        }
    }

    private void shareAction() {
        if (mAboutBarViewListener != null) {
            mAboutBarViewListener.onAboutBarShareButtonClick();
        }
    }

    private void switchBarVisible() {
        setBarVisible(!mBarIsVisible);
    }

    /**
     * The label names the action the switch will perform next, matching mBarIsVisible.
     */
    private void changeContentDescription() {
        if (mBarIsVisible) {
            mBtnSwitch.setContentDescription(getContext().getString(R.string.hide_about_bar));
        } else {
            mBtnSwitch.setContentDescription(getContext().getString(R.string.show_about_bar));
        }
    }

    public void setBarVisible(boolean barVisible) {
        setBarVisible(barVisible, false);
    }

    /**
     * Stores the state and cancels the auto hide for good by nulling its runnable. Then it slides
     * the whole bar: showing returns translationY to 0, and hiding moves the bar down by the
     * hideable section's height plus one pixel, so 240 px gives 241. The duration is 300 ms, or 0
     * when immediate.
     */
    public void setBarVisible(final boolean barVisible, final boolean immediate) {
        mBarIsVisible = barVisible;
        changeContentDescription();
        mHandler.removeCallbacks(mRunnableAutoHide);
        mRunnableAutoHide = null;
        int viewHeight = 0;
        if (mBarIsVisible) {
            mBtnSwitch.setBackgroundResource(R.drawable.arrowdown);
            animate().translationY(0).setDuration((immediate) ? 0 : 300).start();
        } else {
            mBtnSwitch.setBackgroundResource(R.drawable.arrowup);
            viewHeight = mLinearLayoutHideable.getHeight();
            if (viewHeight == 0) {
                // not laid out yet: retry once the height is known
                final ViewTreeObserver vto = mLinearLayoutHideable.getViewTreeObserver();
                if (vto.isAlive()) {
                    // The listener removes itself on the first layout pass before retrying, so the
                    // retry runs once; below API 16 the older removal method is used. If the
                    // observer is no longer alive, no retry is scheduled.
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mLinearLayoutHideable.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                mLinearLayoutHideable.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            setBarVisible(barVisible, immediate);
                        }
                    });
                }
            } else {
                animate().translationY(viewHeight + 1).setDuration((immediate) ? 0 : 300).start();
            }
        }
    }

    /**
     * Returns the same value as isBarVisible.
     */
    public boolean hasBarVisible() {
        return mBarIsVisible;
    }

    private void switchOCTSize() {
        changeOCTSize(!mOCTIsBig);
    }

    /**
     * The big state uses otc_height_normal and the small one otc_height_small; setting the edited
     * params back makes the container lay out again.
     */
    private void changeOCTSize(boolean isBig) {
        mOCTIsBig = isBig;
        if (mOCTIsBig) {
            ViewGroup.LayoutParams layoutParams = mFrameLayoutOCTContainer.getLayoutParams();
            layoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.otc_height_normal);
            mFrameLayoutOCTContainer.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = mFrameLayoutOCTContainer.getLayoutParams();
            layoutParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.otc_height_small);
            mFrameLayoutOCTContainer.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        // Each tap updates state before notifying the listener, and taps on any of the three
        // thumbnails share one size toggle.
        switch (v.getId()) {
        case R.id.btnShare:
            shareAction();
            break;
        case R.id.btnSwitch:
            switchBarVisible();
            if (mAboutBarViewListener != null) {
                mAboutBarViewListener.onAboutBarViewOpenStateChange();
            }
            break;
        case R.id.imageViewOCT1:
        case R.id.imageViewOCT2:
        case R.id.imageViewOCT3:
            switchOCTSize();
            if (mAboutBarViewListener != null) {
                mAboutBarViewListener.onAboutBarViewOCTSizeChange();
            }
            break;
        }
    }

}
