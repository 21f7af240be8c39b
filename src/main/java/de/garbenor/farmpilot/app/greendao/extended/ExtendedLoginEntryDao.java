package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.LoginEntry;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.LoginEntryDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ExtendedLoginEntryDao {

    public LoginEntryDao dao;

    public ExtendedLoginEntryDao(LoginEntryDao loginEntryDao) {
        dao = loginEntryDao;
    }

    public List<LoginEntry> getLoginEntries() {
        return dao.queryBuilder().list();
    }

    /**
     * <p>Get the {@link LoginEntry} written specified by {@code userName}</p>
     *
     * @param userName the user name
     * @return the LoginData or {@code null} if this user is not present in the db
     */
    public LoginEntry getUserByNamer(String userName) {
        QueryBuilder<LoginEntry> queryBuilder = dao.queryBuilder();
        queryBuilder.where(LoginEntryDao.Properties.User.eq(userName));
        return queryBuilder.unique();
    }

    /**
     * <p>Update the password of a known {@link LoginEntry} (specified by {@code userName}) or create a new {@link LoginEntry} with that {@code userName} and the password specified by {@code password}</p>
     *
     * @param userName the user name
     * @param password the password
     */
    public void updateOrCreateLoginEntry(String userName, String password) {
        LoginEntry userByNamer = getUserByNamer(userName);
        if (userByNamer == null) {
            userByNamer = new LoginEntry();
            userByNamer.setUser(userName);
        }
        userByNamer.setPassword(password);
        dao.insertOrReplace(userByNamer);
    }

    public void deleteUser(LoginEntry loginEntry) {
        dao.delete(loginEntry);
    }
}
