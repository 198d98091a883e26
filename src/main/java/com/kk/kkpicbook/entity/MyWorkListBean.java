package com.kk.kkpicbook.entity;

import java.util.List;

public class MyWorkListBean extends BaseBean {

    /**
     * Null until setData runs, so callers must check for null before iterating.
     */
    private List<WorkBean> data;

    public List<WorkBean> getData() {
        return data;
    }

    public void setData(List<WorkBean> data) {
        this.data = data;
    }

}
