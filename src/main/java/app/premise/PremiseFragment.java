/*
 * Builds a consent screen made of a vertical list of cards, one per premise, that the user steps
 * through one at a time. onCreateView takes the list from createPremises and builds each card's
 * views in code, then highlights the first card; tapping a card header or the bottom button, and
 * the onResume and onViewCreated hooks, move the selection through selectPremise. Subclasses
 * supply colors, resources, preferences and the premises, and decide what accepting means through
 * isAccepted and setAccepted. The host activity's result starts as RESULT_CANCELED and becomes
 * RESULT_OK only once every premise reports accepted. Each AnimatedPremise schedules its runnables
 * on the shared handler while the fragment is resumed and cancels them on pause.
 */
package app.premise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.button.MaterialButton;

import de.syrero.android.core.widget.DialogCreator;
import de.syrero.android.core.widget.SimpleFragmentActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import de.syrero.android.mindleak.R;

/**
 * Abstract base for consent screens; it also implements DialogCreator, but its createDialog
 * returns no dialog for any id.
 */
public abstract class PremiseFragment extends Fragment implements DialogCreator {

    /**
     * Checks every premise in list order and stops at the first one that is not accepted. An empty
     * list counts as all accepted. The premises list is only filled in onCreateView, so this must
     * not run before then.
     */
    public boolean isAllAccepted() {
        for (Premise premise : premises) {
            if (!premise.isAccepted())
                return false;
        }
        return true;
    }

    /**
     * Static, so one flag is shared by every instance of every subclass. It is true between
     * onResume and the next onPause or onDestroy of whichever instance changed it last.
     */
    public static final AtomicBoolean resumed = new AtomicBoolean(false);

    public View rootView;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the fragment. AnimatedPremise uses it for its delayed runnables.
     */
    public Handler handler = new Handler();

    /**
     * Stays null until onCreateView fills it from getPreferences; the switch states and the
     * "clean" reset both read it.
     */
    public SharedPreferences prefs = null;

    /**
     * One step of the consent flow. onCreateView fills the view fields (container, icon,
     * titleView, detailsLayout and, for groups, progressBar) while it builds the card.
     * selectPremise later recolors and shows or hides those views.
     */
    public abstract class Premise {

        /**
         * Drawable resource for the header icon; onCreateView loads it and tints it with the
         * inactive color.
         */
        public int iconRes;

        public int titleRes;

        /**
         * String resource shown on the shared bottom button while this premise is selected.
         */
        public int buttonTextRes;

        /**
         * Header row of the card. Taps on it are routed to selectPremise, and the click handler
         * finds the premise by comparing this reference with the tapped view.
         */
        public View container;

        public ImageView icon;

        public TextView titleView;

        /**
         * Expanded part of the card. It starts GONE and is shown only for the selected premise.
         */
        public ConstraintLayout detailsLayout;

        public MaterialProgressBar progressBar;

        public Premise(int iconRes, int titleRes, int buttonTextRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.buttonTextRes = buttonTextRes;
        }

        /**
         * Hook that selectPremise calls after this premise has become the selected one and its
         * views have been switched to the active state. It does nothing by default.
         */
        public void onSelected() {

        }

        /**
         * Read by isAllAccepted, selectPremise, onResume and onViewCreated to decide which cards
         * may be opened and whether the result becomes RESULT_OK.
         */
        public abstract boolean isAccepted();

        /**
         * The bottom button passes the premise's own current isAccepted value here, so what a
         * click does depends entirely on the subclass's implementation.
         */
        public abstract void setAccepted(boolean value);
    }

    /**
     * Card with a switch at the end of the header and an HTML summary, an optional bold detail
     * line and an optional inflated extra layout in the details area.
     */
    public abstract class SwitchPremise extends Premise {

        /**
         * Preference key for the switch. When it is null, the switch is never read from
         * preferences and stays hidden even while the card is selected.
         */
        public String prefKey;
        public boolean defaultValue;

        /**
         * String resource rendered through Html.fromHtml, so links in it become clickable spans
         * handled by SpanClickListener.
         */
        public int summaryRes;

        /**
         * When 0, the bold detail line is hidden and subtitleView stays null.
         */
        public int detailRes;

        /**
         * Layout resource inflated below the detail line. 0 means no extra view; the five-argument
         * constructor leaves it at 0.
         */
        public int extraLayoutRes;

        public SwitchCompat toggle;

        /**
         * Indeterminate spinner placed at the far end of the header, to the right of the switch.
         * It starts GONE.
         */
        public MaterialProgressBar loadingBar;

        public TextView subtitleView;

        public View extraView;


        public SwitchPremise(int iconRes, int titleRes, int buttonTextRes, int summaryRes, int detailRes) {
            super(iconRes, titleRes, buttonTextRes);
            this.summaryRes = summaryRes;
            this.detailRes = detailRes;
        }

        public SwitchPremise(int iconRes, int titleRes, int buttonTextRes, int summaryRes, int detailRes, int extraLayoutRes) {
            super(iconRes, titleRes, buttonTextRes);
            this.summaryRes = summaryRes;
            this.detailRes = detailRes;
            this.extraLayoutRes = extraLayoutRes;
        }
    }

    /**
     * Card whose details area shows a summary and an image. Two runnables alternate on the
     * fragment's handler at 2000 ms intervals while the fragment is resumed.
     */
    public abstract class AnimatedPremise extends Premise {

        public int imageRes;

        public int summaryRes;

        public ImageView imageView;

