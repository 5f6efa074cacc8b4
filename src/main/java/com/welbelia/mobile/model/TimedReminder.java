/*
 * Converts a reminder record between the map held in a database DataSnapshot and a mutable object,
 * and back again. The snapshot constructor casts the snapshot value to a HashMap and reads each
 * entry through toString and a parse call, so booleans and numbers load whether they were stored
 * as typed values or as text. Some keys are required, and a missing one throws
 * NullPointerException; the rest fall back to field defaults. The second constructor builds a new
 * outgoing reminder from arguments. toAnyObject writes the state back under mostly the same keys,
 * so its output can be read again by the snapshot constructor.
 */
package com.welbelia.mobile.model;

import com.google.firebase.database.DataSnapshot;
import com.welbelia.mobile.util.DateUtils;
import com.welbelia.mobile.util.EnumUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The unchecked warnings come from casting the untyped snapshot value and its receivers entry to
 * generic maps. Being Serializable lets instances be passed whole wherever Java serialization is
 * used.
 */
@SuppressWarnings("unchecked")
public class TimedReminder implements Serializable {

    /**
     * Taken as-is from the snapshot's receivers entry with an unchecked cast. It stays null when
     * that key is absent or when the argument constructor is used, and toAnyObject then writes
     * null under receivers.
     */
    private Map<String, Map<String, String>> receivers;

    /**
     * Neither constructor assigns this; it is set only through setKey.
     */
    private String key;
    private String sender;
    private String receiver;
    private ReminderStatus status;
    private String title;
    private boolean urgent;
    private boolean requiresConfirmation;
    private boolean hasReceived;
    private boolean hasNotified;
    /**
     * Starting at NotApplicable means a snapshot without a confirmationStatus key still yields a
     * usable value for getValue in toAnyObject.
     */
    private ConfirmationStatus confirmationStatus = ConfirmationStatus.NotApplicable;
    private boolean requiresNotificationValue = false;
    private String reminderDate;
    /**
     * Seconds since the epoch, derived from reminderDate at the end of the snapshot constructor.
     * It stays 0 when that date does not parse, and it is never set by the argument constructor.
     */
    private int dateTimestamp;
    private String createdDate;
    private boolean localReminder;
    private boolean phoneReminder;
    /**
     * Loaded from the required urgentTimer key and written back under the same key.
     */
    private int reciverUrgentTimer;
    private String receiverTimeZone;
    private boolean snoozing;
    private int reminderCancelled;
    /**
     * Stays 0 when the snapshot lacks a timestamp key, and 0 is then written back by toAnyObject.
     */
    private int timestamp;
    private String identifier = "";
    private boolean receivedDelete = false;
    private boolean sentDelete = false;
    private boolean reminderDelete = false;
    private boolean markAsCompleted = false;
    private boolean everySunday;
    private boolean everyMonday;
    private boolean everyTuesday;
    private boolean everyWednesday;
    private boolean everyThursday;
    private boolean everyFriday;
    private boolean everySaturday;
    private boolean everyMonth;
    private boolean everyYear;
    /**
     * recurring holds the stored isRecurring value itself. hasRecurring records only whether the
     * snapshot carried the recurrence keys at all.
     */
    private boolean recurring;
    private boolean hasRecurring;
    private int zone;
    private ReminderType reminderType;
    /**
     * Boxed, so it can stay null when the snapshot lacks the key; toAnyObject then writes null.
     */
    private Integer sentReminderZone;
    private String sentReminderKey;
    private UpdateNotificationStatus reminderUpdateNotificationStatus = UpdateNotificationStatus.NotApplicable;
    private ConfirmationStatus newReminderNotificationStatus = ConfirmationStatus.NotApplicable;
    /**
     * Both advance values default to 0 when their keys are absent.
     */
    private int notifyInAdvance = 0;
    private int notifyInAdvance2 = 0;
    /**
     * Kept as the raw stored string, not mapped to an enum. It is separate from the
     * reminderDueNotificationStatus that toAnyObject always writes as 0.
     */
    private String status_dueNotificationStatus;

    private String note;
    /**
     * Not read from or written to the map, so it lasts only for the life of this object.
     */
    private boolean showNote = false;

