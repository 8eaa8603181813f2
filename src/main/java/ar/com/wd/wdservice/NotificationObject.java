/*
 * Turns a posted Android Notification into plain fields that the rest of the service reads: title,
 * sender, group, full text, short text and the text that changed since an earlier post. parse(...)
 * is the entry point. It copies the basic notification fields and sets per-app flags from the sub
 * label or key. It then runs the extras readers (parseSDK19 through parseSDK28), and then the
 * derivation steps in a fixed order, each reading fields the earlier steps filled. After parsing,
 * isValid assigns a rejection code, saveNoti decides whether the Notification object itself is
 * kept, and put records the instance in a static map shared by every instance, which a later
 * isValid reads to drop repeats. The remaining methods compare objects, rebuild display text, and
 * search notification, wearable and car-extender actions by title.
 */
package ar.com.wd.wdservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Instances are filled either by parse or by the setters. Most getters read fields that parse
 * writes, so before parsing they return nulls or whatever a setter stored.
 */
public class NotificationObject {

    public static final String TAG = "NotificationObject";
    public static final boolean DEBUGGABLE=false;

    /**
     * SMS and REPLY are bit flags that addType ORs into type. getTypeName checks REPLY first, so a
     * type of 3 is named as a reply.
     */
    public static final int SMS=1;
    public static final int REPLY=2;
    public static final int MAX_USER_DATA_BYTES=1024;

    // framework view ids of the notification layouts
    static final int TITLE=android.R.id.title;
    static final int TEXTO=16908358;
    static final int SUMMARY_TEXT=android.R.id.summary;
    static final int BIG_TEXT=16909019;
    static final int BIG_EXTRA_TEXT=16909074;
    static final int TEXT_LINES=16909023;
    static final int TEXT_LINES_MAX=16909030;
    static final int TEXT_EXTRA_LINES=16909078;
    static final int TEXT_EXTRA_LINES_MAX=16909085;


    public static HashMap<String,String> notificationsSort = new HashMap<>();
    /**
     * Holds the last parsed object for each primary key and is shared by all instances. put skips
     * null keys and replaces an earlier entry with the same key. clear(max) empties the whole map
     * instead of evicting single entries.
     */
    public static HashMap<String,NotificationObject> notificationStore = new HashMap<>();
    /**
     * Matches runs of combining marks. After NFD decomposition, removing them strips accents: "é"
     * becomes "e" plus U+0301, which leaves "e".
     */
    public static final Pattern patternNormalize = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    /**
     * May be reset to null by saveNoti after parsing. Action and pending-intent lookups that need
     * it then return null, or fall back to nActions.
     */
    public Notification n = null;
    /**
     * Filled by saveNoti when the notification itself is not kept but has actions. getActions then
     * uses this array.
     */
    Notification.Action[] nActions = null;

    /**
     * Built as package + "." + tag, or as package + "." + sort key when there is no tag. It is the
     * lookup key into notificationStore.
     */
    public String primaryKey = null;
    public long postedTime = 0;

    public boolean hasPublic=false;
    /**
     * force and urgent are set together by saveNoti for call and alarm categories.
     */
    public boolean force=false;
    public boolean urgent=false;
    /**
     * inGroup is set by parseSenderGroup and cleared there again when the derived group name
     * strips to empty. inGroupExtra is copied from EXTRA_IS_GROUP_CONVERSATION.
     */
    public boolean inGroup=false;
    public boolean inGroupExtra=false;

    public String nPackage = null;
    public String nLabel = null;
    public String nSubLabel = null;

    public String nTag = null;
    public String nKey = null;
    public String nCategory=null;
    public String nSortKey=null;
    public String nGroup=null;

    /**
     * nShortText is built by parseShortText. nDetailText is only set through setDetailText, and
     * getDetailText derives a value when it is null. nChangeText is written by getChangeText.
     */
    public String nShortText = null;
    public String nDetailText = null;
    public String nChangeText = null;

    /**
     * nTitle can be rewritten by parseTitle and parseSenderGroup, while nTitleOri keeps the title
     * as read from the extras. nTitleExtra holds the conversation title read on API 28 and later.
     */
    public String nTitle = null;
    public String nTitleOri = null;
    public String nTitleExtra = null;
    public String nTicker = null;
    public String nEventText = null;
    public String nSummaryText = null;
    public String nInfoText = null;
    public String nSubText = null;
    /**
     * The first and last entries of EXTRA_TEXT_LINES. They are kept as CharSequence so that
     * getSender(CharSequence, boolean) can read their styling spans.
     */
    public CharSequence nLastExtraText=null;
    public CharSequence nFirstExtraText=null;
    /**
     * nText is kept as CharSequence for the same span-based sender parsing.
     */
    public CharSequence nText=null;
    public String nBigText = null;
    public String nExtraText = null;
    public String nParticipant = null;
    public String nUnreadText = null;
    /**
     * Starts as the first EXTRA_PEOPLE entry, and may be replaced by a Person URI on API 28 and
     * later. getPhoneNumber and parseContent read it.
     */
    public String nPeople = null;
    /**
     * The device user's own display name. isMyself and parseSenderGroup compare titles against it.
     */
    public CharSequence nMyName = null;

    /**
     * The main body chosen by parseFullText and capped at 1024 chars. getChangeText and
     * parseDetailText work from it.
     */
    public String nFullText = null;
    public String nHeaderText = null;
    /**
     * nSender may get " @ group" appended by parseSenderGroup, while nSenderName keeps the bare
     * name. removeHeaderText relies on the two differing.
     */
    public String nSender = null;
    public String nSenderName = null;
    public String nSenderExtra = null;
    public String nTextExtra = null;
    public Uri nUriExtra=null;
    public String nSenderGroup = null;
    public Date nDTM = null;

    /**
     * nError holds the code from isValid: 0 means valid, 1 to 14 are filter rules, and 99 is a
     * repeat. nValid mirrors code == 0.
     */
    public boolean nValid=true;
    public int nError=0;
    public boolean enabled=true;
    /**
     * When true, the last text line is preferred over the first one for both sender parsing and
     * change text.
     */
    public boolean reverse=false;
    public boolean delta=true;
    public boolean deltaChange=true;

    /**
     * number is copied from Notification.number. numberExtras counts the text lines found in
     * EXTRA_TEXT_LINES.
     */
    public int number=0;
    public int numberExtras=0;

    public long when=0;
    public int flags =0;

    public Axion axion=Axion.NONE;
    public boolean isWhatsApp=false;
    public boolean isTelegram=false;
    public boolean isMessenger=false;
    public boolean isFacebook=false;
    public boolean isHangouts=false;
    public boolean isChat=false;
    public boolean isTwitter=false;
    public boolean isAlarm=false;
    public boolean isCall=false;
    public boolean isSms=false;

    public PendingIntent contentIntent =null;
    public PendingIntent deleteIntent =null;

    Message postAction=null;
    public boolean inputActions=false;
    /**
     * A bitmask of SMS and REPLY. canReply treats any positive value as replyable.
     */
    public int type=0;
    public boolean pendingSpeak=false;

    public NotificationObject() {
    }

    /**
     * Sets a primary key only when a tag is given: package "p" with tag "t" gives "p.t". Without a
     * tag the key stays null until parse builds it from the sort key.
     */
    public NotificationObject(String packageName, Notification notification, String event, long postedTime, String tag) {
        this.nPackage = packageName;
        this.n = notification;
        this.nEventText = event;
        this.postedTime=postedTime;
        this.nTag=tag;
        this.enabled=true;
        this.axion=Axion.NONE;
        this.postAction=null;
        if (this.nTag!=null)
            this.primaryKey= this.nPackage+"."+(this.nTag==null?"":this.nTag);
    }

