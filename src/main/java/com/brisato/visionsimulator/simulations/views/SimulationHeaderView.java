/*
 * Header bar of a simulation screen. It combines a sliding menu for switching between the entries
 * of NVSSimulation.NVSSimulations with a fading info panel that has definition and references
 * tabs. refresh rebuilds the view from mSelectedSimulation: the current label, the other
 * simulations in the nine choice slots, the tab and the info texts. mMenuIsVisible and
 * mInfoIsVisible are the state the other methods read. setMenuVisibility and setInfoVisibility
 * update these flags and start the animations, and onClick routes taps to them and to the
 * SimulationHeaderViewListener. The layout may provide only one of the two menu toggles, so both
 * are null-checked.
 */
package com.brisato.visionsimulator.simulations.views;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brisato.visionsimulator.R;
import com.brisato.visionsimulator.helpers.UIHelper;
import com.brisato.visionsimulator.simulations.NVSSimulation;

public class SimulationHeaderView extends FrameLayout implements View.OnClickListener, LinearLayoutWithResizeListener.ChildSizeChangeListener {

    /**
     * refresh writes one slot for each simulation other than the selected one, in array order. The
     * nine slots therefore cover a list of up to ten simulations.
     */
    private final TextView[] mViewsChoices = new TextView[9];
    private TextView mViewSimChoiceCurrent;
    /**
     * The header starts on the first simulation until setSimulation is called. The refresh in init
     * fills the labels from this value.
     */
    private NVSSimulation mSelectedSimulation = NVSSimulation.NVSSimulations[0];
    private View mBtnSwitchChoicesFromLeft;
    private View mBtnSwitchChoicesFromTop;
    /**
     * Starts false, so init treats the menu as hidden and makes its choice slots invisible.
     */
    private boolean mMenuIsVisible;
    private boolean mInfoIsVisible;
    /**
     * Records which tab is shown. showDefinition sets it true, showReference sets it false, and
     * isShowReference reads it.
     */
    private boolean mDefinitionIsVisible = true;
    private SimulationHeaderViewListener mSimulationHeaderViewListener;
    private View mBtnShowInfo;
    private View mBtnHideInfo;
    private View mLinearLayoutInfo;
    private ScrollView mScrollViewDefinition;
    private ScrollView mScrollViewReferences;
    private TextView mTextViewDefinition;
    private TextView mTextViewReferences;
    private TextView mTextViewBtnDefinition;
    private TextView mTextViewBtnReferences;
    private View mFrameLayoutInfo;
    /**
     * Used when the panel fades in. The panel, the close button and the tab buttons become visible
     * as the fade starts, so the rise in alpha can be seen.
     */
    private final AnimatorListener mInfoShowAnimatorListener = new AnimatorListener() {
        @SuppressLint("Override")
        @Override
        public void onAnimationStart(Animator animator) {
            mBtnShowInfo.setVisibility(INVISIBLE);
            mFrameLayoutInfo.setVisibility(VISIBLE);
            mBtnHideInfo.setVisibility(VISIBLE);
            mTextViewBtnDefinition.setVisibility(VISIBLE);
            mTextViewBtnReferences.setVisibility(VISIBLE);
        }

        @SuppressLint("Override")
        @Override
        public void onAnimationEnd(Animator animator) {}
        @SuppressLint("Override")
        @Override
        public void onAnimationCancel(Animator animator) {}
        @SuppressLint("Override")
        @Override
        public void onAnimationRepeat(Animator animator) {}
    };
    /**
     * Used when the panel fades out. The views are hidden only once the fade ends, so the drop in
     * alpha plays first, and the show-info button returns at the same moment.
     */
    private final AnimatorListener mInfoHideAnimatorListener = new AnimatorListener() {
        @SuppressLint("Override")
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @SuppressLint("Override")
        @Override
        public void onAnimationEnd(Animator animator) {
            mBtnShowInfo.setVisibility(VISIBLE);
            mFrameLayoutInfo.setVisibility(INVISIBLE);
            mBtnHideInfo.setVisibility(INVISIBLE);
            mTextViewBtnDefinition.setVisibility(INVISIBLE);
            mTextViewBtnReferences.setVisibility(INVISIBLE);
        }

        @SuppressLint("Override")
        @Override
        public void onAnimationCancel(Animator animator) {}

        @SuppressLint("Override")
        @Override
        public void onAnimationRepeat(Animator animator) {}
    };
    /**
     * Its size-change callback, onSizeChanged, keeps the hidden offset matched to the menu's
     * current size.
     */
    private LinearLayoutWithResizeListener mSimulationChoices;

    public SimulationHeaderView(Context context) {
        super(context);
        init(context);
    }

