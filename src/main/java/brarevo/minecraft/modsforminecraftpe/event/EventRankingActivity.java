/*
 * Shows an event's ranking list: onCreate reads the event from the "DATA" intent extra as JSON
 * into EventInfo, then initViews builds the screen, starts a countdown on the duration label and
 * starts the first load. loadData calls EventManager.fetchRanking on a background thread and posts
 * the answer to the main-thread handler. There, answers to older loads are dropped by comparing
 * against the loads counter, the user's own row is shown in a fixed panel, and ranking rows are
 * appended after a banner and a header into the shared items list, which is then copied into the
 * adapter. The adapter turns each row map's "TYPE" into a layout and binds whichever named
 * subviews that layout registered. A link-button tap comes back through Listener.onItemSelected to
 * start an invite; a successful invite refreshes the list and shares the link.
 */
package brarevo.minecraft.modsforminecraftpe.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.DebugLog;
import brarevo.minecraft.modsforminecraftpe.DialogUtils;
import utils.JsonUtils;
import brarevo.minecraft.modsforminecraftpe.MyApplication;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.layoutmanager.WrapContentGridLayoutManager;

/**
 * 이벤트 랭킹 Activity
 */
public class EventRankingActivity extends AppCompatActivity {

    /**
     * Main-looper handler created in onCreate. Every network callback posts through it, so all
     * view changes run on the UI thread.
     */
    public Handler handler;
    public SwipeRefreshLayout refreshLayout;
    public TextView durationView;
    /**
     * Set to this in onCreate before initViews runs. Several places cast it back to Activity to
     * reach the window manager or to share a link.
     */
    public Context context;
    /**
     * Replaced by each startCountdown call after the old timer is cancelled, and cancelled again
     * in onDestroy.
     */
    public CountDownTimer countDownTimer;
    private RankingAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Raw row maps: a banner and a header first, then one map per ranking entry. It is created
     * lazily in loadData and emptied by refresh together with the adapter's own list.
     */
    private ArrayList items;
    private View emptyView;
    /**
     * Parsed from the "DATA" extra. startTime and endTime are in seconds: formatDate multiplies by
     * 1000, and startCountdown subtracts them from the current time in seconds.
     */
    private EventInfo event;
    private RecyclerView.LayoutManager layoutManager;
    // Counts the loads started; an answer to a load made before the latest one is dropped.
    private int loads;
    /**
     * Pull-to-refresh waits one second before reloading, then calls refresh, which clears the list
     * and starts a new load.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            // The refresh runs after a one second delay on the layout's own handler. loadData
            // shows the spinner itself and its callback clears it once the answer is in.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    refresh();
                }
            }, 1000);
        }
    };

    /**
     * The container stays hidden unless bindMyRank gets a row while a user id and a saved link
     * both exist. The inner view is the one resizeLayout widens on tablets.
     */
    private View myRankContainer, myRankView;

    /**
     * Order matters here. durationView must exist before startCountdown writes to it, and
     * refreshLayout before loadData sets its spinner. myRankContainer must exist before
     * bindMyRank, and refreshLayout and myRankView before resizeLayout.
     */
    private void initViews() {

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button hands over to EventManager to open the event screen with the
                // flag true.
                EventManager.getInstance()
                        .openEventActivity(context, true);
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        myRankContainer = findViewById(R.id.my_rank);
        myRankView = myRankContainer.findViewById(R.id.my_rank_view);
        utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "mFooterView " + myRankView);

        ((TextView) findViewById(R.id.txt_title)).setText(event.title);

        // Both ends use formatDate, which takes seconds, and are joined as "start ~ end".
        long startTime = event.startTime;
        long endTime = event.endTime;
        String durationText = formatDate(startTime) + " ~ " + formatDate(endTime);

        durationView = findViewById(R.id.txt_duration);
        durationView.setText(durationText);

        // Runs right after the range text is set. If the event has ended or is active, the text is
        // replaced at once, so the range stays visible only in neither case.
        startCountdown();

        emptyView = findViewById(R.id.txt_empty);