    /**
     * Builds a label-based object with no notification. Its primary key stays null, so put ignores
     * it unless setPrimaryKey is called. getKey derives a key from the labels.
     */
    public NotificationObject(String nLabel, String nSubLabel, String packageName, long postedTime) {
        this.nLabel = nLabel;
        this.nSubLabel = nSubLabel;
        this.nPackage = packageName;
        this.postedTime=postedTime;
        this.enabled=true;
        this.axion=Axion.NONE;
        this.postAction=null;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public long getPostedTime() {
        return postedTime;
    }

    public void setPostedTime(long postedTime) {
        this.postedTime = postedTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * ORs the flag into type and returns the result. With type 1 (SMS), addType(REPLY) gives 3.
     */
    public int addType(int type) {
        this.type |= type;
        return this.type;
    }

    /**
     * Any positive type counts, including SMS alone (1); 0 returns false.
     */
    public boolean canReply(){
        boolean r=false;
        if (this.type>0){
            r=true;
        }
        return r;
    }

    /**
     * With the REPLY bit set, the name is "SMS" when isSms is true and the sub label otherwise.
     * Without REPLY, the SMS bit gives "SMS" and anything else falls to getName. For example, type
     * 0 gives the sub label, or the label when the sub label is null.
     */
    public String getTypeName(){
        String name="SMS";
        if ((type & REPLY)==REPLY){
            if (isSms) {
                name = "SMS";
            }else{
                name = this.getSubLabel();
            }

        }else{
            if ((type & SMS)==SMS) {
                name="SMS";
            }else{
                name=this.getName();
            }
        }
        return name;
    }

    /**
     * Prefers the sub label and falls back to the label. The result is null when both are null.
     */
    public String getName(){
        String name=this.getSubLabel();
        if (name ==null) name = this.getLabel();
        return name;
    }

    public String getPackage() {
        return nPackage;
    }

    public void setPackage(String nPackage) {
        this.nPackage = nPackage;
    }

    /**
     * Built lazily and cached: label "msg" with sub label "chat" gives "msg.chat". It stays null
     * while the label is null. Once cached, later label changes do not affect it.
     */
    public String getKey() {
        if (nKey==null){
            if (nLabel!=null) {
                nKey = nLabel + (nSubLabel != null ? "." + nSubLabel : "");
            }
        }
        return nKey;
    }

    public void setKey(String key) {
        this.nKey = key;
    }

    public Date getDTM() {
        return nDTM;
    }

    public void setDTM(Date nDTM) {
        this.nDTM = nDTM;
    }

    public String getLabel() {
        return nLabel;
    }

    public void setLabel(String nLabel) {
        this.nLabel = nLabel;
    }

    public String getSubLabel() {
        return nSubLabel;
    }

    public void setSubLabel(String nSubLabel) {
        this.nSubLabel = nSubLabel;
    }

    public String getEventText() {
        return nEventText;
    }

    public void setEventText(String nEventText) {
        this.nEventText = nEventText;
    }

    public String getTag() {
        return nTag;
    }

    public void setTag(String nTag) {
        this.nTag = nTag;
    }

    /**
     * With no stored category and the isWhatsApp flag set, it reports the message category without
     * storing it in nCategory.
     */
    public String getCategory() {
        if (this.nCategory==null){
            if(this.isWhatsApp){
                return Notification.CATEGORY_MESSAGE;
            }
        }
        return nCategory;
    }

    public void setCategory(String nCategory) {
        this.nCategory = nCategory;
    }

    /**
     * A title equal to the sub label, ignoring case, is reported as null. This keeps the app name
     * from being shown as a header.
     */
    public String getTitle() {
        String text=this.nTitle;
        if (isEqualText(this.nSubLabel, text))
            text=null;
        return text;
    }

    /**
     * Sets both the working title and the original title. Parse steps later rewrite only nTitle.
     */
    public void setTitle(String title) {
        this.nTitle = title;
        this.nTitleOri=title;
    }

    public String getShortText() {
        return nShortText;
    }

    public void setShortText(String nShortText) {
        this.nShortText = nShortText;
    }

    /**
     * Falls back to parseDetailText, which is the full text with the header removed, but does not
     * cache that result.
     */
    public String getDetailText() {
        String text=this.nDetailText;
        if (text==null) text=parseDetailText();
        return text;
    }

    /**
     * With a sub label, the text becomes sub label, header and body on separate lines, with the
     * header removed from the body. For sub label "Chat", sender "Ann" and full text "Ann: hi",
     * the detail text is "hi" and the result is "Chat\nAnn\nhi". Without a sub label, or with
     * empty text, the detail text is returned unchanged.
     */
    public String getText() {
        String text=this.nDetailText;
        if (text==null) text=parseDetailText();
        if (this.nSubLabel!=null) {
            if (!isEmpty(text)){
                String header=getHeader();
                String sheader="";
                if (!isEmpty(header)) sheader=header+"\n";
                String body=removeHeaderText(header,text);
                text=this.nSubLabel+"\n"+sheader+body;
            }
        }
        return text;
    }

    public void setDetailText(String detailText) {
        this.nDetailText = detailText;
    }

    public String getTicker() {
        return nTicker;
    }

    public void setTicker(String nTicker) {
        this.nTicker = nTicker;
    }

    public String getChangeText() {
        return nChangeText;
    }

    /**
     * Sets the display sender and the bare name together, so no group suffix is present
     * afterwards.
     */
    public void setSender(String sender) {
        this.nSender = sender;
        this.nSenderName = sender;
    }

    /**
     * Like getTitle, a sender equal to the sub label is reported as null.
     */
    public String getSender() {
        String text=this.nSender;
        if (isEqualText(this.nSubLabel, text))
            text=null;
        return text;
    }

    /**
     * Inside a group it returns the group name, otherwise the sender name. Characters rejected by
     * printableAsciiOnly are removed.
     */
    public String getSenderShort() {
        String text=null;
        if (this.inGroup) text=this.getSenderGroup();
        if (text==null) text=this.getSenderName();
        if (text!=null) text=printableAsciiOnly(text);
        return text;
    }

    public String getSenderGroup() {
        return nSenderGroup;
    }


    public String getSenderName() {
        return nSenderName;
    }

    /**
     * Prefers the sender and falls back to the title. Both pass the sub-label filter, so the
     * result can be null.
     */
    public String getHeader(){
        String text=this.getSender();
        if (isEmpty(text)) text=this.getTitle();
        text=trim(text);
        return text;
    }

    /**
     * Only "tel:" and "sms:" values of nPeople are used, and the text after the first colon is
     * returned. "tel:+123" gives "+123", and a bare "tel:" gives an empty string.
     */
    public String getPhoneNumber(){
        String text=null;
        if (!isEmpty(this.nPeople) && (this.nPeople.startsWith("tel:") || this.nPeople.startsWith("sms:")) ){
            int i=this.nPeople.indexOf(":");
            if (i>0 && i < this.nPeople.length()) {
                text = this.nPeople.substring(i + 1);
            }
        }
        return text;
    }

    /**
     * Compares the current title with the user's own name, ignoring case. In a group, the name is
     * prefixed with the group, so with group "Team" and name "Me" the title must be "Team: Me".
     */
    public boolean isMyself(){
        boolean r=false;
        if (!isEmpty(this.nMyName)) {
            CharSequence myname=this.nMyName;
            if (this.inGroup && this.nSenderGroup!=null){
                myname=this.nSenderGroup+": "+myname;
            }
            r=isEqualText(this.nTitle, myname);
        }


        return r;
    }

    /**
     * Strips a leading header, ignoring case, and then a leading colon: header "Ann" with "Ann:
     * hi" gives "hi". In a group, where nSender carries the " @ group" suffix, the bare
     * nSenderName is tried when the header does not match. Empty or null inputs are returned as
     * they are.
     */
    public String removeHeaderText(String header,String text){
        if (!isEmpty(header) && !isEmpty(text)){
            header=trim(header);
            text=trim(text);
            // A text of whitespace only is empty after trim.
            if (!isEmpty(text) && text.charAt(0) == '\n') {
                text=text.substring(1);
            }
            if (startsWithIgnoreCase(text,header)) {
                text = text.substring(header.length()).trim();
            }else if (this.inGroup && !isEmpty(this.nSenderName) && !isEqualText(this.nSenderName, this.nSender) )  {
                if (startsWithIgnoreCase(text,this.nSenderName)) {
                    text = text.substring(this.nSenderName.length()).trim();
                }
            }
            text=trim(text);
            // The separator left behind after a name is removed is dropped together with the
            // spaces that follow it.
            if (!isEmpty(text) && text.charAt(0) == ':') {
                text = text.substring(1).trim();
            }
        }
        return text;
    }

    /**
     * Returns null without an older object or when nothing new is found. Exceptions are swallowed,
     * so a failure leaves whatever was set before it.
     */
    public String getChangeText(NotificationObject old, boolean noheader) {
        String delta=null;
        if (old!=null){
            try {
                String temp=null;
                this.nChangeText=null;
                // If the older object had no full text, the whole current full text counts as new.
                if (old.nFullText==null){
                    temp=this.nFullText;
                }else{
                    boolean areMultiExtras = (this.numberExtras > 0 && old.numberExtras > 0) || (this.numberExtras==0 && old.numberExtras==0);
                    // When the full text did not change, a changed ticker is used, or else a
                    // changed short text.
                    if (isEmpty(this.nFullText) || isEqualText(this.nFullText, old.nFullText) ) {
                        if (isEmpty(temp) && this.nTicker!=null && !isEqualText(this.nTicker, old.nTicker))   {
                            temp= this.nTicker;
                        }else if(isEmpty(temp) && this.nShortText!=null && !isEqualText(this.nShortText, old.nShortText))   {
                            temp= this.nShortText;
                        }
                    }else {
                        // Both posts with text lines, or both without, allow prefix and suffix
                        // stripping. Old "a" and new "a\nb" give "b". New "b\na", which ends with
                        // old "a", also gives "b". An old text found in the middle gives null,
                        // which moves to the fallback below.
                        if (areMultiExtras){
                            temp = this.nFullText;
                            if (!isEmpty(temp)) {
                                int index=temp.indexOf(old.nFullText);
                                if (index==0){
                                    temp=temp.substring(index+old.nFullText.length()).trim();
                                }else if (index>0 && temp.endsWith(old.nFullText)){
                                    temp=temp.substring(0,temp.length()-old.nFullText.length()).trim();
                                }else{
                                    temp=null;
                                }
                            }
                        }
                        // The fallback picks the last or first text line according to reverse.
                        // Without text lines it takes the whole full text.
                        if (isEmpty(temp)) {
                            if (this.numberExtras>0) {
                                if (reverse) {
                                    if (this.nLastExtraText!=null) temp = this.nLastExtraText.toString().trim();
                                } else {
                                    if (this.nFirstExtraText!=null) temp = this.nFirstExtraText.toString().trim();
                                }
                            }else{
                                temp=this.nFullText;
                            }
                        }

                    }
                }

                // nChangeText keeps the body without the header. The returned value gets
                // "header\n" in front unless noheader is set. Example: old full text "Ann: hi" and
                // new "Ann: hi\nAnn: bye" give body "bye" and return "Ann\nbye".
                if (!isEmpty(temp)){
                    this.nChangeText = trim(temp);
                    String header=this.getHeader();
                    if (!isEmpty(header)){
                        temp=removeHeaderText(header,temp);
                        this.nChangeText=temp;
                        if (!noheader){
                            temp=header+"\n"+temp;
                        }
                    }
                    delta=temp;
                }
            }catch(Exception ignored){
            }
        }
        return delta;
    }

    public void setChangeText(String changeText) {
        this.nChangeText = changeText;
    }

    /**
     * The loose match needs only an equal short text or an equal sender, and two nulls count as
     * equal. deep also requires equal counts and every listed text field, stopping at the first
     * mismatch.
     */
    public boolean compareNotification(NotificationObject n, boolean deep) {
        boolean r=false;
        if (n==null) return false;
        r=isEqualText(this.nShortText, n.nShortText) || isEqualText(this.nSender,n.nSender) ;
        if (r && deep) {
            r = this.number == n.number;
            if (r) r &= this.numberExtras == n.numberExtras;
            if (r) r &= isEqualText(this.nTitle, n.nTitle);
            if (r) r &= isEqualText(this.nEventText, n.nEventText);
            if (r) r &= isEqualText(this.nTicker, n.nTicker);
            if (r) r &= isEqualText(this.nSubText, n.nSubText);
            if (r) r &= isEqualText(this.nFirstExtraText, n.nFirstExtraText);
            if (r) r &= isEqualText(this.nLastExtraText, n.nLastExtraText);
            if (r) r &= isEqualText(this.nHeaderText, n.nHeaderText);
            if (r) r &= isEqualText(this.nText, n.nText);
            if (r) r &= isEqualText(this.nFullText, n.nFullText);
        }
        return r;
    }

    /**
     * Returns null when there is no full text, and the full text unchanged when there is no
     * header.
     */
    public String parseDetailText() {
        String text=null;
        String header=this.getHeader();
        if (this.nFullText!=null) {
            text=this.nFullText;
            if (!isEmpty(header)){
                text=removeHeaderText(header,text);
            }
        }
        return text;
    }

    /**
     * Without a notification the object is treated as enabled. Otherwise the result of the filter
     * rules is stored in enabled.
     */
    public boolean isValid(){
        if (n!=null) {
            this.enabled = isValid(n);
        }else{
            this.enabled = true;
        }
        return this.enabled;
    }


    /**
     * Works only from fields that parse already filled, so it must run after the parse steps. The
     * notification argument itself is not read. The first matching rule sets the code: 1 when no
     * text source exists at all, and 2 to 14 for combinations of app flag, sub label, key,
     * package, category and notification flags. For example, an email-category post that is not a
     * group summary and whose text equals its big text gets code 12.
     */
    public boolean isValid(Notification n){
        boolean r=false;
        int code=0;
        try {
            if (this.nTicker == null && this.nTitle==null && this.nText==null && this.nBigText==null && this.nExtraText==null && this.nSender==null) code=1;
            else if (this.isWhatsApp && !isEqualText(this.nCategory, Notification.CATEGORY_CALL) && ((this.flags & Notification.FLAG_GROUP_SUMMARY) != Notification.FLAG_GROUP_SUMMARY) && ((this.flags & Notification.FLAG_FOREGROUND_SERVICE) == Notification.FLAG_FOREGROUND_SERVICE)) code=2;
            else if (this.isWhatsApp && !isEqualText(this.nCategory, Notification.CATEGORY_CALL) && this.nTicker == null && ((this.flags & Notification.FLAG_GROUP_SUMMARY) != Notification.FLAG_GROUP_SUMMARY) && ((this.flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT)) code=3;
            else if (this.isHangouts && ((this.flags & Notification.FLAG_FOREGROUND_SERVICE) == Notification.FLAG_FOREGROUND_SERVICE)) code=4;
            else if (this.isTelegram && this.nTicker == null && ((this.flags & Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY)) code=5;
            else if (this.isTelegram && this.nText == null && this.nCategory==null && ((this.flags & Notification.FLAG_FOREGROUND_SERVICE) == Notification.FLAG_FOREGROUND_SERVICE) && ((this.flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT)) code=6;
            else if (isEqualText(this.nSubLabel, "Twitter") && this.nTicker==null) code=7;
            else if (isEqualText(this.nSubLabel, "Hangouts") && this.nTicker==null) code=8;
            else if (isEqualText(this.nKey, "messenger_facebook") && this.nTicker==null && ((this.flags & Notification.FLAG_FOREGROUND_SERVICE) == Notification.FLAG_FOREGROUND_SERVICE)) code=9;
            else if (isEqualText(this.nKey, "Gmail") && this.nCategory==null && ((this.flags & Notification.FLAG_FOREGROUND_SERVICE) == Notification.FLAG_FOREGROUND_SERVICE)) code=10;
            else if (isEqualText(this.nKey, "Gmail") && this.nCategory==null && this.flags == Notification.FLAG_ONGOING_EVENT) code=11;
            else if (this.nCategory!=null && isEqualText(this.nCategory, Notification.CATEGORY_EMAIL) && ((this.flags & Notification.FLAG_GROUP_SUMMARY) != Notification.FLAG_GROUP_SUMMARY) && isEqualText(this.nText,this.nBigText)) code=12;
            else if (isEqualText(this.nPackage, "com.android.vending") && this.nCategory==null ) code=13;
            else if (isEqualText(this.nPackage, "com.google.android.music") && ((this.flags & Notification.FLAG_LOCAL_ONLY) == Notification.FLAG_LOCAL_ONLY) && ((this.flags & Notification.FLAG_ONLY_ALERT_ONCE) == Notification.FLAG_ONLY_ALERT_ONCE)) code=14;
            else if (!isEqualText(this.nCategory, Notification.CATEGORY_CALL)) {
                // an identical notification was already stored under the same key
                NotificationObject stored= get(this.getPrimaryKey());
                // parse calls this before put(this), so the stored object is the previous post
                // under the same key. Call-category posts skip this check entirely.
                if (stored != null && this.isEquals(stored)) code=99;
            }
        } catch(Exception ignored) {
            // A failing check leaves the notification valid.
            code=0;
        }
        this.nError=code;
        r= code==0;
        nValid=r;
        return r;
    }


    /**
     * The stored object must have a when at or after this one's, and every listed field must
     * match. A new post with when 200 against a stored one with when 100 is therefore not a
     * repeat.
     */
    public boolean isEquals(NotificationObject n) {
        boolean r=false;
        if (n!=null) r=true;
        if (r) r&=n.when>=this.when;
        if (r) r&=this.number==n.number;
        if (r) r&=this.numberExtras==n.numberExtras;
        if (r) r&=isEqualText(this.nSubLabel, n.nSubLabel);
        if (r) r&=isEqualText(this.nTitle, n.nTitle);
        if (r) r&=isEqualText(this.nCategory, n.nCategory);
        if (r) r&=isEqualText(this.nTicker, n.nTicker);
        if (r) r&=isEqualText(this.nEventText, n.nEventText);
        if (r) r&=isEqualText(this.nSender, n.nSender);
        if (r) r&=isEqualText(this.nShortText, n.nShortText);
        if (r) r&=isEqualText(this.nFullText, n.nFullText);

        return r;
    }

    public static void put(NotificationObject n) {
        String key=n.getPrimaryKey();
        if (key!=null){ notificationStore.put(key, n); }
    }
    public static NotificationObject get(String key) {
        return key!=null ? notificationStore.get(key) : null;
    }

    /**
     * With max 100, a map of 100 entries is emptied, while 99 entries are kept.
     */
    public static void clear(int max) {
        if (notificationStore.size()>=max) notificationStore.clear();
    }

    /**
     * Reports audio when the attributes differ from the default, when a sound is set, or when
     * DEFAULT_SOUND is in defaults. A null notification gives false, and any exception counts as
     * audio.
     */
    public static boolean hasAudio(Notification notification){
        boolean r=false;
        if (notification!=null) {
            try {
                r = (notification.audioAttributes != null && Notification.AUDIO_ATTRIBUTES_DEFAULT != null && !notification.audioAttributes.equals(Notification.AUDIO_ATTRIBUTES_DEFAULT) && notification.audioAttributes != null);
                if (!r) r = notification.sound != null;
                if (r) return r;
                r = (notification.defaults & Notification.DEFAULT_SOUND) == Notification.DEFAULT_SOUND;
            }catch(Exception ignored){
                r=true;
            }
        }
        return r;
    }

    /**
     * With a notification, its category is copied, which may be null. Without one, a few fixed sub
     * label or key values map to the message category, and any other value leaves nCategory
     * unchanged.
     */
    public void setCategory(){
        if (this.n!=null) {
            this.nCategory = this.n.category;
        }else{
            if (isEqualText(this.nSubLabel, "WhatsApp") || isEqualText(this.nKey, "WhatsApp")){
                this.nCategory=Notification.CATEGORY_MESSAGE;
            }else if (isEqualText(this.nSubLabel, "Telegram") || isEqualText(this.nKey, "Telegram")){
                this.nCategory=Notification.CATEGORY_MESSAGE;
            }else if (isEqualText(this.nSubLabel, "Hangouts") || isEqualText(this.nKey, "Hangouts")){
                this.nCategory=Notification.CATEGORY_MESSAGE;
            }else if (isEqualText(this.nKey, "mms")){
                this.nCategory=Notification.CATEGORY_MESSAGE;
            }else if (isEqualText(this.nKey, "messenger_facebook")){
                this.nCategory=Notification.CATEGORY_MESSAGE;
            }else if (isEqualText(this.nKey, "messenger_android")){
                this.nCategory=Notification.CATEGORY_MESSAGE;
            }
        }
    }

    /**
     * First clears the reference, then keeps the notification only for a few fixed sub labels or
     * keys. Otherwise only its actions are kept in nActions. Message, call and alarm categories
     * keep it as well, and call and alarm also set urgent and force. Objects placed in
     * notificationStore therefore hold a Notification only in these cases.
     */
    public void saveNoti(Notification n, String event){
        this.n=null;
        if (n != null) {
            if (isEqualText(this.nSubLabel, "WhatsApp") || isEqualText(this.nKey, "WhatsApp")) {
                this.n = n;
            }else if (isEqualText(this.nKey, "reloj")) {
                this.n = n;
            }else if (isEqualText(this.nKey, "llamadas")) {
                this.n = n;
            }else if (n.actions != null) {
                this.nActions = n.actions;
            }

        }
        if (isEqualText(this.nCategory, Notification.CATEGORY_MESSAGE)) {
            this.n = n;
        }else if (isEqualText(this.nCategory, Notification.CATEGORY_CALL)) {
            this.n = n;
            this.urgent = true;
            this.force = true;
        }else if (isEqualText(this.nCategory, Notification.CATEGORY_ALARM)) {
            this.n = n;
            this.urgent = true;
            this.force = true;
        }
    }

    /**
     * Uses the sub label as the event argument.
     */
    public boolean parse(Context context){
        return parse(this.n,this.nSubLabel, context);
    }
    public boolean parse(Notification n, String event, Context context){

        boolean parsed=false;
        if (n==null) return parsed;
        // setCategory and the SDK steps read the field, so it holds the notification parsed here.
        this.n=n;
        try {
            // The category must be set first: the reverse flags, parseSenderGroup and
            // parseFullText all test it.
            this.setCategory();
            this.nSortKey=n.getSortKey();
            this.nGroup=n.getGroup();
            this.hasPublic=(n.publicVersion!=null);
            // Without a tag, the key comes from the sort key. Package "p" with no sort key gives
            // "p.".
            if (this.primaryKey==null)
                this.primaryKey= this.nPackage+"."+(this.nSortKey==null?"":this.nSortKey);
            String public_tkcer=null;
            if (this.hasPublic && n.publicVersion.tickerText!=null) public_tkcer=n.publicVersion.tickerText.toString();
            // The public version's ticker is used only when the private one is missing.
            if (n.tickerText!=null)
                this.nTicker =n.tickerText.toString();
            else{
                if (this.hasPublic && public_tkcer!=null) this.nTicker =public_tkcer;
            }

            try{
                this.number = n.number;
            } catch (Exception ignored){
            }
            this.when= n.when;
            this.flags = n.flags;
            this.contentIntent = n.contentIntent;
            this.deleteIntent = n.deleteIntent;

            // Only the first matching sub label or key sets an app flag. Two of these branches
            // also turn on reverse.
            if (isEqualText(this.nSubLabel, "WhatsApp")) {
                this.isWhatsApp=true;
                this.reverse=true;
            }else if (isEqualText(this.nSubLabel, "Telegram")) {
                this.isTelegram=true;
            }else if (isEqualText(this.nSubLabel, "Chat")) {
                this.isChat=true;
            }else if (isEqualText(this.nSubLabel, "Twitter")) {
                this.isTwitter=true;
            }else if (isEqualText(this.nKey, "messenger_facebook")) {
                this.isMessenger=true;
                this.reverse=true;
            }else if (isEqualText(this.nKey, "Hangouts")) {
                this.isHangouts=true;
                this.reverse=false;
            }else if (isEqualText(this.nKey, "facebook")) {
                this.isFacebook=true;
            }else if (isEqualText(this.nKey, "reloj")) {
                this.isAlarm=true;
            }else if (isEqualText(this.nKey, "llamadas")) {
                this.isCall=true;
            }
            // An email-like sub label, key or category forces reverse off, overriding the branch
            // above.
            if (isEqualText(this.nSubLabel, "Gmail") || isEqualText(this.nKey, "Gmail")) {
                this.reverse=false;
            }else if (isEqualText(this.nSubLabel, "Correo") || isEqualText(this.nKey, "Correo")) {
                this.reverse=false;
            }else if (isEqualText(this.nCategory, Notification.CATEGORY_EMAIL)) {
                this.reverse=false;
            }


            // Order matters here. parseSDK19 fills the title, text, lines and people that the
            // later steps read. parseSDK24 sets the own name before parseSDK28 may fill a missing
            // one. parseSender needs people, participant and lines. parseSenderGroup needs the
            // sender. The full, short and header texts need the final sender.
            parsed=parseSDK19(n, this.nSubLabel);
            parseSDK23();
            parseSDK24();
            parseSDK26();
            parseSDK28();
            parseData();
            parseTitle();
            parseSender(context);
            parseSenderGroup();
            parseFullText();
            parseText();
            parseHeader();
            parseShortText();
            // Validation runs before put so that the repeat check compares against the previous
            // entry. An exception in any step ends parsing and returns parsed as it stood.
            if (parsed) parsed &= isValid(n);
            this.enabled=this.enabled && parsed;
            dump("PARSE");
            // saveNoti comes after all the readers because it may drop the notification reference
            // they use.
            this.saveNoti(n,event);
            this.put(this);

        } catch (Exception ignored) {
        }
        return parsed;
    }

    /**
     * A trailing ": part" that strips to empty, such as only symbols, is removed from the title.
     * When the isTelegram flag is set, the count "(3)" is removed for number 3, so "Team (3)"
     * becomes "Team". When isChat is set, only the text after "Chat: " is kept.
     */
    public void parseTitle(){
        if (!isEmpty(this.nTitle)) {
            String sep = ": ";
            int ix = this.nTitle.lastIndexOf(sep);
            if (ix!=-1) {
                String group = this.nTitle.substring(ix + sep.length());
                group=printableAsciiOnly(group);
                group=trim(group);
                String name= this.nTitle.substring(0,ix);
                if (isEmpty(group)) this.nTitle=name;
            }
            if (this.isTelegram && this.number>0) {
                this.nTitle = this.nTitle.replace("(" + this.number + ")", "").trim();
            }else if (this.isChat) {
                String SEPARATOR="Chat: ";
                int index = this.nTitle.indexOf(SEPARATOR);
                if (index!=-1){
                    this.nTitle = trim(this.nTitle.substring(index+SEPARATOR.length()));
                }
            }
        }
    }

    public void parseText(){
        if (!this.isEmpty(this.nFullText)) {
            if (isEqualText(this.nSubLabel, "Twitter")) {
                String TWITTER_TAG = " https://";
                int ix = this.nFullText.lastIndexOf(TWITTER_TAG);
                if (ix > 0) {
                    this.nFullText = this.nFullText.substring(0, ix);
                }
                ix = this.nFullText.lastIndexOf(" ");
                int ix2 = this.nFullText.lastIndexOf("/");
                if (ix > 0 && ix2 > ix) {
                    this.nFullText = this.nFullText.substring(0, ix).trim();
                }
                this.nText = this.nFullText;
                this.nTicker = this.nFullText;
                this.nBigText = this.nFullText;
            }
        }
    }

    /**
     * Fills the header only once, from getHeader, and uses an empty string when there is none.
     */
    public void parseHeader() {
        boolean reset=false;
        if (isEmpty(this.nHeaderText)) {
            String header=this.getHeader()!=null ? this.getHeader() : "" ;
            if (this.nSummaryText!=null && this.nFullText!=null && this.nFullText.startsWith(this.nSummaryText)){
               reset=true;
            }
            this.nHeaderText=header;

        }
    }

    /**
     * The first source that yields a value wins. The order is: contact lookup on nPeople, the
     * car-extender participant, the last messaging sender when the category is message, a sender
     * parsed from the last text line (reverse) or the first one, a sender parsed from nText when
     * there are no lines, a "name: text" ticker, and finally the title. For example, a ticker
     * "Ann: hi" gives "Ann". The result is trimmed and stripped, and both sender fields receive
     * it.
     */
    public void parseSender(Context context){
        String sender=null;
        if (context!=null && this.nPeople!=null){
            sender = parseContent(context, this.nPeople);
        }
        if (sender ==null) if (this.nParticipant!=null && !isEmpty(this.nParticipant)) sender =this.nParticipant;
        if (sender ==null) if (!isEmpty(this.nSenderExtra) && isEqualText(this.nCategory,Notification.CATEGORY_MESSAGE)) sender =this.nSenderExtra;
        if (sender ==null && this.reverse) if (!isEmpty(this.nLastExtraText)) sender =this.getSender(this.nLastExtraText,true);
        if (sender ==null && (this.isWhatsApp || this.isMessenger)) if (this.nLastExtraText==null) if (!isEmpty(this.nText)) sender = getSender(this.nText,false);
        if (sender ==null && !this.reverse) if (!isEmpty(this.nFirstExtraText) ) sender =this.getSender(this.nFirstExtraText,true);
        if (sender ==null && this.isTelegram) if (this.nFirstExtraText==null) if (!isEmpty(this.nText)) sender = this.getSender(this.nText,false);
        if (sender ==null && !this.isTwitter && !this.isMessenger ) if (!isEmpty(this.nTicker)) sender = this.getSender(this.nTicker);
        if (sender ==null) sender =this.nTitle;
        sender=trim(sender);
        sender=printableAsciiOnly(sender);
        this.nSenderName=sender;
        this.nSender=sender;
    }

    /**
     * Runs only for a message category or no category. It tries the conversation extras first,
     * then per-app patterns in the sender, ticker and title, then the car participant. Example
     * with the isWhatsApp flag: title "Team: Ann" gives group "Team" and sender "Ann", and the
     * last step turns the sender into "Ann @ Team".
     */
    public void parseSenderGroup(){
        if (this.nCategory!=null && !isEqualText(this.nCategory,Notification.CATEGORY_MESSAGE)){
            return;
        }
        if (this.inGroupExtra && !isEmpty(this.nTitleExtra) && (!isEmpty(this.nPeople) || !isEmpty(this.nSenderExtra))  ){
            this.inGroup=true;
            // Parenthesized parts are replaced by a space, so "Team (5 messages)" becomes "Team ",
            // which is trimmed later.
            String group = this.nTitleExtra.replaceAll("\\s*\\([^\\)]*\\)\\s*", " ");
            this.nSenderGroup=group;
        }else if (this.nSender!=null && isEmpty(this.nParticipant) ){
            if (this.isWhatsApp || this.isMessenger) {
                // A sender such as "Ann @ Team" is split into the bare name and the group.
                if (this.nSender.contains(" @ ")) {
                    final String SEPARATOR=" @ ";
                    int index=this.nSender.indexOf(SEPARATOR);
                    if (index!=-1){
                        this.nSenderGroup=this.nSender.substring(index+SEPARATOR.length()).trim();
                        this.nSenderName=printableAsciiOnly(this.nSender.substring(0,index));
                        this.inGroup=true;
                    }
                }else if (this.nTicker!=null && !isEqualText(this.nSubLabel,this.nTicker) &&  this.nTicker.contains(" @ ")) {
                    final String SEPARATOR=" @ ";
                    int index=this.nTicker.indexOf(SEPARATOR);
                    if (index!=-1){
                        this.inGroup=true;
                        this.nSenderGroup=this.nTicker.substring(index+SEPARATOR.length()).trim();
                    }
                }else if (this.nTitle!=null && !isEqualText(this.nSubLabel,this.nTitle) ) {
                    String SEPARATOR = ": ";
                    int index = this.nTitle.indexOf(SEPARATOR);
                    if (index != -1) {
                        String group = this.nTitle.substring(0, index);
                        group = group.replaceAll("\\s*\\([^\\)]*\\)\\s*", " ");
                        group = printableAsciiOnly(group);
                        this.nSenderGroup = group;
                        String name = this.nTitle.substring(index + SEPARATOR.length());
                        name = printableAsciiOnly(name);
                        if (!isEmpty(name)) {
                            this.inGroup = true;
                            this.nSender = name;
                            this.nSenderName = name;
                        }
                    } else if (this.nTitle.contains(" @ ")) {
                        SEPARATOR = " @ ";
                        index = this.nTitle.indexOf(SEPARATOR);
                        if (index != -1) {
                            this.nSenderGroup = this.nTitle.substring(index + SEPARATOR.length()).trim();
                            this.nSenderName = printableAsciiOnly(this.nTitle.substring(0, index));
                            this.inGroup = true;
                        }
                    } else if (!isEqualText(this.nSender,this.nTitle) && !isEqualText(this.nTitle,this.nMyName) ){
                        this.nSenderGroup = this.nTitle;
                        this.inGroup = true;
                    }
                }
            }else if (this.isHangouts) {
                if (this.numberExtras==0 && this.nTitle!=null && !isEqualText(this.nSubLabel,this.nTitle) && !isEqualText(this.nSender,this.nTitle) ) {
                    String SEPARATOR=": ";
                    int index=this.nTitle.indexOf(SEPARATOR);
                    if (index != -1) {
                        this.inGroup=true;
                        this.nSenderGroup=this.nTitle.substring(0,index);
                    }else{
                        if (!startsWithIgnoreCase(this.nSender,this.nTitle)) {
                            this.inGroup = true;
                            this.nSenderGroup = this.nTitle;
                        }
                    }
                }else if (this.numberExtras>0 && this.nTicker!=null && this.nFirstExtraText!=null && isEqualText(this.nSender,this.nFirstExtraText)) {
                    String SEPARATOR=": ";
                    int index=this.nTicker.indexOf(SEPARATOR);
                    if (index != -1) {
                        String sender=printableAsciiOnly(this.nTicker.substring(index+SEPARATOR.length()));
                        if (!isEmpty(sender)) sender=getSender(sender);
                        if (!isEmpty(sender)) {
                            this.inGroup=true;
                            this.nSenderGroup=this.nSender;
                            this.nSender = sender;
                            this.nSenderName = sender;
                        }
                    }
                }
            }else if (isTelegram && this.numberExtras==0 && this.nTitle!=null && !isEqualText(this.nSubLabel,this.nTitle)) {
                String SEPARATOR=": ";
                int index=this.nTitle.indexOf(SEPARATOR);
                if (index != -1) {
                    this.inGroup=true;
                    this.nSenderGroup = this.nTitle.substring(0, index);
                    this.nSenderName = this.nTitle.substring(index+SEPARATOR.length()).trim();
                    this.nSender = this.nSenderName;
                }
            }else if (isChat && this.numberExtras==0) {
                if (this.nTitle!=null && !isEqualText(this.nSubLabel,this.nTitle)) {
                    String SEPARATOR=": ";
                    int index=this.nTitle.indexOf(SEPARATOR);
                    if (index != -1) {
                        this.inGroup=true;
                        this.nSenderGroup = this.nTitle.substring(0, index);
                        this.nSenderName = this.nTitle.substring(index+SEPARATOR.length()).trim();
                        this.nSender = this.nSenderName;
                    }
                }
            }

        }else if (!isEmpty(this.nParticipant)) {
            String nlabel=printableAsciiOnly(this.nParticipant);
            String ntitle=printableAsciiOnly(this.nTitle);
            if (this.nTitle!=null && ntitle!=null && ntitle.startsWith(nlabel)){
                String SEPARATOR=": ";
                int index=this.nTitle.indexOf(SEPARATOR);
                if (index != -1) {
                    String name=printableAsciiOnly(this.nTitle.substring(index+SEPARATOR.length()));
                    if (!isEmpty(name)) {
                        this.inGroup = true;
                        this.nSenderGroup = this.nParticipant;
                        this.nSender = name;
                        this.nSenderName = name;
                    }
                }
            }
            if (this.nTitle!=null && ntitle!=null && ntitle.endsWith(nlabel)) {
                String SEPARATOR = " @ ";
                int index = this.nTitle.indexOf(SEPARATOR);
                if (index != -1) {
                    String name = printableAsciiOnly(this.nTitle.substring(0, index));
                    if (!isEmpty(name)) {
                        this.inGroup = true;
                        this.nSenderGroup=this.nParticipant;
                        this.nSender = name;
                        this.nSenderName = name;
                    }
                }
            }
        }

        if (this.nSenderGroup!=null) this.nSenderGroup=printableAsciiOnly(this.nSenderGroup);
        // A group name that strips to empty clears the group state, so no " @ " suffix is added.
        if (this.nSenderGroup!=null && this.nSenderGroup.isEmpty()) {
            this.nSenderGroup=null;
            this.inGroup = false;
        }

        // The suffix is added only once, and never when the sender already is the group.
        if (this.inGroup && !isEmpty(this.nSender) && !isEqualText(this.nSender,this.nSenderGroup) && !this.nSender.contains(" @ ")) {
            this.nSender = this.nSender +" @ "+ this.nSenderGroup;
        }


    }

    /**
     * Takes the first non-empty value among sender, event text, ticker, title and text. The title
     * is followed by up to 32 chars of text. With none of these, the result is an empty string.
     */
    public void parseShortText(){
        String text="";
        if (!isEmpty(this.nSender)) {
            text+= this.nSender;
        }else if (!isEmpty(this.nEventText)) {
            text += this.nEventText;
        }else if (!isEmpty(this.nTicker)) {
            text += this.nTicker;
        }else if (!isEmpty(this.nTitle)) {
            text += this.nTitle;
            if (this.nText!=null) text+=" "+truncateString(this.nText.toString(),32);
        }else if (this.nText!=null) {
            text += truncateString(this.nText.toString(),32);
        }
        this.nShortText=text;
    }

    /**
     * Takes the first available source. Big text is skipped for the message category, and text
     * equal to the sender is skipped. The result starts as an empty string and is cut to 1024
     * chars by truncateString.
     */
    public void parseFullText(){
        this.nFullText="";
        if (this.nUnreadText!=null){
            this.nFullText+=this.nUnreadText;
        }else if (this.nBigText!=null && !isEqualText(this.nCategory,Notification.CATEGORY_MESSAGE)) {
            this.nFullText+=this.nBigText;
        }else if (this.nExtraText!=null) {
            this.nFullText+=this.nExtraText;
        }else if (!this.isTelegram && this.nText!=null && !isEqualText(this.nText,this.nSender)) {
            this.nFullText+=this.nText;
        }else if (this.isTelegram && this.nText!=null && !isEqualText(this.nText,this.nSender) && !isEqualText(this.nCategory, Notification.CATEGORY_CALL)) {
            this.nFullText+=this.nText;
        }else if (this.nText!=null && !isEqualText(this.nText,this.nSender) && isEqualText(this.nCategory, Notification.CATEGORY_MESSAGE)) {
            this.nFullText+=this.nText;
        }else if (this.nTicker!=null) {
            this.nFullText+=this.nTicker;
        }else if (this.nTextExtra!=null) {
            this.nFullText+=this.nTextExtra;
        }else if (this.isTelegram && this.nTitle!=null) {
            this.nFullText+=this.nTitle;
        }else if (this.nBigText!=null) {
            this.nFullText+=this.nBigText;
        }
        this.nFullText = truncateString(this.nFullText, 1024);
    }

    /**
     * For one fixed package the big text is dropped, so parseFullText falls through to the other
     * sources.
     */
    public void parseData() {
        if (isEqualText(this.nPackage, "com.microsoft.teams") ) {
            this.nBigText=null;
        }
    }

    /**
     * Runs only on API 28 and later, and any exception stops it silently. A call Person URI (API
     * 31 and later) or the first people-list URI fills nPeople. The messaging user fills nMyName
     * only when parseSDK24 left it null.
     */
    public void parseSDK28(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (this.n!=null && this.n.extras!=null) {
                try {
                    Bundle bundle = this.n.extras;
                    this.inGroupExtra=bundle.containsKey(Notification.EXTRA_IS_GROUP_CONVERSATION) ? bundle.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false) : false;
                    CharSequence extra_conversation_title = bundle.containsKey(Notification.EXTRA_CONVERSATION_TITLE) ? bundle.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE) : null;
                    if (extra_conversation_title!=null) this.nTitleExtra=extra_conversation_title.toString();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                        if(bundle.containsKey(Notification.EXTRA_CALL_PERSON)) {
                            Person person = bundle.getParcelable(Notification.EXTRA_CALL_PERSON);
                            if (person != null) {
                                String uri = person != null ? person.getUri() : null;
                                CharSequence sender = person.getName();
                                if (!isEmpty(uri)) this.nPeople=uri;
                            }
                        }
                    }
                    if (isEmpty(this.nPeople) && bundle.containsKey(Notification.EXTRA_PEOPLE_LIST)) {
                        ArrayList<Person> personlist = bundle.getParcelableArrayList(Notification.EXTRA_PEOPLE_LIST);
                        if (personlist!=null && !personlist.isEmpty()) {
                            Person person=personlist.get(0);
                            String uri = person != null ? person.getUri() : null;
                            CharSequence sender =person.getName();
                            if (!isEmpty(uri)) this.nPeople=uri;
                        }
                    }
                    if (this.nMyName==null && bundle.containsKey(Notification.EXTRA_MESSAGING_PERSON)){
                        Person p = bundle.getParcelable(Notification.EXTRA_MESSAGING_PERSON);
                        if (p!=null && this.nMyName==null)
                            this.nMyName=p.getName();
                    }
                    // Only the last entry of the messages array is read. Its sender_person name is
                    // preferred over the plain sender, and its text and uri fill nTextExtra and
                    // nUriExtra.
                    if (bundle.containsKey(Notification.EXTRA_MESSAGES)) {
                        Parcelable[] parcelables=bundle.getParcelableArray(Notification.EXTRA_MESSAGES);
                        if (parcelables!=null && parcelables.length>0){
                            Bundle b= (Bundle) parcelables[parcelables.length-1];
                            Person p=b.getParcelable("sender_person");
                            CharSequence messenger =p!=null?p.getName():null;
                            CharSequence sender = b.getCharSequence("sender");
                            CharSequence text = b.getCharSequence("text");
                            String type = b.getString("type");
                            this.nUriExtra = b.getParcelable("uri");
                            if (messenger!=null) this.nSenderExtra=messenger.toString();
                            else if (sender!=null) this.nSenderExtra=sender.toString();
                            if (text!=null) this.nTextExtra=text.toString();
                        }
                    }
                }catch (Exception ignored){}
            }
        }
    }

    public void parseSDK26(){
        if (this.n!=null && this.n.extras!=null) {
            Bundle bundle = this.n.extras;
            String audioContents = bundle.getString(Notification.EXTRA_AUDIO_CONTENTS_URI);
        }
    }

    /**
     * Overwrites the own name on every parse. It becomes null when the extra is absent.
     */
    public void parseSDK24(){
        if (this.n!=null && this.n.extras!=null) {
            Bundle bundle = this.n.extras;
            this.nMyName = bundle.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME);
        }
    }

