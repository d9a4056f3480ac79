/*
 * Shows one promotional event as a scrolling list of rows. onCreate requires a JSON "DATA" extra,
 * parses it into an EventInfo with Gson, and then calls setupViews, which wires the header and
 * footer buttons, formats the date range and fills a RecyclerView through buildItems. buildItems
 * turns the event into HashMap rows, and the nested EventAdapter maps each row's "TYPE" string to
 * a view type and a layout. Taps on a link row come back through OnItemActionListener, and the
 * activity then starts an invite through EventManager. refreshData, swipe-to-refresh and
 * configuration changes all reuse the fields that setupViews assigns, so setupViews must run
 * before any of them.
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

import brarevo.minecraft.modsforminecraftpe.MyApplication;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.layoutmanager.WrapContentGridLayoutManager;

import utils.DebugLog;

public class EventActivity extends AppCompatActivity {

	/**
	 * Set to this activity in onCreate; the code casts it back to Activity to reach the window
	 * manager and to pass it to shareLink.
	 */
	public Context context;
	/**
	 * Bound to the main looper, so EventManager callbacks post their view changes onto the UI
	 * thread whatever thread the callback runs on.
	 */
	public Handler handler;

	private RecyclerView recyclerView;

	public SwipeRefreshLayout refreshLayout;
	/**
	 * Read from the FROM_DETAIL extra, defaulting to false. When true the close button is shown
	 * and the footer is hidden; when false it is the other way round.
	 */
	private boolean fromDetail;
	/**
	 * Raw list of HashMap rows. buildItems fills it only while it is empty, and refreshData clears
	 * it so the next buildItems call rebuilds it.
	 */
	private ArrayList items;
	private RecyclerView.LayoutManager layoutManager;
	private EventAdapter adapter;
	private View emptyView;
	private EventInfo eventInfo;

	private void setupViews() {
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EventActivity.this.finish();
			}
		});

		// Opened from a detail screen: only the right-hand close button dismisses. Otherwise the
		// footer's check and OK buttons are active instead.
		if (fromDetail) {
			findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
			findViewById(R.id.footer).setVisibility(View.GONE);
			findViewById(R.id.footer_sep).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
			findViewById(R.id.footer).setVisibility(View.VISIBLE);
			findViewById(R.id.footer_sep).setVisibility(View.VISIBLE);

			View footer = findViewById(R.id.footer);
			footer.findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The footer check toggles its own selected state; the new state is read back
					// right after.
					view.setSelected(!view.isSelected());
					DebugLog.warnFormatted(DebugLog.getCallerTag(), "Check.. " + view.isSelected());
					if (view.isSelected()) {
						// Selecting the check snoozes the event for 7 days; clearing it again does not
						// undo the snooze.
						EventManager.getInstance().snoozeEvent(7);
					}
				}
			});

			footer.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EventActivity.this.finish();
				}
			});
		}
		TextView txtTitle = findViewById(R.id.txt_title);
		txtTitle.setText(eventInfo.title);
		long start = eventInfo.startTime;
		long end = eventInfo.endTime;

		// formatDate turns each seconds value into "MMM dd", giving text such as a month
		// abbreviation and a two-digit day on each side of " ~ ".
		String sDuration = formatDate(start) + " ~ " + formatDate(end);

		// An ended event replaces the date range entirely rather than adding to it.
		if (EventManager.getInstance().isEventEnded()) {
			sDuration = "Event Ended";
		}

		TextView txtDuration = findViewById(R.id.txt_duration);
		txtDuration.setText(sDuration);

		emptyView = findViewById(R.id.txt_empty);

		recyclerView = findViewById(R.id.gv_list);

		// A span count of 1 lays the rows out as a single column.
		layoutManager = new WrapContentGridLayoutManager(context, 1);

		recyclerView.setLayoutManager(layoutManager);

		adapter = new EventAdapter(context, 1, new EventAdapter.OnItemActionListener() {
			@Override
			public void onLastItemViewed() {
				DebugLog.warnFormatted(DebugLog.getCallerTag(), "last item viewed");
			}

			@Override
			public void onItemSelected(Object data) {
				DebugLog.warnFormatted(DebugLog.getCallerTag(), "item selected " + data);
				// Only Map payloads are handled; the adapter always sends a copied HashMap, so
				// anything else is dropped.
				if (!(data != null && data instanceof Map)) {
					return;
				}
				final Map item = (Map)data;

				// Only actions containing "link" start an invite. The adapter sends "button_link"
				// from link rows; "button_check" and "button_ok" payloads fall through here with
				// nothing done.
				if (item.containsKey("action") && String.valueOf(item.get("action")).contains("link")) {
					// With no user id no invite starts, but the progress view that the adapter
					// made visible on tap is still hidden, posted to the UI thread.
					if (EventManager.getInstance().getUserId() == null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (item.containsKey("progress")) {
									Object progressView = item.get("progress");
									if (progressView instanceof View) ((View)progressView).setVisibility(View.GONE);
								}
							}
						});
						return;
					}

					// The callback hides the row's progress view on the UI thread. Only on success
					// does it rebuild the list and open the share flow with this activity.
					EventManager.getInstance().startInvite(context, new EventManager.EventCallback() {
						@Override
						public void onResult(final boolean success, final String cursor, final Object data) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (item.containsKey("progress")) {
										Object progressView = item.get("progress");
										if (progressView instanceof View) ((View)progressView).setVisibility(View.GONE);
									}
									DebugLog.warnFormatted(DebugLog.getCallerTag(), "Invite Action :: " + success + " :: " + data);
									if (success) {
										refreshData();
										EventManager.getInstance().shareLink((Activity)context, null);
									}
								}
							});
						}
					});
				}
			}
		});

		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(false);

		refreshLayout = findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(refreshListener);
		refreshLayout.setColorSchemeResources(R.color.colorAccent);

		// Must run after the adapter, recycler view and empty view are assigned, since buildItems
		// writes to all three.
		buildItems();

		// The current display size feeds updateLayoutWidth, which only narrows the list on
		// tablets.
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();

		Point size = new Point();

		display.getSize(size);

		int width = size.x;
		int height = size.y;

		updateLayoutWidth(width, height);
	}

	/**
	 * Builds the rows only when the list is empty, then appends the whole list to the adapter. The
	 * adapter therefore has to be cleared first, as refreshData does, or rows repeat. Row order is
	 * IMAGE, DESC_LINK, HOW_TO_HEADER, one HOW_TO per step, TERMS_HEADER and one TERMS per term; 2
	 * steps and 3 terms give 1+1+1+2+1+3 = 9 rows. Null description, prize or link fall back to
	 * placeholder text.
	 */
	private void buildItems() {
		if (items == null) {
			items = new ArrayList();
		}

		if (items.size() == 0) {
			HashMap item = new HashMap();
			item.put("TYPE", "IMAGE");
			item.put("image", R.drawable.promotion_img);
			item.put("background", "#267505");
			items.add(item);

			HashMap descItem = new HashMap();
			descItem.put("TYPE", "DESC_LINK");
			String desc = eventInfo.description;
			if (desc == null) desc = "Description Sample";
			descItem.put("desc", desc);

			String prize = eventInfo.prize;
			if (prize == null) prize = "Sample";
			descItem.put("prize", prize);

			String link = eventInfo.link;
			if (link == null) link = "Link Text";
			descItem.put("link", link);
			descItem.put("background", "#1e6500");
			items.add(descItem);

			HashMap howtoHeader = new HashMap();
			howtoHeader.put("TYPE", "HOW_TO_HEADER");
			howtoHeader.put("title", "How to invite friends");
			howtoHeader.put("background", "#267505");
			items.add(howtoHeader);

			// The counter is bumped before use, so the first step is labelled "1.", the second
			// "2.", and so on.
			int i = 0;
			for (Object o : eventInfo.howToSteps) {
				HashMap howtoItem = new HashMap();
				howtoItem.put("TYPE", "HOW_TO");
				i++;
				howtoItem.put("number", i + ".");
				howtoItem.put("title", String.valueOf(o));
				howtoItem.put("background", "#267505");
				items.add(howtoItem);
			}

			HashMap termHeader = new HashMap();
			termHeader.put("TYPE", "TERMS_HEADER");
			termHeader.put("background", "#267505");
			items.add(termHeader);

			List termList = eventInfo.terms;

			// Terms carry "-" as their marker instead of a running number.
			for (Object term: termList
					) {
				HashMap termItem = new HashMap();
				termItem.put("TYPE", "TERMS");
				termItem.put("number", "-");
				termItem.put("title", String.valueOf(term));
				termItem.put("background", "#267505");
				items.add(termItem);
			}

			DebugLog.warnFormatted(DebugLog.getCallerTag(), "ITEMS :: " + items);
		}

		if (items.size() == 0) emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

		// The recycled view pool is cleared before the full notify so that holders built for
		// earlier rows are not reused for the rebuilt list.
		adapter.addItems(items);
		recyclerView.getRecycledViewPool().clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Waits 1000 ms after the pull, then rebuilds. refreshData runs synchronously on the UI
	 * thread, so the spinner is switched on and off within the same run.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(true);
					refreshData();
					if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
				}
			}, 1000);
		}
	};

	/**
	 * Only tablets are narrowed: 90% of the screen width, or 70% in landscape when the width is at
	 * least 1024 px. For example, 1280 px in landscape gives round(1280 × 0.7) = 896, and 800 px
	 * gives 720. On phones the layout width is left unchanged.
	 */
	private void updateLayoutWidth(int width, int height) {
		if (MyApplication.isTablet(context)) {
			ViewGroup.LayoutParams layoutParams = refreshLayout.getLayoutParams();
			float m = 0.9f;
			if (MyApplication.isLandscape(context)) {
				if (width >= 1024) m = 0.7f;
			}
			layoutParams.width = Math.round(width * m);
			refreshLayout.setLayoutParams(layoutParams);
			refreshLayout.invalidate();
		}
	}

	// event times are given in seconds
	private String formatDate(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time * 1000L);
		return DateFormat.format("MMM dd", c).toString();
	}

	@Override
	public void finish() {
		super.finish();
		// The exit animation pairs with the modal_enter transition set in onCreate.
		overridePendingTransition(R.anim.none, R.anim.modal_exit);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		DebugLog.warnFormatted(DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);

		// Rebuilds only for request code 999 with RESULT_OK; other results are just logged.
		if (resultCode == RESULT_OK && requestCode == 999) {
			refreshData();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the tablet width after rotation; phones are locked to portrait in onCreate.
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int w = size.x;
		int h = size.y;

		brarevo.minecraft.modsforminecraftpe.DebugLog.logDebug(DebugLog.getCallerTag(), "Screen Orientation " + w + ", " + h);

		updateLayoutWidth(w, h);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before the content view so that opening the screen uses the modal enter animation.
		overridePendingTransition(R.anim.modal_enter, R.anim.none);

		setContentView(R.layout.activity_event);

		context = this;

		handler = new Handler(getMainLooper());

		// Phones are fixed to portrait; tablets may rotate, which is why onConfigurationChanged
		// re-measures the screen.
		if (!MyApplication.isTablet(context)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Without DATA the activity closes at once. The return keeps setupViews from running with
		// a null eventInfo.
		if (!getIntent().hasExtra("DATA")) {
			DebugLog.warnFormatted(DebugLog.getCallerTag(), "Not found data");
			finish();
			return;
		}

		fromDetail = getIntent().getBooleanExtra("FROM_DETAIL", false);

		// Outside the detail flow an ended event is never shown; it is snoozed for 7 days and the
		// screen closes before any JSON is parsed.
		if (EventManager.getInstance().isEventEnded() && !fromDetail) {
			EventManager.getInstance().snoozeEvent(7);
			finish();
			return;
		}

		String data = getIntent().getStringExtra("DATA");

		// Gson fills EventInfo's public fields by matching JSON keys to field names. startTime and
		// endTime are later read as seconds by formatDate.
		eventInfo = new Gson().fromJson(data, EventInfo.class);

		setupViews();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Empties both the activity's list and the adapter's copy, then rebuilds from eventInfo. It
	 * needs setupViews to have run, since it uses items, adapter and recyclerView. A ranking fetch
	 * is requested only when a user id exists.
	 */
	public void refreshData() {
		items.clear();
		adapter.clearItems();
		recyclerView.getRecycledViewPool().clear();
		adapter.notifyDataSetChanged();

		DebugLog.warnFormatted(DebugLog.getCallerTag(), "OnRefresh..");

		buildItems();

		if (EventManager.getInstance().getUserId() != null) {
			EventManager.getInstance().fetchRanking(null, new EventManager.EventCallback() {
				@Override
				public void onResult(boolean success, String cursor, Object data) {
				}
			});
		}
	}

	/**
	 * Keeps its own list of rows, separate from the activity's list. The activity must keep the
	 * two in step through addItems and clearItems, followed by notifyDataSetChanged.
	 */
	private static class EventAdapter extends RecyclerView.Adapter<EventAdapter.ItemViewHolder> {

		OnItemActionListener listener;
		private final ArrayList<HashMap> items;
		private final LayoutInflater inflater;
		private final Context context;

		/**
		 * A null listener leaves the field null, and every callback site checks for null, so taps
		 * then do nothing.
		 */
		public EventAdapter(Context context, int resource, OnItemActionListener clickListener) {
			super();
			if (clickListener != null) this.listener = clickListener;
			this.context = context;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = new ArrayList<>();
			Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
		}

		private void notifyLastItemViewed() {
			if (listener != null) {
				DebugLog.warnFormatted(DebugLog.getCallerTag(), "Last Item viewed...... listener called..");
				listener.onLastItemViewed();
			}
		}

		private HashMap getItem(int position) {
			return items.get(position);
		}

		/**
		 * Appends without notifying; the caller triggers the redraw.
		 */
		public void addItems(List<HashMap> data) {
			items.addAll(data);
		}

		public void clearItems() {
			items.clear();
		}

		@Override
		public void onBindViewHolder(final ItemViewHolder holder, int position) {
			// True only for the final row. With 9 rows, position 8 gives 9 <= 9.
			if (getItemCount() <= position + 1) {
				DebugLog.warnFormatted(DebugLog.getCallerTag(), "Last Item viewed......");
				notifyLastItemViewed();
			}

			final HashMap data = getItem(position);

			// Each step binds only when the holder registered that view name in
			// onCreateViewHolder, so one method serves every layout.
			if (holder.getView("txt_desc") != null) {
				TextView desc = holder.getView("txt_desc", TextView.class);
				if (data.containsKey("desc")) {
					desc.setText(String.valueOf(data.get("desc")));
				}

				// Colours the first occurrence of the prize text inside the description white.
				// With the description "Win a Sword today" and the prize "Sword", the span covers
				// characters 6 to 11. If the prize is not found, the plain text stays.
				if (data.containsKey("prize")) {
					if (desc.getText().length() > 0) {
						String text = desc.getText().toString();
						String highlight = String.valueOf(data.get("prize"));
						int start = text.indexOf(highlight);
						if (start >= 0) {
							SpannableString span = new SpannableString(text);
							span.setSpan(new ForegroundColorSpan(Color.WHITE), start, start + highlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							desc.setText(span, TextView.BufferType.SPANNABLE);
						}
					}
				}
			}

			if (holder.getView("btn_link") != null) {

				// A copy, so adding "progress" and "action" never changes the row stored in the
				// list.
				final HashMap linkData = new HashMap(data);

				if (holder.getView("progress") != null) linkData.put("progress", holder.getView("progress"));

				holder.getView("btn_link").setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Once the event has ended, taps are ignored. Otherwise the spinner shows
						// and the "button_link" action is sent, which the activity matches with
						// contains("link").
						if (!EventManager.getInstance().isEventEnded()) {
							if (linkData.containsKey("progress")) {
								Object progress = linkData.get("progress");
								if (progress instanceof View) ((View)progress).setVisibility(View.VISIBLE);
							}
							linkData.put("action", "button_link");
							if (listener != null) listener.onItemSelected(linkData);
						}
					}
				});
			}

			if (holder.getView("txt_number") != null) {
				if (data.containsKey("number")) holder.getView("txt_number", TextView.class).setText(String.valueOf(data.get("number")));
			}

			if (holder.getView("txt_title") != null) {
				if (data.containsKey("title")) holder.getView("txt_title", TextView.class).setText(String.valueOf(data.get("title")));
			}

			if (holder.getView("btn_check") != null) {
				final ImageButton checkButton = holder.getView("btn_check", ImageButton.class);
				checkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reports the toggled state under "checked" together with the row's own
						// keys.
						checkButton.setSelected(!checkButton.isSelected());
						HashMap check = new HashMap(data);
						check.put("action", "button_check");
						check.put("checked", checkButton.isSelected());
						if (listener != null) listener.onItemSelected(check);
					}
				});
			}

			if (holder.getView("btn_ok") != null) {
				holder.getView("btn_ok").setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						HashMap check = new HashMap(data);
						check.put("action", "button_ok");
						if (listener != null) listener.onItemSelected(check);
					}
				});
			}

			if (holder.getView("btn_title") != null) {
				if (data.containsKey("link"))
					holder.getView("btn_title", TextView.class).setText(String.valueOf(data.get("link")));
			}
		}

		/**
		 * Types 0 and 1 both inflate the image layout with no named views, and type 6 registers
		 * none either, so binding sets nothing on those rows.
		 */
		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ItemViewHolder holder = null;

			switch (viewType) {
				default: {
					View root = inflater.inflate(R.layout.item_event_image, parent, false);
					holder = new ItemViewHolder(root);
				} break;
				case 1: {
					View root = inflater.inflate(R.layout.item_event_image, parent, false);
					holder = new ItemViewHolder(root);
				} break;
				case 2: {
					View root = inflater.inflate(R.layout.item_event_desc_link, parent, false);
					holder = new ItemViewHolder(root);
					holder.putView("txt_desc", root.findViewById(R.id.txt_desc));
					holder.putView("btn_link", root.findViewById(R.id.btn_link));
					holder.putView("btn_title", root.findViewById(R.id.btn_title));
					holder.putView("progress", root.findViewById(R.id.progress));
				} break;
				case 3: {
					View root = inflater.inflate(R.layout.item_event_image_link, parent, false);
					holder = new ItemViewHolder(root);
					holder.putView("btn_title", root.findViewById(R.id.btn_title));
					holder.putView("btn_link", root.findViewById(R.id.btn_link));
					holder.putView("progress", root.findViewById(R.id.progress));
				} break;
				case 4: {
					View root = inflater.inflate(R.layout.item_event_header, parent, false);
					holder = new ItemViewHolder(root);
					holder.putView("txt_title", root.findViewById(R.id.txt_title));
				} break;
				case 5: {
					View root = inflater.inflate(R.layout.item_event_how_to, parent, false);
					holder = new ItemViewHolder(root);
					holder.putView("txt_number", root.findViewById(R.id.txt_number));
					holder.putView("txt_title", root.findViewById(R.id.txt_title));
				} break;
				case 6: {
					View root = inflater.inflate(R.layout.item_event_terms_header, parent, false);
					holder = new ItemViewHolder(root);
				} break;
				case 7: {
					View root = inflater.inflate(R.layout.item_event_terms, parent, false);
					holder = new ItemViewHolder(root);
					holder.putView("txt_number", root.findViewById(R.id.txt_number));
					holder.putView("txt_title", root.findViewById(R.id.txt_title));
				} break;
				case 8: {
					View root = inflater.inflate(R.layout.item_event_ok_with_checkbox, parent, false);
					holder = new ItemViewHolder(root);
					holder.putView("btn_check", root.findViewById(R.id.btn_check));
					holder.putView("btn_ok", root.findViewById(R.id.btn_ok));
					holder.putView("btn_title", root.findViewById(R.id.btn_title));
				} break;
			}

			return holder;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Maps each TYPE string to the integer used by onCreateViewHolder. A missing or unlisted
		 * TYPE yields 0, which falls back to the image layout.
		 */
		@Override
		public int getItemViewType(int position) {
			HashMap data = getItem(position);

			int ret = 0;

			if (!data.containsKey("TYPE")) return ret;

			String type = String.valueOf(data.get("TYPE"));

			switch (type) {
				case "IMAGE": {
					ret = 1;
				} break;
				case "DESC_LINK": {
					ret = 2;
				} break;
				case "IMAGE_LINK": {
					ret = 3;
				} break;
				case "HOW_TO_HEADER": {
					ret = 4;
				} break;
				case "HOW_TO": {
					ret = 5;
				} break;
				case "TERMS_HEADER": {
					ret = 6;
				} break;
				case "TERMS": {
					ret = 7;
				} break;
				case "CHECK_BUTTON": {
					ret = 8;
				} break;
			}

			return ret;
		}

		public interface OnItemActionListener {
			void onLastItemViewed();

			void onItemSelected(Object data);
		}

		/**
		 * Caches child views under string keys, so bind code can test for a view's presence by
		 * name instead of branching on the view type.
		 */
		public static class ItemViewHolder extends RecyclerView.ViewHolder {

			private Hashtable<String, View> views;

			public ItemViewHolder(View root) {
				super(root);
				views = new Hashtable<>();
			}

			public View getView(String name) {
				return views.get(name);
			}

			/**
			 * Casts the stored view. A null entry comes back as null; a view of another class
			 * throws ClassCastException.
			 */
			public <T> T getView(String name, Class<T> type) {
				return type.cast(getView(name));
			}

			public void putView(String name, View view) {
				views.put(name, view);
			}
		}
	}
}
