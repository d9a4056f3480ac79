/*
 * Feeds a list view with review rows, each a loosely typed map holding the reviewer, rating, time,
 * text and an optional developer response. getView inflates a row once, caches its child views in
 * a holder keyed by name, and rebinds the fields for the map at that position, setting defaults
 * for missing ones. ExpandTextRunnable measures long review text after layout. One position at a
 * time can be selected, and that row swaps its response block for an input prefilled with the
 * response text.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import utils.ValueConverter;

public class ReviewAdapter extends BaseAdapter {
    /**
     * Backing list in display order; the positions passed to getView and setSelectedPosition index
     * into it.
     */
    private final ArrayList<HashMap> reviews;
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * -1 selects no row, since list positions start at 0.
     */
    private int selectedPosition = -1;

    public ReviewAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        reviews = new ArrayList<>();
    }

    /**
     * All five stars are disabled so they only display a value. Star i is selected when i-1 <
     * score, so a score of 3 selects stars 1 to 3 and a score of 0 selects none.
     */
    private void updateRatingStars(ViewHolder holder, int score) {
        for(int i = 1; i <= 5; i++) {
            holder.findViewAs("img_rate_"+i, ImageView.class).setEnabled(false);
            holder.findViewAs("img_rate_"+i, ImageView.class).setSelected((i-1) < score);
        }
    }

    /**
     * Only appends; the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void addReviews(List<HashMap> items) {
        reviews.addAll(items);
    }

    public void clearReviews() {
        reviews.clear();
    }

    @Override
    public HashMap getItem(int i) {
        return reviews.get(i);
    }

    /**
     * Rebinds all visible rows, so the previously selected row closes its input and the new one
     * opens it.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return reviews.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated only when the list has no recycled view to offer. The holder is
        // stored as the view's tag and read back below in both cases.
        if(view == null) {
            ViewHolder holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_long_review, viewGroup, false);
            holder.setView("img_profile", view.findViewById(R.id.img_profile));
            holder.setView("txt_username", view.findViewById(R.id.txt_username));
            holder.setView("txt_review", view.findViewById(R.id.txt_review_desc));
            holder.setView("btn_review_more", view.findViewById(R.id.btn_review_desc_more));
            holder.setView("txt_date", view.findViewById(R.id.txt_time));
            holder.setView("img_rate_1", view.findViewById(R.id.img_review_1));
            holder.setView("img_rate_2", view.findViewById(R.id.img_review_2));
            holder.setView("img_rate_3", view.findViewById(R.id.img_review_3));
            holder.setView("img_rate_4", view.findViewById(R.id.img_review_4));
            holder.setView("img_rate_5", view.findViewById(R.id.img_review_5));

            holder.setView("developer_response", view.findViewById(R.id.developer_response));
            holder.setView("img_profile_developer", view.findViewById(R.id.img_profile_developer));
            holder.setView("txt_username_developer", view.findViewById(R.id.txt_username_developer));
            holder.setView("txt_review_desc_developer", view.findViewById(R.id.txt_review_desc_developer));
            holder.setView("txt_time_developer", view.findViewById(R.id.txt_time_developer));
            holder.setView("developer_response_input", view.findViewById(R.id.developer_response_input));

            view.setTag(holder);
        }
        HashMap map = getItem(i);
        ViewHolder holder = (ViewHolder)view.getTag();

        // A review without a "user" map throws here; one without a profile picture url shows no
        // picture (a null url clears a recycled row's) and is bound like any other.
        Map user = (Map) map.get("user");
        Map profilePicture = (Map) user.get("profile_picture");
        String url = null;
        if (profilePicture != null && profilePicture.get("url") != null) {
            url = profilePicture.get("url").toString();
        }
        holder.findViewAs("img_profile", SimpleDraweeView.class).setImageURI(url);
        String username = null;
        if (user.containsKey("username")) {
            username = user.get("username").toString();
        }

        holder.findViewAs("txt_username", TextView.class).setText("Unknown");
        if(username != null) {
            holder.findViewAs("txt_username", TextView.class).setText(username);
        }

        // A missing rate shows five stars. A present rate must be a Double and is truncated, so
        // 4.7 shows four.
        int rate = 5;
        if(map.containsKey("rate")) {
            rate = (int)((double)map.get("rate"));
        }
        updateRatingStars(holder, rate);

        // time is in seconds and must be an Integer; a missing time gives 0. It is widened to long
        // before the multiplication by 1000 so that large second counts do not overflow int.
        int time = 0;
        if (map.containsKey("time")) {
            time = (int) map.get("time");
        }

        // Format "time" as date here
        String date = AddonUtils.formatTimestamp(context, ((long)time) * 1000);
        holder.findViewAs("txt_date", TextView.class).setText(date);

        String text = null;
        if (map.containsKey("text")) {
            text = map.get("text").toString();
        }
        // Placeholder for a review without text.
        holder.findViewAs("txt_review", TextView.class).setText("Loading");
        if (text != null) {
            final TextView mTextView = holder.findViewAs("txt_review", TextView.class);
            mTextView.setText(text);
            if(holder.findView("btn_review_more") != null) {
                View mMoreButton = holder.findView("btn_review_more");
                // Hidden until the posted runnable has measured the new text, because the line
                // count is only known after layout.
                mMoreButton.setVisibility(View.GONE);
                mTextView.post(new ExpandTextRunnable(this, mTextView, mMoreButton));
            }
        }

        Map devResponse = null;
        // The response block is visible only for reviews with a response key; the selected-row
        // branch below may hide it again.
        if(map.containsKey("response")){
            holder.findView("developer_response").setVisibility(View.VISIBLE);
            devResponse = (Map)map.get("response");
        } else {
            holder.findView("developer_response").setVisibility(View.GONE);
        }

        // The selected row (the one being answered) hides the response block and opens the input
        // filled with the response text, putting the cursor at its end; other rows show the response.
        if(i == selectedPosition){
            holder.findView("developer_response").setVisibility(View.GONE);
            holder.findView("developer_response_input").setVisibility(View.VISIBLE);
            // Cleared first, so a selected review without response text starts empty instead of
            // showing a recycled row's input.
            holder.findViewAs("developer_response_input", EditText.class).setText(null);
            if(devResponse !=null && devResponse.containsKey("text")){
                String message = String.valueOf(devResponse.get("text"));
                holder.findViewAs("developer_response_input", EditText.class).setText(message);
                holder.findViewAs("developer_response_input", EditText.class).setSelection(message.length());
            }
        } else {
            holder.findView("developer_response_input").setVisibility(View.GONE);
            if (devResponse != null) {
                // Cleared first, so a response with neither username nor title shows no name
                // from another recycled review.
                holder.findViewAs("txt_username_developer", TextView.class).setText(null);
                // The picture is set only when the user's profile_picture map has a url, and the
                // name only when username exists.
                Map devResponseUser = (Map) devResponse.get("user");
                if (devResponseUser != null) {
                    if (devResponseUser.containsKey("profile_picture") && devResponseUser.get("profile_picture") != null && ((Map) devResponseUser.get("profile_picture")).containsKey("url"))
                        holder.findViewAs("img_profile_developer", SimpleDraweeView.class).setImageURI(String.valueOf(((Map) devResponseUser.get("profile_picture")).get("url")));
                    if (devResponseUser.containsKey("username"))
                        holder.findViewAs("txt_username_developer", TextView.class).setText(String.valueOf(devResponseUser.get("username")));
                }
                // A title takes priority over the username and is shown as the title followed by "
                // Response".
                if (devResponse.containsKey("title"))
                    holder.findViewAs("txt_username_developer", TextView.class).setText(devResponse.get("title") + " Response");
                if (devResponse.containsKey("text"))
                    holder.findViewAs("txt_review_desc_developer", TextView.class).setText(String.valueOf(devResponse.get("text")));
                // ValueConverter turns updated into a long number of seconds, which is scaled to
                // milliseconds for formatting.
                if (devResponse.containsKey("updated"))
                    holder.findViewAs("txt_time_developer", TextView.class).setText(AddonUtils.formatTimestamp(context, ((long) ValueConverter.convert(devResponse.get("updated"), long.class)) * 1000));
            }
        }

        return view;
    }

    /**
     * Maps the names used in getView to a row's child views. findViewAs casts with Class.cast, so
     * a name bound to a view of another type throws ClassCastException, and an unknown name yields
     * null.
     */
    private static class ViewHolder {
        private Hashtable<String, View> views = new Hashtable<>();

        public View findView(String id) {
            return views.get(id);
        }
        public <T> T findViewAs(String id, Class<T> type) {
            return type.cast(findView(id));
        }
        public void setView(String id, View view) {
            views.put(id, view);
        }
    }

}
