/*
 * Builds and shows the server picker each time the server button is tapped, reusing one sheet view
 * and twenty name/highlight pairs held in parallel arrays. Slot i of names and highlights stands
 * for server SERVERS[i]: the constructor fills slot 0 with Mo, slot 1 with Pm and so on up to slot
 * 19 with Bn. onClick reads the stored LAST_FRAGMENT to decide which slot is highlighted, then
 * wires each name to MainActivity.selectTab.
 */
package listeners;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenix.orgss.Server_MO.Activity.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The server button: opens the server sheet, where the chosen server's name is highlighted and
 * the others take the normal colour; tapping a server's name selects it and closes the sheet.
 * The names come in the sheet's order, which is the order of the server indices in SERVERS.
 */
public class ServerClickListener implements View.OnClickListener {
    /**
     * Indexed by slot, not by server: slot 0 maps to server 0 and slot 1 to server 4, so servers 1
     * to 3 have no slot here; this array must stay as long as names and highlights.
     */
    public static final int[] SERVERS = {0, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};
    public final MainActivity activity;
    public final LinearLayout template;
    public final int normalColor;
    public final Drawable[] highlights = new Drawable[20];
    public final TextView[] names = new TextView[20];
    public final View sheet;

    public ServerClickListener(MainActivity activity, LinearLayout template, Drawable highlightMo, TextView nameMo, int normalColor, Drawable highlightPm, TextView namePm, Drawable highlightCm, TextView nameCm, Drawable highlightDs, TextView nameDs, Drawable highlightSo, TextView nameSo, Drawable highlightYo, TextView nameYo, Drawable highlightRo, TextView nameRo, Drawable highlightFs, TextView nameFs, Drawable highlightSv, TextView nameSv, Drawable highlightBo, TextView nameBo, Drawable highlightHb, TextView nameHb, Drawable highlightPo, TextView namePo, Drawable highlightFo, TextView nameFo, Drawable highlightSm, TextView nameSm, Drawable highlightMp, TextView nameMp, Drawable highlightZo, TextView nameZo, Drawable highlightFh, TextView nameFh, Drawable highlightSa, TextView nameSa, Drawable highlightJo, TextView nameJo, Drawable highlightBn, TextView nameBn, View sheet) {
        this.activity = activity;
        this.template = template;
        this.normalColor = normalColor;
        this.sheet = sheet;
        highlights[0] = highlightMo;
        names[0] = nameMo;
        highlights[1] = highlightPm;
        names[1] = namePm;
        highlights[2] = highlightCm;
        names[2] = nameCm;
        highlights[3] = highlightDs;
        names[3] = nameDs;
        highlights[4] = highlightSo;
        names[4] = nameSo;
        highlights[5] = highlightYo;
        names[5] = nameYo;
        highlights[6] = highlightRo;
        names[6] = nameRo;
        highlights[7] = highlightFs;
        names[7] = nameFs;
        highlights[8] = highlightSv;
        names[8] = nameSv;
        highlights[9] = highlightBo;
        names[9] = nameBo;
        highlights[10] = highlightHb;
        names[10] = nameHb;
        highlights[11] = highlightPo;
        names[11] = namePo;
        highlights[12] = highlightFo;
        names[12] = nameFo;
        highlights[13] = highlightSm;
        names[13] = nameSm;
        highlights[14] = highlightMp;
        names[14] = nameMp;
        highlights[15] = highlightZo;
        names[15] = nameZo;
        highlights[16] = highlightFh;
        names[16] = nameFh;
        highlights[17] = highlightSa;
        names[17] = nameSa;
        highlights[18] = highlightJo;
        names[18] = nameJo;
        highlights[19] = highlightBn;
        names[19] = nameBn;
    }

    @Override
    public void onClick(View view) {
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        // The sheet is reused across taps and a view can have only one parent, so it is detached
        // from the previous dialog before setContentView adds it again; otherwise Android throws
        // IllegalStateException.
        if (sheet.getParent() != null) {
            ((ViewGroup) sheet.getParent()).removeView(sheet);
        }
        sheet.setVisibility(View.VISIBLE);
        dialog.setContentView(sheet);
        // Falls back to MainActivity.DEFAULT_SERVER when no server has been stored yet.
        int selected = activity.getSharedPreferences("SHARED_PREFS", MainActivity.MODE_PRIVATE)
                .getInt("LAST_FRAGMENT", MainActivity.DEFAULT_SERVER);
        for (int i = 0; i < names.length; i++) {
            // A slot passed to the constructor as null is skipped, leaving that server without
            // colour, highlight or click handling.
            if (names[i] == null) {
                continue;
            }
            final int server = SERVERS[i];
            names[i].setTextColor(normalColor);
            // For example, with LAST_FRAGMENT 4, slot 1 (server 4, Pm) gets highlights[1] and
            // every other slot's background is cleared.
            names[i].setBackground(server == selected ? highlights[i] : null);
            // Each tap creates a new dialog, so the lambda captures this one; server is a fresh
            // final per iteration, so each name selects its own server.
            names[i].setOnClickListener(v -> {
                activity.selectTab(server);
                dialog.dismiss();
            });
        }
        dialog.show();
    }
}
