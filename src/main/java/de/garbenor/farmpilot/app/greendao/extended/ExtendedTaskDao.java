/*
 * Loads farm tasks from a greenDAO TaskDao for list and map views. Tasks are filtered by status,
 * marks, map area, user preferences and an optional Filter, and the class also offers single
 * lookups and bulk SQL updates. In the main path, getTasksMatchingCurrentFilter gets a query
 * joined to Partfield from getQueryBuilderForStatuses, and getAllTasksWithStatusesAndFilter adds
 * the Filter conditions when a filter is set. The rows are then narrowed in Java to the requested
 * statuses, and for SZ tasksets completeHeadBodyPartfieldGroups widens and re-sorts them by
 * partfield group. The current filter is instance state, written by setFilter, resetFilter and
 * loadFilterFromSharedPrefs and read both when querying and when sorting. Text filter fields are
 * comma-separated keyword lists that are ORed within a field and ANDed across fields.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.SZFieldRank;
import de.garbenor.farmpilot.app.enums.SZProcessType;
import de.garbenor.farmpilot.app.enums.TaskMark;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.CustomerDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each instance keeps its own current filter, so setFilter and the later queries must go through
 * the same ExtendedTaskDao for the filter to take effect.
 */
public class ExtendedTaskDao {

    private static final String LOGTAG = ExtendedTaskDao.class.getName();

    /**
     * containsSzLoaderTask compares task descriptions exactly against this text.
     */
    public static final String SZ_VERLADEN_STANDART_DESCRIPTION = "Verladen";

    /**
     * 15 minutes in milliseconds (900,000). In constricted list mode a finished task stays visible
     * while its finished timestamp is no older than this.
     */
    private static final int SHOW_STOPPED_TASKS_AT_RESTRICTED_MODE_BOUNDARY = 1000 * 60 * 15; // 15 minutes

    /**
     * Null means no filter, and getTasksMatchingCurrentFilter then runs only the status query. The
     * sort comparator in completeHeadBodyPartfieldGroups also reads it to choose start-date
     * ordering.
     */
    Filter currentFilter;

    /**
     * Map area in degrees, concatenated as text into SQL by addBoundingBoxIntersectionCondition. A
     * null value becomes the SQL literal null, which makes its comparison unknown, so that
     * condition matches no row.
     */
    public static class BoundingBox {
        public BoundingBox(){}
        public Double maxPointLatitude;
        public Double minPointLatitude;
        public Double maxPointLongitude;
        public Double minPointLongitude;
    }

    /**
     * Generated greenDAO access object that every query here starts from; its database is also
     * used directly for the raw SQL statements.
     */
    public TaskDao dao;

    public ExtendedTaskDao(TaskDao dao) {
        this.dao = dao;
    }

    /**
     * Every task without any filter, in ascending sequence-number order.
     */
    public List<Task> getAllTasks() {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.orderAsc(TaskDao.Properties.SequenceNumber);
        return qb.list();
    }

    /**
     * No ordering is set, so which row is returned is up to the database. Returns null on an empty
     * table. getOrderedFilterLabels uses this task as its sample.
     */
    public Task getFirstTask() {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.limit(1);
        List<Task> tasks = qb.list();
        if (tasks.isEmpty()) {
            return null;
        } else {
            return tasks.get(0);
        }
    }

    /**
     * The first query depends on currentFilter: status-only when it is null, full filter
     * otherwise. Marks and the SZ slave rule can bring rows into the SQL result, but
     * removeTaskswithWrongStatus then drops any row whose status was not requested. For SZ
     * tasksets the group completion re-adds tasks of any status on related partfields, so only
     * CANCELED ones are stripped again afterwards, and only when CANCELED was not requested.
     */
    public List<Task> getTasksMatchingCurrentFilter(List<TaskStatus> taskStatuses, List<TaskMark> taskMarks, BoundingBox currentBoundingBox) {

        long start = System.currentTimeMillis();

        List<Task> tasks;
        if(currentFilter == null) {
            QueryBuilder<Task> qb = getQueryBuilderForStatuses(taskStatuses, taskMarks, currentBoundingBox);

            // This is the ordering which is used to display the tasks in the user-chosen order
            // The nulls at the end are used if the user is not yet in the Day Tour Mode, yet the tasks have sequence numbers stored in them
            qb.orderRaw("IFNULL("+ TaskDao.Properties.DayTourOrderNumber.columnName +", 99999) ASC, "+ TaskDao.Properties.SequenceNumber.columnName+ " ASC");

            tasks = qb.list();
            long end = System.currentTimeMillis();
        } else {
            tasks = getAllTasksWithStatusesAndFilter(taskStatuses, taskMarks, currentBoundingBox, currentFilter);
            long end = System.currentTimeMillis();
        }

        // Narrowing is done in Java because the SQL status group is an OR. For example, with only
        // RUNNING requested and IS_WORKED_BY_MASTER marked, a FINISHED task worked by master
        // passes the SQL query and is removed here.
        tasks = removeTaskswithWrongStatus(taskStatuses, tasks);

        if(CustomerIdentification.isAnySZTaskset()){
            List<String> keywords = new ArrayList<String>();
            // Only the V2 taskset with a filter set passes SZ filter value 1 on to the group
            // completion. Otherwise the empty list leaves that step unfiltered.
            if(CustomerIdentification.isSZV2Taskset() && this.currentFilter != null) {
                keywords = extractKeywords(currentFilter.getSzFilter(1));
            }

            // Replaces the list. Cover and uncover tasks are kept as they are, and every other
            // task is replaced by all tasks on the partfields of its group.
            tasks = completeHeadBodyPartfieldGroups(tasks,taskMarks,currentBoundingBox, keywords);

            if(!taskStatuses.contains(TaskStatus.CANCELED)){
                // Canceled tasks are collected first and removed afterwards, because removing them
                // inside the for-each loop would throw ConcurrentModificationException.
                List<Task> toBeRemoved = new ArrayList<>();
                for(Task t : tasks){
                    if(t.getStatusEnum() == TaskStatus.CANCELED){
                        toBeRemoved.add(t);
                    }
                }
                tasks.removeAll(toBeRemoved);
            }

        }


        return  tasks;
    }