    /**
     * Resets the participant to null when there is no unread conversation or no notification.
     */
    public void parseSDK23(){
        if (this.n!=null) {
            Notification.CarExtender carExtender = new Notification.CarExtender(this.n);
            Notification.CarExtender.UnreadConversation messagingStyle = carExtender.getUnreadConversation();
            this.nParticipant=messagingStyle!=null?messagingStyle.getParticipant():null;
        }else{
            this.nParticipant=null;
        }
    }

    /**
     * Returns false only when the notification or its extras are null; otherwise it returns true.
     * Text lines are joined with a newline after each, so ["a","b"] gives "a\nb\n", first "a",
     * last "b" and count 2. A big title replaces the title. nPeople is reset on every call.
     */
    public boolean parseSDK19(Notification n, String event){
        if (n == null) return false;
        Bundle extras = n.extras;
        if (extras == null) return false;
        int numberextra=0;
        CharSequence firstExtra=null;
        CharSequence lastExtra=null;
        String allExtras = null;
        CharSequence[] textlines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (textlines!=null && textlines.length>0) {
            numberextra=textlines.length;
            allExtras = "";
            for (int i = 0; i < textlines.length; i++) {
                allExtras += textlines[i] + "\n";
                if (i==0) firstExtra=textlines[i];
                lastExtra=textlines[i];
            }
        }
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence summaryText =extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        CharSequence subText =extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        CharSequence title_big=extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
        CharSequence infoText=extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
        String[] people=extras.getStringArray(Notification.EXTRA_PEOPLE);
        // Only the first people entry is used.
        this.nPeople=(people!=null && people.length>0?people[0]:null);
        CharSequence bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        String bigtext=(bigText!=null?bigText.toString():null);
        String ctitle= (title!=null?title.toString():null);
        String csub_text= (subText!=null?subText.toString():null);
        String csummaryText= (summaryText!=null?summaryText.toString():null);
        String ctilebit= (title_big!=null?title_big.toString():null);
        String cinfoText= (infoText!=null?infoText.toString():null);
        if (ctilebit!=null) ctitle=ctilebit;
        this.nTitleOri=ctitle;
        this.nTitle=ctitle;
        this.nSummaryText=csummaryText;
        this.nInfoText=cinfoText;
        this.nSubText=csub_text;
        this.nBigText=bigtext;
        this.nExtraText=allExtras;
        this.nText=text;
        this.nLastExtraText=lastExtra;
        this.nFirstExtraText=firstExtra;
        this.numberExtras=numberextra;
        return true;
    }