    public SimulationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimulationHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setSimulationHeaderViewListener(SimulationHeaderViewListener listener) {
        mSimulationHeaderViewListener = listener;
    }

    /**
     * Inflates the header layout into this view and caches its children, registering this view as
     * the click listener that every onClick case depends on. The final refresh fills the labels
     * for the default simulation and closes the info panel without animation.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_simulation_header, this);
        mBtnSwitchChoicesFromLeft = findViewById(R.id.btnSwitchChoicesFromLeft);
        mBtnSwitchChoicesFromTop = findViewById(R.id.btnSwitchChoicesFromTop);

        mSimulationChoices = findViewById(R.id.simulationChoices);

        findViewById(R.id.viewSimChoiceHome).setOnClickListener(this);
        mViewSimChoiceCurrent = findViewById(R.id.viewSimChoice0);

        mViewsChoices[0] = findViewById(R.id.viewSimChoice1);
        mViewsChoices[1] = findViewById(R.id.viewSimChoice2);
        mViewsChoices[2] = findViewById(R.id.viewSimChoice3);
        mViewsChoices[3] = findViewById(R.id.viewSimChoice4);
        mViewsChoices[4] = findViewById(R.id.viewSimChoice5);
        mViewsChoices[5] = findViewById(R.id.viewSimChoice6);
        mViewsChoices[6] = findViewById(R.id.viewSimChoice7);
        mViewsChoices[7] = findViewById(R.id.viewSimChoice8);
        mViewsChoices[8] = findViewById(R.id.viewSimChoice9);

        if(mBtnSwitchChoicesFromLeft != null) {
            mBtnSwitchChoicesFromLeft.setOnClickListener(this);
            // Both toggles start deactivated to match the menu, which starts hidden.
            mBtnSwitchChoicesFromLeft.setActivated(mMenuIsVisible);
        }
        if(mBtnSwitchChoicesFromTop != null) {
            mBtnSwitchChoicesFromTop.setOnClickListener(this);
            mBtnSwitchChoicesFromTop.setActivated(mMenuIsVisible);
        }
        // All nine slot ids must exist in the layout, because each entry is used here without a
        // null check.
        for (TextView view : mViewsChoices) view.setOnClickListener(this);

        mSimulationChoices.setChildSizeChangeListener(this);

        mBtnShowInfo = findViewById(R.id.btnShowInfos);
        mBtnHideInfo = findViewById(R.id.btnHideInfos);
        mLinearLayoutInfo = findViewById(R.id.linearLayoutInfos);
        mFrameLayoutInfo = findViewById(R.id.frameLayoutInfos);

        mScrollViewDefinition = findViewById(R.id.scrollViewDefinition);
        mScrollViewReferences = findViewById(R.id.scrollViewReferences);

        mTextViewDefinition = findViewById(R.id.textViewDefinition);
        mTextViewReferences = findViewById(R.id.textViewReferences);

        mTextViewBtnDefinition = findViewById(R.id.textViewBtnDefinition);
        mTextViewBtnReferences = findViewById(R.id.textViewBtnReferences);

        mBtnShowInfo.setOnClickListener(this);
        mBtnHideInfo.setOnClickListener(this);
        mTextViewBtnDefinition.setOnClickListener(this);
        mTextViewBtnReferences.setOnClickListener(this);

        refresh();
        changeMenuButtonContentDescription();
    }

    /**
     * Any change of simulation resets the header through refresh, which also closes the info panel
     * instantly.
     */
    public void setSimulation(NVSSimulation simulation) {
        mSelectedSimulation = simulation;
        refresh();
    }

    public NVSSimulation getSimulation() {
        return mSelectedSimulation;
    }

    /**
     * Steps back with wraparound and relies on getIndex matching the position in NVSSimulations.
     * With four simulations, index 0 goes to 3 and index 2 goes to 1.
     */
    public void setPreviousSimulation() {
        if(mSelectedSimulation.getIndex() == 0) {
            setSimulation(NVSSimulation.NVSSimulations[NVSSimulation.NVSSimulations.length -1]);
        } else {
            setSimulation(NVSSimulation.NVSSimulations[mSelectedSimulation.getIndex() - 1]);
        }
    }

    /**
     * Steps forward with wraparound. With four simulations, index 3 goes to 0 and index 1 goes to
     * 2. The >= test also sends any index past the end to the first simulation.
     */
    public void setNextSimulation() {
        if(mSelectedSimulation.getIndex() >= NVSSimulation.NVSSimulations.length - 1) {
            setSimulation(NVSSimulation.NVSSimulations[0]);
        } else {
            setSimulation(NVSSimulation.NVSSimulations[mSelectedSimulation.getIndex() + 1]);
        }
    }

