/*
 * Handles clicks for MentionSuggestions by mode: 0 inserts an '@' trigger and 1 a '#' trigger.
 */
package app.comments2;

import android.view.View;

import app.mention.MentionSuggestions;

public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final MentionSuggestions owner;

    public ClickHandler(MentionSuggestions owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                owner.insertTrigger('@');
                break;
            case 1:
                owner.insertTrigger('#');
                break;
            default:
                MentionSuggestions mentionSuggestions = owner;
                // Clears the query before refreshSuggestions runs, so the refresh works with no
                // current query.
                mentionSuggestions.setPendingQuery(null);
                mentionSuggestions.refreshSuggestions();
                break;
        }
    }
}