    /**
     * For the isChat flag, returns the title part after "Chat: ". Otherwise it returns the raw
     * title.
     */
    public String getSenderTitle(){
        String sender=this.nTitle;
        if (this.isChat && sender!=null && !sender.isEmpty()){
            final String SEPARATOR="Chat: ";
            int index=sender.indexOf(SEPARATOR);
            if (index!=-1){
                sender=trim(sender.substring(index+SEPARATOR.length()));
            }
        }
        return sender;
    }

    /**
     * Returns the part before the first ": ", so "Ann: hi" gives "Ann". Text without the
     * separator, or a prefix with rejected characters, gives null.
     */
    public String getSender(String text){
        String sender=null;
        if (text!=null && !text.isEmpty()) {
            final String SEPARATOR=": ";
            int index=text.indexOf(SEPARATOR);
            if (index != -1) {
                sender=text.substring(0,index).trim();
            }
            if (isEmpty(sender) || !isPrintableAsciiOnly(sender)) sender=null;
        }
        return sender;
    }

    /**
     * The first span found supplies the candidate, which is then cut at its first ':'. Unstyled
     * text is used only when firstItem is set, and is then cut at ": ". Plain "Ann: hi" gives
     * "Ann" with firstItem true and null with firstItem false.
     */
    public String getSender(CharSequence text, boolean firstItem){
        String sender=null;
        String post=null;
        if (text!=null && text.length()>0) {
            SpannableStringBuilder spannable=new SpannableStringBuilder(text);
            Object[] spans=spannable.getSpans(0,spannable.length(), Object.class);
            int s=-1;
            int e=-1;
            if (spans!=null && spans.length>0) {
                for (int i = 0; i < spans.length; i++) {
                    Object span = spans[i];
                    if (s==-1) {
                        s = spannable.getSpanStart(span);
                        e = spannable.getSpanEnd(span);
                    }
                }
            }
            // e > 0 excludes an empty span at the very start.
            if (s>=0 && e>0){
                // the first styled span usually holds the sender name
                post=spannable.subSequence(s,e).toString().trim();
                sender=post;
            }else{
                if (firstItem) {
                    post = text.toString();
                }
            }
            if (post!=null) {
                int index = -1;
                if (sender!=null)
                    index = post.indexOf(':');
                else
                    index = post.indexOf(": ");
                if (index != -1) {
                    sender = post.substring(0, index).trim();
                }
            }

        }
        // Only a non-empty candidate that passes isPrintableAsciiOnly is returned.
        if (isEmpty(sender) || !isPrintableAsciiOnly(sender)) sender=null;
        return sender;

    }


