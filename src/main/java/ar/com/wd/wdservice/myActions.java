/*
 * Turns one line of recognised speech or a button event name into phone actions carried out
 * through the WDService it holds. doActions trims the text and splits it into a first word and the
 * rest. getAxion maps the normalised first word to an Axion verb by prefix lists in several
 * languages, and normalizeParam strips filler words from the rest. Control then passes first
 * through fixed service commands, then through a branch per telephony call state; the idle branch
 * holds nearly all voice features. Replies go out through doMessage, and settings are written to
 * WDService.sharedPreferences. getInstance shares one static instance and rebinds it to the latest
 * service.
 */
package ar.com.wd.wdservice;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Locale;

/**
 * Holds no state of its own beyond the service reference; every device action, lookup and spoken
 * reply is delegated to myService or to static members of WDService.
 */
public class myActions {

    public static final String TAG = "myActions";
    public static final boolean DEBUGGABLE = false;

    /**
     * Verbs that getAxion can return; NONE means no prefix list matched, and several branches in
     * doActions then fall back to matching the raw command word instead.
     */
    public enum Axion {
        NONE, ENABLE, DISABLE, SHOW, SAY, READ, CANCEL, SNOOZE, ANSWER, HANGUP, CALL, OPEN, DELETE, SEND, SENDTO, SEARCH, FIND, OKGOOGLE, PLAY, STAT, REPLY, CHAT_TO, RETURN, REPLY_TO, SPEAK, HELLO, CREATE, LIST, MARK
    }

    /**
     * The service all work is delegated to; getInstance overwrites it on every later call, so the
     * shared instance talks to whichever service asked last.
     */
    public WDService myService;
    /**
     * Single shared instance, created lazily by getInstance.
     */
    public static myActions myAction;

    /**
     * Creates the instance on the first call; on later calls returns the same object with its
     * service reference replaced by the argument.
     */
    public static myActions getInstance(WDService service) {
        if (myAction == null) {
            myAction = new myActions(service);
        } else {
            myAction.myService = service;
        }
        return myAction;
    }

    public myActions(WDService service) {
        myService = service;
    }

    /**
     * Tests the verb lists in a fixed order and keeps the first match, so a word in two lists gets
     * the earlier verb: "descartar" starts with "descar" and becomes CANCEL, never reaching the
     * HANGUP list that also names "descar". cmd is the normalised first word and text the whole
     * normalised sentence; a few entries test text so that two-word phrases such as "turn on " or
     * "hung up" can match. param and dcState are used only to turn a bare REPLY into RETURN.
     */
    public Axion getAxion(String cmd, String text, String param, int dcState) {
        Axion axion = Axion.NONE;

        if (cmd.startsWith("encende") || cmd.startsWith("acti") || cmd.startsWith("prende") || cmd.startsWith("encien") || cmd.startsWith("enable") || text.startsWith("turn on ")
                || cmd.startsWith("ativa") || text.startsWith("liga") || cmd.startsWith("abilita")) {
            // Most entries are prefixes of verb forms, so "activar", "activa" and "activate" all
            // match "acti"; "turn on " and "liga" are tested against the whole sentence.
            axion = Axion.ENABLE;
        } else if (cmd.startsWith("apaga") || cmd.startsWith("desactiv") || cmd.startsWith("disattiva") || cmd.startsWith("disable") || text.startsWith("turn off ") || cmd.startsWith("desativa")
                || text.startsWith("desliga")) {
            axion = Axion.DISABLE;
        } else if (cmd.startsWith("mostra") || cmd.startsWith("ver") || cmd.startsWith("visualiz") || cmd.startsWith("montrer") || cmd.startsWith("show") || cmd.startsWith("view")
                || cmd.startsWith("regar")) {
            // Being a prefix, "ver" also catches longer words such as "verrouiller", which
            // therefore come out as SHOW; the lock branch in doActions tests the command word
            // itself and does not depend on the verb.
            axion = Axion.SHOW;
        } else if (cmd.startsWith("deci") || cmd.startsWith("dime") || cmd.startsWith("diga") || cmd.startsWith("dire") || cmd.startsWith("say") || cmd.startsWith("tell")) {
            // SAY is also accepted by the time/date branch and by the web search branch, which
            // then searches the whole sentence.
            axion = Axion.SAY;
        } else if (cmd.startsWith("lee") || cmd.startsWith("read") || cmd.startsWith("ler") || cmd.startsWith("lis") && !cmd.startsWith("list") || cmd.startsWith("leido") || cmd.startsWith("lido") || cmd.startsWith("legge")
                || cmd.startsWith("lire")) {
            // && binds tighter than ||, so "lis" counts only when the word does not start with
            // "list"; "listar" therefore falls through to LIST near the end.
            axion = Axion.READ;
        } else if (cmd.startsWith("cancel") || cmd.startsWith("descar") || cmd.startsWith("demiti") || cmd.startsWith("rechaz") || cmd.startsWith("rejeit") || cmd.startsWith("dispensa")
                || cmd.startsWith("annule") || text.startsWith("ignora") || cmd.startsWith("dismiss") || cmd.startsWith("spegni")) {
            // Because CANCEL is tested before HANGUP, "descar…" and "dismiss" never reach the
            // HANGUP list; while ringing both verbs end the call, so the result is the same there.
            axion = Axion.CANCEL;
        } else if (cmd.startsWith("pospon") || cmd.startsWith("snooze") || cmd.startsWith("posticipa") || cmd.startsWith("adia") || cmd.startsWith("soneca") || cmd.startsWith("repete")) {
            // While idle, SNOOZE acts only when an alarm is active or an alarm tone is playing.
            axion = Axion.SNOOZE;
        } else if (cmd.startsWith("contesta") || cmd.startsWith("atend") || cmd.startsWith("rispondi") || cmd.startsWith("answer") || cmd.startsWith("attend") || cmd.startsWith("repondre")) {
            axion = Axion.ANSWER;
        } else if (cmd.startsWith("corta") || cmd.startsWith("descar") || cmd.startsWith("cut") || cmd.startsWith("end") || cmd.startsWith("coupe") || cmd.startsWith("rechazar")
                || text.startsWith("rejeit") || text.startsWith("rejet") || text.startsWith("rifiuta") || text.startsWith("riaggancia") || cmd.startsWith("dismiss") || text.startsWith("discard")
                || cmd.startsWith("hung") || text.startsWith("hung up")) {
            // "end" is a plain prefix, so any first word starting with those letters is read as
            // HANGUP.
            axion = Axion.HANGUP;
        } else if (cmd.startsWith("llama") || cmd.startsWith("call") || cmd.startsWith("chama") || cmd.startsWith("chiama") || cmd.startsWith("appele")) {
            axion = Axion.CALL;
        } else if (cmd.startsWith("abri") || cmd.startsWith("iniciar") || cmd.startsWith("open") || cmd.startsWith("launch") || cmd.startsWith("start") || cmd.startsWith("apri") || cmd.startsWith("apert")
                || cmd.startsWith("ouvrir")) {
            // OPEN with a camera word in the parameter opens the camera instead of an app.
            axion = Axion.OPEN;
        } else if (cmd.startsWith("borra") || cmd.startsWith("delete") || cmd.startsWith("supprime") || cmd.startsWith("remove") || cmd.startsWith("clear") || cmd.startsWith("supprime")
                || cmd.startsWith("limpia") || cmd.startsWith("exclui") || cmd.startsWith("elimina")) {
            axion = Axion.DELETE;
        } else if (cmd.startsWith("respon") || cmd.startsWith("repl") || cmd.startsWith("rispond") || cmd.startsWith("repond") || cmd.startsWith(myService.getNotEmptyString("key_action_reply", getStringLocale(R.string.action_reply)))) {
            // The last alternative compares with a reply word the user can configure under
            // "key_action_reply", falling back to the localised resource when that setting is
            // empty.
            axion = Axion.REPLY;
            // a bare "reply" while idle answers the last message when quick reply is configured that way
            if (param == null && dcState == TelephonyManager.CALL_STATE_IDLE && myService.quickReply("return")) {
                axion = Axion.RETURN;
            }
        } else if (cmd.startsWith("envia") || cmd.startsWith("send") || cmd.startsWith("text") || cmd.startsWith("manda") || cmd.startsWith("spedire") || cmd.startsWith("envoye")) {
            // SEND expects the body first and the recipient after " a " or " to ".
            axion = Axion.SEND;
        } else if (cmd.startsWith("mensaje") || cmd.startsWith("message") || cmd.startsWith("mensage") || cmd.startsWith("messaggio") || cmd.startsWith("sms")) {
            // SENDTO expects the recipient first, optionally followed by " enviar " and the body.
            axion = Axion.SENDTO;
        } else if (cmd.startsWith("busca") || cmd.startsWith("search") || cmd.startsWith("seek") || cmd.startsWith("cherche") || cmd.startsWith("procurar") || cmd.startsWith("pesquisa")
                || cmd.startsWith("cercar"))
            axion = Axion.SEARCH;
        else if (cmd.startsWith("averigua") || cmd.startsWith("find") || cmd.startsWith("descobri") || cmd.startsWith("découv") || cmd.startsWith("situado") || cmd.startsWith("trouve"))
            axion = Axion.FIND;
        else if (cmd.equalsIgnoreCase("hockey") || cmd.equalsIgnoreCase("hotmail") || text.startsWith("ok google") || text.endsWith("google"))
            axion = Axion.OKGOOGLE;
        else if (cmd.startsWith("escucha") || cmd.startsWith("reprodu") || cmd.startsWith("play") || cmd.startsWith("ascolta") || cmd.startsWith("ecout") || cmd.startsWith("toca") || cmd.startsWith("ouvir"))
            axion = Axion.PLAY;
        else if (cmd.startsWith("esta") || cmd.startsWith("stato") || cmd.startsWith("etat") || cmd.startsWith("state") || text.endsWith(" status") || cmd.startsWith("status"))
            axion = Axion.STAT;
        else if (cmd.startsWith("chat") || cmd.startsWith("talk") || cmd.startsWith("discute") || cmd.startsWith("conversa") || cmd.startsWith("charla"))
            axion = Axion.CHAT_TO;
        else if (cmd.startsWith("whatsapp") || cmd.startsWith("telegram") || cmd.startsWith("messenger") || cmd.startsWith("hangouts"))
            axion = Axion.REPLY_TO;
        else if (cmd.startsWith("retorna") || cmd.startsWith("devolv") || cmd.startsWith("regre") || cmd.startsWith("retour") || cmd.startsWith("devuelve") || cmd.startsWith("resposta") || cmd.startsWith("ritorn") || cmd.startsWith("return") || text.startsWith("to return") || text.startsWith("give back") || cmd.startsWith("headset3"))
            axion = Axion.RETURN;
        else if (cmd.startsWith("habla") || cmd.startsWith("speak") || cmd.startsWith("parla") || cmd.startsWith("parle") || cmd.startsWith("fala"))
            axion = Axion.SPEAK;
        else if (cmd.equals("hola") || cmd.equals("hello") || cmd.equals("ola") || cmd.equals("ciao") || cmd.equals("bonjour") || cmd.equals("salut"))
            axion = Axion.HELLO;
        else if (cmd.startsWith("crea") || cmd.startsWith("set") || cmd.startsWith("criar") || cmd.startsWith("creer"))
            axion = Axion.CREATE;
        else if (cmd.startsWith("list"))
            axion = Axion.LIST;
        else if (cmd.startsWith("marca") || cmd.startsWith("mark") || cmd.startsWith("segna") || cmd.startsWith("marque") || cmd.startsWith(myService.getNotEmptyString("key_action_markread", getStringLocale(R.string.action_markread))))
            axion = Axion.MARK;

        return axion;
    }

