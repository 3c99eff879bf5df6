/* Stand-in for AppsFlyer's AFInAppEventParameterName (com.appsflyer:af-android-sdk, an AAR this build cannot use): the parameter names Gosu uses. */
package com.appsflyer;

public interface AFInAppEventParameterName {
    String REVENUE = "revenue";
    String CONTENT_ID = "content_id";
    String CONTENT_TYPE = "content_type";
    String CURRENCY = "currency";
    String CUSTOMER_USER_ID = "customer_user_id";
    String CONTENT = "content";
    String DESCRIPTION = "description";
    String LEVEL = "level";
}