    /**
     * Comes from the car-extender unread conversation. It is null when the notification was not
     * kept or has none.
     */
    public PendingIntent getReadPendingIntent(){
        PendingIntent intent=null;
        if (this.n!=null) {
            Notification.CarExtender carExtender = new Notification.CarExtender(this.n);
            Notification.CarExtender.UnreadConversation messagingStyle = carExtender.getUnreadConversation();
            intent = messagingStyle != null ? messagingStyle.getReadPendingIntent() : null;
        }
        return intent;
    }


    /**
     * The wearable content-action index is -1 when none is set. An index beyond the list also
     * gives null.
     */
    public PendingIntent getContentPendingIntent() {
        PendingIntent pendingIntent=null;
        if (this.n!=null) {
            Notification.WearableExtender wearableExtender = new Notification.WearableExtender(this.n);
            int idx = wearableExtender.getContentAction();
            List<Notification.Action> actions = wearableExtender.getActions();
            if (idx != -1 && actions.size()>idx) {
                Notification.Action action=actions.get(idx);
                pendingIntent=action.actionIntent;
            }
        }
        return pendingIntent;
    }

    public PendingIntent getActionIntent(String name) {
        Notification.Action action=getAction(name);
        return action!=null?action.actionIntent:null;
    }

    public Notification.Action getAction(String name) {
        return findAction(name, false);
    }

