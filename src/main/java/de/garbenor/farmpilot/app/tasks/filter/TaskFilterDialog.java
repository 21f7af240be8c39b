/*
 * Builds and runs the task-list filter dialog. showDialog inflates the layout, initUI creates the
 * filter widgets and places them in a grid, and filterDataToUi copies any filter already held by
 * the task DAO into them. Which widgets appear depends on whether an SZ taskset is active and
 * whether the general information marks a sequential processing chain. The apply button, the
 * search key of a text field and every widget's apply callback all go through apply, which stores
 * or resets the filter, notifies the listener and closes the dialog. showDialog must run first,
 * since it sets the context and root view that everything else uses.
 */
package de.garbenor.farmpilot.app.tasks.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedSearchHistoryEntryDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.extended.Filter;
import de.garbenor.farmpilot.app.greendao.extended.SpcMeasureFilterData;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasure;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.utils.KeyboardUtil;
import de.garbenor.farmpilot.fieldmap.SizeUtil;

import java.util.ArrayList;
import java.util.List;

public class TaskFilterDialog {

    private Context context;
    
    private Dialog dialog;

	private GridLayout filterGrid;
	
    private View rootView;

    private OnApplyListener onApplyListener;

    private FilterEditText sequenceNumberView;

    private FilterEditText keyWordsView;

    private FilterEditText measureNameView;

    private FilterEditText cropTypeView;

    /**
     * Widgets that clear, updateClearButtonsVisibility and isEveryInputFieldEmpty walk over. The
     * SPC measure widget is always listed even when it is not on the grid, while the measure name
     * field is listed only for SZ tasksets.
     */
    private List<FilterView> displayedEditFields = new ArrayList<FilterView>();

    private FilterEditText fieldNameView;

    private FilterSpcMeasure spcMeasureFilterView;

    private FilterEditText customerView;

    private FilterDateAndTimeView startDateToView;

    private FilterDateAndTimeView startDateFromView;

    /**
     * Created in every mode so that clear, isEveryInputFieldEmpty and applyFilter can read it, but
     * placed on the grid only for SZ tasksets.
     */
    private RadioGroup szSortingRadioGroup;
    
    /**
     * SZ text fields in label order; the list index is the same index passed to
     * SzFilterSearchAdapter, Filter.getSzFilter/setSzFilter and SearchFieldId.getSzFilterId.
     */
    private List<FilterEditText> orderedSzEditFields = new ArrayList<FilterEditText>();
    
    public interface OnApplyListener {
        void onApply();
    }

    /**
     * The listener may be null; apply checks for it before calling it.
     */
    public void showDialog(Context _context, OnApplyListener _onApplyListener) {
        context = _context;
        onApplyListener = _onApplyListener;
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.task_filter_dialog, null, false);
        // initUI must come before filterDataToUi, because filterDataToUi writes into the views
        // that initUI creates.
        initUI();
        Filter filterData = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getFilter();
        if (filterData != null) {
            filterDataToUi(filterData);
        }

