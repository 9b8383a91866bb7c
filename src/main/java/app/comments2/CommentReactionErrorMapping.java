/*
 * Maps each CommentReactionError ordinal to a case number 1 to 4 for switch statements, and
 * ordinals not listed stay 0.
 */
package app.comments2;

import com.garvenix.orgs.data.remote.Repo;

public abstract class CommentReactionErrorMapping {
    public static final int[] $SwitchMap$com$garvenix$orgs$data$remote$Repo$CommentReactionError;

    static {
        int[] mapping = new int[Repo.CommentReactionError.values().length];
        // Each NoSuchFieldError is caught so that a missing constant leaves its slot at 0 instead
        // of failing class initialization.
        try {
            mapping[Repo.CommentReactionError.CONNECTION.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[Repo.CommentReactionError.SIGN_IN.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[Repo.CommentReactionError.COMMENT_GONE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[Repo.CommentReactionError.NOT_SAVED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$garvenix$orgs$data$remote$Repo$CommentReactionError = mapping;
    }
}