    /**
     * An index past the end, or a missing action array, gives null.
     */
    public Notification.Action getAction(int idx) {
        Notification.Action action=null;
        Notification.Action[] actions = getActions();
        if (actions!=null && actions.length>idx ) action=actions[idx];
        return action;
    }

    /**
     * Searches by title prefix in the local actions first. Wearable actions are searched only when
     * deep is set, and errors give null.
     */
    public Notification.Action findAction(String name, boolean deep) {
        Notification.Action action=null;
        try {
            action = findActionLocal(name);
            if (this.n!=null && action==null && deep) action = findActionWearable(name,false);

        }catch (Exception ignored){
        }

        return action;
    }

    /**
     * When the extender yields no actions, the raw wearable extension bundle is read directly
     * under its "actions" key.
     */
    public Notification.Action[] getActionsWearable(Notification n){
        Notification.Action[] actions=null;
        if (n!=null) {
            Notification.WearableExtender wearableExtender = new Notification.WearableExtender(n);
            List<Notification.Action> list = wearableExtender.getActions();
            if ((list==null || list.isEmpty()) && n.extras!=null){
                String EXTRA_WEARABLE_EXTENSIONS = "android.wearable.EXTENSIONS";
                Bundle b = n.extras.getBundle(EXTRA_WEARABLE_EXTENSIONS);
                if (b!=null) {
                    String EXTRA_ACTIONS = "actions";
                    list = b.getParcelableArrayList(EXTRA_ACTIONS);
                }
            }
            if (list != null && !list.isEmpty()) actions=list.toArray(new Notification.Action[list.size()]);
        }
        return actions;
    }

