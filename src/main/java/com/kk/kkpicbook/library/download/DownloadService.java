package com.kk.kkpicbook.library.download;

import a.a.l_2;

import d.af;

import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {

    @Streaming
    @GET
    l_2<af> downloadFile(@Url String url);
}
