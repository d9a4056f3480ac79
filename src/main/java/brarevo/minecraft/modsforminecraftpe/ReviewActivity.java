/*
 * Shows the paged review list for one add-on, lets the user post their own review, and lets them
 * report or rate other reviews or, for users in the creator list, reply to or delete them. Network
 * calls run on new threads through ApiClient, and every callback posts back to uiHandler before
 * touching views or shared fields. The paging state (loading, allLoaded, reviewOffset, reloads) is
 * shared by loadNextReviews and loadMyReview, and reloadReviews resets it to start again from
 * offset zero. A reply is typed in an input inside the list row chosen by showResponseInput and
 * sent through ReviewSendThread, whose result reloads the list and scrolls back to
 * pendingSelection. On finish, the ratings from a sent review go back to the caller.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AdManager;
import utils.AnalyticsTracker;
import utils.DebugLog;
import utils.ValueConverter;
import utils.JsonUtils;

public class ReviewActivity extends Activity {
    private ListView listView;
    public SwipeRefreshLayout refreshLayout;

    public ReviewAdapter reviewAdapter;
    /**
     * Star count chosen by setRating. It is 0 until a star is tapped or the user's own review
     * loads, and onSendClick sends it as it is.
     */
    public int rating;
    public boolean loading;
    /**
     * Set once a page comes back with no reviews. The scroll listeners stop asking for more until
     * reloadReviews clears it.
     */
    public boolean allLoaded;
    /**
     * Number of reviews received since the last reload, sent as "start" for the next page. It is
     * left out of the request while still 0.
     */
    public int reviewOffset;
    // Counts the times the list was cleared; an answer to a page asked for before the last clear is dropped.
    private int reloads;

    public Button rightButton;

    public ProgressDialog progressDialog;
    private Button sendButton;
    private View inputForm;
    private View blockedView;
    public EditText developerResponseInput;
    public EditText reviewInput;
    public TextView limitText;
    /**
     * Character count at which the counter switches to its exceed format. Nothing in this class
     * cuts the text to this length.
     */
    public long maxLength;

    /**
     * Creator entries from EXTRA_CREATOR. A Map entry whose userid matches the signed-in user
     * supplies the roles that showReviewOptions turns into menu entries. Null when the extra is
     * absent.
     */
    private List creators = null;

    public Handler uiHandler;
    /**
     * Rate stats returned by a successful onSendClick. When set, finish returns them to the caller
     * as RATE.
     */
    public HashMap ratings;
    public String addonId;
    public Context context;
    public View emptyView;
    private RelativeLayout imageContainer;
    private ArrayList<ImageView> starImages;

    /**
     * Attached to the right header button, which showResponseInput makes visible only in reply
     * mode.
     */
    private View.OnClickListener sendResponseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitDeveloperResponse();
        }
    };
    /**
     * Each star's tag is the 1-based child index set in setupStarRating.
     */
    private View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setRating((Integer) v.getTag());
        }
    };

    /**
     * Tags come from the child index, not from a count of stars, so a non-ImageView child placed
     * before a star shifts that star's number. With five ImageViews at indices 0 to 4 the tags are
     * 1 to 5.
     */
    private void setupStarRating() {
        starImages = new ArrayList<>();
        for (int i = 0; i < imageContainer.getChildCount(); i++) {
            if (imageContainer.getChildAt(i) instanceof ImageView) {

                ImageView imageView = (ImageView) imageContainer.getChildAt(i);
                imageView.setTag(i + 1);
                imageView.setOnClickListener(starClickListener);
                starImages.add(imageView);
            }
        }
    }

    /**
     * Must run after context is set in onCreate, since the adapter, the tablet check and the
     * string lookups use it.
     */
    private void initViews()
    {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a reply row is open, the back button only leaves reply mode; a second
                // press then finishes.
                if(rightButton.getVisibility() == View.VISIBLE) {
                    showResponseInput(-1);
                }
                else
                {
                    finish();
                }
            }
        });

        ((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.review));

        //Initialization listView
        listView = findViewById(R.id.list_review);
        reviewAdapter = new ReviewAdapter(context);
        listView.setAdapter(reviewAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // getChildAt(0) is null while the list shows no rows, so on an empty list neither
                // refresh enabling nor paging happens here.
                if(view.getChildAt(0) != null) {
                    // Pull-to-refresh is allowed only when the first row sits fully at the top, so
                    // scrolling up inside the list isn't taken as a refresh.
                    refreshLayout.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);

                    // Asks for the next page at 80% of the loaded rows. With 15 rows, (int)(15 *
                    // 0.8) = 12, so a call fires once the first visible position plus the visible
                    // count reaches 12. loadNextReviews drops repeat calls while a page is
                    // loading.
                    if (firstVisibleItem + visibleItemCount >= (int) (totalItemCount * 0.8f)){
                        if (!allLoaded) {
                            loadNextReviews();
                        }
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the review map, and the position goes along so a reply can find
                // its row.
                showReviewOptions(reviewAdapter.getItem(position), position);
            }
        });

        //Swipe to refresh
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // On tablets the list is narrowed to a share of the screen width: 90%, or 70% in landscape
        // when the width is at least 1024 px. For example, 1280 px in landscape gives 896 px, and
        // 800 px in portrait gives 720 px.
        if(MyApplication.isTablet(context))
        {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int screenWidth = point.x;
            float percent = 0.9f;
            if(MyApplication.isLandscape(context) && screenWidth  >= 1024)
            {
                percent = 0.7f;
            }
            refreshLayout.getLayoutParams().width = Math.round(screenWidth * percent);
        }

        emptyView = findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

        imageContainer = findViewById(R.id.review_images);
        setupStarRating();

        // 300 stays only if the remote-config call throws; any value it returns is used as it is.
        maxLength = 300;
        try {
            maxLength = FirebaseRemoteConfig.getInstance().getValue("maximum_review_characters_length").asLong();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        limitText = findViewById(R.id.tv_limit_review);
        limitText.setText(Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format), AddonUtils.formatIntNumber(0, false), AddonUtils.formatNumber(maxLength, false))));

        reviewInput = findViewById(R.id.etxt_review);
        reviewInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.length();
                Spanned span = Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format), AddonUtils.formatIntNumber(len, false), (AddonUtils.formatNumber(maxLength, false))));

                // Reaching the limit exactly already counts: with maxLength 300, a 300-character
                // text shows the exceed format.
                if(len >= maxLength) //If max length exceed
                {
                    span = Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format_exceed), AddonUtils.formatIntNumber(len, false), (AddonUtils.formatNumber(maxLength, false))));
                }
                limitText.setText(span);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClick();
            }
        });
        inputForm = findViewById(R.id.input_form);
        blockedView = findViewById(R.id.blocked_view);
        blockedView.setVisibility(View.GONE);

        initRightButton();
    }

    /**
     * Sends the chosen stars and the text. The answer is the add-on's new rate stat, kept in
     * ratings for the RATE result, and the list is reloaded to show the review.
     */
    public void onSendClick() {
        // The text is read on the UI thread before the worker starts. The rating goes as it is
        // currently set, which is 0 if no star was picked.
        final String text = String.valueOf(reviewInput.getText());
        showProgress();
        new Thread() {
            public void run()
            {
                ApiClient.getInstance().sendReview(addonId, rating, text, new ApiClient.ResponseCallback() {
                    public void onResponse(final boolean success, final String msg, final Object response)
                    {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if(success)
                                {
                                    try {
                                        // If the answer can't be converted, ratings keeps its
                                        // earlier value and the list still reloads.
                                        ratings = (HashMap) JsonUtils.toMap((JSONObject) response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    reloadReviews();
                                }else {
                                    DialogUtils.showError(context, (JSONObject) response);
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Waits one second, then restarts the list from offset zero. The spinner is cleared right
     * after reloadReviews returns, and loadNextReviews clears it again when its page arrives.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    reloadReviews();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }, 1000);
        }
    };

    /**
     * Sends type as the user's verdict on another user's review. The type is the lowered,
     * space-free menu label built in showReviewOptions.
     */
    public void reportReview(final String userId, final String type) {
        showProgress();
        new Thread() {
            public void run()
            {
                AnalyticsTracker.getInstance().logCustomEvent("Review Report Helpful", new Gson().fromJson("{'addonid':'" + addonId + "', 'type':'" + type + "'}", Map.class));
                ApiClient.getInstance().rateReview(addonId, userId, type, new ApiClient.ResponseCallback() {
                    public void onResponse(final boolean success, final String msg, final Object response)
                    {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if(success)
                                {
                                    String message;
                                    // org.json throws JSONException when "message" is missing, so
                                    // the fixed thanks text is shown instead.
                                    try {
                                        message = String.valueOf(((JSONObject)response).get("message"));
                                    } catch (JSONException e) {
                                        message = "Thank you!";
                                        e.printStackTrace();
                                    }
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }else {
                                    DialogUtils.showError(context, (JSONObject) response);
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Builds and shows the per-review menu. A review map without a user map, or a user map without
     * a userid, opens nothing.
     */
    public void showReviewOptions(final Map option, final int position)
    {
        DebugLog.warnTagged(DebugLog.getCallerTag(), "Review Option.." + option);
        if(option.containsKey("user"))
        {
            HashMap user = (HashMap) option.get("user");
            if(user.containsKey("userid"))
            {
                final String userId = String.valueOf(user.get("userid"));
                final Dialog dialog = new Dialog(context);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater inflater = getLayoutInflater();
                dialog.setContentView(inflater.inflate(R.layout.dialog_more_option, null));
                if (dialog.findViewById(R.id.title) != null) {
                    ((TextView) dialog.findViewById(R.id.title)).setText("Review");
                }
                dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // With a creator list that holds the current user, the menu holds only that user's
                // "reply" and "delete" roles. Otherwise it holds report, helpful and not-helpful.
                String[] names = null;
                if(creators!= null) {
                    ArrayList<String> listStr = new ArrayList<>();
                    List roles = null;
                    for(Object obj : creators)
                    {
                        DebugLog.warnTagged(DebugLog.getCallerTag(), "Creators : " + obj + ":" + String.valueOf(obj.getClass()));
                        if(obj instanceof Map)
                        {
                            Map info = (Map)obj;
                            // Compares the creator's userid with the signed-in user ignoring case.
                            // The first match wins.
                            if(String.valueOf(info.get("userid")).equalsIgnoreCase(ApiClient.getInstance().getUserId()))
                            {
                                roles = (List) info.get("roles");
                                break;
                            }
                        }
                    }
                    // roles stays null when the current user is not in the creator list; that user
                    // gets the reader menu below.
                    if (roles != null) {
                        // Only the "reply" and "delete" roles map to menu labels and other roles
                        // are skipped. A matched creator with neither role therefore gets an empty
                        // menu, not the reader menu.
                        for (Object role : roles) {
                            DebugLog.warnTagged(DebugLog.getCallerTag(), "Creators Role : " + role + ":" + String.valueOf(role.getClass()));
                            if(role instanceof String)
                            {
                                int roleStringId;
                                if(String.valueOf(role).equalsIgnoreCase("reply"))
                                    roleStringId = R.string.response;
                                else if(String.valueOf(role).equalsIgnoreCase("delete"))
                                    roleStringId = R.string.delete;
                                else
                                    continue;
                                listStr.add(getString(roleStringId));
                            }
                        }
                        names = listStr.toArray(new String[listStr.size()]);
                    }
                }
                if (names == null) {
                    names = new String[]{getString(R.string.report), getString(R.string.helpful), getString(R.string.not_helpful)};
                }
                ListView listView = dialog.findViewById(R.id.list);
                final ArrayAdapter adapter = new ArrayAdapter(context, R.layout.item_more_text, names);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // Every choice needs a valid session. Without one, only a sign-in toast
                        // shows and the dialog closes.
                        if(ApiClient.getInstance().isValidSession()) {
                            // The label is lowered and stripped of spaces, so "A B" becomes "ab".
                            // The report, response and delete checks compare that with the
                            // resource string ignoring case, and any other label falls through to
                            // reportReview as its type.
                            String type =  ((String) adapter.getItem(pos)).replaceAll(" ", "").toLowerCase();
                            if(type.equalsIgnoreCase(getString(R.string.report)))//Report
                            {
                                // Report opens ReportActivity only when addonId is known, passing
                                // the reviewed user's id.
                                if(ReviewActivity.this.addonId != null)
                                {
                                    Intent reportIntent = new Intent(context, ReportActivity.class);
                                    reportIntent.putExtra("ADDON_ID", ReviewActivity.this.addonId);//AddonId
                                    reportIntent.putExtra("REVIEWER_USERID", userId);
                                    startActivity(reportIntent);
                                }
                            }
                            else if(type.equalsIgnoreCase(getString(R.string.response)))
                            {
                                onResponseOption(option, position);
                            }
                            else if(type.equalsIgnoreCase(getString(R.string.delete))) {
                                deleteReview(option);
                            }
                            else
                            {
                                reportReview(userId, type);
                            }
                        }else
                        {
                            AnalyticsTracker.getInstance().buildCustomEvent("Open Login View", new Gson().fromJson("{'from':'review - report'}", Map.class));
                            Toast.makeText(context, getString(R.string.rate_not_sign_in), Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });

                Window window = dialog.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                dialog.show();
            }
        }

    }

    /**
     * Asks the server to remove the given user's review for this add-on. The list is not reloaded
     * afterwards.
     */
    public void deleteReview(final Map option)
    {
        if(option != null)
        {
            showProgress();
            if(option.containsKey("user"))
            {
                Map user = (Map) option.get("user");
                if(user.containsKey("userid"))
                {
                    final String userId = String.valueOf(user.get("userid"));
                    new Thread(){
                        public void run()
                        {
                            DebugLog.warnTagged(DebugLog.getCallerTag(), "Send Info : " + userId);
                            ApiClient.getInstance().requestReviewDeletion(addonId, userId, new ApiClient.ResponseCallback() {
                                @Override
                                public void onResponse(final boolean success, String msg, final Object response) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgress();
                                            if(success)
                                            {
                                                if(response != null)
                                                    DialogUtils.showError(context, (JSONObject) response);
                                            }
                                            else if(response instanceof JSONObject)
                                            {
                                                try {
                                                    Map map = JsonUtils.toMap((JSONObject) response);
                                                    if(map.containsKey("message"))
                                                    {
                                                        String message = String.valueOf(map.get("message"));
                                                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }.start();
                }
            }

        }
    }

    public void onResponseOption(Map option, int position)
    {
        showResponseInput(position);
    }

    private void initRightButton()
    {
        rightButton = findViewById(R.id.btn_right);
        rightButton.setOnClickListener(sendResponseListener);
    }

    /**
     * A row on screen is returned as the list's own child view, and an off-screen row gets a fresh
     * view from the adapter that is not attached to the list. For example, first visible 10 with 6
     * children gives last 15: position 12 is child 2, and position 20 is built fresh.
     */
    private View getListItemView(int position, ListView listView)
    {
        View listItemView;
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;
        if(position < first || position > last)
        {
            listItemView = listView.getAdapter().getView(position, null, listView);
        }
        else
        {
            listItemView = listView.getChildAt(position - first);
        }
        return listItemView;
    }

    /**
     * Applies the same refresh and paging rule as the listener set in initViews; showResponseInput
     * installs it in that listener's place.
     */
    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(absListView.getChildAt(0) != null) {
                refreshLayout.setEnabled(firstVisibleItem == 0 && absListView.getChildAt(0).getTop() >= 0);
                if (firstVisibleItem + visibleItemCount >= (int) (totalItemCount * 0.8f)) {
                    if (!allLoaded)
                        loadNextReviews();
                }
            }
        }
    };

    /**
     * Switches between reply mode (position 0 or more, with that row's reply input active) and
     * normal mode (negative, with the bottom review form). submitDeveloperResponse relies on
     * developerResponseInput being set here and cleared on -1.
     */
    public void showResponseInput(int position)
    {
        reviewAdapter.setSelectedPosition(position);
        ListView listView = ReviewActivity.this.listView;
        if(position >= 0) {
            View view = getListItemView(position, ReviewActivity.this.listView);
            // When no row view comes back, the method returns with only the adapter selection
            // changed and the buttons and form left as they were.
            if (view == null) return;
            developerResponseInput = view.findViewById(R.id.developer_response_input);
            // The tag carries the row position that submitDeveloperResponse uses to look up the
            // review.
            developerResponseInput.setTag(position);
            developerResponseInput.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (developerResponseInput.hasFocus()) {
                        // While the input has focus the list is told not to intercept touches, so
                        // dragging inside the text doesn't scroll the list; a scroll action hands
                        // control back.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_SCROLL:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                return true;
                        }
                    }
                    return false;
                }
            });
            // setScrollContainer marks whether the list counts as a scroll container, which the
            // window uses when it decides to resize or pan for the soft keyboard.
            ReviewActivity.this.listView.setSelection(position);
            ReviewActivity.this.listView.setScrollContainer(false);
        }else
        {
            developerResponseInput = null;
            ReviewActivity.this.listView.setScrollContainer(true);
            AddonUtils.hideKeyboard(ReviewActivity.this);
        }
        // Reply mode shows the send button in the header and hides the bottom form; normal mode
        // does the reverse.
        rightButton.setVisibility(position >= 0? View.VISIBLE : View.INVISIBLE);

        inputForm.setVisibility(position >= 0? View.GONE : View.VISIBLE);

        listView.setOnScrollListener(listScrollListener);
    }

    /**
     * blocked_until takes precedence over blocked when both are present, and a map with neither
     * key hides the notice. blocked_until is multiplied by 1000 before formatting, so 1,500
     * becomes 1,500,000, and a value of 0 or less hides the notice. Any exception, such as blocked
     * not being a Boolean, is logged and leaves the notice as it was.
     */
    public void updateBlockedState(Map map)
    {
        try {
            if (map.containsKey("blocked_until") || map.containsKey("blocked")) {
                if(map.containsKey("blocked_until")) {
                    long blockedUntil = ValueConverter.convertOrDefault(map.get("blocked_until"), long.class, 0L);
                    if (blockedUntil > 0) {
                        blockedView.setVisibility(View.VISIBLE);
                        ((TextView) blockedView.findViewById(R.id.blocked_text)).setText(getString(R.string.error_blocked_until) + " " + AddonUtils.formatDateWithOrdinal(blockedUntil * 1000) + ".");
                    } else {
                        blockedView.setVisibility(View.GONE);
                    }
                }else if(map.containsKey("blocked"))
                {
                    if((boolean) map.get("blocked") == true) {
                        blockedView.setVisibility(View.VISIBLE);
                        ((TextView) blockedView.findViewById(R.id.blocked_text)).setText(getString(R.string.error_blocked));
                    } else {
                        blockedView.setVisibility(View.GONE);
                    }
                }
            }else
            {
                blockedView.setVisibility(View.GONE);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // Returns the addon id and ratings to the caller only when ratings is set, which a sent
        // review does.
        if(ratings != null) {
            Intent intent = getIntent();
            intent.putExtra("EXTRA_ADDON_ID", addonId);//AddonId
            intent.putExtra("RATE", ratings);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
        // Runs after super.finish so the exit slides the opposite way to the entry set in
        // onCreate.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Posted to uiHandler so callers on worker threads still reach the dialog on the main thread.
     * It builds the dialog if none exists so dismiss always has an object, and window errors are
     * only logged.
     */
    public void hideProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                }catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }catch (WindowManager.BadTokenException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the page after reviewOffset, appends it and advances the offset by the count
     * received, so offset 15 plus a page of 15 gives 30. An empty page sets allLoaded. Each answer
     * also refreshes the blocked notice and the empty view.
     */
    public void loadNextReviews() {
        // Only one load can run at a time, and loadMyReview shares the same flag. Calls made while
        // a load is in progress are dropped, not queued; a reload clears the flag and drops the
        // answer to a page asked for before it.
        if (!loading) {
            loading = true;
            showProgress();
            // Captured so the callback can tell whether reloadReviews has run since this request
            // was made.
            final int reload = reloads;

            final HashMap params = new HashMap();
            if (reviewOffset > 0)
                params.put("start", reviewOffset);

            // Applies only to values from 16 to 99. For example, 40 gives a limit of (40 / 15) *
            // 15 + 15 = 45, and 30 also gives 45.
            if(pendingSelection > 0 && pendingSelection > 15 && pendingSelection < 100)
            {
                // Request enough items in one page to reach the pending selection
                int limit = (pendingSelection / 15) * 15 + 15;
                params.put("limit", limit);
            }
            new Thread() {
                @Override
                public void run() {
                    DebugLog.warnFormatted(DebugLog.getCallerTag(), "Load Next Items " + String.valueOf(params));
                    ApiClient.getInstance().getReviews(addonId, params, new ApiClient.ResponseCallback() {
                        @Override
                        public void onResponse(final boolean success, final String msg, final Object response) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (reload != reloads) return;
                                    loading = false;
                                    hideProgress();
                                    if (refreshLayout.isRefreshing())
                                        refreshLayout.setRefreshing(false);

                                    if (success) {
                                        try {
                                            if (response instanceof JSONObject) {
                                                JSONArray array = ((JSONObject) response).getJSONArray("reviews");
                                                List data = JsonUtils.toList(array);
                                                addReviews(data);
                                                reviewOffset += data.size();

                                                if (data.size() == 0) {
                                                    allLoaded = true;
                                                }
                                                try {
                                                    Map map = JsonUtils.toMap((JSONObject)response);
                                                    updateBlockedState(map);
                                                }catch (Exception ex)
                                                {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        } catch (JSONException e) {
                                            // A malformed answer returns before the empty view is
                                            // updated; loading has already been cleared by then.
                                            e.printStackTrace();
                                            return;
                                        }

                                        if (reviewAdapter.getCount() == 0) {
                                            setEmptyViewVisible(true);
                                        } else {
                                            setEmptyViewVisible(false);
                                        }
                                    } else {
                                        DialogUtils.showError(context, (JSONObject) response);
                                    }
                                }
                            });
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Row to scroll to after the next page lands, or -1 for none. ReviewSendResultRunnable sets it
     * and addReviews consumes it. A value of 0 is never acted on, since both checks need a value
     * above 0.
     */
    public int pendingSelection = -1;

    /**
     * The order matters. Leaving reply mode first drops the reference to a row input that is about
     * to be cleared. Resetting loading and bumping reloads lets the new first page be requested
     * even while an older page is in flight, and the older page's answer is then dropped.
     */
    public void reloadReviews() {
        showResponseInput(-1);

        allLoaded = false;
        reviewOffset = 0;
        loading = false;
        reloads++;
        reviewAdapter.clearReviews();
        reviewAdapter.notifyDataSetChanged();
        loadNextReviews();
    }

    public void addReviews(List reviews)
    {
        // Only HashMap elements are kept, each as a new top-level copy; other elements are
        // skipped.
        ArrayList<HashMap> list = new ArrayList<>();
        for(Object obj : reviews)
        {
            if(obj instanceof HashMap)
                list.add(new HashMap((HashMap)obj));
        }
        reviewAdapter.addReviews(list);
        reviewAdapter.notifyDataSetChanged();
        // Scrolls once and then clears the pending row, so later pages don't jump back to it.
        if(pendingSelection > 0 && listView != null) {
            listView.setSelection(pendingSelection);
            pendingSelection = -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_review);

        // context and uiHandler must exist before initViews and before any load, since both are
        // used there and in every callback.
        context = this;
        uiHandler = new Handler(getMainLooper());
        if(!MyApplication.isTablet(context))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AdManager.verifyPackage();
        Intent intent = getIntent();
        addonId = intent.getStringExtra("EXTRA_ADDON_ID");
        // EXTRA_CREATOR must be a serializable List. Without it, creators stays null and every
        // user gets the reader menu.
        if(getIntent().hasExtra("EXTRA_CREATOR"))
        {
            creators = (List) intent.getSerializableExtra("EXTRA_CREATOR");
        }

        initViews();
        // Signed-in users first fetch their own review, which then starts the list; other users
        // load the list straight away.
        if(ApiClient.getInstance().isValidSession())
            loadMyReview();
        else
            loadNextReviews();
    }

    /**
     * Needs reply mode, and otherwise toasts and returns. The text, the row and the item are read
     * before showResponseInput(-1), because that call sets developerResponseInput to null.
     */
    public void submitDeveloperResponse() {
        if (developerResponseInput == null) {
            Toast.makeText(context, getString(R.string.error_developer_response), Toast.LENGTH_SHORT).show();
            return;
        }
        final String text = String.valueOf(developerResponseInput.getText());
        final int position = (int) developerResponseInput.getTag();
        final HashMap item = reviewAdapter.getItem(position);
        showResponseInput(-1);
        showProgress();

        // The thread replies to the review's user id, and its result handler reloads the list and
        // scrolls back to position.
        new ReviewSendThread(this, item, text, position).start();
    }


    @Override
    public void onDestroy() {
        // A dialog still showing when the activity is destroyed is closed first.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Shares the lazily built dialog with hideProgress. Both post to uiHandler, so a show and a
     * hide from the same thread run in the order they were called.
     */
    public void showProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                }catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }catch (WindowManager.BadTokenException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setEmptyViewVisible(final boolean visible)
    {
        // Posted so it can be called from any thread. The view is looked up again if emptyView is
        // null.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null)
                        emptyView = findViewById(R.id.txt_empty);
                    if (visible)
                        emptyView.setVisibility(View.VISIBLE);
                    else
                        emptyView.setVisibility(View.GONE);
                }catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Selects every star whose tag is at most rate and clears the rest, so setRating(3) on a
     * five-star row selects tags 1 to 3 and clears 4 and 5.
     */
    public void setRating(int rate)
    {
        rating = rate;
        for (ImageView starImage : starImages) {
            starImage.setSelected((int)starImage.getTag() <= rating);
        }
    }

    /**
     * Fetches only the signed-in user's review (me = 1) to prefill the form, then chains
     * loadNextReviews for the list. It holds the shared loading flag and clears it before
     * chaining, so that call isn't dropped.
     */
    private void loadMyReview()
    {
        if(!loading) {
            loading = true;
            showProgress();
            final int reload = reloads;
            new Thread(){
                public void run(){

                    final HashMap params = new HashMap();
                    params.put("me", 1);

                    DebugLog.warnTagged(DebugLog.getCallerTag(), "Load My Items " + String.valueOf(params));
                    ApiClient.getInstance().getReviews(addonId, params, new ApiClient.ResponseCallback() {
                        @Override
                        public void onResponse(final boolean success, final String msg, final Object response) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // After a reload the flag belongs to the reload's page.
                                    if (reload == reloads)
                                        loading = false;
                                    hideProgress();
                                    if(refreshLayout.isRefreshing())
                                        refreshLayout.setRefreshing(false);

                                    if (success) {
                                        try {
                                            if (response instanceof JSONObject) {
                                                Map map = JsonUtils.toMap((JSONObject)response);
                                                if(map.containsKey("me"))
                                                {
                                                    DebugLog.warnTagged(DebugLog.getCallerTag(), "Me Reviewed.." + map.get("me"));
                                                    Map me = (Map)map.get("me");
                                                    if(me.containsKey("text"))
                                                        reviewInput.setText(me.get("text").toString());
                                                    if(me.containsKey("rate"))
                                                    {
                                                        int rate = 0;
                                                        // The rate may arrive as an Integer or a Double, so
                                                        // 4.0 becomes 4. Any other type leaves 0, which
                                                        // clears all stars.
                                                        if (me.get("rate") instanceof Integer) {
                                                            rate = (int) me.get("rate");
                                                        }else if (me.get("rate") instanceof Double) {
                                                            rate = (int)(double) me.get("rate");
                                                        }
                                                        setRating(rate);
                                                    }
                                                }
                                                // The list is requested only after a JSONObject
                                                // answer. A failure or a parse error requests no
                                                // list page.
                                                loadNextReviews();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        DialogUtils.showError(context, (JSONObject) response);
                                    }
                                }
                            });
                        }
                    });
                }
            }.start();
        }
    }
}