    /**
     * Keeps tasks whose integer status appears in taskStatuses and preserves their order. An empty
     * status list yields an empty result.
     */
    private List<Task> removeTaskswithWrongStatus(List<TaskStatus> taskStatuses, List<Task> tasks) {
        List<Task> cleanTasks = new ArrayList<>();
        List<Integer> statusIntegers = new ArrayList<>();
        for(TaskStatus taskStatus : taskStatuses){
            statusIntegers.add(TaskStatus.toInt(taskStatus));
        }

        for(Task task : tasks){
            if(statusIntegers.contains(task.getStatus())){
                cleanTasks.add(task);
            }
        }
        return cleanTasks;
    }

    public Filter getFilter(){
        return  currentFilter;
    }

    /**
     * Later queries fall back to status-only filtering; the filter stored in shared preferences is
     * not touched.
     */
    public void resetFilter(){
        currentFilter = null;
    }

    /**
     * Takes effect on the next getTasksMatchingCurrentFilter call, for both conditions and sort
     * order. It is not persisted until storeCurrentFilterInSharedPrefs is called.
     */
    public void setFilter(Filter filter) {
        currentFilter = filter;
    }

    /**
     * Each non-empty Filter field adds one condition, ANDed with the status query from
     * getQueryBuilderForStatuses. Partfield columns are addressed as J1 and Customer columns as
     * J2, the aliases greenDAO gives the first and second join. The Partfield join in
     * getQueryBuilderForStatuses must therefore stay the first join.
     */
    public List<Task> getAllTasksWithStatusesAndFilter(List<TaskStatus> taskStatuses, List<TaskMark> taskMarks, BoundingBox boundingBox, Filter filter) {
        QueryBuilder<Task> qb = getQueryBuilderForStatuses(taskStatuses, taskMarks, boundingBox);

        // Exact match of the sequence-number column against the filter's text value.
        if(isNotEmpty(filter.getTaskSequenceNumber())) {
            qb.where(TaskDao.Properties.SequenceNumber.eq(filter.getTaskSequenceNumber()));
        }

        // Repeats the day-tour condition already added in getQueryBuilderForStatuses; ANDing it a
        // second time leaves the result unchanged.
        if(MyApplicationContext.getInstance().getSharedPreferencesHandler().isShowOnlyDayTourTasksInListAndMap() &&
                ! MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode()) {
            qb.where(TaskDao.Properties.DayTourOrderNumber.isNotNull());
        }

        if (isNotEmpty(filter.getCustomerDescription())) {
            // Second join, so the Customer table gets the alias J2 used in the conditions below.
            qb.join(TaskDao.Properties.CustomerIdRef, Customer.class, CustomerDao.Properties.IdRef);

            List<WhereCondition> orConditions = new ArrayList<>();
            // A keyword matches when it occurs in the customer's description or first name, both
            // compared in lower case. For example, "ab, cd" gives two alternatives, each itself an
            // OR over both columns.
            for (String keyword : extractKeywords(filter.getCustomerDescription())) {
                // Doubling apostrophes keeps a keyword such as it's inside the single-quoted SQL
                // literal.
                String keywordWithEscapedApostrophe = getKeywordWithEscapedApostropheForSQLStatement(keyword);
                orConditions.add ( qb.or(
                        new WhereCondition.StringCondition("LOWER(J2." + CustomerDao.Properties.Description.columnName + ") LIKE '%" + keywordWithEscapedApostrophe.toLowerCase() + "%'"),
                        new WhereCondition.StringCondition("LOWER(J2." + CustomerDao.Properties.Firstname.columnName + ") LIKE '%" + keywordWithEscapedApostrophe.toLowerCase() + "%'")
                ));
            }
            addOrConditionsToQueryBuilder(qb, orConditions);
        }


        if (isNotEmpty(filter.getCropType())) { // when crop type is "Mais", fields with crop type "Maispflanzgut" also match
            List<WhereCondition> orConditions = new ArrayList<>();
            for (String keyword : extractKeywords(filter.getCropType())) {
                String keywordWithEscapedApostrophe = getKeywordWithEscapedApostropheForSQLStatement(keyword);
                orConditions.add(new WhereCondition.StringCondition("J1.\"" + PartfieldDao.Properties.CropTypeName.columnName + "\"" + " LIKE '%" + keywordWithEscapedApostrophe + "%'"));
            }
            addOrConditionsToQueryBuilder(qb, orConditions);
        }


        if (isNotEmpty(filter.getKeyword())) {
            List<WhereCondition> orConditions = new ArrayList<>();
            for (String keyword : extractKeywords(filter.getKeyword())) {
                String keywordWithEscapedApostrophe = getKeywordWithEscapedApostropheForSQLStatement(keyword);
                orConditions.add(new WhereCondition.StringCondition("J1.\"" + PartfieldDao.Properties.Keywords.columnName + "\" LIKE '%" + keywordWithEscapedApostrophe + "%'"));
            }
            addOrConditionsToQueryBuilder(qb, orConditions);
        }

        if (isNotEmpty(filter.getFieldName())) {
            List<WhereCondition> orConditions = new ArrayList<>();
            for (String keyword : extractKeywords(filter.getFieldName())) {
                String keywordWithEscapedApostrophe = getKeywordWithEscapedApostropheForSQLStatement(keyword);
                orConditions.add(new WhereCondition.StringCondition("J1.\"" + PartfieldDao.Properties.Description.columnName + "\"" + " LIKE '%" + keywordWithEscapedApostrophe + "%'"));
            }
            addOrConditionsToQueryBuilder(qb, orConditions);
        }

        if (isNotEmpty(filter.getTaskDescription())) {
            List<WhereCondition> orConditions = new ArrayList<>();
            for (String keyword : extractKeywords(filter.getTaskDescription())) {
                // The task description goes through greenDAO's like() with a bound value, so no
                // apostrophe escaping is needed here.
                orConditions.add(TaskDao.Properties.Description.like("%" + keyword + "%"));
            }
            addOrConditionsToQueryBuilder(qb, orConditions);
        }

        SpcMeasureFilterData spcMeasureFilterData = filter.getSpcSpcMeasureFilterData();
        if(spcMeasureFilterData != null && !spcMeasureFilterData.isEmpty()){
            // Keeps partfields whose last SPC measure id equals the given id exactly.
            if(spcMeasureFilterData.getMeasureId() != null && !spcMeasureFilterData.getMeasureId().isEmpty()){
                qb.where(new WhereCondition.StringCondition("J1." + PartfieldDao.Properties.LastSpcMeasureId.columnName + " = '" + getKeywordWithEscapedApostropheForSQLStatement(spcMeasureFilterData.getMeasureId()) + "'"));
            }
            // A negative daysSinceDone turns the age condition off. A value of 0 keeps partfields
            // last measured before now.
            if(spcMeasureFilterData.getDaysSinceDone() >= 0){
                // The (long) cast makes the product 64-bit; in int arithmetic 25 days
                // (2,160,000,000 ms) would already exceed Integer.MAX_VALUE. For example, 3 days
                // subtracts 259,200,000 ms from now.
                long milliseconds = System.currentTimeMillis() - (spcMeasureFilterData.getDaysSinceDone() * (long) FACTOR_DAYS_TO_MILLIS);
                // Keeps partfields whose last measure is older than the cutoff. A NULL date makes
                // the comparison unknown, so such partfields are excluded.
                qb.where(new WhereCondition.StringCondition("J1." + PartfieldDao.Properties.LastSpcMeasureDate.columnName + " < " + milliseconds));
            }
        }


        // SZ filters are keyed by filter index, and index n targets the task column
        // SZ_FILTER_VALUEn.
        SparseArray<String> szFilters = filter.getsZFilters();
        if(hasValidFilter(szFilters)){
            addSzFilter(qb, szFilters);
        }

        // This is the ordering which is used to display the tasks in the user-chosen order
        // The nulls at the end are used if the user is not yet in the Day Tour Mode, yet the tasks have sequence numbers stored in them
        qb.orderRaw("IFNULL("+ TaskDao.Properties.DayTourOrderNumber.columnName +", 99999) ASC, "+ TaskDao.Properties.SequenceNumber.columnName+ " ASC");

        // Date bounds are inclusive and compared in epoch milliseconds. Adding them after orderRaw
        // works because greenDAO assembles WHERE and ORDER BY separately when list() runs.
        if (isNotEmpty(filter.getStartDateFrom())) {
            qb = qb.where(TaskDao.Properties.Startdate.ge(filter.getStartDateFrom().getTime()));
        }
        if (isNotEmpty(filter.getStartDateTo())) {
            qb = qb.where(TaskDao.Properties.Startdate.le(filter.getStartDateTo().getTime()));
        }

        List<Task> tasks = qb.list();

        long afterTaskList = System.currentTimeMillis();

        long end = System.currentTimeMillis();

        return tasks;
    }

