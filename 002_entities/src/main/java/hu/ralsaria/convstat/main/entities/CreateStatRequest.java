/*
 * Mutable bean for one request that holds a message type, an action, an environment, a list of
 * items, a commit flag and a transaction id, each read and written through a plain getter and
 * setter pair.
 */
package hu.ralsaria.convstat.main.entities;

import java.util.List;

public class CreateStatRequest {

    /**
     * Stored as free text rather than the MessageType enum, so no allowed value set is enforced
     * here.
     */
    private String messageType;

    private ActionType actionType;

    private String environment;

    /**
     * The list reference is stored and returned as given, and it stays null until set.
     */
    private List<CreateStatItem> items;

    /**
     * As a primitive boolean this defaults to false when never set.
     */
    private boolean commit;

    private String transactionid;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public List<CreateStatItem> getItems() {
        return items;
    }

    public void setItems(List<CreateStatItem> items) {
        this.items = items;
    }

    public boolean isCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public String getTransactionid() {
        return transactionid;
    }

    public void setTransactionid(String transactionid) {
        this.transactionid = transactionid;
    }
}