    public TimedReminder(DataSnapshot snapshot) {
        // A snapshot with no value makes dic null, so the first containsKey call throws
        // NullPointerException.
        HashMap<String, Object> dic = (HashMap<String, Object>) snapshot.getValue();
        if (dic.containsKey("receivers"))
            this.receivers = (Map<String, Map<String, String>>) dic.get("receivers");
        // title, hasNotified and localReminder have no presence check. A snapshot missing any of
        // them fails here with NullPointerException.
        this.title = dic.get("title").toString();
        this.hasNotified = Boolean.parseBoolean(dic.get("hasNotified").toString());
        this.localReminder = Boolean.parseBoolean(dic.get("localReminder").toString());
        if (dic.containsKey("receivedDelete"))
            this.receivedDelete = Boolean.parseBoolean(dic.get("receivedDelete").toString());
        if (dic.containsKey("sentDelete"))
            this.sentDelete = Boolean.parseBoolean(dic.get("sentDelete").toString());
        if (dic.containsKey("reminderDelete"))
            this.reminderDelete = Boolean.parseBoolean(dic.get("reminderDelete").toString());
        if (dic.containsKey("markAsCompleted"))
            this.markAsCompleted = Boolean.parseBoolean(dic.get("markAsCompleted").toString());
        // The isRecurring key acts as a marker for the whole recurrence block. Once it is present,
        // all nine every* keys must also be present, or the matching toString call throws
        // NullPointerException.
        if (dic.containsKey("isRecurring")) {
            this.hasRecurring = true;
            this.recurring = Boolean.parseBoolean(dic.get("isRecurring").toString());
            this.everySunday = Boolean.parseBoolean(dic.get("everySunday").toString());
            this.everyMonday = Boolean.parseBoolean(dic.get("everyMonday").toString());
            this.everyTuesday = Boolean.parseBoolean(dic.get("everyTuesday").toString());
            this.everyWednesday = Boolean.parseBoolean(dic.get("everyWednesday").toString());
            this.everyThursday = Boolean.parseBoolean(dic.get("everyThursday").toString());
            this.everyFriday = Boolean.parseBoolean(dic.get("everyFriday").toString());
            this.everySaturday = Boolean.parseBoolean(dic.get("everySaturday").toString());
            this.everyMonth = Boolean.parseBoolean(dic.get("everyMonth").toString());
            this.everyYear = Boolean.parseBoolean(dic.get("everyYear").toString());
        }
        // urgent is required, like the keys read without a containsKey check below.
        this.urgent = Boolean.parseBoolean(dic.get("urgent").toString());
        // reminderDateFormatted takes priority over reminderDate when both exist. toAnyObject
        // writes only reminderDate, so a formatted value read here is saved back under
        // reminderDate.
        if (dic.containsKey("reminderDateFormatted"))
            this.reminderDate = dic.get("reminderDateFormatted").toString();
        else
            this.reminderDate = dic.get("reminderDate").toString();
        // Values go through toString and Integer.parseInt. A stored 15 gives "15" and parses; a
        // stored 15.0 gives "15.0" and throws NumberFormatException.
        if (dic.containsKey("notifyInAdvance"))
            this.notifyInAdvance = Integer.parseInt(dic.get("notifyInAdvance").toString());
        if (dic.containsKey("notifyInAdvance2"))
            this.notifyInAdvance2 = Integer.parseInt(dic.get("notifyInAdvance2").toString());
        if (dic.containsKey("createdDate"))
            this.createdDate = dic.get("createdDate").toString();
        // note, sender, status, receiver, receiverTimeZone and urgentTimer are all required.
        this.note = dic.get("note").toString();
        this.sender = dic.get("sender").toString();
        // status is stored as an integer code, and EnumUtils.fromValue maps it to a ReminderStatus
        // constant.
        this.status = EnumUtils.fromValue(ReminderStatus.class, Integer.parseInt(dic.get("status").toString()));
        this.receiver = dic.get("receiver").toString();
        this.receiverTimeZone = dic.get("receiverTimeZone").toString();
        this.reciverUrgentTimer = Integer.parseInt(dic.get("urgentTimer").toString());
        // Defaults to 0 when the key is absent. toAnyObject writes it back as "reminderCancelStatus".
        this.reminderCancelled = 0;
        if (dic.containsKey("reminderCancelStatus"))
            this.reminderCancelled = Integer.parseInt(dic.get("reminderCancelStatus").toString());
        if (dic.containsKey("timestamp"))
            this.timestamp = Integer.parseInt(dic.get("timestamp").toString());
        if (dic.containsKey("identifier"))
            this.identifier = dic.get("identifier").toString();
        // When the key is absent, the value is set to false explicitly; hasReceived below works
        // the same way.
        if (dic.containsKey("requiresConfirmation"))
            this.requiresConfirmation = Boolean.parseBoolean(dic.get("requiresConfirmation").toString());
        else
            this.requiresConfirmation = false;
        if (dic.containsKey("hasReceived"))
            this.hasReceived = Boolean.parseBoolean(dic.get("hasReceived").toString());
        else
            this.hasReceived = false;
        if (dic.containsKey("zone"))
            this.zone = Integer.parseInt(dic.get("zone").toString());
        // reminderType stays null when the key is absent.
        if (dic.containsKey("reminderType"))
            this.reminderType = EnumUtils.fromValue(ReminderType.class, Integer.parseInt(dic.get("reminderType").toString()));
        if (dic.containsKey("sentReminderZone"))
            this.sentReminderZone = Integer.valueOf(dic.get("sentReminderZone").toString());
        if (dic.containsKey("sentReminderKey"))
            this.sentReminderKey = dic.get("sentReminderKey").toString();
        if (dic.containsKey("requiresNotification"))
            this.requiresNotificationValue = Boolean.parseBoolean(dic.get("requiresNotification").toString());
        // The three notification statuses keep their NotApplicable defaults unless the snapshot
        // supplies an integer code.
        if (dic.containsKey("newReminderNotificationStatus"))
            this.newReminderNotificationStatus = EnumUtils.fromValue(ConfirmationStatus.class, Integer.parseInt(dic.get("newReminderNotificationStatus").toString()));
        if (dic.containsKey("reminderUpdateNotificationStatus"))
            this.reminderUpdateNotificationStatus = EnumUtils.fromValue(UpdateNotificationStatus.class, Integer.parseInt(dic.get("reminderUpdateNotificationStatus").toString()));
        if (dic.containsKey("confirmationStatus"))
            this.confirmationStatus = EnumUtils.fromValue(ConfirmationStatus.class, Integer.parseInt(dic.get("confirmationStatus").toString()));
        if (dic.containsKey("status_dueNotificationStatus"))
            this.status_dueNotificationStatus = dic.get("status_dueNotificationStatus").toString();

        // The parse runs last, after reminderDate has been chosen from either key. For example, a
        // date that parses to 1,700,000,000,000 ms gives dateTimestamp 1,700,000,000. A null
        // result leaves the field at 0.
        Date date = DateUtils.parseFullDate(this.reminderDate);
        if (date != null)
            this.dateTimestamp = (int) (date.getTime() / 1000);
    }

