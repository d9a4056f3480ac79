/*
 * Shows one add-on request, passed in as a serialized HashMap under the "ITEM" intent extra, and
 * lets the user vote on it and edit, remove or report it. onCreate reads the map and measures the
 * screen width, then bindViews wires views and listeners, bindData paints the map into them, and
 * setupTabs builds a pager of AddonSuggestionFragment pages from the map's "addons" list. Voting
 * and deleting call ApiClient on a new thread. Their callbacks post back through the main-looper
 * handler, which updates requestData, rebinds the views and hides the shared spinner. After a
 * vote, the changed map is returned to the caller as the activity result under "ITEM".
 */
package brarevo.minecraft.modsforminecraftpe.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.ActivityResult;
import brarevo.minecraft.modsforminecraftpe.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.DialogUtils;
import brarevo.minecraft.modsforminecraftpe.MainThreadBus;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.ReportActivity;
import brarevo.minecraft.modsforminecraftpe.addons.AddonListAdapter;

import utils.AnalyticsTracker;
import utils.DebugLog;

public class RequestAddonsDetailActivity extends FragmentActivity {

    public Context context;
    public ProgressDialog progressDialog;
    public Handler handler;
    /**
     * Set only when Edit is chosen, just before finish(), so that finish() skips its slide-out
     * animation.
     */
    public boolean isEditing;
    public String requestId;
    /**
     * Keys read here: id, liked_by_me, likes.count, status.label/color, category, title,
     * description, url, user (userid, username, profile_picture.url) and addons; a vote changes
     * the map in place.
     */
    public HashMap requestData;
    private int likedColor;
    private int defaultLikedColor;
    private int responseColor;
    private int requestingColor;

    private TextView categoryText;
    private TextView statusText;
    private TextView titleText;
    private TextView descriptionText;
    private TextView linkText;
    private View voteButton;
    private ImageView likeIcon;
    private TextView likeCountText;
    private SimpleDraweeView profileImage;
    private TextView usernameText;
    private View suggestionFormLayout;
    private ViewPager viewPager;
    private SmartTabLayout tabLayout;
    /**
     * Starts at 0 and only ever grows in adjustImageHeight; setupTabs makes the pager this height
     * plus 100dp.
     */
    private int imageHeight;
    /**
     * Screen width in pixels, set in onCreate before setupTabs, because adjustImageHeight divides
     * by and scales with it.
     */
    private int screenWidth;

