/*
 * Retrofit declarations for three form-encoded POSTs, login, sendcode and register, whose paths
 * resolve against the client's base URL and whose replies decode into PostQueryInfo. Each
 * parameter becomes a form field named by its annotation, written in parameter order, as in
 * username=tom&password=pw&type=1.
 */
package com.quataro.xjh.xjhapp.server;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface GitHubService {

    @FormUrlEncoded
    @POST("login")
    Call<PostQueryInfo> login(@Field("username") String username, @Field("password") String password, @Field("type") String type);

    @FormUrlEncoded
    @POST("sendcode")
    Call<PostQueryInfo> sendcode(@Field("mobile") String mobile, @Field("code") String code, @Field("type") String type);

    @FormUrlEncoded
    @POST("register")
    Call<PostQueryInfo> register(@Field("username") String username, @Field("mobile") String mobile, @Field("password") String password,
                                 @Field("code") String code, @Field("type") String type, @Field("pid") String pid);
}
