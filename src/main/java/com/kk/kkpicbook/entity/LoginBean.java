package com.kk.kkpicbook.entity;

/**
 * Declares nothing of its own. All of its state is what BaseBean declares.
 */
public class LoginBean extends BaseBean {
}