    /**
     * Returns an empty string for a null param, so callers can test paramNorm.isEmpty() without a
     * null check. Filler words are removed as plain substrings in the order given. Trace: "de la
     * bateria" loses "la " and becomes "de bateria", then loses "de " and becomes "bateria".
     */
    public String normalizeParam(Axion axion, String param) {
        String result = "";
        if (param != null) {
            result = WDService.normalize(param);
            result = result.replace("del ", "");
            result = result.replace("las ", "");
            result = result.replace("la ", "");
            result = result.replace("de ", "");
            result = result.replace("el ", "");
            result = result.replace("los ", "");
            result = result.replace("por ", "");
            result = result.replace("que ", "");
            result = result.replace("como ", "");
            result = result.replace("of ", "");

            // Each verb removes its own leftover particle, anchored at the start: "turn off wifi"
            // splits into cmd "turn" and param "off wifi", which becomes "wifi".
            if (axion == Axion.DISABLE) {
                result = result.replaceFirst("^off ", "");
            } else if (axion == Axion.ENABLE) {
                result = result.replaceFirst("^on ", "");
            } else if (axion == Axion.HANGUP) {
                result = result.replaceFirst("^up ", "");
            } else if (axion == Axion.STAT) {
                // Removes the status word only when it follows another word: "phone battery
                // status" gives param "battery status", which becomes "battery".
                result = result.replace(" status", "");
            } else if (axion == Axion.CALL) {
                // "llama al doctor" leaves param "al doctor", which becomes "doctor"; the
                // alternatives are tried in regex order, so "al " wins over "a ".
                result = result.replaceFirst("^(al|a|to) ", "");
            } else if (axion == Axion.CHAT_TO || axion == Axion.REPLY_TO) {
                // A parameter that is nothing but a preposition means no recipient was given, so
                // it is cleared and the chat branch treats the command as bare.
                if (result.equalsIgnoreCase("a") || result.equalsIgnoreCase("to") || result.equalsIgnoreCase("para") || result.equalsIgnoreCase("con") || result.equalsIgnoreCase("with") || result.equalsIgnoreCase("com")
                        || result.equalsIgnoreCase("per") || result.equalsIgnoreCase("pour")) {
                    result = "";
                }
            } else if (axion == Axion.REPLY) {
                // Same rule for REPLY, with a shorter list of prepositions.
                if (result.equalsIgnoreCase("a") || result.equalsIgnoreCase("to") || result.equalsIgnoreCase("para") || result.equalsIgnoreCase("per") || result.equalsIgnoreCase("pour")) {
                    result = "";
                }
            }
        }
        return result;
    }

