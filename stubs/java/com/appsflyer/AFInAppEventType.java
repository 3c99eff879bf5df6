/* Stand-in for AppsFlyer's AFInAppEventType (com.appsflyer:af-android-sdk, an AAR this build cannot use): the event names Gosu uses. */
package com.appsflyer;

public interface AFInAppEventType {
    String PURCHASE = "purchase";
    String LOGIN = "login";
    String COMPLETE_REGISTRATION = "complete_registration";
    String TUTORIAL_COMPLETION = "tutorial_completion";
    String LEVEL_ACHIEVED = "level_achieved";
    String ACHIEVEMENT_UNLOCKED = "achievement_unlocked";
    String SPENT_CREDITS = "spent_credits";
    String START_TRIAL = "start_trial";
}
