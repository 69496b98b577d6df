/*
 * Generic data-access layer over a greenDAO AbstractDao for one CacheBean entity type keyed by
 * Long. Every public method goes through getDao, which looks the DAO up lazily from the
 * application's DBManager session on first use and keeps it in the dao field for later calls.
 */
package cn.com.bravono.taxi.datas;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.CacheBean;
import cn.com.bravono.taxi.util.DBManager;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public class BaseData<T extends CacheBean> {
    Class<T> entityClass;
    AbstractDao<T, Long> dao;

    public BaseData() {

    }

    private AbstractDao<T, Long> getDao() {
        if (dao == null) {
            // Reads T from the generic superclass, so the object must be a subclass naming a
            // concrete type, as in extends BaseData<Foo>; a plain BaseData instance fails this
            // cast.
            entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            dao = (AbstractDao<T, Long>) DBManager.getSession(TaxiApp.getInstance()).getDao(entityClass);
        }
        return dao;
    }

    public void insertOrReplace(List<T> list) {
        getDao().insertOrReplaceInTx(list, false);
    }

    public void insertOrReplace(T table) {
        getDao().insertOrReplace(table);
    }

    /**
     * Sorts descending by the given properties and then pages, so start=20, rows=10 returns the
     * 21st to 30th rows.
     */
    public List<T> getList(int start, int rows, Property... oderbys) {
        return getDao().queryBuilder().orderDesc(oderbys).offset(start).limit(rows).list();
    }

    public void deleteAll() {
        getDao().deleteAll();
    }

    public void delete(Long id) {
        getDao().deleteByKey(id);
    }

    public int getCount() {
        return (int) getDao().count();
    }

    public T load(Long id) {
        return getDao().load(id);
    }

    public void update(T table) {
        getDao().update(table);
    }

}
