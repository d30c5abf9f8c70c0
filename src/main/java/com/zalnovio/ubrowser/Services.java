/*
 * Holds placeholder tokens for service endpoints and checks their JSON replies. validateResponse
 * returns a reply only when its status field is "ok". Otherwise it throws a ServiceException that
 * carries a numeric code and a readable message looked up from that code.
 */
package com.zalnovio.ubrowser;

import com.zalnovio.echo.network.NetworkResult;

import org.json.JSONObject;

public class Services
{
    public static final String LOGIN = "{@service://LOGIN}";

    public static final String LOGIN_SOURCES = "{@service://LOGIN_SOURCES}";

    public static final String TIMELINE = "{@service://TIMELINE}";

    public static final String TIMELINE_ITEM_DELETE = "{@service://TIMELINE_DELETE_ITEM}";

    public static final String MAIL = "{@service://MAIL}";

    public static final String STATUS = "{@service://STATUS}";

    public static final String TWEET = "{@service://TWEET}";

    /**
     * Callers get either a reply whose status is "ok" or an exception, never null.
     */
    public static JSONObject validateResponse(NetworkResult<JSONObject> result) throws ServiceException
    {
        JSONObject resultJson = result.getResult();
        // A missing body is reported as code -1, whose message is "no response".
        if (resultJson == null) {
            throw new ServiceException(-1);
        }
        else if (!"ok".equals(resultJson.optString("status"))) {
            // A missing status reads as an empty string and fails the check; a missing error_code
            // reads as 0, giving the message "Error 0".
            throw new ServiceException(resultJson.optInt("error_code"));
        }
        else {
            return resultJson;
        }
    }

    /**
     * Checked exception whose message comes from getMessage(code), with the raw code kept for
     * getCode.
     */
    public static class ServiceException extends Exception
    {
        final int code;

        /**
         * Maps a server error code to fixed English text; the cases are not in numeric order, so
         * search by value before adding one.
         */
        static String getMessage(int code)
        {
            String name;
            switch (code) {
                case 101:
                    name = "no callback";
                    break;
                case 112:
                    name = "no code error";
                    break;
                case 107:
                    name = "need connect";
                    break;
                case 111:
                    name = "feedly redirect error";
                    break;
                case 103:
                    name = "user id must be a number";
                    break;
                case 115:
                    name = "invalid utoken";
                    break;
                case 109:
                    name = "facebook redirect error";
                    break;
                case 113:
                    name = "no fid";
                    break;
                case 118:
                    name = "invalid credentials";
                    break;
                case 116:
                    name = "connection error or invalid parameters";
                    break;
                case 119:
                    name = "expired utoken";
                    break;
                case 114:
                    name = "no object id";
                    break;
                case 106:
                    name = "expiration less than";
                    break;
                case 105:
                    name = "no profile";
                    break;
                case 108:
                    name = "no display";
                    break;
                case 110:
                    name = "facebook user clicked cancel in permission error";
                    break;
                case 120:
                    name = "no provider";
                    break;
                case 102:
                    name = "user id cannot be empty";
                    break;
                case 104:
                    name = "user does not exists";
                    break;
                case -1:
                    name = "no response";
                    break;
                case 225:
                    name = "expected parameters pid or utoken or uid";
                    break;
                case 224:
                    name = "expected parameters display and app name";
                    break;
                case 128:
                    name = "unable to get facebook user";
                    break;
                case 160:
                    name = "unable to get twitter user";
                    break;
                case 223:
                    name = "unable to logout";
                    break;
                case 251:
                    name = "unable to get timeline list";
                    break;
                case 226:
                    name = "unable to get configuration data";
                    break;
                case 252:
                    name = "unable to delete the timeline items";
                    break;
                case 250:
                    name = "unable to update token for device";
                    break;
                case 227:
                    name = "unable to serialize object";
                    break;
                case 150:
                    name = "cannot refresh token";
                    break;
                // Unknown codes fall back to "Error " plus the number, e.g. 999 gives "Error 999".
                default:
                    name = "Error " + code;
                    break;
            }

            return  name;
        }

        /**
         * Package-private, so only code in this package, such as validateResponse, can create one.
         */
        ServiceException(int code) {
            super(getMessage(code));
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }
}