    /**
     * Runs one command to completion on the calling thread; several paths sleep or wait for
     * speech, so a call can take seconds. Returns the result of doMessage on the early exits and 0
     * otherwise; any exception is swallowed and also yields 0.
     */
    public int doActions(String loc, String text) {
        try {
            // Reported before anything else, so every input counts as user activity, including
            // ones that end up doing nothing.
            myService.onUserAction();

            // The call state is read once, and this snapshot chooses between the ringing, off-hook
            // and idle handling for the whole command.
            final int dcState = myService.getCallState();
            final Locale currentLocale = WDService.getDefaultLocale();
            Locale locale = WDService.getDefaultLocale();
            // Only the language code is used later, to choose the bad-words table for the fallback
            // reply.
            final String lang = currentLocale.getLanguage();
            // Trimming first keeps the split below from producing an empty first word because of a
            // leading space.
            text = text.trim();
            final String textNorm = WDService.normalize(text);

            // Limit 2 keeps everything after the first space together: "llama a juan perez" gives
            // cmd "llama" and param "a juan perez". A one-word input leaves param null, which many
            // branches use to tell a bare command from one with an argument.
            String[] value = text.split(" ", 2);
            String cmd = value.length > 0 ? value[0].trim() : null;
            String param = value.length > 1 ? value[1].trim() : null;

            if (cmd == null)
                return 0;

            // Only the command word is normalised here; param stays raw, and most branches use the
            // normalised, filtered paramNorm, while a few (call, send, list) read the raw param.
            cmd = WDService.normalize(cmd);
            final Axion action = getAxion(cmd, textNorm, param, dcState);
            // normalizeParam returns an empty string for a null param, so paramNorm is never null
            // at this point.
            String paramNorm = normalizeParam(action, param).trim();
            // the word the command acts on: the normalized parameter when there is an action, else the command itself
            String target;
            if (action != Axion.NONE && !paramNorm.isEmpty()) {
                target = paramNorm;
            } else {
                target = cmd;
            }

            // Fixed service commands are tested before the call state, so they work while ringing
            // or in a call too. Pausing writes only the stored preference, set to the opposite of
            // the current WDService.isPaused; when pausing, speech is cancelled and a toast shown
            // first. With no preferences object nothing happens.
            if (cmd.equals("mypause") && param == null) {

                boolean isNotPaused = !WDService.isPaused;
                if (WDService.sharedPreferences != null) {
                    boolean pause = isNotPaused;
                    if (isNotPaused) {
                        myService.cancelSpeak(false);
                    }
                    if (isNotPaused) {
                        myService.showToast(getStringLocale(R.string.service_paused));
                    }
                    WDService.sharedPreferences.edit().putBoolean("Paused.Enable", pause).apply();
                }

            } else if (cmd.equals("mytorch") && param == null) {

                // Toggles the torch with no arguments; the idle branch further down can also
                // switch it on or off explicitly.
                myService.torch();

            } else if (cmd.startsWith("mylocation") && param == null) {

                myService.location();
            } else if (cmd.startsWith("toglenotifications") && param == null) {

                // Flips the "SpeakNotification.Enable" preference. When turning it off, every
                // pending callback and message on the notification handler is removed and current
                // speech is cancelled, so announcements already queued do not play afterwards.
                final boolean speakNotification = WDService.speakNotificationEnabled;
                if (WDService.sharedPreferences != null) {
                    boolean noti = !speakNotification;
                    if (speakNotification) {
                        if (WDService.notificationHandler != null) {
                            WDService.notificationHandler.removeCallbacksAndMessages(null);
                        }
                        myService.cancelSpeak(false);
                    }
                    WDService.sharedPreferences.edit().putBoolean("SpeakNotification.Enable", noti).apply();
                }

            } else if (cmd.startsWith("mystatus") && param == null) {

                // The telephony status is both spoken and sent to the main screen under the
                // localised news title.
                final String title = getString(R.string.novedades);
                final String telephonyState = myService.getTelephonyStatus();
                doMessage(telephonyState);
                sendMainAction(title, telephonyState);

            } else if (cmd.startsWith("mydetails") && param == null) {
                // checkLocation(true) runs before the details text is built, and the text opens in
                // ViewActivity with the language code so it can be shown in that language.
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a service context,
                // not from an activity.
                myService.checkLocation(true);
                final String details = myService.getMyDetails();
                final String title = getString(R.string.detalle);
                final String lang1 = locale != null ? locale.getLanguage() : null;
                final Intent intent = new Intent(myService, ViewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra(Intent.EXTRA_TEXT, details);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra("Language", lang1);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } else if (cmd.equals("emergency") || cmd.equals("emergencia") || cmd.equals("emergenza") || cmd.equals("urgence")) {

                // Emergency words are matched exactly, so a longer word falls through to the
                // ENABLE/DISABLE emergency branch in the idle handling.
                final String title = getString(R.string.emergencia);
                final boolean isEnabled = WDService.isServiceEnable;
                // Emergency feedback is given only when the service is enabled and at least one
                // emergency number is configured; hasEnable is worked out before the toggle below.
                final boolean hasEnable = isEnabled && myService.hasEmergencyNumbers();
                // Non-short-circuit |, so isSMSEnabled() is always called even when the static
                // capability flag is already true.
                final boolean isEmergencySmsCapable = myService.isSMSEnabled() | WDService.emergencySmsCapable;

                // A bare command toggles emergency mode; the tone is chosen after the toggle, so
                // DTMF 1 means it is now on and DTMF 0 that it is now off.
                if (param == null) {
                    myService.setEmergency(!WDService.emergency);

                    if (hasEnable) {
                        myService.playTone(WDService.emergency ? ToneGenerator.TONE_DTMF_1 : ToneGenerator.TONE_DTMF_0);
                    }

                } else if (param.equals("?")) {
                    // The "?" form shows a confirmation bound to the "Emergency.Enable" key,
                    // asking to enable when it is off and to disable when it is on; a
                    // missing-permission line is put in front when the service cannot send
                    // emergency SMS. Any other parameter does nothing.
                    if (hasEnable && isEmergencySmsCapable) {
                        String msg = "";
                        if (!myService.isEmergencySmsCapable())
                            msg = String.format(getStringLocale(R.string.nopermission_label), getStringLocale(R.string.sms)) + "\n";

                        msg += String.format(!WDService.emergency ? getStringLocale(R.string.action_enable) : getStringLocale(R.string.action_disable), getStringLocale(R.string.emergencia)) + " ?";
                        myService.showAlert(title, msg, "Emergency.Enable", !WDService.emergency, WDService.emergency);
                    } else {
                        // Picks one reason in priority order: service disabled, then no emergency
                        // numbers when SMS is possible, else no permission or no phone.
                        String msg = !isEnabled ? getStringLocale(R.string.appoff) : isEmergencySmsCapable ? getStringLocale(R.string.nososnumber) : getStringLocale(R.string.nopernophone);
                        myService.showAlert(title, msg, null, false, false);
                    }
                }

            } else {

                // While ringing, button and voice events answer the call, mute words silence only
                // the ringer, and verbs answer or reject; anything else is passed on as a
                // notification action.
                if (dcState == TelephonyManager.CALL_STATE_RINGING) {

                    if (cmd.equals("next") || cmd.equals("prev") || cmd.equals("headset") || cmd.equals("headset2") || cmd.equals("shake") || cmd
                            .equals("headset_hook") || cmd.equals("headset_next") || cmd.equals("headset_prev") || cmd.equals("voicebtn") || cmd.equals("voicecmd")
                            || cmd.equals("softkey")) {

                        // Only next and prev restore the stream volume before answering.
                        if (cmd.equals("next") || cmd.equals("prev")) {
                            myService.restoreStreamVolume();
                        }

                        // Speech is cancelled first so an announcement does not keep playing over
                        // the answered call.
                        myService.cancelSpeak(false);
                        myService.answerCall();

                    } else if (cmd.equals("mute") || cmd.equals("powerbtn") || cmd.startsWith("silenc") || cmd.startsWith("calla") || cmd.startsWith("cale-se") || cmd.startsWith("mudo")
                            || text.startsWith("shut up")) {

                        // The call keeps ringing silently; the ringer is muted only if it is not
                        // muted already, and the call is not rejected.
                        myService.cancelSpeak(false);
                        if (!myService.isRingerMute())
                            myService.muteRing(true);

                    } else if (action == Axion.ANSWER || action == Axion.REPLY) {

                        // REPLY answers the call here too, because while ringing a reply can only
                        // mean picking up.
                        myService.cancelSpeak(false);
                        myService.answerCall();

                    } else if (action == Axion.HANGUP || action == Axion.CANCEL || action == Axion.DISABLE) {
                        // HANGUP, CANCEL and DISABLE all reject the call. The SMS follow-up below
                        // also needs the last incoming number and some parameter text.
                        myService.endCall();

                        // "hang up and send <text>" rejects the call and answers the caller by SMS
                        if (WDService.lastInCallPhoneNumber != null && param != null && !param.isEmpty()) {
                            // Separators are tried in order and the first that splits the phrase
                            // wins; its leftover letters are then skipped up to the next space.
                            // Trace: "corta y enviar estoy ocupado" splits on " envia" into "corta
                            // y" and "r estoy ocupado"; the first space is after "r", so the
                            // message is "estoy ocupado".
                            String phrase = text.toLowerCase().trim();
                            String[] values = phrase.split(" envia", 2);
                            if (values == null || values.length <= 1) {
                                values = phrase.split(" respo", 2);
                            }
                            if (values == null || values.length <= 1) {
                                values = phrase.split(" text", 2);
                            }
                            if (values == null || values.length <= 1) {
                                values = phrase.split(" repl", 2);
                            }
                            if (values != null && values.length > 1) {
                                phrase = values[1];
                                int extra_param_index = phrase.indexOf(" ");
                                // With no space after the separator, the message is empty and
                                // nothing is sent.
                                String msg = extra_param_index >= 0 ? phrase.substring(extra_param_index).trim() : "";
                                final String phoneNumber = WDService.lastInCallPhoneNumber;
                                if (!msg.isEmpty() && myService.canSmsReply(phoneNumber)) {
                                    // The number is copied to a final local before scheduling, and
                                    // the SMS goes out two seconds later on the main handler,
                                    // after endCall has been issued, followed by a spoken
                                    // confirmation with the text.
                                    WDService.postDelayedMainHandler(new Runnable() {

                                        @Override public void run() {
                                            myService.sendSmsReply(phoneNumber, msg);
                                            doMessage(R.string.smsreply, msg);
                                        }
                                    }, 2000, "SMSreplayCall");

                                }
                            }
                        }

                    } else {
                        // Returns at once, so saveConfig at the end of the idle branch is not
                        // reached.
                        myService.doNotificationAction(cmd, null);
                        return 0;
                    }

                } else if (dcState == TelephonyManager.CALL_STATE_OFFHOOK) {

                    // During a call, button and voice events end the call, except that when speech
                    // was playing the press only stops the speech. Any other input while off-hook
                    // does nothing.
                    if (cmd.equals("next") || cmd.equals("prev") || cmd.equals("headset") || cmd.equals("headset2") || cmd.equals("shake")
                            || cmd.equals("headset_hook") || cmd.equals("headset_next") || cmd.equals("headset_prev") || cmd.equals("useroff") || cmd
                            .equals("voicebtn") || cmd.equals("voicecmd") || cmd.equals("softkey") || cmd.equals("powerbtn")) {

                        if (cmd.equals("next") || cmd.equals("prev")) {
                            myService.restoreStreamVolume();
                        }

                        // Sets WDService.lockAtEnd only when the screen is off at the moment of
                        // the press.
                        if (WDService.screenOff) {
                            WDService.lockAtEnd = true;
                        }

                        // cancelSpeak(true) reports whether speech was stopped; only when nothing
                        // was speaking does the press hang up.
                        if (!myService.cancelSpeak(true)) {
                            myService.endCall();
                        }

                    }

                } else if (dcState == TelephonyManager.CALL_STATE_IDLE) {

                    // next and prev skip tracks only while music alone is active, volume-key music
                    // control is on, music was not already recorded as playing, the volume option
                    // is enabled and no recognition is running. Otherwise these events fall
                    // through to the general button handling below.
                    if (!myService.isRecognizing() && myService.isOnlyMusicActive() && WDService.volumeChangeMusic && !WDService.oldMusicState && WDService.volumeMusicEnable && cmd.equals("next")) {
                        myService.restoreStreamVolume();
                        myService.mediaNext();

                    } else if (!myService.isRecognizing() && myService.isOnlyMusicActive() && WDService.volumeChangeMusic && !WDService.oldMusicState && WDService.volumeMusicEnable && cmd
                            .equals("prev")) {
                        myService.restoreStreamVolume();
                        myService.mediaPrev();

                    } else if (!myService.isRecognizing() && myService.isOnlyMusicActive() && WDService.volumeChangeMusic && !WDService.oldMusicState && cmd.equals("headset_next")) {
                        // headset_next and headset_prev need fewer conditions than next and prev:
                        // no volume option and no volume restore.
                        myService.mediaNext();

                    } else if (!myService.isRecognizing() && myService.isOnlyMusicActive() && WDService.volumeChangeMusic && !WDService.oldMusicState && cmd.equals("headset_prev")) {
                        myService.mediaPrev();

                    } else if (((cmd.equals("headset2") || cmd.equals("headset_next") || cmd.equals("headset_prev")) && !myService.quickReply(cmd) || cmd.equals("onfocus")
                            && myService.getAudioFocus() == AudioManager.AUDIOFOCUS_GAIN) && (WDService.oldMusicState || WDService.musicLostFocus)) {

                        // while music owns the focus a headset button pauses or resumes the player
                        boolean stopped = myService.cancelSpeak(true);
                        // Reached for headset2, headset_next or headset_prev when quick reply does
                        // not claim the key, or for onfocus once focus is regained, and only while
                        // music was playing or lost focus. Interrupting speech also toggles the
                        // player; a headset key with no speech plays a key sound first, while
                        // onfocus with no speech does nothing.
                        if (stopped || cmd.startsWith("headset")) {
                            if (!stopped) {
                                myService.doSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
                            }
                            myService.mediaPlayPause();
                        }

                    } else if (cmd.equals("alert") || cmd.equals("powerbtn") || cmd.equals("useron") && !WDService.isAlarmActive || cmd.equals("next") || cmd.equals("prev") || cmd
                            .equals("headset") || cmd.equals("headset2") || cmd.equals("shake") || cmd.equals("headset_hook") || cmd.equals("headset_next") || cmd
                            .equals("headset_prev") || cmd.equals("voicebtn") || cmd.equals("voicecmd") || cmd.equals("softkey")) {

                        // Collects the reason the chosen recognizer is not available, which
                        // becomes the spoken error below. "useron" is only handled here while no
                        // alarm is active, because && binds tighter than ||.
                        StringBuffer reason = new StringBuffer();
                        boolean isSoftKey = cmd.equals("softkey");
                        boolean isButton = cmd.equals("headset") || cmd.equals("headset2") || cmd.equals("headset_hook") || cmd.equals("headset_next") || cmd.equals("headset_prev");
                        boolean isVoiceCmd = cmd.equals("voicecmd");
                        boolean isVoiceBtn = cmd.equals("voicebtn");
                        // Google recognition takes precedence over the built-in one when both are
                        // enabled; with neither, online is false and no listening starts.
                        boolean useButtons = myService.getBoolean("SpeechRecognition.buttons.Enable", false);
                        boolean googleRecognition = myService.getBoolean("SpeechRecognitionGoogle.Enable", false);
                        boolean speechRecognition = myService.getBoolean("SpeechRecognition.Enable", false);
                        boolean online;
                        if (googleRecognition) {
                            online = myService.isOKGoogleOnLine(reason);
                        } else if (speechRecognition) {
                            online = myService.isOnLine(reason);
                        } else {
                            online = false;
                        }
                        // quickReply is asked with the event name, so each button can be set up
                        // separately.
                        boolean quickReply = myService.quickReply(cmd);
                        // Only headset buttons and the two voice events can fall back to repeating
                        // or reading at the end.
                        boolean doRepeat = isButton || isVoiceBtn || isVoiceCmd;
                        // Busy covers service activity, an alarm tone in progress, or button
                        // listening with a recognizer online; busy presses get a click sound when
                        // no alarm tone needs stopping.
                        boolean isBusy = myService.isBusy() || WDService.ringertone != null || useButtons && online;

                        // For next and prev the volume is restored when busy; otherwise, with the
                        // screen off, the stream is reset to normal.
                        if (cmd.equals("next") || cmd.equals("prev")) {
                            if (isBusy) {
                                myService.restoreStreamVolume();
                            } else if (WDService.screenOff) {
                                myService.restoreStreamToNormal();
                            }
                        }

                        // Music and focus state are read before cancelSpeak so they describe the
                        // moment before speech is stopped.
                        boolean oldMusicState = WDService.oldMusicState;
                        boolean musicLostFocus = WDService.musicLostFocus;
                        int audioFocus = myService.getAudioFocus();
                        boolean stopped = myService.cancelSpeak(true);
                        // When speech was interrupted, music resumes if it was playing before
                        // speech; otherwise it resumes if it had lost focus.
                        boolean resumeMusic = stopped ? oldMusicState : musicLostFocus;

                        // The voice event resets the Bluetooth voice link when it interrupted
                        // speech or when built-in recognition is off; in the second case, with
                        // nothing stopped and music active, audio focus is requested.
                        if (isVoiceCmd && (stopped || !speechRecognition)) {
                            myService.resetBluetoothVoice();
                            if (!speechRecognition && !stopped && myService.isMusic()) {
                                myService.requestAudioFocus();
                            }
                        }

                        // Non-short-circuit |: listening is allowed in button mode or for the soft
                        // key.
                        boolean listen = useButtons | isSoftKey;
                        boolean noAlarm;
                        // A playing alarm tone is stopped first, and this press then counts as
                        // that stop, so no listening or repeating follows.
                        if (WDService.ringertone != null) {
                            myService.playAlarm(false);
                            noAlarm = false;
                        } else {
                            noAlarm = true;
                        }

                        if (noAlarm && isBusy) {
                            myService.doSoundEffect(AudioManager.FX_KEY_CLICK);
                        }

                        // Falls back to the generic no-voice message when the online checks left
                        // no reason.
                        String errorMsg = reason.length() > 0 ? reason.toString() : getStringLocale(R.string.novoice);
                        boolean done = false;
                        // Listening starts only when the press stopped neither speech nor an
                        // alarm. Example: soft key with Google recognition enabled and online
                        // starts Google; offline plays a short NACK tone. With the built-in
                        // recognizer, quick reply online runs the "return" task, otherwise plain
                        // recognition starts.
                        if (noAlarm && !stopped) {
                            if (isSoftKey && !online) {
                                doMessage(errorMsg);
                                done = true;
                            } else if (listen && (googleRecognition || speechRecognition)) {
                                if (googleRecognition) {
                                    if (online) {
                                        myService.okGoogle();
                                    } else {
                                        myService.playTone(ToneGenerator.TONE_PROP_NACK, 100);
                                    }
                                } else {
                                    if (quickReply && online) {
                                        myService.doTask("", "return");
                                    } else {
                                        myService.doVoiceRecognition();
                                    }
                                }
                                done = true;
                            }
                        }

                        // When nothing was started, buttons and voice events either resume music
                        // that still holds focus or, when they stopped nothing, run the "read"
                        // task with quick reply or "repeat" without it. Power button, shake, alert
                        // and next/prev end here with no further action.
                        if (!done && doRepeat) {
                            if (resumeMusic && audioFocus == AudioManager.AUDIOFOCUS_GAIN) {
                                myService.restorePlay();
                            } else if (!stopped && (doRepeat || isVoiceBtn || isVoiceCmd || quickReply)) {
                                myService.doTask("", quickReply ? "read" : "repeat");
                            }
                        }

                    } else if (myService.lastNotiObj != null && myService.lastNotiObj.inputActions && myService.findNotificationAction(cmd, param, myService.lastNotiObj) != null) {

                        // Reached only when the last notification accepts input actions and one of
                        // them matches the command and parameter.
                        myService.doNotificationAction(cmd, param, myService.lastNotiObj);

                    } else if ((cmd.startsWith("lock") || cmd.startsWith("bloq") || cmd.startsWith("bloc") || cmd.startsWith("verrouill")) && (paramNorm.contains("telefono") || paramNorm
                            .contains("dispositivo") || paramNorm.contains("dispositif") || paramNorm.contains("phone") || paramNorm.contains("device") || paramNorm
                            .contains("telephon") || paramNorm.contains("telefone"))) {

                        // Needs a device word in the parameter, e.g. "bloquear telefono", and
                        // locks only when device admin is available; otherwise nothing is said.
                        if (utilUI.hasDeviceAdmin(myService))
                            myService.lock();

                    } else if (cmd.equals("stop") && param == null) {

                        myService.cancelSpeak(true);

                    } else if (cmd.equals("updatestatus") && param == null) {

                        // Null title and message ask the main screen to refresh its status.
                        sendMainAction(null, null);

                    } else if (cmd.equals("muteall") && param == null) {

                        // Flips the "Silencio.Enable" preference, cancelling speech when muting;
                        // the ENABLE/DISABLE branch below can set the same key explicitly.
                        boolean isNotMuted = !WDService.isAllMuted;
                        if (WDService.sharedPreferences != null) {
                            boolean mute = isNotMuted;
                            if (isNotMuted) {
                                myService.cancelSpeak(false);
                            }
                            WDService.sharedPreferences.edit().putBoolean("Silencio.Enable", mute).apply();
                        }

                    } else if (cmd.equals("mute") && param == null) {

                        // Unlike "muteall", a bare "mute" only stops current speech and changes no
                        // setting.
                        myService.cancelSpeak(true);

                    } else if (cmd.equals("none") && param == null || cmd.equals("useron") || cmd.equals("useroff") || cmd.equals("onfocus")) {

                        // nothing to do

                    } else if (cmd.equals("volup") || cmd.equals("voldn") || cmd.equals("equal") || cmd.equals("voleq")) {

                        // Volume events change nothing here except resetting the stream to normal
                        // while the screen is off.
                        if (WDService.screenOff)
                            myService.restoreStreamToNormal();

                    } else if ((cmd.equals("nada") || cmd.equals("nothing") || cmd.equals("niente") || cmd.equals("rien")) && param == null) {

                        myService.releaseMemory(true);

                    } else if (cmd.equalsIgnoreCase("dial") && param != null) {

                        // The number is used only if the service considers it dialable; anything
                        // else is dropped without a message.
                        param = param != null && WDService.isDialable(param) ? param : null;

                        if (param != null)
                            myService.call(param);

                    } else if ((target.startsWith("sona") || target.startsWith("sound") || target.startsWith("soar") || target.startsWith("suon") || target.startsWith("anneau")) && (
                            action == Axion.DISABLE || action == Axion.ENABLE || action == Axion.NONE)) {

                        // The alarm sound is switched by its current state, started when no tone
                        // is playing and stopped when one is, so ENABLE and DISABLE both act as a
                        // toggle here.
                        myService.playAlarm(WDService.ringertone == null);

                    } else if ((target.equals("linterna") || target.equals("flash") || target.equals("lanterna") || target.equals("lampe")) && (action == Axion.DISABLE || action == Axion.ENABLE || action == Axion.NONE)) {

                        // Words are matched exactly: "encender linterna" gives ENABLE with target
                        // "linterna" and calls torch(true), while a bare "flash" toggles.
                        if (myService.isTorchValid()) {
                            if (action == Axion.NONE) {
                                myService.torch();
                            } else {
                                myService.torch(action == Axion.ENABLE);
                            }

                        } else {
                            // Distinguishes a device without a camera flash from a missing
                            // permission.
                            doMessage(!myService.hasSystemFeature("android.hardware.camera.flash") ? getStringLocale(R.string.notorch) : String.format(getStringLocale(R.string.nopermission_label), getStringLocale(R.string.linterna)));
                        }

                    } else if ((action == Axion.ENABLE || action == Axion.DISABLE) && (paramNorm.startsWith("emergen") || paramNorm.startsWith("urgenc"))) {
                        // Unlike the bare emergency command, this sets the mode explicitly and
                        // speaks the state read back after setEmergency.
                        boolean hasEnable = WDService.isServiceEnable && myService.hasEmergencyNumbers();

                        if (hasEnable) {
                            myService.setEmergency(action == Axion.ENABLE);
                            doMessage(WDService.emergency ? R.string.emergencyon : R.string.emergencyoff);
                        } else {
                            doMessage(R.string.nososnumber);
                        }

                    } else if (WDService.emergencyEnableWord != null && !WDService.emergencyEnableWord.isEmpty() && WDService.startsWith(textNorm, WDService.emergencyEnableWord)) {

                        // The configured word is matched against the start of the whole sentence;
                        // setEmergency is called only when the mode is off, and the tone only when
                        // it is on afterwards, so saying it while already on just plays the tone.
                        if (!WDService.emergency)
                            myService.setEmergency(true);

                        if (WDService.emergency)
                            myService.playTone(ToneGenerator.TONE_DTMF_1);

                    } else if (WDService.emergencyDisableWord != null && !WDService.emergencyDisableWord.isEmpty() && WDService.startsWith(textNorm, WDService.emergencyDisableWord)) {

                        // Mirror of the enable word: switches off only when on, and confirms with
                        // DTMF 0 only when off afterwards.
                        if (WDService.emergency)
                            myService.setEmergency(false);

                        if (!WDService.emergency)
                            myService.playTone(ToneGenerator.TONE_DTMF_0);

                    } else if (action == Axion.HELLO && param == null) {

                        // Greets and then listens straight away for the next command.
                        myService.sayGreetingMessage();
                        myService.doVoiceRecognition();

                    } else if (action == Axion.PLAY || (action == Axion.ENABLE || action == Axion.DISABLE) && (paramNorm.startsWith("music") || paramNorm.startsWith("radio"))) {

                        // Reached for any PLAY, or for ENABLE/DISABLE whose parameter starts with
                        // "music" or "radio". "play spotify" tries startApp("spotify") directly,
                        // while any "musi…" word becomes the canonical "musica".
                        boolean ok = false;
                        boolean isMusic = myService.isMusic();
                        if (param != null && (action == Axion.PLAY || action == Axion.ENABLE)) {
                            if (paramNorm.startsWith("musi"))
                                paramNorm = "musica";
                            else if (paramNorm.startsWith("radio"))
                                paramNorm = "radio";

                            // When starting the app by name fails, a music request falls back to
                            // the music app launcher.
                            ok = myService.startApp(paramNorm);
                            if (!ok && paramNorm.startsWith("musi")) {
                                ok = myService.launchAppMusic();
                            }

                            if (ok) {
                                // After a launch, the thread waits three seconds and checks again
                                // whether music is playing, which feeds the choice below.
                                WDService.sleep(3000L);
                                isMusic = myService.isMusic();
                            }
                        }
                        // A player that is already active is stopped only on DISABLE, and DISABLE
                        // with nothing playing does nothing. Every other path, including a failed
                        // app start with nothing playing, ends in a generic media play.
                        if (!ok && isMusic) {
                            if (!ok && action == Axion.DISABLE)
                                myService.mediaStop();
                        } else if (action != Axion.DISABLE) {
                            myService.mediaPlay();
                        }

                    } else if ((cmd.startsWith("ubicacio") || cmd.startsWith("location") || cmd.startsWith("localizacao") || cmd.startsWith("posiz") || cmd.startsWith("emplacement") || cmd
                            .startsWith("donde") || cmd.startsWith("where") || cmd.startsWith("onde") || cmd.startsWith("dove")) && param == null) {

                        // The last known address is spoken, then shown either as a speaking
                        // notification, when geo notifications are enabled, or on the main screen.
                        String address = myService.getLastAddressLocation();
                        String title = getString(R.string.ubicacion);
                        doMessage(address);

                        if (myService.getBoolean("GeoNotificacion.Enable", false)) {
                            sendNotificationSpeak(title, address, null);
                        } else {
                            sendMainAction(title, address);
                        }

                    } else if ((cmd.startsWith("mapa") || cmd.startsWith("maps") || cmd.startsWith("mappa") || cmd.startsWith("carte")) && param != null) {

                        if (param == null || param.length() == 0) {
                            return doMessage(R.string.nodonde);
                        }

                        // Places of two characters or fewer are rejected. "mapa cordoba" starts
                        // navigation with "google.navigation:q=cordoba".
                        String place = paramNorm.trim();
                        if (place.isEmpty() || place.length() <= 2) {
                            doMessage(R.string.nodonde);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + place));

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                    } else if (action == Axion.SHOW && (paramNorm.startsWith("ubica") || paramNorm.startsWith("detalle") || paramNorm.startsWith("valores") || paramNorm.startsWith("text") || paramNorm
                            .startsWith("info") || paramNorm.startsWith("config") || paramNorm.startsWith("ayuda") || paramNorm.startsWith("locat") || paramNorm.startsWith("detail") || paramNorm
                            .startsWith("value") || paramNorm.startsWith("setti") || paramNorm.startsWith("help") || paramNorm.startsWith("localiza") || paramNorm.startsWith("detalhes") || paramNorm
                            .startsWith("ajuda") || paramNorm.startsWith("aiuto") || paramNorm.startsWith("dettag") || paramNorm.startsWith("emplace") || paramNorm.startsWith("reglage") || paramNorm
                            .startsWith("aide"))) {

                        if (param == null || param.length() == 0) {
                            return doMessage(cmd + getStringLocale(R.string.loque));
                        }

                        if (paramNorm != null && (paramNorm.startsWith("ubica") || paramNorm.startsWith("locat") || paramNorm.startsWith("locali") || paramNorm.startsWith("emplace"))) {

                            // Zoom level 17 is appended to the geo URI before it is sent as a view
                            // intent.
                            String geo = myService.getGeoLocation() + "?z=17";
                            myService.sendIntent(Intent.ACTION_VIEW, geo, null);

                            if (!isScreenOn())
                                turnScreenOn();

                        } else if (paramNorm != null && (paramNorm.startsWith("detalle") || paramNorm.startsWith("detai") || paramNorm.startsWith("detal") || paramNorm.startsWith("dettag") || paramNorm
                                .startsWith("valor") || paramNorm.startsWith("text") || paramNorm.startsWith("valu"))) {

                            // Same details view as the fixed "mydetails" command, without the
                            // location check first.
                            String title = getString(R.string.detalle);
                            String msg = myService.getMyDetails();
                            final String lang1 = locale != null ? locale.getLanguage() : null;
                            Intent intent = new Intent(myService, ViewActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                            intent.putExtra(Intent.EXTRA_SUBJECT, title);
                            intent.putExtra("Language", lang1);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        } else if (paramNorm != null && paramNorm.startsWith("info")) {

                            // The info text starts with a line break before the service's info.
                            String title = "Info";
                            String msg = "\r\n" + myService.getMyInfo();
                            final String lang1 = locale != null ? locale.getLanguage() : null;
                            Intent intent = new Intent(myService, ViewActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                            intent.putExtra(Intent.EXTRA_SUBJECT, title);
                            intent.putExtra("Language", lang1);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        } else if (paramNorm != null && (paramNorm.startsWith("ayuda") || paramNorm.startsWith("help") || paramNorm.startsWith("ajuda") || paramNorm.startsWith("aiuto") || paramNorm
                                .startsWith("aide"))) {

                            // The help view opens with an empty text and only the title and
                            // language.
                            String title = getString(R.string.ayuda);
                            final String lang1 = locale != null ? locale.getLanguage() : null;
                            Intent intent = new Intent(myService, ViewActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.putExtra(Intent.EXTRA_TEXT, "");
                            intent.putExtra(Intent.EXTRA_SUBJECT, title);
                            intent.putExtra("Language", lang1);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        } else if (paramNorm != null && (paramNorm.startsWith("config") || paramNorm.startsWith("setti") || paramNorm.startsWith("regla"))) {

                            // Opens the settings screen in a new task.
                            Intent intent = new Intent(myService, SettingsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        } else {
                            // Reached for a subject that matched the outer list but none of the
                            // groups here.
                            doMessage(R.string.noseques, paramNorm);
                        }

                    } else if ((action == Axion.CANCEL || action == Axion.SNOOZE) && (WDService.isAlarmActive || WDService.ringertone != null)) {

                        // Any playing alarm tone is stopped first, for both cancel and snooze.
                        if (WDService.ringertone != null)
                            myService.playAlarm(false);

                        if (WDService.isAlarmActive) {
                            // doAlarmClock takes 1 to cancel the active alarm and 0 to snooze it.
                            int isCancel = action == Axion.SNOOZE ? 0 : 1;
                            myService.doAlarmClock(isCancel);
                        }

                    } else if (action == Axion.DELETE && param != null) {

                        if (paramNorm == null || paramNorm.length() == 0) {
                            return doMessage(cmd + getStringLocale(R.string.loque));
                        }

                        String message = paramNorm;
                        if (message.startsWith("a ")) {
                            message = message.replaceFirst("a ", "");
                        }
                        if (message.startsWith("to ")) {
                            message = message.replaceFirst("to ", "");
                        }
                        if (message.startsWith("tod") || message.startsWith("all") || message.startsWith("tutto") || message.startsWith("tout")) {
                            message = "todas";
                        }

                        boolean removed = myService.removeMessage(message);
                        if (removed) {
                            doMessage(String.format("%s %s %s", cmd, paramNorm, getStringLocale(R.string.okey)));
                        } else {
                            doMessage(R.string.nofound, paramNorm);
                        }

                    } else if (action == Axion.LIST && param != null &&

                            (param.startsWith("notifica") || param.startsWith("novedad") || param.startsWith("news") || param.startsWith("aviso") || param.startsWith("novità") || param
                                    .startsWith("nouveaut"))

                            || (cmd.startsWith("cual") || cmd.startsWith("wich") || cmd.startsWith("qual") || cmd.startsWith("que") || cmd.startsWith("qui") || cmd.startsWith("lesque")) && param ==
                            null) {

                        // Reached for LIST with a news word in the raw parameter, or for a bare
                        // question word. The second group is joined by || at the top level, so
                        // "cual" with no parameter lists messages whatever its verb.
                        String body = myService.getStoredMessageEntry();

                        if (body != null) {
                            doMessage(body);
                        } else {
                            doMessage(R.string.nonovedad);
                        }

                    } else if (param == null && (cmd.equals("repeat") || cmd.startsWith("repet"))) {

                        // A bare repeat reads the stored message with no sender filter and mode 0.
                        myService.sayStoredMessage(null, 0);

                    } else if (cmd.equals("detail") || cmd.startsWith("detalle") || cmd.startsWith("detalhe") || cmd.equalsIgnoreCase("novedad") || cmd.startsWith("notificacion") || cmd
                            .startsWith("novidade") || cmd.equalsIgnoreCase("news") || cmd.startsWith("notification") || cmd.startsWith("aviso") || target.startsWith("pendi") && action == Axion.NONE
                            || (action == Axion.SHOW || action == Axion.READ) && param != null) {

                        // Exactly one mode bit is set for sayStoredMessage: 1 for a notification
                        // or news word, 16 for pending, 4 for SHOW, 8 for READ, and 2 for the
                        // detail words.
                        int mode = 0;

                        if (!cmd.startsWith("notifica") && !cmd.startsWith("novedad") && !cmd.startsWith("news") && !cmd.startsWith("aviso")) {
                            // Pending requests overwrite param with target, so a sender filter is
                            // always built. For a bare "pendientes" paramNorm is empty, so the
                            // filter becomes an empty string instead of null.
                            if (target.startsWith("pendi")) {
                                mode |= 16;
                                if (!WDService.isEmpty(target)) {
                                    param = target;
                                } else {
                                    param = cmd;
                                }
                            } else if (action == Axion.SHOW) {
                                mode |= 4;
                            } else if (action == Axion.READ) {
                                mode |= 8;
                            } else {
                                mode |= 2;
                            }
                        } else {
                            mode |= 1;
                        }

                        String who = null;
                        if (param != null) {
                            if (paramNorm != null) {
                                // Common spoken spellings are mapped to app names: "ver guasap"
                                // gives SHOW, mode 4, sender "whatsapp". Anything else is passed
                                // through as given.
                                if (WDService.startsWithIgnoreCase(paramNorm, "guasap")) {
                                    who = "whatsapp";
                                } else if (WDService.startsWithIgnoreCase(paramNorm, "wasap")) {
                                    who = "whatsapp";
                                } else if (WDService.startsWithIgnoreCase(paramNorm, "chat")) {
                                    who = "hangouts";
                                } else if (WDService.startsWithIgnoreCase(paramNorm, "gimail")) {
                                    who = "gmail";
                                } else if (WDService.startsWithIgnoreCase(paramNorm, "imail")) {
                                    who = "gmail";
                                } else if (WDService.startsWithIgnoreCase(paramNorm, "email")) {
                                    who = "gmail";
                                } else {
                                    who = paramNorm;
                                }
                            } else {
                                who = paramNorm;
                            }
                        }
                        // who stays null when no parameter was given, which reads without a sender
                        // filter.
                        myService.sayStoredMessage(who, mode);

                    } else if (param == null && (cmd.startsWith("apaga") || cmd.startsWith("shutdown") || cmd.startsWith("fora") || cmd.startsWith("dormi") || cmd.startsWith("sleep") || cmd
                            .startsWith("eteindre") || cmd.startsWith("ferme") || cmd.startsWith("cerra") || cmd.startsWith("adios") || cmd.startsWith("close") || cmd.startsWith("addio") || cmd
                            .startsWith("adieu") || cmd.equals("andate") || cmd.equals("exit") || cmd.equals("bye"))) {

                        // Reached for a bare farewell or off word; a bare "apaga" lands here
                        // because the earlier DISABLE branches need a parameter.
                        int resid;
                        boolean lockOnly;
                        // A sentence with "dormi" or "sleep" only locks the screen; every other
                        // word here turns the service off after saying goodbye.
                        if (!textNorm.contains("dormi") && !textNorm.contains("sleep")) {
                            resid = R.string.voychau;
                            lockOnly = false;
                        } else {
                            // With the screen on, the reply depends on device admin; without admin
                            // the resource id is 0 and nothing is said. With the screen already
                            // off a different message is spoken.
                            if (!WDService.screenOff) {
                                if (utilUI.hasDeviceAdmin(myService)) {
                                    resid = myService.isDeviceAdmin() ? R.string.voydormir : R.string.voynopuedo;
                                } else {
                                    resid = 0;
                                }
                            } else {
                                resid = R.string.voydurmiendo;
                            }
                            lockOnly = true;
                        }

                        if (resid > 0) {
                            doMessage(resid);
                            if (!lockOnly) {
                                // let the farewell be spoken before the service goes away
                                WDService.sleep(1000L);
                                myService.waitForSpeak(3000);
                                WDService.sleep(1000L);
                            }
                        }

                        // Only the off words shut the service down; the other farewells clear
                        // "WDService.Enable", or call setService(false) when there are no
                        // preferences.
                        if (lockOnly) {
                            if (utilUI.hasDeviceAdmin(myService))
                                myService.lock();
                        } else if (cmd.startsWith("apaga") || cmd.startsWith("shutdown") || cmd.startsWith("fora") || cmd.startsWith("eteindre")) {
                            myService.shuttdown();
                        } else if (WDService.sharedPreferences != null) {
                            WDService.sharedPreferences.edit().putBoolean("WDService.Enable", false).apply();
                        } else {
                            myService.setService(false);
                        }

                    } else if ((cmd.equals("foto") || cmd.equals("photo")) && param == null || (cmd.startsWith("saca") || cmd.startsWith("toma") || cmd.startsWith("tira")) && paramNorm
                            .contains("foto") || textNorm.startsWith("take photo")) {

                        // Reached for a bare "foto"/"photo", a take/shoot verb with "foto" in the
                        // parameter, or a sentence starting "take photo". The camera voice option
                        // must be enabled and the CAMERA permission granted.
                        if (myService.isLabelEnable("SpeechRecognition", "camera", ".Enable") && myService.checkPermission("android.permission.CAMERA")) {
                            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                            // The capture intent is given a new entry of the MediaStore images
                            // collection as its output extra, with the right to write it.
                            intent.putExtra("output", myService.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivity(intent);
                        } else {
                            doMessage(String.format(getStringLocale(R.string.nopermission_label), getStringLocale(R.string.camara)));
                        }

                    } else if (action == Axion.OPEN && param != null) {

                        // Any of the camera words in the parameter leads to the camera instead of
                        // an app.
                        if (param == null || param.length() == 0) {
                            return doMessage(target + getStringLocale(R.string.loque));
                        }

                        if (!paramNorm.contains("camara") && !paramNorm.contains("camera") && !paramNorm.contains("appareil photo")) {

                            boolean isPlayer;
                            // Spoken names are mapped to app keys; radio, music and spotify are
                            // marked as players so playback can be checked after launch.
                            if (paramNorm.startsWith("doble v")) {
                                paramNorm = "wd";
                                isPlayer = false;
                            } else if (paramNorm.startsWith("gimail")) {
                                paramNorm = "gmail";
                                isPlayer = false;
                            } else if (paramNorm.startsWith("imail")) {
                                paramNorm = "gmail";
                                isPlayer = false;
                            } else if (paramNorm.startsWith("radio")) {
                                paramNorm = "radio";
                                isPlayer = true;
                            } else if (paramNorm.startsWith("music")) {
                                paramNorm = "musica";
                                isPlayer = true;
                            } else if (paramNorm.startsWith("spotify")) {
                                paramNorm = "spotify";
                                isPlayer = true;
                            } else {
                                isPlayer = false;
                            }

                            boolean ok = myService.startApp(paramNorm);
                            // The ternary reads as (!ok && music) ? launchAppMusic() : ok, so only
                            // a failed music start gets the launcher fallback; "musica" still
                            // starts with "music".
                            if (!ok && paramNorm.startsWith("music") ? myService.launchAppMusic() : ok) {
                                if (!isScreenOn())
                                    turnScreenOn();

                                // After a player starts, the thread waits three seconds and
                                // restores playback if nothing is playing.
                                if (isPlayer) {
                                    WDService.sleep(3000L);
                                    if (!myService.isMusic())
                                        myService.restorePlay();
                                }
                            } else {
                                doMessage(paramNorm != null ? getStringLocale(R.string.nofound) + " " + paramNorm : cmd + getStringLocale(R.string.loque));
                            }

                        } else if (myService.isLabelEnable("SpeechRecognition", "camera", ".Enable") && myService.checkPermission("android.permission.CAMERA")) {
                            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            doMessage(String.format(getStringLocale(R.string.nopermission_label), getStringLocale(R.string.camara)));
                        }

                    } else if (action == Axion.CALL) {

                        // Guards run in order and each returns the spoken message: network
                        // service, call permission, voice connectivity, then a missing name.
                        if (!myService.isInservice()) {
                            return doMessage(R.string.noservice);
                        }
                        if (!myService.checkPermissionifExist("android.permission.CALL_PHONE")) {
                            return doMessage(String.format(getStringLocale(R.string.nopermission_label), getStringLocale(R.string.llamadas)));
                        }
                        if (!myService.isOnLine()) {
                            return doMessage(R.string.novoice);
                        }
                        if (param == null || param.length() == 0) {
                            return doMessage(R.string.nocallto);
                        }

                        StringBuffer name_buf = new StringBuffer();
                        String errorMsg;
                        String number;
                        // The raw parameter still holds the preposition that normalizeParam
                        // removed from paramNorm, so it is stripped again here before the contact
                        // lookup: "llama a juan" searches for "juan".
                        if (!paramNorm.startsWith("ultim") && !paramNorm.startsWith("last") && !paramNorm.startsWith("dernie")) {
                            if (param.startsWith("a ")) {
                                param = param.replaceFirst("a ", "");
                            } else if (param.startsWith("to ")) {
                                param = param.replaceFirst("to ", "");
                            } else if (param.startsWith("para ")) {
                                param = param.replaceFirst("para ", "");
                            } else if (param.startsWith("per ")) {
                                param = param.replaceFirst("per ", "");
                            } else if (param.startsWith("pour ")) {
                                param = param.replaceFirst("pour ", "");
                            } else if (param.startsWith("al ")) {
                                param = param.replaceFirst("al ", "");
                            }
                            errorMsg = String.format("%s %s", getStringLocale(R.string.nofound), param);
                            number = myService.findPhoneNumberFull(param.trim(), name_buf, 0);
                        } else {
                            // "llama ultimo juan" looks up the last call with "juan"; a bare
                            // "ultimo" has no space, leaves the number null and reports no recent
                            // calls.
                            errorMsg = getStringLocale(R.string.nolastcalls);
                            if (paramNorm.indexOf(' ') >= 0) {
                                errorMsg = getStringLocale(R.string.nolastcall);
                                String who = paramNorm.substring(paramNorm.indexOf(' ')).trim();
                                number = myService.getLastCallFull(who, name_buf, null);
                                if (number == null) {
                                    errorMsg = errorMsg + who;
                                }
                            } else {
                                number = null;
                            }
                        }

                        if (number != null) {
                            // The "*" marker that lookups leave in the name is removed before
                            // speaking; without a name the number itself is read out.
                            String name = name_buf.length() > 0 ? name_buf.toString().replace("*", "") : number;
                            String confirm = String.format("%s %s ?", getStringLocale(R.string.llamaa), name);
                            // The call happens only after a spoken confirmation. The call task is
                            // handed to doSpeak inside a handler message, and a toast repeats the
                            // announcement.
                            if (myService.confirmVoice(confirm)) {
                                String msg = String.format("%s %s", getStringLocale(R.string.llamando), name);
                                Runnable callTask = new Runnable() {

                                    @Override public void run() {
                                        myService.call(number);
                                    }
                                };
                                // the call is placed once the announcement has been spoken
                                Message message = WDService.myHandler.obtainMessage(4, callTask);
                                myService.doSpeak(msg, false, 0, 0, message);
                                myService.showToast(msg);
                            } else {
                                doMessage(R.string.llamadacancelada);
                            }
                        } else if (errorMsg != null) {
                            doMessage(errorMsg);
                        }

                    } else if (action == Axion.RETURN) {

                        // Needs either a last incoming SMS number or a last replyable
                        // notification.
                        if (WDService.lastInSmsPhoneNumber == null && myService.lastNotiReply == null) {
                            return doMessage(R.string.nolastsms);
                        }
                        if (!myService.isOnLine()) {
                            return doMessage(R.string.novoice);
                        }
                        // "return back hola" leaves param "back hola", which becomes "hola";
                        // nothing after "back" makes param null, which starts dictation below.
                        if (param != null) {
                            if (param.startsWith("back")) {
                                param = param.replaceFirst("back", "").trim();
                            }
                            if (param.isEmpty()) {
                                param = null;
                            }
                        }

                        StringBuffer name_buf = new StringBuffer();
                        NotificationObject notiObj = myService.lastNotiReply;
                        // A last notification that supports reply wins over the last SMS number;
                        // its short sender name then serves as both display name and address.
                        boolean isReply = notiObj != null && notiObj.canReply();
                        String name;
                        String address;
                        boolean isSms;
                        if (isReply) {
                            name = notiObj.getSenderShort();
                            name_buf.append(name);
                            address = name;
                            isSms = false;
                        } else {
                            address = WDService.lastInSmsPhoneNumber;
                            if (address != null) {
                                name = myService.getContactName(address, true, name_buf);
                            } else {
                                name = null;
                            }
                            isSms = true;
                        }

                        // Type name of the notification app, or "SMS"; a blank caption keeps the
                        // formatted messages from showing "null".
                        String caption = isReply ? notiObj.getTypeName() : "SMS";
                        if (caption == null) {
                            caption = " ";
                        }

                        // An empty address, such as an SMS sender with no number, ends with the
                        // no-last-SMS message.
                        if (address != null && !address.isEmpty()) {
                            String who = name_buf.toString().replace("*", "").trim();
                            if (!myService.isOnLine()) {
                                return doMessage(R.string.novoice);
                            }
                            if (param == null) {
                                String prompt = String.format("%s %s ?", getStringLocale(R.string.smspromt), who);
                                // With no text yet, the user is asked to dictate. The prefix
                                // "responder a <who> enviar " is a phrase this parser reads as
                                // REPLY, and it splits on " enviar " to separate recipient from
                                // body; REPLY answers chats only, so an SMS comes back here as
                                // "return back <text>".
                                myService.doInputVoiceMain(isSms ? "return back " : "responder a " + who + " enviar ", prompt, null);
                                return 0;
                            }
                            // The SMS permission check applies only to the SMS path; chat replies
                            // go through the notification.
                            if (isSms && !myService.canSmsReply(address)) {
                                return doMessage(String.format(getStringLocale(R.string.nopermission_label), getStringLocale(R.string.sms)));
                            }
                            String message = convertMessage(param);
                            // A message longer than 140 characters is replaced by a generic word
                            // in the spoken confirmation, but the full text is still sent.
                            String confirm = String.format(getStringLocale(R.string.msgconfirm), caption, message.length() > 140 ? getStringLocale(R.string.msgword) : message, who);
                            if (myService.confirmVoice(confirm)) {
                                // Chat replies go through the notification's reply action, SMS
                                // through the number; the result chooses the sent or error
                                // message.
                                if (isReply ? myService.sendReplay(notiObj, message) : myService.sendSmsReply(address, message)) {
                                    doMessage(String.format(getStringLocale(R.string.msgenviado), caption, who));
                                } else {
                                    doMessage(String.format(getStringLocale(R.string.errormsgsent), caption, who));
                                }
                            } else {
                                doMessage(String.format(getStringLocale(R.string.msgcancelado), caption));
                            }
                        } else if (address != null && !address.isEmpty()) {
                            if (name == null) {
                                doMessage(R.string.nosmsto);
                            } else if (param == null) {
                                doMessage(String.format(getStringLocale(R.string.msggeneric), getStringLocale(R.string.nosmstext), caption + " " + name));
                            } else {
                                doMessage(R.string.nosmssent);
                            }
                        } else {
                            doMessage(R.string.nolastsms);
                        }

                    } else if (action == Axion.SEND && param != null) {

                        // The recipient is taken after the last " a " or " to ": "envia voy a casa
                        // a maria" gives body "voy a casa" and recipient "maria". Only mobile
                        // numbers are looked up.
                        if (!myService.isOnLine()) {
                            return doMessage(R.string.novoice);
                        }
                        if (param == null || param.length() == 0) {
                            return doMessage(cmd + getStringLocale(R.string.loque));
                        }

                        StringBuffer name_buf = new StringBuffer();
                        int pos = param.lastIndexOf(" a ");
                        if (pos == -1) {
                            pos = param.lastIndexOf(" to ");
                        }
                        String body;
                        String who;
                        String number;
                        // pos must be past the start, so a parameter made only of "a juan" has no
                        // body part and ends with the no-recipient message.
                        if (pos > 0) {
                            body = param.substring(0, pos).trim();
                            // " to juan" does not match the first replacement, is trimmed to "to
                            // juan", and the anchored pattern then leaves "juan".
                            who = param.substring(pos).replaceFirst(" a ", "").trim().replaceFirst("^to ", "").trim();
                            number = myService.findPhoneNumberFull(who, name_buf, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        } else {
                            body = param;
                            number = null;
                            who = null;
                        }

                        if (number != null && body != null) {
                            if (!myService.isOnLine()) {
                                return doMessage(R.string.novoice);
                            }
                            if (!myService.canSmsReply(number)) {
                                return doMessage(String.format(getStringLocale(R.string.nopermission_label), getStringLocale(R.string.sms)));
                            }
                            String message = convertMessage(body);
                            String name = name_buf.toString().replace("*", "");
                            String confirm = String.format(getStringLocale(R.string.smsconfirm), message.length() > 140 ? getStringLocale(R.string.msgword) : message, name);
                            if (myService.confirmVoice(confirm)) {
                                if (myService.sendSmsReply(number, message)) {
                                    doMessage(R.string.smsenviado, name);
                                } else {
                                    doMessage(R.string.nosmssent);
                                }
                            } else {
                                doMessage(R.string.smscancelado);
                            }
                        } else if (who == null) {
                            doMessage(R.string.nosmsto);
                        } else if (number == null) {
                            doMessage(R.string.nosmsnumber, who);
                        } else if (body == null) {
                            doMessage(R.string.nosmstext);
                        } else {
                            doMessage(R.string.nosmssent);
                        }

                    } else if (action == Axion.SENDTO) {

                        // The chain of indexOf calls only checks whether param starts with one of
                        // the prepositions; each later test runs only while the previous one did
                        // not give 0.
                        if (!myService.isOnLine()) {
                            return doMessage(R.string.novoice);
                        }
                        if (param == null || param.length() == 0) {
                            return doMessage(R.string.nosmsto);
                        }

                        StringBuffer name_buf = new StringBuffer();
                        int pos = param.indexOf("para ");
                        if (pos != 0) {
                            pos = param.indexOf("per ");
                        }
                        if (pos != 0) {
                            pos = param.indexOf("pour ");
                        }
                        if (pos != 0) {
                            pos = param.indexOf("a ");
                        }
                        if (pos != 0) {
                            pos = param.indexOf("to ");
                        }
                        String who;
                        String msg;
                        // After a leading preposition the text is split on " enviar ": "mensaje
                        // para juan enviar hola" gives recipient "juan" and body "hola". Without a
                        // leading preposition the whole parameter is the recipient and the body is
                        // dictated.
                        if (pos == 0) {
                            if (param.startsWith("para ")) {
                                param = param.replaceFirst("para ", "");
                            } else if (param.startsWith("per ")) {
                                param = param.replaceFirst("per ", "");
                            } else if (param.startsWith("pour ")) {
                                param = param.replaceFirst("pour ", "");
                            } else if (param.startsWith("a ")) {
                                param = param.replaceFirst("a ", "");
                            } else if (param.startsWith("to ")) {
                                param = param.replaceFirst("to ", "");
                            }
                            String[] values = param.split(" enviar ", 2);
                            who = values.length > 0 ? values[0].trim() : null;
                            msg = values.length > 1 ? values[1].trim() : null;
                        } else {
                            who = param;
                            msg = null;
                        }

                        NotificationObject notiObj;
                        String number;
                        boolean isReply;
                        String caption;
                        if (who != null && !who.isEmpty()) {
                            notiObj = myService.getNotificationFor(who, null);
                            String type;
                            String name;
                            // A notification from that sender whose type has the REPLY bit wins
                            // over SMS, so the message goes back through the chat app.
                            if (notiObj != null && (notiObj.getType() & NotificationObject.REPLY) == NotificationObject.REPLY) {
                                type = notiObj.getTypeName() != null ? notiObj.getTypeName() : "";
                                name = notiObj.getSenderShort();
                                name_buf.append(name);
                                number = name;
                                isReply = true;
                            } else {
                                // SMS needs support on the device, the SEND_SMS permission and
                                // network service, checked in that order.
                                if (!myService.isSmsCapable()) {
                                    return doMessage(R.string.nosms_support);
                                }
                                if (!myService.checkPermissionifExist("android.permission.SEND_SMS")) {
                                    return doMessage(String.format(getStringLocale(R.string.nopermission_label), getStringLocale(R.string.sms)));
                                }
                                if (!myService.isInservice()) {
                                    return doMessage(R.string.noservice);
                                }
                                // When a mobile number is found, who is replaced by the contact's
                                // stored name.
                                number = myService.findPhoneNumberFull(who, null, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                if (number != null) {
                                    who = myService.getContactName(number, false, null);
                                    name_buf.append(who);
                                }
                                isReply = false;
                                name = who;
                                type = "SMS";
                            }
                            // With a recipient but no text, the user is asked to dictate. The
                            // prefix "mensaje para <name> enviar " comes back as SENDTO with a
                            // leading "para " and splits on " enviar ", so the dictated words
                            // become the body.
                            if (msg == null && number != null) {
                                String prompt = String.format("%s %s ?", getStringLocale(R.string.smspromt), name_buf);
                                myService.doInputVoiceMain("mensaje para " + name_buf + " enviar ", prompt, null);
                                return 0;
                            }
                            caption = type;
                            who = name;
                        } else {
                            caption = "";
                            notiObj = null;
                            number = null;
                            isReply = false;
                        }

                        if (number != null && msg != null) {
                            String message = convertMessage(msg);
                            boolean ok = false;
                            // Dictating one of the cancel words, such as "cancelar", skips the
                            // confirmation and reports the message as cancelled.
                            if (isValidMsg(message)) {
                                String confirm = String.format(getStringLocale(R.string.msgconfirm), caption, message.length() > 140 ? getStringLocale(R.string.msgword) : message, who);
                                ok = myService.confirmVoice(confirm);
                            }
                            if (ok) {
                                String name = name_buf.toString().replace("*", "");
                                if (isReply && notiObj != null ? myService.sendReplay(notiObj, message) : myService.sendSmsReply(number, message)) {
                                    doMessage(String.format(getStringLocale(R.string.msgenviado), caption, name));
                                } else {
                                    doMessage(String.format(getStringLocale(R.string.errormsgsent), caption, name));
                                }
                            } else {
                                doMessage(String.format(getStringLocale(R.string.msgcancelado), caption));
                            }
                        } else if (who != null && !who.isEmpty()) {
                            // An empty name buffer means neither a reply notification nor a
                            // contact number was found.
                            if (who != null && name_buf.length() == 0) {
                                doMessage(String.format(getStringLocale(R.string.nomsgsender), who));
                            } else if (number == null) {
                                doMessage(R.string.nomsgto);
                            } else if (msg == null) {
                                doMessage(R.string.nosmstext);
                            } else {
                                doMessage(R.string.nosmssent);
                            }
                        } else {
                            doMessage(R.string.nosmsto);
                        }

                    } else if (action == Axion.CHAT_TO || action == Axion.REPLY || action == Axion.REPLY_TO) {

                        // Chat commands act only while there are stored chat notifications.
                        int notificationsChatLen = myService.getNotificationsChatLen();
                        if (notificationsChatLen > 0) {

                            // For REPLY_TO the command word (an app name) is passed as the app
                            // filter, so "whatsapp juan" looks only at that app's notifications.
                            String fullName = action == Axion.REPLY_TO ? cmd : null;
                            // Without a recipient the last chat entry is read with a reply hint,
                            // or, for an app name with no entries, its empty-list message.
                            if (param == null || paramNorm.length() == 0) {
                                String lastMsg = myService.getStoredChatEntry(fullName);
                                String msg = lastMsg != null ? String.format(getStringLocale(R.string.msgreplay), getStringLocale(R.string.action_reply), lastMsg) :
                                        fullName != null ? String.format(getStringLocale(R.string.msggeneric), getStringLocale(R.string.nomsglist), fullName) : cmd + " " + getStringLocale(R.string.nosmsto);
                                return doMessage(msg);
                            }

                            if (!myService.isOnLine()) {
                                return doMessage(R.string.novoice);
                            }

                            // Same leading-preposition test as the message branch, with "con",
                            // "com" and "whith" added for chats.
                            int pos = param.indexOf("para ");
                            if (pos != 0) {
                                pos = param.indexOf("per ");
                            }
                            if (pos != 0) {
                                pos = param.indexOf("pour ");
                            }
                            if (pos != 0) {
                                pos = param.indexOf("to ");
                            }
                            if (pos != 0) {
                                pos = param.indexOf("a ");
                            }
                            if (pos != 0) {
                                pos = param.indexOf("con ");
                            }
                            if (pos != 0) {
                                pos = param.indexOf("com ");
                            }
                            if (pos != 0) {
                                pos = param.indexOf("whith ");
                            }

                            // Without a leading preposition the whole raw parameter is the sender
                            // to look for and the message is dictated.
                            String who = param;
                            String msg = null;
                            if (pos == 0) {
                                if (param.startsWith("para ")) {
                                    param = param.replaceFirst("para ", "");
                                } else if (param.startsWith("per ")) {
                                    param = param.replaceFirst("per ", "");
                                } else if (param.startsWith("pour ")) {
                                    param = param.replaceFirst("pour ", "");
                                } else if (param.startsWith("a ")) {
                                    param = param.replaceFirst("a ", "");
                                } else if (param.startsWith("to ")) {
                                    param = param.replaceFirst("to ", "");
                                } else if (param.startsWith("con ")) {
                                    param = param.replaceFirst("con ", "");
                                } else if (param.startsWith("com ")) {
                                    param = param.replaceFirst("com ", "");
                                } else if (param.startsWith("whith ")) {
                                    param = param.replaceFirst("whith ", "");
                                }

                                String[] values = param.split(" enviar ", 2);
                                if (values.length > 0) {
                                    who = values[0].trim();
                                } else {
                                    who = null;
                                }
                                if (values.length > 1) {
                                    msg = values[1].trim();
                                }
                            }

                            NotificationObject notiObj = null;
                            String caption = "", name = null;
                            if (who != null && !who.isEmpty()) {
                                // The notification chosen here also supplies the caption and the
                                // sender name used for the prompt and the reply.
                                notiObj = myService.getNotificationFor(who, fullName);
                                if (notiObj != null) {
                                    caption = notiObj.getTypeName() != null ? notiObj.getTypeName() : "";
                                    name = notiObj.getSenderShort();
                                }
                                // The dictation prefix "responder a <name> enviar " comes back as
                                // REPLY with "a " stripped and the text after " enviar " as the
                                // message.
                                if (msg == null && name != null) {
                                    String prompt = String.format("%s %s ?", getStringLocale(R.string.smspromt), name);
                                    myService.doInputVoiceMain("responder a " + name + " enviar ", prompt, null);
                                    return 0;
                                }

                            }

                            if (name != null && msg != null && notiObj != null) {

                                String message = convertMessage(msg);
                                boolean ok = false;
                                if (isValidMsg(message)) {
                                    // The confirmation names the sender as the user said it, not
                                    // the name taken from the notification.
                                    String confirm = String.format(getStringLocale(R.string.msgconfirm), caption, message.length() > 140 ? getStringLocale(R.string.msgword) : message, who);
                                    ok = myService.confirmVoice(confirm);
                                }

                                if (ok) {
                                    if (myService.sendReplay(notiObj, message)) {
                                        doMessage(String.format(getStringLocale(R.string.msgenviado), caption, who));
                                    } else {
                                        doMessage(String.format(getStringLocale(R.string.errormsgsent), caption, who));
                                    }
                                } else {
                                    doMessage(String.format(getStringLocale(R.string.msgcancelado), caption));
                                }
                            } else {
                                if (notiObj == null && who != null) {
                                    doMessage(String.format(getStringLocale(R.string.nomsgsender), who));
                                } else if (who != null && !who.isEmpty()) {
                                    if (name == null) {
                                        doMessage(R.string.nomsgto);
                                    } else if (msg == null) {
                                        doMessage(R.string.nosmstext);
                                    } else {
                                        doMessage(R.string.nosmssent);
                                    }
                                } else {
                                    doMessage(R.string.nosmsto);
                                }
                            }

                        } else {
                            doMessage(R.string.nomsglist);
                        }

                    } else if ((target.startsWith("hora") || target.startsWith("fecha") || target.startsWith("time") || target.startsWith("date") || target.startsWith("tempo") || target
                            .startsWith("data") || target.startsWith("heure")) && (action == Axion.NONE || action == Axion.SAY)) {

                        // target is the filtered parameter when there is a verb, else the command
                        // word: "dime la hora" gives target "hora" and speaks the time, as does a
                        // bare "hora".
                        String msg;
                        if (target.contains("hora") || target.contains("time") || target.startsWith("tempo") || target.startsWith("heure")) {

                            Calendar calendar = Calendar.getInstance();
                            msg = myService.getHourMsg(calendar);

                        } else if (target.contains("fecha") || target.contains("date") || target.startsWith("data")) {

                            Calendar calendar = Calendar.getInstance();
                            // The date format resource receives the weekday name, the day of
                            // month, the month name and the year, in the current locale.
                            msg = String.format(getStringLocale(R.string.formato_fecha), calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, currentLocale), calendar
                                    .get(Calendar.DAY_OF_MONTH), calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, currentLocale), calendar.get(Calendar.YEAR));

                        } else
                            msg = null;

                        if (msg != null) {
                            doMessage(msg);
                        } else {

                            doMessage(R.string.nofound, target);
                        }

                    } else if (action == Axion.CREATE && param != null) {

                        if (param == null || param.length() == 0) {
                            return doMessage(cmd + getStringLocale(R.string.loque));
                        }

                        // The first word of the parameter names what to create and the rest is its
                        // content: "crear alarma a las 7" gives kind "alarma" and content "a las
                        // 7".
                        int pos = param.indexOf(" ");
                        String content;
                        if (pos > 0) {
                            content = param.substring(pos).trim();
                            param = param.substring(0, pos).trim();
                        } else {
                            content = null;
                        }

                        String key = null;
                        String note = null;
                        String when = "";
                        if (param.startsWith("alarm") || param.startsWith("reveil")) {
                            key = param;
                            try {
                                String label = content.trim();
                                int hour = -1;
                                int minute;
                                // Absolute-time markers are tried in order and the last occurrence
                                // in the label is used, so a marker inside the label text itself
                                // is passed over when another one follows it.
                                int index = label.lastIndexOf("a las ");
                                if (index < 0) {
                                    index = label.lastIndexOf("a la ");
                                }
                                if (index < 0) {
                                    index = label.lastIndexOf("alas ");
                                }
                                if (index < 0) {
                                    index = label.lastIndexOf("at ");
                                }
                                if (index < 0) {
                                    index = label.lastIndexOf("as ");
                                }
                                if (index < 0) {
                                    index = label.lastIndexOf("alle ");
                                }
                                if (index >= 0) {
                                    // an absolute time: "<label> at <hour> <minute>"
                                    String time = label.substring(index).trim();
                                    if (index > 0) {
                                        label = label.substring(0, index).trim();
                                    } else {
                                        label = "";
                                    }
                                    time = time.replaceFirst("a las ", "").replaceFirst("a la ", "").replaceFirst("alas ", "").replaceFirst("at ", "").replaceFirst("as ", "")
                                            .replaceFirst("alle ", "").replace("  ", " ");
                                    label.trim();
                                    // The time is split on the localised separator resource;
                                    // parts[0] is the hour and parts[1], if present, the minute.
                                    // "a las siete" becomes "siete", giving hour 7 and minute 0.
                                    String[] parts = time.trim().split(getStringLocale(R.string.splitsep));
                                    if (parts.length > 0) {
                                        hour = (int) ConvertWordToNumber.parse(parts[0].trim());
                                        if (parts.length > 1) {
                                            minute = (int) ConvertWordToNumber.parse(parts[1].trim());
                                        } else {
                                            minute = 0;
                                        }
                                    } else {
                                        minute = 0;
                                    }
                                } else {
                                    // a relative time: "<label> in <minutes>"
                                    int index2 = label.lastIndexOf(" en ");
                                    // Relative markers are tried without and with a leading space:
                                    // "alarma en 10" has content "en 10", matches "en " at index
                                    // 0, leaves an empty label and gives 10 minutes.
                                    if (index2 < 0) {
                                        index2 = label.lastIndexOf("en ");
                                    }
                                    if (index2 < 0) {
                                        index2 = label.lastIndexOf(" in ");
                                    }
                                    if (index2 < 0) {
                                        index2 = label.lastIndexOf("in ");
                                    }
                                    if (index2 < 0) {
                                        index2 = label.lastIndexOf("em ");
                                    }
                                    if (index2 >= 0) {
                                        String time = label.substring(index2).trim();
                                        if (index2 > 0) {
                                            label = label.substring(0, index2).trim();
                                        } else {
                                            label = "";
                                        }
                                        time = time.replaceFirst(" en ", "").replaceFirst("en ", "").replaceFirst(" in ", "").replaceFirst("in ", "").replaceFirst(" em ", "")
                                                .replaceFirst("em ", "");
                                        label.trim();
                                        int minutes = (int) ConvertWordToNumber.parse(time.trim());
                                        Calendar calendar = Calendar.getInstance();
                                        // A one-minute request made after second 30 adds two
                                        // minutes instead, so the alarm lands at least about
                                        // ninety seconds away; the hour and minute are then read
                                        // back from the shifted calendar.
                                        calendar.add(Calendar.MINUTE, minutes == 1 && calendar.get(Calendar.SECOND) > 30 ? minutes + 1 : minutes);
                                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                                        minute = calendar.get(Calendar.MINUTE);
                                    } else {
                                        minute = 0;
                                    }
                                }

                                // Without any time marker, hour stays -1, no alarm is created,
                                // note stays null and the reply asks for text. A bare "crear
                                // alarma" has null content, and the exception this raises is
                                // caught with the same outcome.
                                if (hour >= 0 && minute >= 0) {
                                    if (label == null || label.isEmpty()) {
                                        label = "";
                                    }
                                    // when holds " <hour> <minute>" for the confirmation;
                                    // createAlarmClock runs after it is set, and on success note
                                    // becomes the label, which may be an empty string.
                                    when = " " + hour + " " + minute;
                                    try {
                                        // a clock app that cannot take the alarm leaves when null
                                        if (!myService.createAlarmClock(hour, minute, label)) when = null;
                                        note = label;
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } else if (param.startsWith("nota") || param.startsWith("note")) {
                            // A note is stored under "nota", where convertMessage later finds it
                            // when a message body starts with "nota" or "note".
                            if (content != null) myService.setString("nota", content);
                            key = param;
                            note = content;
                        } else if (param.startsWith("mensaje") || param.startsWith("message") || param.startsWith("mensage")) {
                            // A saved message is stored under "mensaje"; as with notes, a missing
                            // content leaves note null and the reply asks for text.
                            if (content != null) myService.setString("mensaje", content);
                            key = param;
                            note = content;
                        } else {
                            // An unknown kind leaves key null, which the reply below reports
                            // first.
                            note = content;
                        }

                        // Notes and messages confirm with an empty when string; alarms confirm
                        // with the hour and minute.
                        if (note != null && key != null && when != null) {
                            myService.doSpeak(String.format(getStringLocale(R.string.createmsg), key, when));
                        } else {
                            // Reports the first missing piece: unknown kind, then missing text,
                            // then an alarm the clock app did not take.
                            doMessage(key == null ? R.string.createnokey : note == null ? R.string.createnotext : R.string.createnowhat);
                        }

                    } else if ((cmd.startsWith("alertas") || cmd.startsWith("novedad") || cmd.startsWith("news") || cmd.startsWith("novidade") || cmd.startsWith("nouveaut")) && param == null) {

                        int notiCount;

                        // Telephony alerts and pending-notification text are joined; when stored
                        // notifications exist, their count is appended through the plural
                        // resource, behind the separator when other text came first. With neither,
                        // the no-news message is spoken.
                        String msg_news = myService.getTelephonyAlerts() + myService.getPendingNotificationsMsg();
                        boolean hasNoti = msg_news != null && !msg_news.isEmpty();
                        notiCount = myService.notifications.size();

                        if (notiCount > 0) {
                            Resources res = myService.getResources();
                            msg_news += hasNoti ? getStringLocale(R.string.splitsep) : "";
                            msg_news += res.getQuantityString(R.plurals.news_msg, notiCount, notiCount);
                        } else if (notiCount == 0 && !hasNoti) {
                            msg_news = getStringLocale(R.string.nonovedad);
                        }

                        doMessage(msg_news);

                    } else if (action == Axion.STAT && param != null) {

                        if (param == null || param.length() == 0) {
                            return doMessage(cmd + getStringLocale(R.string.loque));
                        }

                        // Subjects are tested in order: device, application, location, battery,
                        // then a notification setting. "estado bateria" gives STAT with target
                        // "bateria". Some tests read the whole sentence, so a word anywhere in it
                        // counts.
                        if (target.contains("telefon") || target.contains("dispositi") || target.contains("appareil") || target.contains("phone") || target.contains("device")) {

                            String title = getString(R.string.novedades);
                            String telephonyState = myService.getTelephonyStatus();
                            doMessage(telephonyState);
                            sendMainAction(title, telephonyState);
                            sendNotificationSpeak(title, telephonyState, null);

                        } else if (target.contains("prog") || target.contains("aplicac") || textNorm.contains("appli") || textNorm.contains("actu")) {

                            String status = myService.getApplicationStatus();
                            doMessage(status);
                            sendMainAction("WDService", status);

                        } else if (paramNorm.startsWith("geo") || paramNorm.startsWith("ubicacion") || paramNorm.startsWith("posizione") || textNorm.contains("location") || paramNorm
                                .startsWith("localiza") || paramNorm.startsWith("emplacemen")) {

                            String title = getString(R.string.ubicacion);
                            String geoState = myService.getGeoState();
                            doMessage(geoState);
                            if (myService.getBoolean("GeoNotificacion.Enable", false)) {
                                sendNotificationSpeak(title, myService.getAddressLocationMessage() + "\n" + geoState, null);
                            } else {
                                sendMainAction(title, geoState);
                            }

                        } else if (target.contains("bater") || target.contains("batte") || textNorm.contains("bater") || textNorm.contains("batte")) {

                            String title = getStringLocale(R.string.bateria);
                            String msgBateria = myService.getBatteryCurrentStatsMsg(true);
                            doMessage(msgBateria);
                            sendMainAction(title, msgBateria);

                        } else {

                            // The spoken name is mapped to a setting key, and its ".Enable" value
                            // is reported, defaulting to on when never set.
                            String key = myService.getNotificationKey(target);
                            if (key != null) {
                                String msg = String.format("%s %s", target, myService.getBoolean(key + ".Enable", true) ? getStringLocale(R.string.on) : getStringLocale(R.string.off));
                                doMessage(msg);
                                sendMainAction(key, msg);
                            } else {
                                doMessage(String.format("%s %s", target, getStringLocale(R.string.invalid_option)));
                            }
                        }

                    } else if (action == Axion.SEARCH && (target.startsWith("contacto") || target.startsWith("contact") || target.startsWith("contatto"))) {

                        if (param == null || param.length() == 0) {
                            return doMessage(cmd + getStringLocale(R.string.loque));
                        }

                        // "contacto" is removed before "contact" so no stray letter is left:
                        // "busca contacto juan" searches for "juan".
                        param = param.replaceFirst("contatto", "");
                        param = param.replaceFirst("contacto", "");
                        param = param.replaceFirst("contact", "");
                        param = param.replaceFirst("contato", "");
                        param = param.trim();

                        StringBuffer sb = new StringBuffer();
                        // The buffer first receives the name found by the phone search and is then
                        // cleared and reused for the stored contact name; a trailing "*" there
                        // marks a favourite.
                        String number = myService.getPhoneNumberFull(param, sb, 0);

                        String msg;
                        if (number != null) {
                            msg = String.format("%s %s", getStringLocale(R.string.found), sb);

                            sb.setLength(0);

                            msg += String.format(" %s %s ", getStringLocale(R.string.saved), myService.getContactName(number, true, sb));

                            if (sb.toString().endsWith("*"))
                                msg += getStringLocale(R.string.isfavorite);

                        } else {
                            msg = String.format("%s %s", getStringLocale(R.string.nofound), param);
                        }

                        myService.doSpeak(msg);
                        myService.showToast(msg + " (" + number + ")");

                    } else if (target.startsWith("ultim") || target.startsWith("last") || target.startsWith("derni") && (action == Axion.SEARCH || action == Axion.NONE)) {

                        if (param == null || param.length() == 0) {
                            return doMessage(R.string.nolastcalls);
                        }

                        // && binds tighter than ||, so "ultim" and "last" targets come here with
                        // any verb and only "derni" needs SEARCH or none. "busca ultimo juan"
                        // gives target "ultimo juan"; removing the last-call words leaves "juan"
                        // for the lookup.
                        String last = action == Axion.SEARCH ? target : paramNorm;
                        param = last.replaceFirst("ultima", "");
                        param = param.replaceFirst("ultimo", "");
                        param = param.replaceFirst("dernier", "");
                        param = param.replaceFirst("last", "");
                        param = param.trim();

                        String msg = getStringLocale(R.string.nolastcall);
                        StringBuffer name_buf = new StringBuffer();
                        StringBuffer cstatus_buf = new StringBuffer();
                        // The reply is the caller's name without "*", or the unknown-number prefix
                        // when the number is empty, or the formatted number, followed by the call
                        // status text.
                        String phoneNumber = myService.getLastCallFull(param, name_buf, cstatus_buf);
                        if (phoneNumber != null)
                            msg = (name_buf.length() > 0 ? name_buf.toString().replace("*", "") : phoneNumber
                                    .isEmpty() ? myService.getNotEmptyString("prefix_unknownnumber",

                                    getStringLocale(R.string.unknownumber)) : WDService.formatPhoneNumber(phoneNumber)) + " " + cstatus_buf.toString();
                        else
                            msg += param;

                        doMessage(msg);

                    } else if (action == Axion.SEARCH && param != null) {

                        if (param == null || param.length() == 0) {
                            return doMessage(cmd + getStringLocale(R.string.loque));
                        }

                        // Needs a network; the screen hint comes before the search starts.
                        if (myService.isNetworkEnable()) {
                            if (!isScreenOn())
                                turnScreenOn();

                            myService.webSearch(param);
                        } else {
                            doMessage(R.string.nored);
                        }

                    } else if ((action == Axion.FIND || action == Axion.SAY) && param != null) {

                        if (param == null || param.length() == 0) {
                            return doMessage(cmd + getStringLocale(R.string.loque));
                        }

                        // Needs a fast connection. SAY searches the whole normalised sentence, so
                        // "dime quien es" keeps its question words, while FIND searches only the
                        // raw parameter.
                        if (myService.isNetworkEnable() && myService.isConnectedFast()) {
                            myService.doSearchOnWeb(action != Axion.SAY ? param : textNorm);
                        } else {
                            doMessage(R.string.nored);
                        }

                    } else if (action == Axion.OKGOOGLE) {

                        myService.okGoogle();

                    } else if ((action == Axion.ENABLE || action == Axion.DISABLE) && param != null) {
                        if (paramNorm.isEmpty()) {
                            return doMessage(cmd + getStringLocale(R.string.loque));
                        }

                        int pos = action == Axion.ENABLE || action == Axion.DISABLE ? 1 : 0;
                        boolean enable = action == Axion.ENABLE;
                        // Writes the ".Enable" preference for the mapped key and, for three keys,
                        // applies the change at once: speakerphone and its always-on flag,
                        // mute-all, or the alarm tone. An unknown word is reported as an invalid
                        // option.
                        String key = myService.getNotificationKey(paramNorm);
                        String msg = "";

                        if (pos != 0 && key != null) {

                            if (WDService.sharedPreferences != null)
                                WDService.sharedPreferences.edit().putBoolean(key + ".Enable", enable).apply();

                            if (key.equalsIgnoreCase("Altavoces")) {
                                WDService.am.setSpeakerphoneOn(enable);
                                WDService.speakerAlwaysOn = enable;

                            } else if (key.equalsIgnoreCase("Silencio")) {
                                myService.muteAll(enable);

                            } else if (key.equalsIgnoreCase("Alarma")) {
                                myService.playAlarm(enable);
                            }
                            msg = String.format("%s %s", paramNorm, enable ? getStringLocale(R.string.on) : getStringLocale(R.string.off));
                        }

                        doMessage(msg == null || msg.isEmpty() ? String.format("%s %s", paramNorm, getStringLocale(R.string.invalid_option)) : msg);

                    } else if (action == Axion.SPEAK && param != null) {

                        // Repeats the raw parameter aloud.
                        doMessage(param);

                    } else if (action == Axion.READ && myService.getNotificationsChatLen() > 0) {

                        // READ with a parameter is already taken by the stored-message branch
                        // above, so here param arrives null and is filled from the last reply
                        // notification; nothing is said when no notification is found or marking
                        // fails.
                        if (param == null && myService.lastNotiReply != null) {
                            param = myService.lastNotiReply.getSenderShort();
                        }
                        NotificationObject notiObj = param != null ? myService.getNotificationFor(param, null) : null;
                        if (notiObj != null) {
                            String caption = notiObj.getTypeName() != null ? notiObj.getTypeName() : "";
                            String name = notiObj.getSenderShort();
                            if (myService.markAsRead(notiObj)) {
                                doMessage(String.format("%s %s %s", myService.getNotEmptyString("key_action_markread", getStringLocale(R.string.action_markread)), caption + " " + name,
                                        getStringLocale(R.string.okey)));
                            }
                        }

                    } else if (action == Axion.MARK && myService.getNotificationsChatLen() > 0) {

                        // Same as the READ case, but an unknown sender is reported.
                        if (param == null && myService.lastNotiReply != null) {
                            param = myService.lastNotiReply.getSenderShort();
                        }
                        NotificationObject notiObj = param != null ? myService.getNotificationFor(param, null) : null;
                        if (notiObj != null) {
                            String caption = notiObj.getTypeName() != null ? notiObj.getTypeName() : "";
                            String name = notiObj.getSenderShort();
                            if (myService.markAsRead(notiObj)) {
                                doMessage(String.format("%s %s %s", myService.getNotEmptyString("key_action_markread", getStringLocale(R.string.action_markread)), caption + " " + name,
                                        getStringLocale(R.string.okey)));
                            }
                        } else {
                            doMessage(String.format(getStringLocale(R.string.nomsgsender), param));
                        }

                    } else if ((target.startsWith("bater") || target.startsWith("batte")) && param == null && action == Axion.NONE) {

                        // Bare battery words speak the current battery figures and send them to
                        // the main screen.
                        String title = getStringLocale(R.string.bateria);
                        String msgBateria = myService.getBatteryCurrentStatsMsg(true);

                        doMessage(msgBateria);
                        sendMainAction(title, msgBateria);

                    } else if ((target.startsWith("conectivid") || target.startsWith("connettivi") || target.startsWith("connectivi")) && param == null && action == Axion.NONE) {

                        String title = getStringLocale(R.string.conectivity);
                        String msg = "";
                        // Speaks the network type when a network is available, otherwise the
                        // no-network text.
                        if (myService.isNetworkAvailable()) {
                            msg += String.format(getStringLocale(R.string.redmsg), myService.getNetworkType());

                        } else {
                            msg += String.format("%s ", getStringLocale(R.string.nored));
                        }

                        doMessage(msg);
                        sendMainAction(title, msg);

                    } else if (myService.findNotificationAction(cmd, param) != null) {

                        // Any notification action matching the words is tried; only a failure is
                        // spoken, so success is silent.
                        boolean ok = myService.doNotificationAction(cmd, param);
                        if (!ok) {
                            doMessage(String.format("%s %s %s", cmd, param, ok ? getStringLocale(R.string.okey) : getStringLocale(R.string.error)));
                        }

                    } else if (action != Axion.NONE) {

                        // A recognised verb that no branch accepted gets a specific reply: no
                        // caller for ANSWER, no call for HANGUP, otherwise "nothing to do" with
                        // the target or a prompt for what to act on.
                        if (action == Axion.ANSWER) {
                            doMessage(R.string.nadiellama);
                        } else if (action == Axion.HANGUP) {
                            doMessage(R.string.sinllamada);
                        } else if (param != null) {
                            doMessage(R.string.nada_accion, target);
                        } else {
                            doMessage(cmd + getStringLocale(R.string.loque));
                        }

                    } else {

                        // With no verb, the language code selects the bad-words table; a sentence
                        // of more than one word goes to a web search when the web option and a
                        // fast connection allow it, otherwise the not-understood reply repeats the
                        // text.
                        if (badWords.isBadWord(lang, text)) {
                            doMessage(badWords.getRespInsulto(lang));
                        } else if (myService.isLabelEnable("SpeechRecognition", "Web", ".Enable") && myService.isNetworkEnable() && myService.isConnectedFast() && param != null) {
                            myService.doSearchOnWeb(text);

                        } else {
                            doMessage(R.string.noentendi, text);
                        }
                    }
                    // Reached only after an idle-state branch that did not return early; fixed
                    // commands and the ringing and off-hook handling do not save the
                    // configuration.
                    myService.saveConfig();
                }
            }
        } catch (Exception e) {
        }

        // Also the result for the ringing and off-hook branches and after any swallowed exception.
        return 0;
    }

    /**
     * Only speaks the turn-screen-on message; nothing here touches the display.
     */
    public void turnScreenOn() {
        doMessage(R.string.turnscreenon);
    }

    /**
     * Resolves the resource in the service's current locale before speaking.
     */
    public int doMessage(int resid) {
        return doMessage(getStringLocale(resid));
    }

    /**
     * Joins the resource text and the extra text with one space: nofound with "juan" speaks
     * "<nofound> juan".
     */
    public int doMessage(int resid, String text) {
        return doMessage(String.format("%s %s", getStringLocale(resid), text));
    }

    /**
     * Hands the text to the service with true; its int result is what the early returns in
     * doActions pass back.
     */
    public int doMessage(String msg) {
        return myService.doMessage(msg, true);
    }

    public void showNotification(String title, String msg, String tickerText) {
        myService.showNotification(title, msg, tickerText);
    }

    public boolean sendMainAction(String title, String msg) {
        return myService.sendMainAction(title, msg);
    }

    /**
     * The hint to turn the screen on is given only when the activity started and the screen is not
     * already on.
     */
    public void startActivity(Intent intent) {
        if (myService.startActivitySecure(intent) && !isScreenOn())
            turnScreenOn();
    }

    public void sendNotificationSpeak(String msg, String textToSpeak, String helpToSpeak) {
        myService.sendNotificationSpeak(msg, textToSpeak, helpToSpeak, 0);
    }

    /**
     * Reports the screen as off whenever the user is not marked present, without asking the
     * service.
     */
    boolean isScreenOn() {
        boolean screenOn = false;
        if (WDService.userPresent) {
            screenOn = myService.isScreenOn();
        }

        return screenOn;
    }

    /**
     * Uses the service's own resources; getStringLocale below goes through WDService's
     * locale-aware lookup instead.
     */
    public String getString(int resid) {
        return myService.getString(resid);
    }

    public String getStringLocale(int resid) {
        return WDService.getStringLocale(resid);
    }

    /**
     * Keyword bodies are replaced before sending: a body starting with a location word becomes the
     * last address, "nota"/"note" the note saved by CREATE, and "geo" the emergency message. The
     * normalised copy is used only for matching, so ordinary text is sent as written, just
     * trimmed. Null in gives null out, and a missing saved note also gives null.
     */
    public String convertMessage(String msg) {
        if (msg != null) {
            String msgNorm = WDService.normalize(msg);
            if (msgNorm.startsWith("ubicacion")) {
                msg = myService.getLastAddressLocation();
            } else if (msgNorm.startsWith("location")) {
                msg = myService.getLastAddressLocation();
            } else if (msgNorm.startsWith("localiza")) {
                msg = myService.getLastAddressLocation();
            } else if (msgNorm.startsWith("nota")) {
                msg = myService.getString("nota", null);
            } else if (msgNorm.startsWith("note")) {
                msg = myService.getString("nota", null);
            } else if (msgNorm.startsWith("geo")) {
                msg = myService.getEmergencyMessage();
            }
            if (msg != null) {
                msg = msg.trim();
            }
        }
        return msg;
    }

    /**
     * Compares the whole message, ignoring case, so "cancelar" is rejected but "cancelar ya" is
     * accepted; null is rejected.
     */
    public boolean isValidMsg(String msg) {
        return msg != null  //
                && !msg.equalsIgnoreCase("cancelar") && !msg.equalsIgnoreCase("nada")  //
                && !msg.equalsIgnoreCase("cancel") && !msg.equalsIgnoreCase("none")  //
                && !msg.equalsIgnoreCase("descartar") && !msg.equalsIgnoreCase("dismiss")  //
                && !msg.equalsIgnoreCase("nothing");
    }

}
