/*
 * Tracks KML files in the database, found either by row id or by URL hash. Display state lives in
 * the IsDisplayed and RenderOnCanvas columns, and the listing queries filter on them.
 * getIdsOfDisplayedFiles builds on getAllDisplayed and returns only the row ids.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlFile;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlFileDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ExtendedKmlFileDao
{
    public KmlFileDao dao;
    private static final String TAG = ExtendedKmlFileDao.class.getName();

    public ExtendedKmlFileDao(KmlFileDao dao) {
        this.dao = dao;
    }

    /**
     * Delete all kml files from the database
     */

    public void deleteAll() {
        dao.deleteAll();
    }

    public void delete(KmlFile kmlFile) {
        dao.delete(kmlFile);
    }

    /**
     * Looks the file up by hash first and does nothing when no row matches.
     */
    public void delete(String urlHash) {
        KmlFile kmlFile = get(urlHash);
        if (kmlFile != null) {
            dao.delete(kmlFile);
        }
    }

    /**
     * unique() returns null when no row has this hash.
     */
    public KmlFile get(String urlHash) {
        QueryBuilder<KmlFile> qb = dao.queryBuilder();

        qb.where(KmlFileDao.Properties.UrlHash.eq(urlHash));
        KmlFile result = qb.unique();

        return result;
    }
    public KmlFile get(Long id) {
        QueryBuilder<KmlFile> qb = dao.queryBuilder();

        qb.where(KmlFileDao.Properties._id.eq(id));
        KmlFile result = qb.unique();

        return result;
    }

    public List<KmlFile> getAll() {
        QueryBuilder<KmlFile> qb = dao.queryBuilder();
        return qb.list();
    }


    public List<KmlFile> getAllDisplayed() {
        QueryBuilder<KmlFile> qb = dao.queryBuilder();
        qb.where(KmlFileDao.Properties.IsDisplayed.eq(true));

        return qb.list();
    }

    /**
     * The two where calls are ANDed, so a row must be displayed and have RenderOnCanvas false.
     */
    public List<KmlFile> getAllDisplayedAndNotRenderdOnCanvas() {
        QueryBuilder<KmlFile> qb = dao.queryBuilder();

        qb.where(KmlFileDao.Properties.RenderOnCanvas.eq(false));
        qb.where(KmlFileDao.Properties.IsDisplayed.eq(true));

        return qb.list();
    }


    /**
     * The array length equals the number of displayed files and ids follow query order, e.g. three
     * displayed files give a three-element array and none gives an empty array.
     */
    public Long[] getIdsOfDisplayedFiles() {
        List<KmlFile> displayedFiles = getAllDisplayed();

        Long[] ids = new Long[displayedFiles.size()];

        int i = 0;

        for (KmlFile file: displayedFiles) {
            ids[i++] = file.get_id();
        }

        return ids;
    }

    public void insertOrReplace(KmlFile file)
    {
        dao.insertOrReplace(file);
    }

    public void update(KmlFile file) {
        dao.update(file);
    }


}