    /**
     * Each index with keywords becomes a parenthesised OR group on its column, and the groups are
     * ANDed into one raw condition. For example, {1: "a,b", 3: "c"} gives "(( LOWER(
     * SZ_FILTER_VALUE1) LIKE '%a%' OR LOWER( SZ_FILTER_VALUE1) LIKE '%b%')) AND (( LOWER(
     * SZ_FILTER_VALUE3) LIKE '%c%'))".
     */
    private void addSzFilter(QueryBuilder<Task> qb, SparseArray<String> szFilters) {

        SparseArray<List<String>> listOfFilters = new SparseArray<>();
        for(int i = 0 ; i < szFilters.size(); i++){
            int index = szFilters.keyAt(i);
            listOfFilters.put(index, extractKeywords(szFilters.get(index)));
        }

        StringBuilder sb = new StringBuilder();

        int filtersAdded = 0;
        for(int i = 0; i < listOfFilters.size(); i++){
            int key = listOfFilters.keyAt(i);
            List<String> filterKeyWords = listOfFilters.get(key);
            // Indices whose value held only commas or blanks are skipped, and the AND separator is
            // written only between groups that were actually added.
            if(! filterKeyWords.isEmpty()) {
                if (filtersAdded > 0) {
                    sb.append(" AND ");
                }
                sb.append("(");
                sb.append(getFilterSubWhere(filterKeyWords, key));
                sb.append(")");
                filtersAdded++;
            }
        }
        // When every keyword list was empty, no condition is added at all rather than an empty
        // string condition.
        if (filtersAdded > 0) {
            qb.where(new WhereCondition.StringCondition(sb.toString()));
        }
    }

    /**
     * Returns true as soon as any index holds a non-blank value. An empty array or all-blank
     * values give false, and callers then skip addSzFilter.
     */
    private boolean hasValidFilter(SparseArray<String> szFilters) {
        for(int i = 0; i < szFilters.size(); i++){
            int key = szFilters.keyAt(i);
            String value = szFilters.get(key);
            if(value != null && ! value.trim().isEmpty()){
                return true;
            }
        }
        return false;
    }

    /**
     * Lower-cases both the column and the keyword, so matching ignores case. Callers only pass
     * non-empty keyword lists here.
     */
    private String getFilterSubWhere(List<String> keywords, int index) {

        String filterQuery = "(";

        int filterCount = 0;

        for(String filterKeyWord : keywords) {

            if (filterCount > 0) {
               filterQuery += " OR";
            }

            String sqlFilterSubStatement = " LOWER( SZ_FILTER_VALUE" + index + ")";
            filterQuery += sqlFilterSubStatement + " LIKE '%" + getKeywordWithEscapedApostropheForSQLStatement(filterKeyWord).toLowerCase() + "%'";
            filterCount ++;
        }

        filterQuery += ")";

        return filterQuery;
    }


    /**
     * Doubles each apostrophe, which is how SQL writes one inside a single-quoted literal; for
     * example, it's becomes it''s.
     */
    private String getKeywordWithEscapedApostropheForSQLStatement(String keywordWithEscapedApostropheForSQLStatement) {
        return keywordWithEscapedApostropheForSQLStatement.replace("'", "''");
    }

    /**
     * Rectangle overlap test: the area and a partfield's extent intersect when, on both axes, each
     * one's maximum is not below the other's minimum. For example, box latitudes 50..51 and field
     * latitudes 50.9..51.2 overlap, since 51 >= 50.9 and 50 <= 51.2.
     */
    private void addBoundingBoxIntersectionCondition(BoundingBox currentBoundingBox, QueryBuilder<Task> qb) {
        qb.where(
                qb.and(
                        new WhereCondition.StringCondition(currentBoundingBox.maxPointLatitude + " >= " + PartfieldDao.Properties.MinPointLatitude.columnName),
                        new WhereCondition.StringCondition(currentBoundingBox.minPointLatitude + " <= " + PartfieldDao.Properties.MaxPointLatitude.columnName),
                        new WhereCondition.StringCondition(currentBoundingBox.maxPointLongitude + " >= " + PartfieldDao.Properties.MinPointLongitude.columnName),
                        new WhereCondition.StringCondition(currentBoundingBox.minPointLongitude + " <= " + PartfieldDao.Properties.MaxPointLongitude.columnName)
                )
        );
    }


