/*
 * Drives a server-backed autocomplete field. A TextWatcher on the AutoCompleteTextView decides
 * when the typed text needs a lookup, and a Handler delays each lookup by DELAY_ASYNC_TASK ms. A
 * ConditionAsyncTask runs the subclass's backgroundTask off the UI thread and merges its results
 * into arrayConditions. The adapter's Filter then matches the typed text against a snapshot of the
 * list and rebuilds what is shown, ending with a load-more or message row. initVariables must run
 * before initAdapter, because the watcher reads the maps and the activity it sets up. Flags such
 * as beforeStr, isChoosed, isResponceCame and isLoadMoreCall are shared by the watcher, the task
 * and the filter.
 */
package com.calrinor.mmp.main;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class AutoCompleteClassAbstract {

	/**
	 * Values of the intent extra read into action. Any value other than EDIT_NEW_CONDITION_ID
	 * takes the search path in the watcher.
	 */
	public static final int ADD_NEW_CONDITION_ID = 0;
	public static final int EDIT_NEW_CONDITION_ID = 1;
	public static final String INTENT_ACTION = "action";

	protected ManageMyPainHelper appHelper;
	protected AutoCompletePainAdapter adapter;
	protected AutoCompleteTextView editTextOther;
	/**
	 * Text as of the previous afterTextChanged. It is compared with the new text to spot reaching
	 * the minimum length, growth and deletion.
	 */
	protected String beforeStr = "";
	Activity activity;
	protected TextView textLoading;
	protected Button btnSave;
	protected boolean isEditAction = false;
	protected boolean isBackspace = false;
	/**
	 * Cleared while a query is pending and set once the task finishes or is cancelled for lack of
	 * a connection. publishResults only rewrites the list when it is true.
	 */
	protected boolean isResponceCame = false;
	/**
	 * Set by a click on the load-more row so that onPostExecute keeps the current adapter. Any
	 * text change resets it.
	 */
	protected boolean isLoadMoreCall = false;
	/**
	 * True once a value is chosen or a list is passed to initAdapter. It blocks new searches and
	 * the dropdown until the text gets shorter.
	 */
	public boolean isChoosed = false;
	int action;
	public HashMap<String, Integer> connectedStrings;
	public HashMap<String, Medication> foundedMedications;
	/**
	 * Query strings whose results have arrived. Text that starts with one of them is not searched
	 * again by the third check in the watcher.
	 */
	protected List<String> loadedCombinations;
	/**
	 * Maps a lowercased query to a page. The value 0 is written when no more pages exist; it
	 * blocks growth-based requests and makes the filter show the message row instead of load more.
	 */
	protected HashMap<String, Integer> currentPageMap;
	/**
	 * Every lookup lowercases its key. The watcher's growth check and the filter's merging branch
	 * act only when a key for the current text is present.
	 */
	protected HashMap<String, List<String>> loadMoreMap;
	/**
	 * Backing list of the adapter. The task appends results plus one trailing load-more or message
	 * row, and validation checks membership in it.
	 */
	protected ArrayList<String> arrayConditions;

	private final String TAG = getClass().getSimpleName();

	public TextWatcher getTextWatcher() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Drops any search still queued, so a request only starts once the text has stayed
				// unchanged for DELAY_ASYNC_TASK ms; a dropped load-more call is no longer pending.
				mHandler.removeMessages(MSG_ID);
				isLoadMoreCall = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();

				if (activity instanceof AddMedicationalInformationActivity) {
					((AddMedicationalInformationActivity) activity)
							.setAutoText(str);
				}

				boolean isCallRequest = false;
				// In edit mode no searches start; the text is only checked against getName and the
				// list below.
				if (action != EDIT_NEW_CONDITION_ID) {
					if (s.toString().length() == activity.getResources()
							.getInteger(
									R.integer.limit_character_pain_condition)) {
						if (!(activity instanceof AddMedicationalInformationActivity)) {
							Toast.makeText(
									activity,
									String.format(
											activity.getString(R.string.string_length_must_be_less),
											activity.getResources()
													.getInteger(
															R.integer.limit_character_pain_condition)),
									Toast.LENGTH_SHORT).show();
						}
					}
					// Reaching the minimum length starts a fresh search
					if (str.length() == activity.getResources().getInteger(
							R.integer.auto_complete_length)
							&& beforeStr.length() == activity.getResources()
									.getInteger(R.integer.auto_complete_length) - 1
							&& !isChoosed) {
						// Example with auto_complete_length 3: going from "ab" to "abc" lands here
						// and wipes every cache, so results for an older prefix cannot leak.
						// Pasting "abcd" over empty text skips this branch, because beforeStr has
						// length 0, but the third check still catches it.
						editTextOther.clearFocus();
						loadedCombinations.clear();
						currentPageMap.clear();
						connectedStrings.clear();
						adapter.clear();
						adapter.notifyDataSetChanged();
						arrayConditions.clear();
						loadMoreMap.clear();
						isResponceCame = false;

						isCallRequest = true;
						updateAdapter(str);
					}

					// The previous text counts as fully loaded when its page was stored as 0.
					boolean allLoaded = false;
					if (currentPageMap.containsKey(beforeStr.toLowerCase())) {
						if (currentPageMap.get(beforeStr.toLowerCase()) == 0) {
							allLoaded = true;
						} else {
							allLoaded = false;
						}
					}

					if (str.length() > activity.getResources().getInteger(
							R.integer.auto_complete_length)
							&& loadMoreMap.containsKey(beforeStr.toLowerCase())
							&& beforeStr.length() < str.length() && !allLoaded
							&& !isChoosed) {
						beforeStr = str;
						adapter.clear();
						adapter.notifyDataSetChanged();
						arrayConditions.clear();
						isResponceCame = false;

						isCallRequest = true;
						updateAdapter(str);
					}

					// Example: once "abc" is loaded, typing "abcd" posts no request, while "abd"
					// does.
					boolean isLoadedCombination = false;
					for (String loaded : loadedCombinations) {
						if (str.startsWith(loaded)) {
							isLoadedCombination = true;
							break;
						}
					}
					if (!isLoadedCombination
							&& str.length() >= activity.getResources()
									.getInteger(R.integer.auto_complete_length)
							&& !isChoosed) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						arrayConditions.clear();
						isResponceCame = false;

						isCallRequest = true;
						// More than one branch can post in one pass. Each queued message runs
						// startAsync, and each start cancels the task before it, so only the last
						// query's results are applied.
						updateAdapter(str);
					}
				}

				// Deleting characters re-enables searching and the dropdown after a value was
				// chosen.
				if (beforeStr.length() > str.length()) {
					isChoosed = false;
				}
				beforeStr = str;

				if (action == EDIT_NEW_CONDITION_ID) {
					if (getName().equalsIgnoreCase(
							s.toString())
							|| arrayConditions.contains(s
									.toString())) {
						if (btnSave != null) {
							btnSave.setEnabled(true);
						}
						textLoading.setVisibility(View.INVISIBLE);
					} else {
						if (btnSave != null) {
							btnSave.setEnabled(false);
						}

						textLoading.setText(activity
								.getString(R.string.please_select_a_value_from_the_list));
						textLoading.setVisibility(View.VISIBLE);
					}
				} else {
					// Validation is skipped in a pass that posted a request, since the list is
					// about to be replaced and the task's constructor sets the hint text.
					if (!isCallRequest) {
						boolean contains = false;
						// At exactly the limit length, text that is a prefix of any list entry
						// also counts as a match.
						if (s.toString().length() == activity.getResources()
								.getInteger(
										R.integer.limit_character_pain_condition)) {
							for (String cond : arrayConditions) {
								if (cond.startsWith(s.toString())) {
									contains = true;
									break;
								}
							}
						}

						if (arrayConditions.contains(s.toString()) || contains) {
							if (s.toString().length() >= activity
									.getResources()
									.getInteger(
											R.integer.auto_complete_length)) {
								if (btnSave != null) {
									btnSave.setEnabled(true);
								}
								textLoading.setVisibility(View.INVISIBLE);
							}
						} else {
							if (s.toString().length() >= activity
									.getResources()
									.getInteger(
											R.integer.auto_complete_length)) {
								if (btnSave != null) {
									btnSave.setEnabled(false);
								}
								textLoading
										.setText(activity
												.getString(R.string.please_select_a_value_from_the_list));
								textLoading.setVisibility(View.VISIBLE);
							} else {
								// Below the minimum length only empty text hides the hint; other
								// short text leaves the hint as it was.
								if (s.toString().length() == 0) {
									textLoading.setVisibility(View.INVISIBLE);
								}
							}
						}
					}
				}
			}
		};
	}

	/**
	 * When the intent has no action extra, action becomes 0, which is ADD_NEW_CONDITION_ID.
	 */
	public void initVariables(Activity callingActivity, TextView temptextLoading, Button tempbtnSave) {

		activity = callingActivity;
		textLoading = temptextLoading;
		btnSave = tempbtnSave;
		currentPageMap = new HashMap<String, Integer>();
		loadMoreMap = new HashMap<String, List<String>>();
		connectedStrings = new HashMap<String, Integer>();
		foundedMedications = new HashMap<String, Medication>();
		loadedCombinations = new ArrayList<String>();

		appHelper = ManageMyPainHelper.getInstance();

		action = activity.getIntent().getIntExtra(INTENT_ACTION, 0);
	}

	/**
	 * A passed list is used as is and marks the field as chosen, so preset text starts no search
	 * until the user deletes a character.
	 */
	public void initAdapter(AutoCompleteTextView tempAutoCompleteTextView, ArrayList<String> intentArrayConditions) {
		if (intentArrayConditions == null) {
			arrayConditions = new ArrayList<String>();
		} else {
			arrayConditions = intentArrayConditions;
			isChoosed = true;
		}

		adapter = new AutoCompletePainAdapter(activity,
				R.layout.popup_layout_add_pain_condition_autocomplete,
				arrayConditions);

		editTextOther = tempAutoCompleteTextView;
		editTextOther.setAdapter(adapter);

		editTextOther.addTextChangedListener(getTextWatcher());

	}

	protected class ConditionAsyncTask extends AsyncTask<String, Void, String> {

		List<String> list;
		private final String TAG = getClass().getSimpleName();

		/**
		 * Both times get the same stamp, and starting a newer task overwrites the shared lastTime.
		 * The older task's results then fail the check in onPostExecute.
		 */
		public ConditionAsyncTask(long tempStartTime) {
			lastTime = tempStartTime;
			asyncStartTime = tempStartTime;
			textLoading.setText(activity
					.getString(R.string.text_matches_from_server));
			textLoading.setVisibility(View.VISIBLE);
		}

		long asyncStartTime;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isResponceCame = false;

			// With notify-on-change, each add or clear refreshes the dropdown at once.
			if (isEditAction) {
				adapter.setNotifyOnChange(true);
			}

			if (!GeneralUtils.isInternet(activity)) {
				Toast.makeText(activity,
						activity.getString(R.string.error_in_data_connection),
						Toast.LENGTH_SHORT).show();
				// Once cancelled, doInBackground skips the query, and AsyncTask calls onCancelled
				// instead of onPostExecute. No answer is awaited, so the hint goes and the list
				// filters locally.
				this.cancel(true);
				textLoading.setVisibility(View.GONE);
				isResponceCame = true;
			}

			// The dropdown stays hidden until fresh results arrive.
			editTextOther.clearListSelection();
			editTextOther.dismissDropDown();

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			// backgroundTask gets the trimmed text, but the untrimmed string is returned so that
			// onPostExecute records the query as it was typed.
			String ret = params[0];

			if (!isCancelled()) {
				list = backgroundTask(ret.trim());
			}

			return ret;
		}

		@Override
		protected void onPostExecute(final String str) {
			super.onPostExecute(str);

			// Results are not added once the owning activity reports that it has finished.
			boolean isActivityFinished = false;

			if (activity instanceof AddMedicationalInformationActivity) {
				isActivityFinished = ((AddMedicationalInformationActivity) activity).isFinished;
			} else if (activity instanceof AddPainConditionActivity) {
				isActivityFinished = ((AddPainConditionActivity) activity).isFinished;
			}

			// Only the most recently started task may update the list
			if (lastTime == asyncStartTime && list != null) {

				// The old load-more row is removed first, so only one trailing row remains after
				// the append.
				if (arrayConditions == null) {
					arrayConditions = new ArrayList<String>();
				} else {
					arrayConditions.remove(activity
							.getString(R.string.data_medication_load_more));
				}

				if (!isCancelled() && !isActivityFinished) {
					for (int i = 0; i < list.size(); i++) {
						if (!arrayConditions.contains(list.get(i))) {
							arrayConditions.add(list.get(i));
						}
					}

					// When canDownloadMore is false, the message row is appended and the page for
					// beforeStr is set to 0, which marks that prefix as fully loaded.
					if (!canDownloadMore) {
						arrayConditions.add(getAutocompleteMessage());
						currentPageMap.put(beforeStr.toLowerCase(), 0);
					} else {
						arrayConditions.add(activity
								.getString(R.string.data_medication_load_more));
					}

					// A new adapter is built outside the load-more path because each adapter's
					// filter works on a snapshot taken in its constructor. Notifying the old
					// adapter alone would leave the new results out of filtering.
					if (activity.isFinishing() || isLoadMoreCall) {
						adapter.notifyDataSetChanged();
						isLoadMoreCall = false;
						textLoading.setVisibility(View.GONE);

						// The dropdown opens after the same delay the debounce uses.
						editTextOther.postDelayed(new Runnable() {

							@Override
							public void run() {
								editTextOther.showDropDown();
							}
						}, DELAY_ASYNC_TASK);
					} else {
						adapter = new AutoCompletePainAdapter(
								activity,
								R.layout.popup_layout_add_pain_condition_autocomplete,
								arrayConditions);
						editTextOther
								.setCompoundDrawables(null, null, null, null);
						textLoading.setVisibility(View.GONE);

						editTextOther.setAdapter(adapter);
						adapter.notifyDataSetChanged();

						editTextOther.postDelayed(new Runnable() {

							@Override
							public void run() {
								editTextOther.showDropDown();

							}
						}, DELAY_ASYNC_TASK);
					}
				}
				// These run for the latest task even when the activity has finished or the task
				// was cancelled, so the query is still marked loaded.
				isResponceCame = true;

				loadedCombinations.add(str);

			}
		}
	}

	/**
	 * Each message carries the query text. Delivery happens on the thread whose Looper was current
	 * when this object was created.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String str = (String) msg.obj;
			startAsync(str);
		}
	};

	protected static final int MSG_ID = 1;
	private long lastTime;
	protected static final int DELAY_ASYNC_TASK = 500;
	protected boolean canDownloadMore = false;

	/**
	 * Debounces requests: the watcher's onTextChanged removes any queued MSG_ID, so only text left
	 * unchanged for DELAY_ASYNC_TASK ms reaches startAsync.
	 */
	protected void updateAdapter(String str) {
		Message msg = new Message();
		msg.obj = str;
		msg.what = MSG_ID;
		mHandler.sendMessageDelayed(msg, DELAY_ASYNC_TASK);
	}

	ConditionAsyncTask mConditionAsyncTask;

	/**
	 * Only one task is kept. The previous one is cancelled, and AsyncTask then skips its
	 * onPostExecute.
	 */
	protected void startAsync(String str) {
		cancelAsync();

		long now = System.currentTimeMillis();
		mConditionAsyncTask = new ConditionAsyncTask(now);

		mConditionAsyncTask.execute(str);
	}

	public void cancelAsync() {
		if (mConditionAsyncTask != null) {
			mConditionAsyncTask.cancel(true);
		}
	}

	/**
	 * Extra entries the filter adds after each matching item; null adds nothing.
	 */
	protected abstract ArrayList<String> getConnectedStrings(String str);

	/**
	 * Runs on the AsyncTask worker thread and must not touch views.
	 */
	protected abstract List<String> backgroundTask(String str);

	/**
	 * In edit mode, text equal to this value, ignoring case, enables saving.
	 */
	protected abstract String getName();

	/**
	 * Text of the row shown when nothing more can be loaded. Rows are compared with it ignoring
	 * case.
	 */
	protected abstract String getAutocompleteMessage();

	/**
	 * Called with beforeStr when the message row is tapped.
	 */
	protected abstract View.OnClickListener getAutocompleteMsgClickListener(
			String str);

	/**
	 * Called with the row text when an ordinary result row is tapped.
	 */
	protected abstract void clickOnItem(String str);

	public class AutoCompletePainAdapter extends ArrayAdapter<String> {

		private ArrayList<String> items;
		private ArrayList<String> itemsAll;
		private ArrayList<String> suggestions;
		private int viewResourceId;

		public AutoCompletePainAdapter(Context context, int textViewResourceId,
				ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			// ArrayAdapter wraps the passed list itself, so clear and add below change
			// arrayConditions. itemsAll, however, is a copy frozen at construction.
			this.itemsAll = (ArrayList<String>) items.clone();
			this.suggestions = new ArrayList<String>();
			this.viewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// convertView is ignored, so a new row view is inflated for every position.
			View v = vi.inflate(viewResourceId, null);
			final String name = items.get(position);
			if (name != null) {
				TextView nameTextView = (TextView) v.findViewById(R.id.name);
				if (nameTextView != null) {
					nameTextView.setText(name);

					// The row text picks the click action: message row, load-more row or ordinary
					// result.
					if (name
							.equalsIgnoreCase(getAutocompleteMessage())) {

						nameTextView
								.setOnClickListener(getAutocompleteMsgClickListener(beforeStr));

					} else if (name.equalsIgnoreCase(activity
							.getString(R.string.data_medication_load_more))) {

						nameTextView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Re-queries the current text. isLoadMoreCall makes the
										// reply update this adapter in place.
										isLoadMoreCall = true;

										updateAdapter(beforeStr);
									}
								});
					} else {

						nameTextView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										clickOnItem(name);
									}
								});
					}
				}
			}
			return v;
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

		Filter filter = new Filter() {
			@Override
			public CharSequence convertResultToString(Object resultValue) {
				return (String) resultValue;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// performFiltering runs on a worker thread and publishResults on the UI thread.
				// The shared class lock keeps them from interleaving over suggestions.
				synchronized (AutoCompleteClassAbstract.class) {
					FilterResults filterResults;
					if (constraint != null) {
						CharSequence trim = constraint.toString().trim();
						suggestions.clear();
						// Case-insensitive substring match on trimmed text: "ab" matches "Crab".
						// Connected strings follow each match and skip duplicates.
						for (String item : itemsAll) {
							if (item.toLowerCase().contains(
									trim.toString().toLowerCase())) {

								suggestions.add(item);
								ArrayList<String> tempList = getConnectedStrings(item);

								if (tempList != null) {
									for (String str : tempList) {
										if (!suggestions.contains(str)) {
											suggestions.add(str);
										}
									}
								}
							}
						}
						filterResults = new FilterResults();
						filterResults.values = suggestions;
						filterResults.count = suggestions.size();
					} else {
						filterResults = new FilterResults();
					}
					return filterResults;
				}
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				synchronized (AutoCompleteClassAbstract.class) {

					// Constraints shorter than the minimum length leave the shown list untouched.
					if (constraint != null
							&& constraint.length() >= activity.getResources()
									.getInteger(R.integer.auto_complete_length)) {

						boolean isLoaded = true;
						List<String> allResults = new ArrayList<String>();

						// When the text has a load-more entry, lists from every key containing the
						// text are merged without duplicates.
						if (loadMoreMap.containsKey(constraint.toString()
								.toLowerCase())) {
							isLoaded = false;
							for (String key : loadMoreMap.keySet()) {
								if (key.toLowerCase().contains(
										constraint.toString().toLowerCase())) {

									for (String str : loadMoreMap.get(key)) {
										if (!allResults.contains(str)) {
											allResults.add(str);
										}
									}
								}
							}
						}

						if (isLoaded && isResponceCame) {
							// The message row is dropped from the matches and load more is
							// appended. With no match, the message row appears only for text
							// longer than the minimum.
							if (!isBackspace && !isEditAction) {
								@SuppressWarnings("unchecked")
								List<String> filteredList = Collections
										.synchronizedList((List<String>) results.values);
								if (results.count > 0) {
									clear();
									for (String c : filteredList) {
										if (!c.equalsIgnoreCase(getAutocompleteMessage())) {
											add(c);
										}
									}
									add(activity
											.getString(R.string.data_medication_load_more));
									notifyDataSetChanged();
								} else {
									clear();
									if (isResponceCame
											&& editTextOther.getText()
													.toString().length() > activity
													.getResources()
													.getInteger(
															R.integer.auto_complete_length)) {
										add(getAutocompleteMessage());
									}
								}
							}

							if (!isChoosed) {
								editTextOther.showDropDown();
							}
						} else if (isResponceCame
								&& loadMoreMap.containsKey(constraint
										.toString().toLowerCase())) {
							// Shows the merged lists and then load more, unless this text's page
							// is 0. A missing page counts as 1, which shows load more.
							clear();

							allResults.remove(getAutocompleteMessage());

							for (String str : allResults) {
								add(str);
							}

							int currentPage;
							if (currentPageMap.get(constraint.toString()
									.toLowerCase()) == null) {
								currentPage = 1;
							} else {
								currentPage = currentPageMap.get(constraint.toString()
										.toLowerCase());
							}

							if (currentPage != 0) {
								add(activity
										.getString(R.string.data_medication_load_more));
							} else {
								add(getAutocompleteMessage());
							}
						}
					}
				}
			}
		};

	}

}
