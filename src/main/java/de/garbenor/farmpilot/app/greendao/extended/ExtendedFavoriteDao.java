/*
 * Stores favorites tied to the current login taken from AppStatus. Adding stamps the login name
 * onto the favorite, and the per-login listing filters by that same name, so both need a logged-in
 * user to do anything. The other methods read, update or delete rows regardless of login.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Favorite;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.FavoriteDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Collections;
import java.util.List;

public class ExtendedFavoriteDao
{
    public FavoriteDao dao;

    public ExtendedFavoriteDao(FavoriteDao dao) {
        this.dao = dao;
    }

    @Deprecated
    public List<Favorite> getAllFavorites() {
        QueryBuilder<Favorite> qb = dao.queryBuilder();
        AppStatus.getInstance().getLoginUserName();

        return qb.list();
    }

    /**
     * Without a login name the database is not queried and an empty list is returned.
     */
    public List<Favorite> getAllFavoritesForCurrentLogin() {
        QueryBuilder<Favorite> qb = dao.queryBuilder();
        String name = AppStatus.getInstance().getLoginUserName();

        if (name != null) {
            qb.where(FavoriteDao.Properties.Login.eq(name));
            return qb.list();
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Matches the row key _id; returns null when no favorite has it.
     */
    public Favorite getFavoriteById(long farmPilotId)
    {
        QueryBuilder<Favorite> qb = dao.queryBuilder();

        qb.where(FavoriteDao.Properties._id.eq(farmPilotId));

        return qb.unique();
    }

    public long getCount() {
        QueryBuilder<Favorite> qb = dao.queryBuilder();
        return qb.count();
    }

    /**
     * Returns the row id from insertOrReplace, or -1 when no login name is set, in which case
     * nothing is written and an error is logged.
     */
    public long addFavorite(Favorite fav){

        String loginUserName = AppStatus.getInstance().getLoginUserName();

        if (loginUserName != null) {
            fav.setLogin(loginUserName);
            return dao.insertOrReplace(fav);
        } else {
            Log.e(this.getClass().getSimpleName(),
                    "Favorite could not be saved to DB. Username not found");
        }

        return -1;
    }

    public void updateFavorite(Favorite fav) {
        dao.update(fav);
    }

    public void delete(Favorite favorite) {
        dao.delete(favorite);
    }

    public void deleteAll()
    {
        dao.deleteAll();
    }
}