    /**
     * Intersection where null means no restriction. A null side returns the other set instance as
     * it is, and two nulls return null.
     */
    Set<String> mergeIdSetsAND(Set<String> set1, Set<String> set2) {
        if (set1 == null) {
            return set2;
        }
        if (set2 == null) {
            return set1;
        }

        Set<String> set3 = new HashSet<>();
        for (String s1 : set1) {
            if (set2.contains(s1)) {
                set3.add(s1);
            }
        }
        return set3;
    }

    /**
     * Partfield IdRefs whose description contains fieldName as a substring, passed as a bound
     * parameter. The cursor is read fully and then closed.
     */
    private Set<String> getAllPartFieldIdsForFieldName(String fieldName) {
        Cursor cur = dao.getDatabase().rawQuery(
                "SELECT "+ PartfieldDao.Properties.IdRef.columnName +" FROM PARTFIELD WHERE " + PartfieldDao.Properties.Description.columnName +" like ?" , new String[]{"%" + fieldName + "%"});
        Set<String> ids = new HashSet<>(cur.getCount());
        while(cur.moveToNext()) {
            ids.add(cur.getString(0));
        }
        cur.close();
        return ids;
    }

    /**
     * Same lookup as getAllPartFieldIdsForFieldName, matching on the crop type name instead.
     */
    private Set<String> getAllPartFieldIdsForCropTypeName(String cropTypeName) {
        Cursor cur = dao.getDatabase().rawQuery(
                "SELECT "+ PartfieldDao.Properties.IdRef.columnName +" FROM PARTFIELD WHERE " + PartfieldDao.Properties.CropTypeName.columnName +" like ?" , new String[]{"%" + cropTypeName + "%"});
        Set<String> ids = new HashSet<>(cur.getCount());
        while(cur.moveToNext()) {
            ids.add(cur.getString(0));
        }
        cur.close();
        return ids;
    }

