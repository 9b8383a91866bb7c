/*
 * Calls updateListHeight on its MentionSuggestions owner when run. Every mode value, including
 * unknown ones, leads to that same call.
 */
package app.comments2;

import app.mention.MentionSuggestions;

public final class RunnableTask implements Runnable {
    public final int mode;
    public final MentionSuggestions owner;

    public RunnableTask(MentionSuggestions owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.updateListHeight();
                return;
            case 1:
                owner.updateListHeight();
                return;
            default:
                owner.updateListHeight();
                break;
        }
    }
}
