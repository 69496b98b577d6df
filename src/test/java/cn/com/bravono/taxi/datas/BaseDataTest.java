package cn.com.bravono.taxi.datas;

import static org.junit.Assert.*;

import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.dao.BookBeanDao;
import cn.com.bravono.taxi.dao.DaoMaster;
import cn.com.bravono.taxi.util.DBManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseDataTest {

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
	static BookBean reload(Long id) {
		return new DaoMaster(DBManager.getSession(RuntimeEnvironment.getApplication()).getDatabase())
				.newSession().load(BookBean.class, id);
	}

	@Test
	public void bookRoundTrip() {
		BookData books = new BookData();
		books.insertOrReplace(Arrays.asList(book(1, 1000), book(2, 3000), book(3, 2000)));
		books.insertOrReplace(book(3, 4000));
		assertEquals(3, books.getCount());

		BookBean loaded = reload(2L);
		assertEquals(new Date(3000), loaded.getUseTime());
		assertEquals(Integer.valueOf(-1), loaded.getPrice());
		assertEquals("人民广场", loaded.getStartAddress());
		assertEquals(8010, loaded.getAudioPort());

		loaded.setBookState(7);
		loaded.setBookFlags(0x80L);
		books.update(loaded);
		assertEquals(Integer.valueOf(7), reload(2L).getBookState());
		assertEquals(Long.valueOf(0x80L), reload(2L).getBookFlags());

		List<BookBean> page = books.getList(0, 2, BookBeanDao.Properties.UseTime);
		assertEquals(Long.valueOf(3), page.get(0).getId());
		assertEquals(Long.valueOf(2), page.get(1).getId());

		books.deleteAll();
		assertEquals(0, books.getCount());
	}
}