    private void refresh() {
        // Counts only the slots filled so far, because the selected simulation is skipped. For
        // simulations A, B and C with B selected, A lands in slot 0, C in slot 1, and B in the
        // current label.
        int indexChoices = 0;
        for(int i = 0 ; i < NVSSimulation.NVSSimulations.length ; i++) {
            NVSSimulation simulation = NVSSimulation.NVSSimulations[i];
            if(simulation != mSelectedSimulation) {
                mViewsChoices[indexChoices].setText(simulation.getName());
                // The tag carries the simulation, which onClick reads back to switch to it.
                mViewsChoices[indexChoices].setTag(simulation);
                indexChoices++;
            } else {
                mViewSimChoiceCurrent.setText(simulation.getName());
            }
        }
        // Keeps the talkback descriptions in step with the new choice texts.
        changeTvSimulationsContentDescriptions(mMenuIsVisible);
        // A new simulation always opens on the definition tab with the info panel closed, using no
        // animation.
        showDefinition();
        setInfoVisibility(false, true);

        mTextViewDefinition.setText(mSelectedSimulation.getDescriptionAsHTML(getContext()));
        mTextViewReferences.setText(mSelectedSimulation.getReferencesAsHTML(getContext()));
    }

    private void switchMenuVisibility() {
        setMenuVisibility(!mMenuIsVisible);
    }

    /**
     * Also updates the choice slots' visibility. When both toggles exist, only the top one gets
     * the new description.
     */
    private void changeMenuButtonContentDescription() {
        changeTvSimulationsContentDescriptions(mMenuIsVisible);
        if(mMenuIsVisible) {
            if(mBtnSwitchChoicesFromTop != null) {
                mBtnSwitchChoicesFromTop.setContentDescription(getContext().getString(R.string.hide_simulations_choices));
            } else if(mBtnSwitchChoicesFromLeft != null) {
                mBtnSwitchChoicesFromLeft.setContentDescription(getContext().getString(R.string.hide_simulations_choices));
            }
        } else {
            if(mBtnSwitchChoicesFromTop != null) {
                mBtnSwitchChoicesFromTop.setContentDescription(getContext().getString(R.string.show_simulations_choices));
            } else if(mBtnSwitchChoicesFromLeft != null) {
                mBtnSwitchChoicesFromLeft.setContentDescription(getContext().getString(R.string.show_simulations_choices));
            }
        }
    }