    /**
     * recurringModes needs at least nine entries: indexes 0 to 6 are Sunday to Saturday, 7 is
     * monthly and 8 is yearly. A shorter array throws ArrayIndexOutOfBoundsException. The
     * arguments do not cover receivers, timestamp, identifier, reciverUrgentTimer or
     * dateTimestamp, so these keep their defaults.
     */
    public TimedReminder(String sender, String receiver, String title, boolean isRecurring, boolean[] recurringModes, boolean urgent, String date, int notifyInAdvance, int notifyInAdvance2, String createdDate, String note, boolean requiresConfirmation, boolean hasReceived, String timezone, int zone, ReminderType reminderType) {
        this.sender = sender;
        this.receiver = receiver;
        this.title = title;
        this.urgent = urgent;
        this.reminderDate = date;
        this.notifyInAdvance = notifyInAdvance;
        this.notifyInAdvance2 = notifyInAdvance2;
        this.createdDate = createdDate;
        this.note = note;
        // A newly built reminder always starts in the Sent state.
        this.status = ReminderStatus.Sent;
        this.requiresConfirmation = requiresConfirmation;
        this.hasReceived = hasReceived;
        this.hasNotified = false;
        this.receiverTimeZone = timezone;
        this.localReminder = false;

        // hasRecurring is set to true even when isRecurring is false. This matches a snapshot,
        // where the presence of the isRecurring key sets it.
        this.hasRecurring = true;
        this.recurring = isRecurring;
        this.everySunday = recurringModes[0];
        this.everyMonday = recurringModes[1];
        this.everyTuesday = recurringModes[2];
        this.everyWednesday = recurringModes[3];
        this.everyThursday = recurringModes[4];
        this.everyFriday = recurringModes[5];
        this.everySaturday = recurringModes[6];
        this.everyMonth = recurringModes[7];
        this.everyYear = recurringModes[8];

        this.zone = zone;
        this.reminderType = reminderType;

        // These repeat the field initializer values, so the three statuses are NotApplicable
        // whatever the other arguments are.
        this.reminderUpdateNotificationStatus = UpdateNotificationStatus.NotApplicable;
        this.newReminderNotificationStatus = ConfirmationStatus.NotApplicable;
        this.confirmationStatus = ConfirmationStatus.NotApplicable;
    }

