/*
 * Serves either as fourteen listener collections or, through its other constructors, as a holder
 * for the views of three screens, with the same Object fields used by both roles. The no-arg
 * constructor gives each field its own empty HashSet and leaves extra null. The add methods then
 * pair a listener with an Executor in one fi entry and put it in a fixed set; for example,
 * addNinthListener adds to ninthListeners. Only four of the sets have add methods here, and all of
 * them cast their field to HashSet, so they work only on the no-arg instance.
 */
package app.databinding;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.internal.ads.Dh;
import com.google.android.gms.internal.ads.dh;
import com.google.android.gms.internal.ads.fi;
import com.google.android.gms.internal.ads.ii;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgs.ui.channels.ChannelFilterView;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;
import com.garvenix.orgs.ui.player.PlaybackLoadingView;

import java.util.HashSet;
import java.util.concurrent.Executor;

import listeners.StateListener;

public final class ListenerRegistry {
  public final Object firstListeners;
  public final Object secondListeners;
  public final Object thirdListeners;
  public final Object fourthListeners;
  public final Object fifthListeners;
  public final Object sixthListeners;
  public final Object seventhListeners;
  public final Object eighthListeners;
  public final Object ninthListeners;
  public final Object tenthListeners;
  public final Object eleventhListeners;
  public final Object twelfthListeners;
  public final Object thirteenthListeners;
  public final Object fourteenthListeners;
  /**
   * extra is the only non-final field. The no-arg constructor never sets it, while the view
   * constructors store a SwipeRefreshLayout, a PlaybackLoadingView or an EditText in it.
   */
  public Object extra;

  /**
   * Each field gets a separate HashSet, so registering into one set never changes another.
   */
  public ListenerRegistry() {
    firstListeners = new HashSet<>();
    secondListeners = new HashSet<>();
    thirdListeners = new HashSet<>();
    fourthListeners = new HashSet<>();
    fifthListeners = new HashSet<>();
    sixthListeners = new HashSet<>();
    seventhListeners = new HashSet<>();
    eighthListeners = new HashSet<>();
    ninthListeners = new HashSet<>();
    tenthListeners = new HashSet<>();
    eleventhListeners = new HashSet<>();
    twelfthListeners = new HashSet<>();
    thirteenthListeners = new HashSet<>();
    fourteenthListeners = new HashSet<>();
  }

  /**
   * A new fi entry is made on every call. Whether registering the same listener and executor twice
   * leaves one entry or two depends on fi's equals and hashCode.
   */
  public void addNinthListener(dh listener, Executor executor) {
    fi entry = new fi(listener, executor);
    ((HashSet) ninthListeners).add(entry);
  }

  public void addSecondListener(Dh listener, Executor executor) {
    fi entry = new fi(listener, executor);
    ((HashSet) secondListeners).add(entry);
  }

  /**
   * Same pattern, targeting eleventhListeners. On a view-built instance that field holds a
   * FocusSafeRecyclerView, an ImageView or an EditText, so the HashSet cast throws
   * ClassCastException.
   */
  public void addEleventhListener(StateListener listener, Executor executor) {
    fi entry = new fi(listener, executor);
    ((HashSet) eleventhListeners).add(entry);
  }

  /**
   * On every view-built instance fourthListeners holds the message TextView, so this cast fails
   * there as well.
   */
  public void addFourthListener(ii listener, Executor executor) {
    fi entry = new fi(listener, executor);
    ((HashSet) fourthListeners).add(entry);
  }

  /**
   * Views for a list screen with three ChannelFilterViews, a progress bar and a refresh layout.
   * The mapping is positional and unrelated to field names: for example, root goes to
   * twelfthListeners and refreshLayout to extra.
   */
  public ListenerRegistry(LinearLayout root, FrameLayout frame, TextView heading, TextView title,
      TextView subtitle, ChannelFilterView firstFilter, ChannelFilterView secondFilter,
      ChannelFilterView thirdFilter, FocusSafeRecyclerView list, ProgressBar progress,
      TextView status, TextView message, LinearLayout footer, SwipeRefreshLayout refreshLayout,
      TextView firstAction, TextView secondAction) {
    this.twelfthListeners = root;
    this.seventhListeners = frame;
    this.firstListeners = title;
    this.secondListeners = subtitle;
    this.eighthListeners = firstFilter;
    this.ninthListeners = secondFilter;
    this.tenthListeners = thirdFilter;
    this.eleventhListeners = list;
    this.fourteenthListeners = progress;
    this.thirdListeners = status;
    this.fourthListeners = message;
    this.thirteenthListeners = footer;
    this.extra = refreshLayout;
    this.fifthListeners = firstAction;
    this.sixthListeners = secondAction;
  }

  /**
   * Views for a screen with an avatar and four action texts. As in the other view constructors,
   * title, subtitle, status, message and footer land in firstListeners, secondListeners,
   * thirdListeners, fourthListeners and thirteenthListeners.
   */
  public ListenerRegistry(LinearLayout root, TextView title, ShapeableImageView avatar,
      ImageView icon, LinearLayout header, PlaybackLoadingView loadingView, TextView subtitle,
      TextView status, LinearLayout footer, TextView message, TextView firstAction,
      TextView secondAction, TextView thirdAction, TextView fourthAction, LinearLayout actionRow,
      TextView badge) {
    this.firstListeners = title;
    this.tenthListeners = avatar;
    this.eleventhListeners = icon;
    this.twelfthListeners = header;
    this.extra = loadingView;
    this.secondListeners = subtitle;
    this.thirdListeners = status;
    this.thirteenthListeners = footer;
    this.fourthListeners = message;
    this.fifthListeners = firstAction;
    this.sixthListeners = secondAction;
    this.seventhListeners = thirdAction;
    this.eighthListeners = fourthAction;
    this.fourteenthListeners = actionRow;
    this.ninthListeners = badge;
  }

  /**
   * Views for a form with four EditText inputs and a progress bar. The inputs go to
   * ninthListeners, eleventhListeners, fourteenthListeners and extra, in argument order.
   */
  public ListenerRegistry(ScrollView scrollView, ImageView icon, EditText firstInput,
      TextView title, LinearLayout form, ProgressBar progress, EditText secondInput,
      TextView subtitle, EditText thirdInput, LinearLayout footer, TextView status,
      TextView message, TextView firstAction, TextView secondAction, EditText fourthInput,
      TextView thirdAction, TextView fourthAction) {
    this.ninthListeners = firstInput;
    this.firstListeners = title;
    this.twelfthListeners = form;
    this.tenthListeners = progress;
    this.eleventhListeners = secondInput;
    this.secondListeners = subtitle;
    this.fourteenthListeners = thirdInput;
    this.thirteenthListeners = footer;
    this.thirdListeners = status;
    this.fourthListeners = message;
    this.fifthListeners = firstAction;
    this.sixthListeners = secondAction;
    this.extra = fourthInput;
    this.seventhListeners = thirdAction;
    this.eighthListeners = fourthAction;
  }
}