    /**
     * Hidden slots get an empty talkback text and are set INVISIBLE, which keeps their space in
     * the layout.
     */
    private void changeTvSimulationsContentDescriptions(boolean simulationTVMenuIsActivated) {
        if(simulationTVMenuIsActivated) {
            for(TextView textView : mViewsChoices) {
                textView.setContentDescription(textView.getText());
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            for(TextView textView : mViewsChoices) {
                textView.setContentDescription(getContext().getString(R.string.empty_talkback));
                textView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setMenuVisibility(boolean visible) {
        setMenuVisibility(visible, false);
    }

    public boolean hasMenuVisible() {
        return mMenuIsVisible;
    }

    /**
     * Hiding moves the menu off screen by its own width or height. When that size is still 0, as
     * before the first layout, nothing moves, and onSizeChanged applies the offset later. Showing
     * moves the menu back to 0. disableEffect turns the 300 ms animation into an instant jump.
     */
    public void setMenuVisibility(boolean visible, boolean disableEffect) {
        mMenuIsVisible = visible;
        changeMenuButtonContentDescription();
        if(!mMenuIsVisible) {
            if(mBtnSwitchChoicesFromLeft != null && mSimulationChoices.getWidth() > 0) {
                // The left variant slides the menu's parent along X, not the menu itself.
                mBtnSwitchChoicesFromLeft.setActivated(false);
                ((View) mSimulationChoices.getParent()).animate().translationX(mSimulationChoices.getWidth() * -1).setDuration(disableEffect ? 0:300).start();
            } else if(mBtnSwitchChoicesFromTop != null && mSimulationChoices.getHeight() > 0) {
                mBtnSwitchChoicesFromTop.setActivated(false);
                mSimulationChoices.animate().translationY(mSimulationChoices.getHeight() * -1).setDuration(disableEffect ? 0:300).start();
            }
        } else {
            if(mBtnSwitchChoicesFromLeft != null) {
                mBtnSwitchChoicesFromLeft.setActivated(true);
                ((View) mSimulationChoices.getParent()).animate().translationX(0).setDuration(disableEffect ? 0:300).start();
            } else if(mBtnSwitchChoicesFromTop != null) {
                mBtnSwitchChoicesFromTop.setActivated(true);
                // Opening the menu from the top also closes the info panel if it is open.
                mSimulationChoices.animate().translationY(0).setDuration(disableEffect ? 0:300).start();
                if(mInfoIsVisible) {
                    setInfoVisibility(false);
                }
            }
        }
    }

    public boolean hasInfoVisible() {
        return mInfoIsVisible;
    }

    public void setInfoVisibility(boolean visible) {
        setInfoVisibility(visible, false);
    }

    /**
     * The listener is told only when the panel is shown, before the fade starts. Each call
     * attaches the matching animator listener, which switches the visibility of the buttons and
     * the panel around the fade.
     */
    public void setInfoVisibility(boolean visible, boolean disableEffect) {
        mInfoIsVisible = visible;
        if(mInfoIsVisible) {
            if(mSimulationHeaderViewListener != null) mSimulationHeaderViewListener.onSimulationHeaderShowInfo();
            mLinearLayoutInfo.animate().alpha(1).setDuration(disableEffect ? 0 : 300).setListener(mInfoShowAnimatorListener).start();
        } else {
            mLinearLayoutInfo.animate().alpha(0).setDuration(disableEffect ? 0 : 300).setListener(mInfoHideAnimatorListener).start();
        }
    }

    /**
     * Selects the definition tab. Its scroll view is shown and its button gets the active colours,
     * light background and dark text, while the references button gets the inactive ones.
     * showReference applies the reverse.
     */
    private void showDefinition() {
        mDefinitionIsVisible = true;
        mScrollViewDefinition.setVisibility(VISIBLE);
        mScrollViewReferences.setVisibility(INVISIBLE);

        mTextViewBtnDefinition.setTextColor(UIHelper.getColor(getContext(), R.color.grey_dark));
        mTextViewBtnDefinition.setBackgroundColor(UIHelper.getColor(getContext(), R.color.white_90));

        mTextViewBtnReferences.setTextColor(UIHelper.getColor(getContext(), R.color.white));
        mTextViewBtnReferences.setBackgroundColor(UIHelper.getColor(getContext(), R.color.grey_mid_light));
    }

    public void showReference() {
        mDefinitionIsVisible = false;
        mScrollViewDefinition.setVisibility(INVISIBLE);
        mScrollViewReferences.setVisibility(VISIBLE);

        mTextViewBtnDefinition.setTextColor(UIHelper.getColor(getContext(), R.color.white));
        mTextViewBtnDefinition.setBackgroundColor(UIHelper.getColor(getContext(), R.color.grey_mid_light));

        mTextViewBtnReferences.setTextColor(UIHelper.getColor(getContext(), R.color.grey_dark));
        mTextViewBtnReferences.setBackgroundColor(UIHelper.getColor(getContext(), R.color.white_90));
    }

    public boolean isShowReference() {
        return !mDefinitionIsVisible;
    }

    /**
     * Implemented by the header's owner. AskFinish comes from the home choice, Change comes after
     * a simulation is picked in the menu, and ShowInfo comes when the info panel is opened.
     */
    public interface SimulationHeaderViewListener {
        void onSimulationHeaderViewAskFinish();
        void onSimulationHeaderViewChange(final NVSSimulation nvsSimulation);
        void onSimulationHeaderShowInfo();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnSwitchChoicesFromLeft:
            case R.id.btnSwitchChoicesFromTop:
                switchMenuVisibility();
                break;
            case R.id.viewSimChoiceHome:
                if(mSimulationHeaderViewListener != null) {
                    mSimulationHeaderViewListener.onSimulationHeaderViewAskFinish();
                }
                break;
            case R.id.viewSimChoice1:
            case R.id.viewSimChoice2:
            case R.id.viewSimChoice3:
            case R.id.viewSimChoice4:
            case R.id.viewSimChoice5:
            case R.id.viewSimChoice6:
            case R.id.viewSimChoice7:
            case R.id.viewSimChoice8:
            case R.id.viewSimChoice9:
                // Choice taps count only while the menu is open. The simulation is set before the
                // listener is told, so getSimulation already returns the new one, and then the
                // menu closes.
                if(mMenuIsVisible) {
                    setSimulation((NVSSimulation) v.getTag());
                    if(mSimulationHeaderViewListener != null) {
                        mSimulationHeaderViewListener.onSimulationHeaderViewChange(mSelectedSimulation);
                    }
                    switchMenuVisibility();
                }
                break;
            case R.id.btnShowInfos:
                setInfoVisibility(true);
                break;
            case R.id.btnHideInfos:
                setInfoVisibility(false);
                break;
            case R.id.textViewBtnDefinition:
                showDefinition();
                break;
            case R.id.textViewBtnReferences:
                showReference();
                break;
        }
    }

    @Override
    public void onSizeChanged() {
        if(!mMenuIsVisible) {
            setMenuVisibility(false, true);
        }
    }
}
