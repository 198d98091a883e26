/*
 * Wraps a list of BookPlayerItemBean entries as the data of a BaseBean subtype; data stays null
 * until setData is called.
 */
package com.kk.kkpicbook.entity;

import java.util.List;

public class BookPlayBean extends BaseBean {

    private List<BookPlayerItemBean> data;

    public List<BookPlayerItemBean> getData() {
        return data;
    }

    public void setData(List<BookPlayerItemBean> data) {
        this.data = data;
    }
}
