/*
 * Adds no fields, so only the inherited success flag, code and error message are read.
 */
package com.kk.kkpicbook.entity;

public class HomeMedalsBean extends BaseBean {

}
