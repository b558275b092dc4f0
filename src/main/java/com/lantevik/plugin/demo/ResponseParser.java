/*
 * Turns a raw response string into an ApiResult. The type argument picks both where the code and
 * message live and which top-level field becomes the data. Types 1 and 3 read "code" and "msg"
 * from a nested "result" object, type 2 reads "rc" and "msg" at the top level, and any parse
 * failure becomes code -1 with a fixed message. A single instance comes from getInstance.
 */
package com.lantevik.plugin.demo;

import org.json.JSONObject;

public class ResponseParser {

    public static ResponseParser getInstance() {
        if (instance == null) {
            synchronized (ResponseParser.class) {
                if (instance == null) {
                    instance = new ResponseParser();
                }
            }
        }
        return instance;
    }

    /**
     * Maps type 1 to "order", 2 to "data" and 3 to "commodity", and any other type yields null.
     * optString returns an empty string for a missing key and the JSON text for a nested object.
     */
    private String extractField(JSONObject root, int type) {
        String field = null;
        switch (type) {
            case 1:
                field = root.optString("order");
                break;
            case 2:
                field = root.optString("data");
                break;
            case 3:
                field = root.optString("commodity");
                break;
        }
        return field;
    }

    public ApiResult parseResponse(String result, int type) {
        ApiResult parseResult = new ApiResult();
        try {
            // A null or non-JSON result, including postJson's null on failure, throws here and
            // takes the -1 path.
            JSONObject root = new JSONObject(result);
            switch (type) {
                case 1:
                case 3:
                    if (root.has("result")) {
                        String resultStr = root.optString("result");
                        // optString serializes a nested object, so "result" may be an object or a
                        // JSON string. For example, {"result":{"code":0,"msg":"ok"},"order":"…"}
                        // gives code 0, message "ok" and the order text as data.
                        JSONObject internalRoot = new JSONObject(resultStr);
                        // A missing code keeps the int default of 0 and a missing msg keeps null,
                        // so absent fields look like code 0.
                        if (internalRoot.has("code")) {
                            parseResult.setCode(internalRoot.optInt("code"));
                        }
                        if (internalRoot.has("msg")) {
                            parseResult.setMessage(internalRoot.optString("msg"));
                        }
                    }
                    break;
                case 2:
                    // optInt returns 0 when "rc" is absent or not numeric.
                    parseResult.setCode(root.optInt("rc")).setMessage(root.optString("msg"));
                    break;
            }
            // Runs for every type, so an unknown type returns code 0, a null message and null
            // data.
            parseResult.setData(extractField(root, type));
        } catch (Exception e) {
            // Overwrites any code or message set before the failure, while data stays null because
            // setData was never reached.
            parseResult.setCode(-1).setMessage("系统异常");
        }
        return parseResult;
    }

    public static ResponseParser instance;

}
