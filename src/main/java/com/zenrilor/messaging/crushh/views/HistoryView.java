/*
 * Shows a conversation's history as charts: a line chart of one per-record score, a mood line
 * chart, and two bar charts of per-side counts, with a spinner that picks which measure is drawn.
 * getHistoryData fetches a GraphHistory; the first result goes through setData, which swaps the
 * spinner's option array and calls initChart, and later results go through updateData. initChart
 * builds the line data and the two bar data sets for the current option, loads them, aligns the
 * bar charts with the balance chart, sets axis ranges, the gradient and the markers, and rebinds
 * the bound list, so that chart taps scroll the list and list scrolls highlight the chart. The
 * static fields carry data, number and option from an embedded view to the view inside
 * ChartActivity: a tap calls cacheState and then starts the activity, and useCachedData there
 * reads and clears them.
 */
package com.zenrilor.messaging.crushh.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.crushh.adapters.JournalAdapter;
import com.zenrilor.messaging.crushh.models.GraphHistory;
import com.zenrilor.messaging.crushh.models.GraphHistoryRecord;
import com.zenrilor.messaging.crushh.models.UserDetail;
import com.zenrilor.messaging.crushh.utillities.CoupleChartGestureListener;
import com.zenrilor.messaging.data.Message;
import com.zenrilor.messaging.ui.activities.ChartActivity;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.messagelist.MessageColumns;
import com.zenrilor.messaging.ui.messagelist.MessageListAdapterLegacy;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class HistoryView extends ConstraintLayout implements AdapterView.OnItemSelectedListener {

    /**
     * Static handoff slots shared by every HistoryView: cacheState fills them just before
     * ChartActivity is started, and useCachedData reads and then nulls them.
     */
    private static GraphHistory lastData;
    private static String lastNumber;
    private static GraphOption lastOption;
    /**
     * Set only in useCachedData; updateData on any other attached view forwards its new data here,
     * so the activity's chart follows refreshes that arrive at the embedded view.
     */
    private static HistoryView chartInstance;
    private Context mContext;
    private LineChart chartBalance;
    private LineChart chartMood;
    private ImageButton graphsHelp;
    private ProgressBar loading;
    private RecyclerView messageView;
    private BarChart chartMe;
    private BarChart chartThem;
    private CATextView me;
    private CATextView them;
    private CATextView balance;
    private GraphHistory data;
    /**
     * First set from the return value of GraphHistory.getGraphHistory, then from
     * data.isUserDetails(); it picks both the spinner's string array and the position-to-option
     * mapping in getGraphOptionForPos.
     */
    private boolean isUser = false;
    private Spinner dropdown;
    /**
     * One-shot switch read by initData: when false, one load skips the animations and the flag
     * turns itself back on.
     */
    private boolean shouldAnimate = true;
    private GraphOption curOption = GraphOption.balance;
    /**
     * Background colour derived from the theme colour; it is also the reference for choosing dark
     * or light grid colours.
     */
    private int proposedColor;
    /**
     * Together with min, set in initData to 2.1 times the largest and smallest bar values of both
     * sides; when the two are equal there is nothing to draw in the bars, and several methods
     * switch layout on that test.
     */
    private float max = 0;
    private float min = 0;
    /**
     * Conversation number used by getAdapter to look up the message thread, and carried across to
     * ChartActivity by cacheState.
     */
    private String number;
    /**
     * isScrolling and isMoving break the loop between chart and list: the first is raised while a
     * list scroll highlights the chart, the second while a chart selection scrolls the list.
     */
    private boolean isScrolling = false;
    private boolean isMoving = false;
    /**
     * Kept so that generateJournalView can remove the previous listener before adding a new one,
     * which stops listeners from piling up on each rebuild.
     */
    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Inflation constructor; all child lookup and chart styling happens in init.
     */
    public HistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The listener is registered before the spinner adapter is swapped, but its callbacks are
     * posted to the main looper. So when this is called on the UI thread, number and the adapter
     * are already set by the time setData or updateData runs. The first success does the full
     * setData; every later success only calls updateData.
     */
    public void getHistoryData(String number, boolean additionalData) {
        Handler main = new Handler(Looper.getMainLooper());
        HistoryView histView = this;
        this.isUser = GraphHistory.getGraphHistory(number, new GraphHistory.GraphHistoryResultsListener() {
                    // Per-request flag, so each call to getHistoryData starts again with a full
                    // setData.
                    boolean init = false;

                    @Override
                    public void onSuccess(GraphHistory data) {
                        main.post(() -> {
                            if (!init) {
                                setData(data);
                                loading.setVisibility(GONE);
                                init = true;
                            } else {
                                updateData(data);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String reason) {
                        main.post(() -> {
                            loading.setVisibility(GONE);
                            Snackbar.make(histView, reason, Snackbar.LENGTH_LONG).show();
                        });
                    }

                    // Failure without a reason falls back to a fixed message and then uses the
                    // same hide-progress-and-show-Snackbar path.
                    @Override
                    public void onFailure() {
                        this.onFailure("Error getting graph data");
                    }
                },
                additionalData);
        this.number = number;
        // The option list depends on isUser, which is known as soon as getGraphHistory returns,
        // before any data has arrived.
        dropdown.setAdapter(ArrayAdapter.createFromResource(mContext,
                (isUser) ? R.array.graph_user : R.array.graph_array,
                android.R.layout.simple_spinner_dropdown_item));
    }

    /**
     * Lighter refresh than setData: the spinner adapter is not rebuilt, and while the mood chart
     * is showing the charts are left as they are and only the data and isUser change.
     */
    public void updateData(GraphHistory data) {
        this.data = data;
        this.isUser = data.isUserDetails();
        if (!isMood()) {
            initChart();
        }
        // The this != chartInstance test is what ends the forwarding, because the forwarded call
        // reaches the same check on chartInstance itself and stops there.
        if (chartInstance != null && this != chartInstance && chartInstance.isAttachedToWindow()) {
            chartInstance.updateData(data);
        }
    }

    /**
     * Precondition: cacheState must have run in the embedded view first. lastData must be non-null
     * here, since setData dereferences it.
     */
    public void useCachedData() {
        this.number = HistoryView.lastNumber;

        // One-shot flag: initData skips the animations once and then turns them back on. It is set
        // again after setOption for the rebuild from the selection callback, so the chart
        // reappears in the activity without replaying.
        shouldAnimate = false;
        // setData must come before setOption because it installs the spinner array that matches
        // the cached data, and that array is the one setOption searches for the cached option's
        // position.
        setData(HistoryView.lastData);
        setOption(lastOption);
        shouldAnimate = false;
        loading.setVisibility(GONE);
        // From now on this view receives the updates forwarded by updateData on other views.
        chartInstance = this;

        // Cleared so that a later ChartActivity cannot pick up this conversation's state again.
        lastData = null;
        lastNumber = null;
        lastOption = null;
    }

    /**
     * Linear search for the spinner position whose mapped option equals option; curOption is set
     * before setSelection so the rebuild from the selection callback already sees it. For a user
     * history, option mood is found at position 0; in a non-user array, mood never maps to any
     * position.
     */
    private void setOption(GraphOption option) {
        for (int i = 0; i < dropdown.getAdapter().getCount(); i++) {
            if (getGraphOptionForPos(i) == option) {
                curOption = option;
                dropdown.setSelection(i);
                return;
            }
        }
        dropdown.getAdapter().getDropDownView(0, null, null);
    }

    /**
     * Attaches the list that shows messages or journal entries. It builds the adapter right away,
     * which does nothing until data is present.
     */
    public void bindRecyclerView(RecyclerView view) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        messageView = view;
        view.setBackgroundColor(ThemeManager.getBackgroundColor());
        messageView.setLayoutManager(layoutManager);
        generateJournalView();
    }


    /**
     * Inflates the chart layout into this view and styles all four charts once; the per-data
     * settings are applied later in initData and shapeChart.
     */
    private void init(Context context) {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // With attachToRoot set to true, inflate returns the root itself, so v is this view; that
        // is why the label lookups below can use findViewById on this directly.
        View v = inflater.inflate(R.layout.layout_relationship_graphs, this, true);

        chartBalance = v.findViewById(R.id.chart);
        chartMe = v.findViewById(R.id.chartMe);
        chartThem = v.findViewById(R.id.chartThem);
        chartMood = v.findViewById(R.id.chartMood);
        graphsHelp = v.findViewById(R.id.graphs_help);
        graphsHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });
        graphsHelp.setColorFilter(ThemeManager.getBackgroundColor());
        dropdown = v.findViewById(R.id.graph_selection);
        loading = v.findViewById(R.id.progress_bar);
        loading.getIndeterminateDrawable()
                .setColorFilter(
                        ThemeManager.getColor(),
                        PorterDuff.Mode.SRC_ATOP
                );
        me = findViewById(R.id.me_lbl);
        them = findViewById(R.id.them_lbl);
        balance = findViewById(R.id.balance_lbl);
        dropdown.setOnItemSelectedListener(this);
        // Default to the non-user options until data reports whether it holds user details.
        dropdown.setAdapter(ArrayAdapter.createFromResource(mContext,
                R.array.graph_array,
                android.R.layout.simple_spinner_dropdown_item));
        proposedColor = ColorUtils.autoEnhance(ThemeManager.getColor(), 0.1f);

        setBackgroundColor(proposedColor);
        v.findViewById(R.id.graph_layout).setBackgroundColor(proposedColor);
        // Grid background uses the dark-theme or light-theme primary text colour, depending on
        // whether the background is dark.
        chartBalance.setGridBackgroundColor(ContextCompat.getColor(mContext, ColorUtils.isDark(proposedColor) ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary));
        chartMood.setGridBackgroundColor(ContextCompat.getColor(mContext, ColorUtils.isDark(proposedColor) ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary));
        chartMe.setGridBackgroundColor(ContextCompat.getColor(mContext, ColorUtils.isDark(proposedColor) ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary));
        chartMe.setNoDataText("");
        chartThem.setNoDataText("");
        chartBalance.setNoDataText("");
        chartMood.setNoDataText("");
        chartBalance.getLegend().setEnabled(false);
        chartMe.getLegend().setEnabled(false);
        chartThem.getLegend().setEnabled(false);
        chartMood.getLegend().setEnabled(false);
        chartBalance.setDescription("");
        chartMe.setDescription("");
        chartThem.setDescription("");
        chartMood.setDescription("");
        chartBalance.getAxisRight().setEnabled(false);
        chartMe.getAxisRight().setEnabled(false);
        chartThem.getAxisRight().setEnabled(false);
        chartMood.getAxisRight().setEnabled(false);
        chartBalance.getAxisLeft().setGridColor(ThemeManager.getTextOnColorSecondary());
        chartBalance.getXAxis().setGridColor(ThemeManager.getTextOnColorSecondary());
        // The bar charts lose labels, axis lines and grid lines so that only their bars remain
        // beside the balance chart.
        chartThem.getAxisLeft().setDrawGridLines(false);
        chartThem.getXAxis().setDrawGridLines(false);
        chartThem.getAxisLeft().setDrawAxisLine(false);
        chartThem.getXAxis().setDrawAxisLine(false);
        chartMe.getXAxis().setDrawLabels(false);
        chartMe.getAxisLeft().setDrawLabels(false);
        chartMe.getAxisLeft().setDrawAxisLine(false);
        chartMe.getXAxis().setDrawAxisLine(false);
        chartMe.getXAxis().setDrawGridLines(false);
        chartThem.getXAxis().setDrawLabels(false);
        chartThem.getAxisLeft().setDrawLabels(false);
        chartThem.getAxisLeft().setDrawAxisLine(false);
        chartThem.getXAxis().setDrawAxisLine(false);
        chartThem.getAxisLeft().setDrawGridLines(false);
        chartThem.getXAxis().setDrawGridLines(false);
        // With the left axis inverted, the me bars grow downward from the top, mirroring the them
        // bars.
        chartMe.getAxisLeft().setInverted(true);
        chartThem.setDrawMarkerViews(false);
        chartMe.setDrawMarkerViews(false);
        chartThem.setDrawValueAboveBar(false);
        chartMe.setDrawValueAboveBar(false);
        // Highlighting is disabled on both bar charts, so chart selection (and the list sync) only
        // comes from the balance and mood charts.
        chartThem.setHighlightFullBarEnabled(false);
        chartThem.setHighlightPerTapEnabled(false);
        chartThem.setHighlightPerDragEnabled(false);
        chartMe.setHighlightFullBarEnabled(false);
        chartMe.setHighlightPerTapEnabled(false);
        chartMe.setHighlightPerDragEnabled(false);
        // The balance values are offset by one (see getHistoryValue) and can be negative, so the
        // axis must not be pinned at zero.
        chartBalance.getAxisLeft().setStartAtZero(false);
        chartBalance.getAxisLeft().setTextColor(ThemeManager.getTextOnColorPrimary());
        chartBalance.getAxisLeft().setDrawLabels(false);

        chartBalance.getXAxis().setDrawLabels(true);
        chartBalance.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chartBalance.getXAxis().setLabelRotationAngle(-90f);
        chartBalance.getXAxis().setTextColor(ThemeManager.getTextOnColorPrimary());
        chartMood.getXAxis().setTextColor(ThemeManager.getTextOnColorPrimary());
        chartMood.getAxisLeft().setTextColor(ThemeManager.getTextOnColorPrimary());
        // disable double tap scaling
        chartBalance.setDoubleTapToZoomEnabled(false);
        chartMe.setDoubleTapToZoomEnabled(false);
        chartThem.setDoubleTapToZoomEnabled(false);
        chartMood.setDoubleTapToZoomEnabled(false);

        // Charts react to touch only inside ChartActivity; the embedded copy instead opens the
        // activity through configureTouchListener.
        chartBalance.setTouchEnabled(isInActivity());
        chartMood.setTouchEnabled(isInActivity());
        chartThem.setTouchEnabled(isInActivity());
        chartMe.setTouchEnabled(isInActivity());
        chartBalance.setScaleYEnabled(false);
        chartThem.setScaleYEnabled(false);
        chartMe.setScaleYEnabled(false);


        // The balance chart's gesture callbacks go to a CoupleChartGestureListener that is built
        // with both bar charts.
        chartBalance.setOnChartGestureListener(new CoupleChartGestureListener(chartBalance, new Chart[]{chartMe, chartThem}, chartBalance));

        configureTouchListener();
    }

    /**
     * Casts mContext to CACompatActivity, so the help button works only when the view is hosted in
     * such an activity.
     */
    private void showHelp() {
        CADialog dialog = new CADialog();
        dialog.setContext((CACompatActivity) mContext);
        dialog.setTitle(mContext.getString(R.string.graphs_help_title));
        dialog.setMessage(mContext.getString(R.string.graphs_explainer));
        dialog.setPositiveButton(R.string.got_it, null);
        dialog.show();
    }

    /**
     * Hosting context decides between the embedded mode and the full-screen mode.
     */
    private boolean isInActivity() {
        return mContext instanceof ChartActivity;
    }

    /**
     * Only the balance and mood charts get this listener; the bar charts already have touch
     * switched off outside the activity.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void configureTouchListener() {
        // Outside the chart activity a tap opens it; inside, the chart handles touches itself
        OnTouchListener listener = (view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && !isInActivity()) {
                goToActivity();
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !isInActivity()) {
                // ACTION_DOWN has to be consumed here, or the view would not receive the ACTION_UP
                // that opens the activity.
                return true;
            }
            if (isInActivity()) {
                // Stops a scrolling parent from taking horizontal chart drags before the chart's
                // own onTouchEvent handles them.
                getParent().requestDisallowInterceptTouchEvent(true);
                return view.onTouchEvent(motionEvent);
            }
            return false;
        };
        chartBalance.setOnTouchListener(listener);
        chartMood.setOnTouchListener(listener);
    }

    /**
     * Returns without doing anything until data exists, since the activity's view can only rebuild
     * from cached data. The scene transition casts mContext to Activity and uses the shared
     * element name from the transition_graph string.
     */
    private void goToActivity() {
        if (this.isInActivity()) {
            return;
        }
        if (this.data == null) {
            return;
        }
        // Must run before startActivity so that useCachedData in the new view finds the static
        // fields filled.
        cacheState();
        Intent i = new Intent(mContext, ChartActivity.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext, this, mContext.getString(R.string.transition_graph));
        mContext.startActivity(i, options.toBundle());
    }

    private void cacheState() {
        lastData = this.data;
        lastNumber = this.number;
        lastOption = this.curOption;
    }

    /**
     * Clearing the data and calling fitScreen resets both content and zoom on all four charts
     * before new data is loaded.
     */
    private void clearChart() {
        this.chartBalance.clear();
        this.chartBalance.fitScreen();
        this.chartMe.clear();
        this.chartMe.fitScreen();
        this.chartThem.clear();
        this.chartThem.fitScreen();
        this.chartMood.clear();
        this.chartMood.fitScreen();
    }

    /**
     * While a non-mood history is still loading, only the progress bar and an empty balance chart
     * are shown. The order below matters: initData computes max and min, which shapeChart and
     * gradient read, and the markers need the x labels and the viewport of the loaded chart.
     */
    private void initChart() {
        if (!this.isMood() && !this.data.isFinished()) {
            this.loading.setVisibility(VISIBLE);
            chartMood.setVisibility(GONE);
            chartBalance.setVisibility(VISIBLE);
            chartThem.setVisibility(GONE);
            chartMe.setVisibility(GONE);
            chartBalance.setData(null);
            return;
        }
        loading.setVisibility(GONE);

        LineData lineData = generateLineData();
        List<BarData> barData = generateBarData();

        initData(lineData, barData);

        fitCharts();
        shapeChart();

        gradient();

        chartBalance.setMarkerView(new CustomMarker(mContext, R.layout.marker_layout, this.data, lineData.getXVals(), this.curOption, chartBalance.getViewPortHandler().contentTop()));


        chartMood.setMarkerView(new MoodMarker(mContext, R.layout.marker_layout_mood, lineData.getXVals(), chartBalance.getViewPortHandler().contentRight()));

        // Dashed line at zero; because getHistoryValue subtracts one, it marks a raw value of 1.
        LimitLine midmark = new LimitLine(0f);
        midmark.enableDashedLine(24, 24, 1);
        midmark.setLineColor(ThemeManager.getTextOnColorPrimary());
        chartBalance.getAxisLeft().addLimitLine(midmark);

        // Scrolls to the newest point; with 30 records the view moves to x index 29.
        chartBalance.moveViewToX(lineData.getXValCount() - 1);
        chartMe.moveViewToX(lineData.getXValCount() - 1);
        chartThem.moveViewToX(lineData.getXValCount() - 1);

        chartBalance.invalidate();
        chartMe.invalidate();
        chartThem.invalidate();

        // Rebuilds the list adapter because it depends on the current option: journals for mood,
        // messages otherwise.
        generateJournalView();
        invalidate();
    }

    /**
     * Puts a vertical gradient on the balance line's paint, anchored on the content centre's y,
     * which is stored in width. With a centre y of 200 and bars present, it runs from 80 to 320
     * and is clamped; without bars it runs from 200 to 400 and is mirrored.
     */
    private void gradient() {
        Paint paint = chartBalance.getRenderer().getPaintRender();
        chartBalance.getViewPortHandler().getChartHeight();
        float width = chartBalance.getViewPortHandler().getContentCenter().y;

        Shader gradient;
        if (!(max == min)) {
            gradient = new LinearGradient(0, width * 0.4f, 0, width * 1.6f,
                    ThemeManager.getReceivedBubbleColor(),
                    ColorUtils.autoContrast(ThemeManager.getThemeColor(), 0.2f),
                    Shader.TileMode.CLAMP);
        } else {
            gradient = new LinearGradient(0, width, 0, width * 2,
                    ThemeManager.getReceivedBubbleColor(),
                    ColorUtils.autoContrast(ThemeManager.getThemeColor(), 0.2f),
                    Shader.TileMode.MIRROR);
        }
        paint.setShader(gradient);
    }

    /**
     * The line data goes to the mood chart or the balance chart, and the bar data is loaded in
     * both cases. In mood mode getHistoryMe and getHistoryThem return 0, so the bars are all zero
     * and end up hidden.
     */
    private void initData(LineData lineData, List<BarData> barData) {
        this.clearChart();
        if (!this.isMood()) {
            chartBalance.setData(lineData);
        } else {
            chartMood.setData(lineData);
        }
        chartMe.setData(barData.get(0));
        chartThem.setData(barData.get(1));

        // When animation is skipped, the flag is reset here so that only a single load goes
        // without animation.
        if (shouldAnimate) {
            chartMood.animateXY(2000, 2000);
            chartBalance.animateX(500);
            chartMe.animateX(500);
            chartThem.animateX(500);
        } else {
            shouldAnimate = true;
        }
        chartMe.fitScreen();
        chartThem.fitScreen();


        float meMax = barData.get(0).getYMax();
        float meMin = barData.get(0).getYMin();
        float themMax = barData.get(1).getYMax();
        float themMin = barData.get(1).getYMin();

        // Example: me bars peaking at 4 and them bars at 6 give max 12.6, and all-zero minimums
        // give min 0. When every bar is zero, max and min are both 0, so the bar charts are hidden
        // and the balance chart takes over background, grid and axis line.
        max = Math.max(meMax, themMax) * 2.1f;
        min = Math.min(meMin, themMin) * 2.1f;
        chartMe.setVisibility(max == min ? GONE : VISIBLE);
        chartThem.setVisibility(max == min ? GONE : VISIBLE);
        chartBalance.setVisibility(isMood() ? GONE : VISIBLE);
        // Colour 0 is fully transparent, so the balance chart only paints its own background when
        // there are no bars.
        chartBalance.setGridBackgroundColor(max == min ? ContextCompat.getColor(mContext, ColorUtils.isDark(proposedColor) ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary) : 0);
        chartBalance.setBackgroundColor(max == min ? proposedColor : 0);
        chartMe.setBackgroundColor(proposedColor);
        chartBalance.getAxisLeft().setDrawGridLines(max == min);
        chartBalance.getAxisLeft().setDrawAxisLine(max == min);
        chartBalance.getXAxis().setDrawGridLines(false);
        chartBalance.getXAxis().setDrawAxisLine(false);
        chartMood.setVisibility(isMood() ? VISIBLE : GONE);
    }

    /**
     * Returns early when no list is bound or when getAdapter has nothing to show. Otherwise it
     * replaces the scroll listener and installs one selection listener shared by the mood and
     * balance charts.
     */
    private void generateJournalView() {
        if (this.messageView == null) {
            return;
        }
        this.messageView.setAdapter(getAdapter());
        if (this.messageView.getAdapter() == null) {
            return;
        }
        if (scrollListener != null) {
            this.messageView.removeOnScrollListener(scrollListener);
        }
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The first visible row drives which chart point gets highlighted.
                int item = llm.findFirstVisibleItemPosition();
                if (item != RecyclerView.NO_POSITION) {
                    onListScrolling(item);
                }
            }
        };
        this.messageView.addOnScrollListener(scrollListener);


        OnChartValueSelectedListener listener = new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // Skips selections that come from onListScrolling highlighting the chart, which
                // would otherwise scroll the list back.
                if (isScrolling) return;
                if (messageView == null || !messageView.isAttachedToWindow() || messageView.getAdapter() == null) {
                    return;
                }
                int position = RecyclerView.NO_POSITION;
                if (isMood()) {
                    // Maps the tapped x index to a timestamp and then to a list row: mood uses the
                    // journal dates, a non-user history uses the message dates, and a user history
                    // outside mood has no list to move.
                    position = ((JournalAdapter) messageView.getAdapter()).getPositionWithDate(data.getUserDetails().get(e.getXIndex()).getTs());
                } else if (!isUser()) {
                    position = ((MessageListAdapterLegacy) messageView.getAdapter()).getPositionWithDate(data.get(e.getXIndex()).getTimestamp());
                }
                if (position != RecyclerView.NO_POSITION) {
                    // isMoving stays raised until a post on the list runs after the scroll, so the
                    // onScrolled calls caused by scrollToPosition do not move the chart.
                    isMoving = true;
                    messageView.scrollToPosition(position);
                    try {
                        // Only journal rows with notes get a short pressed flash of 200 ms; the
                        // try blocks keep a row that is missing or detached from breaking the
                        // selection.
                        if (isMood() && !data.getUserDetails().get(e.getXIndex()).getNotes().isEmpty()) {
                            RecyclerView.ViewHolder holder = messageView.findViewHolderForAdapterPosition(position);
                            holder.itemView.setPressed(true);
                            new Handler().postDelayed(() -> {
                                try {
                                    if (holder != null && holder.itemView.isAttachedToWindow()) {
                                        holder.itemView.setPressed(false);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }, 200);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    messageView.post(() -> isMoving = false);
                }
            }

            @Override
            public void onNothingSelected() {

            }

        };
        chartMood.setOnChartValueSelectedListener(listener);
        chartBalance.setOnChartValueSelectedListener(listener);
    }

    /**
     * Journal adapter for mood once the user details are finished; for a non-user history, the
     * existing MessageListAdapterLegacy is reused and given a fresh cursor; otherwise null. It
     * reads messageView, so it is only called after a list has been bound.
     */
    private RecyclerView.Adapter getAdapter() {
        if (data == null) {
            return null;
        }
        if (this.isMood()) {
            if (data.getUserDetails() != null && data.getUserDetails().isFinished()) {
                return new JournalAdapter(data.getUserDetails().getJournals());
            }
        } else if (!this.isUser()) {
            if (data.size() == 0) {
                return null;
            }
            MessageListAdapterLegacy adapter;
            if (messageView.getAdapter() != null && messageView.getAdapter() instanceof MessageListAdapterLegacy) {
                adapter = (MessageListAdapterLegacy) messageView.getAdapter();
            } else {
                adapter = new MessageListAdapterLegacy(
                        (CACompatActivity) this.getContext(),
                        null /* cursor */);
            }
            // Queries the conversation thread from the MMS/SMS provider sorted by normalized_date
            // ascending, so list order runs oldest to newest like the chart's x axis.
            adapter.changeCursor(this.getContext().getContentResolver().query(
                    Uri.withAppendedPath(Message.MMS_SMS_CONTENT_PROVIDER, String.valueOf(Utils.getThreadId(this.mContext, this.number))),
                    MessageColumns.getProjectionForUri(Uri.withAppendedPath(Message.MMS_SMS_CONTENT_PROVIDER, String.valueOf(Utils.getThreadId(this.mContext, this.number)))),
                    null,
                    null,
                    "normalized_date ASC"));
            return adapter;
        }
        return null;
    }

    /**
     * Reverse direction of the sync: finds the chart point for the first visible row, skipping
     * while a chart tap is moving the list. A timestamp of -1 is ignored.
     */
    private void onListScrolling(int item) {
        if (isMoving) {
            return;
        }
        long size;
        long timeStamp;
        if (this.isMood()) {
            size = data.getUserDetails().size();
            timeStamp = ((JournalAdapter) messageView.getAdapter()).getItem(item).getTimestamp();
        } else if (this.isUser()) {
            return;
        } else {
            size = data.size();
            timeStamp = ((MessageListAdapterLegacy) messageView.getAdapter()).getItem(item).mDate;
        }
        if (timeStamp != -1) {
            // Raised around the highlight calls so that, if they reach the value-selected
            // listener, it returns without scrolling the list.
            isScrolling = true;
            if (this.isMood()) {
                // Every mood entry is checked; if several share the timestamp, the last match ends
                // up highlighted.
                for (int i = 0; i < size; i++) {
                    if (data.getUserDetails().get(i).getTs() == timeStamp) {
                        chartMood.highlightValue(i, 0);
                        chartMood.moveViewToAnimated(i, i, YAxis.AxisDependency.LEFT, 200);
                    }
                }
            } else if (!this.isUser()) {
                int i = data.getPositionWithDate(timeStamp);
                chartBalance.highlightValue(i, 0);
                chartBalance.moveViewToAnimated(i, i, YAxis.AxisDependency.LEFT, 200);
            }
            isScrolling = false;
        }
    }

    /**
     * Fixes the balance axis range, the visible x window and the bar axes. The local min and max
     * hide the fields of the same names; the fields are only used further down for the bar charts.
     */
    @SuppressLint("SetTextI18n")
    private void shapeChart() {
        float min = -1.6f;
        float max = 1.6f;

        if (!this.isMood()) {
            // Without bars, the range is made symmetric around zero and at least ±0.6. Example: y
            // from -0.3 to 2.4 gives -0.6 and 2.4, then -2.4 and 2.4; y from -1 to 0.2 gives -1
            // and 0.6, then -1 and 1.
            if (this.max == this.min) {
                min = Math.min(-0.6f, chartBalance.getYMin());
                max = Math.max(0.6f, chartBalance.getYMax());
                if (Math.abs(min) > max) {
                    max = Math.abs(min);
                } else {
                    min = -max;
                }
            }
        }

        chartBalance.getAxisLeft().setAxisMaxValue(max);
        chartBalance.getAxisLeft().setAxisMinValue(min);
        chartBalance.getAxisLeft().calculate(min, max);

        if (!this.isMood()) {
            // Scaling Fix
            int count = chartBalance.getXValCount();
            // The upper bound is raised to at least 8 so it is never below the minimum: 5 points
            // give a range of 8 to 8, and 30 points give 8 to 30.
            count = Math.max(count, 8);
            chartBalance.setVisibleXRange(8, count);

            //Scaling Fix
            chartMe.setVisibleXRange(8, count);
            chartThem.setVisibleXRange(8, count);
        }

        me.setVisibility(isMood() ? GONE : VISIBLE);
        them.setVisibility(me.getVisibility());
        balance.setVisibility(me.getVisibility());
        me.setTextColor(ThemeManager.getTextOnColorPrimary());
        them.setTextColor(ThemeManager.getTextOnColorPrimary());
        balance.setTextColor(ThemeManager.getTextOnColorPrimary());
        // For a user history, the second side is labelled as everyone.
        if (this.isUser()) {
            them.setText(this.getContext().getString(R.string.everyone));
        }

        // Zoom Fix
        if (this.max == this.min) {
            chartBalance.disableScroll();
        } else {
            chartBalance.enableScroll();
        }

        //Set graph start points
        chartMe.getAxisLeft().setAxisMinValue(this.min);
        chartThem.getAxisLeft().setAxisMinValue(this.min);
        chartMe.getAxisLeft().setAxisMaxValue(this.max);
        chartThem.getAxisLeft().setAxisMaxValue(this.max);
        chartMe.getAxisLeft().calculate(this.min, this.max);
        chartThem.getAxisLeft().calculate(this.min, this.max);

        // apply extra space from top
        chartMe.getAxisLeft().setSpaceTop(110);
        chartThem.getAxisLeft().setSpaceTop(110);
    }

    /**
     * Copies the balance chart's viewport offsets (converted with Units.pxToSp) and its size onto
     * both bar charts, so bars and line points share x positions. It must run after data is
     * loaded, because the offsets come from the laid-out balance chart.
     */
    private void fitCharts() {
        ViewPortHandler viewPortHandler = chartBalance.getViewPortHandler();
        //Fit Charts
        chartThem.resetViewPortOffsets();
        chartThem.setExtraOffsets(
                Units.pxToSp(mContext, (int) viewPortHandler.offsetLeft()),
                Units.pxToSp(mContext, (int) viewPortHandler.offsetTop()),
                Units.pxToSp(mContext, (int) viewPortHandler.offsetRight()),
                Units.pxToSp(mContext, (int) viewPortHandler.offsetBottom()));
        chartThem.getViewPortHandler().setChartDimens(viewPortHandler.getChartWidth(), viewPortHandler.getChartHeight());

        chartMe.resetViewPortOffsets();
        chartMe.setExtraOffsets(
                Units.pxToSp(mContext, (int) viewPortHandler.offsetLeft()),
                Units.pxToSp(mContext, (int) viewPortHandler.offsetTop()),
                Units.pxToSp(mContext, (int) viewPortHandler.offsetRight()),
                Units.pxToSp(mContext, (int) viewPortHandler.offsetBottom()));
        chartMe.getViewPortHandler().setChartDimens(viewPortHandler.getChartWidth(), viewPortHandler.getChartHeight());

        //Move Labels
        me.setTranslationX(-1 * viewPortHandler.offsetTop() + (-1 * viewPortHandler.getChartHeight() / 6f));
        them.setTranslationX(viewPortHandler.offsetBottom() + (viewPortHandler.getChartHeight() / 6f));
        balance.setTranslationX(viewPortHandler.offsetBottom() + (viewPortHandler.getChartHeight() / 3f));

        balance.setVisibility(VISIBLE);
        findViewById(R.id.label_layout).setVisibility(VISIBLE);
    }

    /**
     * Full reset path, used for the first fetch result and for cached data: the option array is
     * chosen again from the new data before the charts are rebuilt.
     */
    public void setData(GraphHistory data) {
        this.data = data;
        this.isUser = data.isUserDetails();
        dropdown.setAdapter(ArrayAdapter.createFromResource(mContext,
                (isUser()) ? R.array.graph_user : R.array.graph_array,
                android.R.layout.simple_spinner_dropdown_item));
        initChart();
    }

    /**
     * One entry per record, or per user detail in mood mode, at x index i, labelled with the
     * locale's date format in UTC. Requires data, and in mood mode its user details, to be
     * non-null.
     */
    public LineData generateLineData() {

        List<Entry> entries = new ArrayList<>();
        List<String> xVals = new ArrayList<>();

        int count = (isMood()) ? data.getUserDetails().size() : data.size();

        for (int i = 0; i < count; i++) {
            if (isMood()) {
                UserDetail detail = data.getUserDetails().get(i);

                float value = getHistoryValue(i);
                Date dt = new Date(detail.getTs());
                java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String xVal = df.format(dt);

                xVals.add(xVal);
                entries.add(new Entry(value, i));
            } else {
                GraphHistoryRecord record = data.get(i);

                float value = getHistoryValue(i);
                Date dt = new Date(record.getTimestamp());
                java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String xVal = df.format(dt);

                xVals.add(xVal);
                entries.add(new Entry(value, i));
            }
        }
        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(3.2f);
        dataSet.setColor(ColorUtils.autoContrast(ThemeManager.getThemeColor(), 0.2f));
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        // The horizontal crosshair line is hidden on the balance chart and left on for the mood
        // chart.
        if (!this.isMood()) {
            dataSet.setDrawHorizontalHighlightIndicator(false);
        }
        LineData data = new LineData(xVals, dataSet);
        data.setDrawValues(false);
        data.setHighlightEnabled(true);
        return data;
    }

    /**
     * Always iterates the records, not the user details, so in mood mode it yields zero bars. The
     * list order is me first and them second, which initData depends on when it calls get(0) and
     * get(1).
     */
    public List<BarData> generateBarData() {
        BarDataSet setMe;
        BarDataSet setOther;
        List<BarEntry> me = new ArrayList<>();
        List<BarEntry> other = new ArrayList<>();
        List<String> xVals = new ArrayList<>();

        for (int index = 0; index < data.size(); index++) {
            GraphHistoryRecord record = data.get(index);
            float valMe = getHistoryMe(index);
            float valOther = getHistoryThem(index);
            String xval = DateUtils.formatDateTime(mContext, record.getTimestamp(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_UTC | DateUtils.FORMAT_NUMERIC_DATE);

            xVals.add(xval);
            me.add(new BarEntry(valMe, index));
            other.add(new BarEntry(valOther, index));

        }
        List<BarData> list = new ArrayList<>();

        setMe = new BarDataSet(me, this.getContext().getString(R.string.me));
        setOther = new BarDataSet(other, this.getContext().getString(R.string.them));

        setMe.setColor(ColorUtils.autoContrast(ThemeManager.getSentBubbleColor(), 0.2f));
        setOther.setColor(ThemeManager.getReceivedBubbleColor());

        setMe.setDrawValues(false);
        setOther.setDrawValues(false);

        list.add(new BarData(xVals, setMe));
        list.add(new BarData(xVals, setOther));

        return list;
    }

    /**
     * Mood is only possible for user histories, so an option left at mood has no effect on a
     * non-user history.
     */
    public boolean isMood() {
        return (this.isUser() && this.curOption == GraphOption.mood);
    }

    public boolean isUser() {
        return this.isUser;
    }

    /**
     * Position order must match the entries of R.array.graph_user or R.array.graph_array. Example:
     * user position 0 is mood, and non-user position 3 is responseTime. Out-of-range positions
     * fall back to balance. engagement, interest and initiation are never returned here.
     */
    public GraphOption getGraphOptionForPos(int pos) {
        if (this.isUser()) {
            switch (pos) {
                case 0:
                    return GraphOption.mood;
                case 1:
                default:
                    return GraphOption.balance;
                case 2:
                    return GraphOption.textCount;
                case 3:
                    return GraphOption.questionCount;
                case 4:
                    return GraphOption.emojiCount;
                case 5:
                    return GraphOption.textLength;
            }
        } else {
            switch (pos) {
                case 1:
                    return GraphOption.textCount;
                case 2:
                    return GraphOption.questionCount;
                case 3:
                    return GraphOption.responseTime;
                case 0:
                default:
                    return GraphOption.balance;
                case 4:
                    return GraphOption.emojiCount;
                case 5:
                    return GraphOption.textLength;
            }
        }
    }

    /**
     * Returns early when there is no item view; otherwise it recolours the shown item and rebuilds
     * the charts if data is already present.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (view == null) {
            return;
        }
        ((TextView) view).setTextColor(ThemeManager.getTextOnColorPrimary());
        this.curOption = getGraphOptionForPos(i);
        if (data != null) {
            initChart();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Subtracts one from every non-mood value so that 1 sits on the dashed zero line: a balance of
     * 1.3 plots at 0.3, and 0.8 plots at -0.2. Mood values are plotted as they are.
     */
    public float getHistoryValue(int index) {
        if (isMood()) {
            return this.data.getUserDetails().get(index).getMoodValue();
        }
        GraphHistoryRecord item = data.get(index);
        switch (this.curOption) {
            case engagement:
                return item.getEngagement() - 1;
            case interest:
                return item.getInterest() - 1;
            case balance:
            default:
                return item.getBalance() - 1;
            case textCount:
                return data.getTextCount(index) - 1;
            case textLength:
                return data.getTextLength(index) - 1;
            case emojiCount:
                return data.getEmojiCount(index) - 1;
            case questionCount:
                return data.getQuestionCount(index) - 1;
            case responseTime:
                return data.getResponseScore(index) - 1;
            case initiation:
                return data.getInitiation(index) - 1;
        }
    }

    /**
     * Only the count and length options and initiation have per-side values; the others return 0,
     * which makes max equal min and hides the bar charts.
     */
    public float getHistoryMe(int index) {
        if (isMood()) {
            return 0;
        }
        GraphHistoryRecord item = data.get(index);
        switch (this.curOption) {
            case textCount:
                return item.getTextCountMe();
            case textLength:
                return item.getTextLengthMe();
            case emojiCount:
                return item.getEmojiCountMe();
            case questionCount:
                return item.getQuestionCountMe();
            case initiation:
                return item.getInitiationMe();
            default:
                return 0;
        }
    }

    /**
     * Mirrors getHistoryMe for the other side; the two must cover the same options, or one bar
     * chart would stay at zero while the other shows values.
     */
    public float getHistoryThem(int index) {
        if (isMood()) {
            return 0;
        }
        GraphHistoryRecord item = data.get(index);
        switch (this.curOption) {
            case textCount:
                return item.getTextCountThem();
            case textLength:
                return item.getTextLengthThem();
            case emojiCount:
                return item.getEmojiCountThem();
            case questionCount:
                return item.getQuestionCountThem();
            case initiation:
                return item.getInitiationThem();
            default:
                return 0;
        }
    }

    /**
     * Every measure the charts can draw; the spinner reaches only the subset listed in
     * getGraphOptionForPos.
     */
    public enum GraphOption {
        mood,
        balance,
        engagement,
        interest,
        textLength,
        textCount,
        emojiCount,
        responseTime,
        initiation,
        questionCount

    }
}
