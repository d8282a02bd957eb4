/*
 * Renders the medication section of the add-medication screen as one cached view. Users search by
 * typing into an autocomplete field, or by the "search again" popup, which shares the same
 * autocomplete helper. That helper's background task fetches a results page of HTML.
 * getListFromHtml turns its table cells into display strings and Medication objects, stored in the
 * helper's maps, and clickOnItem uses those maps to fill the activity's medication and the brand,
 * generic name and DIN views. The strength field and the unit picker then write straight into
 * currentMedication, which is the same object the activity holds once a medication is chosen or
 * loaded.
 */
package com.calrinor.mmp.component.sectionadapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.adapter.MySpinnerAdapter;
import com.calrinor.mmp.main.AddMedicationalInformationActivity;
import com.calrinor.mmp.main.AutoCompleteClassAbstract;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.sync.network.NetworkWorker;
import com.calrinor.mmp.util.LangMap;
import com.calrinor.mmp.util.UnitDoseType;
import com.calrinor.mmp.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MedicationDescriptionSectionAdapter extends AbstractSectionAdapter {


    /**
     * One helper instance serves both the inline field and the popup field; createMedicationPopup
     * re-binds it to the popup's views, while the inline field's listeners keep reading its
     * isChoosed flag.
     */
    AutoCompleteClassAbstract 	helper;
    public 		AutoCompleteTextView 		medicationAutocompleteTV;
    AddMedicationalInformationActivity 		myActivity;
    TextView  	tvBrandName;
    TextView 	tvGenericName;
    TextView 	tvDIN;
    /**
     * The single inflated view. getView returns it for every position, so listeners and field
     * lookups run only once.
     */
    View 		viewHolder;
    LinearLayout medicationMain;
    LinearLayout medicationSearch;
    Button 		 btnSearchAgain;
    EditText 	 etStrength;
    Spinner 	 spinnerDosage;
    ArrayAdapter unitDosageAdapter;
    /**
     * Null until an existing medication is loaded in getView or a search result is picked in
     * clickOnItem; the strength watcher, the unit dialog and the popup's Save button all write
     * into it.
     */
    Medication   currentMedication;
    String[] 	 unitDosageTypes;
    TextView 	 textloading;
    /**
     * Popup opened by "search again". clickOnItem checks whether it is showing to decide if a pick
     * belongs to the popup or to the inline field.
     */
    AlertDialog  dialog;
    /**
     * Result picked inside the popup, held until Save copies its fields into currentMedication.
     */
    Medication 	 dialogMedication;

    @Override
    protected ComponentType getComponentType() {
        return ComponentType.MedicationDescription;
    }

    MedicationDescriptionSectionAdapter() {}

    @Override
    protected void setActivity(Activity context) {
        super.setActivity(context);
        myActivity = (AddMedicationalInformationActivity) getActivity();
        // An activity that already carries a medication marks this section as filled before any
        // view exists.
        if(myActivity.getMedication()!=null) {
            hasData = true;
        }

        // Builds one display label per UnitDoseType, in enum order, through LangMap. The spinner
        // adapter and the unit dialog share this array, so a dialog index matches an adapter
        // entry.
        UnitDoseType[] unitDosageEnum = UnitDoseType.values();
        unitDosageTypes = new String[unitDosageEnum.length];
        for(int i=0; i< unitDosageEnum.length;i++)
            unitDosageTypes[i] = LangMap.getMap(getActivity().getString(unitDosageEnum[i].value.intValue()));

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (viewHolder != null)
            return viewHolder;

        View itemView = convertView;
        if(itemView==null) {
            //This is empty view, so we need to inflate layout from xml
            itemView = getActivity().getLayoutInflater().inflate(R.layout.section_layout_medication_description, parent, false);
            medicationMain = (LinearLayout) itemView.findViewById(R.id.medication_layout_main);
            medicationSearch= (LinearLayout) itemView.findViewById(R.id.medication_layout_search);
            tvBrandName = 	(TextView) itemView.findViewById(R.id.tv_brand_name);
            tvGenericName = (TextView) itemView.findViewById(R.id.tv_generic_name);
            tvDIN = 		(TextView) itemView.findViewById(R.id.tv_din);
            btnSearchAgain =(Button)   itemView.findViewById(R.id.button_search_again);
            etStrength = 	(EditText) itemView.findViewById(R.id.et_strength);
            spinnerDosage = (Spinner)  itemView.findViewById(R.id.spinner_medication_strength);
            textloading =	(TextView) itemView.findViewById(R.id.textLoading);

            // Forwards focus from the accordion list to the search field. The callback runs only
            // on later focus changes, after the field has been assigned.
            accordion_panel_lv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        medicationAutocompleteTV.requestFocus();
                    }
                }
            });

            medicationAutocompleteTV = (AutoCompleteTextView) itemView.findViewById(R.id.medication_autoCompleteTextView);
            medicationAutocompleteTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The drop-down is reopened only while nothing has been chosen and the field
                    // holds text.
                    if(hasFocus && !helper.isChoosed && !TextUtils.isEmpty(medicationAutocompleteTV.getEditableText().toString())) {
                        medicationAutocompleteTV.showDropDown();
                    }
                }
            });
            medicationAutocompleteTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!helper.isChoosed && !TextUtils.isEmpty(medicationAutocompleteTV.getText().toString())){

                        medicationAutocompleteTV.showDropDown();
                    }
                }
            });
            btnSearchAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_search_again));
                    dialog = createMedicationPopup();
                    dialog.show();
                }
            });

            // The spinner starts on the milligram label, and is overridden below when a saved
            // medication carries its own unit.
            unitDosageAdapter = new MySpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, unitDosageTypes);
            spinnerDosage.setAdapter(unitDosageAdapter);
            spinnerDosage.setSelection(unitDosageAdapter.getPosition(LangMap.getMap(getActivity().getString(R.string.database_dosage_value_milligram))));
            // Returning true consumes every touch, so the spinner's own drop-down never opens. On
            // ACTION_UP the keyboard is hidden and the unit dialog is shown instead.
            spinnerDosage.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(etStrength.getWindowToken(),0);
                        showUnitDosageChangeDialog();
                    }
                    return true;
                }

            });

            etStrength.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
                @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {    }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Parses the strength as a Double: "12.5" stores 12.5, while an empty field or
                    // unparsable text such as "." stores null.
                    if(!TextUtils.isEmpty(editable.toString()))
                        try
                        {
                            currentMedication.setStrength(Double.valueOf(editable.toString()));
                        }
                        catch(Exception e)
                        {
                            //Non-compliant input
                            currentMedication.setStrength(null);
                        }
                    else
                        currentMedication.setStrength(null);
                }
            });

            // Created here once, bound to the inline field with no save button.
            helper = getAutoCompleteInstance();
            helper.initVariables(getActivity(), textloading, null);
            helper.initAdapter(medicationAutocompleteTV, null);

            // A saved medication with a brand name shows the detail panel and hides the search
            // panel. Otherwise the search field is refilled with the activity's stored
            // autocomplete text.
            if(myActivity.getMedication()!=null && !TextUtils.isEmpty(myActivity.getMedication().getBrandName())) {
                medicationSearch.setVisibility(View.GONE);
                medicationMain.setVisibility(View.VISIBLE);
                currentMedication = myActivity.getMedication();

                tvBrandName.setText(myActivity.getMedication().getBrandName());
                tvDIN.setText(myActivity.getMedication().getDIN());
                tvGenericName.setText(myActivity.getMedication().getGenericName());
                if(myActivity.getMedication().getStrength()!=null)
                    etStrength.setText(""+myActivity.getMedication().getStrength());
                spinnerDosage.setSelection(unitDosageAdapter.getPosition(LangMap.getMap(myActivity.getMedication().getUnitsDose())));
            }
            else
                medicationAutocompleteTV.setText(myActivity.getAutocompleteText());
        }
        viewHolder = itemView;
        return viewHolder;
    }

    protected void showUnitDosageChangeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.units_dose_label)).setItems(
                unitDosageTypes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen label is mapped back through LangMap to find its adapter
                        // position, and the spinner's selected item text then becomes the
                        // medication's unit.
                        spinnerDosage.setSelection(unitDosageAdapter.getPosition(LangMap.getMap(unitDosageTypes[which])));
                        currentMedication.setUnitsDose(spinnerDosage.getSelectedItem().toString());
                    }
                });
        builder.show();
    }

    /**
     * Any running lookup is stopped before the helper is re-bound to this popup. The popup reuses
     * the pain-condition layout with its first-symptom and diagnosed rows hidden.
     */
    private AlertDialog createMedicationPopup() {
        helper.cancelAsync();
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.popup_layout_add_pain_condition, null);

        alert.setView(layout);

        TextView headerTV = (TextView) layout.findViewById(R.id.add_pain_condition_popup_header_tv);
        TextView textloading = (TextView) layout.findViewById(R.id.textLoading);
        LinearLayout firstSymptom = (LinearLayout)layout.findViewById(R.id.linear_first_symptom);
        firstSymptom.setVisibility(View.GONE);
        LinearLayout diagnosed = (LinearLayout)layout.findViewById(R.id.linear_diagnosed);
        diagnosed.setVisibility(View.GONE);
        headerTV.setText(getActivity().getString(R.string.add_medication_by_name_or_din));

        AutoCompleteTextView autoText = (AutoCompleteTextView) layout.findViewById(R.id.editPainCondition);
        Button saveBtn = (Button)layout.findViewById(R.id.save_btn);
        // Save starts disabled; the button is handed to the helper at initVariables below.
        saveBtn.setEnabled(false);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_medications_save));
                // Only the DIN, brand name, generic flag and generic name are copied, so the
                // strength and unit already entered are kept.
                currentMedication.setDIN(dialogMedication.getDIN());
                currentMedication.setBrandName(dialogMedication.getBrandName());
                currentMedication.setGeneric(dialogMedication.isGeneric());
                currentMedication.setGenericName(dialogMedication.getGenericName());
                tvBrandName.setText(dialogMedication.getBrandName());
                tvDIN.setText(dialogMedication.getDIN());
                tvGenericName.setText(dialogMedication.getGenericName());
                // This refers to the dialog field, which the "search again" click assigned before
                // showing the popup. The local dialog is declared only further down.
                dialog.cancel();
            }
        });

        // From here on the helper's results and picks come from the popup field, not the inline
        // one.
        helper.initVariables(getActivity(), textloading, saveBtn);
        helper.initAdapter(autoText, null);

        Button cancelBtn = (Button)layout.findViewById(R.id.cancel_btn);
        // The cancel listener closes over this local, which is the same object the caller stores
        // in the dialog field.
        final AlertDialog dialog= alert.create();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_cancel_description));
                helper.cancelAsync();
                medicationAutocompleteTV.dismissDropDown();
                dialog.cancel();

            }
        });
        // Closes the inline drop-down so it does not stay open under the popup.
        medicationAutocompleteTV.dismissDropDown();
        return dialog;
    }

    /**
     * Anonymous helper whose overrides supply the medication search: the message text, the pick
     * handling, the page fetch and the grouping of related names.
     */
    private AutoCompleteClassAbstract getAutoCompleteInstance() {

        return new AutoCompleteClassAbstract() {


            @Override
            protected String getName() {
                return null;
            }

            @Override
            protected String getAutocompleteMessage() {
                return getActivity().getString(R.string.autocomplete_message_medication);
            }

            @Override
            protected View.OnClickListener getAutocompleteMsgClickListener(String filter) {
                return new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The message is sent with the inline field's current text, not with the
                        // filter argument.
                        Util.sendMessage(false, getActivity(), appHelper, medicationAutocompleteTV.getText().toString());
                    }
                };
            }

            @Override
            protected void clickOnItem(String name) {
                // A never-shown placeholder dialog lets the isShowing test below treat a first
                // pick as an inline pick.
                if(dialog==null) {
                    dialog = new AlertDialog.Builder(getActivity()).create();
                }
                // isChoosed stops the focus and click listeners from reopening the drop-down. The
                // adapter is cleared so old suggestions disappear.
                isChoosed = true;
                editTextOther.setText(name);
                editTextOther.dismissDropDown();
                adapter.clear();
                adapter.notifyDataSetChanged();

                if(!dialog.isShowing())
                {
                    final Medication medication = foundedMedications.get(name);
                    // On the first pick the parsed Medication itself becomes the activity's
                    // medication. Later picks copy only the identity fields into the existing
                    // object, which keeps its strength and other data.
                    if(myActivity.getMedication()==null)
                    {
                        currentMedication = medication;
                        myActivity.setMedication(currentMedication);
                    }
                    else
                    {
                        myActivity.getMedication().setDIN(medication.getDIN());
                        myActivity.getMedication().setBrandName(medication.getBrandName());
                        myActivity.getMedication().setGenericName(medication.getGenericName());
                        myActivity.getMedication().setGeneric(medication.isGeneric());
                        currentMedication = myActivity.getMedication();
                    }
                    // The unit currently shown on the spinner is written into the newly picked
                    // medication.
                    currentMedication.setUnitsDose(spinnerDosage.getSelectedItem().toString());
                    medicationSearch.setVisibility(View.GONE);
                    medicationMain.setVisibility(View.VISIBLE);
                    tvBrandName.setText(medication.getBrandName());
                    tvDIN.setText(medication.getDIN());
                    tvGenericName.setText(medication.getGenericName());

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(medicationAutocompleteTV.getWindowToken(), 0);
                    // Removing the focus listener keeps the drop-down from reopening once a
                    // medication is chosen.
                    medicationAutocompleteTV.setOnFocusChangeListener(null);
                    hasData = true;

                    // oldName is set only once, from the first display name the medication gets.
                    if(TextUtils.isEmpty(currentMedication.oldName))
                    {
                        currentMedication.oldName = currentMedication.getDisplayName();
                    }
                    changeIndicationColor();
                }
                else
                    dialogMedication = foundedMedications.get(name);
                medicationAutocompleteTV.dismissDropDown();
            }


            @Override
            protected List<String> backgroundTask(String text) {
                NetworkWorker worker = NetworkWorker.getInstance(getActivity());
                List<String> linkList = null;
                try {
                    String html = null;
                    int currentPage;
                    if(currentPageMap.get(beforeStr.toLowerCase())==null) {
                        if(!isLoadMoreCall)
                            currentPage = 1;
                        else {
                            currentPage = 2;
                            currentPageMap.put(beforeStr.toLowerCase(), currentPage);
                        }
                    }
                    else {
                        currentPage = currentPageMap.get(beforeStr.toLowerCase())+1;
                        currentPageMap.put(beforeStr.toLowerCase(), currentPage);
                    }
                    // The URL is the first part formatted with the page number, then the fixed
                    // last part, then the query part formatted with the typed text.
                    html = worker.getHtml(String.format(getActivity().getString(R.string.medication_url_first_part), currentPage)+getActivity().getString(R.string.medication_url_last_part)+String.format(getActivity().getString(R.string.medication_url_query), text));

                    Log.v("AbstractSectionAdapter","Auto-complete response received for: "+String.format(getActivity().getString(R.string.medication_url_query), text));

                    // The first "N of M" in the page sets canDownloadMore: "25 of 40" allows more,
                    // and "40 of 40" does not. With no match the flag keeps its earlier value.
                    Pattern pattern = Pattern.compile("([0-9]+)( of )([0-9]+)");
                    Matcher matcher = pattern.matcher(html);

                    if(matcher.find())
                        canDownloadMore = !isAllDownloaded(matcher.group());

                    linkList =  getListFromHtml(html);
                    // A first page with more results available is stored under its query. Results
                    // are then merged, without duplicates, into every stored list whose key is
                    // contained in the current query, so results for "adv" are added to the list
                    // stored for "ad".
                    if(canDownloadMore && !isLoadMoreCall)
                    {
                        loadMoreMap.put(beforeStr.toLowerCase(), linkList);
                    }
                    for(String s : loadMoreMap.keySet()) {
                        if(beforeStr.toLowerCase().contains(s.toLowerCase()))
                        {
                            for(String string : linkList)
                            {
                                if(!loadMoreMap.get(s).contains(string))
                                    loadMoreMap.get(s).add(string);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including a network error or an out-of-range cell index thrown
                    // by the parser, makes the task return null.
                    e.printStackTrace();
                    linkList = null;
                }
                return linkList;
            }


            @Override
            protected ArrayList<String> getConnectedStrings(String backString)
            {
                ArrayList<String> list = new ArrayList<String>();
                if(connectedStrings.get(backString)!=null)
                {
                    int rowNumber = connectedStrings.get(backString);
                    for(String s : connectedStrings.keySet())
                    {
                        int intCode = connectedStrings.get(s);
                        if(intCode == rowNumber)
                            list.add(s);

                    }
                }
                return list;

            }
        };
    }


    /**
     * Scans every td cell. A "data1" cell with a link is a DIN cell whose next two cells hold the
     * generic name and the brand HTML. A "data1" cell without a link moves on to the next row
     * number, and entries parsed in between share one number.
     */
    private ArrayList<String> getListFromHtml(String html) {
        ArrayList<String> resultList = new ArrayList<String>();
        Document doc =  Jsoup.parse(html);
        Elements cells = doc.select("td");
        int rowNumber = 0;
        // Numbering continues from the largest number already stored, so groups from earlier pages
        // keep their own numbers.
        if(helper.connectedStrings.isEmpty())
            rowNumber = 0;
        else
            rowNumber = getMapMaxNumber();
        for (Element e : cells)
        {
            if (e.attr("class").equals("data1"))
            {
                if(!TextUtils.isEmpty(e.select("a").toString()))
                {
                    // Name and brand cells are found by position relative to the DIN cell. If they
                    // fall past the end of the list, an exception is thrown and caught by
                    // backgroundTask.
                    String name = cells.get(cells.indexOf(e)+1).text();
                    String nameTN = cells.get(cells.indexOf(e)+2).html();
                    String DIN = cells.get(cells.indexOf(e)).text();
                    String genericName = "";
                    if(!TextUtils.isEmpty(name))
                        genericName = createNameString(name);
                    List<String> brandList = new ArrayList<String>();
                    if(!TextUtils.isEmpty(nameTN))
                        brandList = createBrandList(cells.get(cells.indexOf(e)+2).html());
                    //No nested brand depending generic medication
                    if(!cells.get(cells.indexOf(e)+2).html().contains("<span"))
                    {
                        if(!TextUtils.isEmpty(name)) {
                            resultList.add(genericName);
                            helper.connectedStrings.put(genericName, rowNumber);
                        }
                        if(!TextUtils.isEmpty(nameTN)) {
                            for(String s : brandList)
                            {
                                resultList.add(s);
                                helper.connectedStrings.put(s, rowNumber);
                            }
                        }

                    }
                    //Have nested medication
                    else {
                        if(!TextUtils.isEmpty(nameTN)) {
                            for(String s : brandList)
                            {
                                resultList.add(s);
                                helper.connectedStrings.put(s, rowNumber);
                            }
                        }
                        if(!TextUtils.isEmpty(name)) {
                            resultList.add(genericName);
                            helper.connectedStrings.put(genericName, rowNumber);
                        }

                    }
                    // The generic entry gets the generic label as its brand name, the generic flag
                    // set and its generic name with the bracket removed.
                    if(!TextUtils.isEmpty(genericName))
                    {
                        Medication med = new Medication();
                        med.setBrandName(getActivity().getString(R.string.data_generic_medication_english));
                        med.setGeneric(true);
                        med.setGenericName(removeBracket(genericName));
                        med.setDIN(DIN);
                        helper.foundedMedications.put(genericName, med);
                    }
                    // Each brand entry keeps the row's DIN and the bracket-free generic name,
                    // which is empty when the row had no name. Its generic flag is not set.
                    for(String s: brandList)
                    {
                        Medication med = new Medication();
                        med.setBrandName(removeBracket(s));
                        med.setGenericName(removeBracket(genericName));
                        med.setDIN(DIN);
                        helper.foundedMedications.put(s, med);
                    }
                }
                else
                    rowNumber++;

            }

        }

        return resultList;

    }

    /**
     * Cuts the string one character before the first "(", dropping the space and the bracketed
     * suffix. For example, "Advil (label)" becomes "Advil". A string without "(", such as the
     * empty generic name of a row that lists brands only, is returned as it is.
     */
    private String removeBracket(String s) {

        return s.contains("(") ? s.substring(0, s.indexOf("(")-1) : s;
    }

    /**
     * Returns the largest row number in connectedStrings, or 0 when it is empty.
     */
    private int getMapMaxNumber() {
        int max = 0;
        for(String s: helper.connectedStrings.keySet())
        {
            if(helper.connectedStrings.get(s)>max)
                max = helper.connectedStrings.get(s);
        }
        return max;
    }

    /**
     * Reads the "X of Y" match: the count before the first space and the total after the last
     * one. For example, "25 of 40" gives 25 and 40, so it returns false. Any parse failure counts
     * as all downloaded.
     */
    private boolean isAllDownloaded(String group) {
        boolean result = true;
        try
        {
            String count = group.substring(0, group.indexOf(" "));
            String all = group.substring(group.lastIndexOf(" ") + 1);
            if(!Integer.valueOf(count).equals(Integer.valueOf(all)))
                result = false;
        }
        catch(Exception e)
        {
            return true;
        }
        return result;
    }

    /**
     * Walks the name space by space. A bracketed word is deleted together with the space before
     * it, and a " / " separator goes before each word that starts with an uppercase letter. For
     * example, "ibuprofen Codeine" becomes "ibuprofen / Codeine", then gets the generic label
     * appended in brackets.
     */
    private String createNameString(String name) {

        StringBuilder sb = new StringBuilder(name);
        int start = 0;
        while(sb.indexOf(" ", start) != -1)
        {
            start = sb.indexOf(" ", start)+1;

            if(sb.charAt(start) == '(')
            {
                sb.delete(sb.indexOf("(", start)-1, (sb.indexOf(")", start) + 1));
                start--;
            }
            else
            {
                if(Character.isUpperCase(sb.charAt(start)))
                {
                    sb.insert(start, "/ ");
                    start += 2;
                    continue;
                }
                start++;
            }

        }

        // A trailing slash is removed before the label is appended.
        if(sb.charAt(sb.length() - 1) == '/')
            sb.delete(sb.length()-1, sb.length());
        sb.append(" ("+getActivity().getString(R.string.data_generic_medication_english)+")");

        return sb.toString();
    }

    /**
     * Splits the brand cell's HTML at each "<br />". Because start moves 7 characters past each
     * match, one character after the six-character tag is skipped as well. If any segment contains
     * a span, only those segments are returned, with their tags stripped. Every segment yields an
     * entry, even an empty one.
     */
    private List<String> createBrandList(String s)
    {
        List<String> brandList = new ArrayList<String>();
        List<String> greenList = new ArrayList<String>();
        int start = 0;

        while(s.indexOf("<br />", start) != -1)
        {
            String temp = s.substring(start, s.indexOf("<br />", start));
            if(!temp.contains("<span"))
                brandList.add(createBrandString(temp));
            else
                greenList.add(createBrandString(getStringFromSpan(temp)));
            start = s.indexOf("<br />", start)+7;

        }
        String temp = s.substring(start);

        if(!temp.contains("<span"))
            brandList.add(createBrandString(temp));
        else
            greenList.add(createBrandString(getStringFromSpan(temp)));

        if(!greenList.isEmpty())
            return greenList;
        return brandList;
    }

    /**
     * Deletes each "<...>" run from left to right, leaving only the text between tags.
     */
    private String getStringFromSpan(String temp) {
        StringBuilder sb = new StringBuilder(temp);
        while(sb.indexOf("<") != -1)
        {
            sb.delete(sb.indexOf("<"), sb.indexOf(">")+1);
        }
        return sb.toString();
    }

    /**
     * Replaces the first bracketed part with the brand label: "Advil (x)" becomes "Advil (label)".
     * A name without a bracket gets " (label)" appended.
     */
    private String createBrandString(String temp) {
        StringBuilder sb = new StringBuilder(temp);
        if(temp.contains("("))
        {
            int indexBeg = sb.indexOf("(");
            String label = "("+getActivity().getString(R.string.data_brand_medication)+")";
            sb.insert(indexBeg, label);
            // After the insert, the original "(" sits right behind the label, so the deletion runs
            // from there through its ")".
            sb.delete(indexBeg + label.length(), sb.indexOf(")", indexBeg + label.length()) + 1);
            return sb.toString();
        }
        else
        {
            return sb.append(" ("+getActivity().getString(R.string.data_brand_medication)+")").toString();
        }
    }
}
