/*
 * Maps each wire name used in requests and replies to a constant, and toString returns that wire
 * name. parse reads a request's command field. It then attaches either the parameter table or, for
 * an unknown command, the raw payload to the chosen constant, for the parsing thread alone.
 */
package pl.galmelix.szafirhost;

import java.util.Hashtable;

public enum Command {

    PART_ACK("partAck"), OPEN("open"), NOT_RECOGNIZED("notRecognized"), IS_CONNECTED("isConnected"), IS_VISIBLE("isVisible"),
    LOAD("load"), SWITCH_CONSOLE("switchConsole"), START_COMPONENT("startComponent"), GET_TASK_LIST("getTaskList"),
    DO_TASK_LIST("doTaskList"), DO_TASK_LIST_NO_WINDOW("doTaskListNoWindow"), IS_CARD_IN_READER("isCardInReader"),
    GET_SIGNATURE_INFO("getSignatureInfo"), LIST_CERTIFICATES("listCertificates"), TEST("test"), PROCESS_COMMAND("processCommand");

    private String wireName;
    private final ThreadLocal<String> rawPayload = new ThreadLocal<String>();
    /**
     * Kept per thread on the shared enum constant, so a parse of the same command on another
     * thread does not replace what this thread sees.
     */
    private final ThreadLocal<Hashtable> params = new ThreadLocal<Hashtable>();

    private Command(String name) {
        this.wireName = name;
    }

    @Override
    public final String toString() {
        return this.wireName;
    }

    public final String getRawPayload() {
        return this.rawPayload.get();
    }

    public final Hashtable getParams() {
        return this.params.get();
    }

    public final boolean hasParam(final String key) {
        return this.params.get().containsKey(key);
    }

    public final String getParam(final String key) {
        String value = null;
        if (this.params.get().containsKey(key)) {
            value = (String)this.params.get().get(key);
        }
        return value;
    }

    /**
     * Null when the key is absent; otherwise TRUE only for the text true in any letter case.
     */
    public final Boolean getBooleanParam(final String key) {
        Boolean res = null;
        final String paramValue = this.getParam(key);
        if (paramValue != null) {
            res = Boolean.valueOf(paramValue);
        }
        return res;
    }

    public static Command parse(final String payload) {
        final Hashtable params = SignedComponent.parseParams(payload);
        final String command = (String)params.get("command");
        // A missing or unrecognised command falls back to PROCESS_COMMAND, which keeps the whole
        // payload instead of parsed params.
        Command result = Command.PROCESS_COMMAND;
        for (final Command cmd : Command.values()) {
            if (cmd.toString().equals(command)) {
                result = cmd;
                break;
            }
        }
        if (result == Command.PROCESS_COMMAND) {
            result.rawPayload.set(payload);
        } else {
            result.params.set(params);
        }
        return result;
    }

}
