/*
 * Holds string constants shared across the app: Firebase node names and field keys, user-setting
 * keys, shared-preference keys, contact list keys and notification names, plus one integer. Node
 * names combine into paths; for example, ActivePhoneActivity writes
 * Users/<accountId>/Settings/timezone from FBUsers, Settings and Timezone. These values name
 * stored data, so renaming one stops the app from reading data already saved under the old name.
 */
package com.welbelia.mobile;

public class Config {
    // region Constants
    public static final String ReminderSdkSk = "YOUR_REMINDER_SDK_SECRET";
    // endregion

    // region Firebase Node
    public static final String FBUsers = "Users";
    public static final String FBReminders = "Reminders";
    public static final String FBZones = "Zones";
    public static final String FBSent = "Sent";
    public static final String FBReceived = "Received";
    public static final String FBContact = "Contact";
    /**
     * Holds one child per device id, each with deviceType and deviceToken.
     */
    public static final String DeviceTokens = "DeviceTokens";
    public static final String Settings = "Settings";
    /**
     * Receives the whole UserInfo object in one setValue call.
     */
    public static final String BasicInfo = "BasicInfo";
    // endregion

    // region Fire base node Keys
    public static final String FBKCreatedDate = "createdDate";
    public static final String FBKTimestamp = "timestamp";
    public static final String FBKIdentifier = "identifier";
    public static final String FBKSender = "sender";
    public static final String FBKReceiver = "receiver";
    public static final String FBKStatus = "status";
    public static final String FBKReminderDueNofStatus = "reminderDueNotificationStatus";
    public static final String FBKReminderUpdateNofStatus = "reminderUpdateNotificationStatus";
    public static final String FBKReminderCancelStatus = "reminderCancelStatus";
    public static final String FBKMarkAsCompleted = "markAsCompleted";
    public static final String FBKLastSnoozeDate = "lastSnoozeDate";
    public static final String FBKSnoozeTimer = "snoozeTimer";
    public static final String FBKSnoozing = "snoozing";
    public static final String FBKHasNotified = "hasNotified";
    public static final String FBKLocalReminder = "localReminder";
    public static final String FBKConfirmationStatus = "confirmationStatus";
    public static final String FBKReminderDelete = "reminderDelete";
    public static final String FBKSentDelete = "sentDelete";
    public static final String FBKReceivedDelete = "receivedDelete";
    public static final String FBCount = "count";
    // endregion

    // region User Settings
    // Notification
    public static final String Notification = "Notification";
    public static final String AlwaysNotifyOnReminder = "alwaysNotifyOnReminder";

    public static final String OutstandingRepeat = "outstandingRepeat";
    public static final String NotificationSound = "notificationSound";
    public static final String HisoryRetention = "hisoryRetention";
    public static final String LocalReminder = "localReminder";
    public static final String UrgentTime = "urgentTimer";
    public static final String PhoneNumber = "phoneNumber";
    public static final String Timezone = "timezone";
    public static final String Zone = "zone";

    // endregion

    // region Preference Keys
    public static final String KAccountId = "KAccountID";
    public static final String KGettingStared = "KGettingStared";
    public static final String KCountryCode = "KCountryCode";
    public static final String KPhoneNumber = "KPhoneNumber";
    public static final String kSelectedTheme = "SelectedTheme";
    // endregion

    // region preference User Settings Keys
    public static final String kUserLocalContact = "UsrLocalContact";
    public static final String kUserContact = "UsrContact";
    public static final String kUserOutstandingRepeat = "OutstandingRepeat";
    public static final String kUserNotificationSound = "UserNotificationSound ";
    public static final String kUserHistoryRetention = "HistoryRetention";
    public static final String kUserUgrentTime = "UserUgrentTime";
    // endregion

    // region Phone device
    public static final String ListDevices = "ListDevices";
    // endregion

    // region Friends
    public static final String kRecentContact = "RecentContact";
    public static final String kTrustContact = "TrustContact";
    public static final String kBlockContact = "BlockContact";
    // endregion

    // region Invations
    public static final String FBInvitations = "Invitations";
    public static final String FBFriends = "Friends";
    public static final String FBGroups = "Groups";
    public static final int MaxUsersInZone = 100;
    // endregion

    // region Notifications
    public static final String FriendsDidChooseNotification = "FriendsDidChooseNotification";
    public static final String FriendListRefreshedNotification = "FriendListRefreshedNotification";
    public static final String GroupListRefreshedNotification = "GroupListRefreshedNotification";
    public static final String SearchTextChangedNotification = "SearchTextChangedNotification";
    public static final String FriendChooserSearchTextChangedNotification = "FriendChooserSearchTextChangedNotification";
    public static final String SentReminderListRefreshedNotification = "SentReminderListRefreshedNotification";
    public static final String ReceivedReminderListRefreshedNotification = "ReceivedReminderListRefreshedNotification";
    public static final String AvatarDidChangeNotification = "AvatarDidChangeNotification";
    // endregion
}