    /**
     * Builds the map stored for this reminder. status, reminderType, confirmationStatus and both
     * notification statuses must be non-null, or getValue throws NullPointerException. key,
     * dateTimestamp, phoneReminder, showNote and hasRecurring are not written.
     */
    public HashMap<String, Object> toAnyObject() {
        HashMap<String, Object> toAdd = new HashMap<String, Object>();
        toAdd.put("sender", sender);
        toAdd.put("receiver", receiver);
        // This may put a null value into the map when no receivers were loaded or set.
        toAdd.put("receivers", receivers);
        // Enums are stored as their integer codes, the same form the snapshot constructor parses
        // with EnumUtils.fromValue.
        toAdd.put("status", status.getValue());
        toAdd.put("hasReceived", hasReceived);

        toAdd.put("urgent", urgent);
        // The key is isRecurring, the one whose presence the snapshot constructor tests. Reloading
        // this map therefore always sets hasRecurring and reads all nine every* flags.
        toAdd.put("isRecurring", recurring);
        toAdd.put("everySunday", everySunday);
        toAdd.put("everyMonday", everyMonday);
        toAdd.put("everyTuesday", everyTuesday);
        toAdd.put("everyWednesday", everyWednesday);
        toAdd.put("everyThursday", everyThursday);
        toAdd.put("everyFriday", everyFriday);
        toAdd.put("everySaturday", everySaturday);
        toAdd.put("everyMonth", everyMonth);
        toAdd.put("everyYear", everyYear);
        toAdd.put("requiresConfirmation", requiresConfirmation);
        toAdd.put("title", title);
        // reminderDate is written as its string. dateTimestamp is not stored and is recomputed
        // from this string when the record is read again.
        toAdd.put("reminderDate", reminderDate);
        toAdd.put("notifyInAdvance", notifyInAdvance);
        toAdd.put("notifyInAdvance2", notifyInAdvance2);
        toAdd.put("createdDate", createdDate);
        toAdd.put("note", note);
        toAdd.put("urgentTimer", reciverUrgentTimer);
        // lastUrgentDate, snoozeTimer and lastSnoozeDate are written as fixed values whatever the
        // object's state, and the constructors never read them.
        toAdd.put("lastUrgentDate", "");
        toAdd.put("hasNotified", hasNotified);
        toAdd.put("confirmationStatus", confirmationStatus.getValue());
        toAdd.put("requiresNotification", requiresNotificationValue);
        toAdd.put("receiverTimeZone", receiverTimeZone);
        toAdd.put("snoozeTimer", 0);
        toAdd.put("lastSnoozeDate", "");
        toAdd.put("snoozing", snoozing);
        toAdd.put("localReminder", localReminder);
        toAdd.put("timestamp", timestamp);
        toAdd.put("identifier", identifier);
        toAdd.put("sentDelete", sentDelete);
        toAdd.put("reminderDelete", reminderDelete);
        toAdd.put("receivedDelete", receivedDelete);
        toAdd.put("markAsCompleted", markAsCompleted);
        // Always written as 0. The string field status_dueNotificationStatus is written separately
        // under its own key.
        toAdd.put("reminderDueNotificationStatus", 0);
        // The key matches the one the snapshot constructor reads into reminderCancelled, so the
        // value survives a round trip.
        toAdd.put("reminderCancelStatus", reminderCancelled);
        toAdd.put("zone", zone);
        toAdd.put("reminderType", reminderType.getValue());
        // Either of these may be null when the snapshot lacked it.
        toAdd.put("sentReminderZone", sentReminderZone);
        toAdd.put("sentReminderKey", sentReminderKey);
        toAdd.put("reminderUpdateNotificationStatus", reminderUpdateNotificationStatus.getValue());
        toAdd.put("newReminderNotificationStatus", newReminderNotificationStatus.getValue());
        toAdd.put("status_dueNotificationStatus", status_dueNotificationStatus);
        return toAdd;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public boolean isHasNotified() {
        return hasNotified;
    }

    public void setHasNotified(boolean hasNotified) {
        this.hasNotified = hasNotified;
    }

    public boolean isRequiresNotificationValue() {
        return requiresNotificationValue;
    }

    public void setRequiresNotificationValue(boolean requiresNotificationValue) {
        this.requiresNotificationValue = requiresNotificationValue;
    }

    /**
     * Returns the stored map itself, so changes made through it also change this reminder.
     */
    public Map<String, Map<String, String>> getReceivers() {
        return receivers;
    }

    public void setReceivers(Map<String, Map<String, String>> receivers) {
        this.receivers = receivers;
    }

    public ReminderStatus getStatus() {
        return status;
    }

    public void setStatus(ReminderStatus status) {
        this.status = status;
    }

    public ConfirmationStatus getConfirmationStatus() {
        return confirmationStatus;
    }

    public void setConfirmationStatus(ConfirmationStatus confirmationStatus) {
        this.confirmationStatus = confirmationStatus;
    }

    public boolean isShowNote() {
        return showNote;
    }

    public void setShowNote(boolean showNote) {
        this.showNote = showNote;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public boolean isRequiresConfirmation() {
        return requiresConfirmation;
    }

    public void setRequiresConfirmation(boolean requiresConfirmation) {
        this.requiresConfirmation = requiresConfirmation;
    }

    public boolean isHasReceived() {
        return hasReceived;
    }

    public void setHasReceived(boolean hasReceived) {
        this.hasReceived = hasReceived;
    }

    public boolean isLocalReminder() {
        return localReminder;
    }

    public void setLocalReminder(boolean localReminder) {
        this.localReminder = localReminder;
    }

    /**
     * phoneReminder is never loaded or saved; it changes only through this setter.
     */
    public boolean isPhoneReminder() {
        return phoneReminder;
    }

    public void setPhoneReminder(boolean phoneReminder) {
        this.phoneReminder = phoneReminder;
    }

    public boolean isSnoozing() {
        return snoozing;
    }

    public void setSnoozing(boolean snoozing) {
        this.snoozing = snoozing;
    }

    public String getReminderDate() {
        return reminderDate;
    }

    /**
     * Setting a new date does not update dateTimestamp, which is derived only in the snapshot
     * constructor. Set both to keep them consistent.
     */
    public void setReminderDate(String reminderDate) {
        this.reminderDate = reminderDate;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public int getReciverUrgentTimer() {
        return reciverUrgentTimer;
    }

    public void setReciverUrgentTimer(int reciverUrgentTimer) {
        this.reciverUrgentTimer = reciverUrgentTimer;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Seconds since the epoch, or 0 when reminderDate did not parse or the argument constructor
     * was used.
     */
    public int getDateTimestamp() {
        return dateTimestamp;
    }

    public void setDateTimestamp(int dateTimestamp) {
        this.dateTimestamp = dateTimestamp;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * This holds the integer stored under reminderCancelStatus, not a boolean.
     */
    public int getReminderCancelled() {
        return reminderCancelled;
    }

    public void setReminderCancelled(int reminderCancelled) {
        this.reminderCancelled = reminderCancelled;
    }

    public String getReceiverTimeZone() {
        return receiverTimeZone;
    }

    public void setReceiverTimeZone(String receiverTimeZone) {
        this.receiverTimeZone = receiverTimeZone;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isReceivedDelete() {
        return receivedDelete;
    }

    public void setReceivedDelete(boolean receivedDelete) {
        this.receivedDelete = receivedDelete;
    }

    public boolean isSentDelete() {
        return sentDelete;
    }

    public void setSentDelete(boolean sentDelete) {
        this.sentDelete = sentDelete;
    }

    public boolean isReminderDelete() {
        return reminderDelete;
    }

    public void setReminderDelete(boolean reminderDelete) {
        this.reminderDelete = reminderDelete;
    }

    public boolean isMarkAsCompleted() {
        return markAsCompleted;
    }

    public void setMarkAsCompleted(boolean markAsCompleted) {
        this.markAsCompleted = markAsCompleted;
    }

    public boolean isEverySunday() {
        return everySunday;
    }

    public void setEverySunday(boolean everySunday) {
        this.everySunday = everySunday;
    }

    public boolean isEveryMonday() {
        return everyMonday;
    }

    public void setEveryMonday(boolean everyMonday) {
        this.everyMonday = everyMonday;
    }

    public boolean isEveryTuesday() {
        return everyTuesday;
    }

    public void setEveryTuesday(boolean everyTuesday) {
        this.everyTuesday = everyTuesday;
    }

    public boolean isEveryWednesday() {
        return everyWednesday;
    }

    public void setEveryWednesday(boolean everyWednesday) {
        this.everyWednesday = everyWednesday;
    }

    public boolean isEveryThursday() {
        return everyThursday;
    }

    public void setEveryThursday(boolean everyThursday) {
        this.everyThursday = everyThursday;
    }

    public boolean isEveryFriday() {
        return everyFriday;
    }

    public void setEveryFriday(boolean everyFriday) {
        this.everyFriday = everyFriday;
    }

    public boolean isEverySaturday() {
        return everySaturday;
    }

    public void setEverySaturday(boolean everySaturday) {
        this.everySaturday = everySaturday;
    }

    public boolean isEveryMonth() {
        return everyMonth;
    }

    public void setEveryMonth(boolean everyMonth) {
        this.everyMonth = everyMonth;
    }

    public boolean isEveryYear() {
        return everyYear;
    }

    public void setEveryYear(boolean everyYear) {
        this.everyYear = everyYear;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    /**
     * True after the argument constructor, or after loading a snapshot that contained isRecurring;
     * otherwise false.
     */
    public boolean isHasRecurring() {
        return hasRecurring;
    }

    public void setHasRecurring(boolean hasRecurring) {
        this.hasRecurring = hasRecurring;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    /**
     * May be null for a snapshot without reminderType; toAnyObject needs a non-null value here.
     */
    public ReminderType getReminderType() {
        return reminderType;
    }

    public void setReminderType(ReminderType reminderType) {
        this.reminderType = reminderType;
    }

    /**
     * May return null, since the snapshot constructor leaves the field unset when the key is
     * absent.
     */
    public Integer getSentReminderZone() {
        return sentReminderZone;
    }

    public void setSentReminderZone(Integer sentReminderZone) {
        this.sentReminderZone = sentReminderZone;
    }

    public String getSentReminderKey() {
        return sentReminderKey;
    }

    public void setSentReminderKey(String sentReminderKey) {
        this.sentReminderKey = sentReminderKey;
    }

    public UpdateNotificationStatus getReminderUpdateNotificationStatus() {
        return reminderUpdateNotificationStatus;
    }

    public void setReminderUpdateNotificationStatus(UpdateNotificationStatus reminderUpdateNotificationStatus) {
        this.reminderUpdateNotificationStatus = reminderUpdateNotificationStatus;
    }

    public int getNotifyInAdvance() {
        return notifyInAdvance;
    }

    public void setNotifyInAdvance(int notifyInAdvance) {
        this.notifyInAdvance = notifyInAdvance;
    }

    public int getNotifyInAdvance2() {
        return notifyInAdvance2;
    }

    public void setNotifyInAdvance2(int notifyInAdvance2) {
        this.notifyInAdvance2 = notifyInAdvance2;
    }

    /**
     * Returns the stored text unchanged; no enum parsing is applied to it.
     */
    public String getStatus_dueNotificationStatus() {
        return status_dueNotificationStatus;
    }

    public void setStatus_dueNotificationStatus(String status_dueNotificationStatus) {
        this.status_dueNotificationStatus = status_dueNotificationStatus;
    }
}