    public Notification.Action[] getActions(Notification n){
        Notification.Action[] actions=null;
        if (n!=null) {
            actions = n.actions;
        }
        return actions;
    }

    /**
     * The notification's own actions win. The saved nActions are used when the notification is
     * gone or has no actions.
     */
    public Notification.Action[] getActions(){
        Notification.Action[] actions=null;
        if (this.n!=null) {
            actions = this.getActions(this.n);
        }
        if (actions==null) actions=this.nActions;
        return actions;
    }


    public int getActionsSize(){
        Notification.Action[] actions=null;
        actions = getActions();
        return actions!=null?actions.length:0;
    }


    /**
     * Returns null when there are no actions at all.
     */
    public String getStringActions(String noAction){
        String actions=null;
        Notification.Action[] allActions=getActions();
        if (allActions!=null){
            actions=getStringActions(allActions,noAction);
        }
        return actions;
    }

    /**
     * Joins titles with " , " and skips those starting with noAction, ignoring case. Titles
     * "Reply" and "Mark as read" with noAction "Mark" give "Reply". The result is null if nothing
     * remains.
     */
    public String getStringActions(Notification.Action[] actions, String noAction){
        String text=null;
        if (actions!=null){
            try {
                for (int i = 0; actions != null && i < actions.length; i++) {
                    Notification.Action action = actions[i];
                    String title = (action!=null && action.title!=null?action.title.toString():null);
                    boolean force=true;
                    if (noAction!=null && !noAction.isEmpty()) {
                        if (title!=null && startsWithIgnoreCase(title, noAction)) force=false;
                    }
                    if (title!=null && force){
                        if (text==null){
                            text=title;
                        }else{
                            text+=" , "+title;
                        }
                    }
                }
            }catch (Exception ignored){
            }
        }
        return text;
    }

    public Notification.Action findActionLocal(String name){
        Notification.Action action=null;
        Notification.Action[] actions = getActions();
        if (actions!=null) {
            action = findActionLocal(name,actions);
        }
        return action;
    }

    /**
     * Returns the first action whose title starts with the name, ignoring case or ignoring accents
     * and case. Name "respon" matches "Respond".
     */
    public Notification.Action findActionLocal(String name, Notification.Action[] actions){
        Notification.Action action=null;
        if (actions!=null){
            try {
                for (int i = 0; actions != null && i < actions.length; i++) {
                    Notification.Action act= actions[i];
                    String title = (act!=null && act.title!=null?act.title.toString():null);
                    if (title!=null && name!=null &&
                            (startsWithIgnoreCase(title, name)
                            || startsWith(title,name)
                            )) {
                        action=act;
                        break;
                    }
                }
            }catch (Exception ignored){
            }
        }
        return action;
    }

    /**
     * Builds a new action without an icon that carries the reply pending intent. This happens only
     * when the remote-input label contains the name.
     */
    public Notification.Action findActionCarExtender(String name){
        Notification.Action action=null;
        if (this.n!=null) {
            Notification.CarExtender carExtender = new Notification.CarExtender(this.n);
            Notification.CarExtender.UnreadConversation messagingStyle = carExtender.getUnreadConversation();
            if (messagingStyle != null) {
                RemoteInput input=messagingStyle.getRemoteInput();
                String remote = input!=null && input.getLabel()!=null ? input.getLabel().toString() : null ;
                if (remote!=null && name!=null) {
                    if (remote.toLowerCase().contains(name.toLowerCase()) || contains(remote,name) ) {
                        action = new Notification.Action.Builder(null, name, messagingStyle.getReplyPendingIntent()).build();
                    }
                }
            }
        }
        return action;
    }

    public Notification.Action findActionWearable(String name, boolean readInput){
        Notification.Action action=null;
        if (this.n!=null) action=findActionWearable(name,readInput,this.n);
        return action;
    }
    /**
     * Uses a containment match rather than a prefix match. With readInput set, a matching action
     * without remote inputs is skipped and the search goes on.
     */
    public Notification.Action findActionWearable(String name, boolean readInput, Notification n) {
        Notification.Action action=null;
        if (n!=null){
            try {
                Notification.Action[] actions = getActionsWearable(n);
                if (actions != null) {
                    for (Notification.Action act : actions) {
                        String title= (act.title!=null?act.title.toString():null);
                        if (title != null && name != null &&
                                (title.toLowerCase().contains(name.toLowerCase()) || contains(title,name) )) {
                            action = act;
                            if (readInput && action.getRemoteInputs() == null) action = null;
                            if (action != null) break;
                        }
                    }
                }
            }catch (Exception ignored){

            }
        }
        return action;
    }