        recyclerView = findViewById(R.id.gv_list);
        // A one-column grid, so every row spans the full width.
        layoutManager = new WrapContentGridLayoutManager(this.context, 1);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RankingAdapter(this.context, 1, new RankingAdapter.Listener() {
            @Override
            public void onLastItemViewed() {
                utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "last item viewed");
            }

            @Override
            public void onItemSelected(Object item) {
                utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "item selected " + item);

                // Only rows whose "action" contains "link" are handled. The adapter's link button
                // sets "button_link", while the check and OK buttons send "button_check" and
                // "button_ok", which fall through here untouched.
                if (item != null && item instanceof Map) {
                    final Map row = (Map) item;
                    String action = row.containsKey("action") ? String.valueOf(row.get("action")) : "";
                    if (action.contains("link")) {
                        // Without a user id, no invite is sent. The only effect is hiding the
                        // spinner that the button tap showed, which the adapter passed along as
                        // the row's "progress" entry.
                        if (EventManager.getInstance().getUserId() == null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (row.containsKey("progress") && row.get("progress") instanceof View) {
                                        ((View) row.get("progress")).setVisibility(View.GONE);
                                    }
                                }
                            });

                        } else {
                            // The invite callback may arrive off the main thread, so the spinner,
                            // the refresh and the share are all posted to the handler.
                            EventManager.getInstance().startInvite(context, new EventManager.EventCallback() {
                                @Override
                                public void onResult(final boolean success, String cursor, final Object result) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (row.containsKey("progress") && row.get("progress") instanceof View) {
                                                ((View) row.get("progress")).setVisibility(View.GONE);
                                            }

                                            utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "Invite Action :: " + success + " :: " + result);

                                            // On success the list is rebuilt through refresh, and
                                            // then shareLink is called with this activity.
                                            if (success) {
                                                // result 성공후 새로고침
                                                refresh();

                                                EventManager.getInstance()
                                                        .shareLink((Activity) context, null);

                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        });

        // setHasFixedSize(false) lets the list's own size follow its contents, since rows are
        // added after the answer arrives.
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);


        // loadData only starts the request. The null call to bindMyRank runs first and hides the
        // my-rank panel until the answer, if it has a "me" entry, binds it again.
        loadData();
        bindMyRank(null);

