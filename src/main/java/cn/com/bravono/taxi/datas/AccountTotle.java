/*
 * Plain holder pairing a totlle string with a list of MyAccount records; the constructor and
 * setters store the given references as they are, and the getters return them unchanged.
 */
package cn.com.bravono.taxi.datas;

import cn.com.bravono.taxi.bean.MyAccount;

import java.util.List;

public class AccountTotle {
    private String totlle;
    private List<MyAccount> datas;

    public AccountTotle(String totlle, List<MyAccount> datas) {
        this.totlle = totlle;
        this.datas = datas;
    }

    public String getTotlle() {
        return totlle;
    }

    public void setTotlle(String totlle) {
        this.totlle = totlle;
    }

    public List<MyAccount> getDatas() {
        return datas;
    }

    public void setDatas(List<MyAccount> datas) {
        this.datas = datas;
    }
}
