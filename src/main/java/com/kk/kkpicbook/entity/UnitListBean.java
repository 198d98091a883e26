/*
 * Reply listing units, each with an id, a name and its books in bookForListDTOS. It declares its
 * own nested BookBean, which differs from the entity BookBean: it has unlocked instead of locked,
 * adds goldAmount, and has no setters.
 */
package com.kk.kkpicbook.entity;

import java.util.List;

public class UnitListBean extends BaseBean {

    private List<UnitBean> data;

    public List<UnitBean> getData() {
        return data;
    }

    public static class UnitBean {

        private int unitId;
        private String unitName;
        private List<BookBean> bookForListDTOS;

        public int getUnitId() {
            return unitId;
        }

        public String getUnitName() {
            return unitName;
        }

        public List<BookBean> getBookForListDTOS() {
            return bookForListDTOS;
        }
    }

    /**
     * This nested type shadows com.kk.kkpicbook.entity.BookBean inside this file, so UnitBean's
     * list holds this type; code using both must qualify one of the names.
     */
    public static class BookBean {

        private int bookId;
        private String name;
        private String imageUrl;
        private boolean unlocked;
        private boolean listened;
        private boolean repeated;
        private int score;
        private int goldAmount;

        public int getBookId() {
            return bookId;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public boolean isUnlocked() {
            return unlocked;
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

        public int getGoldAmount() {
            return goldAmount;
        }
    }
}