    /**
     * Toggles the current user's like on the server, then mirrors the change in requestData
     * locally instead of reloading the request.
     */
    private View.OnClickListener voteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A missing "liked_by_me" key counts as not liked, which matches how bindData reads
            // it.
            final boolean isCurrentLikedByMe = requestData.containsKey("liked_by_me") ?
                    (boolean)requestData.get("liked_by_me") : false;
            String tempId = null;
            if(requestData.containsKey("id")) {
                tempId = String.valueOf(requestData.get("id"));
            }
            // Without an "id" nothing is sent and no spinner is shown.
            if(tempId != null) {
                final String id = tempId;
                showProgress();
                // The network call runs off the main thread; the callback hops back through
                // handler before it touches views or requestData.
                new Thread() {
                    @Override
                    public void run() {
                        ApiClient.getInstance().likeRequest(id, !isCurrentLikedByMe,
                                new ApiClient.ResponseCallback() {
                                    @Override
                                    public void onResponse(final boolean done, String message, final Object data) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (done) {
                                                    // Unliking removes the key rather than storing
                                                    // false, and lowers the stored count by one when a
                                                    // "likes" map exists.
                                                    if (isCurrentLikedByMe) {
                                                        requestData.remove("liked_by_me");
                                                        if(requestData.containsKey("likes")) {
                                                            HashMap likeData = (HashMap) requestData.get("likes");
                                                            int likeCount = (int)likeData.get("count");
                                                            likeCount--;
                                                            likeData.put("count", likeCount);
                                                            requestData.put("likes", likeData);
                                                        }
                                                    } else {
                                                        requestData.put("liked_by_me",true);
                                                        HashMap likeData;
                                                        int likeCount;
                                                        // The first like on a request with no "likes" map
                                                        // creates one with count 1; otherwise the existing
                                                        // count goes up by one, so 4 becomes 5.
                                                        if(!requestData.containsKey("likes")) {
                                                            likeData = new HashMap();
                                                            likeCount = 1;
                                                        } else {
                                                            likeData =
                                                                    (HashMap) requestData.get("likes");
                                                            likeCount = (int)likeData.get("count");
                                                            likeCount++;
                                                        }
                                                        likeData.put("count", likeCount);
                                                        requestData.put("likes", likeData);
                                                    }
                                                    // Writing the changed map into the launching intent
                                                    // and setting RESULT_OK lets the caller pick up the
                                                    // new like state and count.
                                                    getIntent().putExtra("ITEM", requestData);
                                                    setResult(Activity.RESULT_OK, getIntent());
                                                    bindData();
                                                } else {
                                                    DialogUtils.showError(context,(JSONObject) data);
                                                }
                                                // Runs on success and on failure, so the spinner
                                                // started by the click is always dismissed.
                                                hideProgress();
                                            }
                                        });
                                    }
                                });
                    }
                }.start();

            }
        }
    };

    /**
     * Must run after setContentView and before bindData, which writes into the fields assigned
     * here.
     */
    private void bindViews() {
        // Left header button closes the screen; the right one opens the options dialog, and
        // bindData hides it when there is no valid session.
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreOptions();
            }
        });
        ((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.request_addon));
        categoryText = findViewById(R.id.txt_addon_category);
        statusText = findViewById(R.id.txt_status);
        titleText = findViewById(R.id.txt_request_title);
        descriptionText = findViewById(R.id.txt_desc);
        linkText = findViewById(R.id.txt_link);
        voteButton = findViewById(R.id.btn_vote);
        voteButton.setOnClickListener(voteClickListener);
        likeIcon = findViewById(R.id.img_like_vote);
        likeCountText = findViewById(R.id.txt_like_vote);
        profileImage = findViewById(R.id.img_profile);
        usernameText = findViewById(R.id.txt_username);
        suggestionFormLayout = findViewById(R.id.layout_suggestion_form);
    }

    /**
     * With no "addons" key the whole suggestion area is hidden; otherwise each suggested add-on
     * becomes one tab page.
     */
    private void setupTabs() {
        if(!requestData.containsKey("addons")) {
            suggestionFormLayout.setVisibility(View.GONE);
        } else {
            viewPager = findViewById(R.id.container);
            tabLayout = findViewById(R.id.tabs);

            ArrayList<HashMap> addons = new ArrayList<>();
            addons.addAll((ArrayList<HashMap>) requestData.get("addons"));
            // This first pass settles imageHeight for every add-on before the pager is sized
            // below.
            for(HashMap addon: addons) {
                adjustImageHeight(addon);
            }

            FragmentPagerItems pages = new FragmentPagerItems( context );
            int num = 0;
            for(HashMap addon: addons) {
                Bundle data = new Bundle();
                data.putSerializable("ADDON", addon);
                // Pages are tagged "ADDON_0", "ADDON_1" and so on, and each one receives its
                // add-on map under "ADDON".
                pages.add(FragmentPagerItem.of("ADDON_"+num, AddonSuggestionFragment.class, data));
                num++;
            }
            DebugLog.logWarningMsg(DebugLog.getCallerTag(),"REQUEST DEBUG NATIVE :: "+addons.size());
            // The pager is as tall as the tallest scaled preview plus 100dp for the text beneath
            // it.
            viewPager.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    imageHeight+ AddonListAdapter.dpToPx(100))
            );
            FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                    getSupportFragmentManager(), pages);
            viewPager.setAdapter(adapter);
            // An offscreen limit equal to the page count keeps every page alive while swiping.
            viewPager.setOffscreenPageLimit(addons.size());
            tabLayout.setViewPager(viewPager);
        }
    }

    // Keeps the tallest preview image height, scaled to the screen, for sizing the pager
    private void adjustImageHeight(HashMap addon){
        // Fallback size when there is no image: the screen width less 50dp, with a height of a
        // third of that.
        int width = screenWidth - AddonListAdapter.dpToPx(50);
        int height = width / 3;
        if (addon.containsKey("images") && ((ArrayList) addon.get("images")).size() > 0) {
            Map info = ((Map) ((ArrayList) addon.get("images")).get(0));
            // Parsed numbers can arrive as Integer, Double or Float; any other type keeps the
            // fallback value.
            if(info.get("width") instanceof Integer){
                width = (int)info.get("width");
            }else if(info.get("width") instanceof Double){
                width = ((Double)info.get("width")).intValue();
            }else if(info.get("width") instanceof Float){
                width = ((Float)info.get("width")).intValue();
            }
            if(info.get("height") instanceof Integer){
                height = (int)info.get("height");
            }else if(info.get("height") instanceof Double){
                height = ((Double)info.get("height")).intValue();
            }else if(info.get("height") instanceof Float){
                height = ((Float)info.get("height")).intValue();
            }
        }
        // On a phone the height is scaled to the full screen width: a 600x400 image on a 1080px
        // screen gives 400*1080/600 = 720.
        if(height > 0) {
            if (!AddonListAdapter.isTablet(context)) {
                height = (height * screenWidth) / width;
            } else {
                // On a tablet the image's own height is divided by the number of 300dp columns
                // that fit. For example, 2400px / 900px = 2 halves it, while a quotient of 1 or
                // less leaves it unscaled.
                int wSize = AddonListAdapter.dpToPx(300);
                if(screenWidth/wSize>1){
                    height = height/(screenWidth/wSize);

                }
            }
        }
        if(height>imageHeight){
            this.imageHeight = height;
        }
    }

    public void bindData() {
        // Without a valid session the options button is hidden, because edit, remove and report
        // all need a signed-in user.
        if(!ApiClient.getInstance().isValidSession()) {
            findViewById(R.id.btn_right).setVisibility(View.GONE);
        }
        DebugLog.logWarning(DebugLog.getCallerTag(), "Request Addon Details " + requestData);
        if (requestData.containsKey("category")) {
            categoryText.setText(AddonUtils.getTypeLabel(
                    String.valueOf(requestData.get("category"))));
        } else {
            categoryText.setVisibility(View.GONE);
        }
        // The status label needs a "status" map with "label". Its colour comes from a hex string
        // stored without "#", so "FF8800" becomes "#FF8800"; without one, responseColor is used.
        if (requestData.containsKey("status") && ((Map) requestData.get("status")).containsKey("label")) {
            String label = (String) ((Map) requestData.get("status")).get("label");
            int colorCode = responseColor;
            if (((Map) requestData.get("status")).containsKey("color")) {
                colorCode = Color.parseColor("#" +
                        (String) ((Map) requestData.get("status")).get("color"));
            }
            statusText.setBackgroundColor(colorCode);
            statusText.setText(AddonUtils.getStatusLabel(String.valueOf(label)));
        } else {
            // A request with no status is shown as still requesting, in the requesting colour.
            statusText.setBackgroundColor(requestingColor);
            statusText.setText("Requesting");
        }
        // Missing text fields are set to "" rather than skipped, so calling bindData again after a
        // vote never leaves old text behind.
        if (requestData.containsKey("title")) {
            titleText.setText(String.valueOf(requestData.get("title")));
        } else {
            titleText.setText("");
        }
        if (requestData.containsKey("description")) {
            descriptionText.setText(String.valueOf(requestData.get("description")));
        } else {
            descriptionText.setText("");
        }
        if (requestData.containsKey("url")) {
            try {
                // If formatting the link string throws, the raw URL is shown instead.
                linkText.setText(String.format(getString(R.string.request_related_link),
                        String.valueOf(requestData.get("url"))));
            } catch (Exception e) {
                linkText.setText(String.valueOf(requestData.get("url")));
            }
        } else {
            linkText.setText("");
        }
        if (requestData.containsKey("likes") && ((Map) requestData.get("likes")).containsKey("count")) {
            likeCountText.setText(AddonUtils.formatIntNumber((int)((Map) requestData.get("likes")).get("count"), true));
        } else {
            likeCountText.setText("0");
        }
        // The liked state tints both the count text and the icon, using SRC_ATOP over the icon's
        // pixels.
        if (requestData.containsKey("liked_by_me") && (boolean)requestData.get("liked_by_me")) {
            likeCountText.setTextColor(likedColor);
            likeIcon.setSelected(true);
            likeIcon.setColorFilter(new PorterDuffColorFilter(likedColor, PorterDuff.Mode.SRC_ATOP));
        } else {
            likeCountText.setTextColor(defaultLikedColor);
            likeIcon.setSelected(false);
            likeIcon.setColorFilter(new PorterDuffColorFilter(defaultLikedColor, PorterDuff.Mode.SRC_ATOP));
        }
        // Without a "user" map the profile image and username keep whatever they showed before.
        if (requestData.containsKey("user")) {
            HashMap user = (HashMap) requestData.get("user");
            if (user.containsKey("profile_picture") &&
                    ((Map) user.get("profile_picture")).containsKey("url")) {
                profileImage.setImageURI((String)((Map) user.get("profile_picture")).get("url"));
            }
            if (user.containsKey("username")) {
                usernameText.setText(String.valueOf(user.get("username")));
            } else {
                usernameText.setText("");
            }
        }
    }

    /**
     * Asks the server to delete the request, passing requestId with a null second argument and
     * true as the third. On success it shows a toast and closes; on failure it shows the server's
     * error JSON.
     */
    public void deleteRequest() {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().deleteOrUpdateRequest(requestId, null, true, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(final boolean done, String message, final Object data) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (done) {
                                    Toast.makeText(context, getString(R.string.toast_delete_done), Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    DialogUtils.showError(context, (JSONObject) data);
                                }
                                hideProgress();
                            }
                        });

                    }
                });
            }
        }.start();
    }

    /**
     * Reads isEditing, then finishes. When edit was chosen it returns without overriding the exit
     * animation; otherwise it slides out to the right, mirroring the slide-in set in onCreate.
     */
    @Override
    public void finish() {
        boolean isEditingTemporary = isEditing;
        super.finish();
        if(isEditingTemporary) {
            return;
        }
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Hands the current request map to the form under "EXTRA_INFO" and logs an analytics event
     * whose {"from":"edit"} properties map is parsed from a JSON string by Gson.
     */
    public void openEditForm() {
        Intent intent = new Intent(context, RequestAddonsFormActivity.class);
        intent.putExtra("EXTRA_INFO", requestData);
        startActivity(intent);
        AnalyticsTracker.getInstance().logCustomEvent("Open Request Addons Form", new Gson().fromJson("{" +
                "'from':'edit'" +
                "}", Map.class));
    }

    /**
     * Posted to the main handler so it can be called from any thread. Because the post queues
     * behind any earlier showProgress post, a show followed by a hide always ends dismissed.
     */
    public void hideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is created here if it does not exist yet, so dismiss always has
                    // an object to act on.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Picks the menu from the request's owner. When the map holds user.userid, the owner gets Edit
     * and Remove and everyone else gets Report. Without that id, the fallback dialog below decides
     * from whether ApiClient has a user id.
     */
    public void showMoreOptions() {
        if(requestData.containsKey("user") && requestData.get("user") instanceof HashMap) {
            HashMap user = (HashMap) requestData.get("user");
            if(user.containsKey("userid")) {
                String userid = String.valueOf(user.get("userid"));
                 new MaterialDialog.Builder(context)
                    .title(R.string.more_option)
                    .items(userid != null && userid.equals(ApiClient.getInstance().getUserId()) ?
                            new String[]{getString(R.string.edit), getString(R.string.remove)} :
                            new String[]{getString(R.string.report)})
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView,
                                                int which, CharSequence text) {
                            dialog.dismiss();
                            // The choice is matched by its displayed text rather than its index,
                            // because the item lists differ between cases.
                            if (text.toString().contentEquals(getString(R.string.edit))) {
                                // The edit form is started first, and isEditing is set before
                                // finish so that this screen closes without its slide-out
                                // animation.
                                openEditForm();
                                isEditing = true;
                                finish();
                            } else if (text.toString().contentEquals(getString(R.string.remove))) {
                                deleteRequest();
                            } else if (text.toString().contentEquals(getString(R.string.report))) {
                                // requestId stays null when onCreate could not read an id, so
                                // reporting is refused with a toast.
                                if(requestId == null) {
                                    Toast.makeText(context, "Request not found.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent intent = new Intent(context, ReportActivity.class);
                                    intent.putExtra("REQUEST_ID", requestId);
                                    startActivity(intent);
                                }
                            }
                        }
                    }).show();
                // Returning here keeps the fallback dialog below from also opening.
                return;
            }
        }
        // Fallback when the request carries no user id: a signed-in user (non-null user id) sees
        // only Report; otherwise Edit and Remove are offered.
        try {
            new MaterialDialog.Builder(context)
                .title(R.string.more_option)
                .items(ApiClient.getInstance().getUserId() != null ?
                        new String[]{getString(R.string.report)} :
                        new String[]{getString(R.string.edit), getString(R.string.remove)})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView,
                                            int which, CharSequence text) {
                        dialog.dismiss();
                        if (text.toString().contentEquals(getString(R.string.edit))) {
                            openEditForm();
                            isEditing = true;
                            finish();
                        } else if (text.toString().contentEquals(getString(R.string.remove))) {
                            deleteRequest();
                        } else if (text.toString().contentEquals(getString(R.string.report))) {
                            if(requestId == null) {
                                Toast.makeText(context, "Request not found.", Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent(context, ReportActivity.class);
                                intent.putExtra("REQUEST_ID", requestId);
                                startActivity(intent);
                            }
                        }
                    }
                }).show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily builds one non-cancelable spinner, shared with hideProgress, and shows it on the main
     * thread through the handler.
     */
    public void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every result is also re-posted on MainThreadBus as an ActivityResult, so other subscribers
     * can react to results delivered to this activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.warnFormatted(DebugLog.getCallerTag(), "Activity Result : " + requestCode +", "+ resultCode +", "+ data);
        MainThreadBus.getInstance().postToMainThread(new ActivityResult(requestCode, resultCode, data));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The slide-in animation and layout come first; colours are resolved before bindData needs
        // them.
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_request_addon_detail);
        context = this;
        handler = new Handler(getMainLooper());
        getSharedPreferences("PREF_MCPE_ADDONS",Context.MODE_PRIVATE);
        likedColor = ContextCompat.getColor(context, R.color.liked_color);
        defaultLikedColor = ContextCompat.getColor(context, R.color.default_liked_color);
        responseColor = ContextCompat.getColor(context, R.color.request_response);
        requestingColor = ContextCompat.getColor(context, R.color.request_requesting);
        DebugLog.logWarningMsg(DebugLog.getCallerTag(),"Init "+ requestData);
        // A missing "ITEM" extra makes containsKey throw a NullPointerException. It is caught and
        // replaced by an empty map plus an error dialog, so requestId stays null and the vote
        // button sends nothing.
        try {
            requestData = (HashMap) getIntent().getSerializableExtra("ITEM");
            if (requestData.containsKey("id")) {
                requestId = String.valueOf(requestData.get("id"));
            }
        } catch (NullPointerException e) {
            requestData = new HashMap();
            DialogUtils.showDialog(context, "Cannot load requests. Please try again");
        }
        // The screen width in pixels must be known before setupTabs runs, because
        // adjustImageHeight scales every preview against it.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        // The order matters: views are found first, then filled, then the pager is sized from
        // imageHeight.
        bindViews();
        bindData();
        setupTabs();
        AnalyticsTracker.getInstance().logCustomEvent("Open Request Addons Detail", null);
    }

    @Override
    public void onDestroy() {
        // A still-showing spinner is dismissed so that its window is not left attached after the
        // activity is destroyed.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
