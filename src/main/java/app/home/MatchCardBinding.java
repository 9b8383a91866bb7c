/*
 * Builds a match card entirely in code and keeps a reference to each view the card's holder fills
 * in. inflate creates a fixed-width outer row holding one padded vertical column, with four lines
 * stacked top to bottom: competition, teams, status and channel. The constructor only stores the
 * views it is given, so every view comes from inflate.
 */
package app.home;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A match card of a home matches row (HomeAdapter's match type, HeaderViewHolder): competition
 * line, the two teams with their logos around the score or kick-off time, the status and the
 * broadcasting channel. The card has no layout file; its views are built here.
 */
public final class MatchCardBinding {
    /**
     * root and matchCard are separate views: root is the outer fixed-width row, and matchCard is
     * the padded column inside it that holds all the content.
     */
    public final LinearLayout root;
    public final LinearLayout matchCard;
    public final TextView competition;
    public final ImageView homeLogo;
    public final TextView homeName;
    public final TextView centerText;
    public final ImageView awayLogo;
    public final TextView awayName;
    public final TextView status;
    public final ImageView channelIcon;
    public final TextView channel;

    public MatchCardBinding(LinearLayout root, LinearLayout matchCard, TextView competition, ImageView homeLogo,
            TextView homeName, TextView centerText, ImageView awayLogo, TextView awayName, TextView status,
            ImageView channelIcon, TextView channel) {
        this.root = root;
        this.matchCard = matchCard;
        this.competition = competition;
        this.homeLogo = homeLogo;
        this.homeName = homeName;
        this.centerText = centerText;
        this.awayLogo = awayLogo;
        this.awayName = awayName;
        this.status = status;
        this.channelIcon = channelIcon;
        this.channel = channel;
    }

    /**
     * inflater is never used; the views take parent's context, so parent must be non-null even
     * when attachToParent is false.
     */
    public static MatchCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are dp scaled by density and truncated to whole pixels; at density 2.75, 40 dp
        // gives 110 px and 10 dp gives 27 px (27.5 cut down).
        int logoSize = (int) (40 * density);
        int pad = (int) (10 * density);
        LinearLayout root = new LinearLayout(context);
        // The width is fixed at 280 dp (770 px at density 2.75), so every card in a row is the
        // same width; the height follows the content.
        root.setLayoutParams(new ViewGroup.LayoutParams((int) (280 * density), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout matchCard = new LinearLayout(context);
        matchCard.setOrientation(LinearLayout.VERTICAL);
        matchCard.setPadding(pad, pad, pad, pad);
        root.addView(matchCard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView competition = new TextView(context);
        competition.setGravity(Gravity.CENTER);
        matchCard.addView(competition);
        LinearLayout teams = new LinearLayout(context);
        teams.setGravity(Gravity.CENTER_VERTICAL);
        ImageView homeLogo = new ImageView(context);
        teams.addView(homeLogo, new LinearLayout.LayoutParams(logoSize, logoSize));
        TextView homeName = new TextView(context);
        // Both names have zero width and weight 1, so they split the space left by the same-size
        // logos equally and the centre text stays centred whatever the name lengths.
        teams.addView(homeName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView centerText = new TextView(context);
        centerText.setGravity(Gravity.CENTER);
        centerText.setPadding(pad, 0, pad, 0);
        teams.addView(centerText);
        TextView awayName = new TextView(context);
        awayName.setGravity(Gravity.END);
        teams.addView(awayName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The away logo is added after the away name, so the row reads home logo, home name,
        // centre, away name, away logo; the constructor takes awayLogo before awayName.
        ImageView awayLogo = new ImageView(context);
        teams.addView(awayLogo, new LinearLayout.LayoutParams(logoSize, logoSize));
        matchCard.addView(teams);
        TextView status = new TextView(context);
        status.setGravity(Gravity.CENTER);
        matchCard.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout channelRow = new LinearLayout(context);
        channelRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView channelIcon = new ImageView(context);
        channelRow.addView(channelIcon, new LinearLayout.LayoutParams((int) (16 * density), (int) (16 * density)));
        TextView channel = new TextView(context);
        // The channel label's left gap is half the card padding, 13 px at density 2.75 (27 / 2 in
        // integers).
        channel.setPadding(pad / 2, 0, 0, 0);
        channelRow.addView(channel);
        matchCard.addView(channelRow);
        // When attachToParent is false, the caller must add root to its parent itself.
        if (attachToParent) parent.addView(root);
        return new MatchCardBinding(root, matchCard, competition, homeLogo, homeName, centerText, awayLogo,
                awayName, status, channelIcon, channel);
    }
}