        /**
         * Selects which runnable scheduleNext posts: 1 posts secondRunnable, any other value posts
         * firstRunnable.
         */
        public int phase;

        public Runnable firstRunnable;

        public Runnable secondRunnable;

        /**
         * Must be assigned before onResume or onPause, because scheduleNext and cancelScheduled
         * reach the handler through it.
         */
        public PremiseFragment fragment;

        /**
         * Passes 0 for all three resources. onCreateView loads iconRes and titleRes, so a subclass
         * has to set them before the view is built.
         */
        protected AnimatedPremise() {
            super(0, 0, 0);
        }

        /**
         * Posts one runnable 2000 ms later. Nothing here repeats it, so a runnable has to call
         * this again to keep the cycle going. For example, with phase 1, secondRunnable runs two
         * seconds after the call.
         */
        public void scheduleNext() {
            if (phase == 1) {
                fragment.handler.postDelayed(secondRunnable, 2000);
            } else {
                fragment.handler.postDelayed(firstRunnable, 2000);
            }
        }

        /**
         * Removes any pending post of either runnable. onPause calls this, so nothing runs while
         * the fragment is paused.
         */
        public void cancelScheduled() {
            fragment.handler.removeCallbacks(firstRunnable);
            fragment.handler.removeCallbacks(secondRunnable);
        }
    }

    /**
     * Card whose details area lists rows built from items. Each row has a title, an optional
     * trailing switch or outlined button, and a description under it.
     */
    public abstract class GroupPremise extends Premise {

        /**
         * Iterated unconditionally in onCreateView, so it must be non-null by then. An empty list
         * gives an empty details area.
         */
        public List<PremiseItem> items;

        /**
         * As with AnimatedPremise, the subclass must set iconRes, titleRes and items before
         * onCreateView runs.
         */
        protected GroupPremise() {
            super(0, 0, 0);
        }
    }

    /**
     * One row of a GroupPremise. onCreateView stores the row container in rowLayout and the
     * description view in rowText.
     */
    public static class PremiseItem {

        /**
         * 0 hides the row title.
         */
        public int titleRes;

        /**
         * 0 leaves the description empty; otherwise the string is rendered through Html.fromHtml.
         */
        public int descriptionRes;

        public View rowLayout;

        public View rowText;
    }

    /**
     * Row with a trailing switch whose checked state is read from prefs with prefKey and
     * defaultValue.
     */
    public static class SwitchItem extends PremiseItem {
        public String prefKey;
        public boolean defaultValue;

        /**
         * Optional bold text under the description; 0 hides it and leaves extraView null.
         */
        public int extraTextRes;

        public SwitchCompat toggle;

        public TextView extraView;
    }

    /**
     * Row with a trailing outlined button; clicks on it go to onClicked.
     */
    public abstract static class ButtonItem extends PremiseItem {

        public MaterialButton button;

        public int buttonTextRes;

        /**
         * Replaces the description: for a button row, the text under the title is this string, not
         * descriptionRes.
         */
        public String text;

        public abstract void onClicked();
    }

    /**
     * Shared bottom button, created in onCreateView. Its label follows the selected premise, and
     * it is disabled only when selectPremise receives -1.
     */
    public MaterialButton yesButton = null;

    public List<Premise> premises;

    public ScrollView scrollView = null;

    /**
     * Parent of all cards, in premise order. selectPremise runs its transitions on this view.
     */
    public LinearLayout cardContainer;

    /**
     * Index of the selected premise; -1 means none. It starts at 0 to match the first card, which
     * onCreateView highlights.
     */
    public int currentIndex = 0;

    /**
     * Both colors default to white and are replaced in onCreateView by getTextColor and
     * getAccentColor.
     */
    public int inactiveColor = Color.WHITE;

    public int activeColor = Color.WHITE;

    public boolean firstStart = false;

    @Override
    public Dialog createDialog(int id) {
        return null;
    }