        builder.setView(rootView);
        builder.setTitle(context.getString(R.string.filter_title));
        // The delete button only resets the widgets; nothing is stored until apply runs.
        builder.addButton(R.string.filter_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface _dialog, int which) {
                clear();
            }
        });
        builder.setDismissButtonDisplayed(true);
        builder.addButton(R.string.filter_apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface _dialog, int which) {
                apply();
            }
        });

        dialog = builder.createWithAdaptiveSize();
        dialog.show();
        // Runs after show so that focus starts on the dummy view rather than on the first filter
        // field.
        rootView.findViewById(R.id.filterDummyFocus).requestFocus();
    }

    /**
     * Brings every widget back to the exact state that isEveryInputFieldEmpty treats as empty,
     * with sequence sorting as the default.
     */
    private void clear() {
        for (FilterView filterView : displayedEditFields) {
            filterView.clear();
        }
        startDateFromView.setDate(null);
        startDateToView.setDate(null);
        szSortingRadioGroup.check(R.id.filter_sorting_sequence_button);
    }

    private void updateClearButtonsVisibility() {
        for (FilterView filterView : displayedEditFields) {
            filterView.update();
        }
    }

    /**
     * Returns true only when every listed widget is empty, both dates are null and sequence
     * sorting is checked; choosing start-date sorting alone counts as an active filter. The
     * measure name field outside SZ tasksets is not part of this check.
     */
    private boolean isEveryInputFieldEmpty() {
        for (FilterView filterView : displayedEditFields) {
            if (filterView.isEmpty() == false) {
                return false;
            }
        }
        
        return startDateFromView.getDate() == null 
                && startDateToView.getDate() == null 
                && szSortingRadioGroup.getCheckedRadioButtonId() == R.id.filter_sorting_sequence_button;
    }

    /**
     * The filter is stored before the listener runs, so the listener sees the new filter; the
     * keyboard is hidden and the main activity's filter icon refreshed after the dialog closes.
     */
    private void apply() {
        applyFilter();
        if (onApplyListener != null) {
            onApplyListener.onApply();
        }
        dialog.dismiss();
        KeyboardUtil.hideKeyboard(MainActivity.getInstance());
        MainActivity.getInstance().updateFilterIcon();
    }

    /**
     * Resolves the hint resource through MainActivity, so that activity instance must exist when
     * this is called.
     */
    private FilterEditText createFilterEditField(SearchAdapter _searchAdapter, int _hintId, boolean addToFilterFieldList) {
        return createFilterEditField(_searchAdapter, MainActivity.getInstance().getString(_hintId),addToFilterFieldList);
    }

    /**
     * Each field's own apply callback leads to apply. addToFilterFieldList decides whether the
     * field takes part in clearing and in the emptiness check.
     */
    private FilterEditText createFilterEditField(SearchAdapter _searchAdapter, String _hint, boolean addToFilterFieldList) {
        FilterEditText filterEditText = new FilterEditText(context, _searchAdapter, new FilterEditText.OnApplyCallback() {
            @Override
            public void onApply() {
                apply();
            }
        });
        filterEditText.setHint(_hint);
        if (addToFilterFieldList) {
            displayedEditFields.add(filterEditText);
        }
        return filterEditText;
    }

    private TextView createTitleField(int _title) {
        TextView textView = new TextView(context);
        // 13 dp of padding on the left and 60 dp on the right.
        textView.setPadding(SizeUtil.dpToPx(13), 0, SizeUtil.dpToPx(60), 0);
        textView.setText(_title);
        return textView;
    }
    
    /**
     * The leading null entry stands for no measure selected and comes before all stored measures.
     * The widget is always registered in displayedEditFields.
     */
    private FilterSpcMeasure createMeasureFilter() {
        List<SpcMeasure> possibleValues = new ArrayList<>();
        possibleValues.add(null);
        possibleValues.addAll(DaoFactoryIsoXml.getInstanceProductive().getExtendedSpcMeasureDao().getAllMeasures());
        FilterSpcMeasure spcMeasureFilterView = new FilterSpcMeasure(context, possibleValues, new FilterSpcMeasure.OnApplyCallback() {
            @Override
            public void onApply() {
                apply();
            }
        });
        
        displayedEditFields.add(spcMeasureFilterView);
        return spcMeasureFilterView;
    }

    /**
     * Only the IME search action triggers apply and consumes the event; other actions return false
     * so the default editor handling still runs.
     */
    private void addActionListener(FilterEditText... _editFields) {
        for (final FilterEditText filterEditText : _editFields) {
            filterEditText.filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        apply();
                        return true;
                    } else {
                        return false;
                    }
                }

            });
        }
    }

    private void initUI() {
        filterGrid = (GridLayout) rootView.findViewById(R.id.filterGrid);


        // Phones get a single column; addToFilterGrid also caps every span to 1 there, so a span
        // of 2 never exceeds the grid.
        if (AppStatus.getInstance().isPhone()) {
            filterGrid.setColumnCount(1);
        }
        
        MainActivity mainActivity = MainActivity.getInstance();
        // Also requires a MainActivity instance, whereas the date hints, filterDataToUi and
        // applyFilter check CustomerIdentification alone.
        boolean isSzTaskset = mainActivity != null && CustomerIdentification.isAnySZTaskset();
        sequenceNumberView = createFilterEditField(new DummySearchAdapter(context), R.string.filter_field_sequenceNumber,
                true);
        addToFilterGrid(sequenceNumberView);

        customerView = createFilterEditField(new CustomerSearchAdapter(context), R.string.filter_field_customer,true);
        addToFilterGrid(customerView);

        fieldNameView = createFilterEditField(new FieldNameSearchAdapter(context), R.string.filter_field_field_name,true);
        addToFilterGrid(fieldNameView);

        cropTypeView = createFilterEditField(new CropTypeSearchAdapter(context), R.string.filter_field_crop_type,true);
        addToFilterGrid(cropTypeView);

        keyWordsView = createFilterEditField(new KeyWordsSearchAdapter(context), R.string.filter_field_keywords,true);
        addToFilterGrid(keyWordsView);

        addActionListener(sequenceNumberView, customerView, fieldNameView, cropTypeView, keyWordsView);

        //Spc filter view
        boolean isSequentialProcessingChain = DaoFactoryIsoXml.getInstanceProductive().getExtendedGeneralInformationDao().isSequentialProceccChain();
        // Always created so that applyFilter and filterDataToUi can use it, but placed on the grid
        // only for a sequential processing chain.
        spcMeasureFilterView = createMeasureFilter();
        if(isSequentialProcessingChain) {
            addToFilterGrid(spcMeasureFilterView);
        }
        
        //Only counted as a displayed field for SZ tasksets
        measureNameView = createFilterEditField(new MeasureSearchAdapter(context), R.string.filter_field_taskDescription, isSzTaskset);

        initSzStartDateFrom();
        
        initSzStartDateTo();
        
        // Built here in both branches so that szSortingRadioGroup is never null; it is added to
        // the grid only in the SZ branch.
        View sortingRadioGroup = createSzSortingRadioGroup();

        if (isSzTaskset) {//Sonderzusammensetzung Auftrag wenn die SZ-Aufträge empfangen werden können
                        
            addToFilterGrid(measureNameView, 2);
            
            addToFilterGrid(startDateFromView);
            addToFilterGrid(startDateToView);
            
            // One text field per stored label. For tasksets that are not SZ V2, the label text is
            // replaced by a fixed string chosen by index, so with five labels the fifth field
            // shows "?".
            List<String> orderedFilterLabels = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getOrderedFilterLabels();
            for (int j = 0; j < orderedFilterLabels.size(); j++) {
                String label = orderedFilterLabels.get(j);
                if(CustomerIdentification.isSZV2Taskset() == false) {
                    label = getFilterLabelForOldSzTaskset(j);
                }
                FilterEditText szEditField = createFilterEditField(new SzFilterSearchAdapter(context,j), label, true);
                orderedSzEditFields.add(szEditField);
                addToFilterGrid(szEditField);
            }
            
            // The title and radio group span two columns on tablets, so they take a full row.
            addToFilterGrid(createTitleField(R.string.filter_sorting_title), 2);
            addToFilterGrid(sortingRadioGroup, 2);
        } else { //Filter für Nicht-Sonderzusammensetzung Aufträge
            //Planungsdatum
            addToFilterGrid(createTitleField(R.string.tasklist_item_plan_date), 2);
            addToFilterGrid(startDateFromView);
            addToFilterGrid(startDateToView);
        }
                
        updateClearButtonsVisibility();
    }
    
    private View createSzSortingRadioGroup() {
        View sortingRadioGroup = LayoutInflater.from(context).inflate(R.layout.filter_sorting, null, false);
        szSortingRadioGroup = (RadioGroup) sortingRadioGroup.findViewById(R.id.filter_sorting_radio_group);
        return sortingRadioGroup;
    }

    /**
     * Fixed labels for SZ filter indices 0 to 3; any other index yields "?".
     */
    private String getFilterLabelForOldSzTaskset(int j) {
        switch (j) {
        case 0:
            return getString(R.string.filter_field_sz_vehicleNumber);
        case 1:
            return getString(R.string.filter_field_sz_roundNumber);
        case 2:
            return getString(R.string.filter_field_sz_planingNumber);
        case 3:
            return getString(R.string.filter_field_sz_routeNumber);
        default:
            return "?";
        }
    }

    /**
     * Like the hint lookup, this depends on MainActivity.getInstance() being non-null.
     */
    private String getString(int _id) {
        return MainActivity.getInstance().getString(_id);
    }

    private void addToFilterGrid(final View _view) {
        addToFilterGrid(_view, 1);
    }

    /**
     * Both specs use UNDEFINED positions, so GridLayout places views one after another in
     * insertion order. The column spec uses FILL with weight 1.0 and width 0, so cells in a row
     * share the width by weight: two single-span fields on a two-column row each get half.
     */
    private void addToFilterGrid(final View _view, int _columnSpan) {
        GridLayout.Spec colSpan = GridLayout.spec(GridLayout.UNDEFINED, AppStatus.getInstance().isPhone() ? 1 : _columnSpan, GridLayout.FILL,
                1.0f);
        GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.TOP);
        GridLayout.LayoutParams p = new GridLayout.LayoutParams(rowSpec, colSpan);
        p.width = 0;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        filterGrid.addView(_view, p);
    }

    /**
     * The hint depends on the taskset: SZ tasksets get the task-date label, others the plain date
     * label.
     */
    private void initSzStartDateTo() {
        startDateToView = new FilterDateAndTimeView(context, false, new FilterDateAndTimeView.OnApplyCallback() {
            @Override
            public void onApply() {
                apply();
            }
        });
        int labelID = CustomerIdentification.isAnySZTaskset() ?  R.string.filter_field_taskDateTo : R.string.filter_field_date_to;
        startDateToView.setHint(labelID);
    }

    /**
     * The true flag here and false in initSzStartDateTo are the only construction differences
     * between the from and to date widgets.
     */
    private void initSzStartDateFrom() {
        startDateFromView = new FilterDateAndTimeView(context, true, new FilterDateAndTimeView.OnApplyCallback() {
            @Override
            public void onApply() {
                apply();
            }
        });
        int labelID = CustomerIdentification.isAnySZTaskset() ?  R.string.filter_field_sz_taskDateFrom : R.string.filter_field_date_from;
        startDateFromView.setHint(labelID);
    }

    /**
     * Reverses applyFilter: each stored value goes back into its widget.
     */
    private void filterDataToUi(Filter _filter) {
        if (_filter == null) {
            return;
        }

        sequenceNumberView.setText(_filter.getTaskSequenceNumber());
        customerView.setText(_filter.getCustomerDescription());
        cropTypeView.setText(_filter.getCropType());
        // A null keyword is shown as an empty field.
        if (_filter.getKeyword() != null) { //fixme: warum kann dieser Wert null sein?
            keyWordsView.setText(_filter.getKeyword());
        } else {
            keyWordsView.setText("");
        }
        fieldNameView.setText(_filter.getFieldName());
        measureNameView.setText(_filter.getTaskDescription());
        startDateFromView.setDate(_filter.getStartDateFrom());
        startDateToView.setDate(_filter.getStartDateTo());
        
        // Index i of orderedSzEditFields receives SZ filter value i, matching the order
        // applyFilter writes them in.
        if (CustomerIdentification.isAnySZTaskset()) {         
            int i = 0;
            for (FilterEditText filterEditText : orderedSzEditFields) {
                filterEditText.setText(_filter.getSzFilter(i));
                i++;
            }
        }
        // Only the measure ID and day count are stored, so the measure is looked up again by ID
        // before the widget is filled.
        SpcMeasureFilterData spcMeasureFilterData = _filter.getSpcSpcMeasureFilterData();
        if(spcMeasureFilterData != null) {
            SpcMeasure measure = DaoFactoryIsoXml.getInstanceProductive().getExtendedSpcMeasureDao().getMeasure(spcMeasureFilterData.getMeasureId());
            spcMeasureFilterView.setMeasureFilterData(new FilterSpcMeasure.MeasureFilterData(measure, spcMeasureFilterData.getDaysSinceDone()));
        }
        
        // Only start-date sorting is restored; otherwise the radio group keeps the selection it
        // was inflated with.
        if(_filter.getSortingType() == Filter.SortingType.STARTDATE) {
            szSortingRadioGroup.check(R.id.filter_sorting_start_date_button);
        }
    }

    
    /**
     * When nothing is set, the DAO filter is reset and the shared-preferences copy is cleared.
     * Otherwise a new Filter is built from the widgets and stored in both places.
     */
    private void applyFilter() {
        ExtendedTaskDao extendedTaskDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao();
        if (isEveryInputFieldEmpty()) {
            extendedTaskDao.resetFilter();
            MyApplicationContext.getSharedPreferencesHandler().setFilter(null);
        } else {
            Filter filter = new Filter();
            // Search history is recorded per field category: customer 0, crop type 1, field name
            // 2, keyword and measure name 3, and SZ fields through SearchFieldId.
            ExtendedSearchHistoryEntryDao extendedSearchHistoryEntryDao = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedSearchHistoryEntryDao();
            if (sequenceNumberView != null) {
                // All texts are trimmed before storing, so "  North  " is stored and searched as
                // "North". The sequence number is not added to the history.
                filter.setTaskSequenceNumber(sequenceNumberView.getText().trim());
            }
            if (customerView != null) {
                String text = customerView.getText().trim();
                extendedSearchHistoryEntryDao.addToHistory(text, 0);
                filter.setCustomerDescription(text);
            }
            if (cropTypeView != null) {
                String text = cropTypeView.getText().trim();
                extendedSearchHistoryEntryDao.addToHistory(text, 1);
                filter.setCropType(text);
            }
            if (keyWordsView != null) {
                String text = keyWordsView.getText().trim();
                extendedSearchHistoryEntryDao.addToHistory(text, 3);
                filter.setKeyword(text);
            }
            if (fieldNameView != null) {
                String text = fieldNameView.getText().trim();
                extendedSearchHistoryEntryDao.addToHistory(text, 2);
                filter.setFieldName(text);
            }
            // The measure name is written even when its field is not on the grid, because the
            // field always exists.
            if (measureNameView != null) {
                String text = measureNameView.getText().trim();
                extendedSearchHistoryEntryDao.addToHistory(text, 3);
                filter.setTaskDescription(text);
            }
            if (spcMeasureFilterView != null) {
                FilterSpcMeasure.MeasureFilterData measureFilterData = spcMeasureFilterView.getMeasureFilterData();
                SpcMeasure spcMeasure = measureFilterData.getSpcMeasure();
                // An unselected measure (the leading null entry) stores a null ID together with
                // the day count.
                if(spcMeasure == null) {
                    filter.setSpcMeasureFilterData(null, measureFilterData.getDays());
                } else {
                    filter.setSpcMeasureFilterData(spcMeasure.getId(), measureFilterData.getDays());
                }
                
            }
            filter.setStartDateFrom(startDateFromView.getDate());
            filter.setStartDateTo(startDateToView.getDate());
            if (CustomerIdentification.isAnySZTaskset()) {
                int i = 0;
                for (FilterEditText filterEditText : orderedSzEditFields) {
                    String text = filterEditText.getText().trim();
                    extendedSearchHistoryEntryDao.addToHistory(text, SearchFieldId.getSzFilterId(i));
                    filter.setSzFilter(i, text);
                    i++;
                }
                
            }
            // Sorting is set only for start date; otherwise the Filter keeps its own default.
            if(szSortingRadioGroup.getCheckedRadioButtonId() == R.id.filter_sorting_start_date_button) {
                filter.setSortingType(Filter.SortingType.STARTDATE);
            }
            extendedTaskDao.setFilter(filter);
            // Persists the filter just set so that it can be restored later.
            extendedTaskDao.storeCurrentFilterInSharedPrefs();
        }
    }

}
