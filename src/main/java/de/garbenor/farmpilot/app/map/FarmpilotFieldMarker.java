/*
 * Turns one partfield and the tasks planned on it into the labels, colors, icons and button states
 * that the map's field marker base class asks for. The constructor gives the base class a bounding
 * box and a center taken from the first task. If that task has no stored center, the center falls
 * back to the field's first reference point cached in TaskSetHandler. Every label getter reads its
 * show-flag from the shared preferences handler on each call and returns null when the flag is
 * off. With several tasks on one field, the number prefix and color come from the single task
 * picked by getMostImportantTask, while icons are collected from every task.
 */
package de.garbenor.farmpilot.app.map;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.enums.SZProcessType;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.parser.json.CropType;
import de.garbenor.farmpilot.app.parser.json.CropTypeParser;
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler;
import de.garbenor.farmpilot.app.tasks.SmallPartFieldPoint;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;
import de.garbenor.farmpilot.app.utils.NzUtils;
import de.garbenor.farmpilot.app.utils.SzUtils;
import de.garbenor.farmpilot.fieldmap.FieldMarker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FarmpilotFieldMarker extends FieldMarker {

    private Partfield field;
    private double fieldPolygonArea = -1.0;
    /**
     * Always prints two decimals, so an area of 12.3456 shows as "12.35" and 3 shows as "3.00".
     */
    private DecimalFormat formatFieldSize = new DecimalFormat("0.00");
    private Context context;
    /**
     * Several getters read element 0 without a size check (getMarkerNumber, isAddButtonVisible,
     * isRemoveButtonVisible), so they expect at least one task.
     */
    private List<Task> tasks;

    public FarmpilotFieldMarker(Partfield field, List<Task> tasks, Context context) {
        // The super call has to come first, so bounds and center are computed by static helpers
        // from the constructor argument before any field is assigned.
        super(getBoundingBox(tasks), getCenter(tasks));
        this.context = context;
        this.tasks = tasks;
        this.field = field;
    }

    @Override
    public FarmpilotFieldMarker clone() {
        // The copy stores the same field, task list and context references; the task list is
        // shared between both markers, not duplicated.
        return new FarmpilotFieldMarker(this.field, this.tasks, this.context);
    }

    /**
     * Only the first task's min/max points are used, even when more tasks are given; a null or
     * empty list yields null bounds.
     */
    private static LatLngBounds getBoundingBox(List<Task> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        // LatLngBounds takes the south-west corner first, built from the minimum latitude and
        // longitude, then the north-east corner from the maxima.
        return new LatLngBounds(getSouthWest(tasks.get(0)), getNorthEast(tasks.get(0)));
    }

    /**
     * Falls through three sources in order: the task's stored center, then the field's first
     * reference point, then (0, 0) with an error log when no points are found.
     */
    private static LatLng getCenter(List<Task> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            Log.e(FarmpilotFieldMarker.class.getName(), "getCenter called with null task");
            return new LatLng(0, 0);
        }


        Task task = tasks.get(0);
        if (task.getCenterLatitude() != null && task.getCenterLongitude() != null) {
            return new LatLng(task.getCenterLatitude(), task.getCenterLongitude());
        } else {
            // no stored center: fall back to the field's first reference point
            SparseArray<List<SmallPartFieldPoint>> spArray = TaskSetHandler.getInstance().fieldIdToPointLists
                    .get(task.getPartfieldIdRef());
            // fieldIdToPointLists maps a partfield id to a SparseArray whose keys are PointType
            // values; a field with no cached points has no entry.
            if (spArray == null) {
                Log.e(FarmpilotFieldMarker.class.getName(), "getCenter: fallback to ref1 failed. No points.");
                return new LatLng(0, 0);
            }
            // Only the list stored under the REF_POINT_1 value is used; other point types are
            // ignored here.
            List<SmallPartFieldPoint> pointList = spArray.get(PointType.REF_POINT_1.getValue());
            if (pointList == null) {
                Log.e(FarmpilotFieldMarker.class.getName(), "getCenter: fallback to ref1 failed. No ref1.");
                return new LatLng(0, 0);
            }
            // Takes the first point of the list, so the list is expected to hold at least one
            // point once it exists.
            SmallPartFieldPoint point = pointList.get(0);
            return new LatLng(point.latitude, point.longitude);
        }
    }

    private static LatLng getNorthEast(Task task) {
        return new LatLng(task.getMaxPointLatitude(), task.getMaxPointLongitude());
    }

    private static LatLng getSouthWest(Task task) {
        return new LatLng(task.getMinPointLatitude(), task.getMinPointLongitude());
    }

    @Override
    public String getMarkerNumber() {
        String planText = "";

        if (!MyApplicationContext.getSharedPreferencesHandler().isShowFieldNumbers()) {
            return null;
        }
        if (this.tasks.size() == 1) {
            planText = planText + this.tasks.get(0).getSequenceNumber();
        } else {
            planText += "(";
            for (Task task : this.tasks) {
                planText += task.getSequenceNumber() + ", ";
            }
            // Drops the trailing ", " left by the last loop pass.
            planText = planText.substring(0, planText.length() - 2);
            planText += ")";
        }
        planText = planText.trim();

        // The "M - " prefix depends only on the chosen task, so "(3, 5)" becomes "M - (3, 5)" when
        // that task is worked by the master.
        Task task = getMostImportantTask(this.tasks);
        if (task.getIsWorkedByMasterOrDefaultValue()) {
            planText = "M - " + planText;
        }
        return planText;
    }

    @Override
    public String getCurrentRound() {
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowCurrentRound()) {
            return null;
        }
        if (!CustomerIdentification.isAnySZTaskset()) {
            return null;
        }
        if (this.tasks == null || this.tasks.isEmpty()) {
            return null;
        }

        int filteredFilterValuesSize = 0;
        String filterValues = "";
        for (int i = 0; i < this.tasks.size(); i++) {
            if (!this.tasks.get(i).getSzFilterValue1().isEmpty()) {
                String filterValue = this.tasks.get(i).getSzFilterValue1();
                // Whitespace-only values are skipped as well; since the counter rises only for
                // appended values, a skipped value leaves no stray separator.
                if (!filterValue.trim().isEmpty()) {
                    if (filteredFilterValuesSize > 0) {
                        filterValues = filterValues + ", ";
                    }
                    filterValues += filterValue;
                    filterValues = filterValues + ".";
                    filteredFilterValuesSize++;
                }
            }
        }

        filterValues = filterValues + " ";

        filterValues += context.getResources().getString(R.string.field_marker_round);
        // Without any usable value, null is returned instead of the bare round suffix.
        if (filteredFilterValuesSize == 0) {
            filterValues = null;
        }

        return filterValues;
    }

    @Override
    public String getVariableValue() {
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowVariableValue()) {
            return null;
        }
        if (this.tasks == null || this.tasks.isEmpty()) {
            return null;
        }

        String filterValues = "";
        for (int i = 0; i < this.tasks.size(); i++) {
            try {
                if (i > 0) {
                    filterValues = filterValues + ", ";
                }
                filterValues += this.tasks.get(i).getSzFilterValue0();
            } catch (Throwable t) {
                Log.e(FarmpilotFieldMarker.class.getName(), "error fetching variable values for marker", t);
            }
        }

        return filterValues;
    }

    @Override
    public String getFieldName() {
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowFieldNames()) {
            return null;
        }
        return field.getDescription();
    }

    @Override
    public String getComment() {
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowComments()) {
            return null;
        }
        if (this.tasks == null || this.tasks.size() <= 0) {
            return null;
        }
        return this.tasks.get(0).getCommentAllocation();
    }

    @Override
    public String getCropType() {
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowCropType()) return null;
        if (tasks == null || tasks.size() <= 0) {
            return null;
        }
        Partfield pf = tasks.get(0).getPartfield();
        if (pf == null || pf.getCropType() == null) {
            return null;
        }
        try {
            CropType cropType = CropTypeParser.buildCropType(pf.getCropType());

            return cropType.getTypeOfUseCode() + " " + cropType.getTypeOfUse();

        } catch (JSONException e) {
            Log.e(FarmpilotFieldMarker.class.getName(), "Error while parsing CropType JSON");
        }
        return null;
    }

    @Override
    public String getFieldSize() {
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowFieldSize()) {
            return null;
        }
        if (field.getArea() != null) {
            return formatFieldSize.format(field.getArea()) + " ha";
        } else {
            return formatFieldSize.format(Long.valueOf(0)) + " ha";
        }
    }

    @Override
    public String getKeywords() {
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowKeywordsOnFieldmarker()
                || field == null) {
            return null;
        }
        return field.getKeywords();
    }

    @Override
    public boolean isIconVisible() {
        return MyApplicationContext.getSharedPreferencesHandler().isDrawMapMarker();
    }

    @Override
    public String getFarmerName() {
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowFarmerName()) {
            return null;
        }
        if (tasks == null || tasks.isEmpty() || tasks.get(0).getCustomer() == null) {
            return null;
        } else {
            return tasks.get(0).getCustomer().getFullName();
        }
    }

    @Override
    public boolean isAddButtonVisible() {
        return MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode() && tasks.get(0).getDayTourOrderNumber() == null;
    }

    @Override
    public boolean isRemoveButtonVisible() {
        return MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode() && tasks.get(0).getDayTourOrderNumber() != null;
    }

    @Override
    public List<Integer> getIconResIds() {
        if (!MyApplicationContext.getSharedPreferencesHandler().isShowIcons()) {
            return new ArrayList<>();
        }
        List<Integer> resources = new ArrayList<>();
        for (Task task : tasks) {
            int szStatusResId = SzUtils.getHarvestingIconResId(task.getSzWorkflowStatus());
            if (szStatusResId != -1) {
                resources.add(szStatusResId);
            }

            if (task.getNzIsLoadingFinished()) {
                resources.add(R.drawable.ic_check_green);
            }

            // The customer identification is looked up on each pass, so NZ icons are added for all
            // tasks or for none.
            CustomerIdentification cust = CustomerIdentification.getFarmpilotCustomerIdentification();
            if (cust == CustomerIdentification.NZ) {
                int nzStatusResId = NzUtils.getHarvestingStatusIconResId(task.getNzLoaderStatus());
                if (nzStatusResId != -1) {
                    resources.add(nzStatusResId);
                }
                int nzPileStatusResId = NzUtils.getPileCoveringStatusIconResId(task.getNzPileCoveringStatus());
                if (nzPileStatusResId != -1) {
                    resources.add(nzPileStatusResId);
                }
            }
        }
        return resources;
    }

    /**
     * Resolves a color resource id to an ARGB int through the context given at construction.
     */
    protected int getColorByResId(int resId) {
        return context.getResources().getColor(resId);
    }

    @Override
    public int getMarkerBgColor() {
        return addFieldAlpha(getFieldBaseColor());
    }

    protected int getFieldBaseColor() {
        // The first matching branch wins, so the order sets the priority. A running task is orange
        // even if worked by the master, and a master-worked task that is paused shows green, not
        // purple.
        Task task = getMostImportantTask(this.tasks);
        TaskStatus status = task.getStatusEnum();
        if (status == TaskStatus.RUNNING) {
            return getColorByResId(R.color.fp_orange);
        } else if (task.getIsWorkedByMasterOrDefaultValue()) {
            return getColorByResId(R.color.fp_green);
        } else if (task.getIsWorkedByPartnerOrDefaultValue()) {
            return getColorByResId(R.color.fp_yellow);
        } else if (task.isClaimed()) {
            return getColorByResId(R.color.fp_brown);
        } else if (task.getSZCoverOrUncoverProcess() == SZProcessType.COVER && status == TaskStatus.INITIAL) {
            return getColorByResId(R.color.fp_blue);
        } else if (task.getSZCoverOrUncoverProcess() == SZProcessType.UNCOVER && status == TaskStatus.INITIAL) {
            return getColorByResId(R.color.fp_magenta);
        } else if (ExtendedTaskDao.isSzUnchangedVerbundschlag(task, this.field) && task.getSZCoverOrUncoverProcess() == SZProcessType.HARVEST) {
            return getColorByResId(R.color.szHarvesting);
        } else if (status == TaskStatus.PAUSED) {
            return getColorByResId(R.color.fp_purple);
        } else if (status == TaskStatus.FINISHED) {
            return getColorByResId(R.color.fp_gray);
        } else if (status == TaskStatus.CANCELED) {
            return getColorByResId(R.color.fp_red);
        } else {
            return getColorByResId(R.color.fp_blue);
        }
    }

    private int addFieldAlpha(int baseColor) {
        return adjustAlpha(baseColor, 0.75f);
    }

    /**
     * Scales only the alpha channel and keeps RGB. An opaque color gives 255 × 0.75 = 191.25,
     * rounded to 191.
     */
    private int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    @Override
    public int getFieldNameTextAppearence() {
        SharedPreferencesHandler.MapMarkerSize mapMarkerSize = MyApplicationContext.getSharedPreferencesHandler().getMapMarkerSize();
        if (SharedPreferencesHandler.MapMarkerSize.SMALL == mapMarkerSize) {
            return R.style.FieldMarkerFieldNameSmall;
        } else if (SharedPreferencesHandler.MapMarkerSize.MEDIUM == mapMarkerSize) {
            return R.style.FieldMarkerFieldNameMedium;
        } else if (SharedPreferencesHandler.MapMarkerSize.LARGE == mapMarkerSize) {
            return R.style.FieldMarkerFieldNameLarge;
        }
        return R.style.FieldMarkerFieldNameMini;
    }

    @Override
    public int getFarmerNameTextAppearence() {
        SharedPreferencesHandler.MapMarkerSize mapMarkerSize = MyApplicationContext.getSharedPreferencesHandler().getMapMarkerSize();
        if (SharedPreferencesHandler.MapMarkerSize.SMALL == mapMarkerSize) {
            return R.style.FieldMarkerFarmerNameSmall;
        } else if (SharedPreferencesHandler.MapMarkerSize.MEDIUM == mapMarkerSize) {
            return R.style.FieldMarkerFarmerNameMedium;
        } else if (SharedPreferencesHandler.MapMarkerSize.LARGE == mapMarkerSize) {
            return R.style.FieldMarkerFarmerNameLarge;
        }
        return R.style.FieldMarkerFarmerNameMini;
    }

    @Override
    public int getPlanNumberTextAppearance() {
        SharedPreferencesHandler.MapMarkerSize mapMarkerSize = MyApplicationContext.getSharedPreferencesHandler().getMapMarkerSize();
        if (SharedPreferencesHandler.MapMarkerSize.SMALL == mapMarkerSize) {
            return R.style.FieldMarkerPlanNumberSmall;
        } else if (SharedPreferencesHandler.MapMarkerSize.MEDIUM == mapMarkerSize) {
            return R.style.FieldMarkerPlanNumberMedium;
        } else if (SharedPreferencesHandler.MapMarkerSize.LARGE == mapMarkerSize) {
            return R.style.FieldMarkerPlanNumberLarge;
        }
        return R.style.FieldMarkerPlanNumberMini;
    }

    @Override
    public int getFieldSizeTextAppearance() {
        SharedPreferencesHandler.MapMarkerSize mapMarkerSize = MyApplicationContext.getSharedPreferencesHandler().getMapMarkerSize();
        if (SharedPreferencesHandler.MapMarkerSize.SMALL == mapMarkerSize) {
            return R.style.FieldMarkerFieldSizeSmall;
        } else if (SharedPreferencesHandler.MapMarkerSize.MEDIUM == mapMarkerSize) {
            return R.style.FieldMarkerFieldSizeMedium;
        } else if (SharedPreferencesHandler.MapMarkerSize.LARGE == mapMarkerSize) {
            return R.style.FieldMarkerFieldSizeLarge;
        }
        return R.style.FieldMarkerFieldSizeMini;
    }

    @Override
    public int getCurrentRoundTextAppearance() {
        SharedPreferencesHandler.MapMarkerSize mapMarkerSize = MyApplicationContext.getSharedPreferencesHandler().getMapMarkerSize();
        if (SharedPreferencesHandler.MapMarkerSize.SMALL == mapMarkerSize) {
            return R.style.FieldMarkerCurrentRoundSmall;
        } else if (SharedPreferencesHandler.MapMarkerSize.MEDIUM == mapMarkerSize) {
            return R.style.FieldMarkerCurrentRoundMedium;
        } else if (SharedPreferencesHandler.MapMarkerSize.LARGE == mapMarkerSize) {
            return R.style.FieldMarkerCurrentRoundLarge;
        }
        return R.style.FieldMarkerCurrentRoundMini;
    }

    @Override
    public int getCommentTextAppearence() {
        SharedPreferencesHandler.MapMarkerSize mapMarkerSize = MyApplicationContext.getSharedPreferencesHandler().getMapMarkerSize();
        if (SharedPreferencesHandler.MapMarkerSize.SMALL == mapMarkerSize) {
            return R.style.FieldMarkerComentSmall;
        } else if (SharedPreferencesHandler.MapMarkerSize.MEDIUM == mapMarkerSize) {
            return R.style.FieldMarkerComentMedium;
        } else if (SharedPreferencesHandler.MapMarkerSize.LARGE == mapMarkerSize) {
            return R.style.FieldMarkerComentLarge;
        }
        return R.style.FieldMarkerComentMini;
    }

    @Override
    public int getCropTypeTextAppearence() {
        SharedPreferencesHandler.MapMarkerSize mapMarkerSize = MyApplicationContext.getSharedPreferencesHandler().getMapMarkerSize();
        if (SharedPreferencesHandler.MapMarkerSize.SMALL == mapMarkerSize) {
            return R.style.FieldMarkerCropTypeSmall;
        } else if (SharedPreferencesHandler.MapMarkerSize.MEDIUM == mapMarkerSize) {
            return R.style.FieldMarkerCropTypeMedium;
        } else if (SharedPreferencesHandler.MapMarkerSize.LARGE == mapMarkerSize) {
            return R.style.FieldMarkerCropTypeLarge;
        }
        return R.style.FieldMarkerCropTypeMini;
    }

    @Override
    public int getKeywordsTextAppearence() {
        SharedPreferencesHandler.MapMarkerSize mapMarkerSize = MyApplicationContext.getSharedPreferencesHandler().getMapMarkerSize();
        if (SharedPreferencesHandler.MapMarkerSize.SMALL == mapMarkerSize) {
            return R.style.FieldMarkerCropTypeSmall;
        } else if (SharedPreferencesHandler.MapMarkerSize.MEDIUM == mapMarkerSize) {
            return R.style.FieldMarkerCropTypeMedium;
        } else if (SharedPreferencesHandler.MapMarkerSize.LARGE == mapMarkerSize) {
            return R.style.FieldMarkerCropTypeLarge;
        }
        return R.style.FieldMarkerCropTypeMini;
    }


    @Override
    public int getMarkerNumberTextAppearence() {
        SharedPreferencesHandler.MapMarkerSize mapMarkerSize = MyApplicationContext.getSharedPreferencesHandler().getMapMarkerSize();
        if (SharedPreferencesHandler.MapMarkerSize.SMALL == mapMarkerSize) {
            return R.style.FieldMarkerMarkerNumberSmall;
        } else if (SharedPreferencesHandler.MapMarkerSize.MEDIUM == mapMarkerSize) {
            return R.style.FieldMarkerMarkerNumberMedium;
        } else if (SharedPreferencesHandler.MapMarkerSize.LARGE == mapMarkerSize) {
            return R.style.FieldMarkerMarkerNumberLarge;
        }
        return R.style.FieldMarkerMarkerNumberMini;
    }

    @Override
    public boolean containsActiveTask() {
        if (tasks == null) {
            return false;
        }
        for (Task temp : tasks) {
            if (temp.isActive()) {
                return true;
            }
        }
        return false;
    }

    private static Task getMostImportantTask(List<Task> tasks) {

        if (tasks.size() == 1) {
            return tasks.get(0);
        }

        int lowestSequenceNr = Integer.MAX_VALUE;
        Task lastSelectedTask = TaskHandler.getInstance().getLastSelectedTask();
        int lowestTaskPos = 0;
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);

            if (lastSelectedTask != null && task.getIdRef().equals(lastSelectedTask.getIdRef())) {
                return lastSelectedTask;
            }

            // The strict comparison keeps the earliest task on ties. Sequence numbers 4, 2, 2 with
            // no matching selection pick the task at index 1.
            if (task.getSequenceNumber() < lowestSequenceNr) {
                lowestSequenceNr = task.getSequenceNumber();
                lowestTaskPos = i;
            }
        }

        return tasks.get(lowestTaskPos);
    }
}
