package com.fentaro.wict.vp.bean;

/**
 * data of the login reply: the session token and the signed-in user's UUID.
 */
public class LoginResult {

    public String token;
    public String userUUID;
}
