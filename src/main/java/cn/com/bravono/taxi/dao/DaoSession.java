/*
 * Gives each session its own pair of DAOs: it copies the master's per-DAO configs, attaches an
 * identity scope of the requested type to each copy, builds the two DAOs on those copies and
 * registers them by entity class. After construction the base session's generic entity calls are
 * routed to these DAOs.
 */
package cn.com.bravono.taxi.dao;

import android.database.sqlite.SQLiteDatabase;

import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.bean.MsgBean;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * DAO session: one DAO per entity, reached with getDao(entityClass) (greenDAO 1.3 generator layout).
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig bookBeanDaoConfig;
    private final DaoConfig msgBeanDaoConfig;

    private final BookBeanDao bookBeanDao;
    private final MsgBeanDao msgBeanDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so the identity scope set up next belongs to this session's copy and not to the
        // master's shared config; a DAO class missing from the map makes get return null and the
        // clone fail.
        bookBeanDaoConfig = daoConfigMap.get(BookBeanDao.class).clone();
        bookBeanDaoConfig.initIdentityScope(type);

        msgBeanDaoConfig = daoConfigMap.get(MsgBeanDao.class).clone();
        msgBeanDaoConfig.initIdentityScope(type);

        bookBeanDao = new BookBeanDao(bookBeanDaoConfig, this);
        msgBeanDao = new MsgBeanDao(msgBeanDaoConfig, this);

        // Registration by entity class is what lets calls such as load or insert on the session
        // find the right DAO.
        registerDao(BookBean.class, bookBeanDao);
        registerDao(MsgBean.class, msgBeanDao);
    }

}
