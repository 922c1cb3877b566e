/*
 * Parses a registration response into public fields, and reads the nested account only when the
 * JSON has that key.
 */
package com.cydetra.gamesdk.vo;

import org.json.JSONObject;

public class UserRegisterVo extends ParseBaseVo {
    private static final String TAG = "UserRegisterVo";
    public boolean success;
    public AccountVo account;
    public String LKEY;


    @Override
    public void parseJson(JSONObject jsonObject) {
        try {
            success = getBoolean(jsonObject, "success");
            LKEY = getString(jsonObject, "LKEY");
            if(jsonObject.has("account")){
                account = new AccountVo();
                account.parseJson(jsonObject.getJSONObject("account"));
            }
        } catch (Exception e) {
            // If an exception occurs, parsing stops there: fields already read keep their new
            // values and later ones are left unchanged.
            e.printStackTrace();
        }
    }
}
