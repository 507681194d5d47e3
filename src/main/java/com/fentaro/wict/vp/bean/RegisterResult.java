package com.fentaro.wict.vp.bean;

/**
 * data of the register reply: the new session token and the new user's UUID.
 */
public class RegisterResult {

    private String token;
    private String benchUserUuid;

    public String getToken() {
        return token;
    }

    public String getBenchUserUuid() {
        return benchUserUuid;
    }
}