        // Applies the tablet width rule once at start. onConfigurationChanged applies it again
        // with the new display size.
        final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        resizeLayout(size.x, size.y);
    }

    /**
     * 서버에 이벤트 정보 요청
     */
    private void loadData() {
        // Created on first use. refresh relies on this list existing, and the first load in
        // initViews guarantees that.
        if (items == null) {
            items = new ArrayList();
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        // Each load takes a new number. If two refreshes start loads 1 and 2, then when answer 1
        // arrives loads is 2, so it is ignored and the spinner keeps turning until answer 2.
        final int load = ++loads;

        // 새로고침
        refreshLayout.setRefreshing(true);

        (new Thread() {
            @Override
            public void run() {
                EventManager.getInstance()
                        .fetchRanking(params, new EventManager.EventCallback() {
                            @Override
                            public void onResult(final boolean success, String cursor, final Object result) {
                                utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "RESULT : " + success + " result : " + result);
                                // show result
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Drops a stale answer before it can clear the spinner or
                                        // add rows.
                                        if (load != loads) return;
                                        refreshLayout.setRefreshing(false);

                                        if (!success) {
                                            // On failure the result is treated as the server's
                                            // JSON error body and shown in a dialog.
                                            DialogUtils.showError(context, (JSONObject) result);
                                        } else {
                                            try {
                                                // Any exception thrown from here on, such as a
                                                // failed cast of the "me" or "ranking" entries, is
                                                // printed. The remaining steps for this answer are
                                                // skipped; the spinner is already off.
                                                Map<String, Object> response = JsonUtils.toMap((JSONObject) result);

                                                // 내 정보 출력
                                                if (response.containsKey("me")) {
                                                    Map me = (Map) response.get("me");
                                                    // bindMyRank checks the saved link, which
                                                    // fetchRanking has already saved from this
                                                    // response.
                                                    bindMyRank(me);
                                                    // The user's link from "me" is stored, or null is
                                                    // stored when "me" has none. This runs only when the
                                                    // answer has a "me" entry.
                                                    if (me.containsKey("link")) {
                                                        EventManager.getInstance()
                                                                .saveLink(String.valueOf(me.get("link")));
                                                    } else {
                                                        EventManager.getInstance()
                                                                .saveLink(null);
                                                    }
                                                }

                                                // 랭킹 정보 갱신
                                                if (response.containsKey("ranking")) {
                                                    // Yields null if "ranking" can't be read as a List.
                                                    // populateRanking then adds only the banner and
                                                    // header, and only when the list is empty.
                                                    populateRanking(utils.ValueConverter.convertOrDefault(response.get("ranking"), List.class, null));
                                                }

                                                // Once the event has ended, the whole response is
                                                // also handed to EventManager's ranking dialog.
                                                if (EventManager.getInstance().isEventEnded()) {
                                                    EventManager.getInstance()
                                                            .showRankingDialog(context, response);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        });
            }
        }).start();
    }

    /**
     * Acts only on tablets, where the list is narrowed to a share of the screen width; phones keep
     * the layout sizes. The screenH argument is not read.
     */
    private void resizeLayout(int screenW, int screenH) {
        if (MyApplication.isTablet(this.context)) {
            ViewGroup.LayoutParams layout = refreshLayout.getLayoutParams();
            // 70% of the width in landscape when the width is at least 1024, else 90%. For
            // example, 1280 wide in landscape gives 896, and 800 wide gives 720.
            layout.width = MyApplication.isLandscape(this.context) && screenW >= 1024
                    ? Math.round(screenW * 0.7f)
                    : Math.round(screenW * 0.9f);
            refreshLayout.setLayoutParams(layout);
            refreshLayout.invalidate();

            // 내 랭킹
            if (myRankView != null) {
                ViewGroup.LayoutParams params = myRankView.getLayoutParams();
                // The my-rank row takes the list's width, so the two line up.
                params.width = layout.width;
                myRankView.setLayoutParams(params);
                myRankView.invalidate();
            }
        }
    }

    /**
     * Format date to string
     */
    private String formatDate(long time) {
        Calendar cal = Calendar.getInstance();
        // The input is in seconds. 1000L makes the product a long, so large second values don't
        // overflow int arithmetic.
        cal.setTimeInMillis(time * 1000L);
        return DateFormat.format("MMM dd", cal).toString();
    }

    /**
     * Start countdown timer
     */
    private void startCountdown() {

        // Three cases. An ended event shows "Event Ended", and an active event gets a live timer.
        // Otherwise nothing is written, and the label keeps the date range.
        if (EventManager.getInstance().isEventEnded()) {
            this.durationView.setText("Event Ended");

        } else if (EventManager.getInstance().isEventActive()) {

            // Whole seconds left until the event's end. This is negative if the clock is past
            // endTime while EventManager still reports the event as active.
            int endTime = event.endTime;
            int currentTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
            int remainSecond = endTime - currentTime;

            // Without this, each refresh would leave an older timer writing to the same label.
            if (this.countDownTimer != null) {
                this.countDownTimer.cancel();
            }

            // The remaining time in milliseconds, as a long, with one tick per second.
            this.countDownTimer = new CountDownTimer(remainSecond * 1000L, 1000) {

                public void onTick(long millisUntilFinished) {

                    // Stops the timer as soon as EventManager no longer calls the event active,
                    // even if time remains. The label then keeps its last text.
                    if (!EventManager.getInstance().isEventActive()) {
                        countDownTimer.cancel();
                        return;
                    }

                    // For example, 93784 seconds left gives hour 26, min 3, sec 4, and 3725
                    // seconds gives "1 : 02 : 05".
                    long second = millisUntilFinished / 1000;
                    int sec = (int) (second % 60);
                    int min = (int) ((second / 60) % 60);
                    int hour = (int) (second / 3600);

                    // Only 25 hours or more counts in days, by integer division, so 26 hours shows
                    // "1 days left". Exactly 24 shows "1 day left", and fewer than 24 use the
                    // clock format.
                    if (hour > 24) {
                        // if hour is over 24, show like '(N) days left'
                        int days = hour / 24;
                        durationView.setText(days + " days left");
                    } else {
                        if (hour == 24) {
                            durationView.setText("1 day left");
                        } else {
                            String timerText = String.format("%d : %02d : %02d", hour, min, sec);
                            durationView.setText(timerText);
                        }
                    }
                }

                // Reached when the countdown runs out while the event still counts as active.
                public void onFinish() {
                    durationView.setText("Not available");
                }
            }.start();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation pairs with the enter animation set in onCreate, so every close of
        // this screen slides out the same way.
        overridePendingTransition(R.anim.none, R.anim.modal_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);

        // Only a RESULT_OK for request code 999 reloads the list. Other results are only logged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 999) {
                refresh();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown would otherwise tick on, holding this screen, until the event ends.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Measures the display again so resizeLayout uses the size after rotation.
        final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y;
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Screen Orientation " + width + ", " + height);

        resizeLayout(width, height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen slides in as a modal; finish plays the matching exit.
        overridePendingTransition(R.anim.modal_enter, R.anim.none);
        setContentView(R.layout.activity_event_ranking);

        // Set before anything else, because initViews, the adapter and every posted callback use
        // context and handler.
        context = this;
        handler = new Handler(getMainLooper());

        // Phones are locked to portrait. Tablets may rotate, which is why resizeLayout reads the
        // landscape state.
        if (!MyApplication.isTablet(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Without the extra, the screen closes before initViews, so no views are bound and no load
        // starts. onDestroy copes because the timer is still null.
        if (!getIntent().hasExtra("DATA")) {
            utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "Not found data");
            finish();
            return;
        }

        event = new Gson().fromJson(getIntent().getStringExtra("DATA"), EventInfo.class);

        // setup view
        initViews();
    }

    /**
     * Resets the list in order: both row lists, then the cached holders, then a rebind showing the
     * empty list. Only then does a new load start, and the countdown is restarted. Because items
     * is empty again, the next populateRanking adds a fresh banner and header.
     */
    public void refresh() {
        // refresh view

        items.clear();
        adapter.clearItems();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();

        utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "OnRefresh..");
        loadData();

        startCountdown();
    }

    /**
     * 랭킹 목록 추가
     */
    public void populateRanking(List data) {

        // The banner and header are added only when the list is empty, which means on the first
        // answer after a start or after refresh.
        if (items.size() == 0) {
            // add banner at 1st
            HashMap banner = new HashMap();
            banner.put("TYPE", "IMAGE_LINK");
            banner.put("image", R.drawable.promotion_img_2);
            String link = event.link;
            // The banner's button text is the event link, or the fixed placeholder when the event
            // has none.
            banner.put("link", link == null ? "Link Text" : link);
            banner.put("background", "#ffffff");
            items.add(banner);

            // add header
            HashMap header = new HashMap();
            header.put("TYPE", "RANK_HEADER");
            header.put("background", "#ffffff");
            items.add(header);

            utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "ITEMS :: " + items);
        }

        // Ranking Data
        if (data != null) {
            // Each entry is copied into a new map, so adding TYPE and background leaves the source
            // list unchanged. An entry that isn't a Map throws, is printed, and is skipped.
            for (Object entry : data) {
                HashMap item = new HashMap();
                try {
                    item.putAll((Map) entry);
                    item.put("TYPE", "RANK");
                    item.put("background", "#ffffff");
                    items.add(item);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (items.size() == 0) {
            emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        }

        utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "ITEMS Rank :: " + items);
        // Appends every row of items, banner and header included, to the adapter's own list.
        // refresh clears both lists before each reload, so each load starts from the same empty
        // state.
        adapter.addItems(items);

        // refresh list
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
    }

    public void bindMyRank(Map rank) {
        // The panel is shown only when all three hold: a row was given, EventManager has a user
        // id, and it has a saved link. Otherwise the panel is hidden.
        if (rank != null
                && EventManager.getInstance().getUserId() != null
                && EventManager.getInstance().getSavedLink() != null) {
            utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "My RANK :: " + rank);


            myRankContainer.setVisibility(View.VISIBLE);

            // 내 정보 출력
            TextView grade = myRankContainer.findViewById(R.id.txt_grade);
            ImageView gradeIcon = myRankContainer.findViewById(R.id.iv_grade);
            TextView title = myRankContainer.findViewById(R.id.txt_title);
            TextView count = myRankContainer.findViewById(R.id.txt_count);

            // The position value must be an Integer, or the cast throws. A missing "n" counts as
            // 0, which hides the medal and leaves the grade text unchanged.
            int n = rank.containsKey("n") ? (int) rank.get("n") : 0;
            if (gradeIcon != null) {
                // Positions 1 to 3 get a medal image. Any other value makes the icon invisible but
                // keeps its space, unlike list rows, where the icon is removed with GONE.
                if (n >= 1 && n <= 3) {
                    gradeIcon.setVisibility(View.VISIBLE);
                    if (n == 1) {
                        gradeIcon.setImageResource(R.drawable.grade_1_st);
                    } else if (n == 2) {
                        gradeIcon.setImageResource(R.drawable.grade_2_nd);
                    } else if (n == 3) {
                        gradeIcon.setImageResource(R.drawable.grade_3_rd);
                    }
                } else {
                    gradeIcon.setVisibility(View.INVISIBLE);
                }
            }

            if (grade != null) {
                // -1 shows "-", and values above 3 show the number. Positions 0 to 3 and other
                // negatives leave the grade text as it was.
                if (n == -1) {
                    grade.setText("-");
                } else if (n > 3) {
                    grade.setText(String.valueOf(n));
                }
            }

            if (title != null && rank.containsKey("username")) {
                title.setText(String.valueOf(rank.get("username")));
            }

            if (count != null && rank.containsKey("count")) {
                try {
                    int cntInt = (int) rank.get("count");
                    // Counts above one million pass true to AddonUtils.formatIntNumber. If the
                    // value isn't an Integer, the cast throws and the raw value is shown as text.
                    boolean hasK = cntInt > 1000000;
                    count.setText(AddonUtils.formatIntNumber(cntInt, hasK));
                } catch (Exception e) {
                    e.printStackTrace();
                    count.setText(String.valueOf(rank.get("count")));
                }
            }

        } else {
            myRankContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Holds its own list of row maps. getItemViewType maps each row's "TYPE" to a layout, and
     * onBindViewHolder fills whichever named subviews that layout registered, so the binding code
     * follows the registered names rather than the type number.
     */
    private static class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.ItemHolder> {

        private final Context context;
        Listener listener;
        private final LayoutInflater inflater;
        /**
         * Filled only through addItems and emptied through clearItems, which the activity calls
         * from populateRanking and refresh.
         */
        private final ArrayList<HashMap> items;

        public RankingAdapter(Context context, int columns, Listener listener) {
            this.listener = listener;

            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<>();

            final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            switch (viewType) {
                case 1: {
                    // IMAGE
                    View itemView = inflater.inflate(R.layout.item_event_image, parent, false);
                    return new ItemHolder(itemView);
                }

                case 2: {
                    // 설명+링크+버튼
                    View itemView = inflater.inflate(R.layout.item_event_desc_link, parent, false);
                    ItemHolder itemHolder = new ItemHolder(itemView);
                    itemHolder.putView("txt_desc", itemView.findViewById(R.id.txt_desc));
                    itemHolder.putView("btn_link", itemView.findViewById(R.id.btn_link));
                    itemHolder.putView("btn_title", itemView.findViewById(R.id.btn_title));
                    itemHolder.putView("progress", itemView.findViewById(R.id.progress));

                    return itemHolder;
                }

                case 3: {
                    // 이미지+링크+버튼
                    View itemView = inflater.inflate(R.layout.item_event_image_link, parent, false);
                    ItemHolder itemHolder = new ItemHolder(itemView);
                    itemHolder.putView("btn_title", itemView.findViewById(R.id.btn_title));
                    itemHolder.putView("btn_link", itemView.findViewById(R.id.btn_link));
                    itemHolder.putView("progress", itemView.findViewById(R.id.progress));

                    return itemHolder;
                }

                case 4: {
                    // 타이틀 헤더
                    View itemView = inflater.inflate(R.layout.item_event_header, parent, false);
                    ItemHolder itemHolder = new ItemHolder(itemView);
                    itemHolder.putView("txt_title", itemView.findViewById(R.id.txt_title));
                    return itemHolder;
                }

                case 5: {
                    // 방법 안내
                    View itemView = inflater.inflate(R.layout.item_event_how_to, parent, false);
                    ItemHolder itemHolder = new ItemHolder(itemView);

                    itemHolder.putView("txt_number", itemView.findViewById(R.id.txt_number));
                    itemHolder.putView("txt_title", itemView.findViewById(R.id.txt_title));
                    return itemHolder;
                }

                case 6: {
                    // 약관 헤더
                    View itemView = inflater.inflate(R.layout.item_event_terms_header, parent, false);
                    return new ItemHolder(itemView);
                }

                case 7: {
                    // 약관
                    View itemView = inflater.inflate(R.layout.item_event_terms, parent, false);
                    ItemHolder itemHolder = new ItemHolder(itemView);

                    itemHolder.putView("txt_number", itemView.findViewById(R.id.txt_number));
                    itemHolder.putView("txt_title", itemView.findViewById(R.id.txt_title));

                    return itemHolder;
                }

                case 8: {
                    // 체크+OK 버튼
                    View itemView = inflater.inflate(R.layout.item_event_ok_with_checkbox, parent, false);
                    ItemHolder itemHolder = new ItemHolder(itemView);

                    itemHolder.putView("btn_check", itemView.findViewById(R.id.btn_check));
                    itemHolder.putView("btn_ok", itemView.findViewById(R.id.btn_ok));
                    itemHolder.putView("btn_title", itemView.findViewById(R.id.btn_title));

                    return itemHolder;
                }

                case 9: {
                    // Ranking Header
                    View itemView = inflater.inflate(R.layout.item_event_ranking_header, parent, false);
                    ItemHolder itemHolder = new ItemHolder(itemView);
                    itemHolder.putView("txt_title", itemView.findViewById(R.id.txt_title));

                    return itemHolder;
                }

                case 10: {
                    // Ranking Content
                    View itemView = inflater.inflate(R.layout.item_event_ranking_content, parent, false);
                    ItemHolder itemHolder = new ItemHolder(itemView);
                    itemHolder.putView("iv_grade", itemView.findViewById(R.id.iv_grade));
                    itemHolder.putView("txt_grade", itemView.findViewById(R.id.txt_grade));
                    itemHolder.putView("txt_username", itemView.findViewById(R.id.txt_username));
                    itemHolder.putView("txt_count", itemView.findViewById(R.id.txt_count));

                    return itemHolder;
                }
            }

            // View type 0, from a row with a missing or unknown TYPE, gets the plain image layout.
            // With no registered views, nothing is bound into it.
            View itemView = inflater.inflate(R.layout.item_event_image, parent, false);
            return new ItemHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return (null != items ? items.size() : 0);
        }

        @Override
        public int getItemViewType(int position) {
            HashMap item = getItem(position);

            if (item.containsKey("TYPE")) {
                String type = String.valueOf(item.get("TYPE"));

                switch (type) {
                    case "IMAGE":
                        return 1;
                    case "DESC_LINK":
                        return 2;
                    case "IMAGE_LINK":
                        return 3;
                    case "HOW_TO_HEADER":
                        return 4;
                    case "HOW_TO":
                        return 5;
                    case "TERMS_HEADER":
                        return 6;
                    case "TERMS":
                        return 7;
                    case "CHECK_BUTTON":
                        return 8;
                    case "RANK_HEADER":
                        return 9;
                    case "RANK":
                        return 10;
                }

            }

            return 0;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // True only for the last position; for example, with 12 rows it fires at position 11.
            // The activity's listener only logs it.
            if (getItemCount() <= position + 1) {
                // last view
                utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "Last Item viewed......");

                notifyLastItemViewed();
            }

            final HashMap item = getItem(position);

            if (holder.findView("txt_desc") != null) {
                TextView desc = holder.getView("txt_desc", TextView.class);
                if (item.containsKey("desc")) {
                    desc.setText(String.valueOf(item.get("desc")));
                }

                // Highlights the prize text inside the description in white. For example, desc
                // "Top player gets 100 gems" with prize "100 gems" colours characters 16 to 24.
                // The span uses the prize's first occurrence.
                if (item.containsKey("prize") && desc.getText().length() > 0) {
                    String textDesc = desc.getText().toString();
                    String prize = String.valueOf(item.get("prize"));

                    SpannableString spanString = new SpannableString(textDesc);
                    spanString.setSpan(new ForegroundColorSpan(Color.WHITE), textDesc.indexOf(prize), textDesc.indexOf(prize) + prize.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    desc.setText(spanString, TextView.BufferType.SPANNABLE);
                }
            }

            if (holder.findView("btn_link") != null) {
                // A copy, so adding "progress" and "action" never alters the list's row map. The
                // progress view travels inside the copy, which lets the activity hide it when the
                // invite finishes.
                final HashMap rowData = new HashMap(item);

                if (holder.findView("progress") != null) {
                    rowData.put("progress", holder.findView("progress"));
                }

                holder.findView("btn_link").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 버튼 클릭 처리
                        if (!EventManager.getInstance().isEventEnded()) {
                            // 이벤트 종료된 경우 버튼 액션 없음.
                            if (rowData.containsKey("progress") && rowData.get("progress") instanceof View) {
                                ((View) rowData.get("progress")).setVisibility(View.VISIBLE);
                            }

                            // link 요청
                            rowData.put("action", "button_link");

                            if (listener != null)
                                listener.onItemSelected(rowData);
                        }
                    }
                });
            }

            if (holder.findView("txt_number") != null) {
                if (item.containsKey("number")) {
                    holder.getView("txt_number", TextView.class).setText(String.valueOf(item.get("number")));
                }
            }

            if (holder.findView("txt_title") != null) {
                if (item.containsKey("title")) {
                    holder.getView("txt_title", TextView.class).setText(String.valueOf(item.get("title")));
                }
            }

            if (holder.findView("btn_check") != null) {
                final ImageButton btn = holder.getView("btn_check", ImageButton.class);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the button's selected state first, so the "checked" value sent
                        // is the state after this tap.
                        btn.setSelected(!btn.isSelected());

                        HashMap rowData = new HashMap(item);
                        rowData.put("action", "button_check");
                        rowData.put("checked", btn.isSelected());

                        if (listener != null)
                            listener.onItemSelected(rowData);
                    }
                });
            }

            if (holder.findView("btn_ok") != null) {
                holder.findView("btn_ok").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap sends a new copy of the row with action "button_ok". Only the
                        // activity's listener decides what that means.
                        HashMap rowData = new HashMap(item);
                        rowData.put("action", "button_ok");

                        if (listener != null)
                            listener.onItemSelected(rowData);
                    }
                });
            }

            if (holder.findView("btn_title") != null) {
                if (item.containsKey("link")) {
                    // The button text is the row's "link" value, which for the banner is the event
                    // link or its placeholder.
                    holder.getView("btn_title", TextView.class).setText(String.valueOf(item.get("link")));
                }
            }

            if (item.containsKey("n")) {
                // Casts to Integer, so a non-integer "n" throws here. Positions 1 to 3 get a
                // medal, any other value removes the icon, and only values above 3 set the
                // position text.
                int n = (Integer) item.get("n");
                if (holder.findView("iv_grade") != null) {
                    if (n > 0 && n <= 3) {
                        holder.findView("iv_grade").setVisibility(View.VISIBLE);

                        if (n == 1) {
                            holder.getView("iv_grade", ImageView.class)
                                    .setImageResource(R.drawable.grade_1_st);
                        } else if (n == 2) {
                            holder.getView("iv_grade", ImageView.class)
                                    .setImageResource(R.drawable.grade_2_nd);
                        } else if (n == 3) {
                            holder.getView("iv_grade", ImageView.class)
                                    .setImageResource(R.drawable.grade_3_rd);
                        }

                    } else {
                        holder.findView("iv_grade").setVisibility(View.GONE);
                    }
                }

                if (holder.findView("txt_grade") != null) {
                    TextView grade = holder.getView("txt_grade", TextView.class);
                    if (n > 3) {
                        grade.setText(String.valueOf(n));
                    }
                }
            }

            // count
            if (holder.findView("txt_count") != null) {
                TextView cnt = holder.getView("txt_count", TextView.class);
                if (item.containsKey("count")) {
                    try {
                        // Same rule as the my-rank panel: above one million, the short form flag
                        // is true. A non-Integer count falls back to its plain string.
                        int cntInt = (int) item.get("count");
                        boolean hasK = cntInt > 1000000;
                        cnt.setText(AddonUtils.formatIntNumber(cntInt, hasK));
                    } catch (Exception e) {
                        cnt.setText(String.valueOf(item.get("count")));
                    }
                }
            }

            // username
            if (holder.findView("txt_username") != null) {
                if (item.containsKey("username")) {
                    // 앞부분만 보여주고 나머지는 * 처리
                    String username = String.valueOf(item.get("username"));
                    // An empty name shows "Unknown", and a one-letter name is shown as is.
                    if (username.length() == 0) {
                        username = "Unknown";
                    } else if (username.length() == 1) {
                        // 한 글자는 그대로 보여줌
                    } else {
                        // Masking rule: show length minus three characters, at least one and at
                        // most five, then pad the rest with '*'. For example "abcd" shows "a***",
                        // "abcdefg" shows "abcde**", and "abcdefghij" shows "abcde*****".
                        int nShow = username.length() - 3;
                        // At the boundaries, "ab" shows "a*", "abcde" shows "ab***" and "abcdef"
                        // shows "abcde*". Every name longer than five shows exactly five
                        // characters.
                        if (nShow < 1) {
                            nShow = 1;
                        }
                        if (username.length() > 5) {
                            // show upto 5
                            nShow = 5;
                        }
                        int nHide = username.length() - nShow;

                        String prefix = username.substring(0, nShow);

                        for (int i = 0; i < nHide; i++) {
                            prefix += "*";
                        }

                        username = prefix;
                    }
                    holder.getView("txt_username", TextView.class).setText(username);
                }
            }
        }

        /**
         * Called from binding on the last row; nothing happens when no listener was given.
         */
        private void notifyLastItemViewed() {
            if (listener != null) {
                utils.DebugLog.warnFormatted(utils.DebugLog.getCallerTag(), "Last Item viewed...... listener called..");
                listener.onLastItemViewed();
            }
        }

        /**
         * Item 가져오기
         */
        private HashMap getItem(int position) {
            return items.get(position);
        }

        /**
         * Add more items to list
         */
        public void addItems(List<HashMap> items) {
            // Appends the given maps themselves, not copies, so rows the activity adds are the
            // same objects the adapter binds.
            this.items.addAll(items);
        }

        /**
         * All clear
         */
        public void clearItems() {
            this.items.clear();
        }

        /**
         * onItemSelected receives a copy of the row with an "action" entry, and for link rows also
         * its "progress" view.
         */
        public interface Listener {

            void onLastItemViewed();

            void onItemSelected(Object item);
        }

        /**
         * A registry of named subviews filled in onCreateViewHolder. findView returns null for a
         * name the layout didn't register, which is how binding tells layouts apart. getView casts
         * with Class.cast, so asking for the wrong view class throws ClassCastException.
         */
        public static class ItemHolder extends RecyclerView.ViewHolder {

            private Hashtable<String, View> views = new Hashtable<>();

            public ItemHolder(View view) {
                super(view);
            }

            public View findView(String name) {
                return views.get(name);
            }

            public <T> T getView(String name, Class<T> classModel) {
                return classModel.cast(findView(name));
            }

            public void putView(String name, View view) {
                views.put(name, view);
            }
        }

    }

}