    /**
     * Only changes the activity's result code to RESULT_OK when every premise is accepted;
     * otherwise the result stays as set earlier, RESULT_CANCELED from onCreateView.
     */
    public void finishIfAccepted() {
        if (isAllAccepted()) {
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    /**
     * View ids are handed out from here so that ConstraintLayout params can refer to sibling
     * views.
     */
    public int nextId = 10000;

    /**
     * Increments before returning, so the first id is 10001, then 10002, and so on. Each call
     * gives a new id within this fragment instance.
     */
    public int nextViewId() {
        nextId++;
        return nextId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // Runs first so a subclass can prepare state before getPreferences and createPremises are
        // called.
        configure();

        View rootView = inflater.inflate(R.layout.premise, container, false);
        this.rootView = rootView;

        prefs = getPreferences();

        // Set before anything else, so leaving the screen without accepting everything reports
        // RESULT_CANCELED to the caller.
        activity.setResult(Activity.RESULT_CANCELED);

        if (activity instanceof SimpleFragmentActivity) {
            ActionBar actionBar = ((SimpleFragmentActivity) activity).getSupportActionBar();

            // The constant state is cloned and mutated so that tinting does not change other
            // drawables loaded from the same resource.
            Drawable drawable = activity.getDrawable(getNavIconRes()).getConstantState().newDrawable().mutate();
            drawable = WidgetUtils.tint(drawable, getIconColor());
            actionBar.setHomeAsUpIndicator(drawable);

            actionBar.setBackgroundDrawable(new ColorDrawable(getBackgroundColor()));

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getText(getTitleRes()));

            // Colors the whole title text, from 0 to its length, with the icon color.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getIconColor()), 0, spannableStringBuilder.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            actionBar.setTitle(spannableStringBuilder);
        }

        Intent intent = activity.getIntent();

        // When the launching intent carries the boolean extra "clean", the stored "privacyPolicy"
        // entry and the subclass's settings are removed before isFirstStart is read.
        if (intent != null && intent.getBooleanExtra("clean", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("privacyPolicy");
            clearSettings(editor);
            editor.apply();
        }

        firstStart = isFirstStart();

        scrollView = rootView.findViewById(R.id.scrollview);

        rootView.findViewById(R.id.privacy_buttons).setBackgroundColor(getBackgroundColor());

        MaterialButton yesButton = rootView.findViewById(R.id.privacy_yes);

        // Acts on the selected premise only; when no premise is selected (-1), a click does
        // nothing.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex != -1) {
                    Premise premise = premises.get(currentIndex);
                    premise.setAccepted(premise.isAccepted());
                }
            }
        });

        yesButton.setTextColor(getButtonTextColor());
        yesButton.setBackgroundTintList(ContextCompat.getColorStateList(activity, getButtonTintRes()));
        yesButton.setRippleColorResource(getRippleRes());

        this.yesButton = yesButton;

        LinearLayout cardContainer = rootView.findViewById(R.id.cardView);
        this.cardContainer = cardContainer;

        inactiveColor = getTextColor();
        activeColor = getAccentColor();

        float density = getResources().getDisplayMetrics().density;

        // Each premise becomes one card. A premise of any class other than the three known ones
        // stops construction with an IllegalStateException.
        premises = createPremises();

        for (int i = 0; i < premises.size(); i++) {
            Premise premise = premises.get(i);

            if (premise instanceof SwitchPremise) {
                SwitchPremise switchPremise = (SwitchPremise) premise;

                LinearLayout cardView = new LinearLayout(activity);
                cardView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                cardView.setOrientation(LinearLayout.VERTICAL);
                // Every card gets 20 dp of bottom padding; with a density of 2 that is
                // Math.round(40.0) = 40 px. Each dp value below is converted the same way.
                cardView.setPadding(0, 0, 0, Math.round(density * 20));

                // Header row; it becomes the premise's container, so taps on it select the card.
                ConstraintLayout constraintLayout = new ConstraintLayout(activity);
                constraintLayout.setId(nextViewId());
                constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
                constraintLayout.setPadding(Math.round(density * 20), 0, Math.round(density * 20), 0);
                switchPremise.container = constraintLayout;
                cardView.addView(constraintLayout);

                MaterialProgressBar materialProgressBar = new MaterialProgressBar(activity);
                materialProgressBar.setId(nextViewId());
                // Fixed 36 dp square pinned to the end of the header and centered vertically.
                materialProgressBar.setLayoutParams(new ConstraintLayout.LayoutParams(Math.round(density * 36),
                        Math.round(density * 36)) {
                    {
                        setMargins(0, 0, 0, 0);

                        endToEnd = ConstraintSet.PARENT_ID;
                        topToTop = ConstraintSet.PARENT_ID;
                        bottomToBottom = ConstraintSet.PARENT_ID;
                    }
                });
                materialProgressBar.setPadding(Math.round(density * 10), 0, 0, 0);
                materialProgressBar.setIndeterminate(true);
                materialProgressBar.setIndeterminateTintList(ColorStateList.valueOf(getAccentColor()));

                materialProgressBar.setVisibility(View.GONE);
                switchPremise.loadingBar = materialProgressBar;

                constraintLayout.addView(materialProgressBar);

                SwitchCompat switchCompat = new SwitchCompat(activity);
                switchCompat.setId(nextViewId());
                // Attached to the start edge of the progress bar. The bar is GONE, which
                // ConstraintLayout treats as a zero-size point, so the switch ends up at the far
                // end of the header.
                switchCompat.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    {
                        endToStart = materialProgressBar.getId();
                        topToTop = ConstraintSet.PARENT_ID;
                        bottomToBottom = ConstraintSet.PARENT_ID;
                    }
                });

                // Hidden until this card is selected; selectPremise then shows it only when
                // prefKey is set.
                switchCompat.setVisibility(View.GONE);
                // Without a preference key the switch keeps its default unchecked state.
                if (switchPremise.prefKey != null) {
                    switchCompat.setChecked(prefs.getBoolean(switchPremise.prefKey, switchPremise.defaultValue));
                }
                switchPremise.toggle = switchCompat;

                constraintLayout.addView(switchCompat);

                ImageView imageView = new ImageView(activity);
                imageView.setId(nextViewId());

                imageView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    {
                        startToStart = ConstraintSet.PARENT_ID;
                        topToTop = ConstraintSet.PARENT_ID;
                        bottomToBottom = ConstraintSet.PARENT_ID;
                    }
                });

                Drawable drawable = activity.getDrawable(switchPremise.iconRes).getConstantState().newDrawable().mutate();

                drawable = WidgetUtils.tint(drawable, inactiveColor);

                imageView.setImageDrawable(drawable);
                imageView.setPadding(0, 0, Math.round(density * 10), 0);
                switchPremise.icon = imageView;

                constraintLayout.addView(imageView);

                TextView textView = new TextView(activity);
                textView.setId(nextViewId());
                // Width 0 lets the title stretch between the icon and the switch. It wraps to at
                // most two lines and ends in an ellipsis.
                textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    {
                        endToStart = switchCompat.getId();
                        startToEnd = imageView.getId();
                        topToTop = imageView.getId();
                        bottomToBottom = imageView.getId();
                    }
                });
                textView.setText(switchPremise.titleRes);
                textView.setTextColor(getTextColor());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(2);
                switchPremise.titleView = textView;

                constraintLayout.addView(textView);

                // Details area, attached to the card under the header and hidden until the card is
                // selected.
                ConstraintLayout textLayout = new ConstraintLayout(activity);

                textLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
                textLayout.setPadding(0, Math.round(density * 12), 0, Math.round(density * 12));
                textLayout.setVisibility(View.GONE);
                switchPremise.detailsLayout = textLayout;

                cardView.addView(textLayout);

                TextView innerTextView = new TextView(activity);
                innerTextView.setId(nextViewId());
                innerTextView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    {
                        startToStart = ConstraintSet.PARENT_ID;
                        topToTop = ConstraintSet.PARENT_ID;
                    }
                });

                innerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // The same SpanClickListener instance is both the touch and the click listener, so
                // it remembers the touch position and then fires the span under it.
                innerTextView.setText(Html.fromHtml(getString(switchPremise.summaryRes)));
                SpanClickListener clickListener = new SpanClickListener();
                innerTextView.setOnTouchListener(clickListener);
                innerTextView.setOnClickListener(clickListener);
                // The 54 dp left padding indents the details text relative to the header row.
                innerTextView.setPadding(Math.round(density * 54), 0, Math.round(density * 20), 0);

                // Justification only runs on API 26 and above, where TextView supports it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WidgetUtils.setJustificationMode(innerTextView);
                }

                textLayout.addView(innerTextView);

                TextView innerSubTextView = new TextView(activity);
                innerSubTextView.setId(nextViewId());
                innerSubTextView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    {
                        startToStart = ConstraintSet.PARENT_ID;
                        topToBottom = innerTextView.getId();
                    }
                });

                innerSubTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                innerSubTextView.setTypeface(null, Typeface.BOLD);
                innerSubTextView.setTextColor(getTextColor());
                // A detail line exists only when detailRes is set; otherwise the view stays GONE
                // and subtitleView is left null.
                if (switchPremise.detailRes != 0) {
                    innerSubTextView.setText(switchPremise.detailRes);
                    switchPremise.subtitleView = innerSubTextView;
                } else {
                    innerSubTextView.setVisibility(View.GONE);
                }
                innerSubTextView.setPadding(Math.round(density * 54), 0, Math.round(density * 20), 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WidgetUtils.setJustificationMode(innerSubTextView);
                }

                textLayout.addView(innerSubTextView);

                // The extra layout is inflated without a parent and then placed under the detail
                // line.
                if (switchPremise.extraLayoutRes != 0) {

                    LayoutInflater inflater2 = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View extraView = inflater2.inflate(switchPremise.extraLayoutRes, null);
                    extraView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                        {
                            startToStart = ConstraintSet.PARENT_ID;
                            topToBottom = innerSubTextView.getId();
                        }
                    });
                    switchPremise.extraView = extraView;
                    textLayout.addView(extraView);
                }

                cardContainer.addView(cardView);
            } else if (premise instanceof AnimatedPremise) {
                AnimatedPremise animatedPremise = (AnimatedPremise) premise;

                LinearLayout cardView = new LinearLayout(activity);
                cardView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                cardView.setOrientation(LinearLayout.VERTICAL);
                cardView.setPadding(0, 0, 0, Math.round(density * 20));

                ConstraintLayout constraintLayout = new ConstraintLayout(activity);
                constraintLayout.setId(nextViewId());
                constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
                constraintLayout.setPadding(Math.round(density * 20), 0, Math.round(density * 20), 0);
                animatedPremise.container = constraintLayout;
                cardView.addView(constraintLayout);

                ImageView imageView = new ImageView(activity);
                imageView.setId(nextViewId());

                imageView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    {
                        startToStart = ConstraintSet.PARENT_ID;
                        topToTop = ConstraintSet.PARENT_ID;
                        bottomToBottom = ConstraintSet.PARENT_ID;
                    }
                });

                Drawable drawable = activity.getDrawable(animatedPremise.iconRes).getConstantState().newDrawable().mutate();

                drawable = WidgetUtils.tint(drawable, inactiveColor);

                imageView.setImageDrawable(drawable);
                imageView.setPadding(0, 0, Math.round(density * 10), 0);
                animatedPremise.icon = imageView;

                constraintLayout.addView(imageView);

                TextView textView = new TextView(activity);
                textView.setId(nextViewId());
                textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    {
                        endToEnd = ConstraintSet.PARENT_ID;
                        startToEnd = imageView.getId();
                        topToTop = imageView.getId();
                        bottomToBottom = imageView.getId();
                    }
                });
                textView.setText(animatedPremise.titleRes);
                textView.setTextColor(getTextColor());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(2);
                animatedPremise.titleView = textView;

                constraintLayout.addView(textView);

                ConstraintLayout textLayout = new ConstraintLayout(activity);

                textLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
                textLayout.setPadding(0, Math.round(density * 12), 0, Math.round(density * 12));
                textLayout.setVisibility(View.GONE);
                animatedPremise.detailsLayout = textLayout;

                cardView.addView(textLayout);

                TextView innerTextView = new TextView(activity);
                innerTextView.setId(nextViewId());
                innerTextView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    {
                        startToStart = ConstraintSet.PARENT_ID;
                        topToTop = ConstraintSet.PARENT_ID;
                    }
                });

                innerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                innerTextView.setText(Html.fromHtml(getString(animatedPremise.summaryRes)));
                SpanClickListener clickListener = new SpanClickListener();
                innerTextView.setOnTouchListener(clickListener);
                innerTextView.setOnClickListener(clickListener);
                innerTextView.setPadding(Math.round(density * 54), 0, Math.round(density * 20), 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WidgetUtils.setJustificationMode(innerTextView);
                }

                textLayout.addView(innerTextView);

                ImageView innerImageView = new ImageView(activity);
                innerImageView.setId(nextViewId());
                // Start and end are both constrained to the parent, so the image is centered
                // horizontally under the summary. It is scaled to fit, with its bounds adjusted to
                // the drawable's aspect ratio.
                innerImageView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    {
                        startToStart = ConstraintSet.PARENT_ID;
                        endToEnd = ConstraintSet.PARENT_ID;
                        topToBottom = innerTextView.getId();
                    }
                });

                innerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                innerImageView.setCropToPadding(true);
                innerImageView.setAdjustViewBounds(true);
                innerImageView.setImageResource(animatedPremise.imageRes);
                innerImageView.setPadding(Math.round(density * 54), Math.round(density * 12), Math.round(density * 20), 0);
                animatedPremise.imageView = innerImageView;

                textLayout.addView(innerImageView);

                cardContainer.addView(cardView);
            } else if (premise instanceof GroupPremise) {
                GroupPremise groupPremise = (GroupPremise) premise;
                LinearLayout cardView = new LinearLayout(activity);
                cardView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                cardView.setOrientation(LinearLayout.VERTICAL);
                cardView.setPadding(0, 0, 0, Math.round(density * 20));

                ConstraintLayout constraintLayout = new ConstraintLayout(activity);
                constraintLayout.setId(nextViewId());
                constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
                constraintLayout.setPadding(Math.round(density * 20), 0, Math.round(density * 20), 0);
                groupPremise.container = constraintLayout;
                cardView.addView(constraintLayout);

                MaterialProgressBar materialProgressBar = new MaterialProgressBar(activity);
                materialProgressBar.setId(nextViewId());
                materialProgressBar.setLayoutParams(new ConstraintLayout.LayoutParams(Math.round(density * 36),
                        Math.round(density * 36)) {
                    {
                        setMargins(0, 0, 0, 0);

                        endToEnd = ConstraintSet.PARENT_ID;
                        topToTop = ConstraintSet.PARENT_ID;
                        bottomToBottom = ConstraintSet.PARENT_ID;
                    }
                });
                materialProgressBar.setPadding(Math.round(density * 10), 0, 0, 0);
                materialProgressBar.setIndeterminate(true);
                materialProgressBar.setIndeterminateTintList(ColorStateList.valueOf(getAccentColor()));

                materialProgressBar.setVisibility(View.GONE);
                groupPremise.progressBar = materialProgressBar;

                constraintLayout.addView(materialProgressBar);

                ImageView imageView = new ImageView(activity);
                imageView.setId(nextViewId());

                imageView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    {
                        startToStart = ConstraintSet.PARENT_ID;
                        topToTop = ConstraintSet.PARENT_ID;
                        bottomToBottom = ConstraintSet.PARENT_ID;
                    }
                });

                Drawable drawable = activity.getDrawable(groupPremise.iconRes).getConstantState().newDrawable().mutate();

                drawable = WidgetUtils.tint(drawable, inactiveColor);

                imageView.setImageDrawable(drawable);
                imageView.setPadding(0, 0, Math.round(density * 10), 0);
                groupPremise.icon = imageView;

                constraintLayout.addView(imageView);

                TextView textView = new TextView(activity);
                textView.setId(nextViewId());
                textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                    {
                        endToStart = materialProgressBar.getId();
                        startToEnd = imageView.getId();
                        topToTop = imageView.getId();
                        bottomToBottom = imageView.getId();
                    }
                });
                textView.setText(groupPremise.titleRes);
                textView.setTextColor(getTextColor());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(2);
                groupPremise.titleView = textView;

                constraintLayout.addView(textView);

                ConstraintLayout textLayout = new ConstraintLayout(activity);

                textLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
                // Unlike the other cards, the details area has 20 dp of end padding, so trailing
                // switches and buttons sit inside the card edge.
                textLayout.setPadding(0, Math.round(density * 12), Math.round(density * 20), Math.round(density * 12));
                textLayout.setVisibility(View.GONE);
                groupPremise.detailsLayout = textLayout;

                cardView.addView(textLayout);

                // Holds the id of the previous row's description, so each new row can be
                // constrained below it; 0 means no row has been placed yet.
                IdHolder lastViewId = new IdHolder(0);

                for (PremiseItem item : groupPremise.items) {

                    ConstraintLayout rowLayout = new ConstraintLayout(activity);
                    rowLayout.setId(nextViewId());
                    rowLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                        {
                            // The first row sits at the top of the details area; each later row
                            // goes under the previous description, with a 12 dp gap.
                            if (lastViewId.getId() == 0) {
                                topToTop = ConstraintSet.PARENT_ID;
                            } else {
                                topToBottom = lastViewId.getId();
                                topMargin = Math.round(density * 12);
                            }
                            startToStart = ConstraintSet.PARENT_ID;
                        }
                    });
                    textLayout.addView(rowLayout);
                    item.rowLayout = rowLayout;

                    CharSequence charSequence;

                    // With no description resource the description is empty; a button row
                    // overrides it below.
                    if (item.descriptionRes == 0) {
                        charSequence = "";
                    } else {
                        charSequence = Html.fromHtml(getString(item.descriptionRes));
                    }

                    // Id of the trailing control in this row, or 0 if there is none. It decides
                    // where the row title ends.
                    IdHolder nextLimitId = new IdHolder(0);

                    if (item instanceof SwitchItem) {

                        SwitchItem switchItem = (SwitchItem) item;

                        SwitchCompat switchCompat = new SwitchCompat(activity);
                        switchCompat.setId(nextViewId());
                        switchCompat.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                            {
                                endToEnd = ConstraintSet.PARENT_ID;
                                topToTop = ConstraintSet.PARENT_ID;
                                bottomToBottom = ConstraintSet.PARENT_ID;
                            }
                        });
                        // The preference key is read here without a null check, so a switch item
                        // needs a key.
                        switchCompat.setChecked(prefs.getBoolean(switchItem.prefKey, switchItem.defaultValue));

                        switchItem.toggle = switchCompat;

                        rowLayout.addView(switchCompat);
                        nextLimitId.setId(switchCompat.getId());
                    } else if (item instanceof ButtonItem) {

                        ButtonItem buttonItem = (ButtonItem) item;
                        String text = buttonItem.text;

                        // The outlined button style comes from wrapping the activity in a
                        // ContextThemeWrapper, not from a style argument.
                        MaterialButton button = new MaterialButton(new ContextThemeWrapper(activity, R.style.Widget_MaterialComponents_Button_OutlinedButton));
                        button.setId(nextViewId());
                        button.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                            {
                                endToEnd = ConstraintSet.PARENT_ID;
                                topToTop = ConstraintSet.PARENT_ID;
                                bottomToBottom = ConstraintSet.PARENT_ID;
                            }
                        });
                        button.setText(buttonItem.buttonTextRes);

                        button.setElevation(Math.round(density * 2));

                        // Stroke, text, icon tint and ripple all use the accent color, so the
                        // button matches the active highlight.
                        int color = getAccentColor();

                        button.setStrokeColor(ColorStateList.valueOf(color));
                        button.setTextColor(color);
                        button.setIconTint(ColorStateList.valueOf(color));
                        button.setRippleColor(ColorStateList.valueOf(color));


                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                buttonItem.onClicked();
                            }
                        });

                        rowLayout.addView(button);
                        buttonItem.button = button;

                        nextLimitId.setId(button.getId());

                        charSequence = text;
                    }

                    TextView innerTextView = new TextView(activity);
                    innerTextView.setId(nextViewId());
                    // Width 0 with the end tied to the trailing control keeps the title from
                    // running under it; without a control the title reaches the parent's end.
                    innerTextView.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                        {
                            startToStart = ConstraintSet.PARENT_ID;

                            if (nextLimitId.getId() != 0) {
                                endToStart = nextLimitId.getId();
                            } else {
                                endToEnd = ConstraintSet.PARENT_ID;
                            }

                            topToTop = ConstraintSet.PARENT_ID;
                            bottomToBottom = ConstraintSet.PARENT_ID;
                        }
                    });
                    if (item.titleRes != 0) {
                        innerTextView.setText(item.titleRes);
                    } else {
                        innerTextView.setVisibility(View.GONE);
                    }
                    innerTextView.setTextColor(getTextColor());
                    innerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    innerTextView.setEllipsize(TextUtils.TruncateAt.END);
                    innerTextView.setMaxLines(2);
                    // Indents the row's contents by 54 dp so they line up with the details text of
                    // the other cards.
                    rowLayout.setPadding(Math.round(density * 54), 0, 0, 0);
                    rowLayout.addView(innerTextView);

                    TextView subInnerTextView = new TextView(activity);
                    subInnerTextView.setId(nextViewId());
                    subInnerTextView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                        {
                            startToStart = ConstraintSet.PARENT_ID;
                            // The description is a sibling of the row inside the details area,
                            // placed directly below it.
                            topToBottom = rowLayout.getId();
                        }
                    });

                    subInnerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    subInnerTextView.setText(charSequence);
                    SpanClickListener clickListener = new SpanClickListener();
                    subInnerTextView.setOnTouchListener(clickListener);
                    subInnerTextView.setOnClickListener(clickListener);
                    subInnerTextView.setPadding(Math.round(density * 54), 0, 0, 0);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        WidgetUtils.setJustificationMode(subInnerTextView);
                    }

                    // The next row will be constrained under this description.
                    lastViewId.setId(subInnerTextView.getId());
                    item.rowText = subInnerTextView;

                    textLayout.addView(subInnerTextView);

                    // Switch rows get one more bold line under the description; it is hidden when
                    // extraTextRes is 0.
                    if (item instanceof SwitchItem) {
                        SwitchItem switchItem = (SwitchItem) item;

                        TextView innerSubTextView = new TextView(activity);
                        innerSubTextView.setId(nextViewId());
                        innerSubTextView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                ConstraintLayout.LayoutParams.WRAP_CONTENT) {
                            {
                                startToStart = ConstraintSet.PARENT_ID;
                                topToBottom = subInnerTextView.getId();
                            }
                        });

                        innerSubTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        innerSubTextView.setTypeface(null, Typeface.BOLD);
                        innerSubTextView.setTextColor(getTextColor());
                        if (switchItem.extraTextRes != 0) {
                            innerSubTextView.setText(switchItem.extraTextRes);
                            switchItem.extraView = innerSubTextView;
                        } else {
                            innerSubTextView.setVisibility(View.GONE);
                        }
                        innerSubTextView.setPadding(Math.round(density * 54), 0, Math.round(density * 20), 0);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            WidgetUtils.setJustificationMode(innerSubTextView);
                        }

                        textLayout.addView(innerSubTextView);
                    }
                }

                cardContainer.addView(cardView);
            } else {
                throw new IllegalStateException("Unknown premise type: " + premise.getClass().getName());
            }
        }

        // Finds the tapped card by comparing each container with the clicked view and stops at the
        // first match. Views that are no premise's container are ignored.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = -1;
                for (int i = 0; i < premises.size() && index == -1; i++) {
                    if (premises.get(i).container == v) {
                        index = i;
                    }
                }
                if (index != -1) {
                    selectPremise(index);
                }
            }
        };

        for (int i = 0; i < premises.size(); i++) {
            premises.get(i).container.setOnClickListener(onClickListener);
        }

        // Highlights the first premise to match currentIndex 0. It calls premises.get(0), so
        // createPremises must return at least one premise.
        Premise premise = premises.get(0);

        Drawable iconDrawable = premise.icon.getDrawable().getConstantState().newDrawable().mutate();
        iconDrawable = WidgetUtils.tint(iconDrawable, activeColor);
        premise.icon.setImageDrawable(iconDrawable);

        premise.titleView.setTextColor(activeColor);

        premise.detailsLayout.setVisibility(View.VISIBLE);

        yesButton.setText(premise.buttonTextRes);

        if (premise instanceof SwitchPremise) {
            SwitchPremise switchPremise = (SwitchPremise) premise;

            // Only the first card's switch is shown here; the others stay hidden until
            // selectPremise shows them.
            switchPremise.toggle.setVisibility(switchPremise.prefKey != null ? View.VISIBLE : View.GONE);
        }

        return rootView;
    }

    /**
     * Called at the start of onCreateView, before any other subclass hook.
     */
    public abstract void configure();

    public abstract SharedPreferences getPreferences();

    public abstract int getNavIconRes();

    public abstract int getIconColor();

    public abstract int getBackgroundColor();

    public abstract int getTitleRes();

    public abstract int getButtonTintRes();

    public abstract int getRippleRes();

    /**
     * Receives the editor used for the "clean" reset; the caller applies it after this returns.
     */
    public abstract void clearSettings(SharedPreferences.Editor editor);

    public abstract boolean isFirstStart();

    public abstract int getAccentColor();

    public abstract int getTextColor();

    public abstract int getButtonTextColor();

    /**
     * Called once per onCreateView. The order of the list is the order of the cards, and
     * selectPremise's navigation rules use the indexes.
     */
    public abstract List<Premise> createPremises();

    @Override
    public void onDestroy() {
        super.onDestroy();

        resumed.set(false);
    }

    /**
     * Clears the shared resumed flag and removes pending animation runnables, which onResume
     * schedules again.
     */
    @Override
    public void onPause() {
        super.onPause();

        resumed.set(false);

        for (Premise premise : premises) {
            if (premise instanceof AnimatedPremise) {
                ((AnimatedPremise) premise).cancelScheduled();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Marks the fragment resumed, focuses the bottom button and continues the flow based on the
     * selected premise's state.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumed.set(true);

        yesButton.requestFocus();

        Premise premise;
        // -1 means no selection, so there is no premise to check.
        if (currentIndex >= 0) {
            premise = premises.get(currentIndex);
        } else {
            premise = null;
        }

        // If the last premise is selected and accepted, the result is updated and
        // setAccepted(true) is called on it again. Otherwise an accepted premise at index 1 or
        // later advances to the next one. For example, with three premises and currentIndex 1
        // accepted, selectPremise(2) runs and is allowed because it is the next index.
        if (currentIndex == premises.size() - 1 && premise.isAccepted()) {
            finishIfAccepted();

            premise.setAccepted(true);
        } else if (currentIndex > 0 && premise.isAccepted()) {
            finishIfAccepted();
            selectPremise(currentIndex + 1);
        }

        // Starts the alternating runnables of every animated card again after a pause.
        for (Premise p : premises) {
            if (p instanceof AnimatedPremise) {
                ((AnimatedPremise) p).scheduleNext();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looks for at least one premise that is not accepted.
        boolean notAllAccepted = false;

        for (Premise premise : premises) {
            if (!premise.isAccepted()) {
                notAllAccepted = true;
                break;
            }
        }

        if (notAllAccepted) {
            // Re-applies acceptance to the leading run of accepted premises and stops at the first
            // one that is not accepted. For example, states [true, true, false, true] give
            // setAccepted(true) on indexes 0 and 1 only.
            for (int i = 0; i < premises.size(); i++) {
                Premise premise = premises.get(i);

                if (!premise.isAccepted()) {
                    break;
                }

                premise.setAccepted(true);
            }
        }

        // If every premise is already accepted, the result becomes RESULT_OK before the user does
        // anything.
        finishIfAccepted();

        // Gives focus back to the bottom button whenever the window regains focus. yesButton is
        // checked because the listener can fire at any time after registration.
        view.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                if (hasFocus && yesButton != null) {
                    yesButton.requestFocus();
                }
            }
        });
    }

    // Mutable view id shared with the layout params initializers of the group rows.
    public static class IdHolder {

        /**
         * Current id; 0 means unset, matching the checks in the row constraints.
         */
        public int lastId;

        public IdHolder(int lastId) {
            this.lastId = lastId;
        }

        public int getId() {
            return lastId;
        }

        public void setId(int lastId) {
            this.lastId = lastId;
        }
    }

    /**
     * Moves the highlight to premises[index]. An accepted target is always allowed. An unaccepted
     * target is allowed only when the current premise is accepted and the target is the next index
     * or an earlier one. For example, with currentIndex 2 accepted, index 3 unaccepted is allowed
     * but index 4 unaccepted is not. Selecting the current index does nothing.
     */
    public void selectPremise(int index) {
        boolean shown = false;
        if (premises.get(index).isAccepted()) {
            shown = true;
        } else {
            if (premises.get(currentIndex).isAccepted() && (index == currentIndex + 1 || index < currentIndex)) {
                shown = true;
            }
        }
        if (currentIndex == index || !shown) {
            return;
        }

        Transition transition = new AutoTransition();
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                // The transition can end after the fragment has left its activity, so a missing
                // activity skips the scroll.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                float density = activity.getResources().getDisplayMetrics().density;
                // Scrolls so the selected card's top, reached through the container's parent card,
                // sits 20 dp below the top of the scroll view.
                scrollView.smoothScrollTo(0, (int) (((View) premises.get(index).container.getParent()).getTop() - density * 20));
            }

            @Override
            public void onTransitionCancel(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionPause(@NonNull Transition transition) {

            }

            @Override
            public void onTransitionResume(@NonNull Transition transition) {

            }
        });
        // Must run before the views change, so AutoTransition records the old state and animates
        // the collapse and expansion.
        TransitionManager.beginDelayedTransition(cardContainer, transition);

        // Puts the previous card back in its inactive state: recolored icon and title, collapsed
        // details and a hidden switch.
        if (currentIndex != -1) {
            final Premise oldConcretePremise = premises.get(currentIndex);

            Drawable iconDrawable = oldConcretePremise.icon.getDrawable().getConstantState().newDrawable().mutate();
            iconDrawable = WidgetUtils.tint(iconDrawable, inactiveColor);
            oldConcretePremise.icon.setImageDrawable(iconDrawable);

            oldConcretePremise.titleView.setTextColor(inactiveColor);

            oldConcretePremise.detailsLayout.setVisibility(View.GONE);

            if (oldConcretePremise instanceof SwitchPremise) {
                SwitchPremise switchPremise = (SwitchPremise) oldConcretePremise;

                switchPremise.toggle.setVisibility(View.GONE);
            }
        }
        if (index != -1) {
            final Premise newConcretePremise = premises.get(index);

            // Re-enables the button, since selecting -1 disables it.
            yesButton.setEnabled(true);

            Drawable iconDrawable = newConcretePremise.icon.getDrawable().getConstantState().newDrawable().mutate();
            iconDrawable = WidgetUtils.tint(iconDrawable, activeColor);
            newConcretePremise.icon.setImageDrawable(iconDrawable);

            newConcretePremise.titleView.setTextColor(activeColor);

            newConcretePremise.detailsLayout.setVisibility(View.VISIBLE);

            yesButton.setText(newConcretePremise.buttonTextRes);

            if (newConcretePremise instanceof SwitchPremise) {
                SwitchPremise switchPremise = (SwitchPremise) newConcretePremise;

                // The switch appears only when the premise has a preference key.
                switchPremise.toggle.setVisibility(switchPremise.prefKey == null ? View.GONE : View.VISIBLE);
            }

            newConcretePremise.onSelected();
        } else {
            yesButton.setEnabled(false);
        }

        // Updated last, so the old-card branch above still acted on the previous index.
        currentIndex = index;
    }

    // Forwards a click on a TextView to the ClickableSpan under the last touch position.
    public static class SpanClickListener implements View.OnClickListener, View.OnTouchListener {

        /**
         * Coordinates of the last touch in the view's own space, recorded by onTouch before the
         * click arrives.
         */
        public float origX;
        public float origY;

        /**
         * Converts the stored touch point into a character offset and calls the first
         * ClickableSpan found there. Taps outside a span, or on views that are not TextViews, do
         * nothing.
         */
        public void onClick(View v) {
            if (!(v instanceof TextView)) {
                return;
            }

            TextView textView = ((TextView) v);

            // Removes the padding and adds the scroll offset to get layout coordinates. For
            // example, a touch at x=150 with 108 px of total left padding and no scroll gives
            // offsetX 42.
            float offsetX = origX - textView.getTotalPaddingLeft() + textView.getScrollX();
            float offsetY = origY - textView.getTotalPaddingTop() + textView.getScrollY();

            int line = textView.getLayout().getLineForVertical((int) offsetY);
            int offsetInLine = textView.getLayout().getOffsetForHorizontal(line, offsetX);
            Spannable text = new SpannableString(textView.getText());

            // A zero-length range at the offset returns the spans that cover that character.
            ClickableSpan[] spans = text.getSpans(offsetInLine, offsetInLine, ClickableSpan.class);
            if (spans.length > 0) {
                spans[0].onClick(v);
            }
        }

        /**
         * Records the touch position for the click that follows.
         */
        public boolean onTouch(View v, MotionEvent event) {
            origX = event.getX();
            origY = event.getY();
            // not consumed, so the click is still delivered
            return false;
        }
    }

}
