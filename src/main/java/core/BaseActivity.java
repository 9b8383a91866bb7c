package core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import n7.ConfigLoader;

import td.ConfigCallback;

/**
 * Base of the screens that name their layout through getLayoutResId: onCreate sets that layout,
 * and each time the screen comes to the front without a network showNoInternet lets the screen
 * show its offline state (called after onCreate, so the views a subclass looks up there are set).
 */
public abstract class BaseActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public View progressBar;
    public View paginationProgress;
    public ConfigLoader episodeNumber;
    public ConfigCallback episodeName;

    public abstract int getLayoutResId();

    public abstract void showNoInternet();

    /** A text that a ConfigLoader fetched under tag; screens that fetch override it. */
    public void handleResponse(String response, String tag) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
    }

    @Override
    public void onStart() {
        super.onStart();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            showNoInternet();
        }
    }
}
