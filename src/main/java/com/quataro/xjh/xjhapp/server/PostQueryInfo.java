/*
 * Decoded reply of every server call; error carries the status word.
 */
package com.quataro.xjh.xjhapp.server;

public class PostQueryInfo {
    public String error;
    public String msg;
    public String user_id;
}
