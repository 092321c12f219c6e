/*
 * Turns a server body into a JSON object whose "e" field becomes an error, a plain string, or an
 * error, while fromError wraps failures produced locally. isValid is true only when no error was
 * recorded.
 */
package com.midanex.mega;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MegaResponse {
    private JSONObject responseObject;
    private JSONArray responseArray;
    private String responseString;
    private MegaError error;

    private MegaResponse() {
    }

    public JSONObject getResponseObject() {
        return responseObject;
    }

    public JSONArray getResponseArray() {
        return responseArray;
    }

    public String getResponseString() {
        return responseString;
    }

    public static MegaResponse fromError(MegaError error) {
        MegaResponse response = new MegaResponse();
        response.error = error;
        return response;
    }

    public static MegaResponse fromJson(String response) {
        //determine what kind of content
        Util.log("response", response);
        MegaResponse megaResponse = new MegaResponse();
        try {
            JSONArray arr = new JSONArray(response);
            //an array is either a JSONArray or JSONObject
            try {
                // optJSONArray gives the first element only when it is an array; getJSONObject
                // then throws for anything that is not an object. Arrays, strings and numbers
                // therefore go to the catch below, and responseArray stays set for nested arrays.
                megaResponse.responseArray = arr.optJSONArray(0);
                megaResponse.responseObject = arr.getJSONObject(0);
                if (megaResponse.responseObject.has("e")) {
                    megaResponse.error = MegaError.getErrorByCode(megaResponse.responseObject.getInt("e"));
                }
            } catch (JSONException je) {
                //not a JSONObject
                String errCode = arr.getString(0);
                try {
                    // A number matching a known code becomes the error, so "-9" gives NOENT; other
                    // numbers and non-numeric text are kept as responseString.
                    MegaError error = MegaError.getErrorByCode(Integer.valueOf(errCode));
                    if (error == MegaError.UNKNOWN_ERROR) {
                        megaResponse.responseString = errCode;
                    } else {
                        megaResponse.error = error;
                    }
                } catch (NumberFormatException nfe) {
                    megaResponse.responseString = errCode;
                }
            }
        } catch (
                NullPointerException
                        | JSONException je
                ) {
            // Bodies that are not a JSON array, a null body, and an empty array (whose
            // getString(0) throws) all end here.
            megaResponse.error = MegaError.RESPONSE_ENCODING_ERROR;
        }
        return megaResponse;
    }

    public MegaError getError() {
        return error;
    }

    public boolean isValid() {
        return error == null;
    }

    @Override
    public String toString() {
        return "MegaResponse( " + responseObject + ", " + error + " )";
    }

    public static void log(String message) {
        Util.log("MegaResponse", message);
    }
}
