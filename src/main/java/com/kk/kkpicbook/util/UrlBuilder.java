/*
 * Builds query-string URLs for the picture-book web pages from a base URL, the book fields passed
 * in, and the stored user profile, token and login phone read from SettingsStore. Only the
 * nickname and the title are URL-encoded; all other values are appended as they are.
 */
package com.kk.kkpicbook.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder {

    /**
     * The histId parameter appears only when positive. A missing login phone leaves
     * recommended empty.
     */
    public static String buildShareUrl(String baseUrl, int bookId, int histId) {
        // For example, base B, book 7 and histId 0 give B/picbook?userId=U&bookId=7&recommended=P,
        // where U is the stored user's id and P is the login phone. A histId of 3 appends
        // &histId=3.
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl)
                .append("/picbook?userId=").append(SettingsStore.getInstance().getUser().getUserId())
                .append("&bookId=").append(bookId)
                .append("&recommended=").append(SettingsStore.getInstance().getLoginPhone())
                .append(histId <= 0 ? "" : "&histId=" + histId);
        return sb.toString();
    }

    public static String buildDetailUrl(String baseUrl, int bookId, int histId, String title, int score) {
        StringBuilder sb = new StringBuilder();
        try {
            // Unlike the share URL, histId is always appended, even when zero, and the session
            // token is included. A null nickname or title makes URLEncoder throw
            // NullPointerException, which is not caught here.
            sb.append(baseUrl)
                    .append("/picbook?userId=").append(SettingsStore.getInstance().getUser().getUserId())
                    .append("&token=").append(SettingsStore.getInstance().getToken())
                    .append("&nickname=").append(URLEncoder.encode(SettingsStore.getInstance().getUser().getNickname(), "UTF-8"))
                    .append("&portrait=").append(SettingsStore.getInstance().getUser().getPortrait())
                    .append("&registerDays=").append(SettingsStore.getInstance().getUser().getRegistDays())
                    .append("&bookRepeatedNumber=").append(SettingsStore.getInstance().getUser().getBookRepeatedNumber())
                    .append("&bookId=").append(bookId)
                    .append("&histId=").append(histId)
                    .append("&recommended=").append(SettingsStore.getInstance().getLoginPhone())
                    .append("&title=").append(URLEncoder.encode(title, "UTF-8"))
                    .append("&score=").append(score);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is always supported on Java, so this fallback to the bare base URL is not
            // expected to run.
            return baseUrl;
        }
        return sb.toString();
    }

    public static String buildPageUrl(String baseUrl, int bookId, String title) {
        StringBuilder sb = new StringBuilder();
        try {
            // Carries the same profile fields as the detail URL, but without the token, histId and
            // score.
            sb.append(baseUrl)
                    .append("/picbook?userId=").append(SettingsStore.getInstance().getUser().getUserId())
                    .append("&nickname=").append(URLEncoder.encode(SettingsStore.getInstance().getUser().getNickname(), "UTF-8"))
                    .append("&portrait=").append(SettingsStore.getInstance().getUser().getPortrait())
                    .append("&registerDays=").append(SettingsStore.getInstance().getUser().getRegistDays())
                    .append("&bookRepeatedNumber=").append(SettingsStore.getInstance().getUser().getBookRepeatedNumber())
                    .append("&bookId=").append(bookId)
                    .append("&recommended=").append(SettingsStore.getInstance().getLoginPhone())
                    .append("&title=").append(URLEncoder.encode(title, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return baseUrl;
        }
        return sb.toString();
    }

}
