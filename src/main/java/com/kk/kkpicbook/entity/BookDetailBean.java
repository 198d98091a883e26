package com.kk.kkpicbook.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, because it is passed to the play and read-along screens as an extra.
 */
public class BookDetailBean extends BaseBean implements Serializable {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        private int bookId;
        private String pictureName;
        private String imageUrl;
        private int wordAmount;
        private int goldAmount;
        private boolean unlocked;
        private boolean collected;
        private String copyright;
        private String imageZipUrl;
        private String audioZipUrl;
        private List<MaterialListBean> materialList;

        public void setBookId(int bookId) {
            this.bookId = bookId;
        }

        public String getPictureName() {
            return pictureName;
        }

        public void setPictureName(String pictureName) {
            this.pictureName = pictureName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public int getWordAmount() {
            return wordAmount;
        }

        public int getGoldAmount() {
            return goldAmount;
        }

        public boolean isUnlocked() {
            return unlocked;
        }

        /**
         * unlocked and collected have setters, so local state can be changed in place without a
         * new reply.
         */
        public void setUnlocked(boolean unlocked) {
            this.unlocked = unlocked;
        }

        public boolean isCollected() {
            return collected;
        }

        public void setCollected(boolean collected) {
            this.collected = collected;
        }

        public String getCopyright() {
            return copyright;
        }

        public String getImageZipUrl() {
            return imageZipUrl;
        }

        public String getAudioZipUrl() {
            return audioZipUrl;
        }

        /**
         * Returns the list itself, so a page score set through it is seen by every holder of this
         * DataBean.
         */
        public List<MaterialListBean> getMaterialList() {
            return materialList;
        }
    }
}