    /**
     * Like the local search, but uses containment and accepts only actions that have remote
     * inputs.
     */
    public Notification.Action findLocalRemoteInputs(String name){
        Notification.Action action=null;
        try {
            Notification.Action[] actions = getActions();
            if (actions!=null) {
                for (int i = 0; actions != null && i < actions.length; i++) {
                    Notification.Action act= actions[i];
                    String title = (act!=null && act.title!=null?act.title.toString():null);
                    if (title!=null && name!=null &&
                            (title.toLowerCase().contains(name.toLowerCase()) || contains(title,name)) ){
                        action=act;
                        if (action.getRemoteInputs()==null) action=null;
                        if (action!=null) break;
                    }
                }
            }
        }catch (Exception ignored){
        }
        return action;
    }

    /**
     * Searches in this order: local actions, wearable actions, then the car-extender reply.
     */
    public Notification.Action findRemoteInputs(String name){
        Notification.Action action=null;
        action=findLocalRemoteInputs(name);
        if (action==null) action=findActionWearable(name,true);
        if (action==null) action=findActionCarExtender(name);
        return action;
    }

    /**
     * Two nulls count as a match, while a single null does not.
     */
    public static boolean startsWithIgnoreCase(String text, String start) {
        if (text==null && start==null) return true;
        if (text!=null && start!=null)  return text.toLowerCase().startsWith(start.toLowerCase());
        return false;
    }

    /**
     * Comparison ignores case. Two nulls are equal, and one null is not equal to anything.
     */
    public boolean isEqualText(String a, String b) {
        if (a==null && b==null) return true;
        if (a!=null && b!=null) return a.equalsIgnoreCase(b);
        return false;
    }

    public boolean isEqualText(CharSequence a, CharSequence b) {
        if (a==null && b==null) return true;
        if (a!=null && b!=null) return a.toString().equalsIgnoreCase(b.toString());
        return false;
    }


    /**
     * Whitespace-only text is not empty here. Only null or length 0 count.
     */
    public static boolean isEmpty(String value) {
        boolean val=value == null;
        if (!val){
            val|=value != null && value.isEmpty();
        }
        return val;
    }

    public boolean isEmpty(CharSequence cs) {
        boolean val=cs == null;
        if (!val){
            val|=cs != null && cs.length()==0;
        }
        return val;
    }

    /**
     * Returns the part of str2 from the first differing char: "abc" and "abd" give "d". Equal
     * strings give null, and a null argument returns the other one.
     */
    public String difference(String str1, String str2) {
        if (str1 == null) {
            return str2;
        }
        if (str2 == null) {
            return str1;
        }
        int at = indexOfDifference(str1, str2);
        if (at == -1) {
            return null;
        }
        return str2.substring(at);
    }

    /**
     * Returns -1 for equal content or the same reference, and 0 when exactly one argument is null.
     * "ab" and "abc" give 2.
     */
    public int indexOfDifference(CharSequence cs1, CharSequence cs2) {
        if (cs1 == cs2) {
            return -1;
        }
        if (cs1 == null || cs2 == null) {
            return 0;
        }
        int i;
        for (i = 0; (i < cs1.length()) && (i < cs2.length()); ++i) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                break;
            }
        }
        if ((i >= cs2.length()) && (i >= cs1.length())) {
            return -1;
        }
        return i;
    }

    /**
     * Each pass cuts at the last '.', or else the last '\r' or '\n', dropping that char. It
     * hard-cuts to length only when none is found. With length 10, "Hello. World again" becomes
     * "Hello". Passes repeat until the text fits.
     */
    public String truncateString(String value, int length) {
        String result = value;
        // cut at the last sentence or line end until the text fits
        while (result != null && !result.isEmpty() && result.length() > length){
            int ifinal=result.lastIndexOf('.');
            if (ifinal==-1) ifinal=result.lastIndexOf('\r');
            if (ifinal==-1) ifinal=result.lastIndexOf('\n');
            if (ifinal==-1){
                result   = result.substring(0, length);
            }else{
                result   = result.substring(0, ifinal);
            }
        }
        return result;
    }

    /**
     * Accepts letters and digits of any script, space separators, control chars, connector, dash
     * and other punctuation, and math symbols. Brackets, currency and other symbols are rejected,
     * and so is each surrogate half, so characters outside the basic plane never pass.
     */
    public boolean isPrintableAsciiOnly(char c) {
        int type=Character.getType(c);
        boolean ok=Character.isLetterOrDigit(c);
        ok|=type==Character.SPACE_SEPARATOR;
        ok|=type==Character.CONTROL;
        ok|=type==Character.CONNECTOR_PUNCTUATION;
        ok|=type==Character.OTHER_PUNCTUATION;
        ok|=type==Character.DASH_PUNCTUATION;
        ok|=type==Character.MATH_SYMBOL;
        ok&=!Character.isHighSurrogate(c);
        ok&=!Character.isLowSurrogate(c);
        return  ok;
    }

    /**
     * null gives false and an empty string gives true.
     */
    public boolean isPrintableAsciiOnly(String s) {
        boolean ok=false;
        if (s!=null) {
            int len = s.length();
            ok = true;
            for (int i = 0; i < len && ok; i++) {
                char ch = s.charAt(i);
                ok = isPrintableAsciiOnly(ch);
            }
        }
        return  ok;
    }

    /**
     * Each run of rejected chars becomes one space, and only when the previous char was kept and
     * was not a space. "Ann" followed by two surrogate halves and then "x" gives "Ann x". The
     * result is trimmed.
     */
    public String printableAsciiOnly(String s) {
        if (s==null) return s;
        Character buftmp=' ';
        Character bufc=' ';
        StringBuffer buf = new StringBuffer();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            buftmp = s.charAt(i);
            boolean ok=isPrintableAsciiOnly(buftmp);
            if (ok){
                buf.append(buftmp);
            }else{
                if (bufc!=' ') buf.append(' ');
            }
            bufc=ok?buftmp:' ';
        }
        return  buf.toString().trim();
    }

    public String leftTrim(String word) {
        return word.replaceAll("^\\s+", "");
    }

    public String rightTrim(String word) {
        return word.replaceAll("\\s+$", "");
    }
    /**
     * Null and empty input are returned unchanged.
     */
    public String trim(String word){
        if (!isEmpty(word)) {
            try {
                word = leftTrim(word);
                word = word.trim();
            }catch (Exception ignored){

            }
        }
        return word;
    }


    /**
     * When nPeople holds a "tel:" or "sms:" number, that number is looked up through the
     * phone-lookup filter URI instead of the given URI. The display name of the first row is
     * returned. A missing row or column, or any error, gives null.
     */
    public String parseContent(Context context, String uri){
        String name=null;
        if (context!=null && uri!=null) {
            try {
                String phoneNumber = this.getPhoneNumber();
                if (!isEmpty(phoneNumber)) {
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                    uri=""+contactUri.toString();
                }
                Cursor cursor = context.getContentResolver().query(Uri.parse(uri), null, null, null, null, null);
                if (cursor!=null) {
                    boolean contact = cursor.moveToFirst();
                    int col = 0;
                    if (contact) {
                        col = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        if (col >= 0) name = cursor.getString(col);
                    }
                    cursor.close();
                }
            } catch (Exception ignored) {
            }
        }
        return name;
    }

    /**
     * Decomposes the text, removes accent marks and turns no-break spaces into plain spaces:
     * "Canción" becomes "Cancion".
     */
    public static String normalizeString(String string){
        if (string==null) return string;
        string=Normalizer.normalize(string, Normalizer.Form.NFD);
        string=patternNormalize.matcher(string).replaceAll("");
        string=string.replaceAll("\u00a0", " ");
        return string;
    }

    /**
     * Both arguments must be non-null. Comparison ignores accents, case and surrounding spaces.
     */
    public static boolean startsWith(String a, String b) {
        String s1=normalize(a);
        String s2=normalize(b);
        return s1.startsWith(s2);
    }

    public static String normalize(String a) {
        if (a==null) return a;
        return normalizeString(a).toLowerCase().trim();
    }

    /**
     * Ignores accents, case and surrounding spaces. Either argument null gives false.
     */
    public static boolean contains(String s1, String s2){
        boolean r=false;
        if (s1!=null && s2!=null){
            s1=normalize(s1);
            s2=normalize(s2);
            r=s1.contains(s2);
        }
        return r;
    }

    /**
     * Follows the same rule as the constructor and parse. Package "p" with tag "t" gives "p.t",
     * and with no tag and sort key "s" gives "p.s". A null notification gives null.
     */
    public static String getPrimaryKey(Notification n, String packageName, String tag){
        String primarykey=null;
        if (n!=null) {
            String sortKey = (n != null ? n.getSortKey() : null);
            if (tag!=null)
                primarykey= packageName+"."+(tag==null?"":tag);
            if (primarykey==null)
                primarykey= packageName+"."+(sortKey==null?"":sortKey);
        }

        return primarykey;
    }


    public enum Axion{
        NONE,
        ALARM,
        RING,
        INACALL,
        ENDCALL,
        IDLE,
        SMS,
        CALL
    }

    public void explore(){

    }

    /**
     * Called by parse with the step name after validation. Its body is empty, so the call has no
     * effect.
     */
    public void dump(String step) {

    }
}
