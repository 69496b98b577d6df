package cn.com.bravono.taxi.dao;

import static org.junit.Assert.*;

import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.util.DBManager;

import de.greenrobot.dao.AbstractDao;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookBeanDaoTest {

	static BookBean book(long id, long useTime) {
		BookBean b = new BookBean();
		b.setId(id);
		b.setUseTime(new Date(useTime));
		b.setBookState(5);
		b.setBookFlags(1L);
		b.setPrice(-1);
		b.setStartAddress("人民广场");
		b.setAudioPort(8010);
		return b;
	}

	/** a new session over the same database: its identity scope is empty, so load reads the table */
	@SuppressWarnings("unchecked")
	static AbstractDao<BookBean, Long> fresh(AbstractDao<BookBean, Long> dao) {
		return (AbstractDao<BookBean, Long>) new DaoMaster(dao.getDatabase()).newSession().getDao(BookBean.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void roundTripThroughSessionDao() {
		// the path BaseData takes
		AbstractDao<BookBean, Long> dao = (AbstractDao<BookBean, Long>) DBManager
				.getSession(RuntimeEnvironment.getApplication()).getDao(BookBean.class);
		dao.insertOrReplaceInTx(Arrays.asList(book(1, 1000), book(2, 3000), book(3, 2000)), false);
		dao.insertOrReplace(book(3, 4000));
		assertEquals(3, dao.count());

		BookBean loaded = fresh(dao).load(2L);
		assertEquals(new Date(3000), loaded.getUseTime());
		assertEquals(Integer.valueOf(-1), loaded.getPrice());
		assertEquals("人民广场", loaded.getStartAddress());
		assertEquals(8010, loaded.getAudioPort());

		loaded.setBookState(7);
		loaded.setBookFlags(0x80L);
		dao.update(loaded);
		assertEquals(Integer.valueOf(7), fresh(dao).load(2L).getBookState());
		assertEquals(Long.valueOf(0x80L), fresh(dao).load(2L).getBookFlags());

		List<BookBean> page = dao.queryBuilder().orderDesc(BookBeanDao.Properties.UseTime).offset(0).limit(2).list();
		assertEquals(Long.valueOf(3), page.get(0).getId());
		assertEquals(Long.valueOf(2), page.get(1).getId());

		dao.deleteByKey(1L);
		assertNull(dao.load(1L));
		dao.deleteAll();
		assertEquals(0, dao.count());
	}
}
