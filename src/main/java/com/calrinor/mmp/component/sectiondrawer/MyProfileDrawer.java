/*
 * Builds the three My profile sections and stores their adapters on the MyProfileActivityMediator
 * that must be passed in. Each section comes from addSection, which makes a titled ListView whose
 * height tracks its adapter's row count through a DataSetObserver. It can also add a button that
 * starts an activity for a result. The account section passes no intent, so it gets no button,
 * while conditions use request 0 and medications request 1.
 */
package com.calrinor.mmp.component.sectiondrawer;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.adapter.MedicationSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.AccountInfoSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.PainConditionsSectionAdapter;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.main.AddMedicationalInformationActivity;
import com.calrinor.mmp.main.AddPainConditionActivity;
import com.calrinor.mmp.main.view.MyProfileActivityMediator;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * Draws My profile's sections (account, pain conditions, medications) into the content layout,
 * before its last child, and hands their adapters to the screen's mediator. Adding a condition
 * answers request 0, adding a medication request 1.
 */
public class MyProfileDrawer extends SectionDrawer {

	@Override
	public void drawSection(Activity activity, LinearLayout content_ll, Mediator activityMediator, PainRecord record,
			boolean isFilter) {
		// Any other mediator type throws ClassCastException here.
		MyProfileActivityMediator mediator = (MyProfileActivityMediator) activityMediator;
		mediator.accountInfoAdapter = new AccountInfoSectionAdapter(activity);
		// A null intent with label 0 leaves the add button hidden.
		addSection(activity, content_ll, R.string.account_info_label, mediator.accountInfoAdapter, 0, null, 0);
		mediator.painConditionsAdapter = new PainConditionsSectionAdapter(activity);
		// A new condition comes back under request 0, the same code that editing a condition from
		// a row uses.
		addSection(activity, content_ll, R.string.pain_conditions_label, mediator.painConditionsAdapter, R.string.add_pain_condition_button,
				new Intent(activity, AddPainConditionActivity.class), 0);
		mediator.medicationAdapter = new MedicationSectionAdapter(activity);
		addSection(activity, content_ll, R.string.medications_label, mediator.medicationAdapter, R.string.add_medication_button,
				new Intent(activity, AddMedicationalInformationActivity.class), 1);
	}

	/**
	 * A section whose list shows all its rows (resized as they change), with an add button opening
	 * add for the request when one is given.
	 */
	private void addSection(final Activity activity, LinearLayout content_ll, int title, final BaseAdapter adapter, final int addLabel,
			final Intent add, final int request) {
		// The section is inflated without attaching, so it can be inserted at a chosen index at
		// the end of the method.
		View section = activity.getLayoutInflater().inflate(R.layout.section_layout_profile, content_ll, false);
		((TextView) section.findViewById(R.id.profile_section_tv)).setText(title);
		final ListView list = (ListView) section.findViewById(R.id.profile_section_lv);
		list.setAdapter(adapter);
		// The height is the row count times field_row_height, so the list shows every row without
		// scrolling inside it. With a row height h, three rows give 3h and an empty adapter gives
		// 0. Because the observer is registered, each notifyDataSetChanged on the adapter resizes
		// the list.
		DataSetObserver resize = new DataSetObserver() {
			@Override
			public void onChanged() {
				list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						(int) (adapter.getCount() * activity.getResources().getDimension(R.dimen.field_row_height))));
			}
		};
		adapter.registerDataSetObserver(resize);
		// Calling the observer once by hand sets the starting height before any data change.
		resize.onChanged();
		// The button is shown and wired only when an intent is given. The same Intent object is
		// reused on every click.
		if (add != null) {
			Button add_btn = (Button) section.findViewById(R.id.profile_section_add_btn);
			add_btn.setText(addLabel);
			add_btn.setVisibility(View.VISIBLE);
			add_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The analytics click is labelled with the button's own text.
					ManageMyPainHelper.getInstance().sendClick(activity, activity.getString(addLabel));
					activity.startActivityForResult(add, request);
				}
			});
		}
		// Each section goes before the last child, so sections stack in call order above a
		// trailing view already in content_ll. With an empty layout the index is -1, which addView
		// treats as appending.
		content_ll.addView(section, content_ll.getChildCount() - 1);
	}
}
