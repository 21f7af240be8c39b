/*
 * Builds one set of DAOs bound to a single database handle and identity-scope type. The
 * constructor clones each registered config from DaoMaster's map and gives each clone its own
 * identity scope. It then wraps each clone in the matching DAO and registers that DAO under its
 * entity class, so generic base-class calls can find it. The getters return the DAOs made in the
 * constructor. clear empties every scope cache at once and leaves the database untouched.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session giving access to all DAOs of the schema.
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These are per-session copies of the master's configs. Their identity scopes are the caches
     * that clear empties.
     */
    private final DaoConfig favoriteDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig searchHistoryEntryDaoConfig;
    private final DaoConfig loginEntryDaoConfig;
    private final DaoConfig deliveryNoteDaoConfig;
    private final DaoConfig deliveryNoteAddressDaoConfig;
    private final DaoConfig kmlPlacemarkDaoConfig;
    private final DaoConfig kmlFileDaoConfig;

    /**
     * Each DAO is built once in the constructor and handed out by its getter. All code that uses
     * one session therefore shares the same DAO and cache.
     */
    private final FavoriteDao favoriteDao;
    private final MessageDao messageDao;
    private final SearchHistoryEntryDao searchHistoryEntryDao;
    private final LoginEntryDao loginEntryDao;
    private final DeliveryNoteDao deliveryNoteDao;
    private final DeliveryNoteAddressDao deliveryNoteAddressDao;
    private final KmlPlacemarkDao kmlPlacemarkDao;
    private final KmlFileDao kmlFileDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps initIdentityScope from changing the config held in the master's map, so
        // two sessions with different scope types don't share caches. If DaoMaster never
        // registered the class, get returns null and this line throws.
        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).clone();
        // Each entity type gets its own scope of the requested type, so a cached Favorite and a
        // cached Message with the same key don't collide.
        favoriteDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        searchHistoryEntryDaoConfig = daoConfigMap.get(SearchHistoryEntryDao.class).clone();
        searchHistoryEntryDaoConfig.initIdentityScope(type);

        loginEntryDaoConfig = daoConfigMap.get(LoginEntryDao.class).clone();
        loginEntryDaoConfig.initIdentityScope(type);

        deliveryNoteDaoConfig = daoConfigMap.get(DeliveryNoteDao.class).clone();
        deliveryNoteDaoConfig.initIdentityScope(type);

        deliveryNoteAddressDaoConfig = daoConfigMap.get(DeliveryNoteAddressDao.class).clone();
        deliveryNoteAddressDaoConfig.initIdentityScope(type);

        kmlPlacemarkDaoConfig = daoConfigMap.get(KmlPlacemarkDao.class).clone();
        kmlPlacemarkDaoConfig.initIdentityScope(type);

        kmlFileDaoConfig = daoConfigMap.get(KmlFileDao.class).clone();
        kmlFileDaoConfig.initIdentityScope(type);

        // The DAOs are created only after all configs exist. Each DAO receives this session so it
        // can reach the session's other DAOs.
        favoriteDao = new FavoriteDao(favoriteDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        searchHistoryEntryDao = new SearchHistoryEntryDao(searchHistoryEntryDaoConfig, this);
        loginEntryDao = new LoginEntryDao(loginEntryDaoConfig, this);
        deliveryNoteDao = new DeliveryNoteDao(deliveryNoteDaoConfig, this);
        deliveryNoteAddressDao = new DeliveryNoteAddressDao(deliveryNoteAddressDaoConfig, this);
        kmlPlacemarkDao = new KmlPlacemarkDao(kmlPlacemarkDaoConfig, this);
        kmlFileDao = new KmlFileDao(kmlFileDaoConfig, this);

        // Registering keys each DAO by its entity class. Base-class methods that take an entity
        // use this to pick the right DAO.
        registerDao(Favorite.class, favoriteDao);
        registerDao(Message.class, messageDao);
        registerDao(SearchHistoryEntry.class, searchHistoryEntryDao);
        registerDao(LoginEntry.class, loginEntryDao);
        registerDao(DeliveryNote.class, deliveryNoteDao);
        registerDao(DeliveryNoteAddress.class, deliveryNoteAddressDao);
        registerDao(KmlPlacemark.class, kmlPlacemarkDao);
        registerDao(KmlFile.class, kmlFileDao);
    }
    
    /**
     * Empties the cache in all eight scopes, so later loads read fresh rows. Stored data is not
     * changed, and entity objects already handed out keep their values.
     */
    public void clear() {
        favoriteDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        searchHistoryEntryDaoConfig.getIdentityScope().clear();
        loginEntryDaoConfig.getIdentityScope().clear();
        deliveryNoteDaoConfig.getIdentityScope().clear();
        deliveryNoteAddressDaoConfig.getIdentityScope().clear();
        kmlPlacemarkDaoConfig.getIdentityScope().clear();
        kmlFileDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the same instance on every call. Each of the getters below works the same way.
     */
    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public SearchHistoryEntryDao getSearchHistoryEntryDao() {
        return searchHistoryEntryDao;
    }

    public LoginEntryDao getLoginEntryDao() {
        return loginEntryDao;
    }

    public DeliveryNoteDao getDeliveryNoteDao() {
        return deliveryNoteDao;
    }

    public DeliveryNoteAddressDao getDeliveryNoteAddressDao() {
        return deliveryNoteAddressDao;
    }

    public KmlPlacemarkDao getKmlPlacemarkDao() {
        return kmlPlacemarkDao;
    }

    public KmlFileDao getKmlFileDao() {
        return kmlFileDao;
    }

}
