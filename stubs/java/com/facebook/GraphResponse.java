/* Stand-in for the Facebook SDK's GraphResponse (the SDK is an AAR this build cannot use); nothing reads it here. */
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
