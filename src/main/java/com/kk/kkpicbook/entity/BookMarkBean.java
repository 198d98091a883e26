/*
 * Reply whose data holds one flag, read through isIsCollected because the field name already
 * starts with "is".
 */
package com.kk.kkpicbook.entity;

public class BookMarkBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private boolean isCollected;

        public boolean isIsCollected() {
            return isCollected;
        }
    }
}
