/*
 * Callback that reloads a PublicProfileActivity's profile and returns Unit.INSTANCE. Its kind
 * picks one of three switch branches, but each branch calls loadProfile() on the same activity, so
 * kinds 0, 1 and 2 and any other value behave alike.
 */
package app.account;

import kotlin.jvm.functions.Function0;

import com.garvenix.orgs.ui.account.PublicProfileActivity;

import kotlin.Unit;

public final class PublicProfileRefresher implements Function0<Unit> {
    public final int kind;
    public final PublicProfileActivity activity;

    public PublicProfileRefresher(PublicProfileActivity publicProfileActivity, int i) {
        this.kind = i;
        this.activity = publicProfileActivity;
    }

    @Override
    public final Unit invoke() {
        Unit unit2 = Unit.INSTANCE;
        PublicProfileActivity publicProfileActivity = this.activity;
        // PublicProfileClickListener builds this with kind 2, which lands in default and reloads
        // like the other branches.
        switch (this.kind) {
            case 0:
                publicProfileActivity.loadProfile();
                return unit2;
            case 1:
                publicProfileActivity.loadProfile();
                return unit2;
            default:
                publicProfileActivity.loadProfile();
                return unit2;
        }
    }
}
