/*
 * Reply whose data is a list of book summaries with id, name, cover URL, listened and repeated
 * flags and score. Unlike BookBean it has no locked field and no setters, so every value is
 * read-only after parsing.
 */
package com.kk.kkpicbook.entity;

import java.util.List;

public class CollectBookBean extends BaseBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int bookId;
        private String name;
        private String imageUrl;
        private boolean listened;
        private boolean repeated;
        private int score;

        public int getBookId() {
            return bookId;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public boolean isListened() {
            return listened;
        }

        public boolean isRepeated() {
            return repeated;
        }

        public int getScore() {
            return score;
        }
    }
}
