/*
 * Login session data as a DbEntity: token type, access and refresh tokens, lifetime, user and full
 * names, units and last login time.
 */
package net.brilazo.yottatenant.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.brilazo.yottatenant.db.DbEntity;

public class Login implements DbEntity{
    public String token_type;
    public String fullName;
    public String access_token;
    public int expires_in;
    public String userName;
    public String refresh_token;
    public List<UserUnits> portalUserUnits;
    /**
     * Gson maps the ".expires" and ".issued" JSON keys onto these fields, since those keys are not
     * valid Java names.
     */
    @SerializedName(".expires")
    public String expires;
    @SerializedName(".issued")
    public String issued;
    public long lastLoginDate;
}