    /**
     * Extends a task list to whole SZ partfield groups. Partfields sharing a compound id from
     * getCompoundId form a group, and every task on any partfield of a group reached from a listed
     * task is returned, subject to the status query's other conditions. Each step logs its
     * duration under LOGTAG.
     */
    private List<Task> completeHeadBodyPartfieldGroups(List<Task> tasks, List<TaskMark> taskMarks, BoundingBox currentBoundingBox, List<String> keywords) {
        List<Task> completedTasks = new ArrayList<>();
        long start0 = System.currentTimeMillis();
        // Builds the group index once from all partfields, so the lookups below are map hits.
        // Partfields without a compound id belong to no group.
        List<Partfield> allParts = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getAllPartfields();
        HashMap<String, List<Partfield>> compoundIdsParts = new HashMap<>(allParts.size());
        for (Partfield partfield : allParts) {
            String id = getCompoundId(partfield);
            if (id != null) {
                List<Partfield> entries = compoundIdsParts.get(id);
                if (entries == null) {
                    entries = new ArrayList<>();
                    compoundIdsParts.put(id, entries);
                }
                entries.add(partfield);
            }
        }

        long delta0 = System.currentTimeMillis() - start0;
        Log.d(LOGTAG, "completeHeadBodyPartfieldGroups 0 : " + delta0 + "ms");

        long start1 = System.currentTimeMillis();

        List<Partfield> startPartfields = new ArrayList<>(); // partfields of the tasks that are neither cover nor uncover tasks
        for (Task t : tasks) {
            // Cover and uncover tasks are recognised by comparing the description with the
            // SZProcessType value, ignoring case and surrounding whitespace.
            if (t.getDescription().toLowerCase().trim().equals(SZProcessType.COVER.getValue().toLowerCase().trim())
                    || t.getDescription().toLowerCase().trim().equals(SZProcessType.UNCOVER.getValue().toLowerCase().trim())) {
                completedTasks.add(t);
                continue;
            }

            // A task whose partfield cannot be found is left out of the result, since only the
            // partfield-based query below brings tasks back.
            Partfield p = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getPartfieldByIdRef(t.getPartfieldIdRef());
            if (p != null) {
                startPartfields.add(p);
            }
        }

        long delta1 = System.currentTimeMillis() - start1;
        Log.d(LOGTAG, "completeHeadBodyPartfieldGroups 1 : " + delta1 + "ms");


        // Keyed by IdRef, so each partfield appears once in the IN list however many tasks or
        // groups lead to it.
        HashMap<String, Partfield> resultPartfieldList = new HashMap<>();
        for (Partfield p : startPartfields) {
            resultPartfieldList.put(p.getIdRef(), p);
        }


        long start2 = System.currentTimeMillis();
        // bodyToFind collects every member of each reached group, including members already in the
        // result, for the second pass.
        List<Partfield> bodyToFind = new ArrayList<>();
        for (Partfield startPart : startPartfields) { // foreach start-field
            String id = getCompoundId(startPart);
            if (id != null) {
                List<Partfield> entries = compoundIdsParts.get(id);
                if (entries != null) {
                    for (Partfield f : entries) {
                        if (!resultPartfieldList.containsKey(f.getIdRef())) {
                            if (! "0".equals(f.getSzExternalFieldNoRef())) { // do not add bodies which have the "0" external field ref
                                resultPartfieldList.put(f.getIdRef(), f); // add new partfield
                            }
                        }

                        bodyToFind.add(f); // add partfield which will be rescanned for more group partfields
                    }
                }
            }
        }
        long delta2 = System.currentTimeMillis() - start2;
        Log.d(LOGTAG, "completeHeadBodyPartfieldGroups 2 : " + delta2 + "ms");



        long start3 = System.currentTimeMillis();
        // Second pass: for each collected member, looks up its group again and adds any member
        // still missing from the result.
        for (Partfield startPart : bodyToFind) {
            String id = getCompoundId(startPart);
            if (id != null) {
                List<Partfield> entries = compoundIdsParts.get(id);
                if (entries != null) {
                    for (Partfield f : entries) {
                        if (!resultPartfieldList.containsKey(f.getIdRef())) // add new partfield
                            resultPartfieldList.put(f.getIdRef(), f);
                    }
                }
            }
        }
        long delta3 = System.currentTimeMillis() - start3;
        Log.d(LOGTAG, "completeHeadBodyPartfieldGroups 3 : " + delta3 + "ms");

        long start4 = System.currentTimeMillis();

        SparseArray<String> szFilters = new SparseArray<>();

        // The keywords list is changed in place: "9" is appended and the list is joined with
        // commas. For example, [a, b] becomes "a,b,9", which getTasksForFields splits again into
        // three OR alternatives on SZ_FILTER_VALUE1.
        if(! keywords.isEmpty()) {
            keywords.add("9");
            String filterSZKeyword = "";
            for (String keyword : keywords) {
                filterSZKeyword += keyword + ",";
            }
            if(filterSZKeyword.length() > 0){
                filterSZKeyword = filterSZKeyword.substring(0, filterSZKeyword.length() - 1);
            }

            if(filterSZKeyword.length() > 0) {
                szFilters.put(1, filterSZKeyword);
            }
        }



        // Builds a quoted, comma-separated IdRef list such as 'P1','P2' for the IN clause. The
        // trailing comma is removed, and the query is skipped when no partfield was reached.
        StringBuilder sb = new StringBuilder();
        for (Partfield p : resultPartfieldList.values()) {
            sb.append('\'');
            sb.append(p.getIdRef());
            sb.append('\'');
            sb.append(',');
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
            // Runs through the productive factory's task DAO with TaskStatus.getAll(), so group
            // tasks of every status come back, canceled ones included. The same marks and bounding
            // box apply.
            List<Task> mappedTasks = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTasksForFields(sb.toString(), TaskStatus.getAll(), taskMarks, currentBoundingBox, szFilters);
            completedTasks.addAll(mappedTasks);
        }

        long delta4 = System.currentTimeMillis() - start4;
        Log.d(LOGTAG, "completeHeadBodyPartfieldGroups 4 : " + delta4 + "ms");

        long start5 = System.currentTimeMillis();

        // Tasks with a day-tour number come first, in ascending order. Unnumbered tasks follow, by
        // start date when the current filter asks for STARTDATE sorting and by sequence number
        // otherwise, which matches the IFNULL ordering of the SQL queries.
        Collections.sort(completedTasks, new Comparator<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                if (lhs.getDayTourOrderNumber() == null && rhs.getDayTourOrderNumber() == null) {
                    if(currentFilter != null && currentFilter.getSortingType() == Filter.SortingType.STARTDATE){
                        return compareStartDate(lhs, rhs);
                    }
                    return  lhs.getSequenceNumber() - rhs.getSequenceNumber();
                }

                if (lhs.getDayTourOrderNumber() == null) {
                    return 1;
                }
                if (rhs.getDayTourOrderNumber() == null) {
                    return -1;
                }

                return lhs.getDayTourOrderNumber() - rhs.getDayTourOrderNumber();

            }

            // Tasks with a start date come before those without, and ties or two missing dates
            // fall back to sequence number. The long difference is mapped to -1 or 1 because a
            // millisecond difference can exceed the int range.
            private int compareStartDate(Task lhs, Task rhs) {
                if(lhs.getStartdate() == null || rhs.getStartdate() == null){
                    if(lhs.getStartdate() != null){
                        return -1;
                    } else if(rhs.getStartdate() != null){
                        return 1;
                    } else {
                        return lhs.getSequenceNumber() - rhs.getSequenceNumber();
                    }
                }

                long differentialLong = lhs.getStartdate() - rhs.getStartdate();

                if(differentialLong == 0){
                    return lhs.getSequenceNumber() - rhs.getSequenceNumber();
                }else if(differentialLong < 0){
                    return -1;
                } else {
                    return 1;
                }

            }
        });

        long delta5 = System.currentTimeMillis() - start5;
        Log.d(LOGTAG, "completeHeadBodyPartfieldGroups 5 : " +  delta5  + "ms");

        return completedTasks;
    }

    /**
     * Group key built from the SZ external field number and the SZ customer id; for example, "17"
     * and "C5" give "17#C5". It is null when either value is null or empty or the field number is
     * "0", so such partfields never form groups.
     */
    private String getCompoundId(Partfield p) {
        String szExtFieldRef = p.getSzExternalFieldNoRef();
        String szCustomerId = p.getSzCustomerId();
        if (szExtFieldRef != null && !"".equals(szExtFieldRef) && !"0".equals(szExtFieldRef) &&
                szCustomerId != null && !"".equals(szCustomerId)) {
            return szExtFieldRef + '#' + szCustomerId;
        }
        return null;
    }

    /**
     * Blank strings count as empty; for example, "  " gives false.
     */
    private static boolean isNotEmpty(String s) {
        return s != null && !s.trim().equals("");
    }

    /**
     * Base query for every list path: tasks joined to their Partfield, optionally limited to the
     * map area. One OR group covers status equality, the selected marks and the SZ slave rule.
     * This group is ANDed with the day-tour, constricted-list and loading-finished preference
     * conditions, which are read again on every call.
     */
    private QueryBuilder<Task> getQueryBuilderForStatuses(List<TaskStatus> taskStatuses, List<TaskMark> taskMarks, BoundingBox currentBoundingBox) {

        // Filterung der Tasks nach Statusliste
        QueryBuilder<Task> qb = dao.queryBuilder();

        // Inner join, so tasks whose partfield row is absent never appear. It must be the first
        // join, because conditions here and in getAllTasksWithStatusesAndFilter address the
        // partfield as J1.
        qb.join(TaskDao.Properties.PartfieldIdRef, Partfield.class, PartfieldDao.Properties.IdRef);

        if (currentBoundingBox != null) {
            addBoundingBoxIntersectionCondition(currentBoundingBox, qb);
        }

        List<WhereCondition> orConditions = new ArrayList<>();
        for (TaskStatus taskStatus : taskStatuses) {
            orConditions.add(TaskDao.Properties.Status.eq(TaskStatus.toInt(taskStatus)));
        }

        // With the day-tour-only preference on and editing mode off, only tasks that hold a
        // day-tour number are listed.
        if(MyApplicationContext.getInstance().getSharedPreferencesHandler().isShowOnlyDayTourTasksInListAndMap() &&
                ! MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode()) {
            qb.where(TaskDao.Properties.DayTourOrderNumber.isNotNull());
        }

        // Marks widen the status OR group rather than narrowing it; a null list adds nothing.
        if(taskMarks != null) {
            if (taskMarks.contains(TaskMark.IS_CLAIMED_BY_PARTNER)) {
                // Claimed by a partner means the claim id is present, not "0" and not this
                // terminal's own id.
                orConditions.add(qb.and(TaskDao.Properties.IdOfClaimingVehicle.isNotNull(),
                                TaskDao.Properties.IdOfClaimingVehicle.notEq("0"),
                                TaskDao.Properties.IdOfClaimingVehicle.notEq(AppStatus.getInstance().getTerminalId())
                        )
                );
            }

            if (taskMarks.contains(TaskMark.IS_WORKED_BY_MASTER)) {
                orConditions.add(TaskDao.Properties.IsWorkedByMaster.eq(1));
            }

            if (taskMarks.contains(TaskMark.IS_WORKED_BY_PARTNER)) {
                orConditions.add(TaskDao.Properties.IsWorkedByPartner.eq(1));
            }
        }

        // Unmodified tasks on SZ slave fields (Verbundschlag)
        if (! taskStatuses.contains(TaskStatus.FINISHED)) {
            // Raw SQL because the condition spans both tables, with J1 as the partfield and T as
            // the task. Such a task is matched whatever its status, until updateTaskStatus sets
            // its user-changed flag.
            orConditions.add(new WhereCondition.StringCondition(
                    "(J1.\"" + PartfieldDao.Properties.SzRank.columnName + "\"=\'" + SZFieldRank.SLAVE.getValue() + "\' " +
                            "AND T.\"" + TaskDao.Properties.HasUserChangedStatus.columnName + "\"=0)"
            ));
        }

        // If taskStatuses is empty and nothing else was added, no status condition applies at all.
        addOrConditionsToQueryBuilder(qb, orConditions);

        // Constricted mode keeps only tasks claimed by any vehicle, worked by master, or finished
        // within the last 15 minutes, ANDed with all conditions above.
        if (MyApplicationContext.getSharedPreferencesHandler().isConstrictedTaskList()) {
            WhereCondition isClaimedNotNull = TaskDao.Properties.IdOfClaimingVehicle.isNotNull();
            WhereCondition isClaimedNotZero = TaskDao.Properties.IdOfClaimingVehicle.notEq("0");
            WhereCondition isWorkedByMasterNotNull = TaskDao.Properties.IsWorkedByMaster.isNotNull();
            WhereCondition isWorkedByMasterIsOne = TaskDao.Properties.IsWorkedByMaster.eq(1);
            qb.whereOr(
                    qb.and(
                            isClaimedNotNull, isClaimedNotZero
                    )
                    ,
                    qb.and(
                            isWorkedByMasterNotNull, isWorkedByMasterIsOne
                    ),

                    qb.and(
                            TaskDao.Properties.Status.eq(TaskStatus.FINISHED.getValue()),
                            TaskDao.Properties.FinishedTimeStamp.ge(System.currentTimeMillis() - SHOW_STOPPED_TASKS_AT_RESTRICTED_MODE_BOUNDARY)
                    )
            );
        }

        // Unless the preference asks for them, tasks whose loading-finished flag holds any value
        // other than 0 or NULL are hidden.
        if(! MyApplicationContext.getSharedPreferencesHandler().displayNzLoadingFinishedTasks()){
            qb.whereOr(
                    TaskDao.Properties.NzIsLoadingFinished.eq(0),
                    TaskDao.Properties.NzIsLoadingFinished.isNull()
            );

        }

        return  qb;
    }

    /**
     * Adds the list as one OR group. greenDAO's whereOr takes two conditions plus varargs, so for
     * three or more the whole list is passed again as the varargs; repeating the first two inside
     * an OR does not change the result. An empty list adds nothing.
     */
    private void addOrConditionsToQueryBuilder(QueryBuilder<Task> qb, List<WhereCondition> conditionList){
        if(conditionList.size() == 1){
            qb.where(conditionList.get(0));
        } else if(conditionList.size() == 2){
            qb.whereOr(conditionList.get(0), conditionList.get(1));
        } else if (conditionList.size() > 2) {
            qb.whereOr(
                    conditionList.get(0),
                    conditionList.get(1),
                    conditionList.toArray(new WhereCondition[conditionList.size()])
            );
        }
    }

    /**
     * AND counterpart of addOrConditionsToQueryBuilder. where takes one condition plus varargs,
     * and repeating the first condition inside the AND leaves the result unchanged.
     */
    private void addAndConditionsToQueryBuilder(QueryBuilder<Task> qb, List<WhereCondition> conditionList){
        if(conditionList.size() == 1){
            qb.where(conditionList.get(0));
        } else if(conditionList.size() == 2){
            qb.where(conditionList.get(0), conditionList.get(1));
        } else if (conditionList.size() > 2) {
            qb.where(
                    conditionList.get(0),
                    conditionList.toArray(new WhereCondition[conditionList.size()])
            );
        }
    }

    /**
     * A null id returns null without querying, and unique() gives null when no row matches.
     */
    public Task getTaskByIdRef(String taskIdRef) {
        if(taskIdRef == null) {
            return null;
        }
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(TaskDao.Properties.IdRef.eq(taskIdRef));
        return qb.unique();
    }

    public List<Task> getTasksByPartfieldIdRef(String partfieldIdRef) {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(TaskDao.Properties.PartfieldIdRef.eq(partfieldIdRef));
        return qb.list();
    }

    /**
     * partfieldIds must already be an SQL list of quoted ids, such as 'P1','P2', because it is
     * inserted into the IN clause as it stands.
     */
    public List<String> getTasksIdsByPartfieldIds(String partfieldIds) {
        Cursor cur = dao.getDatabase().rawQuery("SELECT "+ TaskDao.Properties.IdRef.columnName +" FROM TASK WHERE " + TaskDao.Properties.PartfieldIdRef.columnName+" IN (" + partfieldIds + ")" , null);
        List<String> ids = new ArrayList<String>(cur.getCount());
        while(cur.moveToNext()) {
            ids.add(cur.getString(0));
        }
        cur.close();
        return ids;
    }

    /**
     * Set overload, using greenDAO's in() condition with bound values instead of a prebuilt
     * string.
     */
    public List<Task> getTasksByPartfieldIdRef(Set<String> partfieldIdRefs) {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(TaskDao.Properties.PartfieldIdRef.in(partfieldIdRefs));
        return qb.list();
    }

    /**
     * fieldIds is the quoted list built by completeHeadBodyPartfieldGroups. The status query,
     * marks and bounding box still apply, plus the SZ filters when any of them is non-blank.
     */
    private List<Task> getTasksForFields(String fieldIds, List<TaskStatus> taskStatuses, List<TaskMark> taskMarks, BoundingBox currentBoundingBox, SparseArray<String> szFilters) {

        QueryBuilder<Task> qb = getQueryBuilderForStatuses(taskStatuses, taskMarks, currentBoundingBox);

        qb.where(new WhereCondition.StringCondition(TaskDao.Properties.PartfieldIdRef.columnName + " IN (" + fieldIds + ")"));

        if(hasValidFilter(szFilters)){
            addSzFilter(qb,szFilters);
        }

        return qb.list();
    }

    public long getCount() {
        QueryBuilder<Task> qb = dao.queryBuilder();
        return qb.count();
    }

    /**
     * Counts tasks whose IdRef starts with TSK-.
     */
    public long getCountManuallyCreated() {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(TaskDao.Properties.IdRef.like("TSK-%"));
        return qb.count();
    }

    /**
     * First RUNNING task in database order, or null; any further running tasks are ignored.
     */
    public Task getActiveTask() {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(TaskDao.Properties.Status.eq(TaskStatus.toInt(TaskStatus.RUNNING)));
        List<Task> tl = qb.list();
        if (tl == null || tl.isEmpty()) {
            return null;
        } else {
            return tl.get(0);
        }
    }

    /**
     * First task flagged as worked by master, or null when there is none.
     */
    public Task getMasterTask() {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(TaskDao.Properties.IsWorkedByMaster.eq(1));
        List<Task> tl = qb.list();
        if (tl == null || tl.isEmpty()) {
            return null;
        } else {
            return tl.get(0);
        }
    }

    /**
     * First task claimed by this terminal's id, or null.
     */
    public Task getTaskClaimedByMe() {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(TaskDao.Properties.IdOfClaimingVehicle.eq(AppStatus.getInstance().getTerminalId()));
        List<Task> tl = qb.list();
        if (tl == null || tl.isEmpty()) {
            return null;
        }
        return tl.get(0);
    }

    /**
     * Uses the same three claim conditions as the IS_CLAIMED_BY_PARTNER mark, ANDed by where().
     */
    public List<Task> getAllTasksClaimedByOthers() {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(
                TaskDao.Properties.IdOfClaimingVehicle.isNotNull(),
                TaskDao.Properties.IdOfClaimingVehicle.notEq("0"),
                TaskDao.Properties.IdOfClaimingVehicle.notEq(AppStatus.getInstance().getTerminalId())
        );
        return qb.list();
    }

    /**
     * Highest day-tour number in use, or null when no task has one.
     */
    public Integer getLastDayTourNumber(){

        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(TaskDao.Properties.DayTourOrderNumber.isNotNull())
                .orderDesc(TaskDao.Properties.DayTourOrderNumber)
                .limit(1);

        List<Task> tasks = qb.list();

        if(tasks.size() == 0){
            return null;
        } else {
            return tasks.get(0).getDayTourOrderNumber();
        }
    }


    /**
     * Inclusive range that accepts its bounds in either order; for example, (7, 3) is treated as
     * 3..7.
     */
    public List<Task> getAllTasksBetweenDayTourOrderNumbers(int start, int end){
        if(start > end){
            int middle = start;
            start = end;
            end = middle;
        }

        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(
                TaskDao.Properties.DayTourOrderNumber.isNotNull(),
                TaskDao.Properties.DayTourOrderNumber.ge(start),
                TaskDao.Properties.DayTourOrderNumber.le(end)
        );
        return qb.list();
    }

    public List<Task> getAllTaskWithDayTourNumber(){
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(TaskDao.Properties.DayTourOrderNumber.isNotNull());

        // order is necessary in order to get the tasks in the right order
        qb.orderAsc(TaskDao.Properties.DayTourOrderNumber);
        return qb.list();
    }

    /**
     * An unknown id is ignored without any error.
     */
    public void updateTaskStatus(String taskIdRef, TaskStatus taskStatus) {
        Task task = getTaskByIdRef(taskIdRef);
        if (task != null) {
            updateTaskStatus(task, taskStatus);
        }
    }

    /**
     * Also sets the user-changed flag, which takes the task out of the SZ slave rule in
     * getQueryBuilderForStatuses and makes isSzUnchangedVerbundschlag return false. The row is
     * written immediately.
     */
    public void updateTaskStatus(Task task, TaskStatus taskStatus) {
        task.setStatus(TaskStatus.toInt(taskStatus));
        task.setHasUserChangedStatus(true);
        update(task);
    }


    public void update(Task task) {
        dao.update(task);
    }

    /**
     * Reloads a Task object from its row. This is needed after the raw SQL updates below, which
     * change rows but not Task objects already held in memory.
     */
    public void refresh(Task task) {
        dao.refresh(task);
    }

    public void insertOrReplace(Task task) {
        dao.insertOrReplace(task);
    }

    public void delete(Task task) {
        dao.delete(task);
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    /**
     * Highest _id, or 0 on an empty table.
     */
    public long getLastId() {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.orderDesc(TaskDao.Properties._id);
        qb.limit(1);
        List<Task> twl = qb.list();
        if (twl == null || twl.isEmpty()) {
            return 0;
        }
        return twl.get(0).get_id();
    }


    /**
     * Java counterpart of the slave condition in getQueryBuilderForStatuses. It is true only for a
     * slave-ranked partfield with a task whose user-changed flag is false. A null argument gives
     * false, and a null flag logs an error and gives false.
     */
    public static boolean isSzUnchangedVerbundschlag(Task task, Partfield pf) {

        boolean isReturningTheRightValue = false;

        if (pf != null && task != null){

            if (task.getHasUserChangedStatus() == null){
                Log.e(ExtendedTaskDao.class.getName(), "task.getHasUserChangedStatus() is null !!!!");
                return false;
            }

            boolean isSZSlave = false;
            if (pf.getSzRankEnum() == SZFieldRank.SLAVE)
            {
                isSZSlave = true;
            }

            boolean hasUser = task.getHasUserChangedStatus();

            if ((isSZSlave) && (!hasUser))
            {
                isReturningTheRightValue = true;
            }

        }

        return isReturningTheRightValue;
    }


    /**
     * Counts rather than loads the rows whose description equals SZ_VERLADEN_STANDART_DESCRIPTION
     * exactly.
     */
    public boolean containsSzLoaderTask() {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(TaskDao.Properties.Description.eq(SZ_VERLADEN_STANDART_DESCRIPTION));
        long count = qb.count();
        return count > 0;
    }

    public List<Task> getTasksWorkedByPartner() {
        QueryBuilder<Task> qb = dao.queryBuilder();
        qb.where(TaskDao.Properties.IsWorkedByPartner.eq(1));
        return qb.list();
    }

    /**
     * Marks all running tasks as worked by master.
     */
    public void markAllRunningTasksAsWorkedByMaster() {
        // One raw UPDATE filtered on the RUNNING value, with the 1 passed as a bound parameter.
        String query = "update TASK set " + TaskDao.Properties.IsWorkedByMaster.columnName + " = ?  where " +
                TaskDao.Properties.Status.columnName + " == "+  TaskStatus.RUNNING.getValue();

        dao.getDatabase().execSQL(query, new Object[] { 1 });
    }

    /**
     * Rows with status column 2 or 3 get status 1 in one UPDATE, and HasUserChangedStatus is left
     * untouched.
     */
    public void setAllRunningOrPausedTasksToInitial() {
        String query = "update TASK set " + TaskDao.Properties.Status.columnName + " = ?  where " +
                TaskDao.Properties.Status.columnName + " == 2 OR " +
                TaskDao.Properties.Status.columnName + " == 3";

        dao.getDatabase().execSQL(query, new Object[] { 1 });
    }

    /**
     * Clears the claim on every row whose claim differs from the given id. Rows whose claim is
     * already NULL fail the != test in SQL and stay as they are.
     */
    public void unclaimAllNotClaimedBy(String idOfClaimingVehicle) {
        String query = "update TASK set " + TaskDao.Properties.IdOfClaimingVehicle.columnName + " = ? where " +
                TaskDao.Properties.IdOfClaimingVehicle.columnName + " != ? ";

        dao.getDatabase().execSQL(query, new Object[] {null, String.valueOf(idOfClaimingVehicle) });
    }

    /**
     * Distinct task descriptions containing input, ignoring case, sorted alphabetically and capped
     * at 20 entries.
     */
    public List<String> getDescriptionsLike(String input) {

        Cursor cursor = dao.getDatabase().query(true, "TASK", new String[] {
                        TaskDao.Properties.Description.columnName}, "LOWER(" + TaskDao.Properties.Description.columnName + ") LIKE ?", new String[]{"%" + input.toLowerCase() + "%"},
                null, null, TaskDao.Properties.Description.columnName + " ASC", "20");

        List<String> list = new ArrayList<>();
        while(cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }

        cursor.close();
        return list;
    }


    /**
     * Same lookup on the SZ filter column numbered filterIndex. Grouping by the value, on top of
     * DISTINCT, returns each value once.
     */
    public List<String> getFilterValuesLike(String input, int filterIndex) {

        Cursor cursor = dao.getDatabase().query(true, "TASK", new String[] {
                "SZ_FILTER_VALUE" + filterIndex}, "LOWER(" + "SZ_FILTER_VALUE" + filterIndex + ") LIKE ?", new String[]{"%" + input.toLowerCase() + "%"},
                "SZ_FILTER_VALUE" + filterIndex, null, "SZ_FILTER_VALUE" + filterIndex + " ASC", "20");

        List<String> list = new ArrayList<>();
        while(cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }

        cursor.close();
        return list;
    }

    /**
     * 86,400,000 milliseconds per day, multiplied as a long in the SPC age condition.
     */
    private static final int FACTOR_DAYS_TO_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * Splits on commas, trims each piece and drops empty ones; for example, " a, ,b," gives [a,
     * b]. Null, blank or comma-only input gives an empty list, which callers treat as no
     * condition.
     */
    public static List<String> extractKeywords(String keywords) {
        List<String> keywordsList = new ArrayList<>();

        if(keywords == null || "".equals(keywords.replace(",", "").trim())){
            return keywordsList;
        }

        String[] split = keywords.split(",");
        for(String word : split){
            String filterKeyword = word.trim();
            if(! "".equals(filterKeyword))
                keywordsList.add(filterKeyword);
        }

        return  keywordsList;
    }

    /**
     * Persists the current filter, which may be null after resetFilter.
     */
    public void storeCurrentFilterInSharedPrefs(){
        MyApplicationContext.getSharedPreferencesHandler().setFilter(currentFilter);
    }

    /**
     * A stored filter whose fields are all empty is ignored, and currentFilter stays as it was.
     */
    public void loadFilterFromSharedPrefs(){
        Filter filter = MyApplicationContext.getSharedPreferencesHandler().getFilter();
        if(filter != null && !filter.isEveryFieldEmpty()){
            setFilter(filter);
        }
    }

    /**
     *
     * @return the SZ filter labels 0...7 of the first task, with trailing empty labels (index 1...7) removed
     */
    public List<String> getOrderedFilterLabels(){
        Task  sampleTask = getFirstTask();
        List<String> filterLabels = new ArrayList<>();
        if (sampleTask == null) {
            return filterLabels;
        }

        filterLabels.add(sampleTask.getSzFilterLabel0());
        filterLabels.add(sampleTask.getSzFilterLabel1());
        filterLabels.add(sampleTask.getSzFilterLabel2());
        filterLabels.add(sampleTask.getSzFilterLabel3());
        filterLabels.add(sampleTask.getSzFilterLabel4());
        filterLabels.add(sampleTask.getSzFilterLabel5());
        filterLabels.add(sampleTask.getSzFilterLabel6());
        filterLabels.add(sampleTask.getSzFilterLabel7());

        // Trims from index 7 downwards and stops at the first non-empty label. Index 0 is never
        // removed, and blank labels between set ones stay. For example, labels set only at 0, 1
        // and 4 give a list of five entries.
        for(int i = 7 ; i > 0; i--){
            String label = filterLabels.get(i);
            if(label != null && !label.isEmpty()){
                break;
            }
            filterLabels.remove(i);
        }

        return  filterLabels;
    }

    /**
     * Date overload of isNotEmpty: any non-null date counts as set.
     */
    private boolean isNotEmpty(Date date) {
        return date != null;
    }
}
